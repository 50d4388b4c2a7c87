/*
 * Manages the filters shown on assignment table viewers, and sets the filtered icon on the
 * viewer's tab to match. A static map, shared by every instance, holds a filter list for each
 * viewer. addFilter and run both push that list back through setFilters. A named instance finds
 * the stored filter whose toString equals its name, then removes it or toggles it. An unnamed
 * instance opens a dialog and adds the filter it returns. Every run then reapplies the list,
 * updates the tab image, clears the selection and refreshes the viewer.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.AssignmentFilter;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.AssignmentFilterDialog;
import com.britevio.boom.gui.views.AssignmentsSummaryView;
import com.britevio.shared.utils.HashMapArray;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;

public class AssignmentFilterAction extends Action
{
  /**
   * Static, so all actions and all viewers share it. A viewer's entry only grows through addFilter
   * and the dialog path of run.
   */
  public static HashMapArray<TableViewer, AssignmentFilter> m_filters = new HashMapArray<TableViewer, AssignmentFilter>();
  private TableViewer m_tableViewer = null;
  private String m_name = null;
  private CTabItem m_tab = null;

  public static Iterator<AssignmentFilter> getActiveFiltersIterator(TableViewer tv)
  {
    return m_filters.iterator(tv);
  }

  public static void addFilter(TableViewer tv, AssignmentFilter af) {
    m_filters.putV(tv, af);
    // The whole list for the viewer is rebuilt into the array, so earlier filters stay applied
    // along with the new one.
    ViewerFilter[] filters = m_filters.getArray(tv).toArray(new AssignmentFilter[]{});
    tv.setFilters(filters);
  }

  public static void addSorter(TableViewer tv, ViewerSorter sorter)
  {
    tv.setSorter(sorter);
  }

  /**
   * A null name makes the "New Filter" action, which opens the dialog. Otherwise the name must
   * equal a stored filter's toString, and isChecked is applied only in that case.
   */
  public AssignmentFilterAction(IWorkbenchWindow window, TableViewer tv, String name, CTabItem tab, boolean isChecked)
  {
    super("AFilter");

    if (name == null) {
      setText("New Filter");
      setId("AF_new");
    } else {
      setText(name);
      setId("AF_" + name);
      setImageDescriptor(BMUI.IMAGE_DESCR_FILTERED);
      setChecked(isChecked);
    }

    this.m_tableViewer = tv;
    this.m_name = name;
    this.m_tab = tab;
  }

  public void run()
  {
    boolean hasActiveFilters = false;

    if (this.m_name != null)
    {
      Iterator filters = getActiveFiltersIterator(this.m_tableViewer);
      while (filters.hasNext()) {
        AssignmentFilter af = (AssignmentFilter)filters.next();
        // Matching is by toString text, and the break below stops after the first match, so only
        // one filter changes per run.
        if (af.toString().equals(this.m_name)) {
          String viewerType = (String)this.m_tableViewer.getData(AssignmentsSummaryView.VIEWER_TYPE);
          // A single-deployed viewer removes the match outright. Queue and running viewers toggle
          // m_isActive on default filters and remove the others. Any other viewer type leaves the
          // list unchanged.
          if (viewerType.equals(AssignmentsSummaryView.SINGLE_DEPLOYED_TABLE_VIEWER)) {
            filters.remove();
          } else if ((viewerType.equals(AssignmentsSummaryView.DEPLOYMENT_QUEUE_TABLE_VIEWER)) || (viewerType.equals(AssignmentsSummaryView.DEPLOYMENTS_RUNNING_TABLE_VIEWER)))
          {
            if (af.m_isDefault) {
              af.m_isActive = (!af.m_isActive);
            }
            else filters.remove();

          }

          break;
        }

      }

    }
    else
    {
      try
      {
        AssignmentFilter assignFilter = showDialog();
        if (assignFilter != null)
        {
          boolean filterExists = false;
          // A dialog result whose toString equals an existing filter reactivates that filter
          // instead of adding a duplicate entry.
          List list = (List)m_filters.get(this.m_tableViewer);
          if (list != null)
          {
            for (int i = 0; i < list.size(); i++) {
              AssignmentFilter af = (AssignmentFilter)list.get(i);
              if (af.toString().equals(assignFilter.toString()))
              {
                filterExists = true;
                af.m_isActive = true;

                break;
              }

            }

          }

          if (!filterExists) {
            m_filters.putV(this.m_tableViewer, assignFilter);
          }
        }
      }
      catch (RuntimeException e)
      {
      }
    }

    // getArray is null when this viewer has no entry yet. In that case no filters are applied and
    // the tab icon is cleared.
    if ((m_filters.size() > 0) && (m_filters.getArray(this.m_tableViewer) != null))
    {
      ViewerFilter[] filters = (ViewerFilter[])m_filters.getArray(this.m_tableViewer).toArray(new AssignmentFilter[0]);
      this.m_tableViewer.setFilters(filters);

      for (int i = 0; i < filters.length; i++)
      {
        AssignmentFilter ef = (AssignmentFilter)filters[i];
        // Any non-default filter counts as active, and a default filter counts only while
        // m_isActive. For example, [default inactive, default active] sets the icon, while
        // [default inactive] alone clears it.
        if ((!ef.m_isDefault) || ((ef.m_isDefault) && (ef.m_isActive)))
        {
          hasActiveFilters = true;
          break;
        }
      }
    }

    if (hasActiveFilters)
      this.m_tab.setImage(BMUI.IMAGE_FILTERED);
    else {
      this.m_tab.setImage(null);
    }

    // The selection is cleared before refresh, so no row stays selected after filtering removes
    // it.
    this.m_tableViewer.setSelection(StructuredSelection.EMPTY);
    this.m_tableViewer.refresh();
  }

  /**
   * Blocks until the dialog closes. The returned m_assignFilter may be null, and run checks for
   * that before using it.
   */
  public AssignmentFilter showDialog()
  {
    AssignmentFilterDialog afd = new AssignmentFilterDialog(Display.getCurrent().getActiveShell(), this.m_tableViewer);

    afd.setBlockOnOpen(true);
    afd.open();

    return afd.m_assignFilter;
  }

  public TableViewer getTableViewer() {
    return this.m_tableViewer;
  }
}
