package com.britevio.boom.gui.dialogs;

/**
 * Both bounds arrive together on each change, so receivers replace the whole range.
 */
public interface IDateRangeChangeListener
{
//////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Fires once the time range is changed 
	 * @param from from timestap selected by user
	 * @param to to timestamp selected by user
	 */
	public void changed(long from, long to);

//////////////////////////////////////////////////////////////////////////////////////////////////
}
