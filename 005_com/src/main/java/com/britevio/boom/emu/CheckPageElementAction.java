/*
 * Context-menu action for a node in the steps tree. For a Check node it takes its label from the
 * check type, runs the check on the parent step in a background job, and then shows the megabytes
 * and seconds in the browser's status label through a UI job. It then refreshes the table and the
 * steps tree. For a Step node it takes its label from the HTTP method, passes the node to
 * DualBrowser.processPage and updates the table.
 */
package com.britevio.boom.emu;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Display;

public class CheckPageElementAction extends Action {
	
	private DualBrowser m_dualBrowser = null;
	private GroupTreeObject m_selGTO = null;

	/**
	 * Check step/pages/forms etc. in the steps tree
	 * 
	 * @param selGTO
	 * @param dualBrowser
	 */
	public CheckPageElementAction(GroupTreeObject selGTO, DualBrowser dualBrowser) {
		super("CheckPageElementAction");
		setId("CheckPageElementAction");

		this.m_dualBrowser = dualBrowser;
		this.m_selGTO = selGTO;
		// An unknown check type disables the action. A node holding neither a Check nor a Step
		// stays enabled and keeps the label given to super.
		if (selGTO.getTreeObject() instanceof Check) {
			Check check = (Check)selGTO.getTreeObject();
			if (check.getType().equals(Check.CHECK_IMAGES))
				this.setText("Check Images");
			else if (check.getType().equals(Check.CHECK_LINKS))
				this.setText("Check Links");
			else
				this.setEnabled(false);
		} else if(selGTO.getTreeObject() instanceof Step) {
			Step step = (Step)selGTO.getTreeObject();
			if (step.m_method.equals("GET")) {
				// A GET step whose name starts with "form" gets the form label, but run calls
				// processPage for both labels.
				if (step.m_name.startsWith("form"))
					this.setText("Process Form");
				else
					this.setText("Check Page");
			} else if (step.m_method.equals("POST")) {
				this.setText("POST Method ...");
			} else {
				this.setEnabled(false);
			}
		}
	}

	@Override
	public void run() {
		if (m_selGTO.getTreeObject() instanceof Check) {
			Job job = new Job("upd1") {
				protected IStatus run(IProgressMonitor monitor) {
					// The check's parent node must hold a Step, whose image or link table the
					// check walks.
					Step parentStep = (Step)m_selGTO.getParent().getTreeObject();
					final Check check = (Check)m_selGTO.getTreeObject();
					check.doCheck(parentStep);

					// The status label may only be changed on the UI thread, so the totals are
					// read from the finished check inside a separately scheduled UI job.
					UIJob uijob = new UIJob(Display.getDefault(), "upd") {
						@Override
						public IStatus runInUIThread(IProgressMonitor monitor) {
							String st = "Checked " + check.sizeMB + "MB. Processing time: " + check.timeSec + " sec.";
							m_dualBrowser.m_jerichostatus.setText(st);
							m_dualBrowser.m_jerichostatus.setToolTipText(st);
							m_dualBrowser.m_jerichoTop.layout();
							return Status.OK_STATUS;
						}
					};
					Repository.getUIJobManager().schedule(uijob);

					return Status.OK_STATUS;
				}
			};
			job.schedule();
			
			// getResult stays null until the job ends, so this loop holds the caller until the
			// check has stored its results for the table update below.
			while (job.getResult()==null) {} // wait for async thread
			
			m_dualBrowser.updateTable((Step)m_selGTO.getParent().getTreeObject());
			m_dualBrowser.updateStepsTree(m_selGTO);
		} else if (m_selGTO.getTreeObject() instanceof Step) {
			m_dualBrowser.processPage(m_selGTO);
			m_dualBrowser.updateTable((Step)m_selGTO.getTreeObject());
		}
	}

}
