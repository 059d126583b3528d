package com.galvedor.server.push.engine.http;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The push privileges of a user: SEND (send push messages), QUERY (the read operations of the API), SUBSCRIBE (keep
 * the own subscriptions), ADMIN (the server administration level). The built-in authentication groups
 * "administrators" and "default" map onto privilege sets, see {@link #builtIn(String, boolean)}.
 *
 * @see PushCredentials
 */
public enum PushPrivilege {
	/**
	 * Send push messages.
	 */
	SEND,
	/**
	 * The read operations of the API.
	 */
	QUERY,
	/**
	 * Keep the own subscriptions.
	 */
	SUBSCRIBE,
	/**
	 * The server administration level.
	 */
	ADMIN;

	/**
	 * The built-in group "administrators".
	 */
	public static final String GROUP_ADMINISTRATORS = "administrators";

	/**
	 * The built-in group "default".
	 */
	public static final String GROUP_DEFAULT = "default";

	/**
	 * Parse a privilege from text, ignoring case and surrounding white space.
	 *
	 * @param name the privilege name
	 * @return the privilege or {@code null} if it is not a known one
	 */
	public static PushPrivilege parse(String name) {
		if (name == null)
			return null;
		// Locale.ENGLISH keeps the case mapping independent of the default locale, where a Turkish
		// locale would lowercase "ADMIN" with a dotless i. Example: " Send " gives SEND, and
		// "sender" gives null.
		return switch (name.strip().toLowerCase(Locale.ENGLISH)) {
		case "send" -> SEND;
		case "query" -> QUERY;
		case "subscribe" -> SUBSCRIBE;
		case "admin" -> ADMIN;
		default -> null;
		};
	}

	/**
	 * The privileges a built-in group stands for: administrators hold every privilege; the group default holds
	 * QUERY and SUBSCRIBE, plus SEND if every user may send; other groups hold nothing.
	 *
	 * @param group             the name of the group
	 * @param sendForEveryone   whether every user may send
	 * @return the privileges the group stands for, which may be empty
	 */
	public static Set<PushPrivilege> builtIn(String group, boolean sendForEveryone) {
		// A null group holds nothing. Unlike parse, the name is not stripped, so " default "
		// matches no group.
		if (group == null)
			return EnumSet.noneOf(PushPrivilege.class);
		return switch (group.toLowerCase(Locale.ENGLISH)) {
		case GROUP_ADMINISTRATORS -> EnumSet.allOf(PushPrivilege.class);
		// Each call returns a new mutable EnumSet, so a caller may add to it without touching any
		// other result.
		case GROUP_DEFAULT -> sendForEveryone ? EnumSet.of(QUERY, SUBSCRIBE, SEND) : EnumSet.of(QUERY, SUBSCRIBE);
		default -> EnumSet.noneOf(PushPrivilege.class);
		};
	}

	/**
	 * The privileges the given groups stand for.
	 *
	 * @param groups            the names of the groups of the user
	 * @param sendForEveryone   whether every user may send
	 * @return the privileges, which may be empty
	 */
	public static Set<PushPrivilege> builtIn(Collection<String> groups, boolean sendForEveryone) {
		final Set<PushPrivilege> Privileges = EnumSet.noneOf(PushPrivilege.class);
		// This is the union over every group. A null collection throws, and a null entry adds
		// nothing. Example: default plus an unknown group gives QUERY and SUBSCRIBE.
		for (final String Group : groups)
			Privileges.addAll(builtIn(Group, sendForEveryone));
		return Privileges;
	}
}
