package com.galvedor.device;

/**
 * What a device may do about signing in: sign in at all, remember the user, sign him in again
 * by his remembered password or sign-in provider, and whether it must ask for biometrics
 * first. Built from {@link #builder()}, which permits nothing.
 */
public record SignInPermissions(boolean allowed, boolean rememberUserAllowed, boolean autoSignInUserPasswordAllowed,
		boolean autoSignInProviderAllowed, boolean biometricsRequired) {

	/**
	 * @return permissions that permit nothing, to add to with the with... methods
	 */
	public static SignInPermissions builder() {
		return new SignInPermissions(false, false, false, false, false);
	}

	public SignInPermissions withAllowed() {
		return new SignInPermissions(true, rememberUserAllowed, autoSignInUserPasswordAllowed, autoSignInProviderAllowed, biometricsRequired);
	}

	public SignInPermissions withRememberUserAllowed() {
		return new SignInPermissions(allowed, true, autoSignInUserPasswordAllowed, autoSignInProviderAllowed, biometricsRequired);
	}

	public SignInPermissions withAutoSignInUserPasswordAllowed() {
		return new SignInPermissions(allowed, rememberUserAllowed, true, autoSignInProviderAllowed, biometricsRequired);
	}

	public SignInPermissions withAutoSignInProviderAllowed() {
		return new SignInPermissions(allowed, rememberUserAllowed, autoSignInUserPasswordAllowed, true, biometricsRequired);
	}

	public SignInPermissions withBiometricsRequired() {
		return new SignInPermissions(allowed, rememberUserAllowed, autoSignInUserPasswordAllowed, autoSignInProviderAllowed, true);
	}
}
