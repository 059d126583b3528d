package com.galvedor.app.builder;

public interface IOperation {
}
