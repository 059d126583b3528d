package com.galvedor.comm;

/**
 * The management transactions of a session: transactions of serial 0, each a record starting with
 * the byte 127 and its sub-code: 1 log line of the client, 10 session ID, dormant time and token
 * to the client, 11 reconnection (to the client: serial and token; from the client: its
 * acknowledge), 12 re-sent transaction, 13 dispose request of the client, 250 ping, 251 pong, 252
 * transactions received up to a serial.
 */
public interface GManagementConstants {
}
