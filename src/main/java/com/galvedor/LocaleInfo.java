package com.galvedor;

public class LocaleInfo {
}
