package com.galvedor.prop;

public class ColorResolver {
}
