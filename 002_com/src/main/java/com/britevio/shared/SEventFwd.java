/*
 * Extends SEvent with a map of extra named string attributes that travel after the base event on
 * the wire and drive deduplication. The copy constructor takes base fields through setters and,
 * when the source is also an SEventFwd, its attribute map. readSv2 and sendSv2 then exchange the
 * map as a count followed by name/value pairs, with the auto-action timeout carried as an extra
 * pair. Typed accessors read and write fixed names in the map and cap text lengths on read. The
 * first line of T2 switches getKeyInternal to a key-only dedup key, and getB2bHash caches a digest
 * from SEventFwdCompare.hash.
 */
package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SEventFwd extends SEvent {

	/**
	 * Character cap for values whose name starts with "CA": readSv2 and sendSv2 cut them to this
	 * length, and getCA1..getCA15 return at most this many characters. Other names such as SRV or
	 * T1 are not cut on the wire.
	 */
	private final static int CA_LIMIT = 1024;
	/**
	 * Character cap used only by getT1..getT10; the stored value keeps its full length and sendSv2
	 * sends it in full.
	 */
	private final static int TN_LIMIT = 512;
	
	/**
	 * Fixed keys into m_CustomAttributes used by the accessors below; every one of them is
	 * registered in customAttributeNames.
	 */
	public final static String SRV = "SRV";
	public final static String SRVTYPE = "SRVTYPE";
	public final static String EXTID = "EXTID";
	public final static String TFA = "TFA";
	public final static String VFA = "VFA";
	
	public final static String T1 = "T1";
	public final static String T2 = "T2";
	public final static String T3 = "T3";
	public final static String T4 = "T4";
	public final static String T5 = "T5";
	public final static String T6 = "T6";
	public final static String T7 = "T7";
	public final static String T8 = "T8";
	public final static String T9 = "T9";
	public final static String T10 = "T10";
	
	public final static String CA1 = "CA1";
	public final static String CA2 = "CA2";
	public final static String CA3 = "CA3";
	public final static String CA4 = "CA4";
	public final static String CA5 = "CA5";
	public final static String CA6 = "CA6";
	public final static String CA7 = "CA7";
	public final static String CA8 = "CA8";
	public final static String CA9 = "CA9";
	public final static String CA10 = "CA10";
	public final static String CA11 = "CA11";
	public final static String CA12 = "CA12";
	public final static String CA13 = "CA13";
	public final static String CA14 = "CA14";
	public final static String CA15 = "CA15";	

	/**
	 * Names kept by cleanTempVariables; any other entry is removed there.
	 */
	public static Set<String> customAttributeNames = new HashSet<String>();
	
	static {
		// Registers the 30 fixed names above; any other name that reaches the map, for example
		// through readSv2, is removed by cleanTempVariables.
		customAttributeNames.add(SRV);
		customAttributeNames.add(SRVTYPE);
		customAttributeNames.add(EXTID);
		customAttributeNames.add(TFA);
		customAttributeNames.add(VFA);
		customAttributeNames.add(T1);
		customAttributeNames.add(T2);
		customAttributeNames.add(T3);
		customAttributeNames.add(T4);
		customAttributeNames.add(T5);
		customAttributeNames.add(T6);
		customAttributeNames.add(T7);
		customAttributeNames.add(T8);
		customAttributeNames.add(T9);
		customAttributeNames.add(T10);
		customAttributeNames.add(CA1);
		customAttributeNames.add(CA2);
		customAttributeNames.add(CA3);
		customAttributeNames.add(CA4);
		customAttributeNames.add(CA5);
		customAttributeNames.add(CA6);
		customAttributeNames.add(CA7);
		customAttributeNames.add(CA8);
		customAttributeNames.add(CA9);
		customAttributeNames.add(CA10);
		customAttributeNames.add(CA11);
		customAttributeNames.add(CA12);
		customAttributeNames.add(CA13);
		customAttributeNames.add(CA14);
		customAttributeNames.add(CA15);
 	}

	/**
	 * Attribute name to value. LinkedHashMap keeps insertion order, so sendSv2 writes pairs in the
	 * order they were first put and getAttribute finds the earliest matching CA entry. A value may
	 * be null when a setter is given null; sendSv2 then sends it as empty.
	 */
	public Map<String,String> m_CustomAttributes = new LinkedHashMap<String,String>(3,(float)0.99);

	/**
	 * Builds a forwardable copy of any SEvent by passing each base field through its setter. When
	 * the source is an SEventFwd its attribute entries are copied into this event's own map;
	 * otherwise the map stays empty. Because getDeduplication is overridden, copying from an
	 * SEventFwd whose T2 first line is non-empty sets the base dedup flag on the copy.
	 */
	public SEventFwd(SEvent se) {
		super();
		m_annotation = se.getAnnotations();
		setID(se.getID());
		setValue(se.getValue());
		setNode(se.getNode());
		setAutoActionNode(se.getAutoActionNode());
		setAutoActionTimeout(se.getAutoActionTimeout());
		setAutoAction(se.getAutoAction());
		setSource(se.getSource());
		setOpAction(se.getOpAction());
		setFirstTime(se.getFirstTime());
		setTime(se.getTime());
		setTypeA(se.getTypeA());
		setTypeK(se.getTypeK());
		setDeduplication(se.getDeduplication());
		setApplication(se.getApplication());
		setMonitor(se.getMonitor());
		setObject(se.getObject());
		setSeverity(se.getSeverityInt());
		setText(se.getText());
		setInstructionID(se.getInstructionID());
		setGroup(se.getGroup());
		setKey(se.getKeyConfigured());
		setCloseMask(se.getCloseMask());
		setDuplicate(se.getDuplicates());
		setService(se.getService());
		setState(se.getState());
		setSTime(se.getSTime());
		setAgentNode(se.getAgentNode());
		setAnnotationFlag(se.getAnnotationFlag());
		setLockedFlag(se.getLockedFlag());
		if( se instanceof SEventFwd )
			m_CustomAttributes.putAll(((SEventFwd)se).m_CustomAttributes);
	}
	
	public SEventFwd() {
		super();
	}
	
    /**
     * Reads the base event with readS, then an int count and that many UTF name/value pairs,
     * matching the layout sendSv2 writes. A later pair with the same name replaces an earlier one,
     * and a count of zero or less reads no pairs. Returns this event.
     */
    public Object readSv2(SDataInputStream dis) throws IOException {
		super.readS( dis );
		int size = dis.readInt();
		for( int i = 0; i < size; ++i ) {
            String name = dis.readUTF();
            String value = dis.readUTF();
            // "AATi" carries the auto-action timeout. A non-numeric value throws
            // NumberFormatException and ends the read. The entry is not kept in the map.
            if( "AATi".equals(name) ) {
				setAutoActionTimeout(Integer.parseInt(value));
				continue;
			}
			// Empty values are not stored, so an attribute sent as empty, including a null one
			// that sendSv2 turned into empty, is absent after reading; the getters then give the
			// same empty or zero result.
			if( value.length() != 0 ) {
                // Example: a 1500-character CA3 value is kept as its first 1024 characters; any
                // name starting with "CA" is cut, not just CA1..CA15.
                if( name.startsWith("CA") && value.length() > CA_LIMIT ) {
					value = value.substring(0, CA_LIMIT);
                }
                m_CustomAttributes.put(name, value);
            }
        }
		return this;
	}
	
    /**
     * Writes the base event with sendS, then builds the attribute section in a memory buffer with
     * the same stream version: an int count, then a UTF name and value for each pair.
     */
    public void sendSv2(SDataOutputStream dos) throws IOException {
		super.sendS( dos );
		ByteArrayOutputStream  bos = new ByteArrayOutputStream();
		SDataOutputStream sbos = new SDataOutputStream(bos, dos.getVersion());
		// Works on a copy so the "AATi" pair added below never enters this event's own map.
		Map<String,String> m = new LinkedHashMap<String,String>(m_CustomAttributes);
		// A timeout of 120 is not sent; the reader then keeps the value readS gave it.
		if( getAutoActionTimeout() != 120 ) {
			m.put("AATi", "" + getAutoActionTimeout() );
		}
        // Taken after "AATi" may have been added, so the count equals the pairs written. Example:
        // SRV and CA1 set with a timeout of 60 gives a count of 3, with AATi="60" last.
        int size = m.size();
		sbos.writeInt(size);
        for ( Map.Entry<String, String> en : m.entrySet() ) {
            String name = en.getKey();
            String value = en.getValue();
			// writeUTF needs a string, so a null value is sent as empty, which readSv2 then skips.
			if( value == null ) {
				value = "";
			}
            if( name.startsWith("CA") && value.length() > CA_LIMIT ) {
				value = value.substring(0, CA_LIMIT);
            }
            sbos.writeUTF(name);
            sbos.writeUTF(value);
        }
		// The whole attribute section goes to dos in one write, and dos is then flushed.
		dos.write(bos.toByteArray() );
		dos.flush();
	}
	
	/**
	 * Returns "" when SRV is absent or mapped to null; getSrvtype and getExtID follow the same
	 * rule, with no length cap.
	 */
	public String getSrv() {
		String res = m_CustomAttributes.get(SRV);
		if( res == null )
			res = "";
		return res;
	}

	/**
	 * Stores the value as given, null included, with no length check.
	 */
	public void setSrv(String value) {
		m_CustomAttributes.put(SRV, value);
	}
	
	public String getSrvtype() {
		String res = m_CustomAttributes.get(SRVTYPE);
		if( res == null )
			res = "";
		return res;
	}
	
	public void setSrvType(String value) {
		m_CustomAttributes.put(SRVTYPE, value);
	}
	
	public String getExtID() {
		String res = m_CustomAttributes.get(EXTID);
		if( res == null )
			res = "";
		return res;
	}
	
	public void setExtID(String value) {
		m_CustomAttributes.put(EXTID, value);
	}

	/**
	 * Returns "" when T1 is absent or null, else at most TN_LIMIT characters: a 600-character T1
	 * comes back as its first 512, while the map and the wire keep all 600. getT2..getT10 apply
	 * the same rule.
	 */
	public String getT1() {
		String res = m_CustomAttributes.get(T1);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT1(String value) {
		m_CustomAttributes.put(T1, value);
	}
	
	public String getT2() {
		String res = m_CustomAttributes.get(T2);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT2(String value) {
		m_CustomAttributes.put(T2, value);
	}
	
	public String getT3() {
		String res = m_CustomAttributes.get(T3);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT3(String value) {
		m_CustomAttributes.put(T3, value);
	}
	
	public String getT4() {
		String res = m_CustomAttributes.get(T4);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT4(String value) {
		m_CustomAttributes.put(T4, value);
	}
	
	public String getT5() {
		String res = m_CustomAttributes.get(T5);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT5(String value) {
		m_CustomAttributes.put(T5, value);
	}
	
	public String getT6() {
		String res = m_CustomAttributes.get(T6);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT6(String value) {
		m_CustomAttributes.put(T6, value);
	}
	
	public String getT7() {
		String res = m_CustomAttributes.get(T7);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT7(String value) {
		m_CustomAttributes.put(T7, value);
	}
	
	public String getT8() {
		String res = m_CustomAttributes.get(T8);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT8(String value) {
		m_CustomAttributes.put(T8, value);
	}
	
	public String getT9() {
		String res = m_CustomAttributes.get(T9);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT9(String value) {
		m_CustomAttributes.put(T9, value);
	}
	
	public String getT10() {
		String res = m_CustomAttributes.get(T10);
		if( res == null )
			res = "";
		else if( res.length() > TN_LIMIT )
			res = res.substring(0, TN_LIMIT);
		return res;
	}

	public void setT10(String value) {
		m_CustomAttributes.put(T10, value);
	}
	
	/**
	 * Parses the stored TFA text as a long. A missing entry or non-numeric text makes parseLong
	 * throw, which is caught, so the result is 0. Example: "1700" gives 1700 and "abc" gives 0.
	 */
	public long getTFA() {
		long res = 0;
		try {
			res = Long.parseLong(m_CustomAttributes.get(TFA));
		}
		catch(Throwable e ) {
		}
		return res;
	}
	
	/**
	 * Stored as decimal text, so getTFA parses it back to the same number.
	 */
	public void setTFA(long value) {
		m_CustomAttributes.put(TFA, "" + value);
	}
	
	/**
	 * Same rule as getTFA, using parseDouble: missing or unparseable text gives 0.0.
	 */
	public double getVFA() {
		double res = 0;
		try {
			res = Double.parseDouble(m_CustomAttributes.get(VFA));
		}
		catch(Throwable e ) {
		}
		return res;
	}
	
	public void setVFA(double value) {
		m_CustomAttributes.put(VFA, "" + value);
	}	
	
	/**
	 * Returns "" when CA1 is absent or null, else at most CA_LIMIT characters. readSv2 already
	 * cuts received values, so a longer value reaches the map only through a setter, the copy
	 * constructor or a direct put. getCA2..getCA15 follow the same rule.
	 */
	public String getCA1() {
		String res = m_CustomAttributes.get(CA1);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA1(String value) {
		m_CustomAttributes.put(CA1, value);
	}
	
	public String getCA2() {
		String res = m_CustomAttributes.get(CA2);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA2(String value) {
		m_CustomAttributes.put(CA2, value);
	}
	
	public String getCA3() {
		String res = m_CustomAttributes.get(CA3);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA3(String value) {
		m_CustomAttributes.put(CA3, value);
	}
	
	public String getCA4() {
		String res = m_CustomAttributes.get(CA4);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA4(String value) {
		m_CustomAttributes.put(CA4, value);
	}
	
	public String getCA5() {
		String res = m_CustomAttributes.get(CA5);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA5(String value) {
		m_CustomAttributes.put(CA5, value);
	}
	
	public String getCA6() {
		String res = m_CustomAttributes.get(CA6);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA6(String value) {
		m_CustomAttributes.put(CA6, value);
	}
	
	public String getCA7() {
		String res = m_CustomAttributes.get(CA7);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA7(String value) {
		m_CustomAttributes.put(CA7, value);
	}
	
	public String getCA8() {
		String res = m_CustomAttributes.get(CA8);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA8(String value) {
		m_CustomAttributes.put(CA8, value);
	}
	
	public String getCA9() {
		String res = m_CustomAttributes.get(CA9);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA9(String value) {
		m_CustomAttributes.put(CA9, value);
	}
	
	public String getCA10() {
		String res = m_CustomAttributes.get(CA10);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA10(String value) {
		m_CustomAttributes.put(CA10, value);
	}
	
	public String getCA11() {
		String res = m_CustomAttributes.get(CA11);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA11(String value) {
		m_CustomAttributes.put(CA11, value);
	}
	
	public String getCA12() {
		String res = m_CustomAttributes.get(CA12);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA12(String value) {
		m_CustomAttributes.put(CA12, value);
	}
	
	public String getCA13() {
		String res = m_CustomAttributes.get(CA13);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA13(String value) {
		m_CustomAttributes.put(CA13, value);
	}
	
	public String getCA14() {
		String res = m_CustomAttributes.get(CA14);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA14(String value) {
		m_CustomAttributes.put(CA14, value);
	}
	
	public String getCA15() {
		String res = m_CustomAttributes.get(CA15);
		if( res == null )
			res = "";
		else if( res.length() > CA_LIMIT )
			res = res.substring(0, CA_LIMIT);
		return res;
	}

	public void setCA15(String value) {
		m_CustomAttributes.put(CA15, value);
	}

	/**
	 * True when the map holds any entry, null-valued ones included; hasInternalAttributes gives
	 * the same result.
	 */
	public boolean hasCustomAttributes() {
		return  m_CustomAttributes.size() > 0;
	}

	public boolean hasInternalAttributes() {
		return  m_CustomAttributes.size() > 0;
	}
	
	/**
	 * Looks for a CA-prefixed entry whose value has the form "name=rest" and returns rest from the
	 * first such entry in map order, or null when none matches. Example: CA4 = "owner=ops" makes
	 * getAttribute("owner") return "ops", while a value "ownerX=1" does not match because the
	 * prefix includes the "=". The raw map value is used, so no CA_LIMIT cut applies.
	 */
	public String getAttribute(String customName) {
		String res = null;
		String prefix = customName + "=";
        for ( Map.Entry<String, String> en : m_CustomAttributes.entrySet() ) {
			if( en == null || !en.getKey().startsWith("CA") )
				continue; 
			String value = en.getValue();
			if( value != null && value.startsWith(prefix) ) {
				res = value.substring(prefix.length());
				break;
			}
		}
		return  res;
	}

	/**
	 * Builds the dedup key once and caches it in m_hash; this method never clears the cache, so
	 * field or attribute changes after the first call do not change the key it returns. When T2's
	 * first line is non-empty, only the message key follows the optional '-'; otherwise eight
	 * fields are concatenated without separators. Example: state 'A' with T2 "K" and message key
	 * "abc" gives "-abc".
	 */
	@Override
	public HashCode getKeyInternal() {
		if (m_hash == null) {
			StringBuilder sb = new StringBuilder();

			// every state other than '-' gets a prefixed key
			if ('-' != m_state) {
				sb.append('-');
			}

			if( getDeDuplicationKeyOnly() ) { // use only key
				sb.append(m_messageKey);
			}
			else {
				sb.append(getAgentNode());
				sb.append(getNode());
				sb.append(getApplication());
				sb.append(getGroup());
				sb.append(getObject());
				sb.append(getSeverityInt());
				sb.append(m_messageKey);
				sb.append(getText());
			}

			m_hash = new HashCode(sb.toString());
		}
		return m_hash;
	}

	/**
	 * Reports dedup as on when the base flag is set or when T2 carries a non-empty first line.
	 */
	@Override
	public boolean getDeduplication() {
		return super.getDeduplication() || getDeDuplicationKeyOnly();
	}

	/**
	 * Reads T2 through getT2, so it is never null and has at most 512 characters. A multi-line
	 * value is split on \n with any \r before it, and the result is true when the first line is
	 * non-empty. Example: "abc\r\n5" gives "abc" and true, "\n5" gives an empty first line and
	 * false, and a T2 made only of line breaks splits into no parts and counts as empty.
	 */
	public boolean getDeDuplicationKeyOnly() {
		String t2MultiLine = getT2();
		if( t2MultiLine != null && t2MultiLine.indexOf('\n') != -1) {
			String arr[] = t2MultiLine.split("\r*\n");
			t2MultiLine = arr.length > 0 ? arr[0] : "";
		}
		return t2MultiLine != null && t2MultiLine.length() != 0;
	}

	/**
	 * Parses T2's second line as an int. It gives 0 when T2 has no line break, when the second
	 * line is missing or when the line is not a number; the exception in those cases is caught.
	 * Example: "abc\n5" gives 5 and "abc\nx" gives 0. Only the first 512 characters of T2 are
	 * seen, through getT2.
	 */
	public int getAA_DuplicateTrigger() {
		int res = 0;
		String t2MultiLine = getT2();
		if( t2MultiLine != null && t2MultiLine.indexOf('\n') != -1) {
			try {
				res = Integer.parseInt(t2MultiLine.split("\r*\n")[1]);
			}
			catch(Throwable e) {
			}
		}
		return res;
	}

	/**
	 * customAttributeNames is static and shared, so a name added to it is kept by every event's
	 * cleanup.
	 */
	public void cleanTempVariables() {
		// Drops names outside customAttributeNames.
		m_CustomAttributes.entrySet().removeIf(en -> !customAttributeNames.contains(en.getKey()));
	}

	/**
	 * Cached result of SEventFwdCompare.hash. It is transient, so Java serialization does not
	 * carry it. Setting it to null makes the next getB2bHash compute it again from the current
	 * fields.
	 */
	private transient String b2bHash = null;

	public String getB2bHash() {
		if (b2bHash == null) {
			b2bHash = SEventFwdCompare.hash(this);
		}
		return b2bHash;
	}

	public void setB2bHash(String b2bHash) {
		this.b2bHash = b2bHash;
	}

	/**
	 * Builds an "OAM" annotation naming the user and stamped with the current time, stores its
	 * text in T9 in place of any earlier T9, and returns it; T9 is the only map entry changed.
	 */
	public Annotation setAnnotationClosedByUser(String user) {
		String closedBy = "Message Closed by operator: {" + user + "}";
		long closedByTime = System.currentTimeMillis();
		Annotation ann = new Annotation(closedBy, closedByTime, "OAM");
		setT9(ann.toString());
		return ann;
	}

	/**
	 * Same as setAnnotationClosedByUser, but the annotation text is the given message ID and its
	 * tag is "SAM".
	 */
	public Annotation setAnnotationClosedByMessage(String mesageID) {
		long closedByTime = System.currentTimeMillis();
		Annotation ann = new Annotation(mesageID, closedByTime, "SAM");
		setT9(ann.toString());
		return ann;
	}
}
