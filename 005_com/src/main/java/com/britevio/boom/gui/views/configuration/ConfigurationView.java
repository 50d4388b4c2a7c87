/*
 * Builds a tabbed settings view. After a rights check it creates a CTabFolder and fills it with an
 * editor tab for each slave's hosts file plus a local one, then a message-browser tab, an LDAP
 * tab, an SNMPv3 tab and one property tab per slave plus a local one. The constructor stores the
 * view in a static instance, and the folder is held in a static field. For that reason
 * createFolder and the tab builders depend on createPartControl having set m_parent first.
 * Selection changes switch the actions of the editor in the selected tab, and saving and dirty
 * checks apply only when an EditorTab is selected.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.shared.UserRight;

import java.util.Iterator;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Listener;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISaveablePart;
import org.eclipse.ui.part.ViewPart;

/**
 * Configuration view with tabs for the hosts files, the message browser
 * settings, LDAP, SNMPv3 and the boom.props of the server and its slaves (read only).
 */
public class ConfigurationView extends ViewPart implements CTabFolder2Listener, SelectionListener, ISaveablePart {

    public static final int VIEW_ID = 2004;
    public final static String ID = "com.britevio.boom.gui.views.configurationview";
    /**
     * Set by the constructor, so the most recently constructed view is the one that static helpers
     * such as createFolder use for the parent and the listeners.
     */
    private static ConfigurationView m_instance = null;
    protected Composite m_parent = null;
    /**
     * Static, so one folder is shared by all instances and is replaced each time createFolder
     * runs.
     */
    private static CTabFolder m_folder = null;
    private EditorTab m_etcHostTab = null;
    /**
     * Incremented before each tab is created, so the first tab gets index 0.
     */
    private int m_tabIndex = -1;
    /**
     * Replaced in createPartControl with an EditorSiteVirtual for this view; that site is passed
     * to every EditorTab.
     */
    protected IEditorSite m_site = null;
    
    public ConfigurationView() {
    	m_instance = this;
    }
    
    public static ConfigurationView getInstance() {
        return m_instance;
    }

    public CTabFolder getFolder() {
        return m_folder;
    }
    
    public void createPartControl( Composite parent ) {
        // Users below GUEST get a label and a Close button, and a UI job is scheduled that hides
        // the view anyway; in that case no folder or tabs are built.
        if (Repository.getInstance().getRights(VIEW_ID) < UserRight.GUEST) {
            parent.setLayout(new GridLayout (2, false));
            Label l = new Label(parent, SWT.NONE);
            l.setText(" Insufficient rights.");
            l.setForeground(BMUI.color_critical);
            Button close = new Button(parent, SWT.PUSH);
            close.setText("Close");

            close.addSelectionListener(new SelectionListener() {
                public void widgetDefaultSelected(SelectionEvent e) {
                }
                public void widgetSelected(SelectionEvent e) {
                    ConfigurationView.this.getSite().getPage() .hideView(ConfigurationView.this.getSite().getPage().findView(ID));
                }
            });
            UIJob uiJob = new UIJob("Close Viewcom.britevio.boom.gui.views.configurationview") {
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    ConfigurationView.this.getSite().getPage() .hideView(ConfigurationView.this.getSite().getPage().findView(ID));
                    return Status.OK_STATUS;
                }
            };
            Repository.getUIJobManager().schedule(uiJob);
            
            return;
        }
        setTitleImage(BMUI.IMAGE_SETTINGS);
        // Written through m_instance, which the constructor set to this view, because the static
        // createFolder reads the parent from there.
        m_instance.m_parent = parent;
        this.m_site = new EditorSiteVirtual(this);

        createFolder();
        createETCHostsTab();
        createIgnorePerfTab();
        createMsgBrowserConfigTab();
        createLDAPConfigTab();
        createSNMPV3Tab();
        
