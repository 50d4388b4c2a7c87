/*
 * Keeps one shared, static list of EventFilter objects per TableViewer and installs that list as
 * the viewer's filter array, then clears the selection, refreshes the viewer and, for a
 * MessageBrowserTab, rebuilds its summary. The static methods add, remove, look up and replace
 * these lists. Each ViewFilterAction instance is a menu entry bound to one viewer that either
 * opens the filter dialog (when no filter is given) or toggles one filter's active flag. On run it
 * compares the viewer's installed filters with the stored list, installs the stored list only when
 * they differ, then refreshes and stores the UI settings.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterAgentAndHost;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.gui.dialogs.EventFilterDialog2;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.sim.SimTab;
import com.britevio.shared.utils.HashMapArray;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.custom.CTabItem;

public class ViewFilterAction extends Action {
	// m_filters in views. 
    public static  HashMapArray<TableViewer, EventFilter> m_filters = new HashMapArray<TableViewer, EventFilter>();
    
    private TableViewer             m_lv          = null;
    private MessageBrowserTab             m_window      = null;
    private String                  m_name        = null;
    private String                  m_title       = null;
    private CTabItem                m_tab         = null;
    /**
     * Null means this action opens the filter dialog instead of toggling a filter.
     */
    private EventFilter             m_ef          = null;

    
    
    public static Iterator<EventFilter> getActiveFiltersIterator(TableViewer tv) {
        return m_filters.iterator(tv);
    }
 
    public static void addFilter(Object tab, TableViewer tv, EventFilter ef) {
        if(ef == null || tv == null) {
        	return;
        }
        m_filters.putV(tv, ef);


        // The whole stored list for tv is converted and installed, not just ef, so filters added
        // earlier stay in force.
        ViewerFilter[] t = (m_filters.getArray(tv)).toArray(new EventFilter[0]);        
        tv.setFilters(t);    
        // The selection is cleared before the refresh so that no rows hidden by the new filter set
        // stay selected.
        tv.setSelection(StructuredSelection.EMPTY);
        tv.refresh();

        // Only a MessageBrowserTab has its summary rebuilt; any other tab object is ignored.
        if(tab != null &&  tab instanceof MessageBrowserTab) { 
            ((MessageBrowserTab)tab).createSummary();
        }
    }

    public static void removeFilter(Object tab, TableViewer tv, String[] selection) {
        // Each selected name removes every stored filter whose toString() equals it, so duplicates
        // with the same name all go; removal uses the iterator from the shared map.
        for(int i = 0; i< selection.length; i++) {
            String filterName = selection[i];
            Iterator<EventFilter> it = getActiveFiltersIterator(tv);
            while(it.hasNext()) {
                if((it.next()).toString().equals(filterName)) {
                    it.remove();
                }
            }
        }
        ViewerFilter[] t = (m_filters.getArray(tv)).toArray(new EventFilter[0]);
        tv.setFilters(t);    
        tv.setSelection(StructuredSelection.EMPTY);
        tv.refresh();

        if(tab != null &&  tab instanceof MessageBrowserTab) { 
            ((MessageBrowserTab)tab).createSummary();
        }
    }
    
    public static void removeFiltersForTable(Object tab, TableViewer tv) {
    	// Drops only the stored entry; the filters already installed in the viewer are left as
    	// they are.
    	m_filters.remove(tv);
    }
    
    public static void resetFilters(Object tab, TableViewer tv, HashMapArray<TableViewer, EventFilter> filters) {
        // Replaces the stored list for tv with the one from filters; the viewer's installed
        // filters are not reset here, so a later addFilter, removeFilter or run must do that.
        ArrayList<EventFilter> eFilters = (ArrayList<EventFilter>)filters.get(tv);
        m_filters.remove(tv);
        m_filters.put(tv, eFilters);
        
        if(tab != null &&  tab instanceof MessageBrowserTab) {
            ((MessageBrowserTab)tab).createSummary();
        }
    }

    public static boolean hasFilter(TableViewer tv, EventFilter ef) {
        // A missing list and an empty list both answer false; otherwise the result rests on
        // EventFilter equality.
        List<EventFilter> array = m_filters.getArray(tv);
        if(array == null || array.size() == 0) {
            return false;
        }
        return array.contains(ef);
    }
    
    /**
     * Returns the first filter whose toString() equals name, or null when none matches.
     */
    public static EventFilter getFilterByName(TableViewer tv, String name) {
        EventFilter filter = null;
        Iterator<EventFilter> it = getActiveFiltersIterator(tv);
        while(it.hasNext()) {
            EventFilter ef = it.next();
            if(ef.toString().equals(name)) {
                filter = ef;
                break;
            }
        }
        return filter;
    }
    
    public static void addSorter(TableViewer tv, ViewerSorter sorter) {
        tv.setSorter(sorter);
    }
    
    /**
     * True as soon as any stored filter for tv has m_isActive set, regardless of what the viewer
     * currently shows.
     */
    public static boolean hasActiveFilter(TableViewer tv) {        
        Iterator<EventFilter> it = m_filters.iterator(tv);
        EventFilter ef;
        while(it.hasNext()) {
            ef = it.next();
            if(ef.m_isActive) {
                return true;
            }
        }
        return false;
    }


    public ViewFilterAction (CTabItem tab, MessageBrowserTab window, TableViewer lv, EventFilter ef, String label, boolean isChecked, String title) {
        super("VFilter");
        m_window = window;
        m_lv     = lv;
        m_name   = label;
        m_ef     = ef;
        m_tab    = tab;
        
        // Without a filter this is the "Filters ..." entry that opens the dialog; it is disabled
        // on a tab whose data is a ServiceDashBoard.
        if(m_ef == null) {
            setText("Filters ...");
            setId("VF_new");
            m_title = "  Filter Dialog:  " + title;
            if(m_tab != null && m_tab.getData() != null &&  
               m_tab.getData() instanceof ServiceDashBoard) {
                setEnabled(false);
            }
        } else {
            setId("VF_" + m_name);
            // Agent-and-host filters and dashboards are labelled with title; all other filters use
            // their label.
            if(ef != null && ef instanceof EventFilterAgentAndHost) {
                setImageDescriptor(BMUI.IMAGE_DESCR_FILTERED);
                setText(title);
            } else if(ef != null && ef instanceof ServiceDashBoard) {
                setImageDescriptor(BMUI.IMAGE_DESCR_SDASH);
                setText(title);
            } else {
                setImageDescriptor(BMUI.IMAGE_DESCR_FILTERED);
                setText(m_name);
            }
            setChecked(isChecked);
            // A locked filter still appears in the menu but cannot be toggled.
            if(m_ef.m_isLocked) {
                setEnabled(false);
            }
        }
        // Applies after both branches: missing filter-modify permission, a dashboard filter, or a
        // missing tab or window disables the action.
        if(!UISettings.getInstance().IB_canModifyFilters() || 
           ef instanceof ServiceDashBoard ||
           m_tab == null || m_window == null) {
            setEnabled(false);
        }
    }
    
    
    // ==========================================================
    // ===== run ================================================
    // ==========================================================
    public void run() {
        // A disabled action does nothing, even when run is called directly.
        if(!isEnabled()) {
            return;
        }
        // even if there is a filter, i don't know if it has changed.
        boolean setFilters = false;
        if(m_ef == null) {                       
            showDialog2();
        } else {
            // Toggling only flips the flag on the shared filter object; setFilters forces the
            // stored list to be reinstalled below.
            m_ef.m_isActive = !m_ef.m_isActive;
            setFilters = true;
        }


        // Nothing is installed when the map is empty or holds no list for this viewer, but the
        // refresh below still happens.
        if(m_filters.size() > 0 &&
           m_filters.getArray(m_lv) != null) {
            
            List<EventFilter> viewFiltersExpected = m_filters.getArray(m_lv);

            // After the dialog, the viewer's filters are checked against the stored list: the
            // sizes must match, and each installed EventFilter must appear in the list with the
            // same active flag, lock flag and label. For example, stored [A, B] against installed
            // [A] differs in size, so the list is reinstalled.
            if(setFilters == false &&
               viewFiltersExpected.size() == m_lv.getFilters().length) {
                for(ViewerFilter vr : m_lv.getFilters()) {
                    if(vr instanceof EventFilter) {
                        EventFilter efInView = (EventFilter)vr;
                        int foundInExpected = viewFiltersExpected.indexOf(efInView);
                        if(foundInExpected == -1) {
                            setFilters = true;
                            break;
                        }
                        EventFilter expected = viewFiltersExpected.get(foundInExpected);
                        if(expected.m_isActive != efInView.m_isActive ||
                           expected.m_isLocked != efInView.m_isLocked ||
                           !expected.getLabel().equals(efInView.getLabel())) {
                            setFilters = true;
                            break;
                        }
                    } else {
                        setFilters = true;
                        break;
                    }
                }
            } else {
                setFilters = true;
            }

            if(setFilters) {
                ViewerFilter[] t = (viewFiltersExpected).toArray(new EventFilter[0]);
                m_lv.setFilters(t);
            }
        }

        m_lv.setSelection(StructuredSelection.EMPTY);
        // a manually locked table is unlocked for the refresh and locked again afterwards
        boolean state = m_window.isTableLockedManually();
        if (state == true) {
            m_window.setTableLocked(false, true);
        }
        
        m_lv.refresh();

        if(state == true) {
            m_window.setTableLocked(true, true);
        }
        
        // m_tab is a CTabItem, so these branches apply only when the tab item itself is a
        // MessageBrowserTab or a SimTab.
        if(m_tab != null) {
            if(m_tab instanceof MessageBrowserTab) {
                ((MessageBrowserTab)m_tab).createSummary();
            } else if(m_tab instanceof SimTab) {
                ((SimTab)m_tab).checkTitle();
            }
        }
        
        // Settings are stored and reloaded after every run, including a dialog run that changed
        // nothing.
        UISettings.getInstance().storeAndReload();
    }
    
    public void showDialog2() {
        // The dialog receives the viewer, the title, the tab and the window's events summary;
        // run() calls it before the comparison, so changes it makes to the viewer's filters are
        // picked up there.
        EventFilterDialog2 efd = new EventFilterDialog2(m_lv, 
                                                                m_title,
                                                                m_tab,
                                                                m_window.getEventsSummary());
        efd.open();      
    }    
    
    public TableViewer getTableViewer() {
        return m_lv;
    }
    
    public String getText() {
        String text = super.getText();
        // Labels over 50 characters are cut to their first 50 characters plus "...", so a
        // 60-character label shows as 53 characters.
        if (text.length() > 50) {
            text = text.substring(0,50)+"...";
        }
        return text;
    }
    
    public static List<EventFilter>getFilters(TableViewer tv) {
    	// Returns whatever the map holds for tv, which may be null.
    	return m_filters.getArray(tv);
    }
    
}
