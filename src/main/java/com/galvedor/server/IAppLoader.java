package com.galvedor.server;

public interface IAppLoader {
}
