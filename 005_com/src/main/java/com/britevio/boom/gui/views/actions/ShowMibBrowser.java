/*
 * Menu action, always enabled and bound to Ctrl+M, that opens a new MIB browser window on each
 * run.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.snmp.MIBBrowser;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;

public class ShowMibBrowser extends Action
{

    public ShowMibBrowser()
    {
        super("MIB Browser");

        setId("boom.ShowMIBBrowser");

        setImageDescriptor(BMUI.IMAGE_DESCR_UPLOAD_FILE);
        setAccelerator(SWT.CTRL | 'M');

        setEnabled(true);
    }
    
    public void run()
    {
        MIBBrowser mb = new MIBBrowser();
        mb.open();
    }
}
