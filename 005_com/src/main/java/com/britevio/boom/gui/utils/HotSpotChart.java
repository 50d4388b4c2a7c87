/*
 * A canvas that draws one horizontal stacked bar per map key, with a value scale and vertical grid
 * lines across the top. Each paint renders off-screen into an image the size of the client area
 * and then copies that image onto the control. The scale maximum comes from the first row's total
 * alone. Each row's segments are coloured by list index through getColor.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class HotSpotChart extends Canvas {

	private static final String ELLIPSIS = "...";
	
	/**
	 * Keys are row labels, drawn in the map's insertion order. Every list entry counts toward a
	 * row's total, but only entries from index 2 onward are drawn, one segment each.
	 */
	private LinkedHashMap<String, List<Integer>> m_data = null;
	private int margin = 5;
	private int textSpaceLeft = 100;
	private int textSpaceTop = 15;
	private int maxMsgs = 0;
	
	/**
	 * These colours are shared by every instance; getColor maps indexes 2 to 5 onto them.
	 */
	public final static Color COLOR_WARNING = new Color(Display.getDefault(), 139, 163, 199);
	public final static Color COLOR_MINOR = new Color(Display.getDefault(), 249, 249, 50);
	public final static Color COLOR_MAJOR = new Color(Display.getDefault(), 237, 125, 44);
	public final static Color COLOR_RED = new Color(Display.getDefault(), 255, 11, 11);
	
	public HotSpotChart(Composite parent, int style, LinkedHashMap<String, List<Integer>> data) {
		super(parent, style);
		m_data = data;
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				onPaint(event);
			}
		});
	}
	
	void onPaint(PaintEvent event) {
		// Setup the drawing area
		Rectangle imgBounds = getClientArea();
		Rectangle bounds = new Rectangle(imgBounds.x, imgBounds.y, imgBounds.width, imgBounds.height);
		// Drawing into an image and copying it once at the end puts the whole chart on screen in a
		// single step.
		Image img = new Image(Display.getDefault(), bounds);
		GC gc = new GC(img);
		// Draw each data row
		Iterator<String> it = m_data.keySet().iterator();
		int max = -1;
		// Bars use the width that is left after the label column.
		int maxBarLength = img.getBounds().width - textSpaceLeft;
		int fontHeight = gc.getFontMetrics().getHeight();
		// Bars are one pixel shorter than a text line, and each row advances by that height plus
		// 3.
		int shiftY = fontHeight-1;
		int y = textSpaceTop + 1;
		while(it.hasNext()) {
			int x = textSpaceLeft + 1;
			String host = it.next();
			List<Integer> sevs = m_data.get(host);
			// The scale is set once, from the first row only.
			if (max == -1) {
				max = getTotal(sevs);

				// Scale the data by x1.2
				max = (int) (max * 1.2);
				if (max < 10) {
					max = 120;
				}

				// Draw the axis labels
				int value = 0;
				drawYLabel(gc, max, maxBarLength, fontHeight, value);
				// The tick step is the leading digit times its power of ten, divided by 4.
				// Example: max 60 gives rounded 10, then 60/10*10 = 60, and 60/4 = 15. Since max
				// is at least 10 here, the step is at least 2.
				String str = max + "";
				int l = str.length()-1;
				int rounded = (int) Math.pow(10, l);
				int middle = ((max / rounded * rounded));
				middle = middle / 4;

				int labelValue = middle;
				// Labels are drawn at multiples of the step until drawYLabel reports that the next
				// one would not fit.
				for (int i=1; drawYLabel(gc, max, maxBarLength, fontHeight, labelValue); i++) {
					labelValue = middle * i;
				}
			}
			gc.setBackground(BMUI.color_white);
			gc.setForeground(BMUI.color_darkGrey);
			gc.drawLine(0, bounds.height-1, bounds.width, bounds.height-1);
			gc.setForeground(BMUI.color_black);
			gc.drawText(shortenText(gc, host, textSpaceLeft), 0, y);
			// Example: with max 120 and maxBarLength 400, a value of 30 gives a 100-pixel segment;
			// each segment starts where the previous one ended.
			for(int i=2; i<sevs.size(); i++) {
				Integer val = sevs.get(i);
				int width = (int) (maxBarLength*((double)val/(double)max));
				gc.setBackground(getColor(i));
				gc.fillRectangle(x, y, width, shiftY);
				x += width;
			}
			// next row
			y += shiftY + 3;
		}
		event.gc.drawImage(img, 0, 0);
		gc.dispose();
		img.dispose();
	}
	
	/**
	 * Centres the label on the value's x position on the top line and draws a grid line from the
	 * text baseline to y = 100. It returns true only while the label's left edge lies below 80% of
	 * the full width; with maxBarLength 400 and a 100-pixel label column, that edge is 400.
	 */
	private boolean drawYLabel(GC gc, int max, int maxBarLength, int fontHeight, int value) {
		boolean isNextPossible = false;
		// Draw the label with value
		String label = value + "";
		int xt = (int) (maxBarLength*((double)value/(double)max));
		int textW = gc.textExtent(label).x;
		textW = textW / 2;
		int x = textSpaceLeft + xt - textW;
		gc.setForeground(BMUI.color_black);
		gc.drawText(label, x, 0);
		// Draw the axis
		gc.setForeground(BMUI.color_darkGrey);
		gc.drawLine(textSpaceLeft + xt, fontHeight-1, textSpaceLeft + xt, 100);

		// Check if another label will fit
		if ((double)x/(double)(maxBarLength+textSpaceLeft) < 0.8) {
			isNextPossible = true;
		}

		return isNextPossible;
	}
	
	public int getTotal(List<Integer> values) {
		int res = 0;
		for (Integer val : values) {
			res += val;
		}
		return res;
	}

	/**
	 * Indexes 2 to 5 get the four chart colours; any other index gets white.
	 */
	public static Color getColor(int severity) {
		Color res = BMUI.color_white;
		switch (severity) {
		case 2: res = COLOR_WARNING; break;
		case 3: res = COLOR_MINOR; break;
		case 4: res = COLOR_MAJOR; break;
		case 5: res = COLOR_RED; break;
		}
		return res;
	}
	
	// Shorten the text and append an ellipsis so that it fits into the width
	protected String shortenText(GC gc, String t, int width) {
		if (t == null) return null;
		int w = width;
		int size = gc.textExtent(t, DRAW_FLAGS).x;
		if (size <= w) {
			return t;
		}
		int l = t.length();
		if (l <= 0) {
			return t;
		}
		int dots = gc.textExtent(ELLIPSIS, DRAW_FLAGS).x;
		while (size + dots > w) {
			t = t.substring(0, t.length()-1);
			size = gc.textExtent(t, DRAW_FLAGS).x;
		}
		return t + ELLIPSIS;
	}
	/**
	 * Flags used to measure text widths in shortenText.
	 */
	private static int DRAW_FLAGS = SWT.DRAW_MNEMONIC | SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER;
}
