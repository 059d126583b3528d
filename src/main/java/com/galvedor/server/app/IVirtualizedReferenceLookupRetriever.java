package com.galvedor.server.app;

public interface IVirtualizedReferenceLookupRetriever {
}
