/*
 * Builds a search row with a filter icon and a text field, and turns the typed text into a quick
 * filter on a message browser tab's table. Each key release calls runFilter, which cancels any
 * pending run and schedules StartSearchUIJob on a shared single-thread executor one second later;
 * that task hands a UIJob to UIJobManager, and the job's body calls applyFilter. applyFilter
 * installs a fresh MessageBrowserTableFilter for non-blank text and removes it for blank text.
 * m_filter holds the installed filter so it can be swapped or removed, and the icon is enabled
 * while a filter is set.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.views.BTableViewer;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.log.RTLogger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
* QuickFilterComposite
*/
public class QuickFilterComposite {
    private Object              m_object            = null;
    private Composite           m_searchComp        = null;
    private Text                m_searchText        = null;
    private Label               m_filterIcon        = null;
    protected static final String APPLY_FILTER      = "APPLY_FILTER";
    protected static final String REMOVE_FILTER     = "REMOVE_FILTER";
    private MessageBrowserTableFilter               m_filter            = null;
    private StartSearchUIJob    m_uijob             = null;
    private Future<Boolean>     m_uiJobFuture       = null;

    /**
     * Static, so every instance shares this one thread; its task only schedules a UIJob, so runs
     * are short and execute one after another.
     */
    private static ScheduledThreadPoolExecutor m_executor = new ScheduledThreadPoolExecutor(1);


    // Stand-alone UIJob
    public class StartSearchUIJob implements Callable<Boolean> {
        /**
         * Runs on the executor thread after the delay; it does not touch the widgets itself but
         * schedules a UIJob whose body calls applyFilter.
         */
        public Boolean call() throws Exception {
            UIJob uijob = new UIJob("QF" + m_object) {
                @Override
                public IStatus runInUIThread(IProgressMonitor monitor) {
                    applyFilter();
                    return Status.OK_STATUS;
                }
            };
            UIJobManager.getInstance().schedule(uijob);
            return true;
        }
    }

    /**
    * Constructor
    */
    public QuickFilterComposite(Composite parent, Object obj) {
        m_object = obj;
        m_uijob  = new StartSearchUIJob();

        createComposite(parent);
    }

    /**
    * Create composite and search text.
    *
    * @param Composite parent
    */
    public void createComposite(Composite parent) {
        m_searchComp = new Composite(parent, SWT.NONE);
        GridLayout gl = new GridLayout(2, false);
        gl.verticalSpacing = 0;
        gl.marginHeight = 0;
        m_searchComp.setLayout(gl);

        GridData gd = new GridData(SWT.FILL, SWT.TOP, true, false);
        m_searchComp.setLayoutData(gd);

        // Filter icon IMAGE_FILTERED_14x14
        m_filterIcon = new Label(m_searchComp, SWT.NONE);
        m_filterIcon.setImage(BMUI.IMAGE_FILTERED_14x14);
        m_filterIcon.setEnabled(false);

        // Search field
        m_searchText = new Text(m_searchComp, SWT.NONE);
        gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gd.minimumWidth = 10;
        m_searchText.setLayoutData(gd);

        // create context menu
        GUIDisplayElements gui = new GUIDisplayElements();
        gui.addDefaultTextContentMenu(m_searchText, true);

        m_searchText.addKeyListener(new KeyListener() {
            @Override
            public void keyPressed(KeyEvent e) { }

            @Override
            public void keyReleased(KeyEvent e) {
                // Every key release restarts the one-second delay, so typing "abc" quickly filters
                // once, about a second after the last key.
                runFilter();
            }
        });
    }

    /**
    * Set the layout data and re-layout the composite
    */
    public void setCompositeLayoutData(GridData data) {
        m_searchComp.setLayoutData(data);
        m_searchComp.layout(true);
    }

    /**
    * Set minimum text width.
    *
    * @param int minWidth defines the minimum with of the search text field
    */
    public void setTextMinWidth(int minWidth) {
        // Changes the existing GridData in place without laying out again; it relies on the field
        // still having the GridData set in createComposite.
        GridData gd = (GridData)m_searchText.getLayoutData();
        gd.minimumWidth = minWidth;
    }

