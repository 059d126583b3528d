package com.galvedor.prop.vs;

import com.galvedor.NotFoundException;
import com.galvedor.api.vs.FullVSRef;
import com.galvedor.api.vs.VSRef;
import com.galvedor.gyro.IAppSessionGyro;
import com.galvedor.gyro.IFocusComp;
import com.galvedor.gyro.IMessageBox;
import com.galvedor.gyro.IMessageBoxReply;
import com.galvedor.prop.Atom;
import com.galvedor.prop.BoolProp;
import com.galvedor.prop.GProp;
import com.galvedor.prop.ICustomDataProvider;
import com.galvedor.prop.IGProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.text.KString;

/**
 * Interface for a property representing component in the graphical interface.
 */
public interface IVSComponent extends IFocusComp, IMessageBox, ICustomDataProvider, IVSComponentListener {
	/**
	 * Severity levels rise from INFORMATION to ERROR. NONE sits below them at -1.
	 */
	public static final int NONE = -1;
	public static final int INFORMATION = 0;
	public static final int WARNING = 1;
	public static final int ERROR = 2;
	
	/**
	 * This property may hold an IntProp option or a BoolProp. getIgnoreUIFocusOption reads both.
	 */
	public static final Atom ATOM_IGNORE_UI_FOCUS = Atom.get("$ignoreUIFocus");
	
	/** Default option value. VSComponent does not require declaring an ignore from UI focus option.
	 * It depends on the context whether and how UI focus will be ignored for the VSComponent.
	 */
	public static final int IGNORE_UI_FOCUS_NONE = 0;

	/** VSComponent is always ignored from UI focus. Any UI focus will be ignored.*/
	public static final int IGNORE_UI_FOCUS_IGNORED = 1;
	
	/** VSComponent scope must be in warning state to get UI focus.*/
	public static final int IGNORE_UI_FOCUS_SCOPE_WARNINGS = 2;
	
	public default String getDescription() {
		return getString(Atom.DESCR);
	}
	
	/** Returns virtual space this component is part of.
	 * @return component virtual space or null
	 */
	public VirtualSpace getVirtualSpace();
	
	/** Returns outer {@link IVSComponent} this virtualized dummy component represents.
	 * Returns itself if this is not a virtualized dummy component.
	 * @return non-virtualized counterpart
	 */
	public IVSComponent getNonVirtualized();
	
	/** Whether this component is enabled, i.e. when it has no disabled property.
	 * @return true when enabled, false when disabled
	 */
	public default boolean isEnabled() {
		return getBool(Atom.ENABLED, true);
	}
	
	/** Whether this component and its parent components are enabled.
	 * @return true when it is enabled within an enabled parent component
	 */
	public default boolean isEnabledInParent() {
		// The walk skips containers that are not components and hands off to the nearest
		// IVSComponent ancestor, whose own check recurses upward. A VirtualSpace ends the chain.
		if (getBool(Atom.ENABLED, true)) {
			if (this instanceof VirtualSpace) return true;
			PropCnr parent = getParent();
			while (parent != null) {
				if (parent instanceof IVSComponent) {
					return ((IVSComponent) parent).isEnabledInParent();
				}
				parent = parent.getParent();
			}
		}
		// Also reached when the parent chain ends without any component or VirtualSpace, so a
		// detached component counts as disabled.
		return false;
	}
	
	/** Changes enabled state by declaring a disabled property in this component.
	 * Property addition marks this component as changed when property was added.
	 * Does not change state of component when state is already equal.
	 * @param enabled to set to true, disabled to false
	 * @return whether enabled state was changed
	 */
	public default boolean setEnabled(boolean enabled) {
		return setEnabled(enabled, null);
	}

	/** Changes enabled state by adding or removing a disabled property in this component.
	 * Property addition marks this component as changed when property was added.
	 * Does not change state of component when state is already equal.
	 * @param enabled whether component becomes enabled
	 * @param value usable for the source of modification
	 * @return whether enabled state was actually changed
	 */
	public default boolean setEnabled(boolean enabled, IGProp<?> value) {
		// Enabled is the default when the property is absent, so enabling removes it and disabling
		// stores false. Equal states return early so they do not mark the component changed.
		if (enabled == getBool(Atom.ENABLED, true)) return false;
		if (enabled) {
			removeProp2(Atom.ENABLED, value);
		} else {
			setBool(Atom.ENABLED, false, true, value);
		}
		return true;
	}
	
	/** Whether this component is readonly, i.e. when it has a readOnly property.
	 * @return whether component is readonly
	 */
	public default boolean isReadOnly() {
		return getBool(Atom.READONLY, false);
	}

