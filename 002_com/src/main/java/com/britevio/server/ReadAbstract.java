package com.britevio.server;

import com.britevio.sa.Opts;
import com.britevio.server.ext.ForwardActionsManager;
import com.britevio.shared.SEventFwd;

/**
 * Abstract class used as a superclass for read-classes.
 *
 */
public abstract class ReadAbstract {


	/**
	 * Adds t1 value to event, adds agent info and
	 * autostart info in case need to start application automatically
	 *
	 * @param ac
	 * @param mInstructionServer
	 * @param sef SEventFwd
	 */
	protected void resolveFields(AgentCard ac, String mInstructionServer, SEventFwd sef) {

		sef.setAgentNode(ac.getAgentHost());
		sef.setT1(ac.getAgentID());
		sef.setNode(ServerEngine.getInstance().getHostnameResolver().getNameForAlias(sef.getNode(), ac.getAgentID()));

		String instruction = sef.getT3();
		if ((instruction != null) && (instruction.length() > 0)) {
			String resolvedInstruction = instruction.replace("<$INSTRUCTION_SERVER>", mInstructionServer);
			resolvedInstruction = ForwardActionsManager.prepareStringURLEncoded(sef, resolvedInstruction);
			sef.setT3(resolvedInstruction);
		}

		String aaStartOnDuplicate = sef.m_CustomAttributes.remove(Opts.AUTOACTION_START_ON_DUPLICATE);
		//We have to add AUTOACTION_START_ON_DUPLICATE param to T2
		if(aaStartOnDuplicate != null) {
			String t2 = sef.getT2();
			if(t2 == null || t2.length() == 0) {
				t2 = new StringBuilder().append('\n').append(aaStartOnDuplicate).toString();
			} else {
				String[] arr = t2.split("\n");
				if(arr.length<=1) {
					t2 = new StringBuilder().append(arr.length > 0 ? arr[0] : "").append('\n').append(aaStartOnDuplicate).toString();
				}else{/*
								See Opts.setEventAutoActionParams for field format details
								*/
					arr[1] = ""+aaStartOnDuplicate;
					StringBuilder sb = new StringBuilder();
					for (String par : arr) {
						sb.append(par).append('\n');
					}
					t2 = sb.toString();
				}
			}
			sef.setT2(t2);
		}
		
	}

}
