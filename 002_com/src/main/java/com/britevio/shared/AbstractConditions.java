package com.britevio.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * The ordered conditions of a policy with the group's own id and description.
 */
public abstract class AbstractConditions<T extends AbstractCondition> {

	public static final String CONDITION_ID = "CONDITION_ID";
	public static final String DESCRIPTION = "DESCRIPTION";

	public UUID uuid = UUID.randomUUID();
	public String description = "";

	protected List<T> m_conditions = new ArrayList<T>();
	/** properties of conditions that failed parsing; they are left out of m_conditions */
	protected List<Properties> m_failedConditions = new ArrayList<Properties>(0);

	/**
	 * Creates a default condition and appends it.
	 */
	public abstract T addNewCondition();

	public void addCondition(T c) {
		m_conditions.add(c);
	}

	/**
	 * Returns the live list.
	 */
	public List<T> getConditionList() {
		return m_conditions;
	}

	public int getConditionCount() {
		return m_conditions.size();
	}

	public T getCondition(int i) {
		return m_conditions.get(i);
	}

	/**
	 * @return the condition with this id or null
	 */
	public T getCondition(String conditionId) {
		int i = getConditionNumber(conditionId);
		return i == -1 ? null : m_conditions.get(i);
	}

	/**
	 * @return the position of the condition with this id or -1
	 */
	public int getConditionNumber(String conditionId) {
		for (int i = 0; i < m_conditions.size(); i++) {
			if (m_conditions.get(i).getConditionId().equals(conditionId))
				return i;
		}
		return -1;
	}

	public List<Properties> getFailedConditions() {
		return m_failedConditions;
	}

	public Properties getProperties() {
		Properties p = new Properties();
		p.setProperty(CONDITION_ID, uuid.toString());
		p.setProperty(DESCRIPTION, description == null ? "" : description);
		return p;
	}
}
