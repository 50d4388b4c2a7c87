/*
 * Callback contract with a single no-argument, no-result refresh method.
 */
package com.britevio.boom.gui.dialogs;

public interface IRefreshable 
{
	void refresh ();
}
