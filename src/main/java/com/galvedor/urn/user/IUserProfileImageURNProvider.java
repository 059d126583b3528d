package com.galvedor.urn.user;

import com.galvedor.prop.image.RuntimeImageDefinition;

import java.io.IOException;

/**
 * Provides the profile images of users.
 */
public interface IUserProfileImageURNProvider {

	/**
	 * @return a new request, to describe the image wanted
	 */
	IUserProfileImageRequest createRequest();

	/**
	 * @param request the image wanted
	 * @return the image, null when there is no user and no default image is asked for
	 * @throws IOException if the image cannot be made
	 */
	RuntimeImageDefinition getProfileImage(IUserProfileImageRequest request) throws IOException;
}
