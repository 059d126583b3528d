package com.galvedor.push;

/**
 * The settings of a push notification engine.
 */
public interface IPushSettings {

	/** The most deliveries in flight at once. */
	int getMaxParallelPush();

	/** The time to live of a notification that sets none, in milliseconds. */
	long getDefaultTTL();

	ResidencyPolicy getDefaultResidencyPolicy();

	DeliveryMode getDefaultDeliveryMode();

	/** The directory of the spool file, or null or blank for the default. */
	String getSpoolDirectory();
}
