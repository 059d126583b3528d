package com.galvedor.user;

import com.galvedor.NotFoundException;
import com.galvedor.user.geo.UserLocation;

import java.util.List;

/**
 * Gives the users of the server by name or ID.
 */
public interface IAuthenticatedUserProvider {

	/**
	 * @throws NotFoundException if there is no such user
	 */
	IAuthenticatedUser getUser(String userName) throws NotFoundException;

	/**
	 * @throws NotFoundException if there is no such user
	 */
	IAuthenticatedUser getUser(long userId) throws NotFoundException;

	/**
	 * @return the last known positions of the users whose devices reported one
	 */
	List<UserLocation> getUserLocations();
}
