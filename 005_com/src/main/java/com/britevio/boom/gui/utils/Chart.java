/*
 * Draws an SWT canvas chart of event values over time, with colored severity bands, axis labels
 * and one or more line series. The constructor sorts the events and init derives the series keys,
 * the time window and the value range. Each paint builds an off-screen image: scales are computed
 * first, then bands, Y and X labels, series (or a single series with average and deviation lines),
 * and a border. Dragging a rectangle zooms into that time and value window, double-clicking
 * restores the full range, and both tell registered listeners the new start and finish.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventSorter;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.gui.dialogs.IDateRangeChangeListener;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.SWTGraphics;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.draw2d.geometry.PointList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Tracker;

public class Chart extends Canvas implements MouseListener, MouseMoveListener {
	/**
	 * Format for the vertical date labels under the plot; public, so callers may replace it.
	 */
	public SimpleDateFormat m_sdf = new SimpleDateFormat("MM-dd HH:mm");
	/**
	 * The caller's list itself: the constructor sorts it in place and init may remove events from
	 * it.
	 */
	List<SEvent> events = null;
	/**
	 * Distinct event keys, one per series; null when there is exactly one key, which selects
	 * single-series mode with deviation lines.
	 */
	List<String> keyForSeries = null;
	private int margin;
	/**
	 * Left gutter in pixels reserved for the Y labels; the plot starts at this x.
	 */
	private int textSpaceLeft = 50;
	/**
	 * Bottom gutter in pixels for the rotated date labels; the plot ends this far above the image
	 * bottom.
	 */
	private int textSpaceButton = 70;
	/**
	 * Maps a threshold value to a severity code (1 to 5) for the background bands; must be
	 * non-null, since drawConditions reads its key set.
	 */
	private Map<Double, Integer> m_severities = null;
	/**
	 * Chooses how drawConditions measures bands: from max downward when true, from min upward when
	 * false.
	 */
	boolean m_maximum = false;
	public final static Color COLOR_NORMAL = BMUI.color_light_green;
	public final static Color COLOR_WARNING = new Color(Display.getDefault(),
			214, 220, 232);
	public final static Color COLOR_MINOR = BMUI.color_light_yellow;
	public final static Color COLOR_MAJOR = new Color(Display.getDefault(),
			249, 234, 214); // orange
	public final static Color COLOR_RED = new Color(Display.getDefault(), 255,
			207, 206); // pink

	/**
	 * Pixels per millisecond and pixels per value unit; set at the start of each paint and read by
	 * every drawing helper, so those helpers are valid only after onPaint computes them.
	 */
	private double scaleX;
	private double scaleY;
	private double min;
	private double max;
	/**
	 * Visible time window in epoch milliseconds, rounded to whole hours by normTime.
	 */
	private long start;
	private long finish;
	/**
	 * When above zero, drawSerie draws step lines instead of direct slopes.
	 */
	private int m_typeOfGraph = 0;
	private List<IDateRangeChangeListener> m_listeners = new ArrayList<IDateRangeChangeListener>();

	public void addDateRangeChangeListener(IDateRangeChangeListener listener) {
		// Duplicates, as judged by equals, are ignored, so a listener is called once per change.
		if (!m_listeners.contains(listener))
			m_listeners.add(listener);
	}

	public List<String> getKeys() {
		// Returns the live list, or null in single-series mode; with no events it is an empty
		// list.
		return keyForSeries;
	}

	/**
	 * Sorts the given list in place with EventSorter before init reads it, so series points and
	 * time bounds come from the sorted order.
	 */
	public Chart(Composite parent, int style, List<SEvent> eventList,
			Map<Double, Integer> severities, boolean maximum, int type) {
		super(parent, style);
		m_typeOfGraph = type;
		m_maximum = maximum;
		Comparator<SEvent> comparator = new EventSorter("SrvTime", 1024);
		Collections.sort(eventList, comparator);
		events = eventList;
		m_severities = severities;
		addPaintListener(new PaintListener() {
			public void paintControl(final PaintEvent event) {
				onPaint(event);
			}
		});
		margin = 5;
		// Computes keys, time window and value range once; double-click calls it again to restore
		// this full view.
		init();
		addMouseListener(this);
		addMouseMoveListener(this);
	}

	/**
	 * Series colors by position: the first four positions have fixed colors, and position 4 (the
	 * fifth and last series init allows) gets dark cyan.
	 */
	public Color getColor(int pos) {
		Color foreground = null;
		switch (pos) {
		case 0:
			foreground = BMUI.color_blue;
			break;
		case 1:
			foreground = BMUI.color_critical;
			break;
		case 2:
			foreground = BMUI.color_green;
			break;
		case 3:
			foreground = BMUI.color_black;
			break;
		default:
			foreground = Display.getDefault().getSystemColor(
					SWT.COLOR_DARK_CYAN);
		}
		return foreground;
	}

	/**
	 * Rebuilds the series keys and the time and value bounds from scratch, then pads and rounds
	 * them. Start begins in the future and finish at zero, so the first event always replaces
	 * both.
	 */
	private void init() {
		keyForSeries = new ArrayList<String>();
		start = System.currentTimeMillis() + 1000;
		finish = 0;
		min = Double.MAX_VALUE;
		max = -Double.MAX_VALUE;
		Iterator it = events.iterator();
		while (it.hasNext()) {
			SEvent se = (SEvent) it.next();
			String key = EventStorageUtils.getEventKey(se);
			if (!keyForSeries.contains(key)) {
				// Five keys are already held, so an event with a sixth key is removed from the
				// shared list and every later view omits it.
				if (keyForSeries.size() > 4) {
					// too many series, drop this event
					it.remove();
					continue;
				}
				keyForSeries.add(key);
			}
			if (se.getFirstTime() < start)
				start = se.getFirstTime();
			if (se.getTime() > finish)
				finish = se.getTime();
			// Events with an empty monitor are plotted by severity; negative codes are shifted by
			// 6, for example -1 becomes 5, so prepareSerie must apply the same shift.
			if ("".equals(se.getMonitor())) {
				int sev = se.getSeverityInt();
				if (sev < 0)
					sev += 6;
				if (sev < min)
					min = sev;
				if (sev > max)
					max = sev;
			} else {
				if (se.getValue() < min)
					min = se.getValue();
				if (se.getValue() > max)
					max = se.getValue();
			}
			// A forward event with a positive forward time widens the window to that time and the
			// range to its forward value, matching the extra points prepareSerie adds.
			if (se instanceof SEventFwd) {
				SEventFwd sef = (SEventFwd) se;
				if (sef.getTFA() > 0) {
					if (sef.getTFA() > finish)
						finish = sef.getTFA();
					if (sef.getVFA() < min)
						min = sef.getVFA();
					if (sef.getVFA() > max)
						max = sef.getVFA();
				}
			}
		}
		if (keyForSeries.size() == 1)
			keyForSeries = null;
		// An all-zero range would make scaleY divide by zero, so it is widened to -1..1. A nonzero
		// flat range, for example 5..5, goes to normalizeMaxMin, which uses a delta of 10 and
		// gives 3..6.
		if (Math.abs(max - min) < 0.0000001 && Math.abs(max - 0) < 0.0000001) {
			min = -1;
			max = 1;
		} else
			normalizeMaxMin();
		// Pads the window by 10% on each side; a 10-hour span gains 1 hour before and 1 hour
		// after, before hour rounding.
		long span = finish - start;
		start -= span * 0.1;
		finish += span * 0.1;
		normTime();
	}

	/**
	 * Moves start back one hour and truncates it to the hour, so 10:25 becomes 09:00. Finish moves
	 * forward one hour and is truncated, so 10:25 becomes 11:00. Each call therefore widens the
	 * window by up to an hour on each side.
	 */
	private void normTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date(start));
		cal.add(Calendar.HOUR_OF_DAY, -1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		start = cal.getTimeInMillis();
		cal = Calendar.getInstance();
		cal.setTime(new Date(finish));
		cal.add(Calendar.HOUR_OF_DAY, 1);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		finish = cal.getTimeInMillis();
	}

	/**
	 * Pads the value range to round-looking bounds, choosing the rule by the length of max's
	 * integer part. For 1234.5 with min 1000: delta 234.5 gives a step of 100, so max is 1335 and
	 * min is 953.1. For 45 with min 5: unit 10, so max is ceil(53/10)*10 = 60 and min is -3. For 3
	 * with min 1: max is ceil(3.6) = 4 and min is 0.6.
	 */
	private void normalizeMaxMin() {
		double delta = max - min;
		if (delta == 0)
			delta = 10;
		String maxText = max + "";
		String maxDec[] = maxText.split("\\.");
		int digits = maxDec[0].length() - 2;
		if (digits > 0) {
			int maxFloor = (int) Math.floor(delta);
			int len = ("" + maxFloor).length() - 1;
			long maxStep = (long) Math.pow(10, len);

			max = Math.ceil(max) + maxStep;
		} else if (digits == 0) {
			digits = maxDec[0].length() - 1;
			long unit = (long) Math.pow(10, digits);

			max = Math.ceil((max + delta * 0.2) / unit) * unit;
		} else {
			max = Math.ceil(max * 1.2);
		}
		// Min always drops by 20% of the original delta, whichever branch set max.
		min = min - delta * 0.2;
	}

	public long getStart() {
		return start;
	}

	public long getFinish() {
		return finish;
	}

	void onPaint(PaintEvent event) {
		// The image is the client area inset by margin on every side, and it is drawn back at
		// (margin, margin).
		Rectangle imgBounds = getClientArea();
		Rectangle imageBounds = (new Rectangle(imgBounds.x + margin, imgBounds.y
				+ margin, imgBounds.width - 2 * margin, imgBounds.height - 2
				* margin));
		Image img = new Image(Display.getDefault(), imageBounds);
		GC gc = new GC(img);
		gc.setBackground(BMUI.color_white);
		gc.setLineWidth(1);
		gc.setLineJoin(SWT.JOIN_ROUND);
		gc.setLineStyle(SWT.LINE_SOLID);
		SWTGraphics gcTemp = new SWTGraphics(gc);

		// grafico
		int width = img.getBounds().width - textSpaceLeft;
		int height = img.getBounds().height - textSpaceButton;
		scaleX = width / Math.abs((double) finish - start);
		scaleY = height / (max - min);

		gcTemp.setLineStyle(Graphics.LINE_DOT);
		int fontShift = gcTemp.getFontMetrics().getHeight() / 2;
		// Order matters: bands first, so the grid, labels and lines paint over them.
		drawConditions(gcTemp, width, height);
		drawYLabels(gcTemp, width, height, fontShift);
		drawXLabels(gc, gcTemp, height, fontShift);
		// Several series are each filtered by key and colored by position. An empty key list also
		// falls to the else branch and is drawn as one series.
		if (keyForSeries != null && keyForSeries.size() != 0) {
			int color = 0;
			for (String key : keyForSeries) {
				ArrayList<BPoint> points = prepareSerie(height, key);
				// Clips to the plot so points pushed outside, such as the extension drawSerie
				// adds, are cut at the frame.
				gcTemp.setClip(new org.eclipse.draw2d.geometry.Rectangle(
						textSpaceLeft, 0, width, height));
				Collections.sort(points, new PointComparator());
				Color foreground = getColor(color);
				drawSerie(gcTemp, width, points, foreground);
				color++;
			}
		} else {
			ArrayList<BPoint> points = prepareSerie(height, null);
			gcTemp.setClip(new org.eclipse.draw2d.geometry.Rectangle(
					textSpaceLeft, 0, width, height));
			Collections.sort(points, new PointComparator());
			// The deviation lines and trend are drawn before the black series so the series stays
			// on top.
			drawDeviation(img, gcTemp, width, height, points);
			drawSerie(gcTemp, width, points, BMUI.color_black);
		}
		// draw rec
		gcTemp.setClip(new org.eclipse.draw2d.geometry.Rectangle(textSpaceLeft,
				0, width, height + 1));
		gcTemp.setForegroundColor(BMUI.color_darkGrey);
		gcTemp.drawRectangle(textSpaceLeft, 0, width - 1, height);
		// draw img
		event.gc.drawImage(img, margin, margin);
		// dispose
		img.dispose();
		gcTemp.dispose();
	}

	/**
	 * Adds a point 1000 px right of the last one at the same height, which the clip cuts at the
	 * frame, so the latest value extends to the right edge. Note that this changes the caller's
	 * list.
	 */
	private void drawSerie(SWTGraphics gcTemp, int width,
			ArrayList<BPoint> points, Color color) {
		if (points.isEmpty())
			return;
		BPoint lastPoint = points.get(points.size() - 1);
		BPoint bp = new BPoint(lastPoint.x + 1000, lastPoint.y);
		bp.setTime(System.currentTimeMillis());
		points.add(bp);
		PointList finalPointList = new PointList();
		BPoint bps_prev = null;
		for (int i = 0; i < points.size(); i++) {
			BPoint bps = points.get(i);
			// In step mode, a corner point at the new x and the previous y is added before each
			// point, so the line runs flat and then vertical.
			if (m_typeOfGraph > 0 && bps_prev != null) {
				BPoint stepBps = new BPoint(bps.x, bps_prev.y);
				stepBps.setTime(bps.getTime());
				finalPointList.addPoint(stepBps);
			}
			// Points at x ≤ 0 are skipped. The point just before the first visible one is kept, so
			// the line enters from the left edge instead of starting mid-plot.
			if (bps.x > 0) { // skip out area
				if (finalPointList.size() == 0 && bps_prev != null)
					finalPointList.addPoint(bps_prev);
				finalPointList.addPoint(bps);
				// Stops after the first point past the right edge, because later points are
				// off-plot anyway.
				if (bps.x > (width + textSpaceLeft))
					break;
			}
			bps_prev = bps;
		}
		gcTemp.setForegroundColor(color);
		gcTemp.setLineStyle(Graphics.LINE_SOLID);
		gcTemp.drawPolyline(finalPointList);
	}

	/**
	 * Draw deviation on pict
	 */
	private void drawDeviation(Image img, SWTGraphics gcTemp, int width,
			int height, ArrayList<BPoint> points) {
		// Draws the trend points that the other drawDeviation overload fills, using the same
		// left-edge and right-edge trimming as drawSerie, as a thick blue dashed line. It then
		// restores width 1 and black for later drawing.
		PointList pltrend = new PointList();
		List<BPoint> trend = drawDeviation(img, gcTemp, height, points);
		BPoint bpprev = null;
		for (int i = 0; i < trend.size(); i++) {
			BPoint bp = trend.get(i);
			if (bp.x > 0) {
				if (pltrend.size() == 0 && bpprev != null) {
					pltrend.addPoint(bpprev);
				}
				pltrend.addPoint(bp);
				if (bp.x > (width + textSpaceLeft))
					break;
			}
			bpprev = bp;
		}
		gcTemp.setForegroundColor(BMUI.color_blue);
		gcTemp.setLineWidth(2);
		gcTemp.setLineCap(SWT.CAP_ROUND);
		gcTemp.setLineJoin(SWT.JOIN_ROUND);
		gcTemp.setLineStyle(Graphics.LINE_DASH);
		gcTemp.drawPolyline(pltrend);
		gcTemp.setLineWidth(1);
		gcTemp.setForegroundColor(BMUI.color_black);

	}

	/**
	 * Maps the events, either all of them or those whose key matches serieKey, to pixel points.
	 * The y axis is flipped so larger values sit higher: with min 0, scaleY 20 and height 200, a
	 * value of 5 gives y = 200 - 100 = 100.
	 */
	private ArrayList<BPoint> prepareSerie(int height, String serieKey) {
		ArrayList<BPoint> points = new ArrayList<BPoint>(events.size());
		int y = 0;
		int firstNegativeX = 0;
		for (int i = 0; i < events.size(); i++) {
			SEvent se = events.get(i);
			if (serieKey == null
					|| (serieKey != null && serieKey.equals(EventStorageUtils
							.getEventKey(se)))) {
				int x = ((int) (((double) se.getFirstTime() - start) * scaleX));
				// Only the first event that maps left of the window is kept, so the line can enter
				// from the left; later off-window events are skipped.
				if (x < 0) {
					if (firstNegativeX != 0)
						continue;
					firstNegativeX = x;
				}
				double value = se.getValue();
				if ("".equals(se.getMonitor())) {
					value = se.getSeverityInt();
					if (value < 0)
						value += 6;
				}
				y = (int) ((value - min) * scaleY);
				x = textSpaceLeft + x;
				y = height - y;

				BPoint bp = new BPoint(x, y);
				bp.setTime(se.getFirstTime());
				bp.setValue(value);
				points.add(bp);
				// A repeated event gets a second point at its last time with the same value, which
				// draws a flat run from first to last occurrence.
				if (se.getDuplicates() > 0) {
					x = ((int) (((double) se.getTime() - start) * scaleX));
					y = (int) ((value - min) * scaleY);
					x = textSpaceLeft + x;
					y = height - y;
					bp = new BPoint(x, y);
					bp.setTime(se.getTime());
					bp.setValue(value);
					points.add(bp);
				}
				// A forward event gets two points: the current value 1000 ms before the forward
				// time, then the forward value at that time, so the line holds level and then
				// jumps.
				if (se instanceof SEventFwd) {
					SEventFwd sef = (SEventFwd) se;
					if (sef.getTFA() > 0) {
						// shift back
						x = ((int) ((sef.getTFA() - 1000.0 - start) * scaleX));
						y = (int) ((value - min) * scaleY);
						x = textSpaceLeft + x;
						y = height - y;
						bp = new BPoint(x, y);
						bp.setTime(sef.getTFA() - 1000);
						bp.setValue(value);
						points.add(bp);
						//forward mark
						x = ((int) (((double) sef.getTFA() - start) * scaleX));
						y = (int) ((sef.getVFA() - min) * scaleY);
						x = textSpaceLeft + x;
						y = height - y;
						bp = new BPoint(x, y);
						bp.setTime(sef.getTFA());
						bp.setValue(sef.getVFA());
						points.add(bp);
					}
				}
			}
		}
		return points;
	}

	/**
	 * With fewer than 3 points, nothing is drawn and the trend is empty. Otherwise the average
	 * comes from StandardDeviation, which also fills the trend list, and three horizontal lines
	 * are drawn at average plus std, average (thicker) and average minus std, each labeled with up
	 * to three decimals.
	 */
	private List<BPoint> drawDeviation(Image img, SWTGraphics gcTemp,
			int height, ArrayList<BPoint> values) {
		List<BPoint> trend = new ArrayList<BPoint>();
		if (values.size() < 3)
			return trend;

		double avrg = StandardDeviation.getAverage(values, start, min, scaleX,
				scaleY, textSpaceLeft, height, trend);

		double std = StandardDeviation.getStandardDeviation(values, avrg);
		double topStd = avrg + std;
		double botStd = avrg - std;
		gcTemp.setForegroundColor(BMUI.color_blue);
		gcTemp.setLineWidth(1);
		int std1y = height - (int) ((topStd - min) * scaleY);
		gcTemp.drawLine(textSpaceLeft, std1y, img.getBounds().width, std1y);
		DecimalFormat df = new DecimalFormat("##########.###");
		String std_str = df.format(std);
		gcTemp.drawText("(+" + std_str + ")", textSpaceLeft + 2, std1y);
		gcTemp.setLineWidth(2);
		int std2y = height - (int) ((avrg - min) * scaleY);
		gcTemp.drawLine(textSpaceLeft, std2y, img.getBounds().width, std2y);
		String avrg_str = df.format(avrg);
		gcTemp.drawText("AVRG: " + avrg_str, textSpaceLeft + 2, std2y);
		gcTemp.setLineWidth(1);
		int std3y = height - (int) ((botStd - min) * scaleY);
		gcTemp.drawLine(textSpaceLeft, std3y, img.getBounds().width, std3y);
		gcTemp.drawText("(-" + std_str + ")", textSpaceLeft + 2, std3y);
		gcTemp.setForegroundColor(BMUI.color_black);
		gcTemp.setLineWidth(1);
		return trend;
	}

	private void drawXLabels(GC gc, SWTGraphics gcTemp, int height,
			int fontShift) {
		gc.setLineStyle(Graphics.LINE_SOLID);
		gc.setForeground(BMUI.color_black);
		gc.setBackground(BMUI.color_white);
		// X
		double stepXvalue = 1.0 * (finish - start) / 30;
		for (int i = 0; i < 31; i++) {
			long time = start + (long) i * (long) stepXvalue;
			Date dateObj = new Date(time);
			String date = m_sdf.format(dateObj);
			int x = ((int) ((time - start) * scaleX));
			gcTemp.setForegroundColor(BMUI.color_black);
			// Shifting left by half the font height centers the rotated text on its time.
			drawVerticalText(date, gc, gcTemp, textSpaceLeft + x - fontShift,
					height);
		}
	}

	private void drawYLabels(SWTGraphics gcTemp, int width, int height,
			int fontShift) {
		gcTemp.setLineStyle(Graphics.LINE_DOT);
		// Step by range: above 14, step 10 below 100 and otherwise one tenth of the range; at 14
		// or below, step 0.1 below 1.5 and otherwise 0.5.
		double stepYvalue = 1;
		double delta = max - min;
		if (delta > 14) {
			if (delta < 100)
				stepYvalue = 10;
			else
				stepYvalue = delta / 10;
		} else {
			if (delta < 1.5)
				stepYvalue = 0.1;
			else
				stepYvalue = 0.5;
		}
		double res = max;
		int i = 0;
		// The test uses the value drawn last, so one line may fall below min + step. With max 4,
		// min 0.6 and step 0.5, lines are drawn at 4.0 down to 1.0, and the loop stops because 1.0
		// is not above 1.1.
		while (res > (min + stepYvalue)) {
			res = max - i * stepYvalue;
			DecimalFormat df = new DecimalFormat("##########.##");
			String dblstr = df.format(res);
			int y = (int) ((res - min) * scaleY);
			// draw numbers
			gcTemp.setForegroundColor(BMUI.color_black);
			gcTemp.drawText(dblstr + "", new Point(margin, height - y
					- fontShift));
			// draw lines
			gcTemp.setForegroundColor(BMUI.color_darkGrey);
			// Each grid line starts fontShift left of the plot, which leaves a tick by its label.
			gcTemp.drawLine(textSpaceLeft - fontShift, height - y, textSpaceLeft
					+ width, height - y);
			i++;
		}
	}

	/**
	 * Fills a colored band for each threshold in the severity map's iteration order, from the
	 * previous threshold (or the max or min edge) to this one. Y is clamped to the plot, and each
	 * band's top edge gets a grey line.
	 */
	private void drawConditions(SWTGraphics gcTemp, int width, int height) {
		gcTemp.setClip(new org.eclipse.draw2d.geometry.Rectangle(textSpaceLeft,
				0, width, height));
		gcTemp.setLineStyle(Graphics.LINE_SOLID);
		gcTemp.setForegroundColor(BMUI.color_darkGrey);
		List<Double> sevs = new ArrayList<Double>(m_severities.keySet());
		Double prev = null;
		if (m_maximum) {
			prev = max;
		} else {
			prev = min;
		}
		Iterator<Double> it = sevs.iterator();
		while (it.hasNext()) {
			Double val = it.next();
			Integer sev = m_severities.get(val);
			setBackgroundForSeverity(gcTemp, sev);
			// rect
			int startMarker = 0;
			int markHeight = 0;
			if (m_maximum) {
				int prevY = (int) ((max - prev) * scaleY);
				int y = (int) ((max - val) * scaleY);
				if (y < 0)
					y = 0;
				else if (y > height)
					y = height;
				startMarker = y;
				markHeight = prevY - y;
				if (startMarker < 0) {
					startMarker = 0;
					markHeight = height - prevY;
				}
			} else {
				int prevY = (int) ((prev - min) * scaleY);
				int y = (int) ((val - min) * scaleY);
				if (y < 0)
					y = 0;
				else if (y > height)
					y = height;
				startMarker = height - y;
				markHeight = y - prevY;
				if (startMarker < 0) {
					startMarker = 0;
					markHeight = height - prevY;
				}
			}
			if (startMarker < height || markHeight <= 0) {
				gcTemp.fillRectangle(textSpaceLeft, startMarker + 1,
						textSpaceLeft + width, markHeight);
				// line
				gcTemp.drawLine(textSpaceLeft, startMarker + 1, textSpaceLeft
						+ width, startMarker + 1);
			}
			prev = val;
		}
		// Widens the clip to the whole image so the label helpers called after this can draw in
		// the gutters.
		gcTemp.setClip(new org.eclipse.draw2d.geometry.Rectangle(0, 0, width
				+ textSpaceLeft, height + textSpaceButton));
	}

	/**
	 * Codes 1 to 5 select the band colors; any other code leaves the band white.
	 */
	private void setBackgroundForSeverity(SWTGraphics gcTemp, Integer sev) {
		switch (sev) {
		case 1:
			gcTemp.setBackgroundColor(COLOR_NORMAL);
			break;
		case 2:
			gcTemp.setBackgroundColor(COLOR_WARNING);
			break;
		case 3:
			gcTemp.setBackgroundColor(COLOR_MINOR);
			break;
		case 4:
			gcTemp.setBackgroundColor(COLOR_MAJOR);
			break;
		case 5:
			gcTemp.setBackgroundColor(COLOR_RED);
			break;
		default:
			gcTemp.setBackgroundColor(BMUI.color_white);
		}
	}

	/**
	 * Renders the text off-screen at the size measured with gc, then rotates it a quarter turn so
	 * it reads bottom-to-top. With up true, source pixel (sx, sy) goes to (sy, width - sx - 1); in
	 * a 3-by-2 source, (0, 0) goes to (0, 2), the bottom-left. All three temporary resources are
	 * disposed after drawing.
	 */
	public void drawVerticalText(String text, GC gc, SWTGraphics gcTemp, int x,
			int y) {
		org.eclipse.swt.graphics.Point p = gc.textExtent(text);
		Image img = new Image(Display.getDefault(), p.x, p.y);
		GC gcText = new GC(img);
		gcText.drawText(text, 0, 0);

		ImageData srcData = img.getImageData();
		ImageData dstData = new ImageData(srcData.height, srcData.width,
				srcData.depth, srcData.palette);

		boolean up = true;
		for (int sx = 0; sx < srcData.width; sx++) {
			for (int sy = 0; sy < srcData.height; sy++) {
				int dx = up ? sy : srcData.height - sy - 1;
				int dy = up ? srcData.width - sx - 1 : sx;
				dstData.setPixel(dx, dy, srcData.getPixel(sx, sy));
			}
		}

		Image vertical = new Image(Display.getDefault(), dstData);
		gcTemp.drawImage(vertical, x, y);
		gcText.dispose();
		img.dispose();
		vertical.dispose();
	}

	/**
	 * Drag origin in canvas pixels; -1 means no drag is in progress.
	 */
	int mouseStartX = -1;
	int mouseStartY = -1;

	@Override
	public void mouseDoubleClick(MouseEvent e) {
		// Restores the full range from the current events and tells listeners the new window.
		init();
		redraw();
		notifyListeners();
	}

	@Override
	public void mouseDown(MouseEvent e) {
		mouseStartX = e.x;
		mouseStartY = e.y;

	}

	@Override
	public void mouseUp(MouseEvent e) {
		mouseStartX = -1;
		mouseStartY = -1;
		// Closes any tracker still open when the button is released.
		if (tr != null) {
			tr.close();
			tr.dispose();
			tr = null;
		}

	}

	Tracker tr = null;

	@Override
	public void mouseMove(MouseEvent e) {
		// The first move of a drag opens a resize Tracker. Its open() call returns only when the
		// user finishes, so the zoom below runs once, on the final rectangle.
		if (mouseStartX > 0) {
			Rectangle r = new Rectangle(mouseStartX, mouseStartY, e.x
					- mouseStartX, e.y - mouseStartY);
			if (tr == null) {
				tr = new Tracker(this, SWT.RESIZE);

				tr.setRectangles(new Rectangle[] { r });

				tr.addListener(SWT.MouseUp, new Listener() {
					public void handleEvent(Event event) {
						if (event.type == SWT.MouseUp) {
							tr.close();
							tr.dispose();
							tr = null;
						}
					}
				});

				tr.open();
				Rectangle[] rects = tr.getRectangles();
				if (rects != null) {
					// Rectangle x is made relative to the plot and clamped at 0, then scaled by
					// the plot width. With a 1-hour window, widthC 500, x 150 and width 250, the
					// time becomes 720000 to 2520000 ms after start.
					int startX = (rects[0].x - textSpaceLeft);
					if (startX < 0)
						startX = 0;
					int finishX = (rects[0].x - textSpaceLeft + rects[0].width);
					if (finishX < 0)
						finishX = 0;
					double widthC = getBounds().width - textSpaceLeft - margin
							* 2;
					long deltaX = finish - start;
					long startTX = (long) (start + deltaX * (startX / widthC));
					long finishTX = (long) (start
							+ deltaX * (finishX / widthC));

					start = startTX;
					finish = finishTX;

					// Vertical edges trim the range proportionally: the top edge lowers max, and
					// the bottom edge raises min by the share of height below it. Both trims are
					// clamped at zero.
					double heightC = getBounds().height - textSpaceButton
							- margin * 2;
					int maxY = rects[0].y;
					int minY = rects[0].y + rects[0].height;
					double deltaY = max - min;
					double highL = deltaY * (maxY / heightC);
					if (highL < 0)
						highL = 0;
					double maxTY = max - highL;
					double lowL = deltaY * ((heightC - minY) / heightC);
					if (lowL < 0)
						lowL = 0;
					double minTY = min + lowL;

					max = maxTY;
					min = minTY;
					// Padding and hour rounding run again, so the new view is somewhat wider than
					// the dragged rectangle.
					normalizeMaxMin();
					normTime();
					redraw();
				}

				tr.dispose();
				tr = null;
				mouseStartX = -1;
				mouseStartY = -1;
				// Listeners get the new window only after start and finish are final.
				notifyListeners();
			} else {
				tr.setRectangles(new Rectangle[] { r });
			}
		}
	}

	/**
	 * Calls each listener in registration order with the current start and finish in epoch
	 * milliseconds.
	 */
	private void notifyListeners() {
		for (int i = 0; i < m_listeners.size(); i++) {
			m_listeners.get(i).changed(start, finish);
		}
	}
}
