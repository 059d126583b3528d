package com.galvedor.prop.image;

public class SVGInfo {
}
