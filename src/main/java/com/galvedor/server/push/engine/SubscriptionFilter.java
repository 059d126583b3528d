package com.galvedor.server.push.engine;

import com.galvedor.push.ISubscriptionFilter;
import com.galvedor.push.region.IRegionScope;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable {@link ISubscriptionFilter}, built with fluent setters. User ids are kept as
 * strings and can be read back as {@code long} values.
 */
public final class SubscriptionFilter implements ISubscriptionFilter {

	/**
	 * The lists keep insertion order and duplicates. List.copyOf in the getters throws
	 * NullPointerException when a null id was added.
	 */
	private final List<String> applicationIds= new ArrayList<>();
	private final List<String> userIds= new ArrayList<>();
	private final List<String> topics= new ArrayList<>();
	private final List<String> devices= new ArrayList<>();
	/** Region targeting; default {@link RegionScope#UNRESTRICTED}. */
	private IRegionScope regionScope= RegionScope.UNRESTRICTED;

	/**
	 * Adds application IDs.
	 */
	public SubscriptionFilter applications(String... application_ids) {
		for (String id : application_ids)
			this.applicationIds.add(id);

		return this;
	}

	/**
	 * Adds user ids, stored in their decimal string form.
	 */
	public SubscriptionFilter users(long... user_gids) {
		for (long gid : user_gids)
			this.userIds.add(Long.toString(gid));

		return this;
	}

	/**
	 * Adds topic names.
	 */
	public SubscriptionFilter topics(String... topic_names) {
		for (String topic : topic_names)
			this.topics.add(topic);

		return this;
	}

	/**
	 * Adds device ids.
	 */
	public SubscriptionFilter devices(String... recipient_ids) {
		for (String id : recipient_ids)
			this.devices.add(id);

		return this;
	}

	/**
	 * Narrows delivery to a region scope; {@link RegionScope#UNRESTRICTED} (the default) adds no
	 * regional constraint.
	 *
	 * @param scope the region scope ({@code null} = unrestricted)
	 * @return this filter for chaining
	 */
	public SubscriptionFilter regions(IRegionScope scope) {
		// Null is normalized so getRegionSelector() never returns null.
		this.regionScope= scope != null ? scope : RegionScope.UNRESTRICTED;
		return this;
	}

	@Override
	public List<String> getApplicationIds() {
		// The copy is a snapshot; later additions to the filter are not reflected in it.
		return List.copyOf(this.applicationIds);
	}

	@Override
	public List<String> getUserIds() {
		return List.copyOf(this.userIds);
	}

	@Override
	public List<String> getTopics() {
		return List.copyOf(this.topics);
	}

	/**
	 * @return the device ids set via {@link #devices(String...)}; not part of
	 *     {@link ISubscriptionFilter}
	 */
	public List<String> getDevices() {
		return List.copyOf(this.devices);
	}

	@Override
	public IRegionScope getRegionSelector() {
		return this.regionScope;
	}

	/**
	 * @return the user ids set via {@link #users(long...)} as {@code long[]}
	 */
	long[] userIdsAsLongs() {
		long[] gids= new long[this.userIds.size()];
		for (int i= 0; i< gids.length; i++)
			gids[i]= Long.parseLong(this.userIds.get(i));

		return gids;
	}

	@Override
	public String toString() {
		return "SubscriptionFilter[apps=" + this.applicationIds + ",users=" + this.userIds + ",topics=" + this.topics
				+ ",devices=" + this.devices + ",regions=" + this.regionScope + "]";
	}
}
