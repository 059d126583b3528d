package com.galvedor.prop.image;

public class SVGDefinition {
}
