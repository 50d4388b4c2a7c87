/*
 * Runs an external command locally with a time limit and records its output as an annotation on
 * the message whose ID it was given. onRun fills m_result and m_isSuccess, and handleResult must
 * run afterwards to save an "AAT" annotation on success or "AAF" on failure, then set the
 * message's annotation flag.
 */
package com.britevio.server;

import com.britevio.log.RTLogger;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.shared.Annotation;

import java.io.File;

public class AutoActionLocalJob extends ServerAction {


	//runtime properties
	String m_exec = null;
	String m_msgID = null;
	int m_timeoutSeconds = 300;
	boolean m_isSuccess =false;
	String m_result = null;
	
	public AutoActionLocalJob(String exec, String messageID, int timeoutSeconds) {
		m_exec = exec;
		m_msgID = messageID;
		m_timeoutSeconds = timeoutSeconds;
	}
	
	@Override
	public String getActionID() {
		// The message ID is prefixed with "AALJ|", so message "42" gives "AALJ|42".
		return "AALJ|"+m_msgID;
	}

	@Override
	public void handleResult() {
		//task is done, the annotation is saved and the annotation flag of the event is set
		long time = System.currentTimeMillis();
		if(m_isSuccess) {
			String text = m_result;
			// Null output becomes a placeholder, so a successful annotation never shows "null".
			if(text == null )
				text = "<noOutput>";
			text = "BOOM_SERVER\n"+ text;//OK
			Annotation ann = new Annotation(text,time,"AAT");
			ServerEngine.getInstance().getEventsRouter().getEventOperations().markToSaveAnnotations(m_msgID, ann);

			if(RTLogger.getCurrentLevel() >= 5 )
				RTLogger.print(5, "Local action successed for message ID:" + m_msgID + " " + "AAT" );
			ServerEngine.getInstance().getEventsRouter().getEventOperations().setAnnotationFlag(m_msgID);			
		}else {
			String text = "BOOM_SERVER\n"+ m_result ;//FAILED
			Annotation ann = new Annotation(text,time,"AAF");
			ServerEngine.getInstance().getEventsRouter().getEventOperations().markToSaveAnnotations(m_msgID, ann);
			if(RTLogger.getCurrentLevel() >= 5 )
				RTLogger.print(5, "Local action failed for message ID:"+ m_msgID + " " + "AAF");
			ServerEngine.getInstance().getEventsRouter().getEventOperations().setAnnotationFlag(m_msgID);			
		}
	}

	@Override
	public void onRun() {
		try {
			// The command runs in the server process's working directory, and a nonzero result
			// code keeps the output but leaves m_isSuccess false.
			ExecResult er = ExecUtils.exec2(m_exec, new File("."), m_timeoutSeconds );
			if(er.resultCode == 0 ) {
				m_result = er.getOutput();
				m_isSuccess = true;
			}else {
				m_result = er.getOutput();
			}		
		}catch(Throwable e) {
			m_result = e.getMessage();
		}
	}

	@Override
	public boolean isSuccess() {
		return m_isSuccess;
	}

}
