package com.galvedor.prop.ui;

/**
 * A component that can show a {@link UIContextMenu}.
 */
public interface IUIContextMenuOwner
{
	/**
	 * @return Whether the context menu is shown on mobile devices too (by a long press).
	 */
	boolean isMobileContextMenuSupported();
}
