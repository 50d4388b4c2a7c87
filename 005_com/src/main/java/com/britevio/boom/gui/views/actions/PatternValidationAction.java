/*
 * Menu action, bound to Ctrl+Enter and always enabled, that opens the pattern validation dialog in
 * PatternValidator's JAVA mode.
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
public class PatternValidationAction extends Action {

    public PatternValidationAction() {
        super("ShowPatternValidationDialog");
        
        setText("Pattern Validation (Java)");
        setId("boom.ShowPVD");
        setAccelerator(SWT.CTRL | SWT.CR);
        setImageDescriptor(BMUI.IMAGE_DESCRIPTOR_PATTERN_VALIDATION);

       	setEnabled(true);
    }

    public void run() {
		// A fresh dialog is created on each run, with the JAVA mode constant choosing the
		// validator.
		PVDialog dialog = new PVDialog(PatternValidator.JAVA);
		dialog.open();
    }
}
