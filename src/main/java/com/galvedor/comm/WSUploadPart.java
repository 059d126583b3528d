package com.galvedor.comm;

/**
 * One part of an upload over a WebSocket link: a file that the link carries.
 */
public class WSUploadPart {
}
