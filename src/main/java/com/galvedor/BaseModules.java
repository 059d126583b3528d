package com.galvedor;

public enum BaseModules {
}
