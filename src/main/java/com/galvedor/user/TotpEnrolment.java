package com.galvedor.user;

/**
 * A proposed setup of an authenticator app (TOTP).
 *
 * @param uri the otpauth URI of the setup
 * @param issuer the issuer the app shows
 * @param account the account the app shows
 * @param setupKey the key to type in, base32
 * @param qrCode the QR code of the URI as an SVG data URI, may be null
 */
public record TotpEnrolment(String uri, String issuer, String account, String setupKey, String qrCode) {
}
