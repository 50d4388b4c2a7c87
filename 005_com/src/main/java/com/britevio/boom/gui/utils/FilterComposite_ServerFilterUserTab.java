/*
 * Builds a filter bar that narrows the owning users tab by user role, with a status icon, a text
 * field, a "Select User Roles" button, run and delete icons and a hint label showing the expected
 * "[Role1],[Role2]" format. Enter in the field or a click on the run icon goes through
 * applyFilter. That call either passes the trimmed text to the tab's filterByUserRole or, when the
 * text is blank, clears the filter by passing null. The delete icon always clears. The button
 * opens a role picker seeded with the current text and writes its result back into the field
 * without applying it.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.views.ServerFilterUsersTab;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.boom.gui.views.actions.SelectUsersAction;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class FilterComposite_ServerFilterUserTab implements SelectionListener, MouseListener, KeyListener {
	private ServerFilterUsersTab m_sFilterUserTab = null;
	private Composite m_parent = null;
	private Composite m_mainComp = null;
	private Text m_userRoles_text = null;
	private Label m_icon = null;
	/**
	 * Widget helper used to build the button and spacer and to attach the text field's context
	 * menu.
	 */
	private GUIDisplayElements m_gui = null; 
	
	/**
	 * Stored as the button's data and matched in widgetSelected to recognise the select button.
	 */
	private static String SELECT_USER_BTN = "SELECT_USER_BTN";	
	protected static final String APPLY_FILTER = "APPLY_FILTER";
	protected static final String REMOVE_FILTER = "REMOVE_FILTER";

	public FilterComposite_ServerFilterUserTab(Composite parent, ServerFilterUsersTab sFilterUserTab) {
		m_parent = parent;		
		m_sFilterUserTab = sFilterUserTab;
		m_gui = new GUIDisplayElements();
		createComposite();
	}
	
	public void createComposite(){		
		m_mainComp = new Composite(m_parent, SWT.NONE);
		// Five columns, so the icon, text, button, run and delete icons share the first row and
		// later widgets wrap.
		GridLayout gl = new GridLayout(5, false);
		gl.marginHeight = 0;
		gl.verticalSpacing = 2;
		m_mainComp.setLayout(gl);
		m_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	    
		m_icon = new Label(m_mainComp, SWT.NONE);
		m_icon.setImage(BMUI.IMAGE_FILTERED_14x14);
		// Starts disabled and is enabled only while a role filter is active, through
		// activateSearchIcon.
		m_icon.setEnabled(false);
		    
	    m_userRoles_text = new Text(m_mainComp, SWT.BORDER);	    
	    GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.minimumWidth = 10;
		m_userRoles_text.setLayoutData(gd);
		m_gui.addDefaultTextContentMenu(m_userRoles_text, true);
		m_userRoles_text.addKeyListener(this);
		
		//Button
		Button selectUserGroup_btn = m_gui.addButton(m_mainComp, SELECT_USER_BTN,
		" Select User Roles ", true, 90, 30, SWT.NONE, this);
		((GridData)selectUserGroup_btn.getLayoutData()).horizontalIndent = 1;
		
		//run icon
		Label runFilterIcon = new Label(m_mainComp, SWT.NONE);
		runFilterIcon.setImage(BMUI.IMAGE_RUN);
		// The data string is what mouseUp reads to tell the run icon from the delete icon, since
		// both share this listener.
		runFilterIcon.setData(APPLY_FILTER);
		runFilterIcon.addMouseListener(this);
		
		//del icon
		Label delFilterIcon = new Label(m_mainComp, SWT.NONE);
		delFilterIcon.setImage(BMUI.IMAGE_DEL_14x14);
		delFilterIcon.setData(REMOVE_FILTER);
		delFilterIcon.addMouseListener(this);
		
		//spacing space
		String spaceNachricht = "    ";
		m_gui.addTextField(m_mainComp, null, spaceNachricht, 1, 1, 1, 0, null);
		
		Label l = new Label(m_mainComp, SWT.NONE);
		l.setFont(BMUI.font_arial7);
		l.setText("[UserRole1],[UserRole2]");
	}
	
	public void setCompositeLayoutData(GridData gridData){
		m_mainComp.setLayoutData(gridData);		
		m_mainComp.layout(true);
	}
	
	public void setTextMinWidth(int minWidth){
		((GridData) m_userRoles_text.getLayoutData()).minimumWidth=minWidth;
	}
	
	private void applyFilter(){
		// Whitespace-only input counts as empty, so "   " removes the filter instead of filtering
		// by a blank role.
		if(m_userRoles_text.getText().trim().length()>0){
			setFilter();
		}else{
			removeFilter();
		}
	}
	
	public void setFilter(){
		String userRoles = m_userRoles_text.getText().trim();
		activateSearchIcon(true);
		// The field is rewritten only when trimming removed characters, e.g. " admin " (7) becomes
		// "admin" (5), so the field shows exactly what was filtered.
		if(m_userRoles_text.getText().length()>userRoles.length()){
	    	m_userRoles_text.setText(userRoles);
	    }
		
		m_sFilterUserTab.filterByUserRole(userRoles);
	}
	
	public void removeFilter(){
		activateSearchIcon(false);
		clearSearchText();
		
		// Null tells the tab to drop the role filter entirely.
		m_sFilterUserTab.filterByUserRole(null);
	}
	
	public void clearSearchText(){
		if(m_userRoles_text.getText().length()>0){
			m_userRoles_text.setText("");
	    }
	}
	
	public void setSearchText(String text){
		// Null or empty input is ignored and the field keeps its old text, so clearSearchText is
		// the way to empty it.
		if(text!=null && text.length()>0){
			m_userRoles_text.setText(text);
		}
	}
	
	public void activateSearchIcon(boolean activate){
		m_icon.setEnabled(activate);
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
	}

	@Override
	public void keyReleased(KeyEvent e) {
		if(e.widget instanceof Text){
			// Both the main and the keypad Enter key apply the filter, on key release.
			if(e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR){
				applyFilter();
			}
		}
	}
	
	@Override
	public void mouseUp(MouseEvent e) {
		Object o = e.getSource();
		if(o instanceof Label){
			Label l = (Label)o;
			String name = (String)l.getData();
			
			if(APPLY_FILTER.equals(name)){
				applyFilter();
			}else if(REMOVE_FILTER.equals(name)){
				removeFilter();
				
			}
		}
	}
	
	@Override
	public void widgetSelected(SelectionEvent e) {
		Object o = e.getSource();
        if (o instanceof Button) {            
            Button btn = (Button) o;
            String name = (String)btn.getData();
            if (name.equals(SELECT_USER_BTN)){
            	 SelectUsersAction selectUserAction = new SelectUsersAction(m_sFilterUserTab.getParent().getShell(), m_userRoles_text.getText());
		 		 selectUserAction.run();
		 		 // When the picker yields null the field is left as it was.
		 		 if(selectUserAction.getSelectedUsers()!=null){
		 			 String selectedUserRoles = selectUserAction.getSelectedUsers();
		 			 // The picker's result is simplified before display, and it is only put in the
		 			 // field; the user still has to press Enter or the run icon to filter.
		 			 selectedUserRoles = ServerFilterView.getSimplifiedUserString(selectedUserRoles);
		 			 m_userRoles_text.setText(selectedUserRoles);
		 		 }
            }
       }
	}

	// unimplemented mouse events
	@Override
	public void mouseDoubleClick(MouseEvent e) {
	}
	@Override
	public void mouseDown(MouseEvent e) {
	}
	// unimplemented selection event
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
}
