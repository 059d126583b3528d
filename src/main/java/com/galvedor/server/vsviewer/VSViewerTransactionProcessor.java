package com.galvedor.server.vsviewer;

public class VSViewerTransactionProcessor {
}
