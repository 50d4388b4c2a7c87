package com.britevio.shared;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Agent <a href="http://en.wikipedia.org/wiki/Configuration_management">CM</a> (Configuration Management) card.<br>
 * Agent CM card is a table to store agent's specific data, like location, manager, owner etc.<br>
 * Agent CM card is related with ID (a correct Agent ID). 
 */
public class AgentCardCM implements IID{
	//DB labels table name
	public static final String DB_LABEL_TABLE_NAME = "AGENTS_EXT_LABELS";
	public static final String LABEL_COLUMNNAME = "COLUMNNAME";//column is the internal name
	public static final String LABEL_LABEL = "LABEL";//this is the text to be shown in GUI
	
	
	//DB main table name
	public static final String DB_MAIN_TABLE_NAME = "AGENTS_EXT";
	//DB main table fields
	public static final String ID="ID";
	public static final String EMAIL="EMAIL";
	public static final String CONTACT="CONTACT";
	public static final String LIT="LIT";
	public static final String ACID="ACID";
	public static final String EID="EID";
	public static final String BIGINT1="BIGINT1";
	public static final String BIGINT2="BIGINT2";
	public static final String BIGINT3="BIGINT3";
	public static final String BIGINT4="BIGINT4";
	public static final String BIGINT5="BIGINT5";
	public static final String BIGINT6="BIGINT6";
	public static final String BIGINT7="BIGINT7";
	public static final String BIGINT8="BIGINT8";
	public static final String BIGINT9="BIGINT9";
	public static final String BIGINT10="BIGINT10";
	public static final String INT1="INT1";
	public static final String INT2="INT2";
	public static final String INT3="INT3";
	public static final String INT4="INT4";
	public static final String INT5="INT5";
	public static final String INT6="INT6";
	public static final String INT7="INT7";
	public static final String INT8="INT8";
	public static final String INT9="INT9";
	public static final String INT10="INT10";
	public static final String DOUBLE1="DOUBLE1";
	public static final String DOUBLE2="DOUBLE2";
	public static final String DOUBLE3="DOUBLE3";
	public static final String DOUBLE4="DOUBLE4";
	public static final String DOUBLE5="DOUBLE5";
	public static final String DOUBLE6="DOUBLE6";
	public static final String DOUBLE7="DOUBLE7";
	public static final String DOUBLE8="DOUBLE8";
	public static final String DOUBLE9="DOUBLE9";
	public static final String DOUBLE10="DOUBLE10";
	public static final String VARCHAR1="VARCHAR1";
	public static final String VARCHAR2="VARCHAR2";
	public static final String VARCHAR3="VARCHAR3";
	public static final String VARCHAR4="VARCHAR4";
	public static final String VARCHAR5="VARCHAR5";
	public static final String VARCHAR6="VARCHAR6";
	public static final String VARCHAR7="VARCHAR7";
	public static final String VARCHAR8="VARCHAR8";
	public static final String VARCHAR9="VARCHAR9";
	public static final String VARCHAR10="VARCHAR10";
	public static final String VARCHAR11="VARCHAR11";
	public static final String VARCHAR12="VARCHAR12";
	public static final String VARCHAR13="VARCHAR13";
	public static final String VARCHAR14="VARCHAR14";
	public static final String VARCHAR15="VARCHAR15";
	public static final String TIMESTAMP1="TIMESTAMP1";
	public static final String TIMESTAMP2="TIMESTAMP2";
	public static final String TIMESTAMP3="TIMESTAMP3";
	public static final String TIMESTAMP4="TIMESTAMP4";
	public static final String TIMESTAMP5="TIMESTAMP5";

	//this is an array of the basic attributes of the card
	public static final String[] ATTRIBUTES = {ID, EMAIL, CONTACT, LIT, ACID, EID};

