package com.britevio.shared.utils;

/**
 * Gives the name of a condition of a policy from its ID.
 */
public interface IResolveConditionID {

	public String resolve(String policyName, String conditionID);
}
