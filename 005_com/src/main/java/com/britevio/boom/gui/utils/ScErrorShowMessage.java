/*
 * Runs after a server command: when the command is supported but did not succeed, builds an error
 * text from the header plus either the last exception's message or, if there is no exception, the
 * result object. It then schedules a UI job that opens a message box with that text, so the box is
 * created on the UI thread whichever thread calls postProcess.
 */
package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.ServerClient;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Processor to display an UI error box on error.
 */
public class ScErrorShowMessage implements ICmdPostProcess
{
	String m_commandErrorHeader = null;
	
	
	
	public ScErrorShowMessage( String commandErrorHeader )
	{
		m_commandErrorHeader = commandErrorHeader;
	}
	
	
	
	@Override
	public void postProcess(ServerClient sc)
	{
		// Unsupported commands and successful ones show nothing.
		if ( sc.isSupported() && !sc.isSuccess() )
		{
			String message;
			if ( sc.getLastException() != null )
			{
				message = new StringBuilder( m_commandErrorHeader ).append( '\n' ).append( sc.getLastException().getMessage() ).toString();
			}
			else
				message = new StringBuilder( m_commandErrorHeader ).append( '\n' ).append( sc.getResultObject() ).toString();
			
			// The current time in milliseconds in the job name keeps names distinct between calls.
			UIJob uij = new UIJob( new StringBuilder( "SC Error Processing " ).append( System.currentTimeMillis() ).toString() )
			{
				@Override
				public IStatus runInUIThread( IProgressMonitor monitor )
				{
					new ShowMessageBox( "Error", message, 1 );
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule( uij );
		}
	}

}
