/*
 * Shows a login window for choosing a server as host:port, entering username and password, and
 * setting three extended-login check boxes. The constructor stores the starting values, and init
 * builds the widgets and then runs its own event loop until the shell is disposed, so the caller
 * reads the getters only after init returns. Listeners read each widget's setData tag to decide
 * which field changed, and they update the host, port, user and password fields and static flags
 * on BMUI. Login or Enter calls connect, which closes the shell and so ends init's loop, while
 * Cancel ends the whole JVM. The host:port list is shared with the caller, and removing an entry
 * also saves it through Application.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Application;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.BM;
import com.britevio.shared.os.SystemUtils;

import java.util.Iterator;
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
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Region;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;

/**
 * Acts as the modify, selection and key listener for its own widgets, so each handler has to tell
 * the sources apart by their data tag and not by which listener object was called.
 */
public class LoginDialog4 implements ModifyListener, SelectionListener, KeyListener {
	/**
	 * Tags stored on widgets with setData; modifyText and widgetSelected compare against these
	 * strings to find out which field or button raised the event.
	 */
	public static String BUTTON_CANCEL = "cancel";
	public static String BUTTON_LOGIN = "login";
	public static String USERNAME = "username";
	public static String PASSWORD = "password";
	public static String HOSTPORT = "HostPort";

	/**
	 * Tags for the three extended-login check boxes; only widgetSelected compares against them.
	 */
	private static String MAINTENANCE_MODE_CHK = "MAINTENANCE_MODE_CHK";
	private static String IGNORE_CLOSED_CHK = "IGNORE_CLOSED_CHK";
	private static String IGNORE_ALL_CHK = "IGNORE_ALL_CHK";

	public Composite m_comp_Login = null;
	public GUIDisplayElements m_guiElements = null;
	/**
	 * Kept current by modifyText as the user types, trimmed at both ends, and returned by the
	 * getters once init has returned.
	 */
	private String m_password = null;
	private String m_username = null;
	/**
	 * Start from the BMUI defaults and are replaced by the constructor arguments and then by every
	 * call to setHostAndPort.
	 */
	private String m_host = BMUI.localhost;
	private int m_port = BMUI.port;

	/**
	 * The caller's list object itself, not a copy, so removeHostFromCombo changes the caller's
	 * list too; it must be non-null because createHostPortCombo calls size on it.
	 */
	private List<String> m_hostPortList = null;
	private Display m_display = null;
	public Shell m_shell = null;
	private Shell m_parentshell;
	private Text m_password_field = null;
	private Text m_username_field = null;
	private String m_errorText = null;
	private CLabel m_status_label = null;
	private CCombo m_hostPortCombo = null;
	private Button m_login_btn = null;
	private Button m_cleanModeCheck = null;
	private Button m_ignoreClosedIndi = null;
	private Button m_ignoreAllIndi = null;

	private Composite m_compInShell = null;
	private Composite m_compButtonBar = null;
	private Composite m_hostPortComp = null;

	private Label m_delIcon = null;
	private CLabel m_hostPort_label = null;
	private CLabel m_pwd_label = null;
	private Image m_image = null;
	private CLabel m_username_label = null;
	private Button m_cancel_btn = null;
	private Composite m_extendedLoginComp = null;
	private Section m_extendedLoginSection = null;
	private Label m_label = null;
	/**
	 * The combo is 15 pixels narrower than the text fields because it shares its row with the
	 * delete icon, which is indented 5 pixels.
	 */
	private int m_fieldWidth = 170;
	private int m_comboWidth = 155;
	private ProgressBar progressBar = null;
	/**
	 * Both colors are disposed at the end of init, after the event loop.
	 */
	private final Color color = new Color(Display.getDefault(), 105, 114, 124);
	private final Color fontColor = new Color(Display.getDefault(), 255, 255, 255);

