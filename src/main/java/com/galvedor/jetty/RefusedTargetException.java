/*
 * Reports a refused request target as a FileNotFoundException whose message is the target.
 */
package com.galvedor.jetty;

import java.io.FileNotFoundException;

public class RefusedTargetException extends FileNotFoundException {

	private static final long serialVersionUID = 4420261112L;

	public RefusedTargetException(String target) {
		super(target);
	}
}
