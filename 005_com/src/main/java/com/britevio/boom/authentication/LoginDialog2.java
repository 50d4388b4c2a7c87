/*
 * Builds and runs a borderless, always-on-top SWT login window that collects a host:port choice, a
 * username, a password and three extended-login options, then closes so the caller can read the
 * results through the getters. The constructor only stores initial values; createContents builds
 * the widget tree, centres the shell and runs its own event loop until the shell is disposed, so
 * it blocks the caller. The instance is the modify, selection and key listener for its own widgets
 * and tells them apart by the tag string stored with setData. Login, Enter or Cancel end the loop;
 * Cancel also ends the JVM.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Application;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.BM;
import com.britevio.shared.os.SystemUtils;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ExpandBar;
import org.eclipse.swt.widgets.ExpandItem;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class LoginDialog2 implements ModifyListener, SelectionListener, KeyListener {

	/**
	 * Tags stored on widgets with setData and compared in the listener methods to find which
	 * widget fired.
	 */
	public static String BUTTON_CANCEL = "cancel";

	public static String BUTTON_LOGIN = "login";

	public static String USERNAME = "username";

	public static String PASSWORD = "password";
	
	public static String HOSTPORT = "HostPort";
	
	/**
	 * Tags for the three extended-login checkboxes, only compared inside widgetSelected.
	 */
	private static String MAINTENANCE_MODE_CHK = "MAINTENANCE_MODE_CHK";
	private static String IGNORE_CLOSED_CHK = "IGNORE_CLOSED_CHK";
	private static String IGNORE_ALL_CHK = "IGNORE_ALL_CHK";

	public Composite m_comp_Login = null;
	
	public GUIDisplayElements m_guiElements = null;
	
	private String m_password = null;
	
	private String m_username = null;
	
	/**
	 * Kept as the default when the constructor receives a null host.
	 */
	private String m_host = BMUI.localhost;
	
	private int m_port = BMUI.port;
	
	/**
	 * The caller's list, not a copy: the delete icon removes entries from it, and getHostPortList
	 * hands the same list back.
	 */
	private List<String> m_hostPortList = null;
	
	private Display m_display = null;
	
	public Shell m_shell = null;
	
	private Text m_password_field = null;
	
	private Text m_username_field = null;
	
	/**
	 * Null on a first attempt; otherwise it is shown in the status label and the last used
	 * host:port is preselected.
	 */
	private String m_errorText = null;

	private CLabel m_status_label = null;
	
	private CCombo m_hostPortCombo = null;
	
	private Button m_login_button = null;
	
	private Button m_cleanModeCheck = null;
	
	private Button m_ignoreClosedIndi = null;
	
	private Button m_ignoreAllIndi = null;
	
	/**
	 * Creates no widgets; createContents must be called afterwards on the UI thread of the given
	 * display.
	 */
	public LoginDialog2(Display display, String errorText, String host, int port, String login, String password) {
		m_display = display;		
		if (host != null) {
			m_host = host;
		}				
		m_port = port;
		m_errorText = errorText;
		m_username = login;
		m_password = password;
	}

	/**
	 * Must not be given a null list, because getHostPortStringList reads its size. Returns only
	 * after the shell is disposed by connect, Cancel or the window system.
	 */
	public void createContents(List<String> hostPortList) {		
		m_hostPortList = hostPortList;
		m_guiElements = new GUIDisplayElements();
		m_shell = new Shell(m_display, SWT.ON_TOP | SWT.NO_TRIM);
		FillLayout fillLayout = new FillLayout();
		fillLayout.marginHeight = 0;		
		m_shell.setLayout(fillLayout);
		Composite composite = new Composite(m_shell, SWT.NONE);
		
		GridLayout gridLayout = new GridLayout();		
		composite.setLayout(gridLayout);
		setBackgroundImage(composite);
		m_comp_Login = new Composite(composite, SWT.NONE);
		m_comp_Login.setBackground(BMUI.color_darkGrey);
		RowLayout rowLayout = new RowLayout();
		rowLayout.fill = true;
		m_comp_Login.setLayout(rowLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, false, false);
		gridData.widthHint = 196;
		gridData.heightHint = 403;
		gridData.verticalIndent = 0;
		// Pushes the login panel to the right so the background image on the outer composite stays
		// visible on the left.
		gridData.horizontalIndent = 385;
		m_comp_Login.setLayoutData(gridData);
		 		
		createHostPortCombo(m_comp_Login);				
		m_username_field = createUserNameField(m_comp_Login);
		m_password_field = createPasswordField(m_comp_Login);
		// Focus starts in the username field; key listeners on both fields let Enter trigger
		// connect.
		m_username_field.setFocus();
		m_username_field.addKeyListener(this);
		m_password_field.addKeyListener(this);
		
		Composite comp_ButtonBar = new Composite(m_comp_Login, SWT.NONE);
		comp_ButtonBar.setBackground(BMUI.color_darkGrey);
		RowData rowData = new RowData();
		rowData.width = 175;
		rowData.height = 45;
		comp_ButtonBar.setLayoutData(rowData);
		
		FormLayout formLayout = new FormLayout();		
		comp_ButtonBar.setLayout(formLayout);
		
		createCancelButton(comp_ButtonBar);
		
		createLoginButton(comp_ButtonBar);
		
		createExtendedLoginSection(m_comp_Login);
		
		// The region clips the shell to a 567 x 403 rectangle starting at (1,1), so the top row
		// and left column of pixels are not shown. It is disposed after the event loop, since SWT
		// resources are released explicitly.
		Region region = new Region();
		final Rectangle pixel = new Rectangle(1, 1, 567, 403);
		region.add(pixel);
		m_shell.setRegion(region);
		// The shell has no trim and so no title bar; dragging the background composite is the only
		// way to move it.
		addDragListener(composite, m_shell);
		m_shell.setSize(567, 403);
		//centers the loginDialog on Screen
		Monitor primary = Display.getCurrent().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = m_shell.getBounds();
		// Centres on the primary monitor, e.g. a 1920 pixel wide monitor and a 567 pixel shell
		// give x = (1920 - 567) / 2 = 676.
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		// With a 768 pixel client area the upward shift is 120 * 768 / 1024 = 90 pixels; integer
		// division truncates.
		if (SystemUtils.UNIX_WHO == 4) {
			// shifted upwards in proportion to the screen height on this platform
			m_shell.setLocation(x, y - (120 * primary.getClientArea().height) / 1024);
		} else {
			m_shell.setLocation(x, y);
		}		
						
		m_shell.open();
		// Local event loop; it blocks createContents until the shell is disposed.
		while (!m_shell.isDisposed()) {
			if (!m_display.readAndDispatch()) {
				m_display.sleep();
			}
		}
		region.dispose();
	}

	private void setBackgroundImage(Composite comp) {
		Image image = BMUI.IMAGE_OWL;
		comp.setBackgroundImage(image);
	}

	private Text createUserNameField(Composite comp) {
		CLabel cLabel = new CLabel(comp, SWT.NONE);
		RowData rd_label = new RowData();
		rd_label.width = 175;
		rd_label.height = 15;
		cLabel.setLayoutData(rd_label);
		cLabel.setBackground(BMUI.color_darkGrey);
		cLabel.setForeground(BMUI.color_splash_dark_blue);
		cLabel.setText("Username");

		Text text = new Text(comp, SWT.BORDER);
		// Records this field's native colours in BMUI as the default text colours.
		BMUI.setDefaultBackground(text.getBackground());
		BMUI.setDefaultForeground(text.getForeground());
		RowData rd_text = new RowData();
		rd_text.width = 160;
		rd_text.height = 12;
		text.setLayoutData(rd_text);
		text.setData(USERNAME);
		if (m_username != null) {
			text.setText(m_username);
		}
		text.addModifyListener(this);
		return text;
	}
	
	private CCombo createHostPortCombo(Composite parent) {
		// Status line shown above the host field; it shows the error text and later the connecting
		// message.
		m_status_label = new CLabel(parent, SWT.H_SCROLL);
		RowData rd_label = new RowData();
		rd_label.width = 171;
		rd_label.height = 15;		
		m_status_label.setAlignment(SWT.RIGHT);
		m_status_label.setLayoutData(rd_label);
		m_status_label.setBackground(BMUI.color_white);		
		m_status_label.setForeground(BMUI.color_critical);
		m_status_label.setFont(BMUI.font_arial7_bold);
		m_status_label.setText(m_errorText);
		
		CLabel cLabel = new CLabel(parent, SWT.NONE);
		rd_label = new RowData();
		rd_label.width = 175;
		rd_label.height = 15;		
		cLabel.setLayoutData(rd_label);
		cLabel.setBackground(BMUI.color_darkGrey);
		cLabel.setForeground(BMUI.color_splash_dark_blue);
		cLabel.setText("Host:Port");
		
		Composite comp = new Composite(parent, SWT.NONE);
		RowLayout rl = new RowLayout();
		rl.marginTop = 0;
		rl.marginRight = 0;
		rl.marginBottom = 0;
		rl.marginLeft = 0;
		rl.spacing = 1;
		rl.fill = true;
		comp.setLayout(rl);
		
		m_hostPortCombo = new CCombo(comp, SWT.DROP_DOWN | SWT.BORDER);
		m_hostPortCombo.setBackground(BMUI.color_white);
		RowData rowData = new RowData();
		rowData.width = 153;
		rowData.height = 15;
		m_hostPortCombo.setLayoutData(rowData);
		
		m_hostPortCombo.setData(HOSTPORT);
		m_hostPortCombo.setItems(getHostPortStringList());
				
		// After a failed attempt, the previous host:port is looked up, e.g. host "srv" and port
		// 4000 search for "srv:4000"; if absent it is typed into the combo instead.
		if (m_errorText == null) {
			m_hostPortCombo.select(0);
		} else {			
			int selIndex = getHostPortIndex(m_host + ":" + m_port);			
			if (selIndex == -1) {
				m_hostPortCombo.setText(m_host + ":" + m_port);
			} else {
				m_hostPortCombo.select(selIndex);
			}
		}
		// Only edits after this point reach modifyText, so the preset selection does not pass
		// through setHostAndPort here.
		m_hostPortCombo.addModifyListener(this);
		m_hostPortCombo.addKeyListener(this);
		
		GUIDisplayElements gui = new GUIDisplayElements();		
		gui.addDefaultTextContentMenu(m_hostPortCombo, false);
		
		Label delIcon = new Label(comp, SWT.NONE);
		delIcon.setImage(BMUI.IMAGE_DEL_SMALL);
		delIcon.setBackground(BMUI.color_darkGrey);
		delIcon.setToolTipText("Remove Host from List");
		// Removes the entry that exactly matches the combo text; text not in the list does
		// nothing. An emptied list is refilled with the default localhost entry, so the combo is
		// never left without items, and the list is saved with its first entry as the selected
		// one.
		delIcon.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				String hostPort = m_hostPortCombo.getText();
				if (m_hostPortList.contains(hostPort)) {										
					m_hostPortList.remove(hostPort);
					if (m_hostPortList.isEmpty()) {
						m_hostPortList.add(BMUI.localhost + ":" + BMUI.port);
					}	
					m_hostPortCombo.setItems(getHostPortStringList());
					m_hostPortCombo.select(0);
					Application.saveHostPortList(m_hostPortList, m_hostPortList.get(0));					
				}
			}
			@Override
			public void mouseDown(MouseEvent e) {				
			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {				
			}			
		});
		
		return m_hostPortCombo;
	}
	

	public List<String> getHostPortList() {
		return m_hostPortList;
	}
	
	/**
	 * Copies the list into an array in iteration order, the form CCombo.setItems takes.
	 */
	private String[] getHostPortStringList() {
		String[] hostPortList = new String[m_hostPortList.size()];		
		int count = 0;
		for (String entry : m_hostPortList) {			
			hostPortList[count] = entry;
			count++;
		}
		return hostPortList;
	}
	
	/**
	 * Linear search for an exact, case-sensitive match among the combo items; returns -1 when none
	 * matches.
	 */
	private int getHostPortIndex(String hostPort) {
		int index = -1;
		String[] valueList = m_hostPortCombo.getItems();
        for (int i = 0; i < valueList.length; i++) {
        	if (valueList[i].equals(hostPort)) {
        		index = i;
        		break;
        	}        
        }
		return index;
	}

	private Text createPasswordField(Composite comp) {
		CLabel cLabel = new CLabel(comp, SWT.NONE);
		RowData rd_label = new RowData();
		rd_label.width = 175;
		rd_label.height = 15;
		cLabel.setLayoutData(rd_label);
		cLabel.setBackground(BMUI.color_darkGrey);
		cLabel.setForeground(BMUI.color_splash_dark_blue);
		cLabel.setText("Password");

		Text text = new Text(comp, SWT.BORDER);
		RowData rd_text = new RowData();
		rd_text.width = 160;
		rd_text.height = 12;
		text.setLayoutData(rd_text);
		text.setData(PASSWORD);
		// Masks the typed characters; the stored value is still the plain text.
		text.setEchoChar('*');
		if (m_password != null) {
			text.setText(m_password);
		}
		text.addModifyListener(this);
		return text;
	}
	
	private void createExtendedLoginSection(Composite comp) {	
		final Composite mainComp = new Composite(comp, SWT.NONE);		
		mainComp.setBackground(BMUI.color_darkGrey);
		
		final ExpandBar expandedBar = new ExpandBar(mainComp, SWT.V_SCROLL);
		expandedBar.setBackground(BMUI.color_darkGrey);
		expandedBar.setFont(BMUI.font_arial8);
		// mainComp has no layout, so the bar is sized explicitly and would otherwise stay at zero
		// size.
		expandedBar.setSize(175, 100);
		expandedBar.setSpacing(0);
				
		final Composite extendedLoginComp = new Composite(expandedBar, SWT.NONE);
		extendedLoginComp.setBackground(BMUI.color_darkGrey);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginBottom = 5;
		gl.marginLeft = 5;
		extendedLoginComp.setLayout(gl);
		GridData gridData = new GridData(SWT.FILL, SWT.TOP, true, false);				
		extendedLoginComp.setLayoutData(gridData);
		
		m_cleanModeCheck = new Button(extendedLoginComp, SWT.CHECK);
		m_cleanModeCheck.setBackground(BMUI.color_darkGrey);
		m_cleanModeCheck.setData(MAINTENANCE_MODE_CHK);
		m_cleanModeCheck.addKeyListener(this);
		m_cleanModeCheck.addSelectionListener(this);
		Label text = new Label(extendedLoginComp, SWT.NONE);
		text.setText("Maintenance Mode");
		text.setBackground(BMUI.color_darkGrey);	
		
		m_ignoreClosedIndi = new Button(extendedLoginComp, SWT.CHECK);
		m_ignoreClosedIndi.setBackground(BMUI.color_darkGrey);
		m_ignoreClosedIndi.setData(IGNORE_CLOSED_CHK);
		m_ignoreClosedIndi.addKeyListener(this);
		m_ignoreClosedIndi.addSelectionListener(this);
		Label ignoreClosedLabel = new Label(extendedLoginComp, SWT.NONE);
		ignoreClosedLabel.setText("Ignore Closed Indications");
		ignoreClosedLabel.setBackground(BMUI.color_darkGrey);	
		
		m_ignoreAllIndi = new Button(extendedLoginComp, SWT.CHECK);
		m_ignoreAllIndi.setBackground(BMUI.color_darkGrey);
		m_ignoreAllIndi.setData(IGNORE_ALL_CHK);
		m_ignoreAllIndi.addKeyListener(this);
		m_ignoreAllIndi.addSelectionListener(this);
		Label ignoreAllIndiLabel = new Label(extendedLoginComp, SWT.NONE);
		ignoreAllIndiLabel.setText("Ignore all Indications");
		ignoreAllIndiLabel.setBackground(BMUI.color_darkGrey);			
		
		final ExpandItem expItem1 = new ExpandItem(expandedBar, SWT.NONE);
		expItem1.setText("Extended Login               ");
		// Item height is the preferred height of the checkbox grid, so the expanded section fits
		// all three rows.
		expItem1.setHeight(extendedLoginComp.computeSize(SWT.DEFAULT, SWT.DEFAULT).y);
		expItem1.setControl(extendedLoginComp);		
		expItem1.setExpanded(false);			
	}	

	/**
	 * Attached 5 pixels below the top, with edges 55 and 5 pixels from the right: 50 pixels wide
	 * at the bar's right end.
	 */
	private Button createLoginButton(Composite comp) {		
		final FormData formData = new FormData();
		formData.top = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.left = new FormAttachment(100, -55);
		
		m_login_button = new Button(comp, SWT.FLAT);
		m_login_button.setLayoutData(formData);
		m_login_button.setText("Login");
		m_login_button.setData(BUTTON_LOGIN);
		m_login_button.addSelectionListener(this);
		return m_login_button;
	}

	/**
	 * Edges 115 and 60 pixels from the right: 55 pixels wide, leaving a 5 pixel gap before the
	 * Login button.
	 */
	private Button createCancelButton(Composite comp) {
		FormData fData = new FormData();
		fData.top = new FormAttachment(0, 5);
		fData.right = new FormAttachment(100, -60);
		fData.left = new FormAttachment(100, -115);
		
		Button button = new Button(comp, SWT.FLAT);
		button.setLayoutData(fData);
		button.setText("Cancel");
		button.setData(BUTTON_CANCEL);
		button.addSelectionListener(this);
		return button;
	}

	/**
	 * MouseDown stores the press point, MouseMove maps the pointer to display coordinates and
	 * subtracts it, MouseUp stops. E.g. pressing at (10,20) and moving to display point (500,300)
	 * places the shell at (490,280).
	 */
	public void addDragListener(Composite composite, final Shell shell) {
		Listener l = new Listener() {
			Point origin;
			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.MouseDown:
					origin = new Point(e.x, e.y);
					break;
				case SWT.MouseUp:
					origin = null;
					break;
				case SWT.MouseMove:
					if (origin != null) {
						Point p = m_display.map(shell, null, e.x, e.y);
						shell.setLocation(p.x - origin.x, p.y - origin.y);
					}
					break;
				}
			}
		};
		composite.addListener(SWT.MouseDown, l);
		composite.addListener(SWT.MouseUp, l);
		composite.addListener(SWT.MouseMove, l);
	}

	/**
	 * Reads the stored fields rather than the event text and trims them, so leading or trailing
	 * spaces in the username or password are dropped.
	 */
	@Override
	public void modifyText(ModifyEvent e) {		
		String fieldName = "";
		Object obj = e.getSource();
		if (obj instanceof Text) {
			Text field = (Text)obj;
			fieldName = (String)field.getData();
			if (fieldName.equals(USERNAME)) {
				m_username = m_username_field.getText().trim();
			} else if (fieldName.equals(PASSWORD)) {
				m_password = m_password_field.getText().trim();
			} 
		} else if (obj instanceof CCombo) {
			CCombo combo = (CCombo)obj;
			fieldName = (String)combo.getData();
			if (fieldName.equals(HOSTPORT)) {
				setHostAndPort();
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {				
	}

	/**
	 * Maintenance mode disables both ignore boxes and enables them again when cleared, but does
	 * not reset their flags. The two ignore options exclude each other: checking one clears the
	 * other box and its BMUI flag.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		if (e.getSource() instanceof Button) {
			Button b = (Button) e.getSource();
			String buttonName = (String) b.getData();
			if (buttonName.equals(MAINTENANCE_MODE_CHK)) {
				BMUI.m_cleaningMode = b.getSelection();
				m_guiElements.enableField(m_ignoreAllIndi, !BMUI.m_cleaningMode);
				m_guiElements.enableField(m_ignoreClosedIndi, !BMUI.m_cleaningMode);
			} else if (buttonName.equals(IGNORE_CLOSED_CHK)) {
				BMUI.m_ignoreClosedIndications = b.getSelection();				
				if (BMUI.m_ignoreClosedIndications) {
					m_ignoreAllIndi.setSelection(false);
					BMUI.m_ignoreAllIndications = false;
				}
			} else if (buttonName.equals(IGNORE_ALL_CHK)) {
				BMUI.m_ignoreAllIndications = b.getSelection();
				if (BMUI.m_ignoreAllIndications) {
					m_ignoreClosedIndi.setSelection(false);
					BMUI.m_ignoreClosedIndications = false;
				}				
			}  else if (buttonName.equals(BUTTON_CANCEL)) {
				// Cancel ends the whole application, not just this dialog.
				m_shell.close();
				System.exit(0);
			} else if (buttonName.equals(BUTTON_LOGIN)) {
				setHostAndPort();				
				connect();
			} 
		}
	}
		
	/**
	 * update() paints the status label right away, because the event loop is not running during
	 * the 400 ms sleep. Closing the shell lets the loop in createContents finish.
	 */
	public void connect() {
		m_status_label.setText("connecting ...");	
		m_status_label.setFont(BMUI.font_arial7_bold);		
		m_status_label.setForeground(BMUI.color_black);
		m_status_label.update();
		m_login_button.setEnabled(false);
		try {
			Thread.sleep(400);
		} catch (InterruptedException e) {
		}		
		m_shell.close();
	}

	public String getPassword() {
		return m_password;
	}
	public String getUsername() {
		return m_username;
	}
	public String getHost() {
		return m_host;
	}
	
	public int getPort() {
		return m_port;
	}
	
	/**
	 * Splits on a literal colon, e.g. "srv:4000" gives host srv and port 4000, and "srv" alone
	 * gives BM.CLIENT_PORT. A blank combo gives an empty host with CLIENT_PORT, and text with two
	 * colons sets only the host. For "srv:abc" the port is unchanged and the combo text is
	 * rewritten to srv and the old port, which fires modifyText again with a valid value.
	 */
	public void setHostAndPort() {
		String hostPort = m_hostPortCombo.getText().trim();		
		String[] hp = hostPort.split("\\Q:\\E");
		if (hp.length > 0) {
			m_host = hp[0];
			if (hp.length == 2) {
				try {
					m_port = Integer.parseInt(hp[1]);
				} catch(NumberFormatException e) {
					m_hostPortCombo.setText(m_host + ":" + m_port);
				}				
			} else if (hp.length == 1) {
				m_port = BM.CLIENT_PORT;
			}
		} 
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		// Enter in any widget with this listener (the text fields, the combo or a checkbox) calls
		// connect without setHostAndPort, so host and port are whatever the last combo edit left.
		if (e.character == '\r' || e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
			connect();
		}		
	}

	@Override
	public void keyPressed(KeyEvent e) {				
	}
}
