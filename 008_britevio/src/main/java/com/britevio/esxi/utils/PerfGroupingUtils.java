/*
 * Caches performance counter descriptions fetched from a PerformanceManager, once grouped by group
 * key and once indexed by a group.name.rollup key. One shared instance holds both maps, so every
 * caller sees the same cache. On a miss, or when the cache is bypassed, each getter refills its
 * map from the manager's counter list and then reads it again.
 */
package com.britevio.esxi.utils;

import com.britevio.esxi.exception.EsxiTopException;
import com.vmware.vim25.PerfCounterInfo;
import com.vmware.vim25.mo.PerformanceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerfGroupingUtils {

	/**
	 * Builds keys from a counter's group key, name key and rollup type: group key "cpu" and name
	 * key "usage" give "cpu.usage." followed by the rollup type's string.
	 */
	public final static String KEY_FORMAT = "%s.%s.%s";
	
	private Map<String, List<PerfCounterInfo>> groupedInfo = new HashMap<>(); 
	private Map<String, PerfCounterInfo> keyedInfo = new HashMap<>(); 
	private static PerfGroupingUtils instance = new PerfGroupingUtils(); 
	
	private PerfGroupingUtils() {
	}
	
	public static PerfGroupingUtils getInstance() {
		return instance;
	}
	
	public List<PerfCounterInfo> getPerfInfoPerGroup(boolean fromCache, PerformanceManager pm, String group) {
		if(fromCache) {
			List<PerfCounterInfo> groupList = groupedInfo.get(group);
			// An empty cached list counts as a miss, so a group that had no counters is fetched
			// again on every call.
			if(groupList != null && groupList.size() > 0) {
				 return groupList; 
			}
			fillGroupedInfo(pm, group);
			return groupedInfo.get(group); 
		} else {
			// The group must be removed first because fillGroupedInfo appends to any existing
			// list, which would otherwise hold each counter twice.
			clearGroup(group);
			fillGroupedInfo(pm, group);
			return groupedInfo.get(group);
		}
	} 
	
	public PerfCounterInfo getPerfInfoPerKey(boolean fromCache, PerformanceManager pm, String key) throws EsxiTopException {
		PerfCounterInfo info = null;
		
		if(fromCache) {
			info = keyedInfo.get(key);
			
			if(info != null) { 
				return info; 
			} else {
				// A miss refills the whole index without clearing it. put overwrites entries that
				// have the same key, so nothing is duplicated.
				fillKeyInfo(pm);
				info = keyedInfo.get(key); 
			}
		} else {
			clearKeyInfo();
			fillKeyInfo(pm); 
			info = keyedInfo.get(key); 
		}
		
		if(info == null) {
			throw new EsxiTopException("No such metric " + key + " available!");
		}
		
		return info; 
	}
	
	private void clearKeyInfo() {
		keyedInfo.clear();
	}
	
	private void fillKeyInfo(PerformanceManager pm) {
		
		PerfCounterInfo[] infos = pm.getPerfCounter();
		for(PerfCounterInfo info : infos) {
			String key = null;
			if( (key = generateKey(info)) != null) {
				keyedInfo.put(key, info);
			}
		}
	}
	
	private void clearGroup(String group) {
		groupedInfo.remove(group);
	}
	
	private void fillGroupedInfo(PerformanceManager pm, String group) {
		List<PerfCounterInfo> cis = groupedInfo.get(group);
		if( cis == null ) {
			cis = new ArrayList<>();
			groupedInfo.put(group, cis);
		}
		
		PerfCounterInfo[] perfCounters = pm.getPerfCounter();
		if(perfCounters != null) {
			for (PerfCounterInfo info : perfCounters) {
				if( group.equals(info.getGroupInfo().getKey()) ) {
					cis.add(info);
				}
			}
		}
	}
	
	public static String generateKey(PerfCounterInfo info) {
		String group = info.getGroupInfo().getKey();
		String name = info.getNameInfo().getKey();
		String roll = info.getRollupType().toString();
		return String.format(KEY_FORMAT, group, name, roll);
	}
	
}
