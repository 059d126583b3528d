package com.galvedor.prop.ui.chart;

import com.galvedor.GenericListener;
import com.galvedor.ILog;
import com.galvedor.Size;
import com.galvedor.api.ui.UIChartEvent;
import com.galvedor.event.RemoteEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.ClassReference;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IPropCnrBooleanSettings;
import com.galvedor.prop.IPropCnrChoiceSettings;
import com.galvedor.prop.IPropCnrColorSettings;
import com.galvedor.prop.IPropCnrFillSettings;
import com.galvedor.prop.IPropCnrFontSettings;
import com.galvedor.prop.IPropCnrIntegerSettings;
import com.galvedor.prop.IPropCnrKStringSettings;
import com.galvedor.prop.IPropCnrStrokeSettings;
import com.galvedor.prop.KStringProp;
import com.galvedor.prop.MethodReference;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropException;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.ui.IUIContextMenuOwner;
import com.galvedor.prop.ui.UIComp;
import com.galvedor.prop.ui.UIPanelBase;
import com.galvedor.prop.ui.chart.axis2d.Axis2D;
import com.galvedor.prop.ui.chart.plot2d.Plot2D;
import com.galvedor.prop.ui.chart.series.Series;
import com.galvedor.prop.ui.chart.series.SeriesValue;
import com.galvedor.prop.vs.VSComponent;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.text.ValidationKStringInfoProviderHolder;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * A component to display a chart with 2D data.
 */
