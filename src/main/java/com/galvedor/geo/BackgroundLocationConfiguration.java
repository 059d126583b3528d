package com.galvedor.geo;

/**
 * The configuration of the background position reports, handed by the application session to its
 * client sessions ({@link ILocationService#configureBackgroundLocation}).
 */
public class BackgroundLocationConfiguration {
}
