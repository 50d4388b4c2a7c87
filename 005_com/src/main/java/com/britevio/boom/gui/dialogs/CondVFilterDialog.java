/*
 * Builds its own shell, not a JFace dialog, to add a new match variable or edit an existing one as
 * a variable and pattern pair. The constructor builds all widgets, and open only shows them. Save
 * is enabled only while the variable name is non-blank and the pattern passes PatternValidator in
 * SIMPLIFIED mode. That check is rerun whenever the pattern field changes. Save turns the old and
 * new pairs into strings joined by CondVFilterTableProvider.EQUAL and hands them to the Action's
 * updateTable (edit) or addCondVFilter (add). Cancel resets the Action's dirty status. Both
 * buttons then dispose the shell.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.utils.PatternValidator;
import com.britevio.boom.gui.views.CondVFilterTableProvider;
import com.britevio.boom.gui.views.FilterCondDetails;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.SimpleContentProposalProvider;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog to edit an existing variable-pattern or to define a new one
 */
public class CondVFilterDialog implements ShellListener, ModifyListener, SelectionListener {

	private Shell                  m_shell             = null;
	/**
	 * The existing variable names, which are offered as Ctrl+Space proposals for the variable
	 * field. They must be non-null when the contents are built.
	 */
	private List<String>           m_toVfilter         = null;
	/**
	 * Row index passed to updateTable in edit mode. It is -1 unless the caller supplies one.
	 */
	private int                    m_selIndex          = -1;

	/**
	 * Callback target, which is tested against the edit and add action types when Save or Cancel
	 * is pressed.
	 */
	private Action                 m_action            = null;
	
	/**
	 * The values given at construction. They form the "old" pair on Save and are never updated
	 * from the fields.
	 */
	private String                 m_variable          = null;
	private String                 m_pattern           = null;

	private GUIDisplayElements     m_gui               = null;

	private Text                   m_variableName_field = null;
	private StyledText             m_pattern_field     = null;

	private Button                 m_cancel_btn        = null;
	private Button                 m_save_btn          = null;
	
	/**
	 * Result of the most recent pattern validation. checkButtonStatus reads it instead of
	 * revalidating.
	 */
	private boolean                m_isPatternValid     = false;
	private PatternValidator       m_patternValidator   = null;
	/**
	 * Keys stored as widget data. The handlers compare widget data against these keys to tell the
	 * fields and buttons apart.
	 */
	private static String          VARIABLE_NAME        = "VARIABLE_NAME";
	private static String          PATTERN              = "PATTERN";

	private static String          BUTTON_VALIDATE      = "BUTTON_VALIDATE";
	private static String          BUTTON_CANCEL        = "BUTTON_CANCEL";
	private static String          BUTTON_SAVE          = "BUTTON_SAVE";

	
	public CondVFilterDialog(Shell parentShell, int selIndex,  List<String> toVfilter, String variable, String pattern, Action action) {

		int style = 1265;
		// A null parent falls back to the display's active shell, so the constructor must run on
		// the UI thread.
		if( parentShell != null ) {
			m_shell = new Shell(parentShell, style);
		}
		else {
			m_shell = new Shell(Display.getCurrent().getActiveShell(), style);
		}
		m_shell.addShellListener(this);
		m_shell.setLayout(new GridLayout(1, false));
		m_shell.setSize(500, 160);
		m_shell.setImage(BMUI.IMAGE_PRODUCT);
		
		// Add mode is assumed only when both values are null. A lone null variable or pattern
		// still gives the edit title.
		if (variable == null && pattern ==null)
			m_shell.setText("  Add Match Variables");
		else m_shell.setText("  Edit Match Variables");

		m_selIndex         = selIndex;
		m_action           = action;
		
		m_patternValidator = new PatternValidator();
		m_toVfilter        = toVfilter;
		// Nulls become empty strings, so the fields start blank. In add mode the unused old string
		// is just EQUAL.
		m_variable         = variable==null?"":variable;
		m_pattern          = (pattern==null)?"":pattern;

		// create all the contents of the shell
		createContents(m_shell);

	}

