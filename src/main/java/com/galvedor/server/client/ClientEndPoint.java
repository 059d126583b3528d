package com.galvedor.server.client;

public class ClientEndPoint {
}