	/** Whether this component is readonly or is contained in a readonly component.
	 * @return whether component is readonly within its parents
	 */
	public default boolean isReadOnlyInParent() {
		// Mirrors isEnabledInParent with the opposite default. A readonly flag anywhere up to the
		// VirtualSpace makes this readonly.
		if (!getBool(Atom.READONLY, false)) {
			if (this instanceof VirtualSpace) return false;
			PropCnr parent = getParent();
			while (parent != null) {
				if (parent instanceof IVSComponent) {
					return ((IVSComponent) parent).isReadOnlyInParent();
				}
				parent = parent.getParent();
			}
		}
		// Also reached when no component or VirtualSpace ancestor exists, so a detached component
		// counts as readonly.
		return true;
	}

	/** Changes readonly state by adding or removing a readonly property.
	 * Property addition marks this component as changed.
	 * Does not change state of component when state is already equal.
	 * @param readonly whether component becomes read only
	 * @return whether readonly state was changed
	 */
	public default boolean setReadOnly(boolean readonly) {
		return setReadOnly(readonly, null);
	}
	
	/** Adds or removes a readonly property in this component.
	 * Editing a property (either removing or adding it) marks this component as changed.
	 * Does not change state of component when state is already equal.
	 * @param readOnly whether a readonly property should be present
	 * @param value usable for the source of modification
	 * @return whether readOnly state was changed
	 */
	public default boolean setReadOnly(boolean readOnly, IGProp<?> value) {
		// Readonly defaults to false, so only the true state is stored as a property.
		if (readOnly == getBool(Atom.READONLY, false)) return false;
		if (readOnly) {
			setBool(Atom.READONLY, true, true, value);
		} else {
			removeProp2(Atom.READONLY, value);
		}
		return true;
	}

	/** Whether this component is visible.
	 * @return whether component is visible
	 */
	public default boolean isVisible() {
		return getBool(Atom.VISIBLE, true);
	}
	
	/** Whether this component and its parent components are visible.
	 * @return true when it is visible within a visible parent component
	 */
	public default boolean isVisibleInParent() {
		// A hidden component or a hidden component ancestor makes this invisible. A detached
		// component also counts as invisible.
		if (getBool(Atom.VISIBLE, true)) {
			if (this instanceof VirtualSpace) return true;
			PropCnr parent = getParent();
			while (parent != null){
				if (parent instanceof IVSComponent) {
					return ((IVSComponent) parent).isVisibleInParent();
				}
				parent = parent.getParent();
			}
		}
		return false;
	}
	
	/** Changes visible state actively. Marks state as changed when state is changed.
	 * @param visible true setting visible, false setting hidden
	 * @return whether visible state was changed
	 */
	public default boolean setVisible(boolean visible) {
		return setVisible(visible, null);
	}

	/** Changes visible state by adding or removing a hidden property in this component.
	 * Property addition marks this component as changed when property was added.
	 * Does not change state of component when state is already equal.
	 * @param visible whether component becomes visible
	 * @param value usable for the source of modification
	 * @return whether visible state was changed
	 */
	public default boolean setVisible(boolean visible, IGProp<?> value) {
		// Visible is the default when the property is absent, so showing removes it and hiding
		// stores false.
		if (visible == getBool(Atom.VISIBLE, true)) return false;
		if (visible) {
			removeProp2(Atom.VISIBLE, value);
		} else {
			setBool(Atom.VISIBLE, false, true, value);
		}
		return true;
	}

	/** Whether VSComponent is selected.
	 * @return selected state
	 */
	public default boolean isSelected() {
		return getBool(Atom.SELECTED, false);
	}

	/** Changes VSComponent selected state.
	 * @param selected whether component becomes selected
	 * @return whether selected state was changed
	 */
	public default boolean setSelected(boolean selected) {
		return setSelected(selected, null);
	}

	/** Adds or removes a selected property in this component and marks this as changed.
	 * Does not change state of component when state is already equal.
	 * @param selected whether component becomes selected
	 * @param value usable for the source of modification
	 * @return whether selected state was changed
	 */
	public default boolean setSelected(boolean selected, IGProp<?> value) {
		// Selected defaults to false, so only the true state is stored as a property.
		if (selected == getBool(Atom.SELECTED, false)) return false;
		if (selected) {
			setBool(Atom.SELECTED, true, true, value);
		} else {
			removeProp2(Atom.SELECTED, value);
		}
		return true;
	}
	
