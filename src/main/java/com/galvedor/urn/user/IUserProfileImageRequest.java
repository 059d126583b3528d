package com.galvedor.urn.user;

import com.galvedor.NotFoundException;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IClientSessionGyro;

/**
 * Describes a user profile image wanted: whose, in which session, its size, corners and
 * device pixel ratios. The setters return the request.
 */
public interface IUserProfileImageRequest extends Cloneable {

	IUserProfileImageRequest clone();

	/**
	 * Takes the client session of the current thread.
	 */
	IUserProfileImageRequest currentClientSessionGyro();

	/**
	 * Takes the application session of the current thread.
	 */
	IUserProfileImageRequest currentAppSessionGyro();

	IUserProfileImageRequest appSessionGyro(IAppSessionGyro appSessionGyro);

	IUserProfileImageRequest clientSessionGyro(IClientSessionGyro clientSessionGyro);

	/**
	 * @throws NotFoundException if there is no such user
	 */
	IUserProfileImageRequest user(long userID) throws NotFoundException;

	IUserProfileImageRequest user(String name);

	/**
	 * A square of 16 to 400 pixels.
	 */
	IUserProfileImageRequest size(int size);

	/**
	 * Width and height of 16 to 400 pixels.
	 */
	IUserProfileImageRequest size(int width, int height);

	/**
	 * @param quality 0 to 100
	 */
	IUserProfileImageRequest quality(int quality);

	IUserProfileImageRequest circle();

	IUserProfileImageRequest circle(int radius);

	/**
	 * @param corners the radius of the corners, negative for a circle
	 */
	IUserProfileImageRequest corners(int corners);

	/**
	 * @param dprs the device pixel ratios, empty for the common ones
	 */
	IUserProfileImageRequest DRPs(double[] dprs);

	IUserProfileImageRequest createDefault(boolean createDefault);

	IAppSessionGyro getAppSessionGyro();

	IClientSessionGyro getClientSessionGyro();

	/**
	 * @return the user ID, -1 for none
	 */
	long getUserID();

	/**
	 * @return the user name, null for none
	 */
	String getUserName();

	int getWidth();

	int getHeight();

	int getQuality();

	int getCorners();

	boolean isCircle();

	boolean doCreateDefault();

	double[] getDPRs();
}
