package com.britevio.server.utils;

import com.britevio.server.SPolicyRepository;
import com.britevio.server.ServerEngine;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class SearchPolicies 
{
	private Map<String, String> m_matchedPolicies	= null;
	private SPolicyRepository    m_polRep			= null;

	public static String POL = "p";
	public static String COND = "c";
	private static String ANY_ATTRIBUTES	= "ANY_ATTRIBUTES";

	// global seach
	public SearchPolicies(String gloablSearchText, List<String> propertyTypeAndName)
	{
		m_matchedPolicies	= new HashMap<String, String>();

		//check if the repository exists
		if ((m_polRep = ServerEngine.getInstance().getPolicyRepository()) == null)
			return;

		//get all the policy types that user wants to search in, if he has selected any specific type
		List<String> polTypes = getPolicyTypes(propertyTypeAndName);


		//iterate through knownPolicies and see which ones contain the mentioned property
		Map<String, AbstractPolicy> knownPolicies = m_polRep.getAllPolicyMap();
		Iterator<Map.Entry<String, AbstractPolicy>> it = knownPolicies.entrySet().iterator();
		while(it != null && it.hasNext())
		{
			Map.Entry<String, AbstractPolicy> en = it.next();
			String          polName   = en.getKey();
			AbstractPolicy  policyObj = en.getValue();

			if (policyObj instanceof Policy)
			{
				// poliy type is mon 
				Policy  policy = (Policy)policyObj;

				//is we need to worry about it
				if (polTypes.contains("mon") == false)
					continue;

				//search in the policy main properties
				Map<String, String> match = searchInMainProperties ("mon", policy.getName(), policy.getMainProperties(), gloablSearchText, ANY_ATTRIBUTES);
				if (match.size() > 0)
					m_matchedPolicies.putAll(match);

				//now search in the conditions of the policy
				Conditions        conditions = policy.getConditions();
				List<Condition>   conds      = conditions.getConditionList();
				Iterator<Condition>   it2    = conds.iterator();
				while(it2 != null && it2.hasNext())
				{
					Condition c = it2.next();
					// search in the condition properties
					match = searchInConditionProperties ("mon", policy.getName(), c.getConditionId(), c.getDescription(), c.getProperties(), gloablSearchText, ANY_ATTRIBUTES);
					if (match.size() > 0)
						m_matchedPolicies.putAll(match);
				}
			}
			else if (policyObj instanceof MsgPolicy)
			{
				// poliy type is msg
				MsgPolicy  policy = (MsgPolicy)policyObj;

				//is we need to worry about it
				if (polTypes.contains("msg") == false)
					continue;

				//search in the policy main properties
				Map<String, String> match = searchInMainProperties ("msg", policy.getName(), policy.getMainProperties(), gloablSearchText, ANY_ATTRIBUTES);
				if (match.size() > 0)
					m_matchedPolicies.putAll(match);

				//now search in the conditions of the policy
				MsgConditions        	conditions = policy.getConditions();
				List<MsgCondition>   	conds      = conditions.getConditionList();
				Iterator<MsgCondition>  it2    = conds.iterator();
				while(it2 != null && it2.hasNext())
				{
					MsgCondition c = it2.next();
					// search in the condition properties
					match = searchInConditionProperties ("msg", policy.getName(), c.getConditionId(), c.getDescription(), c.getProperties(), gloablSearchText, ANY_ATTRIBUTES);
					if (match.size() > 0)
						m_matchedPolicies.putAll(match);
				}
			}
		}
	}

	// local search
	public SearchPolicies(List<String> propertyTypeAndName)
	{
		m_matchedPolicies	= new HashMap<String, String>();

		//check if the repository exists
		if ((m_polRep = ServerEngine.getInstance().getPolicyRepository()) == null)
			return;

		//get all the policy types that user wants to search in, if he has selected any specific type
		List<String> requiredPolTypes = getPolicyTypes (propertyTypeAndName);

		//collect all the properties from the parameter list
		List<String[]>   propList     = collectProperties (propertyTypeAndName);

		//iterate through knownPolicies and see which ones contain the mentioned property
		Map<String, AbstractPolicy> knownPolicies = m_polRep.getAllPolicyMap();
		Iterator<Map.Entry<String, AbstractPolicy>> it = knownPolicies.entrySet().iterator();
		while(it != null && it.hasNext())
		{
			Map.Entry<String, AbstractPolicy> en = it.next();
			String          polName    = en.getKey();
			AbstractPolicy  pol  = en.getValue();

			//is we need to worry about it
			if (pol instanceof Policy && requiredPolTypes.contains("mon") == false)
				continue;
			else if (pol instanceof MsgPolicy && requiredPolTypes.contains("msg") == false)
				continue;

			//for each policy check, if all the properties match
			int count = 0;
			Map<String, String> match = new HashMap<String, String> ();
			for (int i = 0; i < propList.size(); i++)
			{
				String[] property = propList.get(i);

				//of all the properties mentioned in the seach text, check if the policy has all of them
				Map<String, String> map = doesPropertyMatchAll (pol, property);
				if (map != null && map.size() > 0)
				{
					match.putAll(map);
					count++;
				}
				else
					break; //no point in continuing further as there are many AND attributes
			}

			//if all the properties match...
			if (count == propList.size())
				m_matchedPolicies.putAll(match);
		}
	}

	public List<String> getPolicyTypes(List<String> properties)
	{
		//the policy types will be treated as a property.
		//similar to propertyTypeAndName = <policy types>►prop1►value1►prop2►value2►▼▲▼▲SVR1-0.0.0.0-0	

		List<String> types = new LinkedList<String>();

		//pick the first property, that should be policy types
		String polTypes = properties.get(0);

		//if the policy types contain the separator, the user has selected ALL types
		if (polTypes.indexOf('\u25ba') != -1)	
		{
			//add all the policy types
			types.add("mon");
			types.add("msg");
		}
		else
			types.add (polTypes);

		return types;
	}

	public List<String[]> collectProperties(List<String> properties)
	{
		List<String[]> propertyList = new ArrayList<String[]> ();

		for (int i = 1; i < properties.size(); i++) //from i = 1 coz first is policy type
		{
			String prop = properties.get(i);

			//get the property type
			int SEP = prop.indexOf('\u25ba');

			if (SEP != -1)
			{
				String propType  = prop.substring(0, SEP);

				// check if SEP2 (i.e next separator) exists
				int SEP2 = prop.indexOf('\u25ba', SEP + 1);
				int tl = prop.length();
				if (SEP2 != -1)
					tl = SEP2;

				//split the property in the type, name and value parts.
				String propName  = prop.substring(SEP+1, tl);

				if (tl + 1 < prop.length())
				{
					//there is a value also after the propertyname
					String propValue = prop.substring(tl + 1, prop.length());
					if (!"".equals(propType) || !"".equals(propName) || !"".equals(propValue))
						propertyList.add(new String[] {propType, propName, propValue});
				}
			}
		}

		return propertyList;
	}

	public Map<String, String> doesPropertyMatchAll(Object pol, String[]        property)
	{
		Map<String, String> allMatches = new HashMap<String, String>();
		String          propType        = property[0];
		String          propName        = property[1];
		String          searchText      = property[2];

		if (pol instanceof Policy)
		{
			// poliy type is mon 
			Policy  policy = (Policy)pol;


			if (POL.equals(propType))
			{
				//this property is for main properties, hence read it from there.
				Properties mainProps = policy.getMainProperties();

				//the searchText is searched INSIDE the property.
				Map<String, String> match = searchInMainProperties ("mon", policy.getName(), mainProps, searchText, propName);
				if (match.size() > 0)
					allMatches.putAll(match);
			}
			else if (COND.equals(propType))
			{
				//this property is for the conditions, hence read it from there.
				Conditions conditions = policy.getConditions();
				List<Condition>   conds      = conditions.getConditionList();
				Iterator<Condition>   it2    = conds.iterator();
				while(it2 != null && it2.hasNext())
				{
					Condition c = it2.next();

					//the searchText is searched INSIDE the property.
					Map<String, String> match = searchInConditionProperties ("mon", policy.getName(), c.getConditionId(), c.getDescription(), c.getProperties(), searchText, propName);
					if (match.size() > 0)
						allMatches.putAll(match);
				}
			}
		}
		else if (pol instanceof MsgPolicy)
		{
			// poliy type is msg
			MsgPolicy  policy = (MsgPolicy)pol;


			if (POL.equals(propType))
			{
				//this property is for main properties, hence read it from there.
				Properties mainProps = policy.getMainProperties();

				//the searchText is searched INSIDE the property.
				Map<String, String> match = searchInMainProperties ("msg", policy.getName(), mainProps, searchText, propName);

				if (match.size() > 0)
					allMatches.putAll(match);
			}
			else if (COND.equals(propType))
			{
				//this property is for the conditions, hence read it from there.
				MsgConditions conditions = policy.getConditions();
				List<MsgCondition>   conds      = conditions.getConditionList();
				Iterator<MsgCondition>   it2    = conds.iterator();

				while(it2 != null && it2.hasNext())
				{
					MsgCondition c = it2.next();

					//the searchText is searched INSIDE the property.
					Map<String, String> match = searchInConditionProperties ("msg", policy.getName(), c.getConditionId(), c.getDescription(), c.getProperties(), searchText, propName);
					if (match.size() > 0)
						allMatches.putAll(match);
				}
			}
		}

		if (allMatches.size() > 0)
			return allMatches;

		return null;
	}

	private Map<String, String> searchInMainProperties (String polType, String polName, Properties mainProps, String searchText, String mainPropName)
	{
		Map<String, String> match = new HashMap<String, String>();
		StringBuffer  sb = null;

		if (mainPropName != null && mainPropName.equals(ANY_ATTRIBUTES))
		{
			Iterator<Object> it = mainProps.keySet().iterator();
			while(it != null && it.hasNext())
			{
				String propName  = (String)it.next();
				String propValue = mainProps.getProperty(propName);

				if (propValue.toLowerCase().contains(searchText.toLowerCase()))
				{
					sb = new StringBuffer();
					sb.append(polType).append('\u25ba').append(polName);
					sb.append('\u25ba').append(propName);
					match.put(sb.toString(), "");
				}
			}
		}
		else
		{
			String propValue = mainProps.getProperty(mainPropName);

			if (propValue != null && propValue.toLowerCase().contains(searchText.toLowerCase()))
			{
				sb = new StringBuffer();
				sb.append(polType).append('\u25ba').append(polName);
				sb.append('\u25ba').append(mainPropName);
				match.put(sb.toString(), "");
			}
		}

		return match;
	}

	private Map<String, String> searchInConditionProperties (String  polType, 
	                                                         String  polName, 
	                                                         String  condID, 
	                                                         String  condDesc, 
	                                                         Properties 	cProps, 
	                                                         String searchText, 
	                                                         String condPropString)
	{
		Map<String, String> match = new HashMap<String, String>();
		StringBuffer  sb = null;

		if (condPropString != null && condPropString.equals(ANY_ATTRIBUTES))
		{
			Iterator<Object> it = cProps.keySet().iterator();
			while(it != null && it.hasNext())
			{
				String propName  = (String) it.next();
				String propValue = cProps.getProperty(propName);

				if (propValue.toLowerCase().contains(searchText.toLowerCase()))
				{
					sb = new StringBuffer();
					sb.append(polType).append('\u25ba').append(polName);
					sb.append('\u25ba').append(condID);
					sb.append('\u25ba').append(condDesc);
					sb.append('\u25ba').append(propName);
					match.put(sb.toString(), "");
				}
			}
		}
		else 
		{
			String propValue = cProps.getProperty(condPropString);

			if (propValue != null && propValue.toLowerCase().contains(searchText.toLowerCase()))
			{
				sb = new StringBuffer();
				sb.append(polType).append('\u25ba').append(polName);
				sb.append('\u25ba').append(condID);
				sb.append('\u25ba').append(condDesc);
				sb.append('\u25ba').append(condPropString);
				match.put(sb.toString(), "");
			}
		}

		return match;
	}

	public Map<String, String>  getResult()
	{
		return m_matchedPolicies;
	}
}
