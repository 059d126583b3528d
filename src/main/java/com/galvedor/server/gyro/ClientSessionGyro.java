package com.galvedor.server.gyro;

public class ClientSessionGyro {
}