    /**
    * Set filter text and apply the filter
    */
    public void setFilter(String text) {
        // Applies at once, without the one-second delay; any Throwable, for example from a
        // disposed widget, is swallowed.
        try {
            m_searchText.setText(text);
            applyFilter();
        } catch (Throwable tr) {
            // catch all Throwables and ignore this error
        }
    }

    public String getFilter() {
        try {
            return m_searchText.getText();
        } catch (Throwable tr) {
            // catch all Throwables and ignore this error
        }
        return null;
    }

    /**
    * Apply table filter
    */
    private void applyFilter() {
        if (m_searchText.getText().trim().length() > 0) {
            setFilter();
        } else {
            removeFilter();

            // Blank text also cancels any pending delayed run and forgets it, so the next
            // runFilter starts fresh.
            if (m_uiJobFuture != null) {
                m_uiJobFuture.cancel(true);
            }
            m_uiJobFuture = null;
        }
    }

    /**
    * Set message browser quick search filter
    */
    private void setFilter() {
        String searchText_trimmed = m_searchText.getText().trim();

        // Only a MessageBrowserTab is handled; for any other object nothing changes, not even the
        // icon.
        if (m_object instanceof MessageBrowserTab) {
            MessageBrowserTab tab = (MessageBrowserTab)m_object;
            BTableViewer tv = tab.getTableViewer();

            try {
                // Arrays.asList gives a fixed-size list, so the filters are copied into a
                // LinkedList that allows the remove and add below.
                List<ViewerFilter> filters = new LinkedList<>(Arrays.asList(tv.getFilters()));

                if (m_filter != null) {
                    // The previous quick filter is taken out first so only one quick filter is
                    // installed, while the viewer's other filters are kept.
                    filters.remove(m_filter);
                }

                m_filter = new MessageBrowserTableFilter(tab, searchText_trimmed);
                filters.add(m_filter);

                tv.setFilters(filters.toArray(new ViewerFilter[0]));

                tab.createSummary();
            } catch (Throwable e) {
                RTLogger.print(5, "", e);
            }
            // Outside the try, so the icon is enabled even when setting the filter failed and was
            // only logged.
            activateFilterIcon(true);
        }
    }

    /**
    * Remove message browser quick search filter
    */
    public void removeFilter() {
        activateFilterIcon(false);

        clearSearchText();

        // The icon and text are reset for any object type, while the viewer filter is only removed
        // for a MessageBrowserTab that has one installed.
        if ((m_filter != null) && (m_object instanceof MessageBrowserTab)) {
            MessageBrowserTab tab = (MessageBrowserTab)m_object;
            BTableViewer tv = tab.getTableViewer();

            tv.removeFilter(m_filter);
            m_filter = null;
        }
    }

    /**
    * Clear search text.
    */
    public void clearSearchText() {
        if (m_searchText.getText().length() > 0) {
            m_searchText.setText("");
        }
    }

    /**
    * Set search text
    */
    public void setSearchText(String text) {
        // Null or empty text is ignored, and the filter is not applied here; setFilter(String) or
        // runFilter does that.
        if ((text != null) && (text.length() > 0)) {
            m_searchText.setText(text);
        }
    }

    /**
    * Activate or deactivate filter icon.
    *
    * @param boolean activate activate icon. True activates and false deactivates the icon
    */
    public void activateFilterIcon(boolean activate) {
        m_filterIcon.setEnabled(activate);
    }

    /**
    * Schedules the quick filter to run after a short delay, cancelling a pending run
    */
    public void runFilter() {
        // Cancelling a future that already ran or was cancelled has no effect; cancelling one
        // still waiting stops it from scheduling its UIJob.
        if (m_uiJobFuture != null) {
            m_uiJobFuture.cancel(true);
        }

        // Example: keys released at 0.0 s and 0.6 s leave only the second schedule, which runs
        // near 1.6 s.
        m_uiJobFuture = m_executor.schedule(m_uijob , 1L, TimeUnit.SECONDS);
    }
}
