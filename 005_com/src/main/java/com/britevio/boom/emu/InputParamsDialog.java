/*
 * Builds a resizable, scrolling form with one labelled text field for each entry of params and one
 * titled group of checkboxes for each entry of paramsCollection. Each widget is stored in
 * m_elements under its key: a Text for a plain parameter, or an ArrayList of Buttons for a
 * collection. On OK, okPressed walks m_elements, writes the entered or checked values into the
 * step's parameter table, and builds a URL-encoded query string that getResult returns after the
 * dialog closes.
 */
package com.britevio.boom.emu;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InputParamsDialog extends StatusDialog implements DisposeListener {

	private ScrolledComposite m_sc							= null;

	private Composite m_mainComp							= null;

	private Step m_step										= null;
	
	/**
	 * Maps each key to an Object[] of option labels, one checkbox per element; the code casts
	 * every element to String.
	 */
	private Hashtable m_paramsCollection					= null;
	
	/**
	 * Maps each key to the String used as the initial text of its input field.
	 */
	private Hashtable m_params								= null;
	
	/**
	 * Shared by both sections, so a key present in both tables ends up holding only the checkbox
	 * list, and that key's text field is then ignored on OK.
	 */
	private Hashtable m_elements							= null;
	
	private int m_counter									= 0;
	
	/**
	 * Stays empty if the dialog is cancelled, because only okPressed fills it.
	 */
	private String m_result									= "";
	
	public InputParamsDialog(Shell parentShell, Step step, Hashtable paramsCollection, Hashtable params) {
		super(parentShell);
		// The resize, minimise and maximise styles are added to the default style so the user can
		// enlarge the scrolled form.
		this.setShellStyle(this.getShellStyle() | SWT.RESIZE | SWT.MIN | SWT.MAX);
		
		this.setTitle(" Process Form");
		m_step = step;
		m_elements = new Hashtable();
		m_paramsCollection = paramsCollection;
		m_params = params;
	}

	protected Control createDialogArea(Composite parent) {
		GridLayout gl = null;
		
		
		m_sc = new ScrolledComposite(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		m_sc.setAlwaysShowScrollBars(false);
		m_sc.setExpandHorizontal(true);
		m_sc.setExpandVertical(true);
		m_sc.setLayout(new GridLayout(1, false));
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.widthHint = 600;
		gd.heightHint = 350;
		m_sc.setLayoutData(gd);
		
		m_mainComp = new Composite(m_sc, SWT.NONE);
		m_mainComp.addDisposeListener(this);
		
		gl = new GridLayout(1, false);
		gl.marginHeight = 0;
		gl.marginTop = 10;
		gl.marginLeft = 5;
		m_mainComp.setLayout(gl);
		
		m_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		m_counter = 0;
		createParamsSection(m_mainComp);

		createParamsCollSection(m_mainComp);

		m_sc.setContent(m_mainComp);
		// The minimum size comes from the fully built content, so both sections must exist first;
		// scroll bars appear only when the viewport is smaller than that size.
		m_sc.setMinSize(m_mainComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));

		return m_sc;
	}
	
	
	
	public void createParamsSection(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		
		GridLayout gl = new GridLayout(2, false);
		gl.horizontalSpacing = 20;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		// Hashtable enumeration order is unspecified, so fields do not appear in the caller's
		// insertion order.
		Enumeration names = m_params.keys();
		while (names.hasMoreElements()) {
			String key = (String) names.nextElement();
			String value = (String) m_params.get(key);	
			
			
			Text inputField = createInputField(comp, key, value, key);
			
			m_elements.put(key, inputField);
			
			m_counter++;
		}		
	}

	
	
	public void createParamsCollSection(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		
		GridLayout gl = new GridLayout(1, false);
		gl.marginTop = 10;
		gl.horizontalSpacing = 20;
		comp.setLayout(gl);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		
		Enumeration names2 = m_paramsCollection.keys();
		while (names2.hasMoreElements()) {
			ArrayList list = new ArrayList();
			
			String key = (String) names2.nextElement();
			Object[] objects = (Object[]) m_paramsCollection.get(key);
			
			createTitle(comp, key);

			Composite compCheck = new Composite(comp, SWT.BORDER);
			compCheck.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));

			GridLayout gl2 = new GridLayout(1, false);
			compCheck.setLayout(gl2);
			compCheck.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			
			// A null option gives a checkbox with no text, and on OK its value is read back as an
			// empty string.
			for (int i=0; i<objects.length; i++) {
				String elem = (String) objects[i];
				
				Button checkbox = createCheckbox(compCheck, elem, key);
				list.add(checkbox);
			}
			
			m_elements.put(key, list);
		}		
	}

	public void createTitle(Composite comp, String value) {
		Label label = new Label(comp, SWT.NONE);
		label.setText(value);
	}

	public Text createInputField(Composite comp, String label, String value, String data) {
		// A null value leaves the field blank.
		if (label == null) { label = ""; }
		
		Label l = new Label(comp, SWT.NONE);
		l.setText(label);
		l.setLayoutData(new GridData(SWT.BEGINNING, SWT.TOP, false, false));
		
		Text inputField = new Text(comp, SWT.SINGLE | SWT.BORDER);
		inputField.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		// The parameter key is attached to the field as widget data.
		inputField.setData(data);
		inputField.setEditable(true);
		if (value != null) {
			inputField.setText(value);
		}
		
		return inputField;
	}

	public Button createCheckbox(Composite comp, String label, String data) {
		Button button = new Button(comp, SWT.CHECK);
		button.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE));
		if (label != null) {
			button.setText(label);
		}
		button.setData(data);
		// Every option starts unchecked, so nothing is submitted for a group unless the user ticks
		// a box.
		button.setSelection(false);
		
		button.setLayoutData(new GridData());

		return button;
	}
	
	
	
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
		createButton(parent, CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

	protected void okPressed() {
		Hashtable<String, Collection<String>> parameters = m_step.getParameters();

		m_result = "";
		
		try {
			Enumeration e = m_elements.keys();
			while (e.hasMoreElements()) {
				String key = (String) e.nextElement();
				Object element = m_elements.get(key);
				
				// Example: key "color" with "red" and "blue" checked, plus a field "q" holding "a
				// b", yields pairs such as color=red, color=blue and q=a+b joined by "&"; key
				// order follows the Hashtable enumeration.
				if (element instanceof ArrayList) {
					ArrayList array = new ArrayList();
					ArrayList list = (ArrayList) element;
					for (int i=0; i<list.size(); i++) {
						Button b = (Button) list.get(i);
						if (b.getSelection()) {
							String value = b.getText();
							array.add(value);
							
							if (m_result.length() > 0) {
								m_result += "&";
							}
							m_result += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
						}
					}
					// The list is stored even when empty, so unchecking everything replaces the
					// step's earlier values for that key.
					parameters.put(key, array);
				} else if (element instanceof Text) {
					Text inputField = (Text) element;
					// An empty field is skipped entirely, so the step keeps whatever that key
					// already held.
					if (inputField.getText() != null && inputField.getText().length() != 0) {
						ArrayList array = new ArrayList();
						String value = inputField.getText();
						array.add(value);
						
						if (m_result.length() > 0) {
							m_result += "&";
						}
						m_result += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
						
						parameters.put(key, array);
					}
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// The widgets are read before this call because closing the dialog disposes them.
		super.okPressed();
	}

	
	public String getResult() {
		return m_result;
	}	

	public void widgetDisposed(DisposeEvent e) {
		try {
			m_mainComp.dispose();
		} catch (Throwable e1) {

		}
	}
	
	public boolean close() {
		return super.close();
	}
}
