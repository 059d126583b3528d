package com.galvedor.user;

/**
 * A passkey of a user, as listed to him.
 */
public final class PasskeyInfo {
	/** The ID of the passkey (its credential ID in base64url). */
	public final String id;
	/** The name the user gave it. */
	public final String nickname;
	/** The creation time in milliseconds since the epoch. */
	public final long created;
	/** The time of its last use in milliseconds since the epoch, 0 for never. */
	public final long lastUsed;

	public PasskeyInfo(String id, String nickname, long created, long lastUsed) {
		this.id = id;
		this.nickname = nickname;
		this.created = created;
		this.lastUsed = lastUsed;
	}
}
