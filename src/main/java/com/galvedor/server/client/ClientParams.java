package com.galvedor.server.client;

public class ClientParams {
}
