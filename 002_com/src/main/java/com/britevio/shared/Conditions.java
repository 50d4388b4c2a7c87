package com.britevio.shared;

import com.britevio.log.RTLogger;
import com.britevio.shared.exceptions.ConfigException;

import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class Conditions extends AbstractConditions<Condition> {

	/**
	 * A missing or malformed CONDITION_ID fails the whole group. A condition that throws
	 * ConfigException is recorded in the failed list and skipped.
	 */
	public static Conditions getInstance(Properties conditionGroup, boolean reset, List<Properties> properties) {
		Conditions cnds = new Conditions();
		try {
			cnds.uuid = UUID.fromString(conditionGroup.getProperty(CONDITION_ID));
		} catch (RuntimeException e) {
			throw new ConfigException("UUID incorrect");
		}
		cnds.description = conditionGroup.getProperty(DESCRIPTION, "");
		for (Properties pr : properties) {
			try {
				cnds.addCondition(Condition.getInstance(pr, reset));
			} catch (ConfigException e) {
				cnds.getFailedConditions().add(pr);
				RTLogger.print(1, "failed condition. Error: " + e.getMessage());
			}
		}
		return cnds;
	}

	@Override
	public Condition addNewCondition() {
		Condition c = Condition.getNew(getConditionCount() + 1);
		addCondition(c);
		return c;
	}
}
