package com.galvedor.server.app;

public interface IVirtualizedReferenceLookup {
}
