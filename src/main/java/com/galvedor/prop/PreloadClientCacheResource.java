package com.galvedor.prop;

public class PreloadClientCacheResource <T> {
}
