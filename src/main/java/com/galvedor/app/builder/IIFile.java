package com.galvedor.app.builder;

public interface IIFile {
}
