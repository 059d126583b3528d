package com.galvedor.push;

/**
 * The urgency of a notification, as the push services take it.
 */
public enum DeliveryUrgency {

	/** Normal urgency. */
	DEFAULT,
	/** High urgency: delivered at once, waking the device. */
	FAST,
	/** Low urgency: the push service may delay it, e.g. to save battery. */
	DONT_CARE
}
