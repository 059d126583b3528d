package com.galvedor.push;

import java.util.List;

/**
 * The outcome of a send per target.
 */
public interface IPushSendResult {

	List<ITargetOutcome> getOutcomes();

	/**
	 * The outcome of one target.
	 */
	interface ITargetOutcome {

		DeliveryOutcome getOutcome();

		/** Why, for an outcome that is no delivery; never null. */
		String getDetail();
	}
}
