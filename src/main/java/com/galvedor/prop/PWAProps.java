package com.galvedor.prop;

public class PWAProps extends PropCnr {
}
