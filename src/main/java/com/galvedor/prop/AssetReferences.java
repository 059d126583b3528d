package com.galvedor.prop;

public class AssetReferences extends PropCnr {
}
