package com.galvedor.server.vsviewer;

public class ServerVSViewerPropCnr extends com.galvedor.prop.PropCnr {
}
