package com.galvedor.user;

/**
 * A failed sign-in on an account, as shown to its owner.
 *
 * @param time the time in milliseconds since the epoch
 * @param step the step that failed
 * @param afterPassword whether the password was right
 * @param address the client's address, may be null
 * @param place the place of the address, may be null
 * @param deviceName the name of the device, may be null
 * @param mailed whether the owner was mailed about it
 */
public record FailedSignInInfo(long time, FailedSignInStep step, boolean afterPassword, String address,
		String place, String deviceName, boolean mailed) {
}
