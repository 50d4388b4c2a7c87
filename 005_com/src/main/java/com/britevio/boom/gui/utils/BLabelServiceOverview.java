package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.ServiceDashBoard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.ACC;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleControlAdapter;
import org.eclipse.swt.accessibility.AccessibleControlEvent;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Transform;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * Canvas that paints one service as a fixed 248 x 100 dashboard card. The name, availability
 * strip, total, KPI gauge and per-severity counts are all drawn from the ServiceDashBoard passed
 * in, so it must be non-null whenever the control is measured or painted.
 */
public class BLabelServiceOverview extends Canvas implements BLabelServiceController {

	private static final String ELLIPSIS = "...";
	private static final int GAP = 2;
	private static final int INDENT = 0;

	private int align = SWT.LEFT;
	private int hIndent = INDENT;
	private int vIndent = INDENT;
	private ServiceDashBoard service = null;

	private Rectangle m_rect = null;
	private GC m_gc = null;
	private GC m_gcTemp = null;
	private Image m_img = null;

	private Image image = null;
	private String toolTipText;
	
	/**
	 * DRAW_MNEMONIC hides a single '&' and underlines the next character. DRAW_DELIMITER and
	 * DRAW_TAB expand line breaks and tabs. DRAW_TRANSPARENT leaves the background unfilled.
	 */
	private static int DRAW_FLAGS = SWT.DRAW_TAB | SWT.DRAW_TRANSPARENT | SWT.DRAW_MNEMONIC | SWT.DRAW_DELIMITER;
	