	/**
	 * Holds every column name except ID, including the basic ones from ATTRIBUTES, so
	 * isKnownAttribute(ID) is false. The set is public and mutable, so anything added at runtime
	 * also counts as known.
	 */
	public static Set<String> CUSTOM_ATTRIBUTES = new HashSet<>();
	static{
		CUSTOM_ATTRIBUTES.add(EMAIL);
		CUSTOM_ATTRIBUTES.add(CONTACT);
		CUSTOM_ATTRIBUTES.add(LIT);
		CUSTOM_ATTRIBUTES.add(ACID);
		CUSTOM_ATTRIBUTES.add(EID);
		CUSTOM_ATTRIBUTES.add(BIGINT1);
		CUSTOM_ATTRIBUTES.add(BIGINT2);
		CUSTOM_ATTRIBUTES.add(BIGINT3);
		CUSTOM_ATTRIBUTES.add(BIGINT4);
		CUSTOM_ATTRIBUTES.add(BIGINT5);
		CUSTOM_ATTRIBUTES.add(BIGINT6);
		CUSTOM_ATTRIBUTES.add(BIGINT7);
		CUSTOM_ATTRIBUTES.add(BIGINT8);
		CUSTOM_ATTRIBUTES.add(BIGINT9);
		CUSTOM_ATTRIBUTES.add(BIGINT10);
		CUSTOM_ATTRIBUTES.add(INT1);
		CUSTOM_ATTRIBUTES.add(INT2);
		CUSTOM_ATTRIBUTES.add(INT3);
		CUSTOM_ATTRIBUTES.add(INT4);
		CUSTOM_ATTRIBUTES.add(INT5);
		CUSTOM_ATTRIBUTES.add(INT6);
		CUSTOM_ATTRIBUTES.add(INT7);
		CUSTOM_ATTRIBUTES.add(INT8);
		CUSTOM_ATTRIBUTES.add(INT9);
		CUSTOM_ATTRIBUTES.add(INT10);
		CUSTOM_ATTRIBUTES.add(DOUBLE1);
		CUSTOM_ATTRIBUTES.add(DOUBLE2);
		CUSTOM_ATTRIBUTES.add(DOUBLE3);
		CUSTOM_ATTRIBUTES.add(DOUBLE4);
		CUSTOM_ATTRIBUTES.add(DOUBLE5);
		CUSTOM_ATTRIBUTES.add(DOUBLE6);
		CUSTOM_ATTRIBUTES.add(DOUBLE7);
		CUSTOM_ATTRIBUTES.add(DOUBLE8);
		CUSTOM_ATTRIBUTES.add(DOUBLE9);
		CUSTOM_ATTRIBUTES.add(DOUBLE10);
		CUSTOM_ATTRIBUTES.add(VARCHAR1);
		CUSTOM_ATTRIBUTES.add(VARCHAR2);
		CUSTOM_ATTRIBUTES.add(VARCHAR3);
		CUSTOM_ATTRIBUTES.add(VARCHAR4);
		CUSTOM_ATTRIBUTES.add(VARCHAR5);
		CUSTOM_ATTRIBUTES.add(VARCHAR6);
		CUSTOM_ATTRIBUTES.add(VARCHAR7);
		CUSTOM_ATTRIBUTES.add(VARCHAR8);
		CUSTOM_ATTRIBUTES.add(VARCHAR9);
		CUSTOM_ATTRIBUTES.add(VARCHAR10);
		CUSTOM_ATTRIBUTES.add(VARCHAR11);
		CUSTOM_ATTRIBUTES.add(VARCHAR12);
		CUSTOM_ATTRIBUTES.add(VARCHAR13);
		CUSTOM_ATTRIBUTES.add(VARCHAR14);
		CUSTOM_ATTRIBUTES.add(VARCHAR15);
		CUSTOM_ATTRIBUTES.add(TIMESTAMP1);
		CUSTOM_ATTRIBUTES.add(TIMESTAMP2);
		CUSTOM_ATTRIBUTES.add(TIMESTAMP3);
		CUSTOM_ATTRIBUTES.add(TIMESTAMP4);
		CUSTOM_ATTRIBUTES.add(TIMESTAMP5);
	}
	
	//Map that will hold pairs of names/values (outside of ID)
	public Map<String, Object> m_attributes = new LinkedHashMap<String, Object>();
	//agent ID
	public String m_ID = null;

	
	/**
	 * constructs card
	 * @param agentID
	 */
	public AgentCardCM(String agentID) {
		m_ID = agentID;
	}
	
