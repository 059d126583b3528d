package com.galvedor.prop;

public class ThemeSheetPalette {
}
