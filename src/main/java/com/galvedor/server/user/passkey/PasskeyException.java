package com.galvedor.server.user.passkey;

/**
 * A passkey response, or a part of it, does not parse or does not verify.
 */
public class PasskeyException extends Exception {
    private static final long serialVersionUID = 1L;

    public PasskeyException(String message)
    {
        super(message);
    }

    public PasskeyException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