	public LoginDialog4(List<String> hostPortList, String errorText, String host, int port, String login, String password) {
		// Must run on the UI thread while some shell is active; otherwise getCurrent or
		// getActiveShell returns null and the constructor fails here.
		this.m_parentshell = Display.getCurrent().getActiveShell();
		this.m_shell = new Shell(this.m_parentshell, 1265);

		this.m_shell.setLayout(new GridLayout(1, false));
		// Provisional size only; init sets the final 567 by 403 size after it builds the widgets.
		this.m_shell.setSize(760, 460);
		this.m_shell.setText(" BOOM");
		this.m_shell.setImage(BMUI.IMAGE_PRODUCT);
		this.m_display = this.m_parentshell.getDisplay();
		this.m_hostPortList = hostPortList;
		// A null host keeps BMUI.localhost, but the port is always taken as given, even when the
		// host is null.
		if (host != null) {
			this.m_host = host;
		}
		this.m_port = port;

		this.m_errorText = errorText;
		this.m_username = login;
		this.m_password = password;

	}

	/**
	 * Builds the whole window and then blocks in a dispatch loop until the shell is disposed,
	 * which happens through connect, Cancel or closing the window; it should be called once per
	 * instance.
	 */
	public void init() {
		this.m_guiElements = new GUIDisplayElements();

		// The shell has two columns: the image pane on the left, the form on the right, and the
		// progress bar row below spanning both.
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		this.m_shell.setLayout(gl);

		this.m_compInShell = new Composite(this.m_shell, SWT.NONE);
		this.m_compInShell.setBackground(BMUI.color_greySplash);
		this.m_compInShell.setLayout(new GridLayout());
		this.m_compInShell.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// This image pane is also the drag handle, because the window has no ordinary title bar to
		// move it by.
		setBackgroundImage(this.m_compInShell);

		this.m_comp_Login = new Composite(this.m_shell, SWT.NONE);
		this.m_comp_Login.setBackground(BMUI.color_greySplash);
		gl = new GridLayout(2, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		gl.marginWidth = 3;
		this.m_comp_Login.setLayout(gl);
		this.m_comp_Login.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));

		createHostPortCombo(this.m_comp_Login);
		createUserNameField(this.m_comp_Login);
		createPasswordField(this.m_comp_Login);

