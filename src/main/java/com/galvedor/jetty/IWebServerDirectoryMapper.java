package com.galvedor.jetty;

/**
 * Maps the directories of the web server, when the server has one of its own.
 */
public interface IWebServerDirectoryMapper {
}
