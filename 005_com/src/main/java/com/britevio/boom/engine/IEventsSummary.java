/*
 * Gives read access to event summary tables: seven grouping maps from a string key to a list of
 * integers, plus two TreeMapSortedSet views, TypeA and TypeK. HostsTableProvider reads getHosts as
 * lists of counts per host.
 */
package com.britevio.boom.engine;

import com.britevio.shared.utils.HashMapArray;
import com.britevio.shared.utils.TreeMapSortedSet;

public interface IEventsSummary {

	public HashMapArray<String,Integer>  getHosts();
	public HashMapArray<String,Integer>  getGRPandAPP();
	public HashMapArray<String,Integer>  getAppAndHost();
	public HashMapArray<String,Integer>  getGrpAndHost();
	public HashMapArray<String,Integer>  getApplications();
	public HashMapArray<String,Integer>  getObjects();
	public HashMapArray<String,Integer>  getMsgGrps();
	
	public TreeMapSortedSet getTypeA();
	public TreeMapSortedSet getTypeK();
}