	/**
	 * Static, so one value scales every instance. Any value other than 1 makes onPaint draw at the
	 * reduced size and then resize the image.
	 */
	public static float m_scale = 1;
	/**
	 * Constructs a new instance of this class given its parent and a style
	 * value describing its behavior and appearance.
	 * <p>
	 * The style value is either one of the style constants defined in class
	 * <code>SWT</code> which is applicable to instances of this class, or must
	 * be built by <em>bitwise OR</em>'ing together (that is, using the
	 * <code>int</code> "|" operator) two or more of those <code>SWT</code>
	 * style constants. The class description lists the style constants that are
	 * applicable to the class. Style bits are also inherited from superclasses.
	 * </p>
	 * 
	 * @param parent
	 *            a composite control which will be the parent of the new
	 *            instance (cannot be null)
	 * @param style
	 *            the style of control to construct
	 * @param service
	 *            the service shown by this control
	 */
	public BLabelServiceOverview(Composite parent, int style, ServiceDashBoard service) {
		super(parent, checkStyle(style));
		// Neither CENTER nor RIGHT means LEFT. LEFT is tested last, so it wins when several
		// alignment bits are passed.
		if ((style & (SWT.CENTER | SWT.RIGHT)) == 0)
			style |= SWT.LEFT;
		if ((style & SWT.CENTER) != 0)
			align = SWT.CENTER;
		if ((style & SWT.RIGHT) != 0)
			align = SWT.RIGHT;
		if ((style & SWT.LEFT) != 0)
			align = SWT.LEFT;
		this.service = service;
		
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent event) {
				onPaint(event);
			}
		});
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent event) {
				onDispose(event);
			}
		});
		addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent event) {
				if (event.detail == SWT.TRAVERSE_MNEMONIC)
					onMnemonic(event);
			}
		});
		initAccessible();
	}

	/**
	 * BORDER becomes SHADOW_IN. Only shadow and text-direction bits survive the mask.
	 */
	private static int checkStyle(int style) {
		if ((style & SWT.BORDER) != 0)
			style |= SWT.SHADOW_IN;
		int mask = SWT.SHADOW_IN | SWT.SHADOW_OUT | SWT.SHADOW_NONE | SWT.LEFT_TO_RIGHT | SWT.RIGHT_TO_LEFT;
		style &= mask;
		// Every instance is NO_FOCUS and DOUBLE_BUFFERED, whatever the caller passed.
		return style |= SWT.NO_FOCUS | SWT.DOUBLE_BUFFERED;
	}

	/**
	 * Computes the preferred size of the receiver. The size is always
	 * 248 x 100, whatever hints are passed.
	 * 
	 * @param wHint
	 *            the width hint
	 * @param hHint
	 *            the height hint
	 * @param changed
	 *            whether the layout was flushed before this method was called
	 * @return the preferred width and height
	 * 
	 * @exception SWTException
	 *                <ul>
	 *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been
	 *                disposed</li>
	 *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
	 *                thread that created the receiver</li>
	 *                </ul>
	 */
	public Point computeSize (int wHint, int hHint, boolean changed) {
		checkWidget();
		Point e = getTotalSize (image, service.getName());
		if (wHint == SWT.DEFAULT) {
			e.x += 2 * hIndent;
		} else {
			e.x = wHint;
		}
		if (hHint == SWT.DEFAULT) {
			e.y += 2 * vIndent;
		} else {
			e.y = hHint;
		}
		// The measured and hinted sizes above are overwritten. The fixed size matches the 248 x
		// 100 card drawn in onPaint.
		e.y = 100;
		e.x = 248;
		return e;
	}


	
	/**
	 * Returns the lower-cased character after the first single '&'. "&&" is a literal ampersand
	 * and is skipped. For example, "Save &As" gives 'a', while "A&&B", a trailing '&' or null give
	 * '\0'.
	 */
	char _findMnemonic (String text){
		if (text == null)
			return '\0';
		int index = 0, length = text.length ();
		do {
			while (index < length && text.charAt (index) != '&')
				index++;
			// A '&' as the last character has no mnemonic after it.
			if (++index >= length)
				return '\0';
			if (text.charAt (index) != '&')
				return Character.toLowerCase (text.charAt (index));
			index++;
		} while (index < length);
		return '\0';
	}
	
	/**
	 * Returns a value which describes the position of the text or image in the
	 * receiver. The value will be one of <code>LEFT</code>, <code>RIGHT</code>
	 * or <code>CENTER</code>.
	 * 
	 * @return the alignment
	 * 
	 * @see #setAlignment
	 * 
	 */
	public int getAlignment() {
		return align;
	}

	/**
	 * Returns the image that the receiver displays as the receiver's icon.
	 * 
	 * @return the receiver's image
	 * 
	 * @see #setImage(Image)
	 * 
	 */
	public Image getImage() {
		return image;
	}

	/**
	 * Only the text is measured. With image set, just GAP is added, not the image width.
	 */
	private Point getTotalSize(Image image, String text) {
		Point size = new Point(0, 0);
		GC gc = new GC(this);
		if (text != null && text.length() > 0) {
			Point e =  gc.textExtent(text, DRAW_FLAGS);
			size.x += e.x;
			size.y = Math.max(size.y, e.y);
			if (image != null)
				size.x += GAP;
		} else {
			// Empty or null text still reserves one line of font height.
			size.y = Math.max(size.y, gc.getFontMetrics().getHeight());
		}
		gc.dispose();
		return size;
	}
	
	/**
	 * Returns the receiver's style information.
	 * <p>
	 * Note that the value which is returned by this method <em>may not match
	 * the value provided to the constructor</em>, since bits beyond the 16th
	 * are used internally.
	 * </p>
	 * 
	 * @return the receiver's style bits
	 * 
	 * @exception SWTException
	 *                <ul>
	 *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been
	 *                disposed</li>
	 *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
	 *                thread that created the receiver</li>
	 *                </ul>
	 */
	public int getStyle() {
		int style = super.getStyle();
		switch (align) {
		case SWT.LEFT:
			style |= SWT.LEFT;
			break;
		case SWT.CENTER:
			style |= SWT.CENTER;
			break;
		case SWT.RIGHT:
			style |= SWT.RIGHT;
			break;
		}
		return style;
	}

	/**
	 * Returns the receiver's text, which is the name of the service.
	 * 
	 * @return the receiver's text
	 * 
	 */
	public String getText() {
		return service.getName();
	}

	/**
	 * Returns the receiver's tool tip text, or null if it has not been set.
	 * 
	 * @return the receiver's tool tip text
	 * 
	 * @exception SWTException
	 *                <ul>
	 *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been
	 *                disposed</li>
	 *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
	 *                thread that created the receiver</li>
	 *                </ul>
	 */
	public String getToolTipText() {
		checkWidget();
		return toolTipText;
	}


	/**
	 * Returns the bounds of the painted image, or the widget bounds if there
	 * is none.
	 */
	public Rectangle getBounds (){
		// Reports the painted image while painting. onPaint disposes m_img at its end, so
		// outside painting these are the widget bounds.
		if(m_img == null || m_img.isDisposed())
			return super.getBounds();

		return m_img.getBounds();
	}
	
	/**
	 * Exposes the control as a read-only label with no children. Its name is the service name and
	 * its help is the stored tooltip.
	 */
	private void initAccessible() {
		Accessible accessible = getAccessible();
		accessible.addAccessibleListener(new AccessibleAdapter() {
			public void getName(AccessibleEvent e) {
				e.result = getText();
			}
			public void getHelp(AccessibleEvent e) {
				e.result = getToolTipText();
			}
			public void getKeyboardShortcut(AccessibleEvent e) {
				char mnemonic = _findMnemonic(getText());
				if (mnemonic != '\0') {
					e.result = "Alt+" + mnemonic;
				}
			}
		});

		accessible.addAccessibleControlListener(new AccessibleControlAdapter() {
			public void getChildAtPoint(AccessibleControlEvent e) {
				e.childID = ACC.CHILDID_SELF;
			}
			public void getLocation(AccessibleControlEvent e) {
				// Maps from parent-relative to display coordinates, as assistive tools expect.
				Rectangle rect = getDisplay().map(getParent(), null, getBounds());
				e.x = rect.x;
				e.y = rect.y;
				e.width = rect.width;
				e.height = rect.height;
			}
			public void getChildCount(AccessibleControlEvent e) {
				e.detail = 0;
			}
			public void getRole(AccessibleControlEvent e) {
				e.detail = ACC.ROLE_LABEL;
			}
			public void getState(AccessibleControlEvent e) {
				e.detail = ACC.STATE_READONLY;
			}
		});
	}

	/**
	 * After dispose the service reference is gone, so getText and painting must not be called
	 * again.
	 */
	void onDispose(DisposeEvent event) {
		service = null;
		image = null;
		toolTipText = null;
	}

	/**
	 * On a matching mnemonic, focus moves to the sibling that follows this control in its parent.
	 */
	void onMnemonic(TraverseEvent event) {
		char mnemonic = _findMnemonic(getText());
		if (mnemonic == '\0')
			return;
		if (Character.toLowerCase(event.character) != mnemonic)
			return;
		// Only the direct parent contains this control. At higher levels the search runs past the
		// end of the child list and nothing is focused.
		Composite control = this.getParent();
		while (control != null) {
			Control[] children = control.getChildren();
			int index = 0;
			while (index < children.length) {
				if (children[index] == this)
					break;
				index++;
			}
			index++;
			if (index < children.length) {
				if (children[index].setFocus()) {
					event.doit = true;
					event.detail = SWT.TRAVERSE_NONE;
				}
			}
			control = control.getParent();
		}
	}

	void onPaint(PaintEvent event) {
		
		// With m_scale 2 and a 496 x 200 client area, drawing happens on a 248 x 100 image that is
		// scaled back up afterwards.
		m_rect = getClientArea();
	    // if scale is set resize rect for the new scaled bounds
		 
		 if(m_scale != 1)	
		 {
			//just change the rectangle bounds and call the draw functions
			 // they will recalculate the positions of the text and stuff
			 m_rect = new Rectangle(0,0,(int)(m_rect.width/m_scale), (int)(m_rect.height/m_scale));
		 }
		
		// SWT rejects a zero-width or zero-height Image, so a collapsed control paints nothing.
		if (m_rect.width == 0 || m_rect.height == 0)
			return;
		
		//init a gcs
		m_gc = event.gc;
		

		Rectangle imgBounds = new Rectangle(0,0,
					m_rect.width, m_rect.height);
		
	
		
		m_img = new Image(Display.getDefault(), imgBounds);
	
		m_gcTemp = new GC(m_img);
	
		//draw the background image
		m_gcTemp.setLineWidth(2);
		// Selected services get a different outer card colour.
		if(!service.isSelected())
			m_gcTemp.setBackground(BMUI.color_white);
		else
			m_gcTemp.setBackground(BMUI.color_selected);

		
		m_gcTemp.fillRoundRectangle(0, 0, 248, 100, 15, 15);
		
		// setAntialias throws when advanced graphics are unavailable. The card is then drawn
		// without antialiasing.
		try{
			m_gcTemp.setAntialias(SWT.ON);
		}catch(Throwable e){	
			
		}
		//select the color which is to be used
		setAvailablityColor();
		// setAvailablityColor has just set the background, so this inner rectangle takes the
		// status colour. The white panels over it must follow.
		m_gcTemp.setLineWidth(2);
		m_gcTemp.fillRoundRectangle(3, 3, 242, 94, 15, 15);
		m_gcTemp.setBackground(BMUI.color_white);
		m_gcTemp.fillRoundRectangle(25, 25, 218, 46, 0, 15);
		m_gcTemp.fillRoundRectangle(25, 65, 20, 30, 0, 0);
		m_gcTemp.fillRoundRectangle(25, 65, 218, 30, 15, 15);
		
		drawServiceName();
		drawAvailability();
		drawTotal();
		drawKPI();
		drawDetails();
		
		
		// if scale is set scale the image accordingly
		Image unscaledImg = m_img;
		// Scales back to the client size. For example, 248 x 100 at m_scale 2 becomes 496 x 200.
		// The scaled copy replaces m_img, and both images are disposed below.
		if( m_scale != 1)
		{
			ImageData idscaled =
				m_img.getImageData().scaledTo(
						(int)(m_rect.width*m_scale), 
						(int)(m_rect.height*m_scale));


				m_img = new Image(Display.getDefault(), idscaled);
		}
		
		
		//draw to the screen
		m_gc.drawImage(m_img, 0, 0);
		
		m_img.dispose();
		m_gcTemp.dispose();
		if (unscaledImg != m_img)
			unscaledImg.dispose();
		
		
	}

	
	/**
	 * Status 0 and 1 share green. Any value outside 0 to 5 falls back to grey.
	 */
	private void setAvailablityColor(){
		int statusAV = service.getStatusAV();
		switch (statusAV) {
		case 0:
		case 1:
			m_gcTemp.setForeground(BMUI.color_white);
			m_gcTemp.setBackground(BMUI.color_green);
			break;
		case 2:
			m_gcTemp.setForeground(BMUI.color_white);
			m_gcTemp.setBackground(BMUI.color_warning);
			break;
		case 3:
			m_gcTemp.setForeground(BMUI.color_black);
			m_gcTemp.setBackground(BMUI.color_minor);
			break;
		case 4:
			m_gcTemp.setForeground(BMUI.color_white);
			m_gcTemp.setBackground(BMUI.color_major);
			break;
		case 5:
			m_gcTemp.setForeground(BMUI.color_white);
			m_gcTemp.setBackground(BMUI.color_critical);
			break;
		default:
			m_gcTemp.setForeground(BMUI.color_black);
			m_gcTemp.setBackground(BMUI.color_grey);
			break;
		}
	}
	
	public void drawServiceName() {
		m_gcTemp.setFont(BMUI.font_arial8_bold);
		
			// At 130 DPI and above a smaller font keeps the name inside its 220 px slot.
			if(Display.getCurrent().getDPI().x >= 130){
				m_gcTemp.setFont(BMUI.font_arial6_bold);
			}
		
		m_gcTemp.setForeground(BMUI.color_white);
		String text = shortenText(m_gcTemp, service.getName(), 220);
		// Text y from the DPI step: 0 gives 6, 25 gives 2, and 50 gives -2, which the guard below
		// turns into 1.
		int i = 6 - (calculateScaleSize())/6;
		if(i < 0)
			i = 1;
		m_gcTemp.drawText(text, 25, i, DRAW_FLAGS);
		
		// The small corner icon is drawn only for services that are not global-only.
		if (!service.isGlobalOnly()){
			m_gcTemp.setLineWidth(1);
			m_gcTemp.drawRoundRectangle(7, 7, 15, 15, 4, 4);
			m_gcTemp.setLineWidth(2);
			m_gcTemp.drawLine(12, 10, 12, 19);
			m_gcTemp.drawLine(12, 19, 18, 19);
		}

	}

	public void drawTotal(){
		// Adds the AV and KPI totals to the five severity counts.
		int total = service.getAVTotal() + service.getKPITotal() + service.getcrit() + service.getmaj() + service.getmin() + service.getnormal() + service.getwarn();
		m_gcTemp.setForeground(BMUI.color_black);
		m_gcTemp.setBackground(BMUI.color_white);
		m_gcTemp.setFont(BMUI.font_arial12_bold);
		// Shifts the number left as it gains digits. For example, 150 is drawn at x 179 and 12000
		// at x 171.
		int factor = 0;
		if(total > 9999)
			factor =21;
		else if(total > 999)
			factor =17;
		else if(total > 99)
			factor =13;
		else if(total > 9)
			factor = 6;
		
		
		// Values above 99999 are shown as "99999+".
		m_gcTemp.drawText((total > 99999? 99999:total) + (total>99999?"+":""), 192 - factor, 38);
		
		m_gcTemp.setFont(BMUI.font_arial6);
		m_gcTemp.drawText("Total",186,27);
		// Goes straight to the superclass, so the toolTipText field and accessible help keep only
		// what setToolTipText stored.
		super.setToolTipText(service.getName() + " - Total: " + total);
	}

	public void drawAvailability(){
		setAvailablityColor();
		m_gcTemp.setFont(BMUI.font_arial8);
		if(Display.getCurrent().getDPI().x >= 130){
			m_gcTemp.setFont(BMUI.font_arial6);
		}else if(Display.getCurrent().getDPI().x >= 110){
			m_gcTemp.setFont(BMUI.font_arial7);
		}

		// The -90 degree rotation maps (-90, 5) to device (5, 90), so the label runs upward along
		// the left strip.
		Transform tr = new Transform(Display.getCurrent());
		tr.rotate(-90);
		m_gcTemp.setTransform(tr);
		m_gcTemp.drawText("Availibility", -90, 5);
		// Rotating back gives the identity transform before it is set and disposed.
		tr.rotate(90);
		m_gcTemp.setTransform(tr);
		tr.dispose();
		m_gcTemp.setFont(this.getFont());
		m_gcTemp.setForeground(getForeground());
		m_gcTemp.setBackground(getBackground());
	}

	public void drawKPI(){
		m_gcTemp.setFont(BMUI.font_arial8_bold);
		// Label y is 35 at DPI step 0, since a zero quotient is replaced by 5. It is 31 at step 25
		// and 32 at step 50.
		m_gcTemp.drawText("KPI", 30, 30+((calculateScaleSize()/25)==0?5:(calculateScaleSize()/25)), DRAW_FLAGS);
		m_gcTemp.setFont(this.getFont());
		// The 96 x 48 gauge image is halved into 48 x 24 at (70, 32). Its bottom centre (94, 56)
		// is the needle pivot.
		m_gcTemp.drawImage(BMUI.IMAGE_KPI_SDB, 0,0, 96,48, 70, 32, 48, 24);
		m_gcTemp.setForeground(getForeground());
		m_gcTemp.setBackground(getBackground());

		// draw the arrow
		int StartKPIy = 32;
		int shiftX = 70;
		int radius = 24;
		// A weighted average from 0 to 1 maps to 0 to 180 degrees, swept from left to right.
		double angle = 180*service.getKpiWAverage();
		double radians = Math.toRadians(angle);
		int xF = 0+shiftX+radius;
		int yF = StartKPIy+radius;
		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;
		int x3 = 0;
		int y3 = 0;
		// The two base points sit 10 px from the pivot at 15 degrees either side of the needle.
		double rad1 = Math.toRadians(angle - 15);
		double rad2 = Math.toRadians(angle + 15);

		// Below 90 degrees the tip lies left of the pivot. For example, 0.25 gives 45 degrees and
		// a tip at (76, 38).
		if(angle < 90)
		{
			//the coordinates to draw the arrow polygon
			x1 = xF -(int)(radius*Math.cos(radians)) - 2;
			y1 = yF - (int)(radius*Math.sin(radians)) - 2;

			x2 = xF - (int)(10*Math.cos(rad1));
			y2 = yF - (int)(10*Math.sin(rad1));

			x3 = xF - (int)(10*Math.cos(rad2));
			y3 = yF - (int)(10*Math.sin(rad2));


		}else if(angle > 90){
			// Mirrors the angle so the same trigonometry places the tip right of the pivot.
			angle = 180 - angle;
			radians = Math.toRadians(angle);
			rad1 = Math.toRadians(angle - 15);
			rad2 = Math.toRadians(angle + 15);

			//the coordinates to draw the arrow polygon
			x1 = xF + (int)(radius*Math.cos(radians));
			y1 = yF - (int)(radius*Math.sin(radians));

			x2 = xF + (int)(10*Math.cos(rad1));
			y2 = yF - (int)(10*Math.sin(rad1));

			x3 = xF + (int)(10*Math.cos(rad2));
			y3 = yF - (int)(10*Math.sin(rad2));
		}else{
			// arrow points straight up
			x1 = 0+shiftX + radius;
			y1 = StartKPIy;

			// Exactly 90 degrees gives a tip at (94, 32) with the base points symmetric about x =
			// 94.
			rad1 =  Math.toRadians(15);
			double cos = Math.cos(rad1);
			double sin = Math.sin(rad1);

			x2 = xF - (int)(10*sin);
			y2 = yF - (int)(10*cos);

			x3 = xF + (int)(10*sin);
			y3 = yF - (int)(10*cos);

		}

		int[] points = new int[]{x1,y1, x2,y2, xF, yF, x3, y3};
		m_gcTemp.setForeground(BMUI.color_white);
		m_gcTemp.setBackground(BMUI.color_black);
		m_gcTemp.drawPolygon(points);
		m_gcTemp.fillPolygon(points);				

		m_gcTemp.setForeground(BMUI.color_black);
		m_gcTemp.fillOval(xF-4, yF-4, 8, 8);
		m_gcTemp.setForeground(getForeground());
		m_gcTemp.setBackground(getBackground());
	}


	public void drawDetails(){
		m_gcTemp.setFont(BMUI.font_arial7);

		if(Display.getCurrent().getDPI().x >= 130){
			m_gcTemp.setFont(BMUI.font_arial6);
		}
		m_gcTemp.setBackground(BMUI.color_white);


		// Each severity count is clamped to 9999. Reaching the cap, even exactly 9999, appends
		// "+".
		int crit = service.getcrit() + service.getAVcrit() + service.getKPIcrit();
		crit = crit> 9999?9999:crit;
		int maj = service.getmaj() + service.getAVmaj() + service.getKPImaj();
		maj = maj> 9999?9999:maj;
		int min = service.getmin() + service.getAVmin() + service.getKPImin();
		min = min> 9999?9999:min;
		int warn =service.getwarn() + service.getAVwarn() + service.getKPIwarn();
		warn = warn> 9999?9999:warn;
		int norm = service.getnormal() + service.getAVnormal() + service.getKPInormal();
		norm = norm>9999?9999:norm;

		
		
		// Columns from critical at 215 down to normal at 46 line up with the colour bars below.
		// Text y is 70, 69 or 67 for DPI steps 0, 25 and 50.
		m_gcTemp.drawText(crit + (crit>=9999?"+":""), 215-calcTextPosFactor(crit), 70-(calculateScaleSize()/16));
		m_gcTemp.drawText(maj  + (maj>=9999?"+":""), 172-calcTextPosFactor(maj), 70-(calculateScaleSize()/16));
		m_gcTemp.drawText(min  + (min>=9999?"+":""), 129-calcTextPosFactor(min), 70-(calculateScaleSize()/16));
		m_gcTemp.drawText(warn + (warn>=9999?"+":""), 89-calcTextPosFactor(warn), 70-(calculateScaleSize()/16));
		m_gcTemp.drawText(norm + (norm>=9999?"+":""), 46-calcTextPosFactor(norm), 70-(calculateScaleSize()/16));

		// Five 40 px bars with 2 px gaps, ordered normal to critical from left to right.
		m_gcTemp.setBackground(BMUI.color_normal);
		m_gcTemp.fillRectangle(30, 85, 40, 5);

		m_gcTemp.setBackground(BMUI.color_warning);
		m_gcTemp.fillRectangle(72, 85, 40, 5);

		m_gcTemp.setBackground(BMUI.color_minor);
		m_gcTemp.fillRectangle(114, 85, 40, 5);

		m_gcTemp.setBackground(BMUI.color_major);
		m_gcTemp.fillRectangle(156, 85, 40, 5);

		m_gcTemp.setBackground(BMUI.color_critical);
		m_gcTemp.fillRectangle(198, 85, 40, 5);

		m_gcTemp.setForeground(BMUI.color_darkGrey);
		m_gcTemp.drawLine(30, 70, 238, 70);

		//return to the default settings
		m_gcTemp.setFont(this.getFont());

	}
	
	/**
	 * Moves each count left by 4 px per extra digit.
	 */
	private int calcTextPosFactor(int inputVal){
		int factor = 0;
		if(inputVal >= 9999)
			factor = 16;
		else if(inputVal > 999)
			factor = 12;
		else if(inputVal > 99)
			factor = 8;
		else if(inputVal > 9)
			factor = 4;
	
		return factor;
	}
	/**
	 * Controls the alignment of the text or image in the receiver. The argument
	 * should be one of <code>LEFT</code>, <code>RIGHT</code> or
	 * <code>CENTER</code>.
	 * 
	 * @param alignment
	 *            the new alignment
	 * 
	 * @exception SWTException
	 *                <ul>
	 *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been
	 *                disposed</li>
	 *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
	 *                thread that created the receiver</li>
	 *                </ul>
	 * 
	 */
	public void setAlignment(int alignment) {
		checkWidget();
		if (alignment != SWT.LEFT && alignment != SWT.CENTER && alignment != SWT.RIGHT) {
			SWT.error(SWT.ERROR_INVALID_ARGUMENT);
		}
		if (align != alignment) {
			align = alignment;
			redraw();
		}
	}

	/**
	 * Sets the receiver's background.
	 * 
	 * @param color
	 *            the new color (or null)
	 * 
	 * @exception SWTException
	 *                <ul>
	 *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been
	 *                disposed</li>
	 *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
	 *                thread that created the receiver</li>
	 *                </ul>
	 * 
	 */
	public void setBackground(Color color) {
		super.setBackground(color);
		redraw();
	}

	/**
	 * Repaints so the new font is used for the text drawn in the control's own font.
	 */
	public void setFont(Font font) {
		super.setFont(font);
		redraw();
	}

	/**
	 * Sets the receiver's image to the argument, which may be null indicating
	 * that no image should be displayed.
	 * 
	 * @param image
	 *            the image to display on the receiver (may be null)
	 * 
	 * @exception SWTException
	 *                <ul>
	 *                <li>ERROR_WIDGET_DISPOSED - if the receiver has been
	 *                disposed</li>
	 *                <li>ERROR_THREAD_INVALID_ACCESS - if not called from the
	 *                thread that created the receiver</li>
	 *                </ul>
	 * 
	 */
	public void setImage(Image image) {
		checkWidget();
		if (image != this.image) {
			this.image = image;
			redraw();
		}
	}


	/**
	 * Reads the value back from the superclass so getToolTipText returns what SWT kept.
	 */
	public void setToolTipText(String string) {
		super.setToolTipText(string);
		toolTipText = super.getToolTipText();
	}

	/**
	 * @param service the service to set
	 */
	public void setService(ServiceDashBoard service) {
		// No redraw happens here. The new service appears at the next paint.
		this.service = service;
	}





	/**
	 * Drops one character at a time until the text plus "..." fits within width. Text that already
	 * fits is returned unchanged, and null stays null.
	 */
	private String shortenText(GC gc, String t, int width) {
		if (t == null)
			return null;
		int w = gc.textExtent(t, DRAW_FLAGS).x;
		if (w <= width)
			return t;
		int l = t.length();
		if (l <= 0)
			return t;
		int el = gc.textExtent(ELLIPSIS , DRAW_FLAGS).x;
		while (w + el > width) {
			t = t.substring(0, t.length() - 1);
			w = gc.textExtent(t, DRAW_FLAGS).x;
		}
		return t + ELLIPSIS ;
	}

	public ServiceDashBoard getService() {
		return service;
	}

	
	/**
	 * Returns a DPI step: 0 up to 100 DPI, 25 from 101 to 129, and 50 from 130 up.
	 * Display.getCurrent() is only set on the UI thread.
	 */
	public static int calculateScaleSize(){
		int x = 	Display.getCurrent().getDPI().x;
		int appendSize = 0;
		if(x > 100 && x < 130)
			appendSize = 25;
		else if(x>=130)
			appendSize = 50;
		return appendSize;
	}
}
