package com.galvedor.prop;

public class ModuleApp extends PropCnr {
}
