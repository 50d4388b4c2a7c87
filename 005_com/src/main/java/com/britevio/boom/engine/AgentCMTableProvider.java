/*
 * Feeds a JFace table with the CM attributes of an AgentCard. init copies the card's attributes
 * into a sorted TreeMap, each map entry becomes one row, and getColumnText shows data type, label
 * and value. The add, modify and remove methods edit only that copy, and getElements rebuilds it
 * whenever an AgentCard is given as input.
 */
package com.britevio.boom.engine;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class AgentCMTableProvider implements IStructuredContentProvider,
		ITableLabelProvider {

	public AgentCard m_acm = null;
	public Map<String, Object> m_acm_attributes = null;

	public AgentCMTableProvider(AgentCard acm) {
		m_acm = acm;
		init();
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return null;
	}

	/**
	 * The label is looked up from the attribute key, but the data type is looked up from that
	 * label, not the key. Non-entry rows, and columns past 2, give empty strings.
	 */
	public String getColumnText(Object entry, int column) {

		String label = "";
		String dataType = "";
		String value = "";

		if (entry instanceof Map.Entry) {
			@SuppressWarnings("unchecked")
			Map.Entry<String, Object> en = (java.util.Map.Entry<String, Object>) entry;

			label = Repository.getInstance().getAgentCMLabel(en.getKey());
			dataType = Repository.getInstance().getAgentCMDataType(label);
			value = (en.getValue() == null) ? "" : en.getValue()
					.toString();

		}

		switch (column) {
		case 0: {
			return dataType;
		}
		case 1: {
			return label;
		}
		case 2: {
			return value;
		}
		}
		return "";
	}

	public void addListener(ILabelProviderListener listener) {
	}

	public void dispose() {
	}

	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	public void removeListener(ILabelProviderListener listener) {
	}

	/**
	 * Rows come back in key order because the map is a TreeMap. If the card has no CM there are no
	 * attributes, and null is returned.
	 */
	public Object[] getElements(Object o) {
		if(o instanceof AgentCard) {
			m_acm = (AgentCard)o;
			init();
		}
		if(m_acm_attributes == null) {
			return null;
		}
		return m_acm_attributes.entrySet().toArray();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Null or empty names and null values are ignored. The map must exist, so init must have found
	 * a CM.
	 */
	public void addACM(String attribute, Object value) {
		if (attribute == null || attribute.length() == 0) {
			return;
		}
		if (value == null) {
			return;
		}
		m_acm_attributes.put(attribute, value);
	}

	public void removeACM(String attribute) {
		if (attribute == null) {
			return;
		}
		m_acm_attributes.remove(attribute);
	}

	/**
	 * Same checks as addACM. put overwrites the existing value, or adds the attribute if it is
	 * absent.
	 */
	public void modifyACM(String attribute, Object value) {
		if (attribute == null || attribute.length() == 0) {
			return;
		}
		if (value == null) {
			return;
		}
		m_acm_attributes.put(attribute, value);
	}

	/**
	 * Builds a fresh copy each time, so earlier edits made through addACM or modifyACM are lost. A
	 * null card or CM sets the map to null.
	 */
	public void init() {
		if (m_acm != null && m_acm.getAgentCardCM() != null) {
			m_acm_attributes = new TreeMap<String, Object>();
			m_acm_attributes.clear();
			m_acm_attributes.putAll( m_acm.getAgentCardCM().getAttributes() );
		} else {
			m_acm_attributes = null;
		}
	}

	/**
	 * Returns the live map, so changes made by the caller show in the table.
	 */
	public Map<String, Object> getACMs()
	{
		return m_acm_attributes;
	}
}
