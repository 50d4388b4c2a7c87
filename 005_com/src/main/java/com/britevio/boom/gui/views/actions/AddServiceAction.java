/*
 * Creates a new service in two steps: it asks for a name, then opens the filter dialog for the new
 * service. The action is enabled only for users whose indication right is at least OWNER. run
 * checks the name against the service provider and asks again if the name is taken. Otherwise it
 * builds a ServiceDashBoard, registers an EventFilterServiceDialog for it in the view's shared map
 * of open dialogs, and opens that dialog.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.IEventProvider;
import com.britevio.boom.engine.IEventsSummary;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.engine.ServiceDashBoardProvider;
import com.britevio.boom.gui.dialogs.EventFilterServiceDialog;
import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.views.DashBoardServicesView;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

public class AddServiceAction extends Action {

	private Shell m_shell = null;
	private ServiceDashBoardProvider m_serviceProvider = null;
	private IRefreshable m_dashBoardView = null;
	private IEventProvider m_esProvider = null;
	private IEventsSummary m_esSummary = null;
	
	public AddServiceAction(Shell shell, ServiceDashBoardProvider serviceProvider, IEventProvider esProvider, IEventsSummary esSummary) {
		super("addServiceAction");
		setText("Add Service");
		setId("addserviceaction");
		m_shell = shell;

		// Rights are checked only here at construction; run does not check them again.
		if(Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) < UserRight.OWNER) setEnabled(false);
		
		m_serviceProvider = serviceProvider;
		m_esProvider = esProvider;
		m_esSummary = esSummary;
	}

	public void run() {

		InputDialog id = new InputDialog(m_shell, " Add Service", 
				"Please enter a Service Name:", "", null);

		id.setBlockOnOpen(true);
		int res = id.open();

		if(res == InputDialog.OK){
			String serviceName = id.getValue();
			if(serviceName != null && serviceName.length() > 0){
				// On a duplicate name a warning is shown and run calls itself to reopen the
				// prompt; the chain ends once the user cancels, enters an empty name or enters an
				// unused one.
				if(m_serviceProvider.getServiceByName(serviceName) != null){
					new ShowMessageBox("Add Service", "Service name does already exist!", SWT.ICON_WARNING);
					run();
				}else{
					ServiceDashBoard service = new ServiceDashBoard(serviceName, m_esProvider);
					service.setMode(2);
					EventFilterServiceDialog efsd = new EventFilterServiceDialog("  Service: " + serviceName, service, m_serviceProvider, true, m_esProvider, m_esSummary);
					// The map key is the new service's ID, and the entry is added before open is
					// called.
					DashBoardServicesView.m_openEFSDialogs.put(service.getID(), efsd);
					efsd.open();
				}
			}
		}
	}

}
