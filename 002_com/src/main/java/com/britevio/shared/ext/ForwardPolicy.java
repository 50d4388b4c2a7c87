/*
 * Holds a forwarding policy: a name, an active flag, a list of ForwardFilter numbers and a
 * ForwardConditions set. The constructor reads it from Properties, and getMainProperties writes
 * the main fields back, with the filter list as comma-separated numbers. addFilter, updateFilter
 * and removeFilters edit the number list in place. m_filterTypes is a separate list of type codes,
 * filled through addFilterType and queried by hasType. Ordering, equality, hashing and getID all
 * use policyName.
 */
package com.britevio.shared.ext;

import com.britevio.shared.IID;
import com.britevio.shared.exceptions.ConfigException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

public class ForwardPolicy implements Comparable<ForwardPolicy>, IID {

	public static String NAME= "NAME";
	public static String DESCRIPTION= "DESCRIPTION";
	public static String POLICY_VERSION= "POLICY_VERSION";
	public static String FILTER_LIST= "FILTER_LIST";
	public static String IS_ACTIVE= "IS_ACTIVE";
	
	public String syntax= null; 
	public String policy_version = "1.0";
	public String separator= null;
	public String policyName= null;
	public String description= null;
	/**
	 * Stores filter numbers, not filters. The constructor sorts them, but addFilter and
	 * updateFilter append at the end.
	 */
	public List<Integer> m_filters= new ArrayList<>();
	

	/**
	 * getFilterTypes returns this live list, and setFilterTypes can replace it, even with null.
	 */
	protected volatile ArrayList<Integer> m_filterTypes = new ArrayList<Integer>();
	public ForwardConditions conditions = null;
	
	/**
	 * getDuplicate hands this same object to the copy, so the flag is shared between both
	 * policies.
	 */
	public AtomicBoolean isActive = new AtomicBoolean(true);
	
	public ForwardPolicy(){
		
	}
	
	public ForwardPolicy(String sep, Properties pr, Properties cGroup, List<Properties> cs ){
		policyName = pr.getProperty(NAME);
		
		String isActiveStr = pr.getProperty(IS_ACTIVE);

		// Only "false", in any case, deactivates the policy. A missing or other value leaves it
		// active.
		if (isActiveStr != null) {
			if (isActiveStr.equalsIgnoreCase("FALSE")) {
				this.isActive.set(false);
			}
		}
		
		
		if(policyName == null){
			throw new ConfigException("Msg policy has no name.");
		};
		description = pr.getProperty(DESCRIPTION);
		// Overwrites the "1.0" default and becomes null when POLICY_VERSION is absent.
		policy_version = pr.getProperty(POLICY_VERSION);
		separator = sep;
		String filters = pr.getProperty(FILTER_LIST);
		// Example: " 7, 3" becomes [3, 7]. A blank list is skipped, while a non-numeric entry
		// throws NumberFormatException out of the constructor.
		if(filters != null && filters.trim().length() > 0) {
			String[] ints = filters.split(",");
			for(int i=0; i<ints.length;i++) {
				Integer fNumber = Integer.valueOf(ints[i].trim());
				m_filters.add(fNumber);
			}
			Collections.sort(m_filters);
		}
		// syntax comes from the VERSION key, not POLICY_VERSION, and getMainProperties does not
		// write it back.
		syntax = pr.getProperty("VERSION");
		conditions = ForwardConditions.getInstance(cGroup, cs);
	}
	
	
	public static ForwardPolicy createNewForwardPolicy(String name){
		if(name== null || name.length()== 0) {
			name = "ServerFilter_";
		};
		ForwardPolicy fpol = new ForwardPolicy();
		// Appends the current milliseconds to the name, giving for example "ServerFilter_"
		// followed by the time. New policies start inactive.
		fpol.policyName = name + System.currentTimeMillis();
		fpol.isActive.set(false);
		fpol.description = "";
		fpol.policy_version = "1.0";
		fpol.separator = "►";
		fpol.syntax = "1.0";
		fpol.m_filters.clear();
		fpol.conditions = ForwardConditions.getNew();
		return fpol;
	}
	
	public static ForwardPolicy getDuplicate(ForwardPolicy ff){
		//XXX do deep clone
		
		ForwardPolicy dup= new ForwardPolicy();
		dup.policyName	= ff.policyName;
		// isActive and conditions are shared with ff rather than copied, so activating the
		// duplicate also activates the original. Only m_filters is copied.
		dup.isActive	= ff.isActive;
		dup.description	= ff.description;
		dup.policy_version		= ff.policy_version;
		dup.separator	= "►";
		dup.syntax	= ff.syntax;
		
		dup.m_filters = new ArrayList<Integer>();
		dup.m_filters.addAll(ff.m_filters);
		dup.conditions = ff.getConditions();
		
		return dup;
	}
	
	/**
	 * Collects recipients from every users-type condition by splitting its to field on commas and
	 * trimming. Duplicates are dropped and first-seen order is kept, so "a, b" and "b,c" give [a,
	 * b, c].
	 */
	public List<String> getAllUsers() {
		List<String> users = new LinkedList<>();
		Iterator<ForwardCondition> it = conditions.getConditionList().iterator();
		while(it.hasNext()){
			ForwardCondition fc = it.next();
			if(fc.isUsersType()){
				String userList = fc.to;
				String[] usArr = userList.split(",");
				for(int i=0; i<usArr.length; i++) {
					String u = usArr[i].trim();
					if( !users.contains(u)){
						users.add(u);
					}
				}
			}
		}
		return users;
	}

