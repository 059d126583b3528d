package com.galvedor.js;

public class JSFiles {
}
