/*
 * Unloads closed indications from the client's event storage, then refills the table. run() passes
 * the filters flagged active to removeFiltered. That method removes each closed event selected by
 * every one of them, or removes all acknowledged events when no filter is active.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.SEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;

public class UnloadClosedIndications extends Action{
	List<EventFilter> m_filters = null;

	public UnloadClosedIndications(List<EventFilter> filters){
		m_filters = filters;
		this.setId(this.getClass().getName());
		this.setText("Unload indications (Use active filters)");
		this.setImageDescriptor(BMUI.IMAGE_DESC_INDICATIONS);
	}

	public void run(){
		ArrayList<EventFilter> encFilters = new ArrayList<EventFilter>(0);
		if(m_filters != null && m_filters.size() > 0){
			encFilters.ensureCapacity(m_filters.size());
			for(EventFilter ef: m_filters){
				if(ef.m_isActive){
					encFilters.add(ef);
				}
			}
		}

		removeFiltered(encFilters);
		Repository.getEventStorageSubmit().fillTable();
	}

	public static void removeFiltered(ArrayList<EventFilter> encFilters){
		// An empty list results from null or empty m_filters as well as from filters that are all
		// inactive, and leads to the remove-all branch.
		if(encFilters.size() > 0){
			List<String> selectedID = new LinkedList<String>();
			Map<String, SEvent> map = Repository.getEventProvider().getClosedMap();
			// Matching ids are collected during the iteration and removed only once it has
			// finished.
			Iterator<Map.Entry<String, SEvent>> it = map.entrySet().iterator();
			while(it.hasNext()){
				Map.Entry<String, SEvent> en=it.next();
				// All filters must pass the event, to be unloaded
				boolean matches = true;
				for(EventFilter ef: encFilters){
					// The filter sees only the event, with null viewer and parent. One rejecting
					// filter is enough to keep the event.
					if( !ef.select(null, null, en.getValue()) ){
						matches = false;
						break;
					}
				}
				if(matches){
					selectedID.add(en.getKey());
				}
			}

			for(String id: selectedID){
				Repository.getEventStorageSubmit().removeClosedID(id);
			}
		}
		else{//Just remove all
			Repository.getEventStorageSubmit().removeAcknowledged();
		}
	}
}
