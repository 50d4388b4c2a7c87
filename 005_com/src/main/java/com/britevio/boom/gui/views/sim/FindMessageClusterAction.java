package com.britevio.boom.gui.views.sim;

import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.sim.ClusterProvider;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;

/**
 * Action class which will be called if the user wants to find the clusters for one
 * or more messages.
 *
 */
public class FindMessageClusterAction extends Action {

	private SimTab m_window;
	private TableViewer m_tviewer = null;
	private ClusterProvider m_clusterProvider;

	/**
	 * Constructor
	 * 
	 * @param tab the parent tab
	 * @param tViewer the viewer for the message table
	 * @param clusterProvider the provider which will be used
	 */
	public FindMessageClusterAction(SimTab tab, TableViewer tViewer, ClusterProvider clusterProvider) {
		super("viewFindMessage");
		setId("viewFindMessage");
		setText("Find Clusters");

		m_tviewer = tViewer;
		m_window = tab;
		m_clusterProvider = clusterProvider;
		setEnabled(true);
	}

	@Override
	public void run() {
		if (!isEnabled())
			return;

		// The selection is cleared first, so a cancelled dialog or a search with no match leaves
		// nothing selected.
		m_tviewer.setSelection(StructuredSelection.EMPTY);

		// Display.getCurrent() is null outside the UI thread, so this action must run on it.
		InputDialog dlg = new InputDialog(Display.getCurrent().getActiveShell(), "Find clusters",
				"Enter message Ids separated by space:", "", null);
		if (dlg.open() == Window.OK) {
			String[] ids = dlg.getValue().split(" ");
			
			// ID search is used only when the whole input is one or more lowercase UUIDs separated
			// by single spaces. Uppercase hex, extra spaces or any other text trigger a pattern
			// search on the full input.
			if (dlg.getValue().matches("[0-9a-f]{8}-([0-9a-f]{4}-){3}[0-9a-f]{12}( [0-9a-f]{8}-([0-9a-f]{4}-){3}[0-9a-f]{12})*")) {
				m_tviewer.setSelection(new StructuredSelection(m_clusterProvider.findClustersByIds(ids)
						.toArray()), true);
			} else {
				m_tviewer.setSelection(new StructuredSelection(m_clusterProvider.findClustersByPattern(dlg.getValue())
						.toArray()), true);
			}			
		}
		
		m_window.isShowing();
		// Settings are stored and reloaded even when the dialog was cancelled.
		UISettings.getInstance().storeAndReload();
	}
}
