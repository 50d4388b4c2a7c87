package com.britevio.boom.gui.views.sim;

import com.britevio.boom.gui.views.BTableViewer;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Table;

/**
 * A TableViewer that provides a facility for 3rd parties to be notified when
 * a filter is added or removed from it.  
 */
public class IndicationPatternTableViewer extends BTableViewer {
    /**
     * Listeners run in registration order. Registering the same listener twice makes it run twice
     * per filter change, and one remove call drops only one of those entries.
     */
    private List<FilterChangeListener> listeners = new ArrayList<FilterChangeListener>();
    
    /**
     * Default constructor 
     * @param table        the SWT Table object on which this Viewer operates 
     */
    public IndicationPatternTableViewer(Table table) {
        super(table);
    }
    
    /**
     * Adds a FilterChangeListener for notification of events
     * @param listener        the listener to be notified of filter changes
     */
    public void addFilterChangeListener(FilterChangeListener listener) {
        listeners.add(listener);
    }
    
    /**
     * Removes a FilterChangeListener for notification of events
     * @param listener        the listener to be removed
     */    
    public void removeFilterChangeListener(FilterChangeListener listener) {
        listeners.remove(listener);
    }
    
    @Override
    public void addFilter(ViewerFilter filter) {
        super.addFilter(filter);
        
        // Listeners are notified only after the superclass has applied the change, so
        // recalculating clusters sees the new filter set.
        this.notifyListeners();
    }
    
    @Override
    public void removeFilter(ViewerFilter filter) {
        super.removeFilter(filter);
        
        this.notifyListeners();
    }
    
    @Override
    public void setFilters(ViewerFilter[] filters) {
        super.setFilters(filters);
        
        this.notifyListeners();
    }
    
    @Override
    public void resetFilters() {
        super.resetFilters();
        
        this.notifyListeners();
    }
    
    private void notifyListeners() {
        // This loops over the live list, so a listener must not add or remove listeners from
        // inside recalculateClusters.
        for (FilterChangeListener listener : listeners) {
            listener.recalculateClusters();
        }
    }
}
