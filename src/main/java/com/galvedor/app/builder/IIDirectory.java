package com.galvedor.app.builder;

public interface IIDirectory {
}
