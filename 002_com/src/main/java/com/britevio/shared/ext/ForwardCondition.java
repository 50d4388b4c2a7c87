/*
 * Holds one forwarding target of a policy: who receives a message and which messages qualify, by
 * severity, two numeric thresholds and a daily time window. getInstance builds it from Properties,
 * normalising severity to digits, parsing "HH:MM" times into HHMM integers and filling the user
 * list, and getProperties turns it back into Properties for storage. The check methods then test a
 * message against those fields, and forwardALL is set when none of them filters anything.
 */
package com.britevio.shared.ext;

import com.britevio.shared.exceptions.ConfigException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class ForwardCondition
{	
	/**
	 * Returned by getUserRoleList when TO is null, so callers never get null back.
	 */
	private static final ArrayList<String> EMPTY_ARRAY_LIST = new ArrayList<String>(0);
	public static String TO="TO";
	public static String TYPE="TYPE";
	public static String ACTIVATION_TIME="ACTIVATE";
	public static String DEACTIVATION_TIME="DEACTIVATE";
	
	public static final String MASK_ALL="<*>";
	public static final String NAME="NAME";
	public static final String DESCRIPTION="C_DESCRIPTION";
	public static final String TARGET_ID="TARGET_ID";
	public static final String SEVERITY="SEVERITY";
	public static final String APPLICATION="APPLICATION";
	public static final String OBJECT="OBJECT";
	public static final String MSGGRP="MSGGRP";
	public static final String NODE="NODE";
	public static final String TYPE_A="TYPE_A";
	public static final String TYPE_K="TYPE_K";
	public static final String AGENT="BOOM_AGENT";
	public static final String XSEND="XSEND";
	
	public static String TYPE_EXEC="EXEC";
	public static String TYPE_EXEC_IS="EXEC_IS";
	public static String TYPE_JAVA="JAVA";
	public static String TYPE_HTTP="HTTP";
	public static String TYPE_NOTIFICATION="NOTIFICATION";
	public static String TYPE_USERS="USERS";
	
		
	
	public static String SMSG_TEXT="<$SMSG_TEXT>";
	
	public String name=null;
	public String description=null;
	public String target_id=null;
	public String severity="<*>";
	public int type_a=0;
	public int type_k=0;
	public String type=TYPE_EXEC;
	public String to="";
	public String activation_time=null;
	public String deactivation_time=null;
	
	/**
	 * The text to send, with the SMSG_TEXT placeholder as default when none is configured.
	 */
	public String xsend=SMSG_TEXT;
	
	/**
	 * Times as HHMM integers, e.g. "08:30" gives 830; both 0 means no time limit.
	 */
	public int startTime=0;
	public int endTime=0;
	
	/**
	 * Filled by getUserRoleList only for the USERS type; it stays empty for other types.
	 */
	public List<String> m_users=new ArrayList<>(1);
	
	public boolean forwardALL=false;
	/**
	 * Reused by checkTimeRange, which overwrites its time on each call; hour and minute come from
	 * the default time zone.
	 */
	private Calendar calendar=Calendar.getInstance();
	
	
	/**
	 * Throws ConfigException when TYPE is missing or unknown, or when TO is empty. A missing
	 * TARGET_ID gets a fresh random UUID, so a reloaded condition without one gets a different id
	 * each time.
	 */
	public static ForwardCondition getInstance(Properties prop) {
		ForwardCondition c = new ForwardCondition();
		
		c.name = (String) prop.get(NAME);
		c.description = (String) prop.get(DESCRIPTION);
		c.target_id = (String) prop.get(TARGET_ID);
		if (c.target_id == null) {
			c.target_id = UUID.randomUUID().toString();
		}
		
		c.severity = (String) prop.get(SEVERITY);
		if (c.severity == null || c.severity.length()==0) {
			c.severity="0,1,2,3,4,5";
		} else {
			if (c.severity.equals(MASK_ALL)) {
				c.severity="0,1,2,3,4,5";
			} else {
				// Severity names are matched case-insensitively and replaced by digits, e.g.
				// "Warning,Critical" becomes "2,5"; "<*>" or an empty value means all six levels.
				c.severity = c.severity.toLowerCase();
				c.severity = c.severity.replace("unknown", "0");
				c.severity = c.severity.replace("normal", "1");
				c.severity = c.severity.replace("warning", "2");
				c.severity = c.severity.replace("minor", "3");
				c.severity = c.severity.replace("major", "4");
				c.severity = c.severity.replace("critical", "5");
			}
		}
		
		
		c.type_a = getInteger(prop,TYPE_A);
		c.type_k = getInteger(prop,TYPE_K);
		
		c.xsend=(String) prop.get(XSEND);
		if (c.xsend == null || c.xsend.length()==0) {
			c.xsend=SMSG_TEXT;
		}
		
		
		
		c.type=prop.getProperty(TYPE);
		if (c.type != null) {
			c.type=c.type.trim();
			if (!(c.type.equalsIgnoreCase(TYPE_EXEC)|| c.type.equalsIgnoreCase(TYPE_EXEC_IS)||
					c.type.equalsIgnoreCase(TYPE_JAVA)||
					c.type.equalsIgnoreCase(TYPE_HTTP)||
					c.type.equalsIgnoreCase(TYPE_NOTIFICATION)||
					c.type.equalsIgnoreCase(TYPE_USERS))) {
				throw new ConfigException("Unknown "+TYPE+". Must be EXEC | EXEC_IS | JAVA | HTTP | SMTP | USERS");
			}
		} else {
			throw new ConfigException(TYPE+" attribute missed. Must be EXEC | EXEC_IS | JAVA | HTTP | SMTP | USERS");
		}
		
		c.to=prop.getProperty(TO);
		
		if (c.to == null || c.to.length()==0) {
			throw new ConfigException(TO+" attribute is empty.");	
		} else {
			getUserRoleList(c);	
			
			c.activation_time=prop.getProperty(ACTIVATION_TIME);
			c.deactivation_time=prop.getProperty(DEACTIVATION_TIME);
			
			// The times are parsed only when both contain ':'; otherwise they stay 0 and the
			// condition applies at any hour. A value such as "ab:cd" makes parseInt throw
			// NumberFormatException.
			if (c.activation_time != null && c.deactivation_time != null
					&& c.activation_time.indexOf(':')!=-1 
					&& c.deactivation_time.indexOf(':')!=-1) {
				c.startTime = Integer.parseInt(c.activation_time.replace(":",""));
				c.endTime = Integer.parseInt(c.deactivation_time.replace(":",""));
			}
			
			// forwardALL marks a condition with no severity, threshold or time limits, so it
			// matches every message.
			if (c.severity.equals("0,1,2,3,4,5") && c.type_a==0 && c.type_k==0 && c.endTime==0 && c.startTime==0) {
				c.forwardALL=true;
			}
			
			return c;
		}
	}
	
	/**
	 * Rebuilds m_users from TO: it is trimmed and, for the USERS type, split on commas with
	 * duplicates dropped, then sorted. For example " bob, alice,bob" gives [alice, bob].
	 */
	public static List<String> getUserRoleList(ForwardCondition c) {
		if (c.to != null) {
			c.m_users.clear();
			if (c.to.length() > 0) {
				c.to=c.to.trim();	
				if (c.isUsersType()) {
					String[] arr=  c.to.split(",");	
					for (int i=0; i<arr.length; i++) {
						String u=arr[i].trim();
						if ( !c.m_users.contains(u)) {
							c.m_users.add(u);
						}
					}
				}
				
				Collections.sort(c.m_users);
			}
		} else {
			return EMPTY_ARRAY_LIST;
		}
		
		return c.m_users;
	}	

	
	/**
	 * Inverse of getInstance, but severity is written in its digit form. target_id, severity,
	 * xsend, type and to must not be null here, because Properties rejects null values.
	 */
	public Properties getProperties() {
		Properties p = new Properties();
		if (name != null) p.setProperty(NAME, name);
		if (description != null) p.setProperty(DESCRIPTION,description);
		p.setProperty(TARGET_ID,target_id);
		p.setProperty(SEVERITY,severity);
		p.setProperty(XSEND,xsend);
		p.setProperty(TYPE_A,""+type_a);
		p.setProperty(TYPE_K,""+type_k);
		p.setProperty(TYPE,type);
		
		p.setProperty(TO, to);
		
		if (activation_time != null) p.setProperty(ACTIVATION_TIME, activation_time);
		if (deactivation_time != null) p.setProperty(DEACTIVATION_TIME,deactivation_time);
		return p;
	}
	
	/**
	 * Missing, unparseable or negative values all give 0, which means "no threshold".
	 */
	public static int getInteger(Properties prop, String name) {
		int ret=0;
		String suppressCount=(String) prop.get(name);
		if (suppressCount != null) {
			try {
				int res = Integer.parseInt(suppressCount);
				if (res >= 0) {
					ret=res;
				}
			} catch (NumberFormatException e) {}
		}
		return ret;
	}
	
	/**
	 * Times are "" rather than null. TO starts empty, and getInstance rejects that, so it must be
	 * filled before the condition is stored and reloaded.
	 */
	public static ForwardCondition getNew(int number) {
		ForwardCondition cn = new ForwardCondition();

		cn.target_id = UUID.randomUUID().toString();
		
		cn.name = "Condition Name " + number;
		cn.description = "Description for Condition " + number;
		cn.severity = "<*>";
		cn.xsend=SMSG_TEXT;
		cn.type_a = 0;
		cn.type_k = 0;
		
		cn.activation_time="";
		cn.deactivation_time="";
		
		cn.type=TYPE_USERS;
		cn.to="";

		return cn;
	}
	

	
	/**
	 * A window whose end is before its start wraps past midnight: with 2200 to 0600, 23:30 gives
	 * 2330 and 05:59 gives 559, both inside. Otherwise the end is exclusive, so with 0900 to 1700,
	 * 17:00 is outside.
	 */
	public boolean checkTimeRange(long time) {
		if (endTime==0 && startTime==0) {
			return true;
        } else {
        	calendar.setTimeInMillis(time);
            int h= calendar.get(Calendar.HOUR_OF_DAY);
            int m= calendar.get(Calendar.MINUTE);
            int res = h*100+m;
            if ( endTime<startTime ) {
                return (res >= startTime && res <= 2400) || res < endTime;
            } else {
            	return res >= startTime && res < endTime;
        	}
        }
	}
	
	/**
	 * A substring test on the comma list, e.g. "2" matches "2,5".
	 */
	public boolean checkSeverity(String sev) {
		return severity.indexOf(sev)!=-1;
	}
	
	/**
	 * With both thresholds set, meeting either one is enough: with type_a=2 and type_k=4, the call
	 * (1,5) passes because 5>=4. Otherwise typeA is tested when it is positive, and typeK when it
	 * is not.
	 */
	public boolean checkTypeAandK(int typeA, int typeK) {
		if ((type_a == 0 && type_k == 0)) {
			return true;
		}
		
		if (type_a>=1 && type_k>=1) {
			return(typeA>=type_a || typeK>= type_k);
		} else if (typeA>0) {
			return(typeA>=type_a);
		} else {
			return(typeK>= type_k);
		}
	}
	
	@Deprecated
	public boolean checkTypeA(int typeA) {
		return typeA>=type_a;
	}
	@Deprecated
	public boolean checkTypeK(int typeK) {
		return typeK>=type_k;
	}
	
	
	public boolean isUsersType() {
		return type.equalsIgnoreCase(TYPE_USERS);
	}
	
	public List<String> getUsersAssociated() {
		return ForwardCondition.getUserRoleList(this);
	}
	
}
