package com.galvedor.user;

import java.util.List;
import java.util.Set;

/**
 * Where a sign-in stands against the strong authentication policy of its application.
 *
 * @param held whether the sign-in is held until enough factors are verified
 * @param bound whether the policy applies to the sign-in
 * @param stepUp whether a step-up by a second factor is possible for the signed-in user
 * @param recovery whether the sign-in goes by a recovery code, so an authenticator app may be set
 *        up again
 * @param policy the policy, {@link StrongAuthPolicy#OFF} for none
 * @param verified the factors verified so far
 * @param lacking the factors the policy needs that this client cannot give
 * @param elsewhere the factors of the user that can only be given on another client
 * @param next the factors to ask for next, in order
 * @param target the number of factors to verify
 */
public record StrongAuthState(boolean held, boolean bound, boolean stepUp, boolean recovery, StrongAuthPolicy policy,
		Set<String> verified, Set<String> lacking, Set<String> elsewhere, List<String> next, int target) {

	/** No strong authentication. */
	public static final StrongAuthState NONE = new StrongAuthState(false, false, false, false, StrongAuthPolicy.OFF,
			Set.of(), Set.of(), Set.of(), List.of(), 0);
}
