/*
 * Turns the label into a severity bar: once counts are set it paints the bar instead of image and
 * text, and without counts it paints as a plain label. Group and application are only stored for
 * callers.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;

import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Severity bar of the dashboard for a message group or an application: five equal segments along
 * the bar (normal, warning, minor, major, critical), coloured where there are messages and
 * showing their number unless packed.
 */
public class BLabel2 extends BLabel {

	private static final Color[] COLORS = { BMUI.color_normal, BMUI.color_warning, BMUI.color_minor, BMUI.color_major, BMUI.color_critical };

	private String m_group = null;
	private String m_application = null;
	/** Message counts by severity, index 1..5. */
	private List<Integer> m_severities = null;

	public BLabel2(Composite parent, int style) {
		super(parent, style);
	}

	public void setGroup(String group) {
		m_group = group;
	}

	public String getGroup() {
		return m_group;
	}

	public void setApplication(String application) {
		m_application = application;
	}

	public String getAppliaction() {
		return m_application;
	}

	public void setSeverities(List<Integer> severities) {
		m_severities = severities;
		redraw();
	}

	public List<Integer> getSeverities() {
		return m_severities;
	}

	protected void paint(GC gc) {
		if (m_severities == null) {
			super.paint(gc);
			return;
		}
		Rectangle area = getClientArea();
		int length = isVertical() ? area.height : area.width;
		// Integer division: a 103 pixel bar gives segments of 20, leaving the last 3 pixels
		// unpainted.
		int single = length / 5;
		gc.setFont(getLabelFont());
		gc.setForeground(getForeground());
		for (int i = 0; i < 5; i++) {
			// Index 0 of the list is skipped; a list shorter than six entries leaves the higher
			// severities without a count.
			Integer count = i + 1 < m_severities.size() ? m_severities.get(i + 1) : null;
			Rectangle r = isVertical() ? new Rectangle(0, i * single, area.width, single) : new Rectangle(i * single, 0, single, area.height);
			// Segments with no count or zero messages are left unpainted and show the background.
			if (count == null || count == 0)
				continue;
			gc.setBackground(COLORS[i]);
			gc.fillRectangle(r);
			if (!isPacked()) {
				String text = String.valueOf(count);
				Point p = gc.textExtent(text);
				// The count is drawn centred only when it fits inside the segment, so narrow
				// segments show colour alone.
				if (p.x <= r.width && p.y <= r.height)
					gc.drawText(text, r.x + (r.width - p.x) / 2, r.y + (r.height - p.y) / 2, true);
			}
		}
	}
}
