/*
 * Stores a notifier's settings as string Properties, with typed getters that fall back to defaults
 * when a key is missing or unparseable, plus a NovelCgfType, an id and a NotifierStatus. read and
 * send move all of it through the data streams in one fixed order, so the two must change
 * together. normalizeCfgProps drops keys that do not apply to the chosen mail or SMS setup, and
 * equals runs it on both objects before comparing properties, type and id.
 */
package com.britevio.shared.notify;

import com.britevio.shared.IODataStream;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.utils.StrUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class NovelConfig implements IODataStream 
{
	public static final String EXPIRE_INTERVAL = "expire.interval";
	public static final String RETRY_INTERVAL = "retry.interval";
	public static final String EXPIRE_FILE_SIZE = "expired.fileSize";
	public static final String QUEUE_SIZE = "queue.size";
	public static final String FROM = "from";
	public static final String TO = "to";
	public static final String SUBJECT = "subject";
	public static final String MESSAGE = "message";
	public static final String START = "start";
	public static final String ISHTML = "ishtml";	
	public static final String MAIL_SMTP_HOST = "mail.smtp.host";
	public static final String MAIL_SMTP_PORT = "mail.smtp.port";
	public static final String MAIL_SMTP_AUTH = "mail.smtp.auth";
	public static final String MAIL_SMTP_USER = "mail.smtp.user";
	public static final String MAIL_SMTP_PASSWORD = "mail.smtp.password";
	
	public static final String MAIL_SMTP_PASSWORD_ENCRYPTED = "mail.smtp.password.encrypted";
	public static final String EXEC_NEWLINE_REPLACE_STRING = "exec.newlineReplaceString";
	
	public static final String CONF_DESCRIPTION = "config.descr";
	
	public static final String SMS_TRANSPORT = "sms.transport";
	public static final String SMS_USER = "sms.user";
	public static final String SMS_PASSWORD = "sms.password";
	public static final String SMS_SKYPE_HOST = "sms.skype.host";
	public static final String SMS_CLICKATEL_ID = "sms.clickatel.id";
	public static final String SMS_MODEM_COMPORT = "sms.modem.comport";
	public static final String SMS_MODEM_BAUD = "sms.modem.baud";
	public static final String SMS_MODEM_SMSC = "sms.modem.smsc";
	
	/**
	 * Values of SMS_TRANSPORT.
	 */
	public static final String MODEM = "modem";
	public static final String BULKSMS = "bulksms";
	public static final String CLICKATEL = "clickatel";
	public static final String SKYPE = "skype";
	public static final String EZTEXTING = "eztexting";
	
	public static final String PROPERTIES_EXT = "properties";
	
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
	 */
	public static final long DEFAULT_EXPIRE_INTERVAL_MS=30*60*1000;
	
	/**
	 * 60 * 1000 = 60,000 ms, one minute.
	 */
	public static final long DEFAULT_RETRY_INTERVAL_MS=60*1000;
	
	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes.
	 */
	public static final long DEFAULT_EXPIRED_FILESIZE = 10*1024*1024;
	
	public static final int DEFAULT_QUEUE_LIMIT = 500;
	
	/**
	 * The two characters backslash and n, not a newline character; the field is not final, so it
	 * can be reassigned.
	 */
	public static String DEFAULT_EXEC_NEWLINE_REPLACE_STRING="\\n";
	
	/**
	 * The text of each constant is what send writes and what read matches, ignoring case, so
	 * changing a text changes the stream format.
	 */
	public enum NovelCgfType
	{
		MAIL("Mail"),
		SMS("SMS"),
		EXEC("EXEC");
	
		String text;
	    
		public String getText(){
			return this.text;
		}
		
	    NovelCgfType(String text) 
	    {
	       this.text = text;
	    }
	}
	
	private Properties properties = new Properties();
	private NovelCgfType type;
	private String id;
	/**
	 * Starts non-null, so getNotifierStatus works on a config made by either constructor; read
	 * replaces it with a fresh instance.
	 */
	private NotifierStatus notifierStatus = new NotifierStatus();
	
	public NotifierStatus getNotifierStatus() {
		return notifierStatus;
	}
	public void setNotifierStatus(NotifierStatus ns) {
		notifierStatus = ns;
	}
	/**
	 * Leaves type null and id "noID"; send calls getType().getText(), so a type must be set before
	 * sending.
	 */
	public NovelConfig()
	{
		id="noID";
	}
	public NovelConfig(Properties properties, NovelCgfType type, String id) 
	{
		// A null Properties is replaced with an empty one, so the getters below always have an
		// object to query.
		if (properties == null)
		{
			properties = new Properties();
		}
		this.properties = properties;
		this.type = type;
		this.id=id;
	}
	public Properties getProperties() 
	{
		return properties;
	}
	public String getId() 
	{
		return id;
	}
	public void setId(String id) 
	{
		this.id = id;
	}
	
	public String getDescription()
	{
		// Returns null only when the key is missing; setDescription(null) stores "", after which
		// this returns "" instead, and getTo, getFrom, getSubject, getMessage and
		// getNewlineReplaceStr follow the same rule.
		if (properties.containsKey(CONF_DESCRIPTION))
		{
			return properties.getProperty(CONF_DESCRIPTION);
		}
		return null;
	}
	public void setDescription(String descr) 
	{
		properties.setProperty(CONF_DESCRIPTION, descr == null ? "" : descr);
	}
	
	public boolean getStartFlag()
	{
		// Boolean.parseBoolean ignores case and yields false for a missing key, so only "true" in
		// any case means started.
		return Boolean.parseBoolean(properties.getProperty(START));
	}
	public void setStartFlag(boolean start)
	{
		properties.setProperty(START, ""+start);
		// Keeps the status object in step with the stored flag.
		if (notifierStatus!=null){
			notifierStatus.setStarted(start);
		}
	}
	public String getTo()
	{
		if (properties.containsKey(TO))
		{
			return properties.getProperty(TO);
		}
		return null;
	}
	public void setTo(String to) 
	{
		properties.setProperty(TO, to == null ? "" : to);
	}
	
	public String getFrom()
	{
		if (properties.containsKey(FROM))
		{
			return properties.getProperty(FROM);
		}
		return null;
	}
	public void setFrom(String from) 
	{
		properties.setProperty(FROM, from == null ? "" : from);
	}
	
	public String getSubject()
	{
		if (properties.containsKey(SUBJECT))
		{
			return properties.getProperty(SUBJECT);
		}
		return null;
	}
	public void setSubject(String subject) 
	{
		properties.setProperty(SUBJECT, subject == null ? "" : subject);
	}
	
	public String getMessage()
	{
		if (properties.containsKey(MESSAGE)){
			return properties.getProperty(MESSAGE);
		}
		return null;
	}
	
	
	public void setMessage(String message) 
	{
		properties.setProperty(MESSAGE, message == null ? "" : message);
	}
	
	public String getNewlineReplaceStr()
	{
		if (properties.containsKey(EXEC_NEWLINE_REPLACE_STRING)){
			return properties.getProperty(EXEC_NEWLINE_REPLACE_STRING);
		}
		return null;
	}
	public void setNewlineReplaceStr(String replaceString) 
	{
		properties.setProperty(EXEC_NEWLINE_REPLACE_STRING, replaceString == null ? "" : replaceString);
	}

	public NovelCgfType getType() 
	{
		return type;
	}
	public void setType(NovelCgfType type) 
	{
		this.type = type;
	}
	
	public long getExpireInterval()
	{
		// A missing or unparseable value leaves the default, so "abc" gives 1,800,000; the empty
		// catch swallows the parse error.
		long result=DEFAULT_EXPIRE_INTERVAL_MS;
		String prefValue = properties.getProperty(EXPIRE_INTERVAL);
		if (prefValue!=null){
			try
			{
				result=Long.parseLong(prefValue);
			}
			catch(Throwable t)
			{
			}
		}
		return result;
	}
	public long getExpireIntervalSeconds()
	{
		// Integer division drops the remainder: 1,800,000 gives 1800 and 1,500 gives 1.
		return getExpireInterval()/1000;
	}
	public void setExpireInterval(long maxExpireIntervalMs) 
	{
		properties.setProperty(EXPIRE_INTERVAL, new Long(maxExpireIntervalMs).toString());
	}
	public void setExpireIntervalSeconds(long minutes) 
	{
		// Multiplies its argument by 1000 before storing, so 90 is stored as "90000" and read back
		// as 90 by getExpireIntervalSeconds.
		setExpireInterval(minutes*1000);
	}
	
	public long getRetryInterval()
	{
		long result=DEFAULT_RETRY_INTERVAL_MS;
		// Same fallback as getExpireInterval, with 60,000 ms when the key is missing or its value
		// does not parse.
		if (properties.containsKey(RETRY_INTERVAL))
		{
			String prefValue = properties.getProperty(RETRY_INTERVAL);
			if (prefValue!=null){
				try
				{
					result=Long.parseLong(prefValue);
				}
				catch(Throwable t)
				{
				}
			}
		}
		return result;
	}
	public long getRetryIntervalSeconds(){
		return getRetryInterval()/1000;
	}
	
	public void setRetryInterval(long maxRetryIntervalMs){
		properties.setProperty(RETRY_INTERVAL, new Long(maxRetryIntervalMs).toString());
	}
	
	public void setRetryIntervalSeconds(long minutes){
		setRetryInterval(minutes*1000);
	}
	
	public long getMaxExpiredFileSize()
	{
		long result=DEFAULT_EXPIRED_FILESIZE;
		String prefValue = properties.getProperty(EXPIRE_FILE_SIZE);
		if (prefValue!=null){
			try
			{
				result=Long.parseLong(prefValue);
			}
			catch(Throwable t)
			{
			}
		}
		return result;
	}

	public void setMaxExpiredFileSize(long maxExpiredFileSizeBytes) 
	{
		properties.setProperty(EXPIRE_FILE_SIZE, new Long(maxExpiredFileSizeBytes).toString());
	}
	
	public int getMaxQueueSize()
	{
		int result=DEFAULT_QUEUE_LIMIT;
		// A value that does not parse or lies outside the int range gives 500.
		String prefValue = properties.getProperty(QUEUE_SIZE);
		if (prefValue!=null){
			try
			{
				result= Integer.parseInt(prefValue);
			}
			catch(Throwable t)
			{
			}
		}
		return result;
	}
	
	public  void setMaxQueueSize(int maxQueueSize) 
	{
		properties.setProperty(QUEUE_SIZE, new Integer(maxQueueSize).toString());
	}
	
	public boolean isHTML()
	{
		String value = properties.getProperty(ISHTML);
		// Only "true" in any case counts; anything else, including a missing key, is false.
		if ( value != null && value.equalsIgnoreCase("true")) 
			return true;
		return false;
	}
	
	public void setHTML(boolean isHTML)
	 {
		 properties.setProperty(ISHTML, ""+isHTML);
	 }
	

	@Override
	public Object read(SDataInputStream dis) throws IOException {
		// Field order must mirror send: id, type text, property count, key/value pairs, then the
		// status.
		id = dis.readUTF();
		String typeStr = dis.readUTF();
		if (NovelCgfType.MAIL.getText().equalsIgnoreCase(typeStr)) {
			type = NovelCgfType.MAIL;
		} else if (NovelCgfType.SMS.getText().equalsIgnoreCase(typeStr)) {
			type = NovelCgfType.SMS;
		} else if (NovelCgfType.EXEC.getText().equalsIgnoreCase(typeStr)) {
			type = NovelCgfType.EXEC;
		} else {
			// Types other than Mail, SMS or EXEC abort the read.
			throw new RuntimeException("unknown type");
		}
		// Entries are added to the existing properties without clearing them first, so keys
		// already present and absent from the stream survive.
		int propSize = dis.readInt();
		for (int i = 0; i < propSize; i++) {
			String key = dis.readUTF();
			String value = dis.readUTF();
			properties.setProperty(key, value);
		}
		// A new status object is created and filled from the rest of the stream.
		notifierStatus = new NotifierStatus();
		notifierStatus.read(dis);
		return this;
	}
	
	@Override
	public void send(SDataOutputStream dos) throws IOException {
		dos.writeUTF(getId());
		dos.writeUTF(getType().getText());
		// The count is written before the pairs and every entry is written below, so read consumes
		// exactly this many pairs.
		dos.writeInt(properties.size());

		Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Object, Object> en = it.next();
			// Keys and values are cast to String, so an entry of another type would throw
			// ClassCastException.
			String key = (String) en.getKey();
			String value = (String) en.getValue();
			if (value == null) {
				value = "";
			}
			dos.writeUTF(key);
			dos.writeUTF(value);
		}
		getNotifierStatus().send(dos);
	}
	
	public static void normalizeCfgProps(NovelConfig conf)
	{
		Properties props = conf.getProperties();
		NovelCgfType type = conf.getType();
		boolean authFlag=false;
		// Without a type nothing is removed.
		if (type == null)
		{
			return;
		}
		
		if ( type.equals(NovelCgfType.MAIL))
		{
			// User and password are dropped only when the auth key exists and is not "true" in any
			// case; with no auth key they are kept.
			if(props.containsKey(NovelConfig.MAIL_SMTP_AUTH)){
				authFlag= Boolean.parseBoolean(props.get(NovelConfig.MAIL_SMTP_AUTH).toString());
				if (!authFlag)
				{
					props.remove(MAIL_SMTP_USER);
					props.remove(MAIL_SMTP_PASSWORD);
				}
			}

		}else if ( type.equals(NovelCgfType.SMS))
		{
			// Keys that do not apply to the chosen SMS transport are removed.
			String transport = props.getProperty(SMS_TRANSPORT);
			// For example, transport "clickatel" loses the three modem keys and the Skype host
			// while keeping user, password and its id; a null or unlisted transport loses only the
			// modem keys.
			if (MODEM.equals(transport))
			{
				props.remove(SMS_USER);
				props.remove(SMS_PASSWORD);
				props.remove(SMS_SKYPE_HOST);
				props.remove(SMS_CLICKATEL_ID);
			}
			else
			{
				props.remove(SMS_MODEM_COMPORT);
				props.remove(SMS_MODEM_BAUD);
				props.remove(SMS_MODEM_SMSC);
				if (BULKSMS.equals(transport) || EZTEXTING.equals(transport))
				{
					props.remove(SMS_SKYPE_HOST);
					props.remove(SMS_CLICKATEL_ID);
				}
				else if (CLICKATEL.equals(transport))
				{
					props.remove(SMS_SKYPE_HOST);
				}
				else if (SKYPE.equals(transport))
				{
					props.remove(SMS_CLICKATEL_ID);
				}
			}
		}else if ( type.equals(NovelCgfType.EXEC))
		{
		}
	}
	/**
	 * Depends on id alone and throws NullPointerException when id is null.
	 */
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	@Override
	public boolean equals(Object val) {
		if (!(val instanceof NovelConfig))
		{
			return false;
		}
		NovelConfig valConf = (NovelConfig)val;
		// Both configs are normalized in place before comparing, so calling equals can remove keys
		// from either object's properties.
		normalizeCfgProps(this);
		normalizeCfgProps(valConf);

		// type is compared by reference, which is enough for enum constants.
		if (	properties.equals(valConf.getProperties()) &&
				type == valConf.type &&
				StrUtils.areStringEquals(id, valConf.id)
				)
		{			
			return true;
		}
		return false;
	}
}