	public ForwardConditions getConditions() {
		return conditions;
	}
	
	public Properties getMainProperties(){
		Properties p= new Properties();
		p.setProperty( NAME, policyName);
		// AtomicBoolean prints "true" or "false", which the constructor reads back through
		// IS_ACTIVE.
		p.setProperty( IS_ACTIVE, ""+isActive);
		if (policy_version != null) {
			p.setProperty( POLICY_VERSION, policy_version);
		}
		if (description != null) {
			p.setProperty( DESCRIPTION, description);
		}
		// The list prints as "[3, 7]"; stripping brackets and spaces leaves "3,7". An empty list
		// gives "", which the constructor skips.
		String filterList= m_filters.toString();
		filterList= filterList.replace( "[", "");
		filterList= filterList.replace( "]", "");
		filterList= filterList.replace( " ", "");
		p.setProperty( FILTER_LIST, filterList);
		return p;
	}
	
	public boolean isActive(){
		return isActive.get();
	}
	
	public void setActive(boolean activate){
		isActive.set(activate);
	}
	
	public void addFilter(List<ForwardFilter> filterList){
		for(int i=0; i< filterList.size(); i++){
			// getNumber returns an Integer, so contains compares by value and repeated numbers are
			// not added.
			if( !m_filters.contains(filterList.get(i).getNumber())){
				m_filters.add(filterList.get(i).getNumber());
			}
		}
	}
	
	public void updateFilter(ForwardFilter ff){
		if(m_filters.contains( ff.getNumber())){
			// With an Integer argument, remove(Object) is chosen, which removes the value and not
			// an index. The number then moves to the end of the list.
			m_filters.remove( ff.getNumber());
			m_filters.add( ff.getNumber());
		}
	}
	
	public void removeFilters(ArrayList<ForwardFilter> filterList){
		for(int i=0; i< filterList.size(); i++){
			if( m_filters.contains(filterList.get(i).getNumber())){
				// Also removes by value via remove(Object). Numbers not in the list are ignored.
				m_filters.remove(filterList.get(i).getNumber());
			}
		}
	}
	
	public ForwardCondition addNewCondition(){
		return conditions.addNewCondition( null);
	}
	
	public void removeCondition(ForwardCondition fc){
		conditions.removeCondition( fc);
	}

	@Override
	public int compareTo(ForwardPolicy o) {
		return policyName.compareTo(o.policyName);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj == null ||(obj instanceof ForwardPolicy) == false) {
			return false;
		}
		if(policyName == null) {
			return ((ForwardPolicy)obj).policyName == null;
		}
		return policyName.equals(((ForwardPolicy)obj).policyName);
	}
	
	public int hashCode() {
		return policyName.hashCode();
	}
	
	public boolean hasType(Integer type) {
		return this.m_filterTypes.contains(type);
	}
	
	/**
	 * Returns a copy, so changes by the caller do not reach m_filters.
	 */
	public List<Integer> getFilters() {
		return new ArrayList<>(m_filters);
	}
	
	public void clearFilterTypes() {
		if( m_filterTypes != null){
			m_filterTypes.clear();
		}
		
	}

	@Override
	public String getID() {
		return this.policyName;
	}

	public String getSyntax() {
		return syntax;
	}

	public void setSyntax(String syntax) {
		this.syntax = syntax;
	}

	public String getPolicy_version() {
		return policy_version;
	}


	public void setPolicy_version(String policyVersion) {
		policy_version = policyVersion;
	}


	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	public String getPolicyName() {
		return policyName;
	}

	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}

	public String getDescription() {
		return description;
	}


	public void setDescription(String description) {
		this.description = description;
	}


	public ArrayList<Integer> getFilterTypes() {
		return m_filterTypes;
	}


	public void setFilterTypes(ArrayList<Integer> filterTypes) {
		m_filterTypes = filterTypes;
	}
	
	/**
	 * Recreates the list if setFilterTypes left it null.
	 */
	public void addFilterType(Integer filterType) {
		if(this.m_filterTypes==null) {
			this.m_filterTypes= new ArrayList<>(4);
		}
		this.m_filterTypes.add( filterType);
	}
	public AtomicBoolean getIsActive() {
		return isActive;
	}


	public void setIsActive(AtomicBoolean isActive) {
		this.isActive = isActive;
	}


	public void setFilters(List<Integer> filters) {
		m_filters = filters;
	}


	public void setConditions(ForwardConditions conditions) {
		this.conditions = conditions;
	}
	
	/**
	 * True as soon as any condition has the users type, compared ignoring case.
	 */
	public boolean isUserPolicy() {
		boolean isUserPolicy = false;
		for(ForwardCondition fc : getConditions().getConditionList()) {
			if(ForwardCondition.TYPE_USERS.equalsIgnoreCase( fc.type)) {
				return true;
			}
		};
		return isUserPolicy;
	}

	/**
	 * True only when there is exactly one condition and it is of the users type.
	 */
	public boolean isUserPolicyValid() {
		List<ForwardCondition> fclist = this.getConditions().getConditionList();
		if( fclist.size() == 1 && ForwardCondition.TYPE_USERS.equalsIgnoreCase(fclist.get(0).type)){
			return true;
		}
		return false;
	}

	
}
