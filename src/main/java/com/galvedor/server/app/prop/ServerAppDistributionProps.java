package com.galvedor.server.app.prop;

public class ServerAppDistributionProps extends com.galvedor.prop.PropCnr {
}
