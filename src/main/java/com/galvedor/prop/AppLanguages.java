package com.galvedor.prop;

public class AppLanguages extends PropCnr {
}
