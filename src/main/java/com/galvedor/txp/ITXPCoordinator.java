package com.galvedor.txp;

/**
 * The server's transaction coordinator (TXP), as {@code IServer.getTXPCoordinator} gives it to the
 * application sessions.
 */
public interface ITXPCoordinator {
}
