/*
 * Menu action, bound to Ctrl+Alt+Enter and always enabled, that opens the pattern validation
 * dialog in PatternValidator's SIMPLIFIED mode.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.PVDialog;
import com.britevio.boom.gui.utils.PatternValidator;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;

/**
 * Pattern Validation dialog
 */
public class PatternOVOValidationAction extends Action {

    public PatternOVOValidationAction() {
        super("ShowPatternOVOValidationDialog");
        
        setText("Pattern Validation (Simplified)");
        setId("boom.ShowPVDS");
        setAccelerator(SWT.CTRL | SWT.ALT | SWT.CR); 
        setImageDescriptor(BMUI.IMAGE_DESCRIPTOR_PATTERN_VALIDATION_SP);

       	setEnabled(true);
    }

    public void run() {
		// A new dialog is built on every run.
		PVDialog dialog = new PVDialog(PatternValidator.SIMPLIFIED);
		dialog.open();
    }
}
