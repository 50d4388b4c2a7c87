/*
 * Getters for reading an event without knowing its concrete class: identity, origin, text and
 * numeric value, and severity as both text and int. Further getters cover several timestamps,
 * duplicate handling, close mask and auto-action settings. sendS writes the event onto an
 * SDataOutputStream in a form the implementations define.
 */
package com.britevio.shared;

import com.britevio.shared.io.SDataOutputStream;

import java.io.IOException;

/**
 * Read access to an event (message or monitor value) as the server and the console handle it.
 */
public interface IEvent {
	public String getID();

	public String getNode();

	public String getAgentNode();

	public String getApplication();

	public String getGroup();

	public String getObject();

	public String getText();

	public String getService();

	public String getSource();

	public String getMonitor();

	public double getValue();

	public String getSeverity();

	public int getSeverityInt();

	public long getTime();

	public long getSTime();

	public long getFirstTime();

	public int getDuplicates();

	public boolean getDeduplication();

	public String getKeyConfigured();

	public String getCloseMask();

	public String getAutoAction();

	public String getAutoActionNode();

	public int getAutoActionTimeout();

	public int getTypeA();

	public int getTypeK();

	public void sendS(SDataOutputStream dos) throws IOException;
}
