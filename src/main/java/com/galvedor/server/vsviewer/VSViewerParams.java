package com.galvedor.server.vsviewer;

public class VSViewerParams {
}