	protected Control createContents(Composite parent) {
	
		m_gui = new GUIDisplayElements();
	
		Composite m_comp = new Composite(parent, SWT.NONE);
		GridLayout gl = new GridLayout(3, false);
		gl.marginTop   = 5;
		gl.marginWidth = 10;
		m_comp.setLayout(gl);
		m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		m_variableName_field = m_gui.addInputFieldSingle(m_comp, VARIABLE_NAME, "Variable: ", m_variable, 2, 1, 0, 0, 60, this);
		m_variableName_field.setToolTipText("Use <$varName> syntax here");
		
		// Spaces are not allowed in the variable name
		m_variableName_field.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				if( e.keyCode == 32) e.doit = false;
			}
			public void keyReleased(KeyEvent e) { }
		});
		
		createContentAssist(m_variableName_field, m_toVfilter.toArray(new String[0]));
		
		m_gui.addTextField(m_comp, null, "Simplified Pattern: " , 1, 1, 0, 0, BMUI.font_arial8);
		m_pattern_field = new StyledText(m_comp, SWT.SINGLE | SWT.BORDER); 
		m_pattern_field.setData(PATTERN);
		m_pattern_field.setText(m_pattern);
		m_pattern_field.setEditable(true);
		m_pattern_field.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		m_pattern_field.addModifyListener(this);	
		
		// Check if the pattern is valid
		m_isPatternValid = m_patternValidator.validatePattern(PatternValidator.SIMPLIFIED, m_pattern_field);
		
		m_gui.addButton(m_comp, BUTTON_VALIDATE, " Validate Pattern", true, 90, 20, 1, this);
		
		// An empty filler spanning all three columns takes up the spare height, which pushes the
		// button row to the bottom.
		Composite tmp = new Composite(m_comp, SWT.NONE);
		tmp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		Composite compBtn  = new Composite(m_comp, SWT.NONE);
		gl               = new GridLayout(2, true);
		gl.marginHeight  = 0;
		gl.marginWidth   = 0;
		compBtn.setLayout(gl);
		compBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false, 3, 1));
		// The save button - enabled if the variable name and pattern is ok
		m_save_btn = m_gui.addButton(compBtn, BUTTON_SAVE, " Save ", false, 90, 20, 0, this); 
		m_save_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		m_cancel_btn = m_gui.addButton(compBtn, BUTTON_CANCEL, "  Cancel  ", true, 90, 20,  0, this);
		m_cancel_btn.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));

		return parent;
	}

	
	/*
	 * Content assist for the variable name.
	 * Implements ctrl+space to activate proposal list
	 * Input: 
	 *        ct : Text field 
	 *        proposals : list of existing variables
	 * Output:
	 *        the created proposal provider, or null if the key stroke could not be parsed
	 */
	public SimpleContentProposalProvider createContentAssist(Control ct, String[] proposals) {
		// No auto-activation characters, so proposals appear only on Ctrl+Space.
		char[] autoActivationCharacters = new char[] {};
		SimpleContentProposalProvider defaultProposalProvider = null;
		try {
			KeyStroke keyStroke = KeyStroke.getInstance("Ctrl+Space");
	
			// Create a content proposal provider
			defaultProposalProvider = new SimpleContentProposalProvider(proposals);
	
			// Attach the proposal provider to a text field
			new ContentProposalAdapter(ct,
					new TextContentAdapter(), defaultProposalProvider, keyStroke,
					autoActivationCharacters);
	
		} catch (ParseException e) {
			// If the key stroke cannot be parsed, no assist is attached and null is returned.
			e.printStackTrace();
		}
		return defaultProposalProvider;
	}

	// Getters/Setters
	
	public String getVariable() {
		return m_variable;
	}
	public String getPattern() {
		return m_pattern;
	}
	public void setPattern(String pattern) {
		// The field text changes first, then the Save state is recomputed from the current
		// variable text and the stored validation result.
		m_pattern_field.setText(pattern);
		checkButtonStatus();
	}
	
	/**
	 * For example, a name of "  " trims to empty and disables Save even when the pattern is valid.
	 */
	public void checkButtonStatus() {
		// Enable "Save" button if all values are set
		if (m_variableName_field.getText().trim().length() > 0
				&& m_isPatternValid)
			m_gui.enableField(m_save_btn, true);
		else m_gui.enableField(m_save_btn, false);
	}


	public void open() {
		m_shell.open();
	}

	public void modifyText(ModifyEvent e) {
		// Only the pattern field is revalidated. Other sources, such as a Text field, just cause
		// the Save state to be recomputed.
		if( e.getSource() instanceof StyledText ) {
			StyledText field = (StyledText) e.getSource();
			String name = (String) field.getData();
			if( name.equals(PATTERN)) {
				m_isPatternValid = m_patternValidator.validatePattern(PatternValidator.SIMPLIFIED, m_pattern_field);
			}
		}
		checkButtonStatus();
	}

	@Override
	public void widgetDefaultSelected(SelectionEvent e) {}

	public void widgetSelected(SelectionEvent e) {
		if( e.getSource() instanceof Button ) {
			Button b = (Button) e.getSource();
			String btnName = (String) b.getData();
			
			if (btnName.equals(BUTTON_VALIDATE)) {
				// An empty pattern is replaced by "<*>" before the validation dialog opens. This
				// dialog instance is passed along with the shell.
				String pattern = m_pattern_field.getText().trim();
				if (pattern.equals("")) {
					pattern = "<*>";
				}
				PVDialog pvd = new PVDialog(pattern, m_shell, PatternValidator.SIMPLIFIED, true, this);
				pvd.open();
			}
			else if( btnName.equals(BUTTON_CANCEL)) {
				// Reset the isDirty flag
				if (m_action instanceof FilterCondDetails.EditCondVFilterAction){
					((FilterCondDetails.EditCondVFilterAction)m_action).resetDirtyStatus();
				}
				else {
					if (m_action instanceof FilterCondDetails.AddCondVFilterAction)
						((FilterCondDetails.AddCondVFilterAction)m_action).resetDirtyStatus();
				}
				
				m_shell.dispose();
			}
			else if( btnName.equals(BUTTON_SAVE)) {
					
					// Example: variable "<$a>" with pattern "x" gives "<$a>" + EQUAL + "x".
					StringBuffer sb_old = new StringBuffer();
					sb_old.append(m_variable).append(CondVFilterTableProvider.EQUAL).append(m_pattern);
					
					
					// The new pair comes from the trimmed field contents, so surrounding spaces in
					// the pattern are dropped.
					String newVariable = m_variableName_field.getText().trim();
					String newPattern  = m_pattern_field.getText().trim();
					StringBuffer sb_new = new StringBuffer();
					sb_new.append(newVariable).append(CondVFilterTableProvider.EQUAL).append(newPattern);
					
					// Edit replaces the old string at m_selIndex, and add appends the new string.
					// With any other Action nothing is stored, but the shell still closes.
					if(m_action instanceof FilterCondDetails.EditCondVFilterAction){
						((FilterCondDetails.EditCondVFilterAction)m_action).updateTable(m_selIndex, sb_old.toString(), sb_new.toString());
					}
					
					else if(m_action instanceof FilterCondDetails.AddCondVFilterAction){
						((FilterCondDetails.AddCondVFilterAction)m_action).addCondVFilter(sb_new.toString());
					}
					
					m_shell.dispose();
					
			}
		}
	}

	public void shellActivated(ShellEvent e) {}

	/**
	 * Each widget is disposed in its own try so that one failure does not stop the rest. Because
	 * m_shell is cleared afterwards, open must not be called again on this instance.
	 */
	public void shellClosed(ShellEvent e) {
		// shell closed: dispose all GUI elements
		try { m_variableName_field.dispose(); }   catch(Throwable t) {}
		try { m_pattern_field.dispose(); }        catch(Throwable t) {}
		try { m_cancel_btn.dispose(); }           catch(Throwable t) {}
		try { m_save_btn.dispose(); }             catch(Throwable t) {}

		try { m_shell.dispose(); }                catch(Throwable t) {}

		m_shell = null;
	}

	public void shellDeactivated(ShellEvent e) {}
	public void shellDeiconified(ShellEvent e) {}
	public void shellIconified(ShellEvent e) {}

}
