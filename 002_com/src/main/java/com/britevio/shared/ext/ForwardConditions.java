package com.britevio.shared.ext;

import com.britevio.log.RTLogger;
import com.britevio.shared.exceptions.ConfigException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * The targets (conditions) of a forward policy, with the properties of their group.
 */
public class ForwardConditions {

	public static final String CONDITION_ID = "CONDITION_ID";
	public static final String DESCRIPTION = "DESCRIPTION";

	public UUID uuid = null;
	public String description = "";
	public ArrayList<ForwardCondition> m_targets = new ArrayList<ForwardCondition>();

	/**
	 * A group without a valid CONDITION_ID gets a new one. A target that throws ConfigException is
	 * logged and left out.
	 */
	public static ForwardConditions getInstance(Properties conditionGroup, List<Properties> properties) {
		ForwardConditions cnds = getNew();
		if (conditionGroup != null) {
			try {
				cnds.uuid = UUID.fromString(conditionGroup.getProperty(CONDITION_ID));
			} catch (RuntimeException e) {
				// keeps the new UUID
			}
			cnds.description = conditionGroup.getProperty(DESCRIPTION, "");
		}
		for (Properties pr : properties) {
			try {
				cnds.addCondition(ForwardCondition.getInstance(pr));
			} catch (ConfigException e) {
				RTLogger.print(1, "failed forward condition. Error: " + e.getMessage());
				RTLogger.print(5, "", e);
			}
		}
		return cnds;
	}

	public static ForwardConditions getNew() {
		ForwardConditions cnds = new ForwardConditions();
		cnds.uuid = UUID.randomUUID();
		return cnds;
	}

	public Properties getProperties() {
		Properties p = new Properties();
		p.setProperty(CONDITION_ID, uuid.toString());
		p.setProperty(DESCRIPTION, description == null ? "" : description);
		return p;
	}

	public ArrayList<ForwardCondition> getConditionList() {
		return m_targets;
	}

	public void addCondition(ForwardCondition fc) {
		m_targets.add(fc);
	}

	public void removeCondition(ForwardCondition fc) {
		m_targets.remove(fc);
	}

	/**
	 * Adds a new condition numbered after the present ones; a non-null name replaces the default
	 * one.
	 */
	public ForwardCondition addNewCondition(String name) {
		ForwardCondition fc = ForwardCondition.getNew(m_targets.size() + 1);
		if (name != null) {
			fc.name = name;
		}
		addCondition(fc);
		return fc;
	}
}
