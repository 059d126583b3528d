/*
 * Sign-in messages with an English fallback; each text ID is PREFIX plus the constant's name, e.g.
 * "ci.signin_SystemError", and msg uses the table's text when present.
 */
package com.galvedor.signin;

import com.galvedor.prop.TextTable;
import com.galvedor.server.gyro.AppSessionGyro;
import com.galvedor.text.KString;

public enum SignInLocaleString
	{
	SystemError     ("A system error occurred");
	
	public final String id;
	public final String english;
	
	public static final String PREFIX = "ci.signin_";
	private SignInLocaleString(String text)
		{
		id = PREFIX + this.name();
		english = text;
		}
	
	public String msg(AppSessionGyro appGyro, TextTable textTable)
		{
		if (textTable != null)
			{
			KString ks = textTable.getTextID(id);
			if (ks != null)
				return ks.getPLAINString(null);
			}
		return english;
		}
	}
