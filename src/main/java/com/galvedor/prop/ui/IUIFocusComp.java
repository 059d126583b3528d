package com.galvedor.prop.ui;

import com.galvedor.gyro.IFocusComp;

/**
 * A UI component that can have the focus in the panels of a client session.
 */
public interface IUIFocusComp extends IFocusComp
{
}
