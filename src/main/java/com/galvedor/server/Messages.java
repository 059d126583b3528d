package com.galvedor.server;

public enum Messages {
}
