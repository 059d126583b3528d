package com.galvedor.prop.ui;

import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.PlainKStringProp;
import com.galvedor.prop.PropException;
import com.galvedor.text.KString;
import com.galvedor.text.PlainKString;

/**
 * A text field, showing the value of a VS field.
 */
public class UIText extends UIComp implements IUIFocusComp
{
	/** The hint shown while the field is empty. */
	public static final String HINT = "hint";

	public UIText()
	{
	}

	public UIText(Atom name)
	{
		super(name);
	}

	public UIText(Atom name, GProp<?>[] children)
		throws PropException
	{
		super(name, children);
	}

	@Override
	public UIText clone()
	{
		return (UIText)super.clone();
	}

	/**
	 * @return The hint, {@code null} if none.
	 */
	public PlainKString getHint()
	{
		return getPropValue(HINT, PlainKString.class);
	}

	/**
	 * @param hint The hint, {@code null} to remove it.
	 * @return Whether the hint changed.
	 */
	public boolean setHint(String hint)
	{
		return (hint == null) ? removeProp2(HINT) : setPropValue(HINT, KString.newPlainKString(hint), PlainKStringProp.class);
	}
}
