package com.galvedor.push.flow;

import com.galvedor.push.region.IRegionNode;

import java.util.List;

/**
 * The targets a send resolves to, in slices by the region that serves them.
 */
public interface IRoutingPlan {

	/** The number of targets matched, those rejected at resolution included. */
	int getMatchedCount();

	List<? extends IRegionSlice> getRegionSlices();

	/**
	 * The targets one region serves.
	 */
	interface IRegionSlice {

		/** The serving region. */
		IRegionNode getRegion();

		int getTargetCount();
	}
}
