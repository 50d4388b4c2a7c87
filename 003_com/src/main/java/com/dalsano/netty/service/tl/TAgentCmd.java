/*
 * An element holding a numeric agent command and optional string parameters, with command codes
 * GETFILESFROMDIR 11 and GETFILESFROMDIR_RECUSRSIVE 12. equals and hashCode use the inherited id,
 * the command and the contents of the parameter array.
 */
package com.dalsano.netty.service.tl;

import java.util.Arrays;
import java.util.Objects;

public class TAgentCmd extends TAbstractElement {

	public static final int GETFILESFROMDIR = 11;
	public static final int GETFILESFROMDIR_RECUSRSIVE = 12;
	
	private int agentCommand;
	private String[] agentCommandParameters;


	public TAgentCmd(int agentCommand) {
		this.agentCommand = agentCommand;
	}

	/**
	 * The stored array is the one given. new TAgentCmd(11) picks the single-argument constructor,
	 * so its parameters stay null, and null is not equal to an empty array.
	 */
	public TAgentCmd(int agentCommand, String... agentCommandParameters) {

		this(agentCommand);
		this.agentCommandParameters = agentCommandParameters;
	}



	public int getAgentCommand() {
		return agentCommand;
	}

	public void setAgentCommand(int agentCommand) {
		this.agentCommand = agentCommand;
	}

	/**
	 * The stored array itself is returned, so changing its elements changes equals and hashCode.
	 */
	public String[] getAgentCommandParameters() {
		return agentCommandParameters;
	}

	public void setAgentCommandParameters(String[] agentCommandParameters) {
		this.agentCommandParameters = agentCommandParameters;
	}

	@Override
	public String toString() {
		return "TAgentCmd{" +
				"agentCommand=" + agentCommand +
				", agentCommandParameters=" + Arrays.toString(agentCommandParameters) +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TAgentCmd tAgentCmd = (TAgentCmd) o;
		if (agentCommand != tAgentCmd.agentCommand) return false;
		if(!Objects.equals(getId(), tAgentCmd.getId())){
			return false;
		}
		// Arrays are compared by content, and null equals only null.
		return Arrays.equals(agentCommandParameters, tAgentCmd.agentCommandParameters);
	}

	@Override
	public int hashCode() {
		int result = Objects.hash(getId(),agentCommand);
		result = 31 * result + Arrays.hashCode(agentCommandParameters);
		return result;
	}
}