		this.m_compButtonBar = new Composite(this.m_comp_Login, SWT.NONE);
		this.m_compButtonBar.setBackground(BMUI.color_greySplash);
		gl = new GridLayout(2, false);
		gl.marginWidth = 0;
		gl.marginTop = 5;
		this.m_compButtonBar.setLayout(gl);
		this.m_compButtonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 3, 1));

		createCancelButton(this.m_compButtonBar);
		createLoginButton(this.m_compButtonBar);

		this.m_guiElements.addTextField(this.m_comp_Login, null, "", 2, 1, 0, 0, null);
		this.m_guiElements.addTextField(this.m_comp_Login, null, "", 2, 1, 0, 0, null);

		createExtendedLoginSection(this.m_comp_Login);

		Composite pb_comp = new Composite(this.m_shell, SWT.NONE);
		pb_comp.setBackground(BMUI.color_greySplash);
		gl = new GridLayout(1, false);
		gl.horizontalSpacing = 0;
		gl.verticalSpacing = 0;
		pb_comp.setLayout(gl);
		pb_comp.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, false, false, 2, 1));

		this.progressBar = new ProgressBar(pb_comp, SWT.INDETERMINATE);
		this.progressBar.setBounds(170, 450, 380, 10);
		this.progressBar.setVisible(true);

		// Clips the visible shell to a 567 by 403 rectangle whose corner is at 1,1; the setSize
		// call after it matches the same size.
		Region region = new Region();
		Rectangle pixel = new Rectangle(1, 1, 567, 403);
		region.add(pixel);
		this.m_shell.setRegion(region);
		addDragListener(this.m_compInShell, this.m_shell);
		this.m_shell.setSize(567, 403);

		Monitor primary = Display.getCurrent().getPrimaryMonitor();
		Rectangle bounds = primary.getBounds();
		Rectangle rect = this.m_shell.getBounds();

		// Center the dialog on the primary monitor; on one platform it is moved up a bit
		int x = bounds.x + (bounds.width - rect.width) / 2;
		int y = bounds.y + (bounds.height - rect.height) / 2;
		if (SystemUtils.UNIX_WHO == 4) {
			// On the platform selected by UNIX_WHO == 4, the window is raised by a share of the
			// client height. For example, on a 1920x1080 monitor with a client height of 1040, x =
			// (1920-567)/2 = 676, y = (1080-403)/2 = 338, and it is raised by 120*1040/1024 = 121
			// pixels to y = 217.
			this.m_shell.setLocation(x, y - 120 * primary.getClientArea().height / 1024);
		} else {
			this.m_shell.setLocation(x, y);
		}

		this.m_shell.open();
		// This loop keeps init blocking until the shell is disposed; other windows on the same
		// display still get their events while it runs.
		while (!this.m_shell.isDisposed()) {
			if (!this.m_display.readAndDispatch()) {
				this.m_display.sleep();
			}
		}
		// Cleanup runs only after the loop ends, once the widgets that used these resources are
		// gone.
		region.dispose();
		this.color.dispose();
		this.fontColor.dispose();
	}

	private void setBackgroundImage(Composite comp) {
		this.m_image = BMUI.IMAGE_OWL;
		comp.setBackgroundImage(this.m_image);
	}

	private void createUserNameField(Composite comp) {
		this.m_username_label = new CLabel(comp, SWT.NONE);
		this.m_username_label.setBackground(BMUI.color_greySplash);
		this.m_username_label.setForeground(BMUI.color_splash_dark_blue);
		this.m_username_label.setText("Username");
		this.m_username_label.setLayout(new GridLayout());
		this.m_username_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		this.m_username_field = new Text(comp, SWT.BORDER);
		BMUI.setDefaultBackground(this.m_username_field.getBackground());
		BMUI.setDefaultForeground(this.m_username_field.getForeground());

		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		gd.widthHint = gd.minimumWidth = this.m_fieldWidth;
		this.m_username_field.setLayoutData(gd);
		this.m_username_field.setData(USERNAME);
		if (this.m_username != null) {
			this.m_username_field.setText(this.m_username);
		}
		this.m_guiElements.addDefaultTextContentMenu(this.m_username_field, true);
		this.m_username_field.setFocus();
		this.m_username_field.addKeyListener(this);

		this.m_username_field.addModifyListener(this);
	}

	/**
	 * Builds the status line showing the error text, the host:port combo filled from the shared
	 * list, and the delete icon beside it, and picks which entry is shown at start.
	 */
	private CCombo createHostPortCombo(Composite parent) {
		this.m_status_label = new CLabel(parent, SWT.HORIZONTAL);
		this.m_status_label.setAlignment(SWT.RIGHT);
		this.m_status_label.setBackground(BMUI.color_white);
		this.m_status_label.setForeground(BMUI.color_critical);
		this.m_status_label.setFont(BMUI.font_arial7_bold);
		this.m_status_label.setText(this.m_errorText);
		this.m_status_label.setLayout(new GridLayout());
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1);
		gd.widthHint = gd.minimumWidth = this.m_fieldWidth;
		this.m_status_label.setLayoutData(gd);

		this.m_hostPort_label = new CLabel(parent, SWT.NONE);
		this.m_hostPort_label.setLayout(new GridLayout());
		this.m_hostPort_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
		this.m_hostPort_label.setBackground(BMUI.color_greySplash);
		this.m_hostPort_label.setForeground(BMUI.color_splash_dark_blue);
		this.m_hostPort_label.setText("Host:Port");

		this.m_hostPortComp = new Composite(parent, SWT.NONE);
		this.m_hostPortComp.setBackground(BMUI.color_greySplash);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		gl.horizontalSpacing = 0;
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		this.m_hostPortComp.setLayout(gl);
		this.m_hostPortComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

		this.m_hostPortCombo = new CCombo(this.m_hostPortComp, SWT.BORDER | SWT.DROP_DOWN);
		this.m_hostPortCombo.setBackground(BMUI.color_white);

		gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.horizontalIndent = 0;
		gd.widthHint = gd.minimumWidth = this.m_comboWidth;
		this.m_hostPortCombo.setLayoutData(gd);
		this.m_hostPortCombo.setData(HOSTPORT);
		this.m_hostPortCombo.setItems(getHostPortStringList());

		// After a failed attempt (the error text is not empty), the combo shows the host and port
		// from the constructor so the user sees the target that failed. For example, "db1:5000" is
		// selected if it is in the list and typed in as free text if it is not.
		if ((this.m_errorText != null) && (this.m_errorText.length() != 0)) {
			int selIndex = getHostPortIndex(new StringBuilder(String.valueOf(this.m_host)).append(":").append(this.m_port).toString());
			if (selIndex == -1) {
				this.m_hostPortCombo.setText(new StringBuilder(String.valueOf(this.m_host)).append(":").append(this.m_port).toString());
			} else {
				this.m_hostPortCombo.select(selIndex);
			}
		} else if (this.m_hostPortList.size() > 0) {
			setHostAndPort(this.m_hostPortList.get(0));
			this.m_hostPortCombo.select(0);
		}

		// The listeners are attached only after the initial selection, so filling the combo during
		// setup does not go through modifyText.
		this.m_hostPortCombo.addModifyListener(this);
		this.m_hostPortCombo.addKeyListener(this);
		this.m_guiElements.addDefaultTextContentMenu(this.m_hostPortCombo, true);

		this.m_delIcon = new Label(this.m_hostPortComp, SWT.NONE);
		this.m_delIcon.setImage(BMUI.IMAGE_DEL_SMALL);
		this.m_delIcon.setBackground(BMUI.color_greySplash);
		this.m_delIcon.setToolTipText("Remove Host from List");
		gd = new GridData(SWT.FILL, SWT.FILL, false, false);
		gd.horizontalIndent = 5;
		this.m_delIcon.setLayoutData(gd);
		// Only a completed click (the button released) removes the entry; press and double-click
		// do nothing.
		this.m_delIcon.addMouseListener(new MouseListener() {
			@Override
			public void mouseUp(MouseEvent e) {
				LoginDialog4.this.removeHostFromCombo();
			}

			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseDoubleClick(MouseEvent e) {
			}
		});

		return this.m_hostPortCombo;
	}

	public List<String> getHostPortList() {
		return this.m_hostPortList;
	}

	/**
	 * Copies the list into an array in iteration order, which is the form that CCombo.setItems
	 * expects.
	 */
	private String[] getHostPortStringList() {
		String[] hostPortList = new String[this.m_hostPortList.size()];
		int count = 0;
		for (Iterator<String> it = this.m_hostPortList.iterator(); it.hasNext();) {
			hostPortList[count] = it.next();
			count++;
		}
		return hostPortList;
	}

	/**
	 * Exact string match against the combo items, returning the first match or -1; "db1:5000" does
	 * not match "db1:05000" or " db1:5000".
	 */
	private int getHostPortIndex(String hostPort) {
		int index = -1;
		String[] valueList = this.m_hostPortCombo.getItems();
		for (int i = 0; i < valueList.length; i++) {
			if (valueList[i].equals(hostPort)) {
				index = i;
				break;
			}
		}
		return index;
	}

	private void createPasswordField(Composite comp) {
		this.m_pwd_label = new CLabel(comp, SWT.NONE);
		this.m_pwd_label.setBackground(BMUI.color_greySplash);
		this.m_pwd_label.setForeground(BMUI.color_splash_dark_blue);
		this.m_pwd_label.setText("Password");
		this.m_pwd_label.setLayout(new GridLayout());
		this.m_pwd_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

		this.m_password_field = new Text(comp, SWT.BORDER);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
		gd.widthHint = gd.minimumWidth = this.m_fieldWidth;
		this.m_password_field.setLayoutData(gd);
		this.m_password_field.setData(PASSWORD);
		// The password is masked with '*', and modifyText trims it, so spaces at either end are
		// dropped from the stored value.
		this.m_password_field.setEchoChar('*');
		if (this.m_password != null) {
			this.m_password_field.setText(this.m_password);
		}
		this.m_guiElements.addDefaultTextContentMenu(this.m_password_field, true);
		this.m_password_field.addKeyListener(this);
		this.m_password_field.addModifyListener(this);
	}

	/**
	 * A collapsible section whose check boxes do not change this dialog's fields; widgetSelected
	 * writes them straight into static BMUI flags.
	 */
	private void createExtendedLoginSection(Composite comp) {
		this.m_extendedLoginSection = BMUI.getFormToolkit(Display.getCurrent()).createSection(comp, 546);
		this.m_extendedLoginSection.setText("Extended Login");
		this.m_extendedLoginSection.setBackground(BMUI.color_greySplash);
		this.m_extendedLoginSection.setLayout(new GridLayout(1, false));
		this.m_extendedLoginSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.m_extendedLoginComp = BMUI.getFormToolkit(Display.getCurrent()).createComposite(this.m_extendedLoginSection, SWT.NONE);
		GridLayout gl = new GridLayout(2, false);
		gl.verticalSpacing = 0;
		this.m_extendedLoginComp.setLayout(gl);
		this.m_extendedLoginComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1));
		this.m_extendedLoginComp.setBackground(BMUI.color_greySplash);

		this.m_cleanModeCheck = new Button(this.m_extendedLoginComp, SWT.CHECK);
		this.m_cleanModeCheck.setBackground(BMUI.color_greySplash);
		this.m_cleanModeCheck.setData(MAINTENANCE_MODE_CHK);
		this.m_cleanModeCheck.addKeyListener(this);
		this.m_cleanModeCheck.addSelectionListener(this);
		this.m_label = new Label(this.m_extendedLoginComp, SWT.NONE);
		this.m_label.setText("Maintenance Mode");
		this.m_label.setBackground(BMUI.color_greySplash);

		this.m_ignoreClosedIndi = new Button(this.m_extendedLoginComp, SWT.CHECK);
		this.m_ignoreClosedIndi.setBackground(BMUI.color_greySplash);
		this.m_ignoreClosedIndi.setData(IGNORE_CLOSED_CHK);
		this.m_ignoreClosedIndi.addKeyListener(this);
		this.m_ignoreClosedIndi.addSelectionListener(this);

		Label ignoreClosedLabel = new Label(this.m_extendedLoginComp, SWT.NONE);
		ignoreClosedLabel.setText("Ignore Closed Indications");
		ignoreClosedLabel.setBackground(BMUI.color_greySplash);

		this.m_ignoreAllIndi = new Button(this.m_extendedLoginComp, SWT.CHECK);
		this.m_ignoreAllIndi.setBackground(BMUI.color_greySplash);
		this.m_ignoreAllIndi.setData(IGNORE_ALL_CHK);
		this.m_ignoreAllIndi.addKeyListener(this);
		this.m_ignoreAllIndi.addSelectionListener(this);

		Label ignoreAllIndiLabel = new Label(this.m_extendedLoginComp, SWT.NONE);
		ignoreAllIndiLabel.setText("Ignore all Indications");
		ignoreAllIndiLabel.setBackground(BMUI.color_greySplash);

		this.m_extendedLoginSection.setClient(this.m_extendedLoginComp);
	}

	private Button createLoginButton(Composite comp) {
		this.m_login_btn = new Button(comp, SWT.FLAT);
		this.m_login_btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.m_login_btn.setText(" Login ");
		this.m_login_btn.setData(BUTTON_LOGIN);
		this.m_login_btn.addSelectionListener(this);
		return this.m_login_btn;
	}

	private Button createCancelButton(Composite comp) {
		this.m_cancel_btn = new Button(comp, SWT.FLAT);
		this.m_cancel_btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.m_cancel_btn.setText(" Cancel ");
		this.m_cancel_btn.setData(BUTTON_CANCEL);
		this.m_cancel_btn.addSelectionListener(this);
		return this.m_cancel_btn;
	}

	/**
	 * Removes the entry that matches the current host and port and does nothing if that text is
	 * not in the list. If the list becomes empty, the BMUI default host and port is added back so
	 * the combo is never empty. The first entry is then shown and saved as the selected one.
	 */
	public void removeHostFromCombo() {
		String hostPort2Del = new StringBuilder(String.valueOf(getHost())).append(":").append(getPort()).toString();
		if (this.m_hostPortList.contains(hostPort2Del)) {
			this.m_hostPortList.remove(hostPort2Del);
			if (this.m_hostPortList.isEmpty()) {
				this.m_hostPortList.add(new StringBuilder(String.valueOf(BMUI.localhost)).append(":").append(BMUI.port).toString());
			}
			this.m_hostPortCombo.setItems(getHostPortStringList());
			this.m_hostPortCombo.select(0);
			Application.saveHostPortList(this.m_hostPortList, this.m_hostPortList.get(0));
			this.m_hostPortCombo.select(0);
		}
	}

	/**
	 * Moves the shell while the mouse is dragged with a button held on the given composite. The
	 * press point is stored relative to the composite, and the release clears it, so moves without
	 * a press are ignored.
	 */
	public void addDragListener(Composite composite, final Shell shell) {
		Listener l = new Listener() {
			Point origin;

			public void handleEvent(Event e) {
				switch (e.type) {
				case SWT.MouseDown:
					this.origin = new Point(e.x, e.y);
					break;
				case SWT.MouseUp:
					this.origin = null;
					break;
				case SWT.MouseMove:
					if (this.origin != null) {
						// Converts the pointer position to display coordinates. Subtracting the
						// press offset keeps the grabbed point under the cursor: with an offset of
						// (10,20) and the pointer at (500,300), the shell moves to (490,280).
						Point p = LoginDialog4.this.m_display.map(shell, null, e.x, e.y);
						shell.setLocation(p.x - this.origin.x, p.y - this.origin.y);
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
	 * Every widget that has this listener carries a String tag, so the cast is valid. Text fields
	 * update the username or password, and the combo's text is parsed again on every keystroke, so
	 * a half-typed "db" briefly sets the host to "db" and the port to BM.CLIENT_PORT.
	 */
	@Override
	public void modifyText(ModifyEvent e) {
		String fieldName = "";
		Object obj = e.getSource();
		if ((obj instanceof Text)) {
			Text field = (Text) obj;
			fieldName = (String) field.getData();
			if (fieldName.equals(USERNAME)) {
				this.m_username = this.m_username_field.getText().trim();
			} else if (fieldName.equals(PASSWORD)) {
				this.m_password = this.m_password_field.getText().trim();
			}
		} else if ((obj instanceof CCombo)) {
			CCombo combo = (CCombo) obj;
			fieldName = (String) combo.getData();
			if (fieldName.equals(HOSTPORT)) {
				setHostAndPort(this.m_hostPortCombo.getText().trim());
			}
		}
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}

	@Override
	public void widgetSelected(SelectionEvent e) {
		if (!(e.getSource() instanceof Button)) {
			return;
		}
		Button b = (Button) e.getSource();
		String buttonName = (String) b.getData();

		if (buttonName.equals(MAINTENANCE_MODE_CHK)) {
			BMUI.m_cleaningMode = b.getSelection();
			// Maintenance mode greys out both ignore options while it is checked and enables them
			// again when it is unchecked; their flags keep their values.
			this.m_guiElements.enableField(this.m_ignoreAllIndi, !BMUI.m_cleaningMode);
			this.m_guiElements.enableField(this.m_ignoreClosedIndi, !BMUI.m_cleaningMode);
		} else if (buttonName.equals(IGNORE_CLOSED_CHK)) {
			BMUI.m_ignoreClosedIndications = b.getSelection();
			// The two ignore options exclude each other. Setting a box with setSelection does not
			// fire a selection event, so the other flag is cleared here by hand as well.
			if (BMUI.m_ignoreClosedIndications) {
				this.m_ignoreAllIndi.setSelection(false);
				BMUI.m_ignoreAllIndications = false;
			}
		} else if (buttonName.equals(IGNORE_ALL_CHK)) {
			BMUI.m_ignoreAllIndications = b.getSelection();
			if (BMUI.m_ignoreAllIndications) {
				this.m_ignoreClosedIndi.setSelection(false);
				BMUI.m_ignoreClosedIndications = false;
			}
		} else if (buttonName.equals(BUTTON_CANCEL)) {
			// Ends the whole JVM, not just the dialog, so init never returns to its caller.
			this.m_shell.close();
			System.exit(0);
		} else if (buttonName.equals(BUTTON_LOGIN)) {
			// The combo text is parsed once more so the host and port match the combo exactly when
			// Login is pressed.
			setHostAndPort(this.m_hostPortCombo.getText().trim());
			connect();
		}
	}

	/**
	 * Opens no connection itself; it shows the status, disables Login and closes the shell, and
	 * that ends init's loop so the caller can connect using the getters.
	 */
	public void connect() {
		this.m_status_label.setText("connecting ...");
		this.m_status_label.setFont(BMUI.font_arial7_bold);
		this.m_status_label.setForeground(BMUI.color_black);
		// Repaints right away, because the sleep below blocks the UI thread and the new text would
		// otherwise not show before the shell closes.
		this.m_status_label.update();
		this.m_login_btn.setEnabled(false);
		try {
			Thread.sleep(400L);
		} catch (InterruptedException e) {
		}
		this.m_shell.close();
	}

	public String getPassword() {
		return this.m_password;
	}

	public String getUsername() {
		return this.m_username;
	}

	public String getHost() {
		return this.m_host;
	}

	public int getPort() {
		return this.m_port;
	}

	/**
	 * Splits on a literal colon. "db1:5000" gives host db1 and port 5000, "db1" or "db1:" gives
	 * port BM.CLIENT_PORT, "db1:abc" keeps the old port and rewrites the combo to host:oldport,
	 * "a:b:c" sets only the host, and ":" yields no parts, so nothing changes.
	 */
	public void setHostAndPort(String hostPort) {
		String[] hp = hostPort.split("\\Q:\\E");
		if (hp.length <= 0) {
			return;
		}
		this.m_host = hp[0];
		if (hp.length == 2) {
			try {
				this.m_port = Integer.parseInt(hp[1]);
			} catch (NumberFormatException e) {
				this.m_hostPortCombo.setText(new StringBuilder(String.valueOf(this.m_host)).append(":").append(this.m_port).toString());
			}
		} else if (hp.length == 1) {
			this.m_port = BM.CLIENT_PORT;
		}
	}

	@Override
	public void keyReleased(KeyEvent e) {
		// Enter (a carriage return or either of the two key codes checked) starts connect when
		// released in any field that has this listener, including the check boxes.
		if ((e.character == '\r') || (e.keyCode == 13) || (e.keyCode == 16777296)) {
			connect();
		}
	}

	@Override
	public void keyPressed(KeyEvent e) {
	}
}
