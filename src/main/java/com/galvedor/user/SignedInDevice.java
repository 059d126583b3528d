package com.galvedor.user;

/**
 * A device a user is signed in on.
 *
 * @param appID the application of the sign-in
 * @param deviceID the device
 * @param deviceName the name of the device, may be null
 * @param current whether it is the device of the asking client
 * @param lastUsed the time of its last use, in milliseconds since the epoch
 * @param mfaTrustedUntil until when it skips the second step, in milliseconds since the epoch; 0
 *        for not trusted
 */
public record SignedInDevice(String appID, String deviceID, String deviceName, boolean current, long lastUsed,
		long mfaTrustedUntil) {

	/**
	 * @param now the time in milliseconds since the epoch
	 * @return whether the device skips the second step at that time
	 */
	public boolean isMfaTrusted(long now) {
		return mfaTrustedUntil > now;
	}
}
