/*
 * Holds a message policy's settings. create validates CALLTYPE and reads MONPROG, the suppression
 * values and the PLOG values. It then builds the conditions last, because they receive the parsed
 * suppression time and count. getMainProperties writes the same keys back out, and getCopy feeds
 * that output through create again. MONPROG keeps the program on its first line and its parameters
 * on the lines after it.
 */
package com.britevio.shared;

import com.britevio.shared.exceptions.ConfigException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

public class MsgPolicy extends AbstractPolicy {
	
	private int     suppressTime = 0;
	private int     suppressCount = 0;
	
	private MsgConditions conditions = null;

	private boolean                 m_PLOG_enabled          = false;
	private int                             m_PLOG_logcount         = 3;            
	private int                             m_PLOG_logsize          = 1;
	
	protected MsgPolicy() { }
	
	public static MsgPolicy createNewPolicy() {
		MsgPolicy pol = new MsgPolicy();
		pol.policyName = "Indication_"+System.currentTimeMillis();
		pol.conditions = new MsgConditions();
		pol.conditions.addCondition(MsgCondition.getNew(1));
		return pol;
	}
	
	public static MsgPolicy create(String separator, Properties prop, Properties conditionGroup, List<Properties> conditions) throws ConfigException  {
		MsgPolicy mp = new MsgPolicy();
		fillValues(mp, prop, separator); 		
		if (mp.callType != null) {
			mp.callType = mp.callType.trim();
			// CALLTYPE is trimmed and compared ignoring case. Only these four values read MONPROG,
			// an empty value leaves it unread, and any other value is rejected.
			if (mp.callType.equalsIgnoreCase("EXEC")
			||  mp.callType.equalsIgnoreCase("JAVA")
			||  mp.callType.equalsIgnoreCase("FILE")
			||  mp.callType.equalsIgnoreCase("NAGIN")) {
				mp.monprog = prop.getProperty("MONPROG", "".intern());
				if (mp.monprog != null)
					mp.monprog = mp.monprog.trim();
			} else {
				if (mp.callType.length() != 0)
					throw new ConfigException("Unknown CALLTYPE. Must be EXEC | JAVA | FILE | NAGIN | empty");
			}
		}
		String suppressT = prop.getProperty("SUPP_TIME", "");
		// A missing or unparsable SUPP_TIME falls back to 0 seconds, and a negative interval is
		// clamped to 0.
		mp.suppressTime = Interval.parseInterval(suppressT,0).getIntervalSeconds();
		if (mp.suppressTime < 0)
			mp.suppressTime = 0;
			
		String suppressC = prop.getProperty("SUPP_COUNT", "");
		try {
			// An empty or missing SUPP_COUNT makes parseInt throw, which becomes a count of 0.
			mp.suppressCount = Integer.parseInt(suppressC);
		} catch (NumberFormatException e) {
			mp.suppressCount = 0;
		}
		String plogStr = prop.getProperty("PLOG_ENABLED");
		if (plogStr != null && plogStr.equalsIgnoreCase("true")) {
			mp.m_PLOG_enabled = true;
			// A failed parse keeps whatever was already assigned: a bad count leaves 3 and 1,
			// while a bad size keeps the parsed count and size 1.
			try {
				String lcount = prop.getProperty("PLOG_LOGCOUNT", "3");
				String lsize  = prop.getProperty("PLOG_LOGSIZE", "1");
				mp.m_PLOG_logcount = Integer.parseInt(lcount);
				mp.m_PLOG_logsize  = Integer.parseInt(lsize);
			} catch (Throwable t) { }
		}
		
		
		mp.conditions = MsgConditions.getInstance(conditionGroup, conditions, mp.suppressTime, mp.suppressCount);
		
		return mp;
	}
	
	
	public static MsgPolicy getCopy(MsgPolicy p) {
		Properties main = p.getMainProperties();
		// The copy takes the original as its defaults, so lookups fall through to it while NAME is
		// overridden with a time-stamped suffix.
		Properties nMain = new Properties(main);
		String name = nMain.getProperty("NAME");
		nMain.setProperty("NAME", name+"_copy"+System.currentTimeMillis());

		Properties cnds = p.getConditions().getProperties();
		Properties nCnds = new Properties(cnds);
		nCnds.setProperty("CONDITION_ID", java.util.UUID.randomUUID().toString());
		
		List<MsgCondition> al = p.getConditions().getConditionList();
		List<Properties> nAl = new ArrayList<Properties>(al.size());
		for (int i = 0; i < al.size(); i++) {
			MsgCondition c = al.get(i);
			Properties cn = c.getProperties();
			// Each condition copy also copies the entries outright, then gets new condition and
			// help text ids so it shares none with its source.
			Properties nCn = new Properties(cn);
			nCn.putAll(cn);
			nCn.setProperty("CONDITION_ID", java.util.UUID.randomUUID().toString());
			nCn.setProperty("HELPTEXT_ID", java.util.UUID.randomUUID().toString());
			nAl.add(nCn);
		}
		
		// Rebuilding through create applies the same checks as loading, and a ConfigException from
		// create passes straight out.
		return MsgPolicy.create("\u25BA", nMain, nCnds, nAl);
	}
	
