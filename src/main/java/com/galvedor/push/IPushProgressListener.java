package com.galvedor.push;

import com.galvedor.push.flow.IRoutingPlan;

/**
 * Follows the progress of a send.
 */
public interface IPushProgressListener {

	/**
	 * Every target of a slice was dispatched.
	 *
	 * @param processed the targets of the send processed so far
	 * @param total the targets the send matched
	 */
	void onSliceCompleted(IRoutingPlan.IRegionSlice slice, int processed, int total);
}
