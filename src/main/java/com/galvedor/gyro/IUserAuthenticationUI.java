package com.galvedor.gyro;

public interface IUserAuthenticationUI {
}