	/**
	 * @return Returns the conditions.
	 */
	public MsgConditions getConditions() {
		return conditions;
	}
	
	/**
	 * @param conditions The conditions to set.
	 */
	public void setConditions(MsgConditions conditions) {
		this.conditions = conditions;
	}
	
	public HashSet<String> getAMKeys() {
		return conditions.getAMKeys();
	}
	
	/**
	 * Null interval, call type and program are replaced by defaults on this object itself, not
	 * only in the output. SUPP_TIME is written as whole minutes, so 600 seconds becomes 10m. PLOG
	 * and MSD keys appear only when enabled or positive.
	 */
	public Properties getMainProperties() {
		Properties p = super.getMainProperties();
		
		if (intervalStr == null)
			intervalStr = "0";
		p.setProperty("INTERVAL", intervalStr);
		if (callType == null)
			callType = "";
		p.setProperty("CALLTYPE", callType);
		if (monprog == null) {
			monprog = "";
		}
		p.setProperty("MONPROG", monprog);
		p.setProperty("SUPP_COUNT", ""+suppressCount);
		p.setProperty("SUPP_TIME", ""+suppressTime/60+"m");
		if (m_PLOG_enabled) {
			p.setProperty("PLOG_ENABLED", "true");
			p.setProperty("PLOG_LOGCOUNT", ""+m_PLOG_logcount);
			p.setProperty("PLOG_LOGSIZE", ""+m_PLOG_logsize);
		}
		
		if (m_msd_mpm > 0) {
			p.setProperty("MSD_MAX_PER_MINUTE", ""+m_msd_mpm);
			p.setProperty("MSD_BLOCK_MINUTES", ""+m_msd_bm);
			p.setProperty("MSD_QUARANTINE_MINUTES", ""+m_msd_qm);
		}
		
		return p;
	}
	
	public boolean isTriggerEnabled() {
		// A program string of one character or less counts as no trigger.
		return (monprog != null && monprog.length() > 1);
	}

	
	/**
	 * Returns the MONPROG lines after the first, so "run.sh\n-a\n-b" gives -a and -b. Returns null
	 * when there is no trigger or only one line.
	 */
	public String [] getParameters() {
		String res[] = null;
		if (isTriggerEnabled()) {
			String full[] = monprog.split("\n");
			if (full.length > 1) {
				res = new String[full.length-1];
				for (int i = 1; i < full.length; i++)
					res[i-1] = full[i];
			}
		}
		return res;
	}
	
	/**
	 * The first MONPROG line is the program to call; the result is null when no trigger is set.
	 */
	public String getBinary() {
		String res = null;
		if (isTriggerEnabled()) {
			String full[] = monprog.split("\n");
			res = full[0];
		}
		return res;
	}

	public int getSuppressTime() {
		return suppressTime;
	}

	public void setSuppressTime(int suppressTime) {
		this.suppressTime = suppressTime;
	}

	public int getSuppressCount() {
		return suppressCount;
	}

	public void setSuppressCount(int suppressCount) {
		this.suppressCount = suppressCount;
	}


	public boolean isPlogEnabled() {
		return m_PLOG_enabled;
	}


	public void setPlogEnabled(boolean pLOGEnabled)  {
		m_PLOG_enabled = pLOGEnabled;
	}


	public int getPlogLogcount() {
		return m_PLOG_logcount;
	}


	public void setPlogLogcount(int pLOGLogcount) {
		m_PLOG_logcount = pLOGLogcount;
	}


	public int getPlogLogsize() {
		return m_PLOG_logsize;
	}

	public void setPlogLogsize(int pLOGLogsize) {
		m_PLOG_logsize = pLOGLogsize;
	}
	
	@Override
	public String getPolicyType() {
		return "msg";
	}
	
}
