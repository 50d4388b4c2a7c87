/*
 * Reads what is assigned to one agent. The reply has three sections, each led by a string and a
 * count: monitors, then messages, then assignments with type and deployment status. All entries
 * are collected as AssignedElement objects in that order. A leading "F" ends the read at once with
 * nothing stored. processAssigned does the work and sends the command itself, so any caller of it
 * starts the exchange. The list is stored whether or not the final status is "T", but success is
 * set only on "T".
 */
package com.britevio.ctrl.sc.in;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ScGetAssigned extends ServerClient {

	public ScGetAssigned(IServerAuth serverAuth, String agentID) {
		super(serverAuth);
		setCommand("GETASSIGNED", agentID);
	}

	@SuppressWarnings("unchecked")
	public List<AssignedElement> getResultObject() {
		return (List<AssignedElement>) m_result;
	}

	@Override
	protected void runCommand(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		processAssigned(is, os);
	}

	public void processAssigned(SDataInputStream is, SDataOutputStream os) throws IOException, InterruptedException {
		try
		{
			
			os.writeUTF(m_command);
			os.writeUTF(m_action);

			String type = is.readUTF();
			if (type.equals("F")) { 
				// Returns before reading the sections, so the result and success flag keep their
				// earlier values.
				return; // failure
			}
			
			List<AssignedElement> assigned = new ArrayList<AssignedElement>();
			
			// READ monitors
			int size = is.readInt();
			for (int i = 0; i < size; i++) {
				String monitor = is.readUTF();
				String version = is.readUTF();
				AssignedElement ae = new AssignedElement();
				ae.setName(monitor);
				ae.setType("mon");
				ae.setVersion(version);
				assigned.add(ae);				
			}
			
			
			// READ messages
			type = is.readUTF();
			size = is.readInt();
			for (int i = 0; i < size; i++) {
				String monitor = is.readUTF();
				String version = is.readUTF();
				AssignedElement ae = new AssignedElement();
				ae.setName(monitor);
				ae.setType("msg");
				ae.setVersion(version);
				assigned.add(ae);				
			}
			

			//READ about
			type = is.readUTF(); // should be about
			size = is.readInt();
			for (int i=0; i<size;i++) {
				
					String assignmentName = is.readUTF();
					String typeOfAssignment = is.readUTF();
					String version = is.readUTF();
					int deploymentStatus = is.readInt();
					
					AssignedElement ae = new AssignedElement();
					ae.setName(assignmentName);
					ae.setType(typeOfAssignment);
					ae.setDeploymentStatus(deploymentStatus);
					// An empty or null version leaves the element's version null.
					if (version !=null && version.length() >0) ae.setVersion(version);
					assigned.add(ae);
					
			}
			
			String status = is.readUTF();
			// status
			if (status.equals("T")) {
				isOKFinished = true;
			}

			// The list is stored even when the status is not "T", so callers must check the
			// success flag as well.
			m_result = assigned;

		}catch (RuntimeException e) {
			// Any other failure is logged. The result then stays unset, because it is assigned only
			// after every section is read.
			RTLogger.print(5, "PPA3946", e);
		} catch (IOException e) {
			// I/O failures reach the caller; other errors are only logged.
			throw e;
		} catch (Throwable e) {
			RTLogger.print(5, "PPA3546", e);
		}
	}
	
	/**
	 * An inner class, so each instance belongs to an enclosing ScGetAssigned. processAssigned
	 * never sets a parent name, so every element it builds reports itself as a single assignment.
	 */
	public class AssignedElement {

		private String m_parentName;
		private String m_name;
		private String m_type;
		private String m_version;

		private int m_deploymentStatus;

		public boolean isSingleAssignemnt() {
			return m_parentName == null;
		}

		public String getParentName() {
			return m_parentName;
		}

		public void setParentName(String parentName) {
			m_parentName = parentName;
		}

		public String getName() {
			return m_name;
		}

		public void setName(String name) {
			m_name = name;
		}

		public String getType() {
			return m_type;
		}

		public void setType(String type) {
			m_type = type;
		}

		public String getVersion() {
			return m_version;
		}

		public void setVersion(String version) {
			m_version = version;
		}

		public int getDeploymentStatus() {
			return m_deploymentStatus;
		}

		public void setDeploymentStatus(int deploymentStatus) {
			m_deploymentStatus = deploymentStatus;
		}
	}
}
