/*
 * Draws the image and text on a canvas itself rather than using a native label, so the content can
 * be turned for vertical labels. computeSize and paint both measure through getContentSize, which
 * also puts the label font on the GC that paint then draws with. Setters only store the value and
 * request a repaint.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * Dashboard label: an image followed by a text, written left to right or, when vertical, bottom
 * to top (for the narrow group columns). A packed label uses the small font.
 */
public class BLabel extends Canvas {

	private static final int GAP = 2;
	/**
	 * Delimiters split the text into lines and transparent drawing leaves the background under the
	 * text; measuring and drawing use the same flags so their sizes agree.
	 */
	private static final int DRAW_FLAGS = SWT.DRAW_DELIMITER | SWT.DRAW_TRANSPARENT;

	private String m_text = "";
	private Image m_image = null;
	private int m_alignment = SWT.LEFT;
	private boolean m_vertical = false;
	private boolean m_packed = false;

	public BLabel(Composite parent, int style) {
		super(parent, style);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paint(e.gc);
			}
		});
	}

	public void setText(String text) {
		m_text = text == null ? "" : text;
		redraw();
	}

	public void setImage(Image image) {
		m_image = image;
		redraw();
	}

	/**
	 * SWT.LEFT, SWT.CENTER or SWT.RIGHT, along the text direction.
	 */
	public void setAlignment(int alignment) {
		m_alignment = alignment;
		redraw();
	}

	public void setVertical(boolean vertical) {
		m_vertical = vertical;
		redraw();
	}

	public boolean isVertical() {
		return m_vertical;
	}

	public void setPacked(boolean packed) {
		m_packed = packed;
		redraw();
	}

	protected boolean isPacked() {
		return m_packed;
	}

	protected Font getLabelFont() {
		return (m_packed && BMUI.font_arial7 != null) ? BMUI.font_arial7 : getFont();
	}

	/**
	 * Width and height of image and text laid out horizontally.
	 */
	private Point getContentSize(GC gc) {
		// Setting the font here is what makes paint draw the text in the label font, because paint
		// calls this before drawing.
		gc.setFont(getLabelFont());
		Point size = gc.textExtent(m_text, DRAW_FLAGS);
		if (m_image != null) {
			Rectangle r = m_image.getBounds();
			// Example: text 40x12 and an image 16x16 give 58x16; the GAP is added only when there
			// is text to separate from the image.
			size.x += r.width + (m_text.length() > 0 ? GAP : 0);
			size.y = Math.max(size.y, r.height);
		}
		return size;
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		Point size = getContentSize(gc);
		gc.dispose();
		int border = getBorderWidth() * 2 + 2 * GAP;
		// With border width 0 the border adds 4, so 58x16 content becomes 62x20 horizontal or
		// 20x62 vertical; a hint replaces the computed dimension.
		Point result = m_vertical ? new Point(size.y + border, size.x + border) : new Point(size.x + border, size.y + border);
		if (wHint != SWT.DEFAULT)
			result.x = wHint;
		if (hHint != SWT.DEFAULT)
			result.y = hHint;
		return result;
	}

	/**
	 * Draws image and text; a vertical label is drawn rotated by -90 degrees.
	 */
	protected void paint(GC gc) {
		Rectangle area = getClientArea();
		Point size = getContentSize(gc);
		gc.setForeground(getForeground());
		int length = m_vertical ? area.height : area.width;
		int thickness = m_vertical ? area.width : area.height;
		int start = GAP;
		// Example: length 100 and content 58 centred start at 21; start never drops below GAP,
		// even when the content is longer than the label.
		if (m_alignment == SWT.CENTER)
			start = Math.max(GAP, (length - size.x) / 2);
		else if (m_alignment == SWT.RIGHT)
			start = Math.max(GAP, length - size.x - GAP);

		Transform transform = null;
		if (m_vertical) {
			transform = new Transform(getDisplay());
			// Moving the origin to the bottom edge and turning by -90 degrees makes drawing x run
			// upward along the height and y across the width, which is why length and thickness
			// were swapped above.
			transform.translate(0, area.height);
			transform.rotate(-90);
			gc.setTransform(transform);
		}
		int x = start;
		if (m_image != null) {
			Rectangle r = m_image.getBounds();
			gc.drawImage(m_image, x, (thickness - r.height) / 2);
			x += r.width + GAP;
		}
		Point text = gc.textExtent(m_text, DRAW_FLAGS);
		gc.drawText(m_text, x, (thickness - text.y) / 2, DRAW_FLAGS);
		if (transform != null) {
			// The transform holds a native resource, so it is reset on the GC and disposed after
			// each paint.
			gc.setTransform(null);
			transform.dispose();
		}
	}
}
