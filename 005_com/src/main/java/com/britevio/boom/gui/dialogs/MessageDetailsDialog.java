/*
 * Shows one event (SEvent) in its own top-level window. The window has a row of action buttons,
 * then a scrollable grid of the event's fields, custom attributes, advice text with clickable
 * URLs, annotations loaded on demand and scheduled notifications. The constructor builds it all
 * through createContents, which adds the button row and then createDialogArea inside a
 * ScrolledComposite; each collapsible section re-measures that composite when it opens or closes.
 * The class is its own listener for shell, button and link events: buttons are told apart by the
 * name stored as their data, and links open a browser. It registers with the repository's event
 * provider, so an update for the same event rebuilds the content in a UI job and a set update
 * containing it closes the window; open, shellClosed and cleanAll keep ManageDialogAction's dialog
 * list in step.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventStorageOutage;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.ITableBrowserProvider;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.PolicyView;
import com.britevio.boom.gui.views.actions.AcknowledgeAction;
import com.britevio.boom.gui.views.actions.AddIndicationConditionAction;
import com.britevio.boom.gui.views.actions.AgentRemoteAction;
import com.britevio.boom.gui.views.actions.AgentRemoteActionOnSelected;
import com.britevio.boom.gui.views.actions.ArchiveMessagesAction;
import com.britevio.boom.gui.views.actions.ManageDialogAction;
import com.britevio.boom.gui.views.actions.OpenBrowserAction;
import com.britevio.boom.gui.views.actions.PushIndi2NotiAction;
import com.britevio.boom.gui.views.actions.ReopenMessagesAction;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.SupportedVariablesS;
import com.britevio.shared.UserRight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.Section;

public class MessageDetailsDialog implements ShellListener, SelectionListener, ModifyListener, Listener, ISEventUpdateListener {
	private final static String ADD_ANNOTATION_ACTION ="Add Annotation";
	private final static String LOAD_ANNOTATIONS_ACTION ="Reload Annotations";
	/**
	 * The event on display; update replaces it when a newer copy with the same ID arrives, and the
	 * rebuilt widgets and recreated actions then read the new value.
	 */
	public SEvent m_se=null;
	private String  m_autoClosed_ID=null;
	private GUIDisplayElements m_guiElements=null;; 
	private Shell m_shell;
	public Text m_opAction_text;
	public static String EXECUTE_ACTION= "execute_action";
	public static String RELOAD_ADVICE_ACTION = "Reload Advice";
	private Control dialogArea ;
	/**
	 * Height of the dialog area taken the first time annotations are loaded or added; zero means
	 * not yet recorded, and later clicks leave it unchanged.
	 */
	private int origDialogSize =0;
	private ScrolledComposite scrolledComponent;
	private Text m_newAnnot;
	private Button m_addAnnotationButton;
	private Composite m_annotationArea = null;
	private Button loadButton;
	private Composite m_sectionClient = null;
	private StyledText m_advice_field=null;
	/**
	 * Parallel arrays built by lookupURLs: offsets[i] is where the URL of link controls[i] starts
	 * in the advice text, and the paint listener matches a painted style's start against them.
	 */
	int offsets[]; 
	Control controls[];
	/**
	 * Extra pixels added to the reserved glyph box in addControl and to the x position in the
	 * paint listener.
	 */
	int MARGIN = 1;
	/**
	 * Matches a scheme of http, ftp or sftp, any run of 's' letters, '://', then non-whitespace
	 * ending in a character that is neither whitespace nor a dot, so a URL closing a sentence
	 * leaves its final period out.
	 */
	private static Pattern m_urlPattern = Pattern.compile("((?:http|ftp|sftp)[s]*://[^\\s]+[^\\s.])");
	private ITableBrowserProvider m_eventStorage = null;
	
	private Button m_closeIndi_btn = null;
	private Button m_reopenIndi_btn= null;
	private Button m_addCondition_btn= null;
	private Button m_sendAsNotification_btn= null;
	private Button m_runActionOnSelected_btn= null;
	private Button m_archiveIndi_btn=null;
	
	private AcknowledgeAction  m_action_closeIndi= null;
	private ReopenMessagesAction m_action_reopenIndi= null;
	private AddIndicationConditionAction m_action_addIndiCond= null;
	private PushIndi2NotiAction m_action_pusIndi2Notification =  null;
	private  AgentRemoteActionOnSelected m_action_runOnSelected= null;
	private ArchiveMessagesAction m_action_archiveMsg= null;;
	
	
	/**
	 * Names stored as the data of the toolbar buttons; widgetSelected compares a clicked button's
	 * data with these to pick the action.
	 */
	private static String BTN_CLOSE_INDI = "BTN_CLOSE_INDI";
	private static String BTN_REOPEN = "BTN_REOPEN";
	private static String BTN_ADD_COND = "BTN_ADD_COND";
	private static String BTN_PUSH_INDI2NOTIFICATIOM = "BTN_PUSH_INDI2NOTIFICATIOM";
	private static String BTN_RUN_ON_SELECTED = "BTN_RUN_ON_SELECTED";
	private static String BTN_ARCHIVE_INDI = "BTN_ARCHIVE_INDI";
	/**
	 * Set while update schedules a rebuild; compareAndSet lets only one caller at a time schedule,
	 * and the finally block clears it as soon as scheduling returns, not when the job runs.
	 */
	private AtomicBoolean m_refreshRunning  = new AtomicBoolean(false);
	
	
	/**
	 * Field order matters: m_eventStorage must be set before createContents because
	 * createButtonSection asks isOutage, m_se before setTitles, and m_guiElements exists only
	 * after createContents, so the shell is placed on the active monitor afterwards. Registering
	 * for event updates comes last, once every widget that update rebuilds is in place.
	 */
	public MessageDetailsDialog(Shell parentShell, SEvent se, ITableBrowserProvider es ) {
		
		m_eventStorage = es;
		m_shell = new Shell(Display.getCurrent(), 1265);
		m_se = se;
		setTitles();
		m_shell.addShellListener(this);
		// The shell keeps the scrolled composite returned by createContents as its data.
		m_shell.setData(createContents(m_shell));
		
		m_guiElements.openShellInActiveMonitor (m_shell);
		
		Repository.getEventProvider().registerSEventUpdateLitener(this);
	}

	/**
	 * Lays out a one-column grid with no spacing or margins: the button row and line from
	 * createButtonSection on top, then a scrolled composite that takes the remaining space.
	 * Setting the minimum size to the dialog area's preferred size makes scroll bars appear once
	 * the shell is smaller than its content.
	 */
	protected Control createContents(Composite parent) {				
		m_guiElements = new GUIDisplayElements(); 		
		GridLayout gl= new GridLayout (1,false);
		gl.verticalSpacing=0;
		gl.marginWidth=0;
		gl.marginHeight=0;
		parent.setLayout(gl);		
		
		createButtonSection(parent);
		
		scrolledComponent = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
		scrolledComponent.setAlwaysShowScrollBars(false);
		
		scrolledComponent.setExpandHorizontal(true);
		scrolledComponent.setExpandVertical(true);
		
		scrolledComponent.setLayout(new GridLayout(1, false));
		scrolledComponent.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true ) );
		
		dialogArea = createDialogArea(scrolledComponent);
		scrolledComponent.setContent(dialogArea);
		
		
		scrolledComponent.setMinSize(dialogArea.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
		
		return scrolledComponent;	
	}
	
	/**
	 * Uses the severity icon and the first 100 characters of the event text; '...' is always
	 * appended and newlines become spaces, so the text "Disk full\non /var" gives the title " Disk
	 * full on /var...".
	 */
	public void setTitles(){
		m_shell.setImage(BMUI.getIcon(m_se.getSeverityInt()));
				
		String title = " " + m_se.getText().substring(0, Math.min(100, m_se.getText().length())) + "...";
		m_shell.setText(title.replace('\n', ' '));
	}
	
	public String getTitle(){
		return m_shell.getText();
	}
	
	/**
	 * Brings an already open dialog to the front and restores it if minimized; does nothing when
	 * the shell field is null.
	 */
	public void activate(){
		if (m_shell!=null){
			m_shell.setActive();
			if (m_shell.getMinimized()){
				m_shell.setMinimized(false);
			}	
		}		
	}
	 
	/**
	 * True only when a storage provider was given and its getType() returns 1; the result is
	 * passed to the close, reopen and archive actions each time they are built.
	 */
	private boolean isOutage(){
		if (m_eventStorage != null  && m_eventStorage.getType() == 1 ){
			return true;
		}		
		return false;
	}
		
	/**
	 * Builds the six-column grid of event fields and is called again by update after the old
	 * children are disposed, so it must only read m_se and create new widgets. Rows come in a
	 * fixed order: severity and owner, UUID and metric checkboxes, host and group fields, extra
	 * SEventFwd fields, object, key, mask and actions, message text, source, times and state, then
	 * the custom attribute, advice, annotation and notification sections.
	 */
	protected Control createDialogArea(Composite scrolledComposite){
		
		Label label = null;
		Font font_bold = BMUI.font_arial8_bold;
		Font font_normal = BMUI.font_arial8;
		Composite composite = new Composite(scrolledComposite, SWT.NONE);
		GridLayout gridLayout = new GridLayout(6, false);
		gridLayout.marginRight = 12;
		gridLayout.marginLeft = 12;		
		
		gridLayout.marginBottom = 0;
		gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = 10;
		composite.setLayout(gridLayout);
		
		
		
		// Negative severity codes are shifted up by 6 before picking the background colour, so -1
		// selects the colour for 5; non-negative codes pass through unchanged.
		int severityInt = m_se.getSeverityInt();
		if (severityInt < 0) {
			severityInt += 6;
		}	
		
		if (m_se instanceof SEventFwd ){
			SEventFwd sef= (SEventFwd) m_se;
			String user="";
			String date="";
			// getT5 is split on newlines: the first line is shown as the owner and the second,
			// parsed as milliseconds, is formatted as a date. If the second line is missing or not
			// a number the catch leaves date empty, so only the user appears; otherwise the cell
			// reads the user followed by the date in parentheses.
			if ( sef.getT5()!=null && sef.getT5().length()>0 ){
				String arr[] = sef.getT5().split("\n");
				user =arr[0];				 
				try{
					date = BMUI.m_sdf.format(new Date( Long.parseLong(arr[1])));
				}catch(Throwable t){
				}
			}
			String res = user; 
			if (date.length()>0){
				 res += " (" + date + ')';
			}
			
			Label sev = m_guiElements.addTextField(composite, "Severity: ", m_se.getSeverity(), 2, 1,
					12, 0, font_normal);
			sev.setBackground(BMUI.getColor(severityInt));
			m_guiElements.addTextReadOnly(composite, "Owned By: ", res, 2, 1,0, 0, null, font_normal);	
		}else{
			// Without owner information the severity cell spans five columns instead of two,
			// taking the place of the owner cell.
			Label sev = m_guiElements.addTextField(composite, "Severity: ", m_se.getSeverity(), 5, 1,
					12, 0, font_normal);
			sev.setBackground(BMUI.getColor(severityInt));			
		}
		
		
		m_guiElements.addTextReadOnly(composite, "UUID: ", m_se.getID(), 2, 1,0, 0, null, font_normal);		
		// An empty text field sits between the UUID and the metric checkboxes.
		m_guiElements.addTextField(composite, null, "", 1, 1,1, 0, null);
		
		Composite compCheckbox= new Composite(composite, SWT.NONE);
		gridLayout = new GridLayout(4, false);
		gridLayout.horizontalSpacing = 10;
		compCheckbox.setLayout(gridLayout);
		GridData gdData = new GridData ( GridData.HORIZONTAL_ALIGN_FILL);
		gdData.horizontalSpan = 2;
		gdData.horizontalAlignment = SWT.LEFT;
		compCheckbox.setLayoutData(gdData);
		
		// Each metric flag is drawn as a checked or unchecked combo image followed by its caption;
		// a value of 1 from getTypeK or getTypeA counts as checked.
		Label image_checkbox = new Label(compCheckbox,1 );
		image_checkbox.setImage(m_se.getTypeK()==1?BMUI.IMAGE_COMBO_CHECKED:BMUI.IMAGE_COMBO_UNCHECKED);		
		label = m_guiElements.addTextField(compCheckbox, null, "KPI Metric", 1, 1, 1, 0, null);
		
		
		image_checkbox = new Label(compCheckbox,1 );
		image_checkbox.setImage(m_se.getTypeA()==1?BMUI.IMAGE_COMBO_CHECKED:BMUI.IMAGE_COMBO_UNCHECKED);
		
		
		
		label = m_guiElements.addTextField(compCheckbox, null, "Availability Metric", 1, 1, 1, 0, null);
		
		
		m_guiElements.addTextReadOnly(composite, "Host: ", m_se.getNode(), 2, 1,0, 0, null, font_bold);
		m_guiElements.addTextReadOnly(composite, "Application: ", m_se.getApplication(), 2, 1,0, 0, null, font_bold);
		m_guiElements.addTextReadOnly(composite, "AGENT Host: ", m_se.getAgentNode(), 2, 1,0, 0, null, font_normal);
		m_guiElements.addTextReadOnly(composite, "Group: ", m_se.getGroup(), 2, 1,0, 0, null, font_bold);
		
		
		if ( m_se instanceof SEventFwd){
			SEventFwd sef= (SEventFwd) m_se;			
			m_guiElements.addTextReadOnly(composite, "Agent ID: ", sef.getT1(), 2, 1,0, 0, null, font_normal);
			m_guiElements.addTextReadOnly(composite, "Slave Server: ", sef.getSrv(), 2, 1,0, 0, null, font_normal);			
			// The maintenance policy ID is shown only when the storage's event provider is an
			// EventStorageOutage; the empty label after it pads the rest of that row with a
			// three-column span.
			if (m_eventStorage!=null && m_eventStorage.getEventProvider() instanceof EventStorageOutage ){	
				String outage_policy_id= sef.getT8() ;				
				m_guiElements.addTextReadOnly(composite, "Maintenance Policy ID: ", outage_policy_id, 2, 1,0, 0, null, font_normal);				
				Label ll  =new Label (composite,0);
				GridData gdData2 = new GridData ( GridData.HORIZONTAL_ALIGN_FILL);
				gdData2.horizontalSpan = 3;
				gdData2.horizontalAlignment = SWT.LEFT;
				ll.setLayoutData(gdData2);				
			}			
		}
		
		m_guiElements.addTextReadOnly(composite, "Object: ", m_se.getObject(), 5, 1,0, 0, null, font_bold);
		m_guiElements.addTextReadOnly(composite, "Key: ", m_se.getKeyConfigured(), 5, 1,0, 0, null, font_bold);
		m_guiElements.addTextReadOnly(composite, "Close Mask: ", m_se.getCloseMask(), 5, 1,0, 0, null, font_bold);
		m_guiElements.addTextReadOnly(composite, "Auto Action: ", m_se.getAutoAction(), 2, 1,0, 0, null, font_normal);
		// The auto action node is cut at its first '|', so "hostA|more" shows as "hostA"; a value
		// with no '|' is shown whole.
		String aahost = m_se.getAutoActionNode();
		int chp = aahost.indexOf('|');
		if ( chp != -1) {
			aahost = aahost.substring(0, chp);
		}
		m_guiElements.addTextReadOnly(composite, "AA Host: ", aahost, 2, 1,0, 0, null, font_normal);
		
		
		
		// Only SEventFwd events carry a duplicate trigger; for others it stays 0 and the extra row
		// is skipped. When shown, a blank label takes one cell and the message spans the other
		// five.
		int startAAonDupl=0;
		if ( m_se instanceof SEventFwd ){
			SEventFwd sef= (SEventFwd) m_se;
			startAAonDupl = sef.getAA_DuplicateTrigger() ;
		}
		
		if ( startAAonDupl >0 ){
			new Label(composite,SWT.NONE);
			Label ll  =new Label (composite,0);			
			ll.setText ("Auto Action starts on duplicate: " + startAAonDupl);			
			GridData gdData2 = new GridData ( GridData.HORIZONTAL_ALIGN_FILL);
			gdData2.horizontalSpan = 5;
			gdData2.horizontalAlignment = SWT.LEFT;
			ll.setLayoutData(gdData2);				
		}
		
		
		String opAction = m_se.getOpAction().trim();
		m_guiElements.addTextReadOnly(composite, "Operator Action: ", opAction, 4, 1,0, 0, null, font_normal);
				
		// Execute is disabled when the event has no operator action or the user's remote action
		// right is below OWNER; widgetSelected handles it under EXECUTE_ACTION.
		Button button= m_guiElements.addButton(composite, EXECUTE_ACTION, " Execute ", true, 70, 20, 0, this);
		
		if (opAction==null || opAction.length()==0 || Repository.getInstance().getRights(UserRight.RIGHT_REMOTEACTIONS)< UserRight.OWNER){
			m_guiElements.enableField (button, false) ;
		}
		
		
		// The message text is read-only with a white background and grabs extra vertical space, so
		// it grows with the shell; it takes focus so the dialog opens on it.
		Text messageText= m_guiElements.addInputFieldMultiLineNoWrap(composite, "p5_msg_text", "Text: ", m_se.getText(), 5, 1,80, 120, 0, 0, null);		
		
		messageText.setEditable(false);
		
		messageText.setBackground(BMUI.color_white);		
		
		
		GridData gd = (GridData) messageText.getLayoutData();
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
				
		messageText.setFocus();
		
		
		label = m_guiElements.addTextField(composite, null, "Source: ", 1, 1,5, 0, font_normal);		
		
		
		// The source icon depends on the source prefix: "Monitor" or "Message" gets an icon label
		// whose double click opens the policy when the user's policy right is at least GUEST.
		// Without an icon the source text spans two columns to fill the cell the icon would use.
		Image icon = null;
		label = null;
		if (m_se.getSource().startsWith("Monitor")){
			icon = BMUI.IMAGE_MON;
			label = new Label(composite,1 );
		}		
		else if (m_se.getSource().startsWith("Message")){
			icon = BMUI.IMAGE_MSG;
			label = new Label(composite,1 );
		}		
		if ( label != null){
			label.setImage(icon);	
			label.setData (m_se.getSource() );
			label.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseDoubleClick(MouseEvent e) {
					if (Repository.getInstance().getRights(UserRight.RIGHT_POLICIES) < UserRight.GUEST ){
						return;
					}
					
					PolicyView.displayPolicyEXT ( m_se);				
				}
			});					
			
			m_guiElements.addTextReadOnly(composite, null, m_se.getSource(), 1, 1,0, 0, null, font_normal);			
		}else {
			m_guiElements.addTextReadOnly(composite, null, m_se.getSource(), 2, 1,0, 0, null, font_normal);
		}
		
				
		String agentFirstTime = BMUI.m_sdf.format(new Date(m_se.getFirstTime()));
		m_guiElements.addTextReadOnly(composite, "First submit: ", agentFirstTime, 2, 1,0, 0, null, font_bold);
		
		String state= "Unknown";
		// Maps the one-character state code to text; any other code shows "Unknown".
		switch ( m_se.getState()) {
		case 'O':
			state = "Closed By Operator";
			break;
		case 'A':
			state = "Auto Closed Message";
			break;
		case '-':
			state = "Active";
			break;			
		case 'D':
			state = "Archived";
			break;

		default:
			break;
		}
		
		m_guiElements.addTextReadOnly(composite, "State: ", state, 2, 1,0, 0, null, font_bold);
		
		String agentTime = BMUI.m_sdf.format( new Date(m_se.getTime()));
		m_guiElements.addTextReadOnly(composite, "Last duplicate: ", agentTime, 2, 1,0, 0, null, font_bold);
		
		
		// More than 10 duplicates switches the count to bold; exactly 10 stays normal.
		Label dup = m_guiElements.addTextField(composite, "Duplicates: ",  m_se.getDuplicates()+"", 2, 1,5, 0, font_normal);
		if ( m_se.getDuplicates() > 10 ){
			dup.setFont(font_bold);
		}
		
		String srvTime = BMUI.m_sdf.format(new Date(m_se.getSTime()));
		m_guiElements.addTextReadOnly(composite, "Server received: ", srvTime, 2, 1,0, 0, null, font_normal);

		// Monitor events also show their value; the end value and finish time rows follow only
		// when getTFA is positive.
		if (m_se.getSource().startsWith("Monitor")){
			Label value = m_guiElements.addTextField(composite, "Value: ",  m_se.getValue()+"", 5, 1,5, 0, font_normal);
			value.setFont(font_bold);
			if (m_se instanceof SEventFwd ){			  
				  SEventFwd sef= (SEventFwd) m_se;

				  if ( sef.getTFA() > 0 ){ // alert finished
					  Label valueFA = m_guiElements.addTextField(composite, "End value: ",  sef.getVFA()+"", 2, 1,5, 0, font_normal);
					  valueFA.setFont(font_bold);
					  
					  String srvTimeFA = BMUI.m_sdf.format(new Date( sef.getTFA()));
					  m_guiElements.addTextReadOnly(composite, "Alert finished: ", srvTimeFA, 2, 1,0, 0, null, font_normal);				  
				  }				  
			}
		}		
		
		
		if ( m_se instanceof SEventFwd ){
			SEventFwd sef= (SEventFwd) m_se;
			
			// A non-empty getT3 is shown as a link whose href and text are both that value; its
			// selection event goes to handleEvent, which opens it in a browser.
			if ( sef.getT3()!=null && sef.getT3().length()>0){
				Label ii =new Label (composite,0);
				ii.setText ("Instruction: "	);
				Link link = new Link(composite, SWT.NONE);			
				link.setText("<a href=\"" + sef.getT3() + "\">" + sef.getT3() + "</a>");
				link.setBackground(BMUI.color_grey);
				link.addListener( SWT.Selection, this);				
				link.pack();
				GridData gdLabel = new GridData();
				gdLabel.horizontalSpan = 5;
				link.setLayoutData(gdLabel);				
			}
		}
		
		// The sections follow the fields in this order, each one spanning all six columns.
		customAttributeSection(composite);
		helpSection(composite);
		createAnnotationArea(composite);		
		createNotificationSection(composite);
		return composite;
	}
	
	
	/**
	 * Looks up keys CA1 to CA15 in the event's custom attribute map and adds a label plus
	 * multi-line field for each one present; absent keys are skipped and only found ones count
	 * toward the title. Values split at the first '=': "owner=ops=team" gives name "owner" and
	 * value "ops=team", and a string without '=' becomes the name with an empty value.
	 * Non-SEventFwd events get no section.
	 */
	private void customAttributeSection ( Composite composite ){

		if ( m_se instanceof SEventFwd ){
			SEventFwd sef= (SEventFwd) m_se;
			
			Section section = BMUI.getFormToolkit(Display.getCurrent()).createSection(composite, 514) ;
						
			section.setLayoutData( new GridData(SWT.FILL, SWT.TOP, true, false, 6, 1));
						
			Composite sectionClient = BMUI.getFormToolkit(Display.getCurrent()).createComposite(section, SWT.WRAP);
			GridLayout gdLayout=   new GridLayout(3,false);
			gdLayout.horizontalSpacing=2;			
			sectionClient.setLayout(gdLayout);
			int countAttr=0;
			for ( int i=0; i< 15; i++ ){
				String CAName = "CA" + (i+1);
				String str = sef.m_CustomAttributes.get(CAName);
				if ( str != null ){ // CA found					
					String name;
					String value;
					int indexOf_EQ = str.indexOf('=');
					if ( indexOf_EQ  != -1 ){ // separator found
						name = str.substring(0, indexOf_EQ);
						value = str.substring(indexOf_EQ +1);
					}else{
						name = str;
						value ="";
					}
					Label nl =new  Label(sectionClient, SWT.NONE);
					nl.setText("(" + CAName + ") " + name ); 
					
					m_guiElements.addInputFieldMultiLine(sectionClient, CAName , "", value, 1, 1, 45, 120, 0, 0, null);
					countAttr++;
				}
								
			}
			section.setText("Custom Attributes (" + countAttr + ")" );
			
			section.setClient(sectionClient);
			// Expanding or collapsing changes the section's height, so the scrolled composite is
			// relaid out and its minimum size recomputed from the dialog area; otherwise the
			// scroll range would keep the old size.
			section.addExpansionListener (new IExpansionListener() {
				public void expansionStateChanged(ExpansionEvent e) {
					// resize the scrolled component
					scrolledComponent.layout(true);
					
					scrolledComponent.setMinSize(dialogArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));
					
					m_shell.layout(true, true); 
				}
				public void expansionStateChanging(ExpansionEvent e) {}
			});
			
		}
	}
	
	/**
	 * The title gets a '+' when the repository holds non-empty help for the event's instruction
	 * ID. The advice text goes through SupportedVariablesS.prepareString with the event and, if
	 * not null, is shown in a read-only StyledText whose URLs become embedded links through
	 * lookupURLs. The reload button is handled under RELOAD_ADVICE_ACTION.
	 */
	private void helpSection (Composite  composite){
		String helpText =Repository.getInstance().getHelp(m_se.getInstructionID());
		Section section = BMUI.getFormToolkit(Display.getCurrent()).createSection(composite, 514) ;
		
		if ( helpText != null && helpText.length() >0 ){
			section.setText("Advice +");
		}else{
			section.setText("Advice");
		}		
		section.setLayoutData( new GridData(SWT.FILL, SWT.TOP, true, false, 6, 1));
		
		m_sectionClient = BMUI.getFormToolkit(Display.getCurrent()).createComposite(section, SWT.WRAP);
		GridLayout gdLayout=   new GridLayout(1,false);			
		m_sectionClient.setLayout(gdLayout);
		Button reload = m_guiElements.addButton(m_sectionClient, RELOAD_ADVICE_ACTION, " Reload Advice ", true, 100, 20, 5, this);
		reload.setImage( BMUI.IMAGE_REFRESH);
		m_advice_field = new StyledText (m_sectionClient, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.H_SCROLL |SWT.BORDER );
		m_advice_field.setEditable(false);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1 );
		gd.widthHint = 100;
		gd.heightHint = 100;
		m_advice_field.setLayoutData(gd);
		
		
		
		String advice = SupportedVariablesS.prepareString( m_se, Repository.getInstance().getHelp(m_se.getInstructionID()));
			
		if ( advice != null ){
			m_advice_field.setText (advice);	
			lookupURLs (advice);	
		}
		section.setClient(m_sectionClient);
		// Same re-measuring as the custom attribute section when the advice section opens or
		// closes.
		section.addExpansionListener (new IExpansionListener() {
			public void expansionStateChanged(ExpansionEvent e) {
				// resize the scrolled component
				scrolledComponent.layout(true);
				
				scrolledComponent.setMinSize(dialogArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				
				m_shell.layout(true, true); 
			}
			public void expansionStateChanging(ExpansionEvent e) {}
		});
	}
	
	/**
	 * Shown only for SEventFwd events with a non-empty getT6; the field holds the text
	 * EventStorageUtils.getText returns for this event with the argument 32.
	 */
	private void createNotificationSection(Composite composite) {
		if ( m_se instanceof SEventFwd ){
			SEventFwd sef= (SEventFwd) m_se;

			String t6 = sef.getT6();
			if ( t6 != null && t6.length()>0 ){
				Section section = BMUI.getFormToolkit(Display.getCurrent()).createSection(composite, 514) ;
				section.setText("Notifications");
				section.setLayoutData( new GridData(SWT.FILL, SWT.TOP, true, false, 6, 1));
				Composite sectionClient = BMUI.getFormToolkit(Display.getCurrent()).createComposite(section, SWT.WRAP);
				GridLayout gdLayout=   new GridLayout(2,false);
				gdLayout.horizontalSpacing=2;
				sectionClient.setLayout(gdLayout);								
				m_guiElements.addMultiLineFieldReadOnlyWrap(sectionClient, "NOTIFICATIONS", "Scheduled: ", EventStorageUtils.getText(sef,32), 1, 1, 100, 100, 1, 1);				

				section.setClient(sectionClient);
				// Re-measures the scrolled area on expand or collapse, as the other sections do.
				section.addExpansionListener (new IExpansionListener() {
					public void expansionStateChanged(ExpansionEvent e) {
						// resize the scrolled component
						scrolledComponent.layout(true);
						
						scrolledComponent.setMinSize(dialogArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));
						
						m_shell.layout(true, true); 
					}
					public void expansionStateChanging(ExpansionEvent e) {}
				});								
			}						
		}
	}		
	
	/**
	 * Builds each action before its button, because a button's initial enabled state is its
	 * action's isEnabled; the close, reopen and archive actions also receive the isOutage flag.
	 * The grid gets a sixth column only when the add-condition action is enabled, since only then
	 * is its button created. Below the buttons a full-width dark grey label sits in its own
	 * composite.
	 */
	private void createButtonSection(Composite composite){
		ISharedImages sharedImages = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getWorkbench().getSharedImages();
		
		m_action_closeIndi = new AcknowledgeAction ( m_se, isOutage());
		m_action_reopenIndi= new ReopenMessagesAction(m_se, isOutage());
		m_action_addIndiCond = new AddIndicationConditionAction (m_se);		
		m_action_pusIndi2Notification =  new PushIndi2NotiAction(m_shell, m_se);
		m_action_runOnSelected= new AgentRemoteActionOnSelected (m_shell, m_se);
		m_action_archiveMsg= new ArchiveMessagesAction(  m_se, isOutage());;
		
		int numCols = 5;
		
		if (m_action_addIndiCond.isEnabled())
		{
			numCols=6;
		}
		
		Composite comp = new Composite(composite, SWT.NONE);
		GridLayout  gl = new GridLayout( numCols, false);
		gl.marginWidth = 10;
		gl.marginHeight = 10;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.LEFT, SWT.FILL, false, false));		
		
		Composite compLine = new Composite(composite, SWT.NONE);		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		compLine.setLayout(gridLayout);
		compLine.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		
		Label line = new Label(compLine, 259);
		line.setForeground(BMUI.color_darkGrey2);
		line.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 1, 1));
	
			
				
		if (m_action_addIndiCond.isEnabled())
		{
			m_addCondition_btn=m_guiElements.addButton(comp, BTN_ADD_COND, "Add Condition", true, 90, 20, 0, this);
			m_addCondition_btn.setImage( sharedImages.getImage("IMG_OBJ_ADD"));			
		}		
		m_sendAsNotification_btn=m_guiElements.addButton(comp, BTN_PUSH_INDI2NOTIFICATIOM, "Send as Notification",m_action_pusIndi2Notification.isEnabled(), 90, 20, 0, this);		
		m_sendAsNotification_btn.setImage(BMUI.IMAGE_NOTIFICATION_16x16);
		
		m_runActionOnSelected_btn=m_guiElements.addButton(comp, BTN_RUN_ON_SELECTED, "Run Action",m_action_runOnSelected.isEnabled(), 90, 20, 0, this);
		m_runActionOnSelected_btn.setImage(BMUI.IMAGE_ACTION);
		
		
		m_archiveIndi_btn=m_guiElements.addButton(comp, BTN_ARCHIVE_INDI, "Archive Indication",m_action_archiveMsg.isEnabled(), 90, 20, 0, this);
		m_archiveIndi_btn.setImage(BMUI.IMAGE_ARCH);
		
		m_closeIndi_btn=m_guiElements.addButton(comp, BTN_CLOSE_INDI, "Close Indication",m_action_closeIndi.isEnabled(), 90, 20, 0, this);
		m_reopenIndi_btn=m_guiElements.addButton(comp, BTN_REOPEN, "Reopen Indication",m_action_reopenIndi.isEnabled(), 90, 20, 0, this);
						
	}
	
	/**
	 * Called after update rebuilds the content: recreates every action for the new m_se and
	 * applies each action's enabled state to its existing button, so a change of the event's state
	 * shows in the buttons.
	 */
	private void checkButtonSection(){
		m_action_closeIndi = new AcknowledgeAction ( m_se, isOutage());
		m_action_reopenIndi= new ReopenMessagesAction(m_se, isOutage());
		m_action_addIndiCond = new AddIndicationConditionAction (m_se);		
		m_action_pusIndi2Notification =  new PushIndi2NotiAction(m_shell, m_se);
		m_action_runOnSelected= new AgentRemoteActionOnSelected (m_shell, m_se);
		m_action_archiveMsg= new ArchiveMessagesAction(  m_se, isOutage());;
		
		 m_guiElements.enableField (m_closeIndi_btn, m_action_closeIndi.isEnabled());
		 m_guiElements.enableField (m_reopenIndi_btn,  m_action_reopenIndi.isEnabled());
		 m_guiElements.enableField(m_addCondition_btn, m_action_addIndiCond.isEnabled());
		 m_guiElements.enableField( m_sendAsNotification_btn, m_action_pusIndi2Notification.isEnabled());
		 m_guiElements.enableField(m_runActionOnSelected_btn, m_action_runOnSelected.isEnabled());	
		 
		 m_guiElements.enableField(m_archiveIndi_btn, m_action_archiveMsg.isEnabled());		 		
	}
	
	private void lookupURLs(String advice){
		if ( advice == null || advice.length() < 7) {
			return;
		}		
		try{
			// Disposal errors are ignored per control so one failure does not stop the rest.
			Control childs[] = m_advice_field.getChildren();
			for ( Control ctrl: childs){
				try{
					ctrl.dispose();
				}catch(Throwable t){}
			}
		}catch(Throwable t){			
		}
		
		Matcher m = m_urlPattern .matcher( advice );
		List <String> urls = new ArrayList <String> ();
		
		while ( m.find() ) {
			 String url = m.group();
			 urls.add(url);
		}

		controls = new Control[urls.size()];
		for ( int i=0; i < urls.size(); i++ ){
			controls[i] = createLink( urls.get(i));
		}				
		
		offsets = new int[controls.length];
		int lastOffset=0;

		for ( int i=0; i < controls.length; i++ ){
			String url = urls.get(i);
			int offset = advice.indexOf(url, lastOffset);
			
			offsets[i] = offset ;	
			addControl(m_advice_field, controls[i], offsets[i] , url);
			lastOffset = offset + 1;
		}
		
		// At paint time, a style whose start matches an offset moves its link to the reserved
		// glyph's position: x is shifted by MARGIN and y puts 11/12 of the link's height above the
		// baseline, matching the ascent chosen in addControl. The listener reads the offsets and
		// controls fields when it runs, so it follows the arrays from the latest call.
		m_advice_field.addPaintObjectListener (new PaintObjectListener() {
			@Override
			public void paintObject(PaintObjectEvent event) {
				StyleRange style = event.style;
				int start = style.start;
		
				for (int i = 0; i < offsets.length; i++) {
					int offset = offsets[i];
		
					if (start != offset) {
						continue;
					}
		
					Point pt = controls[i].getSize();
					int x = event.x + MARGIN;
					int y = event.y + event.ascent - 11 * pt.y / 12;
		
					controls[i].setLocation(x, y);
					break;
				}
			}
		});
	}
		
	/**
	 * Annotations are not fetched here: the area starts empty and showAnnotations fills it when
	 * the section is expanded or Reload Annotations is clicked. The title gets a '+' when the
	 * event's annotation flag is set. The new-annotation field and the Add and Reload buttons sit
	 * above the bordered six-column area that holds the entries.
	 */
	private void createAnnotationArea(Composite composite){
		
		Section section = BMUI.getFormToolkit(Display.getCurrent()).createSection(composite, 514) ;
		if (!m_se.getAnnotationFlag())
			section.setText("Annotations");
		else
			section.setText("Annotations +");
		
		GridData gdText1 = new GridData( GridData.FILL_BOTH);
		gdText1.horizontalSpan = 6;
		gdText1.verticalSpan = 1;
		gdText1.verticalAlignment = SWT.BEGINNING;
		section.setLayoutData(gdText1);	
		
		
		
		
		Composite clientSection = BMUI.getFormToolkit(Display.getCurrent()).createComposite(section, SWT.NONE);
		GridLayout gdLayout = new GridLayout(1, false);
		gdLayout.marginLeft=10;
		gdLayout.horizontalSpacing=2;
		clientSection.setLayout(gdLayout);		
		section.setClient(clientSection);
				
		m_addAnnotationButton = m_guiElements.addButton(clientSection, ADD_ANNOTATION_ACTION, " Add Annotation ", true, this);
		m_addAnnotationButton.setLayoutData( new GridData (SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		m_addAnnotationButton.setImage( BMUI.IMAGE_ADD);
		m_newAnnot= m_guiElements.addInputFieldMultiLine(clientSection, "New_annot", null, "", 1, 1, 60, 120, 0, 0, null);		
		m_newAnnot.setBackground(BMUI.color_lightYellow);
		m_newAnnot.setForeground(BMUI.color_blue);
		
		loadButton=m_guiElements.addButton(clientSection,LOAD_ANNOTATIONS_ACTION, LOAD_ANNOTATIONS_ACTION, true, this);
		GridData gd = new GridData (SWT.LEFT, SWT.CENTER, false, false);
		gd.verticalIndent=5;
		loadButton.setLayoutData(gd);		
		loadButton.setImage( BMUI.IMAGE_REFRESH);
		
								
		m_annotationArea = new Composite ( clientSection,SWT.BORDER);
		GridData gdText = new GridData( GridData.FILL_HORIZONTAL);
		
		gdText.verticalAlignment = SWT.BEGINNING;
		m_annotationArea.setLayoutData(gdText);
		GridLayout gridLayout2 = new GridLayout( 6, false);
		gridLayout2.marginHeight=10;
		gridLayout2.marginWidth=10;
		gridLayout2.horizontalSpacing=5;
		m_annotationArea.setLayout(gridLayout2);
				
		
		section.addExpansionListener (new IExpansionListener() {
			public void expansionStateChanged(ExpansionEvent e) {				
				if ( e.getState()){ // show ann					
					showAnnotations();			
				}				
				scrolledComponent.layout(true);				
				scrolledComponent.setMinSize(dialogArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));				
				m_shell.layout(true, true); 
			}
			public void expansionStateChanging(ExpansionEvent e) {}
		});
	}
	
	/**
	 * Disposes the shown entries, then requests annotations with a GET_ANNOT call run in the UI
	 * thread; on success they replace the event's list, otherwise the list already on the event is
	 * shown. Each entry is read as a prefix, '|', a millisecond time, a newline and a body; the
	 * prefix picks the label and the body goes in a read-only field. At the end the area, scrolled
	 * composite and shell are relaid out so the new heights take effect.
	 */
	private void showAnnotations() {
		Control[] arr = m_annotationArea.getChildren();
		for (int i = 0; i < arr.length; i++) {
			arr[i].dispose();
		}
		m_annotationArea.layout(true);			
		ServerClient sc = new ServerClient("GET_ANNOT" ,m_se.getID(), new String [0] );		
		sc.runInUIThread(null);			
		if ( sc.isSuccess()){
			m_se.setAnnotations((ArrayList<String>) sc.getResultObject());
		}				
		int totalSize=80;
		// Reset for each entry, so only an SAM entry's own link gets the closing event's text as
		// tooltip.
		String tooltip=null;
		StringBuffer duplicates = new StringBuffer ();		
		Text duplicateText = null;		
		ArrayList <String> annotations=m_se.getAnnotations();
		
		// Orders entries in place by the text between the first '|' and the first newline,
		// compared as strings; digit strings of equal length order by time, for example "100"
		// before "200". An entry without '|', or one that throws while being cut, compares equal
		// to the other.
		Collections.sort(annotations, new Comparator<String>() {
			public int compare(String o1, String o2) {
				try{
					if ( o1.indexOf('|')== -1 || o2.indexOf('|')==-1 )					
						return 0;

					String time1 = o1.substring(o1.indexOf('|')+1, o1.indexOf('\n'));					
					String time2 = o2.substring(o2.indexOf('|')+1, o2.indexOf('\n'));
					return time1.compareTo(time2);					
				
				}catch(Throwable e ){
					return 0;
				}
				
			}
		});
		
		for (int i = 0; i < annotations.size(); i++) {
			String ann=annotations.get(i);			
			if (ann != null) {				
				boolean isAutoClosed = false;
				tooltip=null;
				// Note labels use the sorted index, which counts every entry including DD ones, so
				// the numbers can skip.
				String noteLabel="Note "+i;
			
				// AAT, AAF, SAM and OAM entries label the note with a fixed caption plus the time
				// after '|', formatted when it parses as milliseconds and kept as raw text
				// otherwise, and show the body after the first newline.
				if (ann.startsWith("AAT")) {
					noteLabel = "AutoAction\nSuccess\n";
					int firstNL = ann.indexOf('\n');
					String time = ann.substring (ann.indexOf('|') + 1  , firstNL );
					try{ 
						time = BMUI.m_sdf.format(new Date(Long.parseLong(time) ));
					}catch( Throwable t){}
					noteLabel += time;
					ann = ann.substring(firstNL + 1);
				} else if (ann.startsWith("DD")) {
					// DD entries are not shown one by one: the text after '|', with newlines
					// turned into spaces, is appended as a line to one buffer, the shared field is
					// created at the first DD entry, and its text is set to the whole buffer after
					// the loop.
					int firstNL = ann.indexOf('|');					
					String line = ann.substring(firstNL + 1);
					if (duplicates.length() == 0) {
						duplicates.append (  line.replace('\n', ' ') );
					}else{
						duplicates.append( '\n').append ( line.replace('\n', ' ') );						
					}	
					if ( duplicateText == null){
						int h2 = 80;
						String duplicateLabel ="Custom Attributes\nin duplicates" ;
						duplicateText = m_guiElements.addInputFieldMultiLine(m_annotationArea, "Annotation" + i, duplicateLabel, duplicates.toString(),5, 1, h2, 120, 0, 0, null);
						duplicateText.setEditable(false);						
					}					
					continue;
				} else if (ann.startsWith("AAF")) {
					noteLabel = "AutoAction\nFailed\n";
					int firstNL = ann.indexOf('\n');
					String time = ann.substring (ann.indexOf('|') + 1  , firstNL );
					try{ 
						time = BMUI.m_sdf.format(new Date(Long.parseLong(time) ));
					}catch( Throwable t){}
					noteLabel += time;
					ann = ann.substring(firstNL + 1);
				} else if (ann.startsWith("SAM")) {
					// The body of a SAM entry is the closing event's ID, looked up in the
					// storage's event provider so that event's text can serve as the link's
					// tooltip.
					isAutoClosed = true;
					noteLabel = "Auto closed\n";
					int firstNL = ann.indexOf('\n');
					String time = ann.substring (ann.indexOf('|') + 1  , firstNL );
					try{ 
						time = BMUI.m_sdf.format(new Date(Long.parseLong(time) ));
					}catch( Throwable t){}
					noteLabel += time;
					
					ann = ann.substring(firstNL + 1);					
					SEvent se = m_eventStorage.getEventProvider().getEvent(ann);					
					if ( se != null ){
						tooltip = se.getText();
					}
					// Only the last SAM entry's ID is kept in the field; each link handler keeps
					// the ID that was current when its link was created.
					if ( ann!= null && ann.length() > 0 ) {
						m_autoClosed_ID=ann;
					}
					
				} else if (ann.startsWith("OAM")) {
					noteLabel = "Operator closed\n";
					int firstNL = ann.indexOf('\n');
					String time = ann.substring (ann.indexOf('|') + 1  , firstNL );
					try{ 
						time = BMUI.m_sdf.format(new Date(Long.parseLong(time) ));
					}catch( Throwable t){}
					noteLabel += time;					
					ann = ann.substring(firstNL + 1);					
				} else if (ann.startsWith("OMN")) { // operator message					
					// OMN, REO and ACF bodies start with a user line that is added to the label
					// before the time; that user line also stays in the body shown beside it.
					noteLabel = "OP: ";
					int firstNL = ann.indexOf('\n');
					String time = ann.substring (ann.indexOf('|') + 1  , firstNL );
					try{ 
						time = BMUI.m_sdf.format(new Date(Long.parseLong(time) ));
					}catch( Throwable t){}					
					ann = ann.substring(firstNL + 1);
					
					int lnl = ann.indexOf('\n');
					if ( lnl != -1 ){
						String user = ann.substring(0, lnl );
						noteLabel +=user + "\n" ;
					}					
					noteLabel += time;					
				}else if (ann.startsWith("REO")) { // Reopen Indication					
					noteLabel = "Re-opened by: ";
					int firstNL = ann.indexOf('\n');
					String time = ann.substring (ann.indexOf('|') + 1  , firstNL );
					try{ 
						time = BMUI.m_sdf.format(new Date(Long.parseLong(time) ));
					}catch( Throwable t){}					
					ann = ann.substring(firstNL + 1);					
					int lnl = ann.indexOf('\n');					
					if ( lnl != -1 ){
						String user = ann.substring(0, lnl );
						noteLabel +=user + "\n" ;
					}					
					noteLabel += time;										
				} else if (ann.startsWith("ACF")) { // Auto-closed Finished					
					noteLabel = "Auto-closed Finished Alert\n";
					int firstNL = ann.indexOf('\n');
					String time = ann.substring (ann.indexOf('|') + 1  , firstNL );
					try{ 
						time = BMUI.m_sdf.format(new Date(Long.parseLong(time) ));
					}catch( Throwable t){}					
					ann = ann.substring(firstNL + 1);					
					int lnl = ann.indexOf('\n');					
					if ( lnl != -1 ){
						String user = ann.substring(0, lnl );
						noteLabel +=user + "\n" ;
					}					
					noteLabel += time;										
				}
				
				
				// Field height is 10 pixels per line plus 15, capped at 80: three lines give 45,
				// while seven lines would give 85 and are cut to 80.
				String [] farr = ann.split("\n");
				int h2 = farr.length* 10+15;																	
				h2 = Math.min(80,h2);
				
				totalSize += h2;
				// An auto-closed entry becomes a label and a link showing the closing event's ID
				// only when an ID has been recorded; clicking it opens that event through
				// ShowMessageForIDAction, passing whether the provider still lists it as active.
				if ( isAutoClosed ){					
					if ( m_autoClosed_ID == null || m_autoClosed_ID.length()==0){						
					}else {
						Label l =new Label (m_annotationArea,0);
						l.setText(noteLabel);						
						Link link = new Link(m_annotationArea, SWT.BORDER);
						GridData gd= new GridData(SWT.FILL, SWT.FILL, true, false, 5, 1);
						gd.horizontalIndent=5;						
						link.setLayoutData ( gd);
						String message= " <a>" + ann + "</a>";						
						link.setText(message);
						if (tooltip!=null){
							link.setToolTipText(tooltip);
						}						
						final String closedID = m_autoClosed_ID;
						link.addListener(SWT.Selection, new Listener(){
							@Override
							public void handleEvent(Event event) {
								boolean isMsgActive = m_eventStorage.getEventProvider().getActive(closedID) != null?   true: false;
								ShowMessageForIDAction showMsgForID = new ShowMessageForIDAction( closedID, isMsgActive);
								if (showMsgForID.isEnabled()){
									showMsgForID.run();
								}
							}							
						});						
					}
				}else{
				
					Text t= m_guiElements.addInputFieldMultiLine(m_annotationArea, "Annotation" + i, noteLabel, ann, 5, 1, h2, 120, 0, 0, null);					
					t.setEditable(false);
					if ( tooltip != null){
						t.setToolTipText(tooltip);
					}
					((GridData)t.getLayoutData() ).horizontalIndent=5;					
				}
			}
		}				
		// The DD field was created with the buffer's content at the first DD entry; setting it
		// again here adds the lines appended afterwards.
		if ( duplicateText != null){
			duplicateText.setText (duplicates.toString() );	
		}
		
		m_annotationArea.layout(true);
		scrolledComponent.layout(true);			
		scrolledComponent.setMinSize(dialogArea.computeSize(SWT.DEFAULT, SWT.DEFAULT));			
		m_shell.layout(true, true); 
	}
	
	/**
	 * pack sizes the shell to its content before it appears; the dialog is then recorded with
	 * ManageDialogAction, which shellClosed and cleanAll undo.
	 */
	public void open(){
		m_shell.pack();
		m_shell.open();
		ManageDialogAction.addIndicationDialog(this);
	}
	
	/**
	 * Errors from closing, such as on an already disposed shell, are ignored; a successful close
	 * reaches shellClosed, which removes the dialog from ManageDialogAction.
	 */
	public void close(){
		try{
			m_shell.close();
		}catch(Throwable t){}		
	}
		
	protected Point getInitialSize() {
		return new Point(800, 750);
	}

	@Override
	public void shellActivated(ShellEvent e) {
		// Moves this shell above its siblings in the drawing order whenever it is activated.
		m_shell.moveAbove(null);
	}

	@Override
	public void shellClosed(ShellEvent e) {
		ManageDialogAction.removeIndicationDialog(this);
	}

	@Override
	public void shellDeactivated(ShellEvent e) {
	}

	@Override
	public void shellDeiconified(ShellEvent e) {
	}

	@Override
	public void shellIconified(ShellEvent e) {
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {		
	}

	/**
	 * Only buttons are handled; the action is chosen by the name stored as the button's data, with
	 * EXECUTE_ACTION and LOAD_ANNOTATIONS_ACTION compared ignoring case and the rest compared
	 * exactly.
	 */
	@Override
	public void widgetSelected(SelectionEvent e) {
		String name=null;
		if (e.getSource() instanceof org.eclipse.swt.widgets.Button){
			Button b = (Button)e.getSource();
			name = (String) b.getData();
			
			if(name.equalsIgnoreCase(EXECUTE_ACTION)){
				// An action dialog already open for the same agent node and operator action, keyed
				// as node_action, is brought forward instead of starting a second run.
				String actionID=m_se.getAgentNode()+"_"+m_se.getOpAction();
				Shell s = ManageDialogAction.isActionDialogOpen( actionID);				
				if (s != null)
				{
					s.setActive();
				}else{
					AgentRemoteAction execute = new AgentRemoteAction("Operator Action", m_se.getAgentNode(), m_se.getOpAction());
					execute.runAndExecute();
				}
				
				
			}else if(name.equalsIgnoreCase(LOAD_ANNOTATIONS_ACTION)){
				if ( origDialogSize == 0){
					origDialogSize=dialogArea.getSize().y;
				}
				showAnnotations();
				
			}else if(name.equals(ADD_ANNOTATION_ACTION)){
				if ( origDialogSize == 0){
					origDialogSize=dialogArea.getSize().y;
				}				
				if ( m_newAnnot != null ){					
					String newAnnotString = m_newAnnot.getText();					
					// Blank or whitespace-only text is not sent; on success the field is cleared,
					// the list reloaded from the server and the reload button made visible.
					if (newAnnotString != null && newAnnotString.trim().length()>0){						
						ServerClient sc = ServerClient.putAnnotation(m_se.getID(),  newAnnotString);
						sc.runInUIThread(null);						
						if ( sc.isSuccess()){
							m_newAnnot.setText("");
							showAnnotations();
							loadButton.setVisible(true);
						}
					}				
				}											
			} else if ( name.equals (RELOAD_ADVICE_ACTION)){
				// fetchHelp is used here rather than getHelp so the advice is requested again. A
				// null result clears the text and disposes the embedded links; unchanged text is
				// left alone, so links are rebuilt only when the advice differs.
				String advice = SupportedVariablesS.prepareString( m_se, Repository.getInstance().fetchHelp(m_se.getInstructionID())); // reget advice
				if (advice == null ){
					m_advice_field.setText("");
					for (Control ctrl : m_advice_field.getChildren()){
						ctrl.dispose();
					}
				}
				else if ( !m_advice_field.getText().equals (advice) ){
					m_advice_field.setText(advice);	
					lookupURLs (advice);
				}		
			} else if ( name.equals (BTN_CLOSE_INDI) ){				
				// The action is rebuilt with the current m_se and outage flag before running, and
				// its button is disabled afterwards so the same click cannot repeat; a later
				// update reapplies enablement through checkButtonSection.
				m_action_closeIndi = new AcknowledgeAction ( m_se, isOutage());
				m_action_closeIndi.run();	
				m_guiElements.enableField (m_closeIndi_btn, false);
			}else if ( name.equals (BTN_REOPEN) ){
				m_action_reopenIndi= new ReopenMessagesAction(m_se, isOutage());		
				m_action_reopenIndi.run();
				m_guiElements.enableField (m_reopenIndi_btn, false);
			}else if ( name.equals (BTN_ADD_COND) ){				
				m_action_addIndiCond .run();
			}else if ( name.equals (BTN_PUSH_INDI2NOTIFICATIOM) ){				
				m_action_pusIndi2Notification.run();			
			}else if ( name.equals (BTN_RUN_ON_SELECTED) ){
				m_action_runOnSelected.run();
			}else if ( name.equals (BTN_ARCHIVE_INDI) ){
				// Archiving disables Close Indication along with the archive button.
				m_action_archiveMsg.run();		
				
				m_guiElements.enableField (m_archiveIndi_btn, false);
				m_guiElements.enableField (m_closeIndi_btn, false);	
			}			
		}		
	}

	@Override
	public void modifyText(ModifyEvent e) {
		
		
	}
	
	/**
	 * The link's text and href are both the URL, its selection goes to handleEvent, and pack gives
	 * it the size that addControl measures.
	 */
	public Link createLink( String url) {
		Link link = new Link(m_advice_field, SWT.NONE);
		link.setText("<a href=\"" + url + "\">" + url + "</a>");
		link.setBackground(BMUI.color_grey);
		link.addListener( SWT.Selection, this);
		link.pack();
		return link;
	}
	
	/**
	 * Reserves room for a link by giving the first character of its URL a GlyphMetrics box. The
	 * ascent is 11/12 of the link's height and the descent the rest, each plus MARGIN: a 24-pixel
	 * link gets 23 above and 3 below the baseline. The width is the average character width of a
	 * default Text in a temporary shell, plus MARGIN; the GC, text and shell are disposed right
	 * after measuring.
	 */
	void addControl(StyledText styledText, Control control, int offset, String url) {
		StyleRange style = new StyleRange();
		style.start = offset;
		style.length = 1;
	
		control.pack();
		Rectangle rect = control.getBounds();
	
		int ascent = 11 * rect.height / 12;
		int descent = rect.height - ascent;
		Shell measureShell = new Shell();
		Text text = new Text(new Composite (measureShell, SWT.NONE), SWT.NONE );
		text.setText(url);
		GC gc = new GC (text);		
		FontMetrics fm = gc.getFontMetrics();
		int width = fm.getAverageCharWidth();
		gc.dispose();
		text.dispose();		
		measureShell.dispose();
		style.metrics = new GlyphMetrics(ascent + MARGIN, descent + MARGIN, width+MARGIN);
		styledText.setStyleRange(style);
	}
	
	/**
	 * Handles selection on both the instruction link and the advice links; for an SWT Link the
	 * event text is the anchor's href, which OpenBrowserAction opens.
	 */
	@Override
	public void handleEvent(Event event) {		
		OpenBrowserAction openBrowser = new OpenBrowserAction( event.text );
		openBrowser.run();
	}
	
	/**
	 * Opens a new details dialog for another event ID; it is disabled when the ID is empty or the
	 * user's indication right is at or below DISABLED. run does nothing if the repository's event
	 * provider has no event with that ID, and the new dialog shares this dialog's storage
	 * provider.
	 */
	private class ShowMessageForIDAction extends Action {
		private String m_ID=null;
		private boolean m_isMsgActive=false;
		
		
		public ShowMessageForIDAction(String indicationID, boolean isMsgActive){
			super ("ShowIndication");
			setText("Show Indication");
			setId("showindication");
			setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);
			
			m_ID=indicationID;
			m_isMsgActive = isMsgActive;
			if (m_ID == null || m_ID.length()==0 || Repository.getInstance().getRights(UserRight.RIGHT_INDICATION)<=UserRight.DISABLED){
				setEnabled(false);
			}			
		}
		
		public void run(){
			SEvent se = Repository.getEventProvider().getEvent(m_ID);
			if (se == null){
				return;
			}
			MessageDetailsDialog msd = new MessageDetailsDialog ( m_shell, 
					se, 
					m_eventStorage );
			msd.open();
		}		
	}
	

	/**
	 * Called by the event provider with changed events. Once the shell is disposed the dialog
	 * unregisters itself and ignores the event. For the same ID it stores the new event and
	 * schedules a UI job that disposes the scrolled composite's children, rebuilds the area and
	 * reapplies button states; errors inside the job are caught and it still reports OK status.
	 */
	@Override
	public void update(SEvent se) {		
		if ( m_shell.isDisposed() ){			
			Repository.getEventProvider().unregisterSEventUpdateLitener(this);	
			return;
		}	
		
		if ( se.getID().equals(m_se.getID())){
			try{				
				if ( m_refreshRunning.compareAndSet(false, true)){
					m_se = se;				
					UIJob uij = new UIJob("RMDD"+se.getID()) {					
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							try{
								for ( Control ctrl  : scrolledComponent.getChildren()){
									ctrl.dispose();
								}
								dialogArea = createDialogArea(scrolledComponent);
								checkButtonSection();
								scrolledComponent.setContent(dialogArea);					
								scrolledComponent.setMinSize(dialogArea.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
							}catch(Throwable t){}						
							return Status.OK_STATUS;
						}
					};					
					UIJobManager.getInstance().schedule(uij);					
				}				
			}catch(Throwable t){				
			}finally{
				m_refreshRunning.set(false);
			}			
		}
	}

	public boolean isDisposed() {
		return m_shell.isDisposed();
	}

	/**
	 * When the set holds the displayed event, as judged by the set's contains, the window is
	 * closed through cleanAll.
	 */
	@Override
	public void update(Set<SEvent> se) {
		if ( se.contains(m_se)){ // dialog is open for this event..
			cleanAll();		
		}		
	}

	/**
	 * Deferred to a UIJob scheduled with UIJobManager: the dialog leaves ManageDialogAction's list
	 * and then the shell is disposed.
	 */
	@Override
	public void cleanAll() {		
		UIJob uij = new UIJob(m_shell.toString()) {
			@Override
			public IStatus runInUIThread(IProgressMonitor monitor) {
				ManageDialogAction.removeIndicationDialog(MessageDetailsDialog.this);
				m_shell.dispose();
				return Status.OK_STATUS;
			}
		}	;
		
		UIJobManager.getInstance().schedule(uij);
	}	
}