	/**returns agent ID
	 * @return
	 */
	@Override
	public String getID() {
		return m_ID;
	}


	/**Adds a pair name/value into the hashmap after validating it.<br>
	 * A null value is rejected with an exception<br>
	 * If name is null or of length 0 it will be ignored
	 * @param name
	 * @param value
	 */
	public void add(String name, Object value) throws Exception{
		// Validation runs before the null and empty checks below. A null value therefore always
		// ends in an exception. An empty name passes only with a String value, which is then
		// silently dropped.
		if((name != null) || (value == null)) {
			validateNameValue(name,value);
		}
		
		if((name != null) && (value != null)) {//ommit nulls
			if(name.length() > 0) {//ommit zero-length
				// An existing name gets its value replaced. LinkedHashMap keeps the position of
				// the first insertion.
				m_attributes.put(name, value);
			}
		}
		
	}

	/** returns the hashmap with pairs name/value
	 * @return
	 */
	public Map<String, Object> getAttributes() {
		// This is the live map, not a copy. Changes made through it affect equals and toString.
		return m_attributes;
	}


	/**Returns only the attributes whose names end with a number (BIGINTx, INTx, DOUBLEx, VARCHARx, TIMESTAMPx)
	 * @return
	 */
	public Map<String, Object> getCustomAttributes() {
		
		// Filtering works on a copy so that m_attributes is left untouched.
		Map<String, Object> custom = new LinkedHashMap<String, Object>(m_attributes);
		
		// remove all attributes whose name does not end with a number
		Iterator<Map.Entry<String, Object>> it = custom.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, Object> entry = it.next();
			// matches() needs the whole name to end in a digit. "VARCHAR12" is kept, "EMAIL" is
			// removed, and any other name ending in a digit, such as "X1", is also kept.
			Matcher m = m_customAttrPattern.matcher(entry.getKey());
			if(!m.matches()) {
				it.remove();
			}
		}
		
