/*
 * Loads active indications from the server, limited to a view's active event filters, and puts
 * them into the event storage. run wraps each active filter as a match predicate, hands the
 * predicates to the request and starts it. The request later calls postProcess with its result.
 * The filters used are kept in evFilters so that postProcess first removes events loaded earlier
 * under them, then adds the new events and refills the table.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowSimpleDialog;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.ctrl.sc.in.ScGetActiveIndications;
import com.britevio.shared.ISEventFwdFilter;
import com.britevio.shared.SEventFwd;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;

public class LoadActiveIndicationsFiltered extends Action implements ICmdPostProcess {

	List<EventFilter> m_filters = null;
	/**
	 * Active filters of the last run; cleared and filled by run, read later by postProcess.
	 */
	ArrayList<EventFilter> evFilters = new ArrayList<EventFilter>(0);
	
	public LoadActiveIndicationsFiltered(List<EventFilter> filters) {
		super();
		
		m_filters = filters;
		
		setId(getClass().getName());
		setText("Load indications (Use active filters)");
		setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);
		
	}
	
	public void run(){
		try {
			ScGetActiveIndications scgai = new ScGetActiveIndications(Repository.getInstance(), this);
			
			ArrayList<ISEventFwdFilter> encFilters = new ArrayList<ISEventFwdFilter>(0);
			evFilters.clear();
			
			if(m_filters != null){
				encFilters.ensureCapacity(m_filters.size());
				evFilters.ensureCapacity(m_filters.size());
				for( final EventFilter ef : m_filters ){
					if(ef.m_isActive){
						evFilters.add(ef);
						// Each predicate calls select with two null arguments and the forwarded
						// event; ef is final so the anonymous class can capture it.
						encFilters.add(new ISEventFwdFilter(){
							public boolean matches(SEventFwd sef) {
								return ef.select(null, null, sef);
							}
						});
					}
				}
				scgai.addFilters(encFilters);
			}
			// With no active filter or a null filter list, the user must confirm loading every
			// active indication; any answer other than the first button (Load) cancels.
			if(encFilters.size() == 0){
				ShowSimpleDialog ssd = new ShowSimpleDialog(null, "Warning", "No active filters defined in this view\nDo you want to load all active Indications?", "Load", "Cancel");
				ssd.setBlockOnOpen(true);
				if(ssd.open() != 0){
					return;
				}
			}
			scgai.start();
		}catch (Throwable t){
			// Failures are only printed; the user sees no message.
			t.printStackTrace();
		}
	}
	
	public void postProcess(ServerClient sc) {
		
		UnloadActiveIndications.removeFiltered(evFilters);
		
		ScGetActiveIndications cl = (ScGetActiveIndications)sc;
		List<SEventFwd> activeIndications = cl.getResultObject();
		
		for( SEventFwd sef: activeIndications ){
			// do not check filters - server did it for us
			if('-' == sef.getState()){
				Repository.getEventStorageSubmit().addEventForced(sef);
			} else {
				Repository.getEventStorageSubmit().addAcknowledgedForced(sef);
			}
		}
		// The table is refilled once, after all events are added.
		Repository.getEventStorageSubmit().fillTable();
	}
	
}
