/*
 * Decides whether an event passes a set of forwarding filters, chosen by number, and remembers
 * which filters match each field value already seen. Each event field has a pair of maps: one
 * holds filters by number, the other maps a field value to the numbers of the filters matching it,
 * and a filter's type code picks the pair. check holds the read lock, gathers the matching numbers
 * for each requested type through checkCache, and passes the event when every requested number is
 * among them. init and processNewFile hold the write lock while they clear both kinds of map and
 * reload filters from a file, so a check never sees a half-loaded set. Large cache maps are
 * trimmed by a background OptimizeFilterCache thread, started at most once a minute per instance.
 */
package com.britevio.server.ext;

import com.britevio.log.RTLogger;
import com.britevio.server.utils.BkpFile;
import com.britevio.shared.IEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.ext.FPolicyFactory;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.utils.Diff;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

// The class is used when filtering events in the Server. For each field value it keeps the numbers of the
// matching filters in order to avoid matching the filters every time an event with the same value comes in.
// The cache is thread safe, so it can be used by multiple server threads at the same time.
// When a cache map grows beyond 3000 records, a background optimization removes the records whose rate is above average.
// Cache cleaning occurs when new filters are imported.
public class FiltersCache {
	/**
	 * Cache maps for the application, node, message group, object and service fields (type codes
	 * 1, 4, 2, 3 and 5), each mapping a field value to a FilterCacheElement whose list holds the
	 * matching filter numbers. checkCache writes them while only the read lock is held, so they
	 * must be concurrent maps; the initial sizes and load factors only affect resizing.
	 */
	protected Map<String, FilterCacheElement> m_applications = new ConcurrentHashMap<String, FilterCacheElement>(100, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_nodes 		 = new ConcurrentHashMap<String, FilterCacheElement>(200, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_msggrps 	 = new ConcurrentHashMap<String, FilterCacheElement>(100, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_objects      = new ConcurrentHashMap<String, FilterCacheElement>(500, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_services     = new ConcurrentHashMap<String, FilterCacheElement>(100, 0.9f, 3);
	
	/**
	 * One cache map per custom attribute slot CA1..CA15, fed by checkCA1..checkCA15 for type codes
	 * 6 to 20.
	 */
	protected Map<String, FilterCacheElement> m_ca1 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca2 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca3 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca4 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca5 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca6 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca7 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca8 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca9 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca10 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca11 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca12 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca13 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca14 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca15 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	
	/**
	 * Cache maps for the source, text, slave server, severity, key and agent host values, filled
	 * through checkCache like the maps above.
	 */
	protected Map<String, FilterCacheElement> m_source 		 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_text	   	 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_slaveServers = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_severity 	 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_key 	 	 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_agentHost 	 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	protected Map<String, FilterCacheElement> m_ca 			 = new ConcurrentHashMap<String, FilterCacheElement>(10, 0.9f, 3);
	
	/**
	 * Filter maps keyed by filter number; addFilter places each filter by its type code (1
	 * application, 2 message group, 3 object, 4 node, 5 service). If one number sits in several
	 * maps, isExist and getForwardFilter report whichever map they test first.
	 */
	protected Map<Integer,ForwardFilter> m_appl_filters			= new ConcurrentHashMap<Integer,ForwardFilter>(100,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_nodes_filters		= new ConcurrentHashMap<Integer,ForwardFilter>(100,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_mg_filters			= new ConcurrentHashMap<Integer,ForwardFilter>(100,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_obj_filters			= new ConcurrentHashMap<Integer,ForwardFilter>(100,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_serv_filters 		= new ConcurrentHashMap<Integer,ForwardFilter>(100,0.8f, 3);
	
	/**
	 * Filters of type codes 6 to 20, one map per custom attribute slot CA1..CA15, in the same
	 * order.
	 */
	protected Map<Integer,ForwardFilter> m_ca1_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca2_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca3_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca4_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca5_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca6_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca7_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca8_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca9_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca10_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca11_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca12_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca13_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca14_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	protected Map<Integer,ForwardFilter> m_ca15_filters	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.9f, 3);
	
	/**
	 * Type 21; these filters are matched against the whole SEventFwd through checkEventR, and
	 * their results are never cached.
	 */
	protected Map<Integer,ForwardFilter> m_nodeGroups_filters 	= new ConcurrentHashMap<Integer,ForwardFilter>(100,0.8f, 3);

	/**
	 * Type codes 22 source, 23 text, 34 slave server, 24 severity, 25 key, 26 agent ID, 27 agent
	 * host and 28 custom attributes; agent ID and type 28 filters are matched afresh on every
	 * check, the others go through checkCache.
	 */
	protected Map<Integer,ForwardFilter> m_source_filters		= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_text_filters 		= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_slaveServers_filters = new ConcurrentHashMap<Integer,ForwardFilter>(10,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_severity_filters		= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_key_filters			= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_agentID_filters 		= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.8f, 3);
	protected Map<Integer,ForwardFilter> m_agentHost_filters 	= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.8f, 3);
	protected Map<Integer, ForwardFilter> m_ca_filters 			= new ConcurrentHashMap<Integer,ForwardFilter>(10,0.8f, 3);
	
	/**
	 * check holds the read lock while matching; init and processNewFile hold the write lock while
	 * they clear and refill the maps, so matching never runs against an emptied or partly reloaded
	 * set.
	 */
	private final ReentrantReadWriteLock reentrantRWLock = new ReentrantReadWriteLock();
	
	/**
	 * Keys "CA1" to "CA15", filled by the constructor; checkCA tests type 28 filters only against
	 * custom attributes whose key is in this set.
	 */
	private final HashSet<String> cas = new HashSet<>();
	
	/**
	 * Directory that holds filters.fgf.xml; not null once the constructor has run.
	 */
	private final Path dir;
	
	/**
	 * Supplies the server policies whose filter numbers processNewFile must not drop; when null,
	 * no policy blocks a deletion.
	 */
	private Supplier<List<ForwardPolicy>> serverForwardPoliciesSupplier = null;

	/**
	 * Time in milliseconds at which this instance last started an optimizer thread; checkCache
	 * waits at least 60000 ms after it before asking again, whichever of the cache maps has grown.
	 */
	private AtomicLong optimizationTime = new AtomicLong(0L);

	/**
	 * @param dir directory of the filter file; null means the current directory.
	 * @param serverForwardPoliciesSupplier Supplier is used to check if filter deletion is locked by policy.
	 */
	public FiltersCache(Path dir, Supplier<List<ForwardPolicy>> serverForwardPoliciesSupplier) {
		
		this.serverForwardPoliciesSupplier = serverForwardPoliciesSupplier;
		
		for (int j = 1; j <= 15; j++) {
			cas.add("CA"+j);
		}
		
		// dir must be set before init runs, because getFgfPath resolves the file name against it;
		// null becomes the relative path ".", the process working directory.
		this.dir = dir == null ? Paths.get(".") : dir;
		
		init(this.dir);
		
	}

	/**
	 * Purpose - global initialization of the filter cache, can be used at server start only for initial cache filling, or used in some special cases
	 * NOTE: method will ERASE the whole cache including all filters
	 */
	public synchronized void init(Path dir) {
		// synchronized already serializes init calls; the write lock also waits for running check
		// calls to finish and keeps new ones out until the reload ends.
		reentrantRWLock.writeLock().lock();

		try {
			
			// Cached lists name filters by number, so they are dropped together with the filters
			// they refer to.
			cleanCache();
			
			cleanFilters();

			FPolicyFactory pf = new FPolicyFactory();
			//filters
			List<ForwardFilter> al = pf.initFilters(getFgfFile());
			// A null result leaves both kinds of map empty, so check then fails any non-empty
			// filter list; if initFilters throws, the maps stay cleared and the lock is still
			// released.
			if (al != null) {
				for (ForwardFilter ff: al) {
					addFilter(ff);
				}
			}	
		} finally {
			reentrantRWLock.writeLock().unlock();
		}
		
	}
	
	/**
	 * Same location as getFgfPath, as a File for FPolicyFactory and BkpFile.
	 */
	public File getFgfFile() {
		return getFgfPath().toFile();
	}
	
	/**
	 * @return path to the server filter file
	 */
	public Path getFgfPath() {
		// With dir "." this is ./filters.fgf.xml.
		return dir.resolve("filters.fgf.xml");
	}

	/**
	 * Returns the type code of the first filter map, in the order below, that holds the number, or
	 * 0 when none does; these are the codes addFilter dispatches on. Slave servers are tested
	 * between text and severity and report 34. Example: a number held only by m_nodes_filters
	 * gives 4.
	 */
	public int isExist(Integer number) {
		if (m_appl_filters.containsKey(number)) {
			return 1;
		} else if (m_mg_filters.containsKey(number)) {
			return 2;
		} else if (m_obj_filters.containsKey(number)) {
			return 3;
		} else if (m_nodes_filters.containsKey(number)) {
			return 4;
		} else if (m_serv_filters.containsKey(number)) {
			return 5;
			
		} else if (m_ca1_filters.containsKey(number)) {
			return 6;
		} else if (m_ca2_filters.containsKey(number)) {
			return 7;
		} else if (m_ca3_filters.containsKey(number)) {
			return 8;
		} else if (m_ca4_filters.containsKey(number)) {
			return 9;
		} else if (m_ca5_filters.containsKey(number)) {
			return 10;
		} else if (m_ca6_filters.containsKey(number)) {
			return 11;
		} else if (m_ca7_filters.containsKey(number)) {
			return 12;
		} else if (m_ca8_filters.containsKey(number)) {
			return 13;
		} else if (m_ca9_filters.containsKey(number)) {
			return 14;
		} else if (m_ca10_filters.containsKey(number)) {
			return 15;
		} else if (m_ca11_filters.containsKey(number)) {
			return 16;
		} else if (m_ca12_filters.containsKey(number)) {
			return 17;
		} else if (m_ca13_filters.containsKey(number)) {
			return 18;
		} else if (m_ca14_filters.containsKey(number)) {
			return 19;
		} else if (m_ca15_filters.containsKey(number)) {
			return 20;
		
		} else if (m_nodeGroups_filters.containsKey(number)) {
			return 21;

		} else if (m_source_filters.containsKey(number)) {
			return 22;
		} else if (m_text_filters.containsKey(number)) {
			return 23;
		} else if (m_slaveServers_filters.containsKey(number)) {
			return 34;
		} else if (m_severity_filters.containsKey(number)) {
			return 24;
		} else if (m_key_filters.containsKey(number)) {
			return 25;
		} else if (m_agentID_filters.containsKey(number)) {
			return 26;
		} else if (m_agentHost_filters.containsKey(number)) {
			return 27;
		} else if (m_ca_filters.containsKey(number)) {
			return 28;
		}
		return 0;
	}

	public ForwardFilter getForwardFilter(Integer number) {
		// Searches the filter maps in a fixed order beginning with agent ID and node groups and
		// returns the first hit; the order only matters when a number sits in more than one map.
		// Falls through to null when no map holds the number.
		ForwardFilter ff = null;
		if ((ff = m_agentID_filters.get(number)) != null) return ff;
		else
		if ((ff = m_nodeGroups_filters.get(number)) != null) return ff;
		else
		if ((ff = m_appl_filters.get(number)) != null) return ff;
		else
		if ((ff = m_mg_filters.get(number)) != null) return ff;
		else
		if ((ff = m_obj_filters.get(number)) != null) return ff;
		else
		if ((ff = m_nodes_filters.get(number)) != null) return ff;
		else
		if ((ff = m_serv_filters.get(number)) != null) return ff;

		else
		if ((ff = m_ca1_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca2_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca3_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca4_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca5_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca6_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca7_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca8_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca9_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca10_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca11_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca12_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca13_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca14_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca15_filters.get(number)) != null) return ff;

		else		
		if ((ff = m_source_filters.get(number)) != null) return ff;
		else
		if ((ff = m_text_filters.get(number)) != null) return ff;
		else
		if ((ff = m_slaveServers_filters.get(number)) != null) return ff;
		else
		if ((ff = m_severity_filters.get(number)) != null) return ff;
		else
		if ((ff = m_key_filters.get(number)) != null) return ff;
		else
		if ((ff = m_agentHost_filters.get(number)) != null) return ff;
		else
		if ((ff = m_ca_filters.get(number)) != null) return ff;
		
		return ff;
	}
	
	@Deprecated
	void removeFilter(ForwardFilter ff) {
		// Removes by the filter's type code and number; a type code with no case removes nothing.
		// The cache maps are not touched, so cached lists may still contain the number until
		// cleanCache runs.
		switch (ff.getType()) {
		case 1:
			m_appl_filters.remove(ff.getNumber());
			break;
		case 2:
			m_mg_filters.remove(ff.getNumber());
			break;
		case 3:
			m_obj_filters.remove(ff.getNumber());
			break;
		case 4:
			m_nodes_filters.remove(ff.getNumber());	
			break;
		case 5:
			m_serv_filters.remove(ff.getNumber());		
			break;
			
		case 6:
			m_ca1_filters.remove(ff.getNumber());
			break;
		case 7:
			m_ca2_filters.remove(ff.getNumber());
			break;
		case 8:
			m_ca3_filters.remove(ff.getNumber());
			break;
		case 9:
			m_ca4_filters.remove(ff.getNumber());
			break;
		case 10:
			m_ca5_filters.remove(ff.getNumber());
			break;
		case 11:
			m_ca6_filters.remove(ff.getNumber());
			break;
		case 12:
			m_ca7_filters.remove(ff.getNumber());
			break;
		case 13:
			m_ca8_filters.remove(ff.getNumber());
			break;
		case 14:
			m_ca9_filters.remove(ff.getNumber());
			break;
		case 15:
			m_ca10_filters.remove(ff.getNumber());
			break;
		case 16:
			m_ca11_filters.remove(ff.getNumber());
			break;
		case 17:
			m_ca12_filters.remove(ff.getNumber());
			break;
		case 18:
			m_ca13_filters.remove(ff.getNumber());
			break;
		case 19:
			m_ca14_filters.remove(ff.getNumber());
			break;
		case 20:
			m_ca15_filters.remove(ff.getNumber());
			break;
		case 21:
			m_nodeGroups_filters.remove(ff.getNumber());	
			break;
			
		case 22:
			m_source_filters.remove(ff.getNumber());
			break;
		case 23:
			m_text_filters.remove(ff.getNumber());
			break;
		case 24:
			m_severity_filters.remove(ff.getNumber());
			break;
		case 25:
			m_key_filters.remove(ff.getNumber());
			break;
		case 26:
			m_agentID_filters.remove(ff.getNumber());
			break;
		case 27:
			m_agentHost_filters.remove(ff.getNumber());
			break;
		case 28:
			m_ca_filters.remove(ff.getNumber());
			break;	
		case 34:{
			m_slaveServers_filters.remove(ff.getNumber());
			
			break;
		}	
		
		
		}
	}

	@Deprecated
	public void addFilter(ForwardFilter ff) {
		// Places the filter by its type code; a filter with the same number and type replaces the
		// earlier one, and a type code with no case drops the filter without notice. Cache maps
		// are not touched, which is why init and processNewFile clear them before re-adding
		// filters.
		switch (ff.getType()) {
		case 1:
			addApplFilter(ff);
			break;
		case 2:
			addMsgGrpFilter(ff);			
			break;
		case 3:
			addObjFilter(ff);			
			break;
		case 4:
			addNodeFilter(ff);			
			break;
		case 5:
			addServiceFilter(ff);
				
			break;
			
		case 6:
			m_ca1_filters.put (ff.getNumber(), ff);				
			break;
		case 7:
			m_ca2_filters.put (ff.getNumber(), ff);				
			break;
		case 8:
			m_ca3_filters.put (ff.getNumber(), ff);				
			break;
		case 9:
			m_ca4_filters.put (ff.getNumber(), ff);				
			break;
		case 10:
			m_ca5_filters.put (ff.getNumber(), ff);				
			break;	
		case 11:
			m_ca6_filters.put (ff.getNumber(), ff);				
			break;	
		case 12:
			m_ca7_filters.put (ff.getNumber(), ff);				
			break;	
		case 13:
			m_ca8_filters.put (ff.getNumber(), ff);				
			break;
		case 14:
			m_ca9_filters.put (ff.getNumber(), ff);				
			break;
		case 15:
			m_ca10_filters.put (ff.getNumber(), ff);				
			break;
		case 16:
			m_ca11_filters.put (ff.getNumber(), ff);				
			break;
		case 17:
			m_ca12_filters.put (ff.getNumber(), ff);				
			break;
		case 18:
			m_ca13_filters.put (ff.getNumber(), ff);				
			break;
		case 19:
			m_ca14_filters.put (ff.getNumber(), ff);				
			break;
		case 20:
			m_ca15_filters.put (ff.getNumber(), ff);				
			break;
		
		case 21: {
			m_nodeGroups_filters.put(ff.getNumber(), ff);
			
			break;	

		}
		case 22:
			m_source_filters.put (ff.getNumber(), ff);				
			break;
		case 23:
			m_text_filters.put (ff.getNumber(), ff);				
			break;
		case 24:
			m_severity_filters.put (ff.getNumber(), ff);				
			break;
		case 25:
			m_key_filters.put (ff.getNumber(), ff);				
			break;
		case 26:
			m_agentID_filters.put (ff.getNumber(), ff);				
			break;
		case 27:
			m_agentHost_filters.put (ff.getNumber(), ff);				
			break;
		case 28:
			m_ca_filters.put (ff.getNumber(), ff);				
			break;
		case 34:{
			m_slaveServers_filters.put(ff.getNumber(), ff);
			
			break;
		}
		}
		
	}
	/**
	 * Types 1 to 5 are stored through these protected helpers, so a subclass may override how
	 * those filters are kept.
	 */
	protected void addApplFilter(ForwardFilter ff) {
		m_appl_filters.put(ff.getNumber(), ff);				
	}

	protected void addNodeFilter(ForwardFilter ff) {
		m_nodes_filters.put(ff.getNumber(), ff);
	}
	
	protected void addMsgGrpFilter(ForwardFilter ff) {
		m_mg_filters.put (ff.getNumber(), ff);				
	}
	
	protected void addObjFilter(ForwardFilter ff) {	
		m_obj_filters.put (ff.getNumber(), ff);				
	}

	protected void addServiceFilter(ForwardFilter ff) {
		m_serv_filters.put (ff.getNumber(), ff);			
	}
	
	/**
	 * Returns the numbers of the filters in filters that match text, taken from cacheMap when text
	 * was seen before. The returned list is the cached list itself, shared by every caller that
	 * looks up the same value, so callers only read it. text must not be null:
	 * ConcurrentHashMap.get throws NullPointerException for a null key.
	 */
	protected List<Integer> checkCache (String text, Map<String, FilterCacheElement> cacheMap, Map<Integer, ForwardFilter> filters) {
		
		// look up the value in the cache; on a miss, match all filters against it and store the matching numbers
		
		FilterCacheElement el = cacheMap.get(text);
		
		// Two threads missing on the same value both build a list and the later put replaces the
		// earlier; while check holds the read lock, init and processNewFile cannot change the
		// filters, so both lists hold the same numbers.
		if (el == null) {
			el = new FilterCacheElement();
			Iterator<Map.Entry<Integer, ForwardFilter>> it = filters.entrySet().iterator();
			while (it.hasNext()){
				Map.Entry<Integer, ForwardFilter> en = it.next();
				ForwardFilter ff = en.getValue();
				// Each filter is tested once per new value: with 40 filters in the map, the first
				// sight of a value costs 40 check calls and later sights cost none.
				if (ff.check(text).isMatch()) {
					el.list.add(ff.getNumber());
				}
			}
			cacheMap.put(text, el);
		} else {
			// Only hits update the counters; a new element keeps whatever values
			// FilterCacheElement starts with. These counters feed getRate, which the optimizer
			// compares against the average.
			el.accessCount.incrementAndGet();
			el.lastTime.set(System.currentTimeMillis());
		}
		// Both limits must hold: a map of 3001 values asks for trimming only if 60000 ms have
		// passed since this instance last started an optimizer. The lookup returns at once, since
		// trimming runs on another thread.
		if (cacheMap.size() > 3000 && System.currentTimeMillis() - optimizationTime.get() > 60000) {
			optimizeCache(cacheMap);
		}
		return el.list;
	}
	/**
	 * Static, so every FiltersCache in the JVM shares it; true means no optimizer thread is
	 * running, and OptimizeFilterCache sets it back to true when it ends.
	 */
	private static AtomicBoolean m_greenToOptimize = new AtomicBoolean(true);
	public void optimizeCache(Map<String, FilterCacheElement> cacheMap) {
		// compareAndSet lets only one caller start a thread; the others return without waiting
		// and, as optimizationTime is then left unchanged, their next lookup on a large map asks
		// again.
		if (m_greenToOptimize.compareAndSet(true, false)) {
			optimizationTime.set(System.currentTimeMillis());
			// The thread trims only the map passed in, not the other cache maps of this instance.
			OptimizeFilterCache run = new OptimizeFilterCache(cacheMap, m_greenToOptimize);
			Thread optThr = new Thread(run, "OptimusFiCa");
			optThr.start();
		}
	}
	
	public List<Integer> checkApplication(String appl) {
		return checkCache(appl, m_applications, m_appl_filters);
	}
	
	public List<Integer> checkNode(String node) {
		return checkCache(node, m_nodes, m_nodes_filters);
	}
	
	public List<Integer> checkMsgGrp(String msggrp) {
		return checkCache(msggrp, m_msggrps, m_mg_filters);
	}
	
	public List<Integer> checkObject(String obj) {
		return checkCache(obj, m_objects, m_obj_filters);
	}
	
	List<Integer> checkService(String service) {
		return checkCache(service, m_services, m_serv_filters);
	}
	
	List<Integer> checkCA1(String value) {
		return checkCache(value, m_ca1, m_ca1_filters);
	}
	
	List<Integer> checkCA2(String value) {
		return checkCache(value, m_ca2, m_ca2_filters);
	}
	
	List<Integer> checkCA3(String value) {
		return checkCache(value, m_ca3, m_ca3_filters);
	}
	
	List<Integer> checkCA4(String value) {
		return checkCache(value, m_ca4, m_ca4_filters);
	}
	
	List<Integer> checkCA5(String value) {
		return checkCache(value, m_ca5, m_ca5_filters);
	}
	
	List<Integer> checkCA6(String value) {
		return checkCache(value, m_ca6, m_ca6_filters);
	}
	
	List<Integer> checkCA7(String value) {
		return checkCache(value, m_ca7, m_ca7_filters);
	}
	
	List<Integer> checkCA8(String value) {
		return checkCache(value, m_ca8, m_ca8_filters);
	}
	
	List<Integer> checkCA9(String value) {
		return checkCache(value, m_ca9, m_ca9_filters);
	}
	
	List<Integer> checkCA10(String value) {
		return checkCache(value, m_ca10, m_ca10_filters);
	}
	
	List<Integer> checkCA11(String value) {
		return checkCache(value, m_ca11, m_ca11_filters);
	}
	
	List<Integer> checkCA12(String value) {
		return checkCache(value, m_ca12, m_ca12_filters);
	}
	
	List<Integer> checkCA13(String value) {
		return checkCache(value, m_ca13, m_ca13_filters);
	}
	
	List<Integer> checkCA14(String value) {
		return checkCache(value, m_ca14, m_ca14_filters);
	}
	
	List<Integer> checkCA15(String value) {
		return checkCache(value, m_ca15, m_ca15_filters);
	}

	/**
	 * Node-group filters need the whole event rather than one field value, so nothing is cached;
	 * each call tests every filter and returns a fresh list.
	 */
	List<Integer> checkNodeGroups(SEventFwd sef) {
		List<Integer> al = new LinkedList<Integer>();
		
		Iterator<Map.Entry<Integer, ForwardFilter>> it = m_nodeGroups_filters.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry<Integer, ForwardFilter> en = it.next();
			ForwardFilter ff = en.getValue();
			if (ff.checkEventR(sef).isMatch())
				al.add(ff.getNumber());
		}
		
		return al;
	}
	
	List<Integer> checkSource(String value) {
		return checkCache(value, m_source, m_source_filters);
	}
	
	List<Integer> checkText(String value) {
		return checkCache(value, m_text, m_text_filters);
	}
	
	List<Integer> checkSlaveServer(String value) {
		return checkCache(value, m_slaveServers, m_slaveServers_filters);
	}
	
	
	/**
	 * Tests each type 28 filter against every custom attribute value whose key is CA1..CA15,
	 * skipping other keys. A filter that matches several attributes is added once per match, which
	 * the set built in _check collapses; results are not cached.
	 */
	private Collection<? extends Integer> checkCA(
			Map<String, String> customAttributes) {
		List<Integer> al = new LinkedList<Integer>();
		
		Iterator<Map.Entry<Integer, ForwardFilter>> it = m_ca_filters.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry<Integer, ForwardFilter> en = it.next();
			ForwardFilter ff = en.getValue();
			Iterator<Map.Entry<String, String>> it2 = customAttributes.entrySet().iterator();
			while (it2.hasNext()){
				Map.Entry<String, String> customAttribute = it2.next();
				if (cas.contains(customAttribute.getKey()) && ff.check(customAttribute.getValue()).isMatch())
					al.add(ff.getNumber());
			}
		}
		
		return al;
	}

	/**
	 * Not cached, unlike most fields: each call tests every agent ID filter against t1.
	 */
	private Collection<? extends Integer> checkAgentID(String t1) {
		List<Integer> al = new LinkedList<Integer>();
		
		Iterator<Map.Entry<Integer, ForwardFilter>> it = m_agentID_filters.entrySet().iterator();
		while (it.hasNext()){
			Map.Entry<Integer, ForwardFilter> en = it.next();
			ForwardFilter ff = en.getValue();
			if (ff.check(t1).isMatch())
				al.add(ff.getNumber());
		}
		
		return al;
	}

	private Collection<? extends Integer> checkAgentHost(String agentNode) {
		return checkCache(agentNode, m_agentHost, m_agentHost_filters);
	}

	/**
	 * Severity, key and agent host values take the shared cache path like the other plain string
	 * fields.
	 */
	private Collection<? extends Integer> checkSeverity(String severityStr) {	
		return checkCache(severityStr, m_severity, m_severity_filters);
	}

	private Collection<? extends Integer> checkKey(String keyConfigured) {
		return checkCache(keyConfigured, m_key, m_key_filters);	
	}

	/**
	 * Sum of the sizes of all 29 filter maps; getForwardFiltersInMemory uses it as the initial
	 * list capacity. Each size is read separately, so under concurrent changes the total may not
	 * match any single moment.
	 */
	public int getTotalFilterCount() {
		return m_appl_filters.size () +	m_mg_filters.size() + m_obj_filters.size() + m_nodes_filters.size() + m_serv_filters.size() +
						m_ca1_filters.size() + m_ca2_filters.size() + m_ca3_filters.size() + m_ca4_filters.size() + m_ca5_filters.size() + 
						m_ca6_filters.size() + m_ca7_filters.size() + m_ca8_filters.size() + m_ca9_filters.size() + m_ca10_filters.size() + 
						m_ca11_filters.size() + m_ca12_filters.size() + m_ca13_filters.size() + m_ca14_filters.size() + m_ca15_filters.size() +
						m_nodeGroups_filters.size() + m_source_filters.size() + m_text_filters.size() + m_slaveServers_filters.size() + 
						m_severity_filters.size()+
						m_key_filters.size()+
						m_agentID_filters.size()+
						m_agentHost_filters.size()+
						m_ca_filters.size();
	}
	
	/**
	 * Number of cached values over all 27 cache maps; node groups and agent IDs have no cache map,
	 * so they add nothing.
	 */
	public int getTotalCacheSize() {
		return m_applications.size()+
				m_msggrps.size()+
				m_objects.size()+
				m_nodes.size()+
				m_services.size()+
				m_ca1.size()+
				m_ca2.size()+
				m_ca3.size()+
				m_ca4.size()+
				m_ca5.size()+
		 		m_ca6.size()+
		 		m_ca7.size()+
				m_ca8.size()+
		 		m_ca9.size()+
		 		m_ca10.size()+
				m_ca11.size()+
		 		m_ca12.size()+
		 		m_ca13.size()+
				m_ca14.size()+
		 		m_ca15.size()+
				m_source.size()+
		 		m_text.size()+
		 		m_slaveServers.size()+
		 		m_severity.size()+
		 		m_key.size()+
		 		m_agentHost.size()+
				m_ca.size();
				
	}

	/**
	 * Node-group results are never cached, so there is nothing here to clear.
	 */
	void cleanNodeGroupCache() {
	}
	
	/**
	 * Agent ID results are never cached, so there is nothing here to clear.
	 */
	void cleanAgentIDCache() {
	}
	
	/**
	 * In this class only init and processNewFile call this, both while holding the write lock, so
	 * no lookup refills a map while it is being cleared.
	 */
	private void cleanCache () {
		
		m_applications.clear();
		m_msggrps.clear();
		m_objects.clear();
		m_nodes.clear();
		m_services.clear();
		m_ca1.clear();
		m_ca2.clear();
		m_ca3.clear();
		m_ca4.clear();
		m_ca5.clear();
		m_ca6.clear();
		m_ca7.clear();
		m_ca8.clear();
		m_ca9.clear();
		m_ca10.clear();
		m_ca11.clear();
		m_ca12.clear();
		m_ca13.clear();
		m_ca14.clear();
		m_ca15.clear();

		m_source.clear();
		m_text.clear();
		m_slaveServers.clear();
		m_severity.clear();
		m_key.clear();
		m_agentHost.clear();
		m_ca.clear();
	}

	/**
	 * Same lock rule as cleanCache; callers also clear the caches, since cached lists refer to
	 * these filters by number.
	 */
	private void cleanFilters(){
		
		m_appl_filters.clear();
		m_mg_filters.clear();
		m_obj_filters.clear();
		m_nodes_filters.clear();
		m_serv_filters.clear();
		m_ca1_filters.clear();
		m_ca2_filters.clear();
		m_ca3_filters.clear();
		m_ca4_filters.clear();
		m_ca5_filters.clear();
		m_ca6_filters.clear();
		m_ca7_filters.clear();
		m_ca8_filters.clear();
		m_ca9_filters.clear();
		m_ca10_filters.clear();
		m_ca11_filters.clear();
		m_ca12_filters.clear();
		m_ca13_filters.clear();
		m_ca14_filters.clear();
		m_ca15_filters.clear();
		
		m_nodeGroups_filters.clear();

		m_source_filters.clear();
		m_text_filters.clear();
		m_slaveServers_filters.clear();
		m_severity_filters.clear();
		m_key_filters.clear();
		m_agentID_filters.clear();
		m_agentHost_filters.clear();
		m_ca_filters.clear();
		
	}
	

	public boolean check(IEvent se, List<Integer> types, List<Integer> filters) {				
		// param <types> contains the list of filter types to check
 		// filters is a list of filters to be used in filtering the event
 		//
 		// the function returns true if event passes filter:
		// either no filters are given, or every listed filter matches the event
 		//

		boolean match = false;
		
		reentrantRWLock.readLock().lock();
		
		try {
			// The short-circuit gives true for a null or empty list without touching any cache.
			// When filters is not empty, types must not be null, since _check iterates over it.
			match = filters == null || filters.isEmpty() || _check(se, types, filters);
			
		} finally {
			reentrantRWLock.readLock().unlock();
		}
		
		return match;
	}

	/**
	 * Builds the set of every filter number that matches the event for the requested types, then
	 * passes the event only if each number in filters is in that set. Example: filters [3, 7] and
	 * types [1, 4]; the application matches filter 3 and the node matches 7 and 9, so all = {3, 7,
	 * 9}, nothing remains and the result is true. Had the node matched nothing, 7 would remain and
	 * the result would be false.
	 */
	private boolean _check(IEvent se, List<Integer> types,
			List<Integer> filters) {
		if(filters != null && !filters.isEmpty()) {
			
			Set<Integer> all = new HashSet<>();
			
		   	for (int type :types) {
		   		
		   		// Types 1 to 5, 22 to 25 and 27 read fields that every IEvent has; all other types
		   		// need an SEventFwd.
		   		switch(type) {
		    		case  1:
		    			all.addAll(checkApplication(se.getApplication()));
		    		break;
		    		case  2:
		    			all.addAll(checkMsgGrp(se.getGroup()));
		    		break;
		    		case  3:
		    			all.addAll(checkObject(se.getObject()));
		    		break;	    		
		    		case  4:
		    			all.addAll(checkNode(se.getNode()));
		    		break;	    		
		    		case  5:
		    			all.addAll(checkService(se.getService()));
		    		break;
		    		
		    		
		    		case  22:
		    			all.addAll(checkSource(se.getSource()));
		    		break;	    		
		    		case  23:
		    			all.addAll(checkText(se.getText()));
		    		break;
		    		case  24:
		    			all.addAll(checkSeverity(se.getSeverity()));
		    		break;	    		
		    		case  25:
		    			all.addAll(checkKey(se.getKeyConfigured()));
		    		break;
		    		case  27:
		    			all.addAll(checkAgentHost(se.getAgentNode()));
		    		break;
		    				    		
		    		default: {
		    			// For an event that is not an SEventFwd these types add no numbers, so any
		    			// requested filter of such a type makes the check fail; a type code with
		    			// no case also adds nothing.
		    			if (se instanceof SEventFwd) {
		    				SEventFwd sef = (SEventFwd)se;
		    				
				    		switch (type) {
						    	case  6:
					    			all.addAll(checkCA1(sef.getCA1()));
					    		break;
					    		case  7:
					    			all.addAll(checkCA2(sef.getCA2()));
					    		break;
								case  8:
									all.addAll(checkCA3(sef.getCA3()));
								break;	    		
								case  9:
									all.addAll(checkCA4(sef.getCA4()));
								break;	
								case  10:
									all.addAll(checkCA5(sef.getCA5()));
								break;	
								case  11:
									all.addAll(checkCA6(sef.getCA6()));
								break;	
								case  12:
									all.addAll(checkCA7(sef.getCA7()));
								break;	
								case  13:
									all.addAll(checkCA8(sef.getCA8()));
								break;	    		
								case  14:
									all.addAll(checkCA9(sef.getCA9()));
								break;	    		
							    case  15:
									all.addAll(checkCA10(sef.getCA10()));
								break;
								case  16:
									all.addAll(checkCA11(sef.getCA11()));
								break;
								case  17:
									all.addAll(checkCA12(sef.getCA12()));
								break;	    		
								case  18:
									all.addAll(checkCA13(sef.getCA13()));
								break;	    		
								case  19:
									all.addAll(checkCA14(sef.getCA14()));
								break;	
								case  20:
									all.addAll(checkCA15(sef.getCA15()));
								break;								
										
								case  34:
									all.addAll(checkSlaveServer(sef.getSrv()));
								break;
								    		
								case  28:
									all.addAll(checkCA(sef.m_CustomAttributes));
								break;					
								
								case  21:
									all.addAll(checkNodeGroups(sef));
								break;
								
								case  26:
									all.addAll(checkAgentID(sef.getT1()));
								break;
								default:
							}
			    		}
		    			
		    		}
		   		}
		   	}   	
		   	// Copying into a new set leaves the caller's list unchanged, and a number listed twice
		   	// in filters counts once.
		   	Set<Integer> checkedFilters = new TreeSet<>(filters);
		   	checkedFilters.removeAll(all);
		   	return checkedFilters.isEmpty();
		}
		return true;
	}
	
	public void processNewFile(Path path) {
		// 1) import new filter file - validation of contents 
		// 2) Compare filter list before and after 
		// 3) If removed filters are used by a server policy - fail
		// 4) Replace filters, clean cache, store filter file
		
		File incomingFile = path.toFile();

		reentrantRWLock.writeLock().lock();
		
		try {
			FPolicyFactory pf = new FPolicyFactory();
			
			// The current file is backed up before the new one is parsed, so a backup is made even
			// when the new file is later rejected.
			BkpFile.backup(getFgfFile());
			
			// Parsing happens before anything is cleared; if it throws, filters and caches keep
			// their old contents and finally still deletes the incoming file.
			List<ForwardFilter> al = pf.initFilters(incomingFile);
			
			List<ForwardFilter> oldList = getForwardFiltersInMemory();
			
			// deletedObjects is read as the filters the in-memory set has and the new list lacks;
			// only those are checked against policy use.
			Diff<ForwardFilter> diff = new Diff<>(al, oldList);

			if (diff.deletedObjects != null && diff.deletedObjects.size() > 0) {
				// The filter numbers of all policies are gathered into one set, so each deleted
				// filter costs a single lookup.
				List<ForwardPolicy> policies = this.serverForwardPoliciesSupplier == null ? Collections.emptyList() : this.serverForwardPoliciesSupplier.get();
				HashSet<Integer> ffNumbersUsed = new HashSet<>();
				for (ForwardPolicy fp : policies) {
					ffNumbersUsed.addAll(fp.getFilters());
				}
				StringBuilder sb = new StringBuilder();
				for (ForwardFilter ff : diff.deletedObjects.values()) {
					if (ffNumbersUsed.contains(ff.getNumber())) {
						if (sb.length() == 0) {
							sb.append("Can't delete filter(s):\n");
						}
						// For one blocked filter numbered 12 the message reads "Can't delete
						// filter(s):", then "(12)" and its name, then "linked to at least one
						// Server Filter Policy.", each on its own line.
						sb.append('(').append(ff.getNumber()).append(") ").append(ff.getName()).append('\n');
					}
				}
				
				if (sb.length() != 0) {
					sb.append("linked to at least one Server Filter Policy.");
					// Thrown before any map is cleared, so a rejected file leaves the running
					// filters and caches intact; the lock is still released and the incoming file
					// deleted.
					throw new RuntimeException(sb.toString());
				}
				
			}
			
			// Clearing and refilling happen entirely under the write lock, so a check sees either
			// the old set or the new one, never a mix.
			cleanCache();
			
			cleanFilters();
		
			for (ForwardFilter newFF : al) {
				addFilter(newFF);
			}
			
			// The file is written last, once memory holds the new set; FPolicyFactory writes it to
			// filters.fgf.xml in dir.
			storeFilters(al);
			
		} finally {
			reentrantRWLock.writeLock().unlock();
			// delete temporary incoming file
			try {
				// Runs on success and failure alike; a failed delete is only logged at level 5 and
				// does not replace an exception thrown by the try block.
				Files.deleteIfExists(incomingFile.toPath());
			} catch (Exception e) {
				RTLogger.print(5, "error deleting temp incoming filter file {}", path, e);
			}
		}
		
	}

	/**
	 * Takes no lock itself; processNewFile calls it while holding the write lock.
	 */
	public void storeFilters(List<ForwardFilter> al) {
		new FPolicyFactory().storeFilters(al, getFgfFile());
	}

	/**
	 * Returns a new list holding the filters of all 29 maps, grouped in the order below;
	 * processNewFile compares it with the incoming list. Adding to or removing from the list
	 * leaves the maps unchanged.
	 */
	public List<ForwardFilter> getForwardFiltersInMemory() {
		List<ForwardFilter> all = new ArrayList<>(getTotalFilterCount());
		
		all.addAll(m_appl_filters .values());
		all.addAll(m_mg_filters.values());	
		all.addAll(m_obj_filters.values());
		all.addAll(m_nodes_filters.values());
		all.addAll(m_serv_filters.values());
		all.addAll(m_ca1_filters.values()); 
		all.addAll(m_ca2_filters.values()); 
		all.addAll(m_ca3_filters.values()); 
		all.addAll(m_ca4_filters.values()); 
		all.addAll(m_ca5_filters.values()); 
		all.addAll(m_ca6_filters.values()); 
		all.addAll(m_ca7_filters.values()); 
		all.addAll(m_ca8_filters.values()); 
		all.addAll(m_ca9_filters.values()); 
		all.addAll(m_ca10_filters.values());
		all.addAll(m_ca11_filters.values());
		all.addAll(m_ca12_filters.values());
		all.addAll(m_ca13_filters.values());
		all.addAll(m_ca14_filters.values());
		all.addAll(m_ca15_filters.values());
		all.addAll(m_nodeGroups_filters.values());
		all.addAll(m_source_filters.values());
		all.addAll(m_text_filters.values());
		all.addAll(m_slaveServers_filters.values());
		all.addAll(m_severity_filters.values());
		all.addAll(m_key_filters.values());
		all.addAll(m_agentID_filters.values());
		all.addAll(m_agentHost_filters.values());
		all.addAll(m_ca_filters.values());
		return all;
	}
	
	/**
	 * Runs on its own thread and trims one cache map while lookups keep reading and writing it,
	 * which a concurrent map permits.
	 */
	public class OptimizeFilterCache implements Runnable {
		Map<String, FilterCacheElement> cacheMap = null;
		/**
		 * The static flag from FiltersCache; run sets it back to true when it ends so another
		 * optimization can start.
		 */
		AtomicBoolean cleanWhenFinished = null;
		public OptimizeFilterCache(Map<String, FilterCacheElement> cacheMap, AtomicBoolean cleanWhenFinished) {
		this.cacheMap = cacheMap;
		this.cleanWhenFinished = cleanWhenFinished;
		}
		
		@Override
		public void run() {
			try {
				double avrg = 0;
				long start = System.currentTimeMillis();
				
				Iterator<Map.Entry<String, FilterCacheElement>> it = cacheMap.entrySet().iterator();
				
				while (it.hasNext()) {
					Map.Entry<String, FilterCacheElement> en = it.next();
					// getRate is defined by FilterCacheElement; only its comparison with the
					// average matters here.
					avrg += en.getValue().getRate();
				}
				
				// An empty map gives 0.0 / 0, which is NaN in double arithmetic; NaN > 1 is false,
				// so nothing is removed. The size can differ from the number of entries summed,
				// since other threads change the map meanwhile.
				avrg /= cacheMap.size();
				
				// Example: rates 0.5, 1.5 and 4.0 average 2.0, so only the entry rated 4.0 is
				// removed; with an average of 1 or less the map is left alone.
				if (avrg > 1) {
					it = cacheMap.entrySet().iterator();
					
	                while(it.hasNext()){
	                	Map.Entry<String, FilterCacheElement> en = it.next();
	                	// A removed value is rebuilt by checkCache the next time it is looked up.
	                	if (en.getValue().getRate() > avrg)
	                		it.remove();
	                }
				
					StringBuilder sb = new StringBuilder();
	                sb.append( "Optimize filter cache - ");
	                sb.append(System.currentTimeMillis() - start);
	                sb.append(" ms. Avrg: ").append(avrg);
	                sb.append(" size: ").append(cacheMap.size());
	                
	                // Logged at level 4 only when trimming ran, giving the time taken, the average
	                // and the size left.
	                RTLogger.print(4, sb);
				}	
			} finally {
				// In finally, so an exception while trimming still frees the flag; otherwise no
				// FiltersCache could start another optimizer.
				cleanWhenFinished.set(true);
			}
		}
	}
	
}
