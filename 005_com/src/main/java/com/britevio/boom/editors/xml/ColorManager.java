package com.britevio.boom.editors.xml;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours of the editors, made once per RGB and shared by all editors.
 */
public class ColorManager {

	private static Map<RGB, Color> m_colorTable = new HashMap<RGB, Color>(10);

	public static synchronized Color getColor(RGB rgb) {
		Color color = m_colorTable.get(rgb);
		if (color == null) {
			color = new Color(rgb);
			m_colorTable.put(rgb, color);
		}
		return color;
	}
}
