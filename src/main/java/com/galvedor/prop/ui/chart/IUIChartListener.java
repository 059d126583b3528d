package com.galvedor.prop.ui.chart;

import com.galvedor.api.ui.UIChartEvent;

/**
 * Listener of the click and hover events of a {@link UIChart}.
 */
public interface IUIChartListener
{
	void onChartEvent(UIChartEvent event);
}
