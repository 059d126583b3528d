package com.galvedor.server.app;

public class VirtualsContainer <T extends com.galvedor.prop.PropCnr> {
}
