/*
 * Declares methods through which implementers give a foreground and a background colour for any
 * element.
 */
package com.britevio.boom.gui.utils;

import org.eclipse.swt.graphics.Color;

public interface IColorer {

	//////////////////////////////////////////////////////////////////////////////
	public Color getForeground(Object element);
	
	//////////////////////////////////////////////////////////////////////////////
	public Color getBackground(Object element);
	
}
