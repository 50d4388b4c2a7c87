/*
 * Extends SEvent with a map of string-valued custom attributes and carries them on the wire after
 * the base event fields. sendSv2 writes the base event through sendS, then a count and name/value
 * pairs; readSv2 reads them back in that same order, so the two must change together. Typed
 * getters and setters for the fixed names (SRV, SRVTYPE, EXTID, TFA, VFA, T1–T10, CA1–CA15) all
 * work on the shared m_CustomAttributes map. T2 also steers deduplication and the key built by
 * getKeyInternal, and cleanTempVariables prunes the map down to the names in customAttributeNames.
 */
package com.britevio.shared;

import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class SEventFwd extends SEvent 
{
	//length of CA1-CA15 columns
		private static final int CA_LIMIT = 1024;
		//length of T1-T10 columns
		private static final int TN_LIMIT = 512;
		/**
		 * These names are the keys in m_CustomAttributes and are written to the stream as they
		 * stand, so renaming one changes what readSv2 and sendSv2 exchange and what
		 * cleanTempVariables keeps.
		 */
		public static final String SRV  = "SRV";  
		public static final String SRVTYPE   = "SRVTYPE";
		public static final String EXTID     = "EXTID";    
		public static final String TFA      = "TFA"; 
		public static final String VFA    = "VFA";   
		public static final String T1        = "T1";    
		public static final String T2      = "T2"; 
		public static final String T3    = "T3";   
		public static final String T4        = "T4";    
		public static final String T5      = "T5"; 
		public static final String T6      = "T6"; 
		public static final String T7    = "T7";   
		public static final String T8      = "T8";    
		public static final String T9      = "T9"; 
		public static final String T10      = "T10"; 
		public static final String CA1        = "CA1";    
		public static final String CA2      = "CA2"; 
		public static final String CA3    = "CA3";   
		public static final String CA4        = "CA4";    
		public static final String CA5      = "CA5"; 
		public static final String CA6     = "CA6"; 
		public static final String CA7     = "CA7"; 
		public static final String CA8       = "CA8";    
		public static final String CA9     = "CA9"; 
		public static final String CA10      = "CA10"; 
		public static final String CA11     = "CA11"; 
		public static final String CA12        = "CA12";    
		public static final String CA13      = "CA13"; 
		public static final String CA14    = "CA14";   
		public static final String CA15        = "CA15";


		//We keep the list of the custom attribute names to filter out all other attributes.
		public static Set<String> customAttributeNames =
			  new HashSet<String>();
		static{
			// Filled once at class load. A fixed name left out here would be deleted by
			// cleanTempVariables even though it has a getter and setter. The set is public and
			// mutable, so names added at run time also survive cleaning.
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

		//map containing all custom attributes
		public Map<String, String> m_CustomAttributes = new HashMap<String, String>(3, 0.99f);

		/**
		 * Copies the base event field by field through the setters, then copies custom attributes
		 * only when the source is itself an SEventFwd; a plain SEvent source leaves the map empty.
		 * putAll fills this event's own map, so later puts on either event don't show in the
		 * other.
		 */
		public SEventFwd( SEvent se )
		{
			super();
			m_annotation = se.getAnnotations();
			setID( se.getID() );
			setValue( se.getValue() );
			setNode( se.getNode() );
			setAutoActionNode( se.getAutoActionNode() );
			setAutoActionTimeout( se.getAutoActionTimeout() );
			setAutoAction( se.getAutoAction() );
			setSource( se.getSource() );
			setOpAction( se.getOpAction() );
			setFirstTime( se.getFirstTime() );
			setTime( se.getTime() );
			setTypeA( se.getTypeA() );
			setTypeK( se.getTypeK() );
			setDeduplication( se.getDeduplication() );
			setApplication( se.getApplication() );
			setMonitor( se.getMonitor() );
			setObject( se.getObject() );
			setSeverity( se.getSeverityInt() );
			setText( se.getText() );
			setInstructionID( se.getInstructionID() );
			setGroup( se.getGroup() );
			setKey( se.getKeyConfigured() );
			setCloseMask( se.getCloseMask() );
			setDuplicate( se.getDuplicates() );
			setService( se.getService() );
			setState( se.getState() );
			setSTime( se.getSTime() );
			setAgentNode( se.getAgentNode() );
			setAnnotationFlag( se.getAnnotationFlag() );
			setLockedFlag( se.getLockedFlag() );
			
			if ( se instanceof SEventFwd )
				m_CustomAttributes.putAll( (( SEventFwd )se).m_CustomAttributes );
		}
		
		/**
		 * Leaves the attribute map empty, ready for readSv2 or the setters.
		 */
		public SEventFwd()
		{
			super();
		}
	
		
		/**
		 * Reads the base event via readS, then an int count followed by that many name/value pairs
		 * read with readUTF, mirroring sendSv2. The map is not cleared first, so entries already
		 * present stay unless the stream sends the same name with a non-empty value. A count of
		 * zero or less reads no pairs.
		 */
		public Object readSv2(SDataInputStream dis) throws IOException
		{
			super.readS(dis);
			//now we start reading extended data 
			int size = dis.readInt();
			
			for ( int i = 0; i < size; i++ ) {
				
				// Names are interned so the same attribute name across many events shares one
				// String instance.
				String name = dis.readUTF().intern();
				String value = dis.readUTF();
				
					// "AATi" carries the auto-action timeout. It is applied to the event and not
					// stored in the map. A non-numeric value throws
					// NumberFormatException and ends the read midway.
					if ( "AATi".equals(name) ) {
						
						setAutoActionTimeout( Integer.parseInt( value ) );
						continue;
					}
					// Empty values are dropped, not stored. Because sendSv2 writes null values as
					// empty, a null attribute on the sender arrives here as absent, and the
					// getters return "" for it either way.
					if ( value.length() == 0 )
						continue;
					
					//trimming the length to 1024 characters
					if ( CA_LIMIT > 0 && name.startsWith( "CA" ) && value.length() > CA_LIMIT )
						value = value.substring(0, CA_LIMIT);

					// T1 values are interned too, so equal T1 texts share one instance; TN_LIMIT
					// is a positive constant, so this runs for every T1, and no length cut is made
					// here.
					if ( TN_LIMIT > 0 && name.equals( "T1" ) )
						value = value.intern();
					
					// Any name is stored, including ones outside customAttributeNames, which
					// cleanTempVariables can prune later. Every name starting with CA was cut
					// above, e.g. a 1500-character value is kept as its first 1024, whether or not
					// it is one of CA1–CA15.
					m_CustomAttributes.put(name, value);

			}
			
			return this;
		}
		
		/**
		 * Writes the base event with sendS straight to dos, then builds the extension block in a
		 * memory buffer with the same stream version and writes it to dos in one call before
		 * flushing. The block is an int count followed by name/value pairs, the layout readSv2
		 * expects.
		 */
		public void sendSv2(SDataOutputStream dos) throws IOException 
		{
			super.sendS( dos );

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			
			SDataOutputStream sbos = new SDataOutputStream( bos, dos.getVersion() );
			
			//this map is used for the extra configured custom attributes
			Map<String, String> m = new LinkedHashMap<String, String>(); 
			
			// AATi is sent only when the timeout differs from 120; the receiver then calls
			// setAutoActionTimeout with it and otherwise keeps whatever readS set. Put first in
			// the LinkedHashMap, it precedes the custom attributes in the stream; a custom
			// attribute literally named AATi would replace its value in putAll.
			if (getAutoActionTimeout() != 120) {
				
				m.put("AATi", String.valueOf( getAutoActionTimeout() ) );
			}
			m.putAll(m_CustomAttributes);
			 
			// The count is taken from the merged map, so it matches the number of pairs the loop
			// writes.
			int size = m.size();
			sbos.writeInt( size );
			Iterator< Map.Entry<String, String> > it = m.entrySet().iterator();
			while ( it.hasNext() ) {
				Map.Entry<String, String> en = it.next();
				String name = en.getKey();
				String value = en.getValue();
				
				//setting the attribute value to not null, avoid issues with NPE 
				if ( value == null )
					value = ""; 

				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && name.startsWith( "CA" ) && value.length() > CA_LIMIT )
					value = value.substring(0, CA_LIMIT);
				
				// Only CA values are cut on sending; a T value longer than 512 characters is
				// written whole and is cut only by its getter.
				sbos.writeUTF(name);
				sbos.writeUTF(value);		
			}
			// Nothing from the extension block reaches dos until every pair has been encoded in
			// the buffer.
			dos.write(bos.toByteArray());
			dos.flush();
			
		}
		

		/**
		 * A missing SRV reads as ""; SRV, SRVTYPE and EXTID are returned without any length cut.
		 */
		public String getSrv()
		{
			String res = m_CustomAttributes.get( SRV );
			if ( res == null  )
				res = "";
			return res;
		}
		
		public void setSrv( String value )
		{
			// Stores the value as given, null included; getSrv then returns "", and sendSv2 sends
			// it as empty, which the receiving readSv2 drops. The other setters behave the same
			// way.
			m_CustomAttributes.put( SRV, value );
		}
		
		public String getSrvtype()
		{
			String res = m_CustomAttributes.get( SRVTYPE );
			if ( res == null  )
				res = ""; 
			return res;
		}
		
		public void setSrvType( String value )
		{
			m_CustomAttributes.put( SRVTYPE, value );
		}
		
		public String getExtID()
		{
			String res = m_CustomAttributes.get( EXTID );
			if ( res == null  )
				res = "";
			return res;
		}
		
		public void setExtID( String value )
		{
			m_CustomAttributes.put( EXTID, value );
		}
		
		/**
		 * Returns "" when absent; a longer stored value comes back as its first TN_LIMIT
		 * characters, e.g. 600 stored characters give 512, while the map keeps all 600 and sendSv2
		 * sends them all. T2–T10 follow the same rule.
		 */
		public String getT1()
		{
			String res = m_CustomAttributes.get( T1 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
				
			return res;
		}
		
		public void setT1( String value )
		{
			m_CustomAttributes.put( T1, value );
		}
		
		/**
		 * T2 also steers deduplication: a non-empty first line makes getDeDuplicationKeyOnly true,
		 * and a second line is read as a count by getAA_DuplicateTrigger; both see at most 512
		 * characters.
		 */
		public String getT2()
		{
			String res = m_CustomAttributes.get( T2 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
			return res;
		}
		
		public void setT2( String value )
		{
			m_CustomAttributes.put( T2, value );
		}
		
		public String getT3()
		{
			String res = m_CustomAttributes.get( T3 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
			return res;
		}
		
		public void setT3( String value )
		{
			m_CustomAttributes.put( T3, value );
		}

		public String getT4()
		{
			String res = m_CustomAttributes.get( T4 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
			return res;
		}
		
		public void setT4( String value )
		{
			m_CustomAttributes.put( T4, value );
		}
		public String getT5()
		{
			String res = m_CustomAttributes.get( T5 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
			return res;
		}
		
		public void setT5( String value )
		{
			m_CustomAttributes.put( T5, value );
		}
		
		public String getT6()
		{
			String res = m_CustomAttributes.get( T6 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
			return res;
		}
		
		public void setT6( String value )
		{
			m_CustomAttributes.put( T6, value );
		}

		public String getT7()
		{
			String res = m_CustomAttributes.get( T7 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
			return res;
		}
		
		public void setT7( String value )
		{
			m_CustomAttributes.put( T7, value );
		}
		public String getT8()
		{
			String res = m_CustomAttributes.get( T8 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
			return res;
		}
		
		public void setT8( String value )
		{
			m_CustomAttributes.put( T8, value );
		}
		public String getT9()
		{
			String res = m_CustomAttributes.get( T9 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
			return res;
		}
		
		public void setT9( String value )
		{
			m_CustomAttributes.put( T9, value );
		}
		public String getT10()
		{
			String res = m_CustomAttributes.get( T10 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 512 characters
				if ( TN_LIMIT > 0 && res.length() > TN_LIMIT )
					res = res.substring(0, TN_LIMIT);
			return res;
		}
		
		public void setT10( String value )
		{
			m_CustomAttributes.put( T10, value );
		}
		
		/**
		 * Returns 0 when TFA is absent or not a whole number, since parseLong throws on null or
		 * bad text and the catch swallows it.
		 */
		public long getTFA()
		{
			long res = 0;
			try {
				res = Long.parseLong( m_CustomAttributes.get( TFA ) );
			} catch (Throwable e) { }
			return res;
		}
		
		public void setTFA( long value )
		{
			// Stored as decimal text so it travels as a UTF string like the others, e.g. 1500
			// becomes "1500".
			m_CustomAttributes.put( TFA, String.valueOf( value ) );
		}
		
		/**
		 * Returns 0.0 when VFA is absent (parseDouble throws NullPointerException on null) or not
		 * numeric; catching Throwable covers both.
		 */
		public double getVFA()
		{
			double res = 0;
			try {
				res = Double.parseDouble( m_CustomAttributes.get( VFA ) );
			} catch (Throwable e) { }
			return res;
		}
		
		public void setVFA( double value )
		{
			m_CustomAttributes.put( VFA, String.valueOf( value ) );
		}

		/**
		 * Returns "" when absent and cuts longer values to 1024 characters. readSv2 and sendSv2
		 * cut CA values to the same length, so this cut only matters for values set locally.
		 * CA2–CA15 follow the same rule.
		 */
		public String getCA1()
		{
			String res = m_CustomAttributes.get( CA1 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA1( String value )
		{
			m_CustomAttributes.put( CA1, value );
		}
		
		public String getCA2()
		{
			String res = m_CustomAttributes.get( CA2 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA2( String value )
		{
			m_CustomAttributes.put( CA2, value );
		}
		
		public String getCA3()
		{
			String res = m_CustomAttributes.get( CA3 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA3( String value )
		{
			m_CustomAttributes.put( CA3, value );
		}
				
		public String getCA4()
		{
			String res = m_CustomAttributes.get( CA4 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA4( String value )
		{
			m_CustomAttributes.put( CA4, value );
		}

		public String getCA5()
		{
			String res = m_CustomAttributes.get( CA5 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA5( String value )
		{
			m_CustomAttributes.put( CA5, value );
		}

		public String getCA6()
		{
			String res = m_CustomAttributes.get( CA6 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA6( String value )
		{
			m_CustomAttributes.put( CA6, value );
		}
		
		public String getCA7()
		{
			String res = m_CustomAttributes.get( CA7 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA7( String value )
		{
			m_CustomAttributes.put( CA7, value );
		}

		public String getCA8()
		{
			String res = m_CustomAttributes.get( CA8 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA8( String value )
		{
			m_CustomAttributes.put( CA8, value );
		}

		public String getCA9()
		{
			String res = m_CustomAttributes.get( CA9 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA9( String value )
		{
			m_CustomAttributes.put( CA9, value );
		}

		public String getCA10()
		{
			String res = m_CustomAttributes.get( CA10 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA10( String value )
		{
			m_CustomAttributes.put( CA10, value );
		}

		public String getCA11()
		{
			String res = m_CustomAttributes.get( CA11 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA11( String value )
		{
			m_CustomAttributes.put( CA11, value );
		}

		public String getCA12()
		{
			String res = m_CustomAttributes.get( CA12 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA12( String value )
		{
			m_CustomAttributes.put( CA12, value );
		}

		public String getCA13()
		{
			String res = m_CustomAttributes.get( CA13 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA13( String value )
		{
			m_CustomAttributes.put( CA13, value );
		}
		
		public String getCA14()
		{
			String res = m_CustomAttributes.get( CA14 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res =res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA14( String value )
		{
			m_CustomAttributes.put( CA14, value );
		}

		
		public String getCA15()
		{
			String res = m_CustomAttributes.get( CA15 );
			if ( res == null  )
				res ="";
			else
				//trimming the length to 1024 characters
				if ( CA_LIMIT > 0 && res.length() > CA_LIMIT)
					res = res.substring(0, CA_LIMIT);
			return res;
		}
		
		public void setCA15( String value )
		{
			m_CustomAttributes.put( CA15, value );
		}
		
		//custom methods
		public boolean hasCustomAttributes()
		{
			// True for any entry, including names outside customAttributeNames;
			// hasInternalAttributes below runs the identical test.
			if ( m_CustomAttributes.size() > 0 )
				return true; 
			return false;
		}
		
		public boolean hasInternalAttributes()
		{
			if ( m_CustomAttributes.size() > 0 )
				return true; 
			return false;
		}
	
		//returns the part after "name=" of the first CA attribute starting with it
		public String getAttribute( String customName )
		{
			// Only keys starting with CA are searched, and values are matched uncut. With CA3 =
			// "region=north", getAttribute("region") gives "north", and a value of just "region="
			// gives "". When several values match, the one returned follows HashMap iteration
			// order, which is unspecified; null means none matched.
			String res = null;
			String prefix = customName + "=";
			Iterator< Map.Entry<String, String> > it = m_CustomAttributes.entrySet().iterator();
			while ( it.hasNext() ) {
				Map.Entry<String, String> en = it.next();
					
				if ( en != null && en.getKey().startsWith( "CA" ) ) {
					String value = en.getValue();
					if ( value != null ) {
						if ( value.startsWith(prefix) ) {
							res = value.substring( prefix.length() );
							break;
						}
					}
				}
			}
			return res;
		}
		
		
		
		/**
		 * Builds the key text once and caches it in m_hash; later calls return the cached
		 * HashCode, and nothing in this class clears it, so fields changed after the first call
		 * don't alter the key.
		 */
		@Override
		public HashCode getKeyInternal( )
		{
			if ( m_hash == null )
			{
				StringBuffer sb = new StringBuffer();
				// A leading '-' is added whenever m_state is anything other than '-', so the two
				// cases give different keys for otherwise equal events.
				if ( '-' != m_state) {
					sb.append('-');
				}
				// Normally the agent node, node, application, group, object, severity, message key
				// and text are joined with no separators. When T2's first line is non-empty, only
				// the message key is used, so events differing in the other fields share one key.
				if ( false == getDeDuplicationKeyOnly() )
				{
					sb.append( getAgentNode() );
					sb.append( getNode() );	
					sb.append( getApplication() );
					sb.append( getGroup() );
					sb.append( getObject() );
					sb.append( getSeverityInt() );
					sb.append( m_messageKey );
					sb.append( getText() );
				}
				else
				{
					sb.append( m_messageKey );					
				}
				m_hash = new HashCode( sb.toString() );	//hash caching
			}
			return m_hash;			
		}
		
		@Override
		public boolean getDeduplication() {
			// Returns true when the base event enables deduplication or when T2's first line is
			// non-empty; it is false only when both are off.
			if ( !super.getDeduplication() && !getDeDuplicationKeyOnly() )
				return false;
			return true;
		}

		//omit the generic deduplication when the first line of T2 is non empty 
		public boolean getDeDuplicationKeyOnly() {
			// getT2 gives "" rather than null and is already cut to 512 characters. For a
			// multi-line T2 only the first line counts, and any \r before \n goes with the split:
			// "KEY\r\n5" gives "KEY" and true, "\n5" gives "" and false. A T2 of just "\n" splits
			// into an empty array because trailing empty strings are dropped, hence the length
			// check.
			String t2MultiLine = getT2();
			if ( t2MultiLine != null && t2MultiLine.indexOf('\n') != -1 )
			{
				String arr[] = t2MultiLine.split("\r*\n");
				t2MultiLine = arr.length > 0 ? arr[0] : "";
			}
			if ( t2MultiLine == null || t2MultiLine.length() == 0 )
				return false;
			return true;
		}

		
		//the second line of T2 holds the duplicate trigger count
		public int getAA_DuplicateTrigger() {
			// Parses T2's second line as an int, so "KEY\n3" gives 3. It returns 0 when T2 has no
			// newline, has no second line (the index is out of range), or the second line isn't a
			// number; each of these is caught.
			int res = 0;
			String t2MultiLine = getT2();
			if ( t2MultiLine != null && t2MultiLine.indexOf('\n') != -1 )
			{
				try {		
					String arr[] = t2MultiLine.split("\r*\n");
					res = Integer.parseInt( arr[1] );
				} catch (Throwable e) { }
			}
			return res;
		}
		
		//procedure that removes all attributes which are not custom attribute names
		public void cleanTempVariables() {
				// The iterator's remove drops entries mid-loop without
				// ConcurrentModificationException. Any name not in customAttributeNames goes, such
				// as an extra name that readSv2 stored.
				Iterator< Map.Entry<String, String> > it = m_CustomAttributes.entrySet().iterator();
				while ( it.hasNext() ) {
					Map.Entry<String, String> en = it.next();
					if ( !customAttributeNames.contains(en.getKey()) )
						it.remove();
				}
		}
	}
