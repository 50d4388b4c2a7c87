/*
 * Resets the service map: run makes the ServiceTab recreate its graph and then lays it out, unless
 * the action is disabled.
 */
package com.britevio.boom.gui.graph;

public class MapShowTopAction extends org.eclipse.jface.action.Action
{

	private ServiceTab	m_serviceTab	= null;

	public MapShowTopAction(ServiceTab serviceTab)
	{
		super("showTop");

		setText("Show Top");
		setId("showTop");

		m_serviceTab = serviceTab;
	}

	public void run()
	{
		if (!isEnabled())
		{
			return;
		}

		m_serviceTab.createGraph();

		m_serviceTab.m_graph.applyLayout();
	}
}
