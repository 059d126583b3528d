package com.galvedor.push;

import java.util.Map;

/**
 * The outcome of a send.
 */
public interface PushResult {

	/** The number of targets the send matched. */
	int getMatchedCount();

	/** The number of targets per outcome. */
	Map<DeliveryOutcome, Integer> getOutcomeCounts();
}
