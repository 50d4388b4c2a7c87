/*
 * Interface for a pattern check reporting progress: supplies the pattern, reports cancellation,
 * accepts a stop and exposes an SWT progress bar.
 */
package com.britevio.boom.gui.dialogs;

import org.eclipse.swt.widgets.ProgressBar;

public interface IPatternValidation {

//////////////////////////////////////////////////////////////////////////////////////////////////

	public String getPattern ();
	
	public boolean isCanceled ();
	
	public void setStopped();
	
	public ProgressBar getProgressBar ();
	
//////////////////////////////////////////////////////////////////////////////////////////////////
	
}
