package com.galvedor.prop;

public class ModuleProjectSettings {
}
