/*
 * A command element: a command string with parameters, flags for continuing after an error or
 * after success, a flag for an expected disconnect, a timeout of 30 seconds by default, help text,
 * and a list of additional success return codes. equals and hashCode cover every field plus the
 * inherited id.
 */
package com.dalsano.netty.service.tl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class TCmd extends TAbstractElement {

	private String cmd;
	/**
	 * Null until set, and toString then prints "null" for it.
	 */
	private String[] parameters = null;
	/**
	 * By default execution does not continue on error but does continue on success.
	 */
	private boolean continueOnError = false;
	private boolean continueOnSuccess = true;
	private boolean isDisconnectExpected;
	private int timeoutSec = 30;
	private String help;

	/**
	 * Created with the object and never replaced; the add and remove methods change it, and the
	 * getter returns this same list.
	 */
	private List<Integer> additionalSuccessReturnCodes = new ArrayList<>();



	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public String[] getParameters() {
		return parameters;
	}

	public void setParameters(String[] parameters) {
		this.parameters = parameters;
	}

	public boolean isContinueOnError() {
		return continueOnError;
	}

	public void setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
	}

	public boolean isDisconnectExpected() {
		return isDisconnectExpected;
	}

	public void setDisconnectExpected(boolean disconnectExpected) {
		isDisconnectExpected = disconnectExpected;
	}


	@Override
	public String toString() {
		// help is left out of this text.
		return "TCmd{" +
				"cmd='" + cmd + '\'' +
				", parameters=" + Arrays.toString(parameters) +
				", continueOnError=" + continueOnError +
				", continueOnSuccess=" + continueOnSuccess +
				", disconnectExpected=" + isDisconnectExpected +
				", timeoutSec=" + timeoutSec +
				", additionalSuccessRCs=" + additionalSuccessReturnCodes +
				'}';
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TCmd tCmd = (TCmd) o;
		// help and id count here even though toString omits help; parameters are compared by
		// content.
		if(continueOnError != tCmd.continueOnError ||
		   continueOnSuccess != tCmd.continueOnSuccess ||
		   isDisconnectExpected != tCmd.isDisconnectExpected ||
		   timeoutSec != tCmd.timeoutSec ||
		   !Objects.equals(getId(), tCmd.getId()) ||
		   !Objects.equals(cmd, tCmd.cmd) ||
		   !Arrays.equals(parameters, tCmd.parameters) ||
		   !Objects.equals(help, tCmd.help) ||
		   !Objects.equals(additionalSuccessReturnCodes, tCmd.additionalSuccessReturnCodes)){

			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// The parameter array is folded in with Arrays.hashCode, so it matches the content
		// comparison in equals.
		int result = Objects.hash(getId(), cmd, continueOnError, continueOnSuccess, isDisconnectExpected, timeoutSec, help, additionalSuccessReturnCodes);
		result = 31 * result + Arrays.hashCode(parameters);
		return result;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	public int getTimeoutSec() {
		return timeoutSec;
	}

	public void setTimeoutSec(int timeoutSec) {
		this.timeoutSec = timeoutSec;
	}

	public List<Integer> getAdditionalSuccessReturnCodes() {
		return additionalSuccessReturnCodes;
	}

	/**
	 * Duplicates are kept: adding [1, 1] stores two entries. A null list throws
	 * NullPointerException.
	 */
	public void addSuccessReturnCodes(List<Integer> successReturnCodes){
		this.additionalSuccessReturnCodes.addAll(successReturnCodes);
	}

	/**
	 * Each given code is removed everywhere it occurs in the list.
	 */
	public void removeSuccessReturnCodes(List<Integer> successReturnCodes){
		this.additionalSuccessReturnCodes.removeAll(successReturnCodes);
	}

	public boolean isContinueOnSuccess() {
		return continueOnSuccess;
	}

	public void setContinueOnSuccess(boolean continueOnSuccess) {
		this.continueOnSuccess = continueOnSuccess;
	}
}
