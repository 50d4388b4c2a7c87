package com.britevio.ext;

/**
 * An action the agent (or server) runs on request; the returned text is the action's output.
 */
public interface IAction {
	public String run(String[] parameters, int timeout);
}