		return custom;
	}

	/**returns the value from the map with key "name"
	 * @param name
	 * @return
	 */
	public Object getValue(String name) {
		return m_attributes.get(name);
	}
	
	
	/** removes name/value pair from the hashmap
	 * @param name
	 * @return
	 */
	public Object remove(String name) {
		return m_attributes.remove(name);
	}


	/**Returns the map with pairs name/value
	 * @return
	 */
	public Map<String, Object> getValues() {
		return m_attributes;
	}


	/* @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("{");
		Iterator<Map.Entry<String, Object>> it = m_attributes.entrySet().iterator();
		
		while(it.hasNext()) {
			
			Map.Entry<String, Object> en = it.next();
			sb.append(en.getKey()).append('=').append(en.getValue());
			if(it.hasNext()) {
				sb.append(", ");
			}
		}
		sb.append("}");
		
		
		return sb.toString();
	}


	/**equals - compares objects names and name/value pairs
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		
		if(obj != null) {
			if(obj instanceof AgentCardCM) {
				AgentCardCM other = (AgentCardCM) obj;
				// Equality needs the same ID and the same name/value pairs. Insertion order is
				// ignored.
				boolean eq =  m_ID == null ? other.m_ID == null : m_ID.equals(other.m_ID);
				
				if(eq) {
					if(m_attributes.size() != other.m_attributes.size() ) {
						eq = false;
					}else {
						//we know that the sizes are even, so just need to check if all the pairs at one side and other are equal
						Iterator<Map.Entry<String, Object>> it = m_attributes.entrySet().iterator();
						
						while(it.hasNext()) {
							Map.Entry<String, Object> en = it.next();
							Object otherNv = other.m_attributes.get(en.getKey());
							if(otherNv != null) {
								if(!en.getValue().equals(otherNv)) {
									return false;
								}
							}else {
								return false;
							}
						}
					}
				} 
				return eq;
			}
		}
		
		
		return false;
	}


	/* 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Only the ID is hashed. Cards that are equal always share an ID, so this stays consistent
		// with equals.
		return m_ID == null ? 0 : m_ID.hashCode();
	}

	static{
		// Static initializers run in text order. Giving the declaration below its own initializer,
		// even "= null", would overwrite this pattern.
		m_customAttrPattern = Pattern.compile(".*\\d+"); // name which ends with at least one number
	}
	public static Pattern m_customAttrPattern; //matcher for custom attributes (one ore more digits at the end) 
	
	
	
	/**
	 * This function checks whether new value pair is valid and throws exception if not.
	 *
	 * @param name
	 * @param value
	 * @throws Exception
	 */
	public void validateNameValue(String name, Object value) throws Exception{
		// The limits below count bytes in the platform default charset, not characters. For
		// example, a 200-character string with multi-byte characters can exceed 255.
		if(value == null) throw new Exception("Value can't be null");
		
		if(name.equals(AgentCardCM.EMAIL) || name.equals(AgentCardCM.EID) || name.equals(AgentCardCM.ACID)) {
			if(!(value instanceof String)) {//always must be String
				throw new Exception("String value expected for attribute: " + name); 
			}
			String str = (String) value;
			if(str.getBytes().length>255) {
				throw new Exception("String value too long for attribute: " + name); 
			}
			
		}else 
			if(name.equals(AgentCardCM.CONTACT) || name.startsWith("VARCHAR")) {
		
			if(!(value instanceof String)) {//always must be String
				throw new Exception("String value expected for attribute: " + name); 
			}
			String str = (String) value;
			if(str.getBytes().length>1024) {
				throw new Exception("String value too long for attribute: " + name); 
			}
			
		}else 
			if(name.equals(AgentCardCM.LIT) || name.startsWith("BIGINT")) {
			
			try{
				// The value is only checked, never converted. A String "42" and a Long 42 both
				// pass, and whichever was given is stored.
				Long.parseLong(""+value);
			}catch(Throwable th) {
				throw new Exception("Long value expected for attribute: " + name); 
			}
		}else
			if(name.startsWith("INT")) {
			
			try{
				// Numbers outside the int range, such as "3000000000", are rejected here even
				// though a BIGINT column would accept them.
				Integer.parseInt(""+value);
			}catch(Throwable th) {
				throw new Exception("Integer value expected for attribute: " + name); 
			}
		}else 
			if(name.startsWith("DOUBLE")) {
			
			try{
				Double.parseDouble(""+value);
			}catch(Throwable th) {
				throw new Exception("Double value expected for attribute: " + name); 
			}
		}else 
			if(name.startsWith("TIMESTAMP")) {
			
			try{
				// Timestamp.valueOf accepts only the JDBC escape form "yyyy-[m]m-[d]d
				// hh:mm:ss[.f...]".
				Timestamp.valueOf(""+value);
			}catch(Throwable th) {
				throw new Exception("Timestamp value expected for attribute: " + name); 
			}
		}else{
			// Covers ID, the empty name and any other name not matched above.
			if(!(value instanceof String)) {//always must be String
				throw new Exception("String value expected for attribute: " + name); 
			}
		}
	}

	/**
	 * Converts a text value to the Java type of the column named by fieldName, using the same
	 * prefix rules as validateNameValue. Text that doesn't parse throws NumberFormatException or
	 * IllegalArgumentException. String columns get the input back unchanged.
	 */
	public static Object getValue(String fieldName, String value) {
		Object valueCasted = value;
		
		if(fieldName.equals(AgentCardCM.LIT) || fieldName.startsWith("BIGINT")){
			valueCasted = Long.valueOf(value);
		}else if(fieldName.startsWith("INT")){
			valueCasted = Integer.valueOf(value);
		}else if(fieldName.startsWith("DOUBLE")){
			valueCasted = Double.valueOf(value);
		}else if(fieldName.startsWith("TIMESTAMP")){
			valueCasted = Timestamp.valueOf(value);
		}
		return valueCasted;
	}
	
	
	/**
	 * Returns true if the provided attribute name is a known attribute for this card.
	 *
	 * @param attributeName
	 * @return
	 */
	public static boolean isKnownAttribute(String attributeName){
		return CUSTOM_ATTRIBUTES.contains(attributeName);
	}

}
