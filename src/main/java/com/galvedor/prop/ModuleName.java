package com.galvedor.prop;

public class ModuleName {
}
