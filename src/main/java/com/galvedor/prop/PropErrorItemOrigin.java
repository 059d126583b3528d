package com.galvedor.prop;

public class PropErrorItemOrigin {
}
