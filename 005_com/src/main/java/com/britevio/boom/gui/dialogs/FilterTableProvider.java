package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterAgentAndHost;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.gui.views.actions.ViewFilterAction;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;

/*
 * This class acts as the content provider and label provider for the table in EventFilterDialog2
 */
public class FilterTableProvider implements IStructuredContentProvider, ITableLabelProvider
{
    private ArrayList<EventFilter> m_elements = null;
    private TableViewer m_message_tv = null;
    
    // the table viewer
    private TableViewer m_filter_tv = null;
    
    // the dialog
    private EventFilterDialog2 m_evDialog = null;
    
    /**
     * Filters are loaded at once so that getElements has content before the first refresh.
     */
    public FilterTableProvider(TableViewer message_tv, TableViewer filter_tv, EventFilterDialog2 evDialog)
    {
        m_message_tv = message_tv;
        m_filter_tv = filter_tv;
        m_elements = new ArrayList<EventFilter>();
        m_evDialog = evDialog;
        loadFilters();
    }
    
    /*
     * load the active EventFilters of the message viewer
     */
    public void loadFilters()
    {
        // A new list each time; arrays already returned by getElements are separate copies and do
        // not change.
        m_elements = new ArrayList<EventFilter>();

        Iterator<EventFilter> it = ViewFilterAction.getActiveFiltersIterator(m_message_tv);
        
        while (it.hasNext())
        {
            EventFilter ef = it.next();
            
            // skip the agent/host filters and the service dashboards
            if (ef instanceof EventFilterAgentAndHost || ef instanceof ServiceDashBoard)
            {
            }
            else
            {
                // only the filters belonging to this viewer
                if (ef.m_tv == m_message_tv)
                {
                    m_elements.add(ef);    
                }
            }
        }
    }
    
    /*
     * The table elements
     */
    @Override
    public Object[] getElements(Object inputElement)
    {
        return m_elements.toArray();
    }
    
    /*
     * Updates the table.
     * The Eventfilters are reloaded, then the table is refreshed.
     * The given EventFilter ef is set as the currently selected one.
     * (the field m_evDialog.m_selectedFilter is updated, before refreshing the table.)
     */
    public void updateTable(EventFilter ef)
    {
        m_evDialog.m_selectedFilter = ef;
        loadFilters();
        m_filter_tv.refresh();
        
        TableItem[] itemList = m_filter_tv.getTable().getItems();
      
        if (ef != null)
        {
            // Rows are matched by the text shown in column 1 against ef.toString(); if several
            // rows match, the last one ends up selected.
            for (int i = 0 ; i < itemList.length; i++) {
                if 
                (itemList[i].getText(1).equals(ef.toString()))
                    m_filter_tv.getTable().setSelection(i);
            }
        }    
    }
    
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { ;}
    

    public Image getColumnImage(Object element, int columnIndex) { return null; }

    @Override
    public String getColumnText(Object element, int columnIndex)
    {
        EventFilter ef = (EventFilter)element;
        
        switch (columnIndex)
        {
            // Column 0 has no text. Fetching its label is used to set the row's check box from
            // m_isActive, finding the row whose item data is this same filter object.
            case 0 :
                TableItem[] items = m_filter_tv.getTable().getItems();
           
                for (int i = 0; i < items.length; i++)
                {
                    if (items[i].getData() == ef)
                    {
                        items[i].setChecked(ef.m_isActive);
                        break;
                    }        
                }
                return "";
            case 1:
                return ef.getLabelOrName();
            default:
                return "";
        }
    }

    public void addListener(ILabelProviderListener listener) { ;}

    public void dispose() { ;}

    public boolean isLabelProperty(Object element, String property) { return false; }

    public void removeListener(ILabelProviderListener listener) { ;}

}
