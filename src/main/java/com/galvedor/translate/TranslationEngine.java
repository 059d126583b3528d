package com.galvedor.translate;

public class TranslationEngine {
}
