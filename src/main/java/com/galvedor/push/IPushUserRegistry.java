package com.galvedor.push;

/**
 * The users of the push API that the push credentials of the engine define, besides the server's
 * own users.
 */
public interface IPushUserRegistry {
}
