/*
 * Indexes MsgPolicy objects by name and by each AM key they list, where a key is application and
 * message group joined by PLogger.SEP. It answers which policy names apply to an application and
 * group. add and remove update both maps and clear the lookup cache, so a cached result never
 * outlives a change. Each lookup unions exact and wildcard matches and memoises the result under
 * the exact key.
 */
package com.britevio.agent.utils;

import com.britevio.shared.MsgPolicy;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cube {
	/**
	 * Policies by name; isEmpty looks only at this map.
	 */
	private Map<String, MsgPolicy> m_top = new ConcurrentHashMap<String, MsgPolicy>();
	private Map<String, HashSet<String>> m_keyMap = new ConcurrentHashMap<String, HashSet<String>>();
	
	/**
	 * Filter results keyed by the exact application/group key; add and remove both empty it.
	 */
	private Map<String, HashSet<String>> m_cache = new ConcurrentHashMap<String, HashSet<String>>();
	
	public void remove(String name){
		m_cache.clear();
		m_top.remove(name);
		Iterator<String> it = m_keyMap.keySet().iterator();
		while(it.hasNext()){
			HashSet<String> inner = m_keyMap.get(it.next());
			if(inner.contains(name)){
				inner.remove(name);
			}
		}
	}
	
	public void add(MsgPolicy p){
		// Dropping the old entry first stops keys the replacement no longer lists from still
		// naming it.
		remove(p.getName());
		m_cache.clear();
		m_top.put(p.getName(), p);
		HashSet<String> keySet = p.getAMKeys();
		Iterator<String> it = keySet.iterator();
		while(it.hasNext()){
			String AppMap = it.next();
			if(m_keyMap.containsKey(AppMap)){
				HashSet<String> inner = m_keyMap.get(AppMap);
				if(!inner.contains(p.getName())){
					inner.add(p.getName());
				}
			}else{
				HashSet<String> inner = new HashSet<String>();
				inner.add(p.getName());
				m_keyMap.put(AppMap, inner);
			}
		}
	}
	
	public MsgPolicy getPolicy(String name){
		return m_top.get(name);
	}
	
	private HashSet<String> getPolicies(String AMkey){
		return m_keyMap.get(AMkey);
	}
	
	public HashSet<String> getFilteresPolicies(String appl, String msggrp){
		boolean isMsgGrpDefined = true;
		// A null group still gives a key ending in "null", but the exact and group-only wildcard
		// sets are then skipped.
		if(msggrp == null){
			isMsgGrpDefined = false;
		}
		String m1 = appl + PLogger.SEP + msggrp;
		if(m_cache.containsKey(m1)){
			return m_cache.get(m1);
		}
		// same lookup with the application and/or message group replaced by the wildcard
		String m2 = appl + PLogger.SEP + "<*>";
		String m3 = "<*>" + PLogger.SEP + msggrp;
		String m4 = "<*>" + PLogger.SEP + "<*>";
		
		HashSet<String> filtered = new HashSet<String>();
		
		HashSet<String> m1h = getPolicies(m1);
		if(m1h != null && isMsgGrpDefined){
			filtered.addAll(m1h);
		}
		
		HashSet<String> m2h = getPolicies(m2);
		if(m2h != null){
			filtered.addAll(m2h);
		}
		
		HashSet<String> m3h = getPolicies(m3);
		if(m3h != null && isMsgGrpDefined){
			filtered.addAll(m3h);
		}
		
		HashSet<String> m4h = getPolicies(m4);
		if(m4h != null){
			filtered.addAll(m4h);
		}
	
		// For A and G the union covers A@@G, A@@<*>, <*>@@G and <*>@@<*>; later calls return this
		// same set until the cache is cleared.
		m_cache.put(m1, filtered);
		return filtered;
	}

	public boolean isEmpty() {
		return m_top.size() == 0;
	}
}
