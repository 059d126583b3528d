package com.galvedor.server.push.engine;

/**
 * The {@code [server]} section of the push credentials file: the server's own push settings, used
 * for the application ID {@code "*"}. A key file the section names is read into the values here:
 * a VAPID key file gives the pair, a service account file its JSON; a file that cannot be used
 * leaves them null.
 *
 * @param vapidPublicKey VPubKey, or the public key of the VPrivKeyFile
 * @param vapidPrivateKey VPrivKey, or the private key of the VPrivKeyFile
 * @param vapidPrivateKeyFile VPrivKeyFile
 * @param vapidSubject VSubject
 * @param fcmProject fcmProject
 * @param fcmServiceAccountFile fcmServiceAccountFile
 * @param fcmServiceAccount the JSON of the fcmServiceAccountFile
 */
public record PushServerSection(String vapidPublicKey, String vapidPrivateKey, String vapidPrivateKeyFile,
		String vapidSubject, String fcmProject, String fcmServiceAccountFile, String fcmServiceAccount) {

	/** No section. */
	public static final PushServerSection EMPTY = new PushServerSection(null, null, null, null, null, null, null);

	/** Whether the section sets nothing. */
	public boolean isEmpty() {
		return vapidPublicKey == null && vapidPrivateKey == null && vapidPrivateKeyFile == null && vapidSubject == null
				&& fcmProject == null && fcmServiceAccountFile == null && fcmServiceAccount == null;
	}

	/** Whether the section gives a VAPID key pair. */
	public boolean hasVapidPair() {
		return vapidPublicKey != null && !vapidPublicKey.isBlank() && vapidPrivateKey != null && !vapidPrivateKey.isBlank();
	}
}
