package com.galvedor.server.geo.ip2location;

import co.normelin.ip2location.IEventLogger;

import com.galvedor.ILog;

/**
 * Writes the messages of the IP2Location service to the server log: level 0 as INFO, 1 as
 * WARNING and 2 as SEVERE.
 */
public class ILogEventLogger implements IEventLogger {

  @Override
  public void logEvent(Class<?> source, int level, String message, Throwable t) {
    int logLevel = level >= 2 ? 1 : level == 1 ? 2 : 3;
    if (t != null) {
      ILog.log(logLevel, source, message, t);
    } else {
      ILog.log(logLevel, source, message);
    }
  }

}
