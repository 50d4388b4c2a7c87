/*
 * Builds one context-menu entry for a Label, where a numeric type picks the text, the id, the
 * icons and the shortcut: 1 Cut, 2 Copy, 3 Paste, 4 Delete, 5 Select All, 6 Undo, 7 Redo. Every
 * configured entry ends up disabled, and run() does nothing, so the entries only appear greyed out
 * in the menu.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.gui.Activator;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

public class AddLabelContentMenuAction extends Action
{
	/**
	 * Stays -1 when the constructor gets a type below 1.
	 */
	private int		m_actionType=-1;

    public AddLabelContentMenuAction(Label field,int actionType)
    {
        super("CopyPasteAction");
        // A type below 1 returns before any setup, leaving the action with no text or id, and
        // enabled as Action is by default.
        if(actionType < 1) return;

        this.m_actionType = actionType;

        // get images (e.g. for cut, copy, paste, ..) from the shared images
        IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
		ISharedImages sharedImages =  window.getWorkbench().getSharedImages();

        // Configure action depending on type
        this.setEnabled(false);
        switch(m_actionType)
        {
        case 1:
        	this.setText("Cut");
    		this.setId("cut");
	        this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT));
	        this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_CUT_DISABLED));
	        // The SWT.CTRL modifier mask is combined with the character code to form the Ctrl+X
	        // shortcut.
	        this.setAccelerator(SWT.CTRL | 'X');
        	break;
        case 2:
        	this.setText("Copy");
        	this.setId("copy");
        	this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
        	this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
        	this.setAccelerator(SWT.CTRL | 'C');
        	break;
        case 3:
        	this.setText("Paste");
        	this.setId("paste");
        	this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE));
        	this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_PASTE_DISABLED));
        	this.setAccelerator(SWT.CTRL | 'V');
        	break;
        // Delete gets icons but no keyboard shortcut.
        case 4:
        	this.setText("Delete");
        	this.setId("delete");
        	this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        	this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
        	break;
        // Select All sets only its text and id: no icon and no shortcut.
        case 5:
        	this.setText("Select All");
    		this.setId("selectall");
        	break;
        case 6:
        	this.setText("Undo");
    		this.setId("undo");
    		this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO));
    		this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_UNDO_DISABLED));
    		this.setAccelerator(SWT.CTRL | 'Z');
        	break;
        case 7:
        	this.setText("Redo");
    		this.setId("redo");
    		this.setImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO));
    		this.setDisabledImageDescriptor(sharedImages.getImageDescriptor(ISharedImages.IMG_TOOL_REDO_DISABLED));
    		this.setAccelerator(SWT.CTRL | 'Y');
        	break;
        }
		return;
	}

	@Override
	public void run()
	{
		// Triggering the entry has no effect.
		return;
	}
}
