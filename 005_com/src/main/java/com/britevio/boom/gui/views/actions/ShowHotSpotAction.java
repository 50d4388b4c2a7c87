/*
 * Menu action, bound to Ctrl+H, that opens the hot spot dialog on the active shell. It can be
 * enabled only while the user has both indication and node rights above DISABLED.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.HotSpotDialog2;
import com.britevio.shared.UserRight;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;

public class ShowHotSpotAction extends Action
{

    public ShowHotSpotAction()
    {
        super("HotSpot");

        setId("boom.ShowHostSpot");

        setImageDescriptor(BMUI.IMAGE_DESCR_HOTSPOT);
        setAccelerator(SWT.CTRL | 'H');

        // Starts disabled; the caller must enable it later through the overridden setEnabled
        // below.
        setEnabled(false);
    }
    
    public void run()
    {
        HotSpotDialog2 dialog = HotSpotDialog2.getHotSpotDialog2(Display.getCurrent().getActiveShell(), false, null);
        dialog.open();
    }

    /**
     * A request to enable is turned into disable when either right is DISABLED or lower. A request
     * to disable always passes through.
     */
    public void setEnabled(boolean enabled)
    {
        if(enabled)
        {
            if( (Repository.getInstance().getRights(UserRight.RIGHT_INDICATION) <= UserRight.DISABLED) || (Repository.getInstance().getRights(UserRight.RIGHT_NODES) <= UserRight.DISABLED) ) 
                enabled = false;
        }
        super.setEnabled(enabled);
    }
}