	/**
	 * Always returns one of the three IGNORE_UI_FOCUS values. For example, an IntProp holding 5
	 * reads as IGNORE_UI_FOCUS_NONE.
	 */
	public default int getIgnoreUIFocusOption() {
		GProp<?> prop = getProp(ATOM_IGNORE_UI_FOCUS);
		if (prop instanceof IntProp) {
			int value = ((IntProp) prop).getInt(0);
			return (value == IGNORE_UI_FOCUS_IGNORED || value == IGNORE_UI_FOCUS_SCOPE_WARNINGS) ? value: 0;
		} else return (prop instanceof BoolProp) && ((BoolProp) prop).getBool() ? IGNORE_UI_FOCUS_IGNORED: IGNORE_UI_FOCUS_NONE;
	}
	public default boolean setIgnoreUIFocusOption(int option) {
		// Only options 0 to 2 are accepted.
		if (option < IGNORE_UI_FOCUS_NONE || option > IGNORE_UI_FOCUS_SCOPE_WARNINGS)
			throw new IllegalArgumentException("Invalid Ignore UI focus option: " + option);
		
		// IGNORE_UI_FOCUS_NONE is stored as the absence of the property.
		if (option == IGNORE_UI_FOCUS_NONE) return removeProp2(ATOM_IGNORE_UI_FOCUS);
		else {
			GProp<?> prop = getProp(ATOM_IGNORE_UI_FOCUS);
			// A property of another type, such as a BoolProp, is removed first so the option ends
			// up stored as an IntProp under the same name.
			if (prop != null && !(prop instanceof IntProp)) removeProp2(ATOM_IGNORE_UI_FOCUS);
			return setInt(ATOM_IGNORE_UI_FOCUS, option);
		}
	}

	/** Whether to ignore any UI focus when getting focus. */
	public default boolean shouldIgnoreFocusFromUI() {
		return getIgnoreUIFocusOption() == IGNORE_UI_FOCUS_IGNORED;
	}
	
	/** Whether to ignore any UI focus when no severe warnings exist in the focus scope.*/
	public default boolean shouldIgnoreFocusScopeWarnings() {
		// True for both IGNORE_UI_FOCUS_IGNORED and IGNORE_UI_FOCUS_SCOPE_WARNINGS.
		return getIgnoreUIFocusOption() != IGNORE_UI_FOCUS_NONE;
	}
	
	public default boolean setIgnoreFocusFromUI(boolean ignore) {
		// Passing false clears the option completely, so a stored IGNORE_UI_FOCUS_SCOPE_WARNINGS
		// is lost as well.
		return setIgnoreUIFocusOption(ignore ? IGNORE_UI_FOCUS_IGNORED: IGNORE_UI_FOCUS_NONE);
	}

