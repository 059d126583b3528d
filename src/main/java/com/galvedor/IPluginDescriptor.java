package com.galvedor;

public interface IPluginDescriptor <T extends com.galvedor.prop.PropCnr> {
}
