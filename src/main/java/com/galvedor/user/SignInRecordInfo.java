package com.galvedor.user;

/**
 * The first and the last sign-in of a user on one device in one application.
 *
 * @param appID the application
 * @param deviceID the device
 * @param deviceName the name of the device, may be null
 * @param firstTime the time of the first sign-in, in milliseconds since the epoch
 * @param firstPlace where the first sign-in came from, may be null
 * @param lastTime the time of the last sign-in, in milliseconds since the epoch
 * @param lastPlace where the last sign-in came from, may be null
 * @param lastAddress the client address of the last sign-in, may be null
 * @param lastSource where the place of the last sign-in was had from ("GPS", "IP" or "NONE")
 */
public record SignInRecordInfo(String appID, String deviceID, String deviceName, long firstTime, String firstPlace,
		long lastTime, String lastPlace, String lastAddress, String lastSource) {
}
