/*
 * Shows a blocking save dialog over the tab folder's shell, then acts on the three tab lists the
 * dialog fills: tabs to save, tabs to discard, and unchanged tabs. On a return code of 0 it saves
 * each tab in the save list, closes the ones that saved, closes discarded and unchanged tabs while
 * a progress dialog counts the steps, and finally lists the policies that failed to save. On
 * JUST_CLOSE_ID it closes discarded and unchanged tabs without saving and without a progress
 * dialog. Only ScheduledMaintenanceTab and ServerPolicyTab items are acted on; tabs of any other
 * type stay open.
 */
package com.britevio.boom.gui.views.outages;

import com.britevio.boom.gui.dialogs.ProgressDialog;
import com.britevio.boom.gui.dialogs.SaveDialog;
import com.britevio.boom.gui.dialogs.ShowMessageDialog;
import com.britevio.log.RTLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;

public class OpenSaveDialogMulitple {
	/**
	 * All work happens in the constructor: open() blocks until the user closes the dialog, so
	 * everything below runs on the user's choice.
	 */
	public OpenSaveDialogMulitple(CTabFolder tabfolder, String action){
		SaveDialog saveDialog = new SaveDialog (tabfolder.getShell ());
		saveDialog.init(tabfolder, action, null, SaveDialog.POLICY);
		saveDialog.setBlockOnOpen (true);
		saveDialog.open ();
		int returnCode = saveDialog.getReturnCode ();
		// Return code 0 takes the save path and JUST_CLOSE_ID the discard path; any other code
		// leaves every tab open.
		if (returnCode == 0) {
//			saving all tabs
			List<CTabItem> tabs_doSave = saveDialog.m_tabs_doSave;
			List<CTabItem> tabs_doNotSave = saveDialog.m_tabs_doNotSave;
			List<CTabItem> tabs_unchanged = saveDialog.m_unchangedTabs;
			// The progress maximum is one step per tab plus two, e.g. 2 to save, 1 to discard and
			// 1 unchanged gives 6. "Preparing" and each closed tab advance it by one, so with no
			// failures or skips it stops at 5 of 6, and it stays lower still when saves fail.
			int tabsNumber = tabs_doSave.size()+tabs_doNotSave.size()+tabs_unchanged.size()+2;
			int processingNumber = 0;
			String pdTitle = "   Saving Policies";
			if (tabs_doSave.size() == 0) pdTitle = "   Closing Policies";
			ProgressDialog dialog = new ProgressDialog (pdTitle, "", 0, tabsNumber);
			// Non-blocking, so the code below keeps running while the progress dialog is shown.
			dialog.setBlockOnOpen(false);
			dialog.open ();
			try
			{
            	processingNumber++;
				dialog.setProgress("Preparing ...",processingNumber);
				// The LinkedHashMap keeps failed tabs in save order, so the error message lists
				// them in the order they were tried.
				Map<CTabItem,String> policiesError = new LinkedHashMap<CTabItem,String>();
				// Tabs that saved are collected here and closed only after every save has been
				// tried.
				List<CTabItem> tabs2Close = new LinkedList<CTabItem>();
				if (tabs_doSave.size() > 0)
				{
					for(int i=0;i < tabs_doSave.size();i++){
						CTabItem cTab = tabs_doSave.get(i);
						if (cTab instanceof ScheduledMaintenanceTab)
						{
							ScheduledMaintenanceTab outagePolicyTab = (ScheduledMaintenanceTab)cTab;
							// A false result leaves the tab open and records it as failed; true
							// queues it for closing.
							boolean success = outagePolicyTab.getDetailComposite().saveServerPolicy(outagePolicyTab.m_server);
							if (!success)
							{
								policiesError.put(cTab, "");
							}
							else
							{
								tabs2Close.add(cTab);
							}
						}
						else if (cTab instanceof ServerPolicyTab)
						{
							ServerPolicyTab modifyPolicyTab = (ServerPolicyTab)cTab;
							boolean success = modifyPolicyTab.getPolicyDetailComposite().saveServerPolicy(modifyPolicyTab.m_server);
							if (!success)
							{
								policiesError.put(cTab, "");
							}
							else
							{
								tabs2Close.add(cTab);
							}
						}
					}
					if (tabs2Close.size() > 0){
						if (action.equals("CLOSE") || action.equals("CLOSE_ALL"))
						{
							// For close actions the selection moves to the first tab before any
							// saved tab is disposed; the selection read below is taken after this
							// loop.
							tabfolder.setSelection(tabfolder.getItem(0));
						}
						for(int i=0;i < tabs2Close.size();i++){
							CTabItem cTtab = tabs2Close.get(i);
							dialog.setProgress("Closing ... ",++processingNumber);
							if (cTtab instanceof ScheduledMaintenanceTab)
							{
								ScheduledMaintenanceTab outagePolicyTab = (ScheduledMaintenanceTab)cTtab;
								outagePolicyTab.getDetailComposite().setDirty(false);
								outagePolicyTab.dispose();
							}
							else if (cTtab instanceof ServerPolicyTab)
							{
								ServerPolicyTab modifyPolicyTab = (ServerPolicyTab)cTtab;
								modifyPolicyTab.getPolicyDetailComposite().setDirty(false);
								modifyPolicyTab.dispose();
							}
						}
					}
				}
				// Captured after the saved tabs are gone; the close-action block below compares
				// against this tab.
				CTabItem selected = tabfolder.getSelection();
				for(int i=0;i < tabs_doNotSave.size();i++){
					CTabItem cTab = tabs_doNotSave.get(i);
					if (cTab instanceof ScheduledMaintenanceTab)
					{
						// For CLOSE_ALL the selected discarded tab is skipped here and closed by
						// the block below, without a progress step.
						if (action.equals("CLOSE_ALL") && cTab.equals(selected)) continue;
						ScheduledMaintenanceTab outagePolicyTab = (ScheduledMaintenanceTab)cTab;
						dialog.setProgress("Closing " + outagePolicyTab.m_policy.getName()+"@@"+outagePolicyTab.m_server,++processingNumber);
						outagePolicyTab.getDetailComposite().setDirty(false);
						outagePolicyTab.dispose();
					}
					else if (cTab instanceof ServerPolicyTab)
					{
						if (action.equals("CLOSE_ALL") && cTab.equals(selected)) continue;
						ServerPolicyTab modifyPolicyTab = (ServerPolicyTab)cTab;
						dialog.setProgress("Closing "+ modifyPolicyTab.m_policy.getName()+"@@"+modifyPolicyTab.m_server,++processingNumber);
						modifyPolicyTab.getPolicyDetailComposite().setDirty(false);
						modifyPolicyTab.dispose();
					}
				}
				// For close actions the selected tab is closed too, unless it is an overview tab
				// or its save failed, in which case it stays open.
				if (action.equals("CLOSE_ALL") || action.equals("CLOSE"))
				{
					if (selected != null)
					{
						if (!(selected instanceof ScheduledMaintenanceOverviewTab) && !(selected instanceof ServerPolicyOverviewTab))
						{
							if (policiesError.containsKey(selected))
							{
								returnCode = 1;
							}
							else
							{
								if (selected instanceof ScheduledMaintenanceTab)
								{
									ScheduledMaintenanceTab outagePolicyTab = (ScheduledMaintenanceTab)selected;
									outagePolicyTab.getDetailComposite().setDirty(false);
									outagePolicyTab.dispose();
								}
								else if (selected instanceof ServerPolicyTab)
								{
									ServerPolicyTab modifyPolicyTab = (ServerPolicyTab)selected;
									modifyPolicyTab.getPolicyDetailComposite().setDirty(false);
									modifyPolicyTab.dispose();
								}
							}
						}
					}
				}

				// Unchanged tabs are disposed directly; their dirty flag is not touched.
				for(int i=0;i < tabs_unchanged.size();i++){
					CTabItem cTab = tabs_unchanged.get(i);
					if (cTab instanceof ScheduledMaintenanceTab)
					{
						ScheduledMaintenanceTab outagePolicyTab = (ScheduledMaintenanceTab)cTab;
						dialog.setProgress("Closing "+outagePolicyTab.m_policy.getName()+"@@"+outagePolicyTab.m_server,++processingNumber);
						outagePolicyTab.dispose();
					}
					else if (cTab instanceof ServerPolicyTab)
					{
						ServerPolicyTab modifyPolicyTab = (ServerPolicyTab)cTab;
						dialog.setProgress("Closing "+modifyPolicyTab.m_policy.getName()+"@@"+modifyPolicyTab.m_server,++processingNumber);
						modifyPolicyTab.dispose();
					}
				}
				// Each failed policy becomes one line of the form "name: message", and the failure
				// count goes into the dialog's summary line.
				if (policiesError.size() > 0)
				{
					StringBuilder sb = new StringBuilder();
					Iterator<Map.Entry<CTabItem, String>> it = policiesError.entrySet().iterator();
					while (it.hasNext())
					{
						Map.Entry<CTabItem, String> entry = it.next();
						if (entry.getKey() instanceof ScheduledMaintenanceTab)
						{
							ScheduledMaintenanceTab at = (ScheduledMaintenanceTab)entry.getKey();
							sb = sb.append(at.m_policy.getName()).append(": ").append(entry.getValue()).append("\n");
						}
						else if (entry.getKey() instanceof ServerPolicyTab)
						{
							ServerPolicyTab at = (ServerPolicyTab)entry.getKey();
							sb = sb.append(at.m_policy.getName()).append(": ").append(entry.getValue()).append("\n");
						}
					}
					ShowMessageDialog smd =new ShowMessageDialog(Display.getCurrent().getActiveShell(), "Server Error", "Error saving policies:", sb.toString(), policiesError.size()+" Policies cannot be saved!", false,			" Close ");
					smd.open();
				}
			}
			catch(Throwable t)
			{
				RTLogger.print(3, "Error saving policies", t);
			}
			finally
			{
				// A failure while closing the progress dialog is ignored so the finally block
				// cannot throw.
				try{
					dialog.close();
				}catch(Throwable t)
				{
				}
			}
		} else if (returnCode == SaveDialog.JUST_CLOSE_ID) {
//			closing tabs_doNotSave and unchanged tabs without saving
			ArrayList<CTabItem> tabs_doNotSave =saveDialog.m_tabs_doNotSave;
			// Each discarded tab is marked clean and then disposed; no selected tab is kept open
			// on this path.
			for(int i=0;i < tabs_doNotSave.size();i++){
				CTabItem cTab = tabs_doNotSave.get(i);
				if (cTab instanceof ScheduledMaintenanceTab)
				{
					ScheduledMaintenanceTab tab = (ScheduledMaintenanceTab)cTab;
					tab.getDetailComposite().setDirty(false);
					cTab.dispose();
				}
				else if (cTab instanceof ServerPolicyTab)
				{
					ServerPolicyTab tab = (ServerPolicyTab)cTab;
					tab.getPolicyDetailComposite().setDirty(false);
					cTab.dispose();
				}
			}
			// Unchanged tabs need no dirty reset and are simply disposed.
			ArrayList<CTabItem> tabs_unchanged =saveDialog.m_unchangedTabs;
			for(int i=0;i < tabs_unchanged.size();i++){
				CTabItem cTab = tabs_unchanged.get(i);
				if (cTab instanceof ScheduledMaintenanceTab)
				{
					cTab.dispose();
				}
				else if (cTab instanceof ServerPolicyTab)
				{
					cTab.dispose();
				}
			}
		}
	}
}
