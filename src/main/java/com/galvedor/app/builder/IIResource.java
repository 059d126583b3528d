package com.galvedor.app.builder;

public interface IIResource {
}
