package com.galvedor.server.push.engine;

import com.galvedor.geo.RegionLocation;
import com.galvedor.gyro.IClientSessionGyro;
import com.galvedor.push.DeliveryMode;
import com.galvedor.push.DeliveryOutcome;
import com.galvedor.push.ResidencyPolicy;
import com.galvedor.push.region.IRegionNode;
import com.galvedor.push.region.IRegionScope;
import com.galvedor.server.push.engine.store.SubscriptionRecord;
import com.galvedor.server.push.engine.store.SubscriptionStore;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The routing core: resolves what a send reaches into {@link DeliveryTarget}s.
 * <p>
 * The stored subscriptions the filter selects are the candidates; a subscription made for every
 * application ({@code "*"}) matches each application. A candidate is located in the region its
 * device was last seen in; the region selector and the sender's authorization scope leave out the
 * candidates located elsewhere, and a disabled user's are left out too. Under
 * {@link DeliveryMode#PREFER_IN_SESSION}, a user with live client sessions of the application is
 * reached in those sessions, located exactly, in place of the devices. Each target goes to the
 * slice of the region whose server serves it; under {@link ResidencyPolicy#HOME_REGION}, a target
 * no region serves is rejected as {@link DeliveryOutcome#UNRESOLVABLE_RESIDENCY}.
 */
public final class PushResolver {

	/**
	 * The live client sessions of the server.
	 */
	public interface ISessionEnumerator {

		List<LiveSession> sessions();
	}

	/**
	 * Locates a client address; null when it cannot.
	 */
	public interface IGeoLocator {

		RegionLocation locate(InetAddress address);
	}

	/**
	 * A live client session.
	 *
	 * @param uid its user, -1 when none is signed in
	 * @param address its client address, or null
	 * @param deviceUuid its device, or null
	 */
	public record LiveSession(long uid, String appId, IClientSessionGyro session, InetAddress address, String deviceUuid) {
	}

	private final SubscriptionStore store;
	private final ISessionEnumerator sessions;
	private final IGeoLocator geo;
	private final RegionTreeImpl regionTree;
	private final IInSessionDelivery inSession;

	PushResolver(SubscriptionStore store, ISessionEnumerator sessions, IGeoLocator geo, RegionTreeImpl regionTree,
			IInSessionDelivery inSession) {
		this.store= Objects.requireNonNull(store, "store");
		this.sessions= Objects.requireNonNull(sessions, "sessions");
		this.geo= Objects.requireNonNull(geo, "geo");
		this.regionTree= Objects.requireNonNull(regionTree, "regionTree");
		this.inSession= Objects.requireNonNull(inSession, "inSession");
	}

	/**
	 * The region code of a client address, or null when it cannot be located.
	 */
	public String regionOf(InetAddress address) {
		RegionLocation location= address != null ? this.geo.locate(address) : null;
		IRegionNode region= location != null ? this.regionTree.resolveHomeRegion(location.getCountryISO()) : null;
		return region != null ? region.getCode() : null;
	}

	/**
	 * Resolves a send into its plan.
	 *
	 * @param authorization the regions the sender may reach; null for all
	 * @param messageID the message ID of the send, empty for none
	 */
	public RoutingPlan plan(SubscriptionFilter filter, IRegionScope authorization, ResidencyPolicy residency,
			DeliveryMode mode, String messageID) throws SQLException {
		List<String> apps= filter.getApplicationIds();
		List<SubscriptionRecord> candidates= this.store.query(filter.userIdsAsLongs(), withAllApps(apps),
				filter.getTopics(), filter.getDevices());
		List<String> devices= filter.getDevices();
		List<DeliveryTarget> targets= locate(candidates, mode, app -> apps.isEmpty() || apps.contains(app),
				device -> devices.isEmpty() || devices.contains(device), filter.getRegionSelector(), authorization);
		Map<IRegionNode, List<DeliveryTarget>> served= new LinkedHashMap<>();
		List<RoutingPlan.Rejection> rejected= new ArrayList<>();
		for (DeliveryTarget target : targets) {
			IRegionNode serving= residency == ResidencyPolicy.HOME_REGION
					? (target.getRegion() != null ? this.regionTree.selectServingNode(target.getRegion()) : null)
					: this.regionTree.getRoot();
			if (serving == null)
				rejected.add(new RoutingPlan.Rejection(target, DeliveryOutcome.UNRESOLVABLE_RESIDENCY,
						target.getRegion() != null ? "no server serves region " + target.getRegion() : "the target's region is unknown"));
			else
				served.computeIfAbsent(serving, k -> new ArrayList<>()).add(target);
		}
		List<RoutingPlan.RegionSlice> slices= new ArrayList<>();
		served.forEach((region, list) -> slices.add(new RoutingPlan.RegionSlice(region, list)));
		return new RoutingPlan(messageID != null ? messageID : "", slices, rejected);
	}

	/**
	 * The targets of one user, application and Topic: the live client sessions of the user and
	 * the device subscriptions.
	 *
	 * @param regions the regions the targets must be located in; null for all
	 */
	public List<DeliveryTarget> resolve(String appId, long uid, String topic, IRegionScope regions) throws SQLException {
		List<SubscriptionRecord> candidates= this.store.query(new long[] { uid }, withAllApps(List.of(appId)),
				topic != null ? List.of(topic) : List.of(), List.of());
		List<DeliveryTarget> targets= new ArrayList<>();
		for (DeliveryTarget target : locate(candidates, DeliveryMode.PREFER_IN_SESSION, appId::equals, device -> true, regions, null))
			if (target.isInSession())
				targets.add(target);
		targets.addAll(locate(candidates, DeliveryMode.REQUIRE_DEVICE, appId::equals, device -> true, regions, null));
		return targets;
	}

	/** The applications, with the subscriptions for every application; none stays none. */
	private static List<String> withAllApps(List<String> apps) {
		if (apps.isEmpty() || apps.contains(SubscriptionStore.ALL_APPS))
			return apps;
		List<String> all= new ArrayList<>(apps);
		all.add(SubscriptionStore.ALL_APPS);
		return all;
	}

	/**
	 * The targets of the candidates: the live sessions of their users where preferred, else their
	 * devices, in the regions of both scopes, without disabled users.
	 *
	 * @param appFilter whether an application is one the send addresses
	 * @param deviceFilter whether a session's device is one the send addresses
	 */
	private List<DeliveryTarget> locate(List<SubscriptionRecord> candidates, DeliveryMode mode, Predicate<String> appFilter,
			Predicate<String> deviceFilter, IRegionScope regions, IRegionScope authorization) throws SQLException {
		Set<Long> uids= new HashSet<>();
		for (SubscriptionRecord subscription : candidates)
			uids.add(subscription.uid());
		Set<Long> disabled= this.store.disabledUsers(uids);

		// the live sessions of the candidates' users, by user
		Map<Long, List<LiveSession>> live= new HashMap<>();
		if (mode == DeliveryMode.PREFER_IN_SESSION && this.inSession.isAvailable() && !candidates.isEmpty())
			for (LiveSession session : this.sessions.sessions())
				if (session.uid() >= 0 && uids.contains(session.uid()) && appFilter.test(session.appId())
						&& deviceFilter.test(session.deviceUuid()))
					live.computeIfAbsent(session.uid(), k -> new ArrayList<>()).add(session);

		List<DeliveryTarget> targets= new ArrayList<>();
		// one in-session target per session and Topic
		Map<IClientSessionGyro, Set<String>> reached= new IdentityHashMap<>();
		for (SubscriptionRecord subscription : candidates) {
			if (disabled.contains(subscription.uid()))
				continue;
			List<LiveSession> userSessions= sessionsOf(live.get(subscription.uid()), subscription.appId());
			if (userSessions.isEmpty()) {
				DeliveryTarget device= deviceTarget(subscription, regions, authorization);
				if (device != null)
					targets.add(device);
				continue;
			}
			for (LiveSession session : userSessions) {
				if (!reached.computeIfAbsent(session.session(), k -> new HashSet<>()).add(subscription.topic()))
					continue;
				RegionLocation location= session.address() != null ? this.geo.locate(session.address()) : null;
				IRegionNode region= location != null ? this.regionTree.resolveHomeRegion(location.getCountryISO()) : null;
				if (inScope(region, regions) && inScope(region, authorization))
					targets.add(DeliveryTarget.ofSession(session.uid(), session.appId(), subscription.topic(),
							session.deviceUuid(), session.session(), location, region));
			}
		}
		return targets;
	}

	/** The sessions of a subscription's application: all of them for a subscription made for every application. */
	private static List<LiveSession> sessionsOf(List<LiveSession> sessions, String appId) {
		if (sessions == null)
			return List.of();
		if (SubscriptionStore.ALL_APPS.equals(appId))
			return sessions;
		List<LiveSession> ofApp= new ArrayList<>();
		for (LiveSession session : sessions)
			if (appId.equals(session.appId()))
				ofApp.add(session);
		return ofApp;
	}

	/** The device target of a subscription, or null when it lies outside a scope. */
	private DeliveryTarget deviceTarget(SubscriptionRecord subscription, IRegionScope regions, IRegionScope authorization) {
		IRegionNode region= subscription.region() != null ? this.regionTree.resolveHomeRegion(subscription.region()) : null;
		if (!inScope(region, regions) || !inScope(region, authorization))
			return null;
		return DeliveryTarget.ofSubscription(subscription, null, region);
	}

	private static boolean inScope(IRegionNode region, IRegionScope scope) {
		return scope == null || scope.contains(region);
	}
}
