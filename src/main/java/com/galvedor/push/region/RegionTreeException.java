package com.galvedor.push.region;

/**
 * The region tree is not well formed.
 */
public class RegionTreeException extends Exception {

	private static final long serialVersionUID = 1L;

	public RegionTreeException(String message) {
		super(message);
	}
}
