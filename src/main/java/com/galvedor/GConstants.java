package com.galvedor;

/**
 * The constants shared by the client and the server of a session.
 */
public interface GConstants {
}
