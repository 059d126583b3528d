package com.galvedor.prop;

public class AppPaletteCSS {
}
