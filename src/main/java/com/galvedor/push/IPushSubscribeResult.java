package com.galvedor.push;

/**
 * The outcome of subscribing a device to a topic.
 */
public interface IPushSubscribeResult {
}
