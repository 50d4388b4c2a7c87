/*
 * Holds one annotation, made of a status code, a time in milliseconds and free text, and converts
 * it to and from the text form status|time, a newline, then the text. getString and toString write
 * that form and parseString reads it back, so all three must keep the same layout.
 */
package com.britevio.shared;

public class Annotation {
	
	public static final String CLOSED_BY_INDICATION = "SAM";
	public static final String CLOSED_BY_OPERATOR = "OAM";
	public static final String AUTOACTION_SUCCESS="AAT";
	public static final String AUTOACTION_FAILED="AAF";
	public static final String REOPENED="REO";
	public static final String MANUAL_ANNOTATION = "OMN";
	public static final String ERR_ANNOTATION = "ERR";
	public static final String AUTOCLOSED_FINISHED_ALERT_ANNOTATION = "ACF";
	
	protected long m_time;
	protected String m_status;
	protected String m_text;
	
	
	/**
	 * @param text
	 * @param time
	 * @param status
	 * @return
	 */
	public static String getString(String text, long time, String status){
		StringBuffer ab = new StringBuffer();
		
		ab.append(status).append('|').append(time).append('\n').append(text);
		return ab.toString();
	}
	
	/**
	 * Splits at the first newline and at the first '|' before it, so the text may itself hold
	 * newlines. The time is read as milliseconds, then as a BM.m_sdf date, and otherwise set to 0.
	 * Input with no newline or no '|' makes substring throw, so null is returned.
	 */
	public static Annotation parseString(String asText){
		try{
			Annotation an = new Annotation();
			int fnl = asText.indexOf('\n');
			String s1 = asText.substring(0,fnl);
			int pp = s1.indexOf('|');
			an.m_status = s1.substring(0,pp);
			String date = s1.substring(pp+1);
			an.m_text = asText.substring(fnl+1);
			try{//Verison 1 - time in millis
				an.m_time = Long.parseLong(date);
			}catch(Throwable e1){
				try{//Version 0 - date string
					an.m_time = BM.m_sdf.parse(date).getTime();
				}catch(Throwable e2){
					an.m_time = 0;
				}
			}
			return an;
		}catch(Throwable e){
			return null;
		}
	}

	
	private Annotation(){}

	public Annotation(String text, long time, String status) {
		m_text = text;
		m_time = time;
		m_status = status;
	}
	
	@Override
	public String toString(){
		return m_status+"|"+m_time+"\n"+m_text;
	}
	
	public long getTime() {
		return m_time;
	}
	
	public void setTime(long time) {
		m_time = time;
	}
	
	/**
	 * A status longer than three characters, e.g. "OAMX", is cut to "OAM".
	 */
	public String getStatus() {
		if(m_status != null && m_status.length()>3){
			return m_status.substring(0,3);
		}
		return m_status;
	}

	public void setStatus(String status) {
		m_status = status;
	}

	public String getText() {
		return m_text;
	}

	public void setText(String text) {
		m_text = text;
	}

}
