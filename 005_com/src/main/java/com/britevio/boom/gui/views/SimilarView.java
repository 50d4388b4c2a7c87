/*
 * Eclipse view for similar indications. When the user's RIGHT_INDICATION level is above 1, it
 * builds a SimilarViewFolder and schedules a UI job that opens a first closable SimTab and
 * activates the view. With a level of 1 or less it schedules a job that hides the view instead.
 * One static instance is kept: the constructor claims it only while it is empty, dispose clears
 * it, and showSim checks it before doing anything.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GuiClient;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.views.sim.SimTab;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

public class SimilarView extends ViewPart 
{

    /** view ID. */
    public static final String ID = "com.britevio.boom.gui.views.simview";
    
    /** the instance. */  
    public static SimilarView instance = null;
    
    public SimilarViewFolder m_folder;

    /**
     * The constructor.
     */
    public SimilarView() 
    {
        // Only the first view constructed registers itself; a later one stays unregistered until
        // dispose has reset instance to null.
        if (instance == null) 
        {
            instance = this;
        }
    }

    /**
     * Gets the instance of this view.
     * 
     * @return the instance of this view.
     */
    public static SimilarView getInstance() 
    {
        return instance;
    }

    /**
     * This is a callback that will allow us to create the viewer and initialize it.
     */
    @Override
    public void createPartControl(final Composite parent) 
    {
        int sim = Repository.getInstance().getRights(UserRight.RIGHT_INDICATION);
        
        if (sim <= 1)
        {
            GuiClient.getInstance();
            UIJob uiJob = new UIJob("Close View") {
                @SuppressWarnings("synthetic-access")
                @Override
                public IStatus runInUIThread(IProgressMonitor monitor) 
                {
                    getSite().getPage().
                          hideView(getSite().getPage().findView(SimilarView.ID));      
                    return Status.OK_STATUS;
                }
            };
            
            Repository.getUIJobManager().schedule(uiJob);
            
            return;
        }        
        m_folder = new SimilarViewFolder(this, parent, 2816);
        setTitleImage(BMUI.IMAGE_INDICATIONS_SIM);
 
        // The first tab is opened through a job, after the folder and title image are set, rather
        // than directly; showSim then creates the tab and selects it.
        UIJobManager.getInstance().schedule(new UIJob("simOpen")
        {
            @SuppressWarnings("synthetic-access")
            @Override
            public IStatus runInUIThread(@SuppressWarnings("hiding") final IProgressMonitor monitor)
            {
                showSim(m_folder);
                return null;
            }
        });
        
    }

    
    @Override 
    public void setFocus() 
    {   
    }

    @Override
    public void dispose()
    {
        // Tab disposal and super.dispose sit in separate try blocks, so a failure in one is logged
        // through RTLogger and the other still runs before instance is cleared.
        try
        {
            // dispose all CTabItem
            CTabItem items[] = this.m_folder.getItems();
            
            for (final CTabItem item : items)
            {
                item.dispose();
            }
            
            this.m_folder.dispose();
        }
        catch (Throwable e) 
        {
            RTLogger.print(5, "", e);
        }       

        try
        {
            super.dispose();
        }
        catch (Throwable e) 
        {
            RTLogger.print(5, "", e);
        }       
        
        instance = null;
    }

    /**
     * Opens a new similar tab in the given folder and activates this view.
     * 
     * @param folder the folder to add the tab to
     */
    public static void showSim(CTabFolder folder)
    {
        // Returns without creating a tab when no view is registered or the folder is disposed,
        // which is the case if the view was disposed before the scheduled job ran.
        if (getInstance() == null || folder.isDisposed())
            return;
        
        SimTab st = new SimTab(folder, SWT.CLOSE, null);
        folder.setSelection(st);
        
        // After the new tab is selected, brings this view to the front of the active workbench
        // page.
        Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(getInstance());
    }
}