        // Selection is by position and is set before the property tabs are added, so which tab it
        // hits depends on how many slaves produced editor tabs.
        m_folder.setSelection(2);
        // The boom.props tabs go in at position 0; the folder moves its selection with them.
        createPropsTab();
    }

    // == createFolder ========================================
    public static void createFolder() {
        m_folder = new CTabFolder(m_instance.m_parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.BORDER);
        m_folder.setSimple(false);
        m_folder.setMinimizeVisible(false);
        m_folder.setMaximizeVisible(false);
        m_folder.setBorderVisible(false); 
        m_folder.setBackground(BMUI.color_unknown);
        m_folder.addCTabFolder2Listener(m_instance);
        m_folder.addSelectionListener(m_instance);
    }

    public void createETCHostsTab() {
        Iterator<String> it = Repository.getInstance().getSlaves().iterator();
        while(it.hasNext()) {
            String slaveHostname = it.next();
            // One editor tab per slave, then one with a null host, which is kept as m_etcHostTab
            // for widgetSelected.
            new EditorTab(m_folder, slaveHostname, m_site, ++m_tabIndex);
        }
        m_etcHostTab = new EditorTab(m_folder, null, m_site, ++m_tabIndex);
    }

    public void createIgnorePerfTab() {
        
    }

    public void createMsgBrowserConfigTab() {
        new IndiBrowserConfigTab(m_folder, ++m_tabIndex);
    }
    
    public void createLDAPConfigTab() {
        new LdapTab(m_folder, ++m_tabIndex);
    }
    
    public void createSNMPV3Tab() {
        // Passes 0 instead of the next m_tabIndex, so m_tabIndex is not advanced for this tab.
        new SnmpV3Tab(m_folder, 0);
    }
    
    public void createPropsTab() {
        // One property tab per slave plus one with a null host; these take no index argument.
        for (String slaveHostname : Repository.getInstance().getSlaves()) {
            new ProductPropertyTab(m_folder, slaveHostname);
        }
        new ProductPropertyTab(m_folder, null);
    }
    
    public void setFocus() {}


    // == CTabFolder Stuff ====================================
    public void close(CTabFolderEvent event) {
    }

    public void minimize(CTabFolderEvent event) {
        m_folder.setMinimized(true);
        m_instance.m_parent.layout(true);
    }

    public void maximize(CTabFolderEvent event) {
        m_folder.setMaximized(true);
        // When maximized the folder fills in both directions; restore makes it grow only
        // horizontally.
        m_folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        m_instance.m_parent.layout(true);
    }
    
    public void restore(CTabFolderEvent event) {
        m_folder.setMinimized(false);
        m_folder.setMaximized(false);
        m_folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        m_instance.m_parent.layout(true);
    }

    public void showList(CTabFolderEvent event) {
        
    }
    
    public void widgetDefaultSelected(SelectionEvent e) {
        
    }
    /**
     * works only in EditorTabs
     */
    public void widgetSelected(SelectionEvent e) {
        try {
            // A selected EditorTab enables its own editor's actions; any other tab disables those
            // of the local hosts tab. Any Throwable raised here is swallowed.
            if(e.item instanceof EditorTab) {
                ((EditorTab)e.item).getSimpleEditor().updateActions(true);
            } else {
                m_etcHostTab.getSimpleEditor().updateActions(false);
            }
        } catch(Throwable ex) {}
    }



    
    /**
     * Saves the selected tab if it is an EditorTab.
     */
    public void doSave(IProgressMonitor monitor) {
    	// Only a selected EditorTab is saved, and monitor.done() is called only in that case and
    	// only for a non-null monitor.
    	if(getFolder().getSelection() instanceof EditorTab) {
    		EditorTab et = (EditorTab)getFolder().getSelection();
    		et.save(true);
    		if(monitor != null) {
    		monitor.done();
    		}
    	}
    }

    public void doSaveAs() {}


    public boolean isDirty() {
        // Any failure here, such as a folder that was never created, is reported as not dirty.
        try {
            CTabItem ci = m_folder.getSelection();
            if(!(ci instanceof EditorTab)) {
            	return false;
            }
            return ((EditorTab)ci).getSimpleEditor().isDirty();
        } catch(Throwable e) {}
        return false;
    }


    public boolean isSaveAsAllowed() {
        return true;
    }

    public boolean isSaveOnCloseNeeded() {
        return false;
    }


	@Override
    protected void firePartPropertyChanged(String key, String oldValue, String newValue) {
        super.firePartPropertyChanged(key, oldValue, newValue);
    }

	@Override
    protected void firePropertyChange(int propertyId) {
        super.firePropertyChange(propertyId);
    }
    @Override
    public void dispose() {
        super.dispose();
    }


}
