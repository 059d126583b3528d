package com.galvedor.server.push.engine;

import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.PushResult;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The result of a send: the outcome of each target of its {@link RoutingPlan}, the targets
 * rejected at resolution included. Dispatches record into it concurrently.
 */
public final class PushResultImpl implements PushResult {

	/**
	 * The outcome of one target.
	 *
	 * @param transport a description of the transport used
	 */
	public record TargetOutcome(DeliveryTarget target, DeliveryOutcome outcome, String detail, String transport) {
	}

	private final RoutingPlan plan;
	private final List<TargetOutcome> outcomes= new ArrayList<>();

	public PushResultImpl(RoutingPlan plan) {
		this.plan= plan;
		for (RoutingPlan.Rejection rejection : plan.getRejected())
			this.outcomes.add(new TargetOutcome(rejection.target(), rejection.outcome(), rejection.detail(), "none"));
	}

	/** Records the outcome of a target. */
	public synchronized void record(DeliveryTarget target, DeliveryOutcome outcome, String detail, String transport) {
		this.outcomes.add(new TargetOutcome(target, outcome, detail != null ? detail : "", transport));
	}

	/** The outcomes recorded so far, in the order they were recorded. */
	public synchronized List<TargetOutcome> getTargetOutcomes() {
		return List.copyOf(this.outcomes);
	}

	public RoutingPlan getPlan() {
		return this.plan;
	}

	@Override
	public int getMatchedCount() {
		return this.plan.getMatchedCount();
	}

	@Override
	public synchronized Map<DeliveryOutcome, Integer> getOutcomeCounts() {
		Map<DeliveryOutcome, Integer> counts= new EnumMap<>(DeliveryOutcome.class);
		for (TargetOutcome outcome : this.outcomes)
			counts.merge(outcome.outcome(), 1, Integer::sum);
		return counts;
	}

	@Override
	public String toString() {
		return "PushResult[" + getMatchedCount() + " matched, " + getOutcomeCounts() + "]";
	}
}
