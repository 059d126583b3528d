package com.galvedor.server.app;

public class AppClassLoader {
}
