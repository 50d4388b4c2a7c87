package com.britevio.boom.gui.views.sim;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.settings.UISettings;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;

/**
 * Handles requests to switch to the active/closed cluster view
 */
public class ViewActiveMessagesAction extends Action {
    private SimTab		m_window;
    private TableViewer m_tviewer = null;
    private boolean		m_viewIsShowingActive;
    
    /**
     * Default constructor
     * @param tab                                   the SimTab object for which this action is run
     * @param tViewer                               the TableViewer object on which this action is to be performed
     * @param viewIsShowingActive                   true if the Cluster View is currently showing active clusters
     *                                                  false if the Cluster View is currently showing closed clusters
     */
    public ViewActiveMessagesAction(SimTab tab, TableViewer tViewer, boolean viewIsShowingActive) {
        super("viewToggle"); //$NON-NLS-1$
        this.setId("viewToggle"); //$NON-NLS-1$
        this.setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);

        m_tviewer = tViewer;
        m_window = tab;
        m_viewIsShowingActive = viewIsShowingActive;
        
        // The label names the view the action switches to, which is the opposite of the view
        // currently shown.
        if (viewIsShowingActive) {
            this.setText("Switch to Closed");
        }
        else {
            this.setText("Switch to Active"); //$NON-NLS-1$
        }
        
        this.setEnabled(true);
    }
    @Override
    public void run() {
        if (!isEnabled()) 
            return;
        
        // The selection is cleared before switching so that no row from the previous cluster view
        // stays selected.
        m_tviewer.setSelection(StructuredSelection.EMPTY);
        m_window.switchClusterViewTo(!m_viewIsShowingActive);
        
        m_tviewer.refresh();
        m_window.isShowing();
        // UI settings are stored only after the viewer has been refreshed for the new view.
        UISettings.getInstance().storeAndReload();
    }
}
