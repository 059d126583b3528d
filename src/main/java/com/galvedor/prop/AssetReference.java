package com.galvedor.prop;

public class AssetReference extends PropCnr {
}
