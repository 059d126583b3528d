package com.galvedor.prop.font;

public class FontFiles extends com.galvedor.prop.PropCnr {
}
