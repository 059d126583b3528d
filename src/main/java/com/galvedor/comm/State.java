package com.galvedor.comm;

/**
 * The state of a communication link, which only moves forward.
 */
public enum State {
    /** Not opened yet. */
    UNINITIALIZED,
    /** Opened, the handshake not done yet. */
    CONNECTING,
    /** Connected to the peer. */
    CONNECTED,
    /** The close has started. */
    CLOSING,
    /** Closed. */
    CLOSED
}