	/**
	 * In the lookups below, the plain form throws NotFoundException when this component has no
	 * virtual space, while the Null form returns null. Forms ending in 2 take a full reference
	 * instead of a path. All of them delegate to the virtual space.
	 */
	public default VSField getField(@VSRef String vsPath) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSField path: " + vsPath);
		return vSpace.getField(vsPath);
		}
	public default VSField getFieldNull(@VSRef String vsPath) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getFieldNull(vsPath): null;
	}
	public default VSField getField2(@FullVSRef String vsRef) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSField reference: " + vsRef);
		return vSpace.getField2(vsRef);
	}
	public default VSField getFieldNull2(@FullVSRef String vsRef) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getFieldNull2(vsRef): null;
	}
	
	
	
	public default VSTable getTable(@VSRef String vsPath) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSTable path: " + vsPath);
		return vSpace.getTable(vsPath);
		}
	public default VSTable getTableNull(@VSRef String vsPath) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getTableNull(vsPath): null;
	}
	public default VSTable getTable2(@FullVSRef String vsRef) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSTable reference: " + vsRef);
		return vSpace.getTable2(vsRef);
	}
	public default VSTable getTableNull2(@FullVSRef String vsRef) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getTableNull2(vsRef): null;
	}
	
	
	
	public default VSAction getAction(@VSRef String vsPath) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSAction path: " + vsPath);
		return vSpace.getAction(vsPath);
		}
	public default VSAction getActionNull(@VSRef String vsPath) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getActionNull(vsPath): null;
	}
	public default VSAction getAction2(@FullVSRef String vsRef) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSAction reference: " + vsRef);
		return vSpace.getAction2(vsRef);
	}
	public default VSAction getActionNull2(@FullVSRef String vsRef) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getActionNull2(vsRef): null;
	}
	
	
	
	public default VSGroup getGroup(@VSRef String vsPath) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSGroup path: " + vsPath);
		return vSpace.getGroup(vsPath);
		}
	public default VSGroup getGroupNull(@VSRef String vsPath) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getGroupNull(vsPath): null;
	}
	public default VSGroup getGroup2(@FullVSRef String vsRef) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSGroup reference: " + vsRef);
		return vSpace.getGroup2(vsRef);
	}
	public default VSGroup getGroupNull2(@FullVSRef String vsRef) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getGroupNull2(vsRef): null;
	}
	
	
	
	public default <COMP extends IVSComponent> COMP getVSComponent(@VSRef String vsPath, Class<COMP> compClass) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSComponent " + compClass.getName() + " path: " + vsPath);
		return vSpace.getVSComponent(vsPath, compClass);
	}
	public default <COMP extends IVSComponent> COMP getVSComponentNull(@VSRef String vsPath, Class<COMP> compClass) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getVSComponentNull(vsPath, compClass): null;
	}
	public default <COMP extends IVSComponent> COMP getVSComponent2(@FullVSRef String vsRef, Class<COMP> compClass) throws NotFoundException {
		final VirtualSpace vSpace = getVirtualSpace();
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found, VSComponent " + compClass.getName() + " reference: " + vsRef);
		return vSpace.getVSComponent2(vsRef, compClass);
	}
	public default <COMP extends IVSComponent> COMP getVSComponentNull2(@FullVSRef String vsRef, Class<COMP> compClass) {
		final VirtualSpace vSpace = getVirtualSpace();
		return vSpace != null? vSpace.getVSComponentNull2(vsRef, compClass): null;
	}
	
	/** Returns virtualized variant of other virtual space based on given reference.
	 * @param vsRef reference to other virtual space
	 * @return matching virtual space
	 */
	public default VirtualSpace getVirtualizedVirtualSpace(@FullVSRef String vsRef) {
		final VirtualSpace vSpace = getVirtualSpace();
		// Throws when there is no virtual space, rather than returning null.
		if(vSpace == null) throw new NotFoundException("VirtualSpace is not found");
		return vSpace.getVirtualizedVirtualSpace(vsRef);
	}
	
	/** Returns VSRef name by traversing property containment tree until parent VirtualSpace contained.
	 * @return name of this component
	 */
	public default @VSRef String getVSRef() {
		// Names are prepended while walking up, and the VirtualSpace's own name is left out. For
		// example, field "city" in group "addr" gives "addr/city". Called on a VirtualSpace, this
		// returns an empty string.
		String vsRef = "";
		PropCnr curProp = (PropCnr) this;
		while (!(curProp instanceof VirtualSpace)) {
			// Unlike the InParent checks, every container between this component and the
			// VirtualSpace must itself be an IVSComponent.
			if (!(curProp instanceof IVSComponent))
				throw new IllegalStateException("VS Component tree is invalid, not VS component: " + curProp);
			vsRef = vsRef.isEmpty()? curProp.getPropName(): curProp.getPropName() + "/" + vsRef;
			curProp = curProp.getParent();
			if (curProp == null) throw new IllegalStateException("VS Component tree is invalid, no parent: " + curProp);
			// Reaching a prop file before any VirtualSpace means the component does not sit under
			// a virtual space.
			if (curProp.isPropFile() && !(curProp instanceof VirtualSpace)) throw new IllegalStateException("VS Component tree is invalid, top-level component is not VirtualSpace: " + curProp);
		}
		return vsRef;
	}
	
	/** Declares virtualize focus support for this component through the application session.
	 * @return null for success or error text
	 */
	public default String setVirtualizeSupportFocus() {
		return setVirtualizeSupportFocus(null);
	}
	/** Declares virtualize focus support for this component through the application session.
	 * @param value value cause for focus setting
	 * @return null for success or error text
	 */
	public default String setVirtualizeSupportFocus(IGProp<?> value) {
		IAppSessionGyro gyro = getAppSessionGyro();
		// Failure is reported as text rather than thrown, because callers treat a null result as
		// success.
		if(gyro == null) return "AppSessionGyro cannot be found";
		return gyro.setVirtualizeSupportFocus(this, value);
	}
	@Override
	public default void messageBox(IMessageBoxReply reply, IMessageBox.Icon icon, KString title, KString message, KString... buttons) {
		IAppSessionGyro gyro = getAppSessionGyro();
		// messageBox has no return value to carry an error, so a missing session is thrown
		// instead.
		if(gyro == null) throw new IllegalStateException("AppSessionGyro not found"); 
		else gyro.messageBox(reply, icon, title, message, buttons);
	}
}
