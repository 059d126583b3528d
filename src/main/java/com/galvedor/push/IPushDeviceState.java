package com.galvedor.push;

/**
 * The push state of the device of a client session.
 */
public interface IPushDeviceState {
}
