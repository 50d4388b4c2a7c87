/*
 * Collects sent messages per object and renders them as one text. Each send appends the object to
 * an ordered list and stores each non-null field under that object, replacing any earlier value.
 * toResult walks the list in send order, so an object sent twice is printed twice, each time with
 * its latest stored fields.
 */
package com.britevio.esxi.monitor;

import com.britevio.ext.IMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * IMessage implementation that collects messages per object
 */
public class MessageMonitor implements IMessage {

	private final Map<String, String> m_nodes = new HashMap<>();
	private final Map<String, String> m_applications = new HashMap<>();
	private final Map<String, String> m_groups = new HashMap<>();
	private final Map<String, String> m_texts = new HashMap<>();
	private final Map<String, HashMap<Object, Object>> m_optionsPerObj = new HashMap<>();
	private final List<String> m_objects = new ArrayList<>();

	/*
	 * (non-Javadoc)
	 * @see com.britevio.ext.IMessage#sendMessage(java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.util.HashMap)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void sendMessage(String node, String application, String msggrp, String object, String text, String severity, HashMap optVars) {

		// The object is appended even if it was already listed, so duplicates stay in the list.
		m_objects.add(object);
		// A null field leaves any value stored by an earlier send for the same object unchanged.
		if (node != null) {
			m_nodes.put(object, node);
		}
		if (application != null) {
			m_applications.put(object, application);
		}
		if (msggrp != null) {
			m_groups.put(object, msggrp);
		}
		if (text != null) {
			m_texts.put(object, text);
		}
		if (optVars != null) {
			m_optionsPerObj.put(object, optVars);
		}
	}

	/**
	 * Builds one record per listed object as node, application and group pairs, the bare text,
	 * then a ";key=value" pair per option; records follow each other with no separator. A field
	 * never stored appends "null", for example node "n1", application "a", no group and text "t"
	 * give "node=n1;application=a;group=null;t".
	 */
	public String toResult() {
		StringBuilder builder = new StringBuilder();
		for (String object : m_objects) {
			builder.append("node=");
			builder.append(m_nodes.get(object));
			builder.append(";");
			builder.append("application=");
			builder.append(m_applications.get(object));
			builder.append(";");
			builder.append("group=");
			builder.append(m_groups.get(object));
			builder.append(";");
			builder.append(m_texts.get(object));
			HashMap<Object, Object> opts = m_optionsPerObj.get(object);
			if (opts != null) {
				Set<Object> keys = opts.keySet();
				if (keys != null) {
					for (Object key : keys) {
						builder.append(";");
						builder.append(key);
						builder.append("=");
						builder.append(opts.get(key));
					}
				}
			}
		}
		return builder.toString();
	}

}
