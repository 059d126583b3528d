package com.galvedor.app.builder;

public class ApplicationDistributor {
}
