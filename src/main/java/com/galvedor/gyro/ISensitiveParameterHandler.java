package com.galvedor.gyro;

import java.security.GeneralSecurityException;

/**
 * Encrypts sensitive parameters, such as those of URLs given to clients, and decrypts them when
 * they come back.
 */
public interface ISensitiveParameterHandler {

	/**
	 * @return the value decrypted
	 * @throws GeneralSecurityException if the value was not encrypted here, or is damaged
	 */
	String decodeParameter(String encodedValue) throws GeneralSecurityException;

	/**
	 * @return the value encrypted
	 */
	String encodeParameter(String securedValue) throws GeneralSecurityException;
}
