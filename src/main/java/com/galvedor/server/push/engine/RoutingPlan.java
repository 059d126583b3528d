package com.galvedor.server.push.engine;

import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.flow.IRoutingPlan;
import com.galvedor.push.region.IRegionNode;

import java.util.List;

/**
 * The targets of a send, built by {@link PushResolver#plan}: one {@link RegionSlice} per region
 * whose server serves its targets, and the targets rejected at resolution.
 */
public final class RoutingPlan implements IRoutingPlan {

	/**
	 * The targets one region serves.
	 */
	public static final class RegionSlice implements IRoutingPlan.IRegionSlice {

		private final IRegionNode region;
		private final List<DeliveryTarget> targets;

		RegionSlice(IRegionNode region, List<DeliveryTarget> targets) {
			this.region= region;
			this.targets= List.copyOf(targets);
		}

		@Override
		public IRegionNode getRegion() {
			return this.region;
		}

		public List<DeliveryTarget> getTargets() {
			return this.targets;
		}

		@Override
		public int getTargetCount() {
			return this.targets.size();
		}

		@Override
		public String toString() {
			return "RegionSlice[" + this.region + ", " + this.targets.size() + " target(s)]";
		}
	}

	/**
	 * A target rejected at resolution, with its outcome.
	 */
	public record Rejection(DeliveryTarget target, DeliveryOutcome outcome, String detail) {
	}

	private final String messageID;
	private final List<RegionSlice> slices;
	private final List<Rejection> rejected;

	/** An empty plan. */
	public RoutingPlan() {
		this("", List.of(), List.of());
	}

	RoutingPlan(String messageID, List<RegionSlice> slices, List<Rejection> rejected) {
		this.messageID= messageID;
		this.slices= List.copyOf(slices);
		this.rejected= List.copyOf(rejected);
	}

	/** The message ID of the send, empty when it has none. */
	public String getMessageID() {
		return this.messageID;
	}

	@Override
	public List<RegionSlice> getRegionSlices() {
		return this.slices;
	}

	public List<Rejection> getRejected() {
		return this.rejected;
	}

	@Override
	public int getMatchedCount() {
		int count= this.rejected.size();
		for (RegionSlice slice : this.slices)
			count+= slice.getTargetCount();
		return count;
	}

	@Override
	public String toString() {
		return "RoutingPlan[" + getMatchedCount() + " matched, " + this.rejected.size() + " rejected, slices " + this.slices + "]";
	}
}
