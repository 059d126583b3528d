package com.galvedor.server.app;

public interface IRuntimeReferenceLookup {
}
