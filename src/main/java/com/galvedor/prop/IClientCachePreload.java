package com.galvedor.prop;

public interface IClientCachePreload {
}
