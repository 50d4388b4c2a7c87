package com.britevio.boom.gui.views;

import org.eclipse.jface.viewers.ColumnViewer;
import org.eclipse.jface.viewers.ColumnViewerToolTipSupport;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

/**
 * Cell tooltips of a column viewer shown as HTML: the label providers give their tooltip text as
 * an HTML page, which is rendered in a browser inside the tooltip.
 */
public class FancyToolTipSupport extends ColumnViewerToolTipSupport {

	private static final int WIDTH = 350;
	private static final int ROW_HEIGHT = 15;

	protected FancyToolTipSupport(ColumnViewer viewer, int style, boolean manualActivation) {
		super(viewer, style, manualActivation);
	}

	/**
	 * The tooltip is as high as the rows of its HTML tables need (at least one row).
	 */
	protected Composite createToolTipContentArea(Event event, Composite parent) {
		String text = getText(event);
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout l = new GridLayout(1, false);
		l.horizontalSpacing = 0;
		l.marginWidth = 0;
		l.marginHeight = 0;
		l.verticalSpacing = 0;
		comp.setLayout(l);

		Composite area = new Composite(comp, SWT.NONE);
		area.setLayout(new FillLayout());
		int rows = Math.max(1, text.split("<tr", -1).length - 1);
		GridData gd = new GridData(WIDTH, rows * ROW_HEIGHT + 20);
		area.setLayoutData(gd);
		Browser browser = new Browser(area, SWT.NONE);
		browser.setText(text);
		return comp;
	}

	public boolean isHideOnMouseDown() {
		return false;
	}

	/**
	 * Gives the viewer HTML tooltips.
	 * @param viewer the viewer, whose label providers supply HTML tooltip texts
	 * @param style ToolTip.RECREATE or ToolTip.NO_RECREATE
	 */
	public static final void enableFor(ColumnViewer viewer, int style) {
		new FancyToolTipSupport(viewer, style, false);
	}
}