public class UIChart 
	extends UIComp 
	implements 
		IPropCnrBooleanSettings<ChartOption>, 
		IPropCnrChoiceSettings<IChartChoiceOption>,
		IPropCnrColorSettings<ChartColor>,
		IPropCnrFillSettings<ChartFill>,
		IPropCnrFontSettings<ChartFont>,
		IPropCnrIntegerSettings<ChartInteger>,
		IPropCnrKStringSettings<ChartKString>,
		IPropCnrStrokeSettings<ChartStroke>,
		IUIContextMenuOwner
{
	/** 
	 * The remote event local ID for chart events.
	 */
	public static final int REMOTE_CHART_EVENT = 4;
	
	// names for the PropCnr parameters
	public static final String 
		P_TYPE = "t",
		P_PLOT = "p",
		P_SERIES = "s",
		P_VALUE = "v",
		P_INDEX = "i",
		P_X = "x",
		P_Y = "y",
		P_ELEMENT = "e";
	
	//------------------------------------------------------------------------------------------------------------
	
	/** Whether a refresh is pending. */
	private boolean refreshPending;
	
	//------------------------------------------------------------------------------------------------------------
	/** The list of UIChartListeners, null if none. */
	private volatile GenericListener<IUIChartListener> chartListeners;
	
	//------------------------------------------------------------------------------------------------------------

	/** The optional #OnUIChart method. */
	private Method onUIChartMethod;
	
	//------------------------------------------------------------------------------------------------------------

	public UIChart()
	{}
	
	public UIChart(
		Atom name)
	{
		super(name);
	}

	@Override
	public UIChart clone()
	{
		UIChart c = (UIChart)super.clone();
		
		// reset all transient fields
		c.refreshPending = false;
		// The listener list is not shared with the original; the clone starts with none and no
		// pending refresh.
		c.chartListeners = null;
		
		// auto-rendering must be enabled on clone
		c.setAutoRendering(true);
		return c;
	}
	
	@Override
	public final boolean usesPropIndex()
	{
		return true;
	}

	@Override
	public final int getDeviceType()
	{
		return 0;
	}

	@Override
	public boolean isMobileContextMenuSupported()
	{
		return true;
	}

	@Override
	public boolean mustHaveWidth()
	{
		// a Chart has a minimum width
		return true;
	}

	@Override
	public boolean mustHaveHeight()
	{
		// a Chart has a minimum height
		return true;
	}

	@Override
	public boolean hasImplicitAlignFillX()
	{
		// a Chart is resized in its container
		return true;
	}

	@Override
	public boolean hasImplicitAlignFillY()
	{
		// a Chart is resized in its container
		return true;
	}

	@Override
	public boolean canAlignX()
	{
		// a Chart does not need to be aligned
		return false;
	}

	@Override
	public boolean canAlignY()
	{
		// a Chart does not need to be aligned
		return false;
	}

	@Override
	protected KStringProp createTitleProp()
	{
		// note: the component title is the title of the chart!
		// to specialize from component properties, even at runtime
		return new KStringProp(Atom.TITLE);
	}
	
	
	
	//------------------------------------------------------------------------------------------------------------
	// Methods to manage chart options graphics

	public ChartTheme getTheme()
	{
		Atom.get("myName");
		return ChartTheme.Gradient_Julie.get(this);
	}

	public void setTheme(
		ChartTheme theme)
	{
		// A null theme stores Gradient_Julie.
		if(theme != null)
		{
			theme.set(this);
		}
		else
		{
			ChartTheme.Gradient_Julie.set(this);
		}
	}
		
	
	public TitlePosition getTitlePosition()
	{
		return TitlePosition.TOP.get(this);
	}


	
	public boolean isLegend()
	{
		return get(ChartOption.LEGEND);
	}
	
	/**
	 * A null position stores BOTTOM.
	 */
	public UIChart setLegend(
		boolean legend, 
		boolean selectable,
		LegendPosition position)
	{
		set(ChartOption.LEGEND, legend);
		set(ChartOption.LEGEND_SELECTABLE, selectable);
		(position != null ? position : LegendPosition.BOTTOM).set(this);
		return this;
	}
	
	public boolean isLegendSelectable()
	{
		return get(ChartOption.LEGEND_SELECTABLE);
	}	
	
	public LegendPosition getLegendPosition()
	{
		return LegendPosition.BOTTOM.get(this);
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Methods to manage axes
	
	/**
	 * Add an axis to this chart.
	 * @param axis the axis to add
	 * @return this chart
	 * @throws PropException if adding the axis failed (probably a duplicate name)
	 */
	public UIChart addAxis(
		Axis2D axis)
		throws PropException
	{
		// Adding a child switches off auto-rendering; the chart then redraws only through render()
		// until setAutoRendering(true) is called.
		addProp(axis);
		setAutoRendering(false);
		return this;
	}

	/**
	 * Get an axis by its name.
	 * @param name the name or prefix-name of the axis
	 * @return the axis or null if none
	 */
	public Axis2D getAxis(
		String name)
	{
		return getProp(name, Axis2D.class);
	}

	/**
	 * Get all axis.
	 * @return the axis, never null
	 */
	public Axis2D getAxes()[]
	{
		return getProps(Axis2D.class);
	}

	/**
	 * Remove an axis by its name.
	 * @param name the name or prefix-name of the axis
	 * @return true if removed
	 */
	public boolean removeAxis(
		String name)
		throws PropException
	{
		return removeAxis(getAxis(name));
	}
	
	/**
	 * Remove an axis.
	 * @param axis the axis to remove, may be null
	 * @return true if removed
	 */
	public boolean removeAxis(
		Axis2D axis)
		throws PropException
	{
		// A null axis returns false without touching the children.
		return axis != null ? removeProp(axis) : false;
	}

	//------------------------------------------------------------------------------------------------------------
	// Methods to manage the Plots for chart series

	public Plot2D getDefaultPlot()
	{
		return getProp(Plot2D.DEFAULT, Plot2D.class);
	}
	
	/**
	 * Add a plot to this chart.
	 * @param plot the plot to add
	 * @return this chart
	 * @throws PropException if adding the plot failed (probably a duplicate name)
	 */
	public UIChart addPlot(
		Plot2D plot)
		throws PropException
	{
		addProp(plot);
		setAutoRendering(false);
		return this;
	}

	/**
	 * Get a plot by its name.
	 * @param name the name or prefix-name of the plot
	 * @return the plot or null if none
	 */
	public Plot2D getPlot(
		String name)
	{
		return getProp(name, Plot2D.class);
	}

	/**
	 * Get all plots.
	 * @return the plots, never null
	 */
	public Plot2D getPlots()[]
	{
		return getProps(Plot2D.class);
	}

	/**
	 * Remove an plot by its name.
	 * @param name the name or prefix-name of the plot
	 * @return true if remove
	 */
	public boolean removePlot(
		String name)
		throws PropException
	{
		return removePlot(getPlot(name));
	}
	
	/**
	 * Remove an plot.
	 * @param plot the plot to remove, may be null
	 * @return true if removed
	 */
	public boolean removePlot(
		Plot2D plot)
		throws PropException
	{
		return plot != null ? removeProp(plot) : false;
	}
	

	//------------------------------------------------------------------------------------------------------------
	// Methods to manage the Series displayed by the chart

	/**
	 * Add a series to this chart.
	 * @param series the series to add
	 * @return this chart
	 * @throws PropException if adding the series failed (probably a duplicate name)
	 */
	public UIChart addSeries(
		Series series)
		throws PropException
	{
		addProp(series);
		setAutoRendering(false);
		return this;
	}
	
	/**
	 * Get a series by its name.
	 * @param name the name or prefix-name of the series
	 * @return the series or null if none
	 */
	public Series getSeries(
		String name)
	{
		return getProp(name, Series.class);
	}

	/**
	 * Get all series.
	 * @return the Series, never null
	 */
	public Series[] getSeries()
	{
		return getProps(Series.class);
	}

	/**
	 * Remove a series by its name.
	 * @param name the name or prefix-name of the series
	 * @return true if remove
	 */
	public boolean removeSeries(
		String name)
		throws PropException
	{
		return removeSeries(getSeries(name));
	}
	
	/**
	 * Remove a series.
	 * @param series the series to remove, may be null
	 * @return true if removed
	 */
	public boolean removeSeries(
		Series series)
		throws PropException
	{
		return series != null ? removeProp(series) : false;
	}
	
	
	/**
	 * Check if at least one of the series displayed by this chart has the given connection.
	 * @param connection the connection to check for
	 * @return true if at least one series has the connection
	 */
	public boolean hasSeries(
		int connection)
	{
		// Only direct children are checked; the first series with the connection ends the scan.
		for(GProp child : getProps())
		{
			if(child instanceof Series)
			{
				Series series = (Series)child;
				if(series.hasConnection(connection))
				{
					return true;
				}
			}
		}
		return false;
	}

	//------------------------------------------------------------------------------------------------------------
	public final int moveToFront(
		String name)
		throws PropException
	{
		return moveToFront(getProp(name, IChartContainer.class));
	}

	/**
	 * Moves the container ahead of the first earlier child of the same container type; returns -1
	 * if it is not a direct child, 0 if it already comes first, 1 if moved.
	 */
	public final int moveToFront(
		IChartContainer container)
		throws PropException
	{
		if(container == null || container.getParent() != this)
		{
			return -1;
		}
		
		ArrayList<Atom> list = new ArrayList<>(Arrays.asList(getPropIndexes()));
		int currentIndex = list.indexOf(container.getPropAtom());
		if(currentIndex < 0)
		{
			return -1;
		}
		
		int newIndex = -1;
		IChartContainer.Type type = container.getContainerType();
		// Example: children [A,B,C] with A and C of the same type; moving C removes it at 2 and
		// inserts it at 0, giving [C,A,B].
		for(int index = 0; index < currentIndex; index++)
		{
			if(getProp(list.get(index), IChartContainer.class, false) instanceof IChartContainer other && other.getContainerType() == type)
			{
				newIndex = index;
				break;
			}
		}
		if(newIndex < 0)
		{
			// no change
			return 0;
		}
		
		// move the container in the list and reorder the children
		list.remove(currentIndex);
		list.add(newIndex, container.getPropAtom());
		reorderProps(list.toArray(new Atom[list.size()]));
		return 1;
	}
	
	public final int moveToBack(
		String name)
		throws PropException
	{
		return moveToBack(getProp(name, IChartContainer.class));
	}

	/**
	 * Searches later children of the same container type from the end; returns -1 if the container
	 * is not a direct child, 0 if none follows it, 1 if reordered.
	 */
	public final int moveToBack(
		IChartContainer container)
		throws PropException
	{
		if(container == null || container.getParent() != this)
		{
			return -1;
		}
		
		ArrayList<Atom> list = new ArrayList<>(Arrays.asList(getPropIndexes()));
		int currentIndex = list.indexOf(container.getPropAtom());
		if(currentIndex < 0)
		{
			return -1;
		}
		
		int newIndex = -1;
		IChartContainer.Type type = container.getContainerType();
		for(int index = list.size(); --index > currentIndex; )
		{
			if(getProp(list.get(index), IChartContainer.class, false) instanceof IChartContainer other && other.getContainerType() == type)
			{
				newIndex = index;
				break;
			}
		}
		
		if(newIndex < 0)
		{
			// no change
			return 0;
		}
		
		// move the container in the list and reorder the children
		list.remove(currentIndex);
		list.add(newIndex, container.getPropAtom());
		reorderProps(list.toArray(new Atom[list.size()]));
		return 1;
	}

	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * Validate this chart without rendering it.
	 * @return null if this chart is valid or an error text 
	 */
	public String validate()
	{
		ValidationKStringInfoProviderHolder holder = new ValidationKStringInfoProviderHolder(this, null);
		PropVerification verification = new PropVerification(holder);
		verify(verification);

		// Only the first error text is returned, even when verification found several.
		return !verification.hasErrors() ? null : verification.getErrors()[0].errorText;
	}
	
	/**
	 * Check if this chart is in auto-rendering mode.
	 * In this mode, changing a value of the chart will automatically refresh all chart renderings.
	 */
	public boolean isAutoRendering()
	{
		return getBool("$autoRender", true);
	}
	
	/**
	 * Change the auto-rendering mode of this chart.
	 * @param enable true for enable, false otherwise
	 * @return whether the autoRendering has changed
	 */
	public boolean setAutoRendering(
		boolean enable)
	{
		// Enabling removes the property so isAutoRendering falls back to its true default; only
		// the disabled state is stored.
		return enable ? removeProp2("$autoRender") : setBool("$autoRender", false);
	}

	/**
	 * Render this chart.
	 *   <p>By default, a chart is in auto-rendering mode which mean that changing the value of the chart will automatically refresh all chart renderings.
	 * @return null if the operation is successfully send, otherwise the error text of the errors
	 * @see #setAutoRendering(boolean)
	 */
	public String render()
	{
		// Nothing is sent to the remote peer when validation fails; the error text is returned
		// instead.
		String error = validate();
		if(error != null)
		{
			return error;
		}
		
		// notify the remote peer to redraw the chart based on the current settings
		triggerRemoteEvent(1);
		return null;
	}
	
	//------------------------------------------------------------------------------------------------------------
	// Methods to manage zooming in (zooming out)
	
	/**
	 * Zoom in a chart 2D.
	 * @param axis the main axis
	 * @param index1 the first index of interval
	 * @param index2 the second index of interval
	 * @return -1 if failed, 0 if unchanged, 1 if changed
	 */
	public int zoomin(
				Axis2D axis,
				int index1,
				int index2)
	{
		// Needs a non-empty interval with index1 at least 0, so (0,1) is accepted while (3,3) and
		// (5,2) return -1.
		if ((index1 < 0) || (index2 <= index1)){
			return -1;
		}
		if (axis.getParent()!= this){
			return -1;
		}
		boolean modified = false;
		try {
			// Non-short-circuit | so all three setters always run; with || a first setter that
			// reports a change would skip storing the new interval bounds.
			modified = setString("$zoom",axis.getPropName())| setInt("$zoom1",index1) | setInt ("$zoom2",index2);
			if(modified){
				triggerRemoteEvent(2);
			}
		} catch (Throwable t){
			return -1;
		}
		return modified ? 1 : 0;
	}
	
	/**
	 * Zoom out a chart 2D.
	 * @return false if failed or not zoomed in
	 */
	public boolean zoomout()
	{
		// A stored $zoom1 marks the zoomed state; zoomin never stores a negative one, so the -1
		// default means not zoomed in.
		if(getInt("$zoom1",-1)< 0){
			return false;
		}
		try {
			removeProp("$zoom");
			removeProp("$zoom1");
			removeProp("$zoom2");
			triggerRemoteEvent(2);
		} catch (PropException x1) {
			return false;
		}
		return true;	
		
	}
	
	/**
	 * Set a chart window.
	 * @param sxW width
	 * @param syW height
	 * @param dxW X offset
	 * @param dyW Y offset
	 * @param aW  the anchor
	 * @return -1 if failed, else 0 or 1
	 */
	public int setWindow(
			double sxW,
			double syW,
			double dxW,
			double dyW,
			int aW)
	{
		// Width and height must be strictly positive; the offsets may be zero or negative.
		if ((sxW <= 0) || (syW <= 0)  || (aW < 0)){
			return -1;
		}
		// Non-short-circuit | so every window value and the anchor are stored even after an
		// earlier setter reports a change; the event fires once if any changed.
		boolean modified = setNumber("$sxW",sxW) | setNumber("$syW",syW) | setNumber("$dxW",dxW) | setNumber("$dyW",dyW)| setInt("$aW",aW);
		if(modified){
			triggerRemoteEvent(3);
		}
		return modified ? 1 : 0;
	}
	
	/**
	 * Clear a chart window.
	 * @param aW  the anchor 
	 * @return -1, 0 or 1
	 */
	public int clearWindow(
				int aW)
	{
		if (aW < 0){
			return -1;
		}
		// The presence of $sxW marks a window as set; without it nothing is removed and no event
		// is sent.
		if (!this.containsProp("$sxW")){
			return 0;
		}		
		removeProp2("$sxW");
		removeProp2("$syW");
		removeProp2("$dxW");
		removeProp2("$dyW");
		// The anchor is kept as a value rather than removed, so the remote side still gets an
		// anchor after the window is cleared.
		setInt("$aW",aW);
		triggerRemoteEvent(3);
		return 1;
	}	
	
	//------------------------------------------------------------------------------------------------------------
	// methods for UIChartEvent
	
	@Override
	protected void onPrepare(ClassReference classRef, List<Throwable> errors)
	{
		super.onPrepare(classRef, errors);
		
		// lookup the user defined event methods
		MethodReference mr = getProp("$OnUIChart", MethodReference.class);
		if(mr != null)
		{
			// Resolves the method against the prepared class, expecting a UIChartEvent parameter.
			onUIChartMethod = mr.lookupMethod(classRef, errors, UIChartEvent.class);
		}
	}
	
	/**
	 * Get the #OnUIChart method.
	 * @return the Method or null if none
	 */
	public Method getOnUIChartMethod()
	{
		return onUIChartMethod;
	}
	
	/**
	 * Add a chart event listener.
	 * @param listener the non-null UIChartListener
	 * @return true if successfully added (false if the listener is already in the listener list)
	 */
	public boolean addChartListener(
		IUIChartListener listener)
	{
		// Double-checked creation: the field is volatile and read once into a local, so concurrent
		// first calls share a single listener list.
		GenericListener<IUIChartListener> chartListeners = this.chartListeners;
		if(chartListeners == null)
		{
			synchronized(this)
			{
				chartListeners = this.chartListeners;
				if(chartListeners == null)
				{
					this.chartListeners = chartListeners = new GenericListener<IUIChartListener>(IUIChartListener.class);
				}
			}
		}
		return chartListeners.addListener(listener);
	}

	/**
	 * Remove a chart event listener.
	 * @param listener the non-null UIChartListener
	 * @return true if successfully removed
	 */
	public boolean removeChartListener(
		IUIChartListener listener)
	{
		GenericListener<IUIChartListener> chartListeners;
		// False when no listener was ever added, because the list is created only by
		// addChartListener.
		return (chartListeners = this.chartListeners) != null ? chartListeners.removeListener(listener) : false;
	}

	//-- Runtime -------------------------------------------------------------------------------------------------

	@Override
	public void onRemoteEvent(
		RemoteEvent event)
	{
		// Only local ID 4 is handled here; every other remote event goes to the superclass.
		if(event.getLocalID() == REMOTE_CHART_EVENT)
		{
			UIChartEvent chartEvent = createChartEvent(event.getParameters());
			if(chartEvent != null)
			{
				dispatchChartEvent(chartEvent);
			}
		}
		else
		{
			super.onRemoteEvent(event);
		}
	}

	/**
	 * Create a chart event from a set of parameters.
	 * This method does check for disabled chart events.
	 * @param parameters the PropCnr with the parameters
	 * @return the event or null if failed (refused or invalid parameters)
	 */
	UIChartEvent createChartEvent(
		PropCnr parameters)
	{
		// as the remote event is based on the String name of the settings, we must validate them!
		String error = null;
		UIChartEvent.Type type = null;
		Plot2D plot = null;
		Series series = null;
		int index = -1;
		if(parameters == null)
		{
			error = "no parameters";
		}
		else if(!isEnabled())
		{
			error = "the chart is disabled";
		}
		else
		{
			// get the chart event type
			int typeIndex = parameters.getInt(P_TYPE, -1);
			UIChartEvent.Type[] types = UIChartEvent.Type.values();
			// The type is sent as an ordinal of UIChartEvent.Type; any value outside 0..length-1
			// is refused.
			if(typeIndex >= 0 && typeIndex < types.length)
			{
				type = types[typeIndex];
				
				// check if the event type is asked for
				if(!get(type == UIChartEvent.Type.CLICK ? ChartOption.CLICK_EVENTS : ChartOption.HOVER_EVENTS))
				{
					error = type + " events are not asked for";
				}
			}
			else
			{
				error = "type " + typeIndex;
			}

			// Each check runs only when the previous ones passed, so only the first problem is
			// logged; the plot must be resolved before the series check, which dereferences it.
			if(error == null)
			{
				String name = parameters.getString(P_PLOT, null);
				plot = name != null ? getProp(name, Plot2D.class, false) : null;
				if(plot == null)
				{
					error = "plot " + truncate(name);
				}
			}
			
			if(error == null)
			{
				String name = parameters.getString(P_SERIES, null);
				series = name != null ? getProp(name, Series.class, false) : null; 
				if(series == null)
				{
					error = "series " + truncate(name);
				}
				else
				{
					// check that the series is displayed in the plot
					String seriesPlot = series.getPlot();
					// A series with no plot name belongs to the default plot.
					if(!plot.getPropName().equals(seriesPlot != null ? seriesPlot : Plot2D.DEFAULT.getAtomName()))
					{
						error = "series " + truncate(name) + " is not in plot " + plot.getPropName();
					}
				}
			}
			
			if(error == null)
			{
				// A missing index reads as -1 and is refused.
				index = parameters.getInt(P_INDEX, -1);
				if(index < 0)
				{
					error = "index " + index;
				}
			}			
		}
		
		if(error != null)
		{
			ILog.WARNING(getClass(), "Chart event refused: " +  error, "Reference = " + getReferencePropName(), this);
			return null;
		}
		
		// get the SeriesValue reference
		SeriesValue value = null;
		// The value is optional: an absent or unknown name gives a null value and the event is
		// still created.
		String name = parameters.getString(P_VALUE, null);
		if(name != null)
		{
			value = series.getProp(name, SeriesValue.class, false);
		}
		
		// get the element string
		String elementName = parameters.getString(P_ELEMENT, "");
		// Element names over 32 characters are cut to the first 32.
		if(elementName.length() > 32)
		{
			elementName = elementName.substring(0, 32);
		}

		// the event should be valid now...
		return new UIChartEvent(
				this, 
				type, 
				plot, 
				series, 
				value, 
				index, 
				parameters.getNumber(P_X, Double.NaN),
				parameters.getNumber(P_Y, Double.NaN),
				elementName);
	}
	
	private static String truncate(
		String s)
	{
		// Keeps log text bounded: a 100-character name becomes its first 64 characters plus "...",
		// 67 in all; null passes through and prints as "null".
		return s != null && s.length() > 64 ? s.substring(0, 64) + "..." : s;
	}
	
	void dispatchChartEvent(
		UIChartEvent event)
	{
		// dispatch the UIChartEvent to the IUIChartListener listeners
		GenericListener<IUIChartListener> chartListeners = this.chartListeners;
		if(chartListeners != null)
		{
			chartListeners.forEach((IUIChartListener item) -> item.onChartEvent(event));
		}
		
		// invoke the optional #OnUIChart method
		Method method = this.onUIChartMethod;
		if(method == null)
		{
			return;
		}
		UIPanelBase panel = getUIPanel();
		ClassReference classRef;
		Object instance;
		// Without a panel, class reference or runtime instance the method is silently skipped.
		if(panel == null || (classRef = panel.getClassReference()) == null || (instance = classRef.getRuntimeInstance()) == null)
		{
			return;
		}
		try
		{
			method.invoke(instance, event);
		}
		catch(Throwable x)
		{
			ILog.SEVERE(getClass(), "Failed executing component OnUIChart method", "Event = " + event, x);
		}
	}	
	
	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * Get the default size of a chart.
	 * @return the new Size instance
	 */
	@Override
	public Size getApproximateSize()
	{
		// 400 by 300 is used when no size is given.
		return new Size(400, 300);
	}

	//------------------------------------------------------------------------------------------------------------
	
	/**
	 * Refresh this chart.
	 */
	public void refresh()
	{
		// early cancel based on the connections of the underlining series
		if(!hasSeries(1))
		{
			return;
		}
		
		// update the contents if possible, but cancel if already pending because this means the series are currently updating... 
    	synchronized(this)
    	{
    		if(refreshPending)
    		{
    			return;
    		}
    		refreshPending = true;
    	}
		
		// update the contents
		post(() -> refreshWhenFree());
	}
	
	/**
	 * Clears the pending refresh when a run cannot update, so that a later refresh() is not dropped.
	 */
	private synchronized void cancelRefresh()
	{
		refreshPending = false;
	}
	
	void refreshWhenFree()
	{
		// early cancel (we need a virtual space for this)
		if(isDisposed())
		{
			return;
		}
		UIPanelBase panel = getUIPanel();
		if(panel == null)
		{
			cancelRefresh();
			return;
		}
		VirtualSpace vs = panel.getVirtualSpace();
		if(vs == null)
		{
			cancelRefresh();
			return;
		}
		
		// compute and wait for the list of all VSTable to use for reading
		HashSet<VSTable> vsTables = new HashSet<>();
		for(GProp child : getProps())
		{
			if(child instanceof Series)
			{
				VSTable table = ((Series)child).getVSTable();
				if(table != null)
				{
					vsTables.add(table);
				}
			}
		}
		if(vsTables.isEmpty())
		{
			// ok... like we have nothing to do...
			cancelRefresh();
			return;
		}
		
		// Passes itself as the callback; when the tables are not free this run ends with
		// refreshPending still set, so refresh() calls are dropped until a later run clears it.
		if(!vs.areFree(() -> refreshWhenFree(), false, vsTables.toArray(new VSComponent[vsTables.size()])))
		{
			return;
		}
		
		// now ok to update
		synchronized(this)
		{
			// Only the first of several queued runs gets past this check, so the series update
			// once per pending refresh.
			if(!refreshPending)
			{
				return;
			}
			// Cleared before updating, so a refresh() that arrives during the update posts a new
			// pass instead of being lost.
			refreshPending = false;
		}
		
		for(GProp child : getProps())
		{
			if(child instanceof Series)
			{
				Series series = (Series)child;
				series.updateContents();
			}
		}
	}
}
