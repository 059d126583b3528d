package com.galvedor.server.geo;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Receives the device positions a client posts to {@link LocationsManager#LOCATIONS_URL}.
 */
public interface ILocationReceiver {

  void processLocationURL(HttpServletRequest request);
}
