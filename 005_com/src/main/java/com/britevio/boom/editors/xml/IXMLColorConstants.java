/*
 * RGB values for the XML editor's partitions, turned into shared Color objects through
 * ColorManager.
 */
package com.britevio.boom.editors.xml;

import org.eclipse.swt.graphics.RGB;

/**
 * Colours of the XML editor.
 */
public interface IXMLColorConstants {
	RGB XML_COMMENT = new RGB(128, 0, 0);
	RGB PROC_INSTR = new RGB(128, 128, 128);
	RGB STRING = new RGB(0, 128, 0);
	RGB DEFAULT = new RGB(0, 0, 0);
	RGB TAG = new RGB(0, 0, 128);
}
