/*
 * Holds a monitor policy: its call type, which of six threshold types judges its value, whether
 * resets apply, and a map of performance classes. createPolicy checks CALLTYPE and TYPE, reads
 * RESET and the PERF keys, then builds the conditions with the reset flag. getMainProperties
 * writes those keys back, and getCopy runs them through createPolicy again. At run time
 * getSeverity narrows the conditions by object and walks them in the direction getTypeInt selects.
 */
package com.britevio.shared;

import com.britevio.shared.exceptions.ConfigException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Policy extends AbstractPolicy {

	public static final String EXTERNAL = "EXTERNAL";
	public static final String EXEC = "EXEC";
	public static final String JAVA = "JAVA";
	public static final String FILE = "FILE";
	public static final String NAGIN = "NAGIN";
	
	public static final String INTERVAL = "INTERVAL";
	public static final String TYPE = "TYPE";
	public static final String RESET = "RESET";
	public static final String CALLTYPE = "CALLTYPE";
	public static final String MONPROG = "MONPROG";

	public static final String MAXTHRESHOLD = "MAXTHRESHOLD";
	public static final String MINTHRESHOLD = "MINTHRESHOLD";
	public static final String MAXONLYCHANGES = "MAXONLYCHANGES";
	public static final String MINONLYCHANGES = "MINONLYCHANGES";
	public static final String STDDEV = "STDDEV";
	public static final String STDDEVMIN = "STDDEVMIN";
	
	public static final int MAXTHRESHOLD_INT = 1;
	public static final int MINTHRESHOLD_INT = 2;
	public static final int MAXONLYCHANGES_INT = 3;
	public static final int MINONLYCHANGES_INT = 4;
	public static final int STDDEV_INT = 5;
	public static final int STDDEVMIN_INT = 6;

	public static final String PERF_MAP = "PERF_MAP";
	public static final String PERF_ACTIVE = "PERF_ACTIVE";

	public static final String DEFAULT_KEY = "<$HOST>:<$NAME>:<$OBJECT>:<$VALUE>";
	
	private String type = null;
	private Integer m_type_int = null;
	private boolean reset = true;

	private Conditions conditions = null;
	
	private String perfmap = "".intern();
	private boolean perfactive = false;
	
	private Map<PatternB,CFI> perfmapR = null;

	protected Policy() {	}
	
	/**
	 * A new monitor starts with an EXEC call, a MAXTHRESHOLD type, one condition and the default
	 * message key.
	 */
	public static Policy createNewPolicy() {
		Policy pol = new Policy();
		pol.policyName = "Monitor_"+System.currentTimeMillis();
    	pol.callType = EXEC.intern();
    	pol.setType(MAXTHRESHOLD.intern());
		pol.conditions = new Conditions();
		pol.conditions.addCondition(Condition.getNew(0));
		pol.msgkey = DEFAULT_KEY.intern();
		return pol;
	}
	
	public static Policy createPolicy(String separator, Properties prop, Properties conditionGroup, List<Properties> conditions) throws ConfigException {

		Policy pol = new Policy();
		fillValues(pol, prop, separator);
		
    	// Only EXEC, JAVA and FILE read MONPROG; EXTERNAL clears it, and any other value, NAGIN
    	// included, is rejected.
    	if (!pol.callType.equalsIgnoreCase(EXEC) 
    	&&  !pol.callType.equalsIgnoreCase(JAVA) 
    	&&  !pol.callType.equalsIgnoreCase(FILE)) {
    		if (pol.callType.equalsIgnoreCase(EXTERNAL))
    			pol.monprog = "".intern();
    		else 
    			throw new ConfigException("Unknown CALLTYPE. Must be EXEC | JAVA | EXTERNAL");
    	} else {
    		// MONPROG must be present for these call types, since trim is called on the value
    		// directly.
    		pol.monprog =  prop.getProperty(MONPROG).trim();
		}
    	
    	pol.setType(prop.getProperty(TYPE));
    	// TYPE must match one of the six names exactly, case included, although getTypeInt
    	// compares ignoring case.
    	if (pol.type != null
    	&&  (pol.type.equals(MAXTHRESHOLD) || pol.type.equals(MINTHRESHOLD)
		||   pol.type.equals(MAXONLYCHANGES) || pol.type.equals(MINONLYCHANGES)
		||   pol.type.equals(STDDEV) || pol.type.equals(STDDEVMIN))) {
    		try {
		    	// A missing RESET fails on toUpperCase and is reported as a ConfigException. Only
		    	// NO turns resets off; any other value leaves them on.
		    	String reset = prop.getProperty("RESET").toUpperCase();
		    	
		    	if (reset.equals("NO"))
			    	pol.reset = false;
    		} catch (Throwable t) { throw new ConfigException("RESET value is not set or invalid"); }

	    	pol.perfmap = prop.getProperty(Policy.PERF_MAP, "").intern();
	    	String pa = prop.getProperty(Policy.PERF_ACTIVE, "false");
	    	try {
	    		pol.perfactive = Boolean.parseBoolean(pa);
	    	} catch (Throwable t) { }
			// Conditions are built after reset is known because they receive it.
			pol.conditions = Conditions.getInstance(conditionGroup, pol.reset, conditions);
    	} else 
			throw new ConfigException("Unsupported policy type.");

	       	
		return pol;    	
	}
	
	public static Policy getCopy(Policy p) {
		Properties main = p.getMainProperties();
		// As in the message policy copy, the original serves as defaults and the name, group and
		// condition ids are made new before createPolicy rebuilds it.
		Properties nMain = new Properties(main);
		String name = nMain.getProperty("NAME");
		nMain.setProperty("NAME", name+"_copy"+System.currentTimeMillis());

		Properties cnds = p.getConditions().getProperties();
		Properties nCnds = new Properties(cnds);
		nCnds.setProperty("CONDITION_ID", java.util.UUID.randomUUID().toString());
		
		List<Condition> al = p.getConditions().getConditionList();
		List<Properties> nAl = new ArrayList<Properties>(al.size());
		for (int i = 0; i < al.size(); i++) {
			Condition c = al.get(i);
			Properties cn = c.getProperties();
			Properties nCn = new Properties(cn);
			nCn.putAll(cn);
			nCn.setProperty("CONDITION_ID", java.util.UUID.randomUUID().toString());
			nCn.setProperty("HELPTEXT_ID", java.util.UUID.randomUUID().toString());
			nAl.add(nCn);
		}
		
		return Policy.createPolicy("\u25BA", nMain, nCnds, nAl);
	}
	
	/**
	 * @return Returns the conditions.
	 */
	public Conditions getConditions() {
		return conditions;
	}
	
	/**
	 * @param conditions The conditions to set.
	 */
	public void setConditions(Conditions conditions) {
		this.conditions = conditions;
	}
	
	/**
	 * Properties rejects null values, so interval, type, call type, program, SPI name and syntax
	 * must all be set before this is called. The message and close keys fall back to empty text
	 * instead.
	 */
	public Properties getMainProperties() {
		Properties p = super.getMainProperties();
		
		p.setProperty(INTERVAL, intervalStr);
		p.setProperty(TYPE, getType());
		if (reset)
			p.setProperty(RESET, "YES");
		else 
			p.setProperty(RESET, "NO");
		p.setProperty("MSGKEY", msgkey == null?"":msgkey);
		p.setProperty("CLOSEMASK", closekey == null?"":closekey);
		p.setProperty(CALLTYPE, callType);
		p.setProperty(MONPROG, monprog);
		p.setProperty("SPI", spiNAME);
		p.setProperty("VERSION", syntax);
		p.setProperty(PERF_MAP, perfmap);
		p.setProperty(PERF_ACTIVE, ""+perfactive);

		if (m_msd_mpm > 0) {
			p.setProperty("MSD_MAX_PER_MINUTE", ""+m_msd_mpm);
			p.setProperty("MSD_BLOCK_MINUTES", ""+m_msd_bm);
			p.setProperty("MSD_QUARANTINE_MINUTES", ""+m_msd_qm);
		}
		
		return p;		
	}
	
	
	public boolean isPerfActive() {
		return perfactive;
	}
	
	public void setPerfActive(boolean perfactive) {
		this.perfactive = perfactive;
	}
	
	/** writes the class map back to PERF_MAP, one "Class.Column.Interval=pattern" line each */
	public void applyPerfMap() {
		// Rebuilds the PERF_MAP text from the parsed map, so edits made to the map from
		// getClassMap are kept.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<PatternB,CFI> en : getClassMap().entrySet())
			sb.append(en.getValue()).append('=').append(en.getKey().getOvPattern()).append('\n');
		perfmap = sb.toString();
	}
	
	public Map<PatternB,CFI> getClassMap() {
		// The text is parsed once and cached, so later changes to perfmap are not parsed again
		// here. Each line splits at its first equals sign, so a pattern may contain one. Lines
		// without one, or whose class or pattern fails to build, are dropped.
		if (this.perfmapR == null) {
			this.perfmapR = new LinkedHashMap<PatternB,CFI>();
			if (perfmap.length() > 0) {
				String[] lines = perfmap.split("\\r*\\n");
				for (int i = 0; i < lines.length; i++) {
					try {
						String line = lines[i];
						int pos = line.indexOf('=');
						if (pos != -1) {
							String cfi = line.substring(0, pos);
							CFI o = new CFI(cfi);
							String pattern = line.substring(pos+1);
							PatternB pp = PatternB.getPattern(pattern);
							this.perfmapR.put(pp, o);
						}
					} catch (Throwable t) {}
				}
			}
		}
		return this.perfmapR;
	}
	
	public int getTypeInt() {
		// The number is cached until setType clears it; a null or unknown type counts as
		// MAXTHRESHOLD.
		if (m_type_int == null) {
			if (type != null) {
				if (type.equalsIgnoreCase(MAXTHRESHOLD))
					m_type_int = MAXTHRESHOLD_INT;
				else if 	(type.equalsIgnoreCase(MINTHRESHOLD))
							m_type_int = MINTHRESHOLD_INT;
				else if		(type.equalsIgnoreCase(MAXONLYCHANGES))
							m_type_int = MAXONLYCHANGES_INT;
				else if		(type.equalsIgnoreCase(MINONLYCHANGES))
							m_type_int = MINONLYCHANGES_INT;
				else if		(type.equalsIgnoreCase(STDDEV))
							m_type_int = STDDEV_INT;
				else if		(type.equalsIgnoreCase(STDDEVMIN))
							m_type_int = STDDEVMIN_INT;
				else m_type_int = MAXTHRESHOLD_INT;
			} else
				m_type_int = MAXTHRESHOLD_INT;		
		}
		return m_type_int;
	}

	public ArrayList<Condition> getConditionsForObject(String object, Map<String,String> addVariablesHere) {
		
		ArrayList<Condition> listByObject = new ArrayList<Condition>(); 
		
		for (int i = 0; i < this.getConditions().getConditionCount(); i++) {
			Condition cT = this.getConditions().getCondition(i);
			// A condition whose object is <*> applies to every object; otherwise isObjectMatch
			// decides and may add matched variables to the map.
			if ("<*>".equals(cT.object) || cT.isObjectMatch(object, addVariablesHere))
				listByObject.add(cT);
		}
		
		return listByObject;
		
	}
	
	/**
	 * For max types the first condition whose threshold the value reaches wins. Below a threshold,
	 * with resets on, a value still above the reset keeps that condition and lists the next one in
	 * ifResetSelected. A value at or below the reset makes the next condition the fallback. With A
	 * (90, reset 80) then B (70, reset 60), 85 keeps A, 75 gives B and 50 gives null. Min types
	 * reverse the comparisons.
	 */
	public Condition getSeverity(double value, String object, Map<String, String> addVariablesHere, List<Condition> ifResetSelected) {
		
		if (Double.isNaN(value))
			return null;
		
		Condition    creset = null;
		Condition	 c      = null;
	
		ArrayList<Condition> listByObject = new ArrayList<Condition>(this.getConditions().getConditionList());
		// A null or empty object is looked up as <*>.
		if (object != null && object.length() > 0) {
			listByObject = getConditionsForObject(object, addVariablesHere);   
		} else {
			listByObject = getConditionsForObject("<*>", addVariablesHere);
		}
		
		int size = listByObject.size();
		
		//
		// Select the matching condition
		//
		for (int i = 0; i < size; i++) {
			c = listByObject.get(i);
			
			if (getTypeInt() == MAXTHRESHOLD_INT 
			||  getTypeInt() == MAXONLYCHANGES_INT 
			||  getTypeInt() == STDDEV_INT) {
				if (value >= c.threshold) {
					return c;
				} else {
					// Without resets, a value below this threshold simply moves on to the next
					// condition.
					if (c.ignoreReset || !reset) {
						creset = null;
						continue;
					}
					
					if (value <= c.reset) {
						if (i < size-1)
							creset = listByObject.get(i+1);
						else 
							creset = null;
					} else {
						if (i < size-1)
							ifResetSelected.add(listByObject.get(i+1));
						return c;
					}
				}
			} else 
			if (getTypeInt() == MINTHRESHOLD_INT 
			||  getTypeInt() == MINONLYCHANGES_INT 
			||  getTypeInt() == STDDEVMIN_INT) {
				if (value <= c.threshold) {
					return c;
				} else {
					if (c.ignoreReset || !reset) {
						creset = null;
						continue;
					}

					if (value >= c.reset) {
						if (i < size-1)
							creset = listByObject.get(i+1);
						else 
							creset = null;
					} else {
						if (i < size-1)
							ifResetSelected.add(listByObject.get(i+1));
						return c;
					}
				}
			} else {
				return c;
			}
		}
		
		// Reached when no condition was returned. The result is the condition after the last one
		// whose reset was crossed, or null if that was the final condition or it was skipped.
		return creset;
		
	}
	
	public String getType() {
		return type;
	}
	
	public void setType(String type) {
		this.type = type;
		this.m_type_int = null;
	}
	
	public boolean isReset() {
		return reset;
	}
	
	public void setReset(boolean reset) {
		this.reset = reset;
	}
	
	@Override
	public String getPolicyType() {
		return "mon";
	}
	
}
