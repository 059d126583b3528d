package com.galvedor.prop;

public class ClasspathEntry {
}
