package com.galvedor.prop.image;

public class RuntimeImageDefinition {
}
