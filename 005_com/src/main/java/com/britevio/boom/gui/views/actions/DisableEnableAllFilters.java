/*
 * Sets every unlocked event filter of a message-browser table to one target state, enabled or
 * disabled, chosen at construction. The constructor collects only filters whose state differs from
 * the target and leaves out agent/host and service dashboard filters. If none qualify, or filters
 * may not be modified, the action is disabled. run sets the flags, clears the selection, refreshes
 * the table, rebuilds the tab summary and then stores the UI settings.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterAgentAndHost;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.MessageBrowserTab;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.custom.CTabItem;

public class DisableEnableAllFilters extends Action {

  public TableViewer m_tv = null;
  public CTabItem    m_tab = null;
  /**
   * Target state: true turns the gathered filters on, false turns them off.
   */
  boolean m_enable = true;
  
  /**
   * Filled once in the constructor; run changes only these filters.
   */
  private List<EventFilter> m_filters = new ArrayList<EventFilter>();
  
  public DisableEnableAllFilters(CTabItem tab, TableViewer tv, boolean enable) {
    super(enable ? "Enable All Filters" : "Disable All Filters", 0);
   
    m_tv = tv;
    m_tab = tab;
    m_enable = enable;
    
    if (!UISettings.getInstance().IB_canModifyFilters() || m_tv == null || m_tab ==null || !(m_tab instanceof MessageBrowserTab)) {
      setEnabled(false);
      return;
    }
    
    for (ViewerFilter vf : m_tv.getFilters()) {
      // Agent/host and service dashboard filters are skipped even though they are viewer filters,
      // so this action never toggles them.
      if (!(vf instanceof EventFilterAgentAndHost) && !(vf instanceof ServiceDashBoard)) {
        if (vf instanceof EventFilter) {
          EventFilter ef = (EventFilter) vf;
          if (!ef.m_isLocked) { // only select them if they are not locked
            // Example: with enable true, an unlocked inactive filter is gathered and an unlocked
            // active one is skipped, because it already has the target state.
            if (enable && !ef.m_isActive)       m_filters.add(ef);
            else if (!enable && ef.m_isActive)  m_filters.add(ef);
          }
        }
      }
    }
    if(m_filters.size() == 0) {
      setEnabled(false);
    }
  }
  
  @Override
  public void run() {
    if (!this.isEnabled())
      return;

    try {
      for (int i = 0 ; i < m_filters.size() ; ++i) {
        EventFilter ef = m_filters.get(i);
        ef.m_isActive = m_enable;
      }
      // The selection is cleared before the refresh, since the refresh shows a different set of
      // rows once the filters change.
      m_tv.setSelection(StructuredSelection.EMPTY);
      m_tv.refresh();
      
      // The summary is rebuilt after the refresh so that it reflects the new filter states.
      if (m_tab != null && m_tab instanceof MessageBrowserTab) {
        MessageBrowserTab mbt = (MessageBrowserTab) m_tab;
        mbt.createSummary();
      }
  
      UISettings.getInstance().storeAndReload();
    }
    catch(Throwable th){}
  }
}
