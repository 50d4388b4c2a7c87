/*
 * Lazily created singleton event storage whose enabled flag switches outage fetching on the GUI
 * client on or off. It refreshes its registered table viewers according to the object each stores
 * under the "SUMMARY" key, pruning null, disposed or SWT-failing viewers. The storage disables
 * itself, calling removeAll, whenever its last viewer goes away through fillTable or
 * removeTableFromRefresh.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.views.CleaningModeView;
import com.britevio.boom.gui.views.MessageBrowserTab;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWTException;

public class EventStorageOutage extends EventStorage
{
    protected static volatile EventStorageOutage m_instanceOutage = null;
    protected AtomicBoolean             m_enabled = new AtomicBoolean(false);

    protected EventStorageOutage()
    {
    }

    public static EventStorage getInstance()
    {
        // Double-checked locking on a volatile field builds at most one instance even when called
        // from several threads.
        if (m_instanceOutage == null)
        {
            synchronized (EventStorageOutage.class)
            {
                if (m_instanceOutage == null)
                {
                    m_instanceOutage = new EventStorageOutage();
                }
            }
        }
        return m_instanceOutage;
    }

    @Override
    protected void refreshBrowsersDirect()
    {
        for (Iterator<TableViewer> it = m_tableViewers.iterator(); it.hasNext();)
        {
            TableViewer tv = it.next();
            if (tv == null || tv.getControl().isDisposed())
            {
                it.remove();
                continue;
            }
            try
            {
                Object data = tv.getData("SUMMARY");
                if (data != null)
                {
                    if (data instanceof MessageBrowserTab)
                    {
                        try
                        {
                            MessageBrowserTab messageBrowserTab = (MessageBrowserTab)data;
                            // A busy viewer keeps its current input, but its summary is still
                            // rebuilt.
                            if (!tv.isBusy())
                            {
                                tv.setInput(messageBrowserTab.getEventProvider().getElements(null));
                            }
    
                            messageBrowserTab.createSummary();
                        }
                        catch (Throwable e)
                        {
                            // Any failure for a message tab only skips this viewer; it stays
                            // registered for the next refresh.
                            continue;
                        }
                    }
                    else if (data instanceof CleaningModeView)
                    {
                        try
                        {
                            CleaningModeView cmw = (CleaningModeView)data;
                            cmw.refresh();
                        }
                        catch (Throwable e)
                        {
                        }
                    }
                }
            }
            catch (SWTException e)
            {
                // An SWT error from this viewer drops it from the refresh list.
                it.remove();
                continue;
            }
        }
    }

    @Override
    public void removeAll()
    {
        super.removeAll();
    }

    @Override
    public void enable(boolean enable)
    {
        // Acts only on a real change: enable(true) on an enabled storage fails the compare-and-set
        // and does nothing, while enable(false) after enabling stops outage fetch and calls
        // removeAll.
        if (m_enabled.compareAndSet(!enable, enable))
        {
            GuiClient.getInstance().activateOutageFetch(enable);
            if (!enable) removeAll();
        }
    }

    @Override
    public boolean fillTable()
    {
        boolean res = super.fillTable();
        // Checked after the base fill, so a storage with no viewers left is disabled.
        if (m_tableViewers.size() == 0)
        {
            enable(false);
        }
        return res;
    }

    @Override
    public void removeTableFromRefresh(TableViewer tv)
    {
        super.removeTableFromRefresh(tv);
        if (m_tableViewers.size() == 0)
        {
            enable(false);
        }
    }

    @Override
    public int getType()
    {
        return 1;
    }
}
