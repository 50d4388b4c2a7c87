/*
 * Builds a filter bar over a user-management tree, with a status icon, search text, run and delete
 * icons, an online-only toggle and a refresh button. Enter, either icon and toggling the online
 * button all end in applyFilter. When there is text or the toggle is on, applyFilter installs a
 * UserManagementTreeFilter made from the trimmed text and toggle state; otherwise it removes every
 * viewer filter and expands the whole tree. setTreeViewer has to be called before any of these
 * triggers fire. Refresh runs a separate action and leaves the filter untouched.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.views.actions.RefreshUserRoleTabAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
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

public class FilterComposite_UserManagement implements MouseListener, SelectionListener {
	/**
	 * Null until setTreeViewer is called; every filter path dereferences it.
	 */
	private TreeViewer m_treeViewer = null;
	private Composite m_mainComp = null;
	private Text m_searchText = null;
	private Label m_searchIcon = null;
	private Button m_online_btn = null;
	private Button m_refresh_btn = null;
	
	private static String ONLINE = "online";
	private static String REFRESH = "refresh";
	protected static final String APPLY_FILTER = "APPLY_FILTER";
	protected static final String REMOVE_FILTER = "REMOVE_FILTER";
	
	public FilterComposite_UserManagement(Composite parent) {
		createComposite(parent);
	}
	
	public void setTreeViewer(TreeViewer tv){
		m_treeViewer = tv;
	}
	
	public void createComposite(Composite parent){
		GUIDisplayElements gui = new GUIDisplayElements();
		m_mainComp = new Composite(parent, SWT.NONE);
		// Six columns hold the icon, text, two icons and two buttons in one row.
		GridLayout gl = new GridLayout(6, false);
		gl.marginHeight = 0;
		gl.horizontalSpacing = 3;
		m_mainComp.setLayout(gl);
		m_mainComp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
	    
		m_searchIcon = new Label(m_mainComp, SWT.NONE);
		m_searchIcon.setImage(BMUI.IMAGE_FILTERED_14x14);
		m_searchIcon.setEnabled(false);
	    m_searchText = new Text(m_mainComp, SWT.BORDER);
	    GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.minimumWidth = 10;
		m_searchText.setLayoutData(gd);
		gui.addDefaultTextContentMenu(m_searchText, true);
		
		// The class does not implement KeyListener itself, so Enter handling lives in this
		// anonymous listener.
		m_searchText.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				if(e.widget instanceof Text){
					if(e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR){						
						applyFilter();
					}
				}
			}
		});

		//run icon
		Label runIcon = new Label(m_mainComp, SWT.NONE);
		runIcon.setImage(BMUI.IMAGE_RUN);
		runIcon.setData(APPLY_FILTER);
		runIcon.addMouseListener(this);
		runIcon.setToolTipText("Run Filter");
		
		//del icon
		Label delIcon = new Label(m_mainComp, SWT.NONE);
		delIcon.setImage(BMUI.IMAGE_DEL_14x14);
		delIcon.setData(REMOVE_FILTER);
		delIcon.addMouseListener(this);
		delIcon.setToolTipText("Remove Filter");
		
		//Tree Filter: online_btn
		m_online_btn = gui.addButton(m_mainComp, ONLINE,
		"", true, 60, 10, 1, 2, this);
		// Unselected at start, matching the online-only tooltip; widgetSelected flips the tooltip
		// on each toggle.
		m_online_btn.setImage(BMUI.IMAGE_USER_ON);
		m_online_btn.setSelection(false);
		m_online_btn.setToolTipText("Display online users only.");
	
		//Tree Filter: REFRESH_btn
		m_refresh_btn = gui.addButton(m_mainComp, REFRESH,
		"", true, 60, 0, SWT.NONE, this);
		m_refresh_btn.setImage(BMUI.IMAGE_REFRESH_14x14);
		m_refresh_btn.setSelection(false);
		m_refresh_btn.setToolTipText("Refresh Tree");
		((GridData)m_refresh_btn.getLayoutData()).verticalAlignment = SWT.FILL;		
	}
	
	public void setCompositeLayoutData(GridData gridData){
		m_mainComp.setLayoutData(gridData);		
		m_mainComp.layout(true);
	}
	
	public void setTextMinWidth(int minWidth){
		((GridData) m_searchText.getLayoutData()).minimumWidth=minWidth;
	}
	
	/**
	 * Only sets the text and does not apply it; any exception from setText, e.g. on a disposed
	 * widget, is swallowed.
	 */
	public void setFilter(String text){
		try{
			m_searchText.setText(text);
		}catch(Throwable e){
			//nop			
		}
	}
	
	/**
	 * Returns null when the text cannot be read.
	 */
	public String getFilter(){
		try{
			return m_searchText.getText();
		}catch(Throwable e){
			//nop
		}
		return null;
	}
	
	private void applyFilter(){
		if( m_searchText.getText().trim().length()>0
		||  m_online_btn.getSelection()){
			setFilter();
		}else{
			removeFilter();
		}
	}
	
	private void setFilter(){
		String searchText_trimmed = m_searchText.getText().trim();
		// The icon reflects only the text, e.g. toggle on with empty text installs the online
		// filter while the icon stays disabled.
		activateSearchIcon(searchText_trimmed.length()>0);
		if(m_searchText.getText().length()>searchText_trimmed.length()){
	    	//set trimmed constraint to the model
			m_searchText.setText(searchText_trimmed);
	    }

		//set filter
		UserManagementTreeFilter treeFilter = new UserManagementTreeFilter(searchText_trimmed, m_online_btn.getSelection());
		// Replaces any earlier filter, then expands exactly the folders the new filter reports so
		// matches are visible.
		m_treeViewer.setFilters(new ViewerFilter[]{treeFilter});
		
		//expand elements
		m_treeViewer.setExpandedElements(treeFilter.getFilteredFolders().toArray());
	}
	
	private void removeFilter(){
		activateSearchIcon(false);
		clearSearchText();
		
		// An empty array drops all filters; expandAll then shows the full tree again.
		m_treeViewer.setFilters(new ViewerFilter[] {});
		m_treeViewer.expandAll();
	}
	
	public void clearSearchText(){
		if(m_searchText.getText().length()>0){
			m_searchText.setText("");
	    }
	}
	
	public void setSearchText(String text){
		if(text!=null && text.length()>0){
			m_searchText.setText(text);
		}
	}
	
	public void activateSearchIcon(boolean activate){
		m_searchIcon.setEnabled(activate);
	}
	
	@Override
	public void mouseDoubleClick(MouseEvent e) {
		//nop
	}

	@Override
	public void mouseDown(MouseEvent e) {
		//nop
	}
	
	@Override
	public void mouseUp(MouseEvent e) {
		Object o = e.getSource();
		if(o instanceof Label){
			Label l = (Label)o;
			String name = (String)l.getData();
			
			// Delete clears the text first and then falls through to applyFilter, so with the
			// online toggle still on, the online-only filter stays in place.
			if(REMOVE_FILTER.equals(name)){
				activateSearchIcon(false);
				clearSearchText();
			}
			
			// Any icon click re-applies, so the run icon simply applies the current text and
			// toggle.
			applyFilter();		
		}
	}
	
	// unimplemented selection event
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
	}
			
	@Override
	public void widgetSelected(SelectionEvent e) {
		Object o = e.getSource();
        if (o instanceof Button) {            
            Button btn = (Button) o;
            String name = (String)btn.getData();
            if(name.equals(ONLINE)){
            	// The tooltip describes what the next click will do, so it states the opposite of
            	// the current mode.
            	if(btn.getSelection()){
            		btn.setToolTipText("Display all users.");
            	}else{
            		btn.setToolTipText("Display online users only.");
            	}
            	applyFilter();
            }else if(name.equals(REFRESH)){
            	// Refresh is independent of the filter state and does not re-run applyFilter.
            	Action refresh = new RefreshUserRoleTabAction();
            	refresh.run();
            }
       }
	}
}
