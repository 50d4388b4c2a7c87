/*
 * Shows a login window with a host:port combo box, username and password fields, Cancel and Login
 * buttons and a collapsible section of startup checkboxes, then runs its own event loop until the
 * window is disposed. A single instance listens to every widget: each widget is tagged with a
 * string through setData, and modifyText, widgetSelected and keyReleased branch on that tag. Typed
 * values go into instance fields, read afterwards through the getters, while checkbox choices are
 * written straight into static BMUI flags. Login or Enter parses the combo text, sets m_doConnect
 * and closes the shell, which ends createContents normally. Cancel makes createContents throw, and
 * closing the window any other way exits the JVM.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Application;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.shared.BM;
import com.britevio.shared.os.SystemUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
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
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;

public class LoginDialog3 implements ModifyListener, SelectionListener, KeyListener {

    /**
     * Tag strings stored with setData on widgets so the shared listener methods can tell which
     * widget fired; the tag comparisons only work while these values stay distinct.
     */
    public static String BUTTON_CANCEL = "cancel";
    public static String BUTTON_LOGIN = "login";
    public static String USERNAME = "username";
    public static String PASSWORD = "password";
    public static String HOSTPORT = "HostPort"; 

    /**
     * Private tags for the four checkboxes in the extended section, matched in widgetSelected.
     */
    private static String ACIVATE_TSL_CHK = "ACIVATE_TSL_CHK";
    private static String MAINTENANCE_MODE_CHK = "MAINTENANCE_MODE_CHK";
    private static String IGNORE_CLOSED_CHK = "IGNORE_CLOSED_CHK";
    private static String IGNORE_ALL_CHK = "IGNORE_ALL_CHK";
    
    public Composite m_comp_Login  = null;
    public GUIDisplayElements m_guiElements = null;
    
    private String m_password = null;
    private String m_username = null;
    private String m_host = BMUI.localhost;
    private int m_port = BMUI.port;
    private List<String> m_hostPortList = null;
    private Display m_display = null;
    public Shell m_shell = null;

    private Text m_password_field = null;
    private Text m_username_field = null;
    private String m_errorText = null;
    private CLabel m_status_label = null;
    private CCombo m_hostPortCombo = null; 
    private Button m_login_btn = null;
    private Button m_cleanModeCheck = null;
    private Button m_ignoreClosedIndi = null;
    private Button m_ignoreAllIndi = null;
    private Button m_activateTls = null;
    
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
     * Set by connect just before the shell closes, so that shellClosed does not end the process.
     */
    private boolean m_doConnect = false;
    /**
     * Width hints in pixels: text fields use the full width, and the combo is narrower so the
     * delete icon fits beside it in the same two-column row.
     */
    private int m_fieldWidth = 170;
    private int m_comboWidth = 155;
    private boolean m_showTitle = false;
 
    /**
     * Set by the Cancel button; the event loop in createContents checks it after each dispatched
     * event.
     */
    private boolean m_cancel = false;
    
    public LoginDialog3(Display display, String errorText, String host, int port, String login, String password, boolean showTitle) {
        m_display = display;
        // A null host keeps the BMUI.localhost default, but the port is always overwritten by the
        // argument.
        if(host != null) m_host = host;
        m_port = port;
        m_errorText = errorText;
        m_username = login;
        m_password = password;
        m_showTitle = showTitle;
    }
    
    /**
     * Must run on the display's UI thread and blocks until the shell is disposed, returning
     * normally or throwing on Cancel. hostPortList is stored before any widget is built because
     * createHostPortCombo reads it, and the same list object is later changed by
     * removeHostFromCombo.
     */
    public void createContents(List<String> hostPortList) {

        m_hostPortList = hostPortList; 
        this.m_guiElements = new GUIDisplayElements();
        
        // Always stays on top; with a title it gets normal trim buttons, otherwise NO_TRIM gives a
        // borderless window that can only be moved through the drag listener added below.
        int style = SWT.ON_TOP;
        
        if(this.m_showTitle) {
            style |= SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX;
        } else  {
            style |= SWT.NO_TRIM;
        }
                    
        this.m_shell = new Shell(m_display.getActiveShell(), style);

        if(this.m_showTitle) {
            this.m_shell.setText("BOOM Login");
            this.m_shell.setImage(BMUI.IMAGE_PRODUCT);
        }
        
        GridLayout gl = new GridLayout(2, false);
        gl.marginHeight = 0;
        gl.marginWidth = 0;
        gl.verticalSpacing = 0;
        gl.horizontalSpacing = 0;
        m_shell.setLayout(gl);
        
        // Only shellClosed does anything: closing the window without going through connect calls
        // System.exit(0).
        m_shell.addShellListener(new ShellListener() {
            @Override
            public void shellIconified(ShellEvent e) {};
            @Override
            public void shellDeiconified(ShellEvent e) {};
            @Override
            public void shellDeactivated(ShellEvent e) {};
            @Override
            public void shellClosed(ShellEvent e) {if(!m_doConnect)System.exit(0);};
            @Override
            public void shellActivated(ShellEvent e) {};
        });

        // Left cell holding the background image; it also serves as the drag handle for the
        // borderless shell.
        m_compInShell = new Composite(m_shell, SWT.NONE);
        m_compInShell.setBackground(BMUI.color_greySplash);
        m_compInShell.setLayout(new GridLayout());
        m_compInShell.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        setBackgroundImage(m_compInShell);   
        
        m_comp_Login  = new Composite(m_shell, SWT.NONE);
        m_comp_Login.setBackground(BMUI.color_greySplash);
        gl = new GridLayout(2, false);
        gl.horizontalSpacing = 0;
        gl.verticalSpacing = 0; 
        gl.marginWidth = 3;
        m_comp_Login.setLayout(gl);
        m_comp_Login.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, true));
        
        // Creation order sets the grid order: status line, host:port row, username, password,
        // button bar, then the extended section.
        createHostPortCombo(m_comp_Login);
        createUserNameField(m_comp_Login);
        createPasswordField(m_comp_Login);
                
        m_compButtonBar = new Composite(m_comp_Login, SWT.NONE);
        m_compButtonBar.setBackground(BMUI.color_greySplash);
        gl = new GridLayout(2, false);
        gl.marginWidth = 0;
        gl.marginTop = 5;
        m_compButtonBar.setLayout(gl);
        m_compButtonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, false, false, 3, 1));
               
        createCancelButton(m_compButtonBar);
        createLoginButton(m_compButtonBar);
        m_guiElements.addTextField(m_comp_Login, null, "", 2, 1, 0, 0, null);  
        m_guiElements.addTextField(m_comp_Login, null, "", 2, 1, 0, 0, null); 
        createExtendedLoginSection(m_comp_Login);   
        
        // The region clips the visible shell to a rectangle starting at (1,1), which hides the
        // outermost top row and left column of the 567 by 403 window.
        Region region = new Region();
        Rectangle pixel = new Rectangle(1,1, 567, 403);
        region.add(pixel);
        m_shell.setRegion(region);
        addDragListener(m_compInShell, m_shell);
        m_shell.setSize(567, 403);
        
        Monitor primary = Display.getCurrent ().getPrimaryMonitor ();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = m_shell.getBounds();
        
        // Centers on the primary monitor; for a 1920 by 1080 monitor and a 567 by 403 shell, x =
        // (1920-567)/2 = 676 and y = (1080-403)/2 = 338.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        // When SystemUtils.UNIX_WHO equals 4 the dialog is raised by 120 pixels scaled to a
        // 1024-pixel-high client area, so a client height of 768 moves it up 90 pixels.
        if(SystemUtils.UNIX_WHO == 4) {
            m_shell.setLocation(x, y - 120*primary.getClientArea().height/1024);
        } else {
            m_shell.setLocation(x, y);
        }

        m_shell.open();

        // Local event loop. The disposed check runs first so that the region is released once
        // connect has closed the shell; the cancel check runs after each dispatch and throws, so
        // callers must catch this RuntimeException to handle Cancel.
        while(true) {
            if(m_shell.isDisposed()) {
                region.dispose();
                break;
            }
            
            if (!m_display.readAndDispatch ()) m_display.sleep ();
            
            if(m_cancel) {
                try {
                    region.dispose();
                } catch (Throwable t) {};
                throw new RuntimeException("Cancel start");
            } 
        }        
    }
        
    /**
     * Uses a shared BMUI image, and the reference is kept in m_image.
     */
    private void setBackgroundImage(Composite comp) {        
        m_image = BMUI.IMAGE_OWL;
        comp.setBackgroundImage(m_image);    
    }
    
    private void createUserNameField(Composite comp) {
    
        m_username_label = new CLabel(comp, SWT.NONE);
        m_username_label.setBackground(BMUI.color_greySplash);
        m_username_label.setForeground(BMUI.color_splash_dark_blue);
        m_username_label.setText("Username");
        m_username_label.setLayout(new GridLayout());
        m_username_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        m_username_field = new Text(comp, SWT.BORDER);
        // Only the username field passes its platform default colors to BMUI, so these defaults
        // are known once this dialog has been built.
        BMUI.setDefaultBackground(m_username_field.getBackground());
        BMUI.setDefaultForeground(m_username_field.getForeground());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        gd.widthHint = gd.minimumWidth = m_fieldWidth;
        m_username_field.setLayoutData(gd);
        m_username_field.setData(USERNAME);
        // Pre-fills from the constructor argument; setting the text before the modify listener is
        // added means the stored value is not trimmed or lowercased at this point.
        if(m_username != null) m_username_field.setText(m_username);
        
        m_guiElements.addDefaultTextContentMenu(m_username_field, true);
        // Username receives initial focus, and Enter here triggers connect through keyReleased.
        m_username_field.setFocus();
        m_username_field.addKeyListener(this);
        m_username_field.addModifyListener(this);
    }

    /**
     * Builds the status line and the host:port row and picks the initial entry. With no error text
     * the first list entry is selected and parsed; with error text the host and port passed in are
     * shown again, selected if they are in the list and otherwise typed as free text.
     */
    private CCombo createHostPortCombo(Composite parent) {
          
        m_status_label = new CLabel(parent, SWT.H_SCROLL);
        m_status_label.setAlignment(SWT.RIGHT);
        m_status_label.setBackground(BMUI.color_white);
        m_status_label.setForeground(BMUI.color_critical);
        m_status_label.setFont(BMUI.font_arial7_bold);
        // The status line shows the error text from the constructor in the critical color; connect
        // later reuses it in black for progress text.
        m_status_label.setText(m_errorText);
        m_status_label.setLayout(new GridLayout());
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 3, 1);
        gd.widthHint = gd.minimumWidth = m_fieldWidth;
        m_status_label.setLayoutData(gd);
        
        m_hostPort_label = new CLabel(parent, SWT.NONE);
        m_hostPort_label.setLayout(new GridLayout());
        m_hostPort_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        m_hostPort_label.setBackground(BMUI.color_greySplash);
        m_hostPort_label.setForeground(BMUI.color_splash_dark_blue);
        m_hostPort_label.setText("Host:Port");
        
        m_hostPortComp = new Composite(parent, SWT.NONE);
        m_hostPortComp.setBackground(BMUI.color_greySplash);
        GridLayout gl = new GridLayout(2, false);
        gl.verticalSpacing = 0; gl.horizontalSpacing = 0; gl.marginWidth = 0; gl.marginHeight = 0;
        m_hostPortComp.setLayout(gl);
        m_hostPortComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1));

        m_hostPortCombo = new CCombo(m_hostPortComp, SWT.DROP_DOWN | SWT.BORDER);
        m_hostPortCombo.setBackground(BMUI.color_white);
        gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd.horizontalIndent  = 0;
        gd.widthHint = gd.minimumWidth = m_comboWidth;
        m_hostPortCombo.setLayoutData(gd);
        m_hostPortCombo.setData(HOSTPORT);
        m_hostPortCombo.setItems(getHostPortStringList());
        if(m_errorText == null || m_errorText.length() == 0) {
            // An empty list leaves the combo blank and keeps the host and port from the
            // constructor.
            if(m_hostPortList.size() > 0) {
                setHostAndPort(m_hostPortList.get(0));
                m_hostPortCombo.select(0);
            }
        } else {
            // Looks for an exact string match, so "srv:8080" in the list matches only when the
            // rebuilt host is "srv" and the port is 8080.
            int selIndex = getHostPortIndex(m_host + ":" + m_port);
            if(selIndex == -1) {
                m_hostPortCombo.setText(m_host + ":" + m_port);
            } else {
                m_hostPortCombo.select(selIndex);
            }
            
        }
        // Listeners are added after the initial selection, so that selection does not go through
        // modifyText; setHostAndPort was already called directly above when needed.
        m_hostPortCombo.addModifyListener(this);
        m_hostPortCombo.addKeyListener(this);
        this.m_guiElements.addDefaultTextContentMenu(m_hostPortCombo, true);
        
        m_delIcon = new Label(m_hostPortComp, SWT.NONE);
        m_delIcon.setImage(BMUI.IMAGE_DEL_SMALL);
        m_delIcon.setBackground(BMUI.color_greySplash);
        m_delIcon.setToolTipText("Remove Host from List");
        gd = new GridData(SWT.FILL, SWT.FILL, false, false);
        gd.horizontalIndent = 5;
        m_delIcon.setLayoutData(gd);
        // Removal fires on mouse release over the icon; press and double-click do nothing.
        m_delIcon.addMouseListener(new MouseListener() {

            @Override
            public void mouseUp(MouseEvent e) {
                removeHostFromCombo();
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

    /**
     * Returns the same list object passed to createContents, including any removals made in the
     * dialog.
     */
    public List<String> getHostPortList() {
        return m_hostPortList;
    }
    
    /**
     * Combo items are a snapshot of the list, so setItems must be called again after the list
     * changes.
     */
    private String[] getHostPortStringList() {
        return m_hostPortList.toArray(new String[0]);
    }

    private int getHostPortIndex(String hostPort) {
        return m_hostPortList.indexOf(hostPort);
    }
    
    private void createPasswordField(Composite comp) {
                        
        m_pwd_label = new CLabel(comp, SWT.NONE);
        m_pwd_label.setBackground(BMUI.color_greySplash);
        m_pwd_label.setForeground(BMUI.color_splash_dark_blue);
        m_pwd_label.setText("Password");
        m_pwd_label.setLayout(new GridLayout());
        m_pwd_label.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
        
        m_password_field = new Text(comp, SWT.BORDER);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, false, false, 2, 1);
        gd.widthHint = gd.minimumWidth = m_fieldWidth;
        m_password_field.setLayoutData(gd);
        m_password_field.setData(PASSWORD);
        // Masks input with '*'; the clear text is still kept in m_password through modifyText.
        m_password_field.setEchoChar('*');
        
        if(m_password != null) m_password_field.setText(m_password);
                
        this.m_guiElements.addDefaultTextContentMenu(m_password_field, true);
        m_password_field.addKeyListener(this);
        m_password_field.addModifyListener(this);
    }
     
    /**
     * Builds the twistie section of startup options. It starts expanded only when TLS is already
     * active, and each checkbox is followed by its label in a two-column grid. The checkboxes
     * start from the static BMUI flags and write back to them in widgetSelected.
     */
    private void createExtendedLoginSection(Composite comp) {

        m_extendedLoginSection = BMUI.getFormToolkit(Display.getCurrent()).
                createSection(comp, Section.SHORT_TITLE_BAR | Section.TWISTIE | (BMUI.m_activateTls ? Section.EXPANDED : Section.COMPACT));
                
        m_extendedLoginSection.setText("Extended Login");
        m_extendedLoginSection.setBackground(BMUI.color_greySplash);
        m_extendedLoginSection.setLayout(new GridLayout(1, false));
        m_extendedLoginSection.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        
        m_extendedLoginComp = BMUI.getFormToolkit(Display.getCurrent()).
                createComposite(m_extendedLoginSection, SWT.NONE);
        
        GridLayout gl = new GridLayout(2, false);
        gl.verticalSpacing = 0;
        m_extendedLoginComp.setLayout(gl);
        m_extendedLoginComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 3, 1));
        m_extendedLoginComp.setBackground(BMUI.color_greySplash);
        
        /*** Activate TLS ***/
        m_activateTls = new Button(m_extendedLoginComp, SWT.CHECK);
        m_activateTls.setBackground(BMUI.color_greySplash);
        m_activateTls.setData(ACIVATE_TSL_CHK);
        m_activateTls.addKeyListener(this);
        m_activateTls.addSelectionListener(this);
        m_activateTls.setSelection(BMUI.m_activateTls);
        
        m_label = new Label(m_extendedLoginComp, SWT.NONE);
        m_label.setText("Activate TLS");
        m_label.setBackground(BMUI.color_greySplash);
        
        /*** Clean Mode ***/
        m_cleanModeCheck = new Button(m_extendedLoginComp, SWT.CHECK);
        m_cleanModeCheck.setBackground(BMUI.color_greySplash);
        m_cleanModeCheck.setData(MAINTENANCE_MODE_CHK);
        m_cleanModeCheck.addKeyListener(this);
        m_cleanModeCheck.addSelectionListener(this);
        m_cleanModeCheck.setSelection(BMUI.m_cleaningMode);
        
        m_label = new Label(m_extendedLoginComp, SWT.NONE);
        m_label.setText("Maintenance Mode");
        m_label.setBackground(BMUI.color_greySplash);
        
        /*** Ignore Closed Indications ***/
        m_ignoreClosedIndi= new Button(m_extendedLoginComp, SWT.CHECK);
        m_ignoreClosedIndi.setBackground(BMUI.color_greySplash);
        m_ignoreClosedIndi.setData(IGNORE_CLOSED_CHK);
        m_ignoreClosedIndi.addKeyListener(this);
        m_ignoreClosedIndi.addSelectionListener(this);
        m_ignoreClosedIndi.setSelection(BMUI.m_ignoreClosedIndications);
        
        Label ignoreClosedLabel = new Label(m_extendedLoginComp, SWT.NONE);
        ignoreClosedLabel.setText("Ignore Closed Indications");
        ignoreClosedLabel.setBackground(BMUI.color_greySplash);
        
        /*** Ignore all Indications ***/
        m_ignoreAllIndi= new Button(m_extendedLoginComp, SWT.CHECK);
        m_ignoreAllIndi.setBackground(BMUI.color_greySplash);
        m_ignoreAllIndi.setData(IGNORE_ALL_CHK);
        m_ignoreAllIndi.addKeyListener(this);
        m_ignoreAllIndi.addSelectionListener(this);
        m_ignoreAllIndi.setSelection(BMUI.m_ignoreAllIndications);
        
        Label ignoreAllIndiLabel = new Label(m_extendedLoginComp, SWT.NONE);
        ignoreAllIndiLabel.setText("Ignore all Indications");
        ignoreAllIndiLabel.setBackground(BMUI.color_greySplash);
        
        // Maintenance mode disables both ignore options at startup, matching what widgetSelected
        // does when it is toggled.
        this.m_guiElements.enableField(m_ignoreAllIndi, !BMUI.m_cleaningMode);
        this.m_guiElements.enableField(m_ignoreClosedIndi, !BMUI.m_cleaningMode);
        
        // The composite only shows inside the section after it is registered as the section's
        // client.
        m_extendedLoginSection.setClient(m_extendedLoginComp);
    }
    
    private Button createLoginButton(Composite comp) {
        
        m_login_btn = new Button(comp, SWT.FLAT);
        m_login_btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        m_login_btn.setText(" Login ");
        m_login_btn.setData(BUTTON_LOGIN);
        m_login_btn.addSelectionListener(this);

        return m_login_btn;
    }

    private Button createCancelButton(Composite comp) {
                
        m_cancel_btn = new Button(comp, SWT.FLAT);
        m_cancel_btn.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        m_cancel_btn.setText(" Cancel ");
        m_cancel_btn.setData(BUTTON_CANCEL);
        m_cancel_btn.addSelectionListener(this);

        return m_cancel_btn;
    }
    
    /**
     * Removes the entry for the host and port currently parsed, by exact string match, so nothing
     * happens if the combo holds a value that is not in the list. An emptied list gets the default
     * localhost entry back so the combo is never left without items. The list is then saved with
     * its first entry as the selected host.
     */
    public void removeHostFromCombo() {
        String hostPort2Del = getHost() + ":" + getPort();
        if(m_hostPortList.contains(hostPort2Del)) {
            m_hostPortList.remove(hostPort2Del);
            if(m_hostPortList.isEmpty()) m_hostPortList.add(BMUI.localhost + ":" + BMUI.port);
            m_hostPortCombo.setItems(getHostPortStringList());
            m_hostPortCombo.select(0);
            Application.saveHostPortList(m_hostPortList, m_hostPortList.get(0));
            m_hostPortCombo.select(0);
        }
    }
    
    /**
     * Lets the mouse drag the shell by the given composite. The press point is kept in composite
     * coordinates, and on each move the cursor is mapped to display coordinates and the press
     * offset is subtracted. For example, pressing at (100,50) and moving to display point
     * (800,400) puts the shell at (700,350).
     */
    public void addDragListener(Composite composite, final Shell shell) {
        Listener l = new Listener() {
          Point origin;
          public void handleEvent(Event e) {
            switch (e.type) {
            case SWT.MouseDown :
              origin = new Point(e.x, e.y);
              break;
            case SWT.MouseUp :
              // Clearing the origin on release stops plain mouse moves from dragging the shell.
              origin = null;
              break;
            case SWT.MouseMove :
              if (origin != null) {
                Point p = m_display.map(shell, null, e.x, e.y);
                shell.setLocation(p.x - origin.x, p.y - origin.y);
              }
              break;
            default:
                break;
            }
          }
        };
        composite.addListener(SWT.MouseDown, l);
        composite.addListener(SWT.MouseUp, l);
        composite.addListener(SWT.MouseMove, l);        
    }

    @Override
    public void modifyText(ModifyEvent e) {
        String fieldName = "";
        Object obj = e.getSource();
        if(obj instanceof Text) {
            Text field = (Text)obj;
            fieldName = (String)field.getData();            
            if(fieldName.equals(USERNAME)) {
                m_username = m_username_field.getText().trim().toLowerCase();
            } else if(fieldName.equals(PASSWORD)) {
                m_password = m_password_field.getText().trim();
            }                           
         } else if(obj instanceof CCombo) {
            CCombo combo = (CCombo)obj;
            fieldName = (String)combo.getData();
            if(fieldName.equals(HOSTPORT)) {
                setHostAndPort(m_hostPortCombo.getText().trim());
            }
        }
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
       
        if(e.getSource() instanceof Button) {
            Button b = (Button)e .getSource();
            String buttonName = (String)b.getData();
            if(buttonName.equals(ACIVATE_TSL_CHK)) {
                BMUI.m_activateTls = b.getSelection();
            } else if(buttonName.equals(MAINTENANCE_MODE_CHK)) {
                BMUI.m_cleaningMode = b.getSelection();
                // Maintenance mode only enables or disables the ignore checkboxes; their checked
                // state and flags are kept.
                this.m_guiElements.enableField(m_ignoreAllIndi, !BMUI.m_cleaningMode);
                this.m_guiElements.enableField(m_ignoreClosedIndi, !BMUI.m_cleaningMode);
            } else if(buttonName.equals(IGNORE_CLOSED_CHK)) {
                BMUI.m_ignoreClosedIndications = b.getSelection();
                if(BMUI.m_ignoreClosedIndications) {
                    m_ignoreAllIndi.setSelection(false);
                    BMUI.m_ignoreAllIndications = false;
                }
            } else if(buttonName.equals(IGNORE_ALL_CHK)) {
                BMUI.m_ignoreAllIndications = b.getSelection();
                if(BMUI.m_ignoreAllIndications) {
                    m_ignoreClosedIndi.setSelection(false);
                    BMUI.m_ignoreClosedIndications = false;
                }
            } else if(buttonName.equals(BUTTON_CANCEL)) {
                // Only records the request; the exception is thrown from the event loop in
                // createContents once this handler returns.
                m_cancel = true;
            } else if(buttonName.equals(BUTTON_LOGIN)) {
                connect();
            }
        }
    }
    
    /**
     * Called from the Login button and from Enter in any field or checkbox. It parses the combo
     * text once more in case it changed without a modify event, shows "connecting ..." and blocks
     * the UI thread for 400 ms.
     */
    public void connect() {
        setHostAndPort(m_hostPortCombo.getText().trim());
        m_status_label.setText("connecting ...");
        m_status_label.setFont(BMUI.font_arial7_bold);
        m_status_label.setForeground(BMUI.color_black);
        // update() paints the label at once; otherwise the blocking sleep would run before the new
        // text is drawn.
        m_status_label.update();
        m_login_btn.setEnabled(false);
        try {
            Thread.sleep(400);
        } catch (InterruptedException ex) {}
 
        // Must be set before close: closing fires shellClosed, which exits the process unless this
        // flag is true.
        m_doConnect = true;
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
     * Parses a host:port string into m_host and m_port. A bracketed address such as "[::1]:8080"
     * keeps its brackets as host and gives port 8080, and "[::1]" alone gets BM.CLIENT_PORT. Other
     * text is split on colons: "srv:80" gives srv and 80, "srv" and "srv:" give srv with
     * BM.CLIENT_PORT, and "a:b:c" sets host a and keeps the old port.
     */
    public void setHostAndPort(String hostPort) {
        
        Pattern p = Pattern.compile("(\\[[a-fA-F0-9\\.\\:]+\\]):*(\\d*)");
        Matcher m = p.matcher(hostPort);
        
        if(m.matches()) {
            
            this.m_host = m.group(1);
            if(m.group(2) == null || m.group(2).length() == 0) {
                this.m_port = BM.CLIENT_PORT;
            } else {
                try {
                    // Digits that overflow an int, such as "[::1]:99999999999", throw here; the
                    // port then stays unchanged and the combo text is reset to the host with the
                    // client port.
                    m_port = Integer.parseInt(m.group(2));
                } catch (NumberFormatException e) {                    
                    m_hostPortCombo.setText(m_host + ":" + BM.CLIENT_PORT);
                }
            }
            
        } else {
        
            String[] hp = hostPort.split("\\Q:\\E");
            // An input of only colons splits into an empty array, so neither host nor port
            // changes.
            if(hp.length > 0) {
                this.m_host = hp[0];
                if(hp.length == 2) {
                    try {
                        this.m_port = Integer.parseInt(hp[1]);
                    } catch (NumberFormatException e) {                    
                        // A non-numeric port such as "srv:abc" keeps the previous port and
                        // rewrites the combo text to the new host with that port.
                        m_hostPortCombo.setText(m_host + ":" + m_port);
                    }
                } else if (hp.length == 1) {
                    this.m_port = BM.CLIENT_PORT;                    
                }
            }
        }        
    }

    @Override
    public void keyReleased(KeyEvent e) {
    
        if(e.character == SWT.CR || e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR){
            connect();      
        }    
    }

    @Override
    public void keyPressed(KeyEvent e) {
    }
}
