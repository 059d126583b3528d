package com.galvedor.user;

/**
 * The profile of a new account.
 *
 * @param userName the user name
 * @param providerID the ID of the user at the sign-in provider, null for the server's own accounts
 * @param fullName the full name, may be null
 * @param givenName the given name, may be null
 * @param familyName the family name, may be null
 * @param pictureURL the URL of the picture, may be null
 * @param email the e-mail address, may be null
 * @param emailVerified whether the provider verified the address, null if unknown
 * @param phone the phone number, may be null
 * @param languageCode the language code, may be null
 * @param country the country code, may be null
 */
public record UserProfileInfo(String userName, String providerID, String fullName, String givenName,
		String familyName, String pictureURL, String email, Boolean emailVerified, String phone,
		String languageCode, String country) {
}
