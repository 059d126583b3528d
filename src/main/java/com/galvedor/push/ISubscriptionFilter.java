package com.galvedor.push;

import com.galvedor.push.region.IRegionScope;

import java.util.List;

/**
 * Selects the subscriptions a send goes to; an empty list does not restrict.
 */
public interface ISubscriptionFilter {

	List<String> getApplicationIds();

	/** The user IDs, in decimal. */
	List<String> getUserIds();

	List<String> getTopics();

	/** The regions the targets must be located in; never null. */
	IRegionScope getRegionSelector();
}
