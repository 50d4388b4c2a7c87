/*
 * Describes one notifier configuration of type mail, SMS or exec: an id, a type, a NotifierStatus
 * and a Properties table holding every other setting. Typed getters and setters read and write
 * that table under the key constants below. Numeric settings fall back to defaults when they are
 * missing or unparseable. send and read stream the id, the type text, the properties and the
 * status in that order. equals normalizes the properties of both sides before comparing them.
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
    /**
     * send writes each type's text, and read matches it case-insensitively to restore the type.
     */
    public enum NovelCgfType
    {
        MAIL("Mail")
        , SMS("SMS")
        , EXEC("EXEC")
        ;
        
        String text;
        
        public String getText()
        {
            return text;
        }
        
        NovelCgfType(String text)
        {
            this.text = text;
        }
    };
    
    /**
     * Transport names stored under SMS_TRANSPORT, which normalizeCfgProps compares with exact
     * case.
     */
    public static final String EZTEXTING = "eztexting";
	public static final String SKYPE = "skype";
	public static final String CLICKATEL = "clickatel";
	public static final String BULKSMS = "bulksms";
	public static final String SMS_TRANSPORT = "sms.transport";
	public static final String MODEM = "modem";	
	public static final String SMS_SKYPE_HOST = "sms.skype.host";
	public static final String SMS_CLICKATEL_ID = "sms.clickatel.id";
	public static final String SMS_PASSWORD = "sms.password";
	public static final String SMS_USER = "sms.user";
	public static final String SMS_MODEM_SMSC = "sms.modem.smsc";
	public static final String SMS_MODEM_BAUD = "sms.modem.baud";
	public static final String SMS_MODEM_COMPORT = "sms.modem.comport";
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
    public static final String EXEC_NEWLINE_REPLACE_STRING = "exec.newlineReplaceString";
    public static final String CONF_DESCRIPTION = "config.descr";
    public static final String PROPERTIES_EXT = "properties";
    
    /**
     * 30*60*1000 gives 1,800,000 ms. The retry default is 60,000 ms, and the file size default is
     * 10,485,760 bytes.
     */
    public static long DEFAULT_EXPIRE_INTERVAL_MS = 30*60*1000L;//30 min
    public static long DEFAULT_RETRY_INTERVAL_MS = 1*60*1000L;//1 min
    public static long DEFAULT_EXPIRED_FILESIZE = 10*1024*1024L;//10 mb
    public static int DEFAULT_QUEUE_LIMIT = 500;
    /**
     * This is a backslash followed by the letter n, not a newline character.
     */
    public static String DEFAULT_EXEC_NEWLINE_REPLACE_STRING = "\\n";
    
    
    private Properties properties = new Properties();
    private NovelCgfType type;
    private String id;
    private NotifierStatus notifierStatus = new NotifierStatus();
    
    
    public NotifierStatus getNotifierStatus() {
        return notifierStatus;
    }

    public void setNotifierStatus(NotifierStatus notifierStatus) {
        this.notifierStatus = notifierStatus;
    }

    /**
     * Leaves type null and properties empty; type must be set before send, which writes its text.
     */
    public NovelConfig()
    {
        id = "noID";
    }
    
    public NovelConfig( Properties properties, NovelCgfType type, String id)
    {
        // A null table is replaced, so every getter and setter can use properties directly.
        if (properties == null)
            properties = new Properties();
        
        this.properties = properties;
        this.type = type;
        this.id = id;
    }
    
    /**
     * Returns the live table, so changes made through it change this config.
     */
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
        // Getters of this shape return null when the key is missing, while the matching setters
        // store "" for null, so after setDescription(null) getDescription returns "" and not null.
        if (properties.containsKey(NovelConfig.CONF_DESCRIPTION))
            return properties.getProperty(NovelConfig.CONF_DESCRIPTION);
        else
            return null;
    }

    public void setDescription(String descr)
    {
        properties.setProperty(NovelConfig.CONF_DESCRIPTION, descr == null ? "" : descr);
    }
    
    public boolean getStartFlag()
    {
        // A missing start key gives parseBoolean(null), which is false.
        return Boolean.parseBoolean(properties.getProperty(NovelConfig.START));
    }

    public void setStartFlag(boolean start)
    {
        properties.setProperty(NovelConfig.START, ""+start);
    }

    public String getTo()
    {
        if (properties.containsKey(NovelConfig.TO))
            return properties.getProperty(NovelConfig.TO);
        else
            return null;
    }

    public void setTo(String to)
    {
        properties.setProperty(NovelConfig.TO, to == null ? "" : to);
    }

    public String getFrom()
    {
        if (properties.containsKey(NovelConfig.FROM))
            return properties.getProperty(NovelConfig.FROM);
        else
            return null;
    }

    public void setFrom(String from)
    {
        properties.setProperty(NovelConfig.FROM, from == null ? "" : from);
    }

    public String getSubject()
    {
        if (properties.containsKey(NovelConfig.SUBJECT))
            return properties.getProperty(NovelConfig.SUBJECT);
        else
            return null;
    }

    public void setSubject(String subject)
    {
        properties.setProperty(NovelConfig.SUBJECT, subject == null ? "" : subject);
    }

    public String getMessage()
    {
        if (properties.containsKey(NovelConfig.MESSAGE))
            return properties.getProperty(NovelConfig.MESSAGE);
        else
            return null;
    }

    public void setMessage(String message)
    {
        properties.setProperty(NovelConfig.MESSAGE, message == null ? "" : message);
    }
    
    public String getNewlineReplaceStr()
    {
        if (properties.containsKey(NovelConfig.EXEC_NEWLINE_REPLACE_STRING))
            return properties.getProperty(NovelConfig.EXEC_NEWLINE_REPLACE_STRING);
        else
            return null;
    }

    public void setNewlineReplaceStr(String replaceString)
    {
        properties.setProperty(NovelConfig.EXEC_NEWLINE_REPLACE_STRING, replaceString == null ? "" : replaceString);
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
        // A missing or non-numeric value falls back to the default, so "abc" gives 1,800,000.
        long result = DEFAULT_EXPIRE_INTERVAL_MS;
        String prefValue = properties.getProperty(NovelConfig.EXPIRE_INTERVAL);
        if ( prefValue != null)
        {
            try
            {
                result = Long.parseLong(prefValue);
            }
            catch (Throwable t)
            {
            }
        }
        return result;
    }
    
    public long getExpireIntervalSeconds()
    {
        // Integer division drops the remainder: 90,500 ms gives 90.
        return getExpireInterval()/1000L;
    }
    
    public void setExpireInterval(long maxExpireIntervalMs)
    {
        properties.setProperty(NovelConfig.EXPIRE_INTERVAL, ""+(new Long(maxExpireIntervalMs)));
    }
    
    public void setExpireIntervalSeconds(long minutes)
    {
        // Multiplies its argument by 1000, so 90 becomes 90,000 ms, the inverse of
        // getExpireIntervalSeconds.
        setExpireInterval(minutes*1000L);
    }

    public long getRetryInterval()
    {
        long result = DEFAULT_RETRY_INTERVAL_MS;
        // Same fallback rule as the expire interval, with a default of 60,000 ms.
        if (properties.containsKey(NovelConfig.RETRY_INTERVAL))
        {
            String prefValue = properties.getProperty(NovelConfig.RETRY_INTERVAL);
            if ( prefValue != null)
            {
                try
                {
                    result = Long.parseLong(prefValue);
                }
                catch (Throwable t)
                {
                }
            }
        }
        return result;
    }

    public long getRetryIntervalSeconds()
    {
        return getRetryInterval()/1000L;
    }
    
    public void setRetryInterval(long maxRetryIntervalMs)
    {
        properties.setProperty(NovelConfig.RETRY_INTERVAL, ""+(new Long(maxRetryIntervalMs)));
    }
    
    public void setRetryIntervalSeconds(long minutes)
    {
        setRetryInterval(minutes*1000L);
    }

    public long getMaxExpiredFileSize()
    {
        long result = DEFAULT_EXPIRED_FILESIZE;
        String prefValue = properties.getProperty(NovelConfig.EXPIRE_FILE_SIZE);
        if ( prefValue != null)
        {
            try
            {
                result = Long.parseLong(prefValue);
            }
            catch (Throwable t)
            {
            }
        }
        return result;
    }
    
    public void setMaxExpiredFileSize(long maxExpiredFileSizeBytes)
    {
        properties.setProperty(NovelConfig.EXPIRE_FILE_SIZE, ""+(new Long(maxExpiredFileSizeBytes)));
    }

    public int getMaxQueueSize()
    {
        int result = DEFAULT_QUEUE_LIMIT;
        String prefValue = properties.getProperty(NovelConfig.QUEUE_SIZE);
        if ( prefValue != null)
        {
            try
            {
                // Uses Integer.parseInt, so a value beyond int range falls back to 500.
                result = Integer.parseInt(prefValue);
            }
            catch (Throwable t)
            {
            }
        }
        return result;
    }
    
    public void setMaxQueueSize(int maxQueueSize)
    {
        properties.setProperty(NovelConfig.QUEUE_SIZE, ""+(new Integer(maxQueueSize)));
    }
 
    public boolean isHTML()
    {
        String value = properties.getProperty(NovelConfig.ISHTML);
        // Only "true" in any case counts, and a missing key gives false.
        if ( value != null && value.equalsIgnoreCase("true"))
            return true;
        return false;
    }

    public void setHTML(boolean isHTML)
    {
        properties.setProperty(NovelConfig.ISHTML, ""+isHTML);
    }

    @Override
    public Object read(SDataInputStream dis) throws IOException
    {
        // Fields must be read in the order send writes them: id, type text, property count,
        // key/value pairs, then status.
        id = dis.readUTF();
        String typeStr = dis.readUTF();
        
        if ( NovelCgfType.MAIL.text.equalsIgnoreCase(typeStr))
            type = NovelCgfType.MAIL;
        else if ( NovelCgfType.SMS.text.equalsIgnoreCase(typeStr))
            type = NovelCgfType.SMS;
        else if ( NovelCgfType.EXEC.text.equalsIgnoreCase(typeStr))
            type = NovelCgfType.EXEC;
        else
            throw new RuntimeException("unknown type");
        
        int propSize = dis.readInt();
        for (int i = 0; i < propSize; i++)
        {
            String key = dis.readUTF();
            String value = dis.readUTF(); 
            // Pairs are added to the current table without clearing it, so keys absent from the
            // stream are kept.
            properties.setProperty(key, value);
        }
        
        // A fresh status replaces the old one and reads the bytes that follow the properties.
        notifierStatus = new NotifierStatus();
        notifierStatus.read(dis);
        
        return this;
    }
    

    @Override
    public void send(SDataOutputStream dos) throws IOException
    {
        dos.writeUTF(getId());
        dos.writeUTF(getType().getText());
        // The count must equal the number of pairs that follow, because read loops exactly that
        // many times.
        dos.writeInt(properties.size());
        Iterator<Map.Entry<Object, Object>> it = properties.entrySet().iterator();
        while( it.hasNext())
        {
            Map.Entry<Object, Object> en = it.next();
            
            // Keys and values are cast to String, and null values are written as empty strings.
            String key = (String)en.getKey();
            String value = (String)en.getValue();
            if ( value == null)
                value = "";
            
            dos.writeUTF(key);
            dos.writeUTF(value);
        }
        
        // The status goes last, matching where read expects it.
        getNotifierStatus().send(dos);
    }
    
    
    /**
     * Removes properties that do not apply to the chosen SMS transport, changing conf in place.
     * Mail configs with authentication turned off lose user and password; exec configs are left
     * unchanged.
     */
    public static void normalizeCfgProps(NovelConfig conf)
    {
        Properties props = conf.getProperties();
        
        NovelCgfType type = conf.getType();
        if ( type == null )
            return;
        if ( type.equals(NovelConfig.NovelCgfType.MAIL))
        {
            boolean authFlag = false; 
            if (props.containsKey(MAIL_SMTP_AUTH))
            {
                // When the auth key is present, any value other than "true" in any case (for
                // example "yes") removes user and password; a missing auth key keeps them.
                authFlag = Boolean.parseBoolean(props.get(MAIL_SMTP_AUTH).toString());
                if (!authFlag)
                {
                    props.remove(MAIL_SMTP_USER);
                    props.remove(MAIL_SMTP_PASSWORD);
                }
            }
        }
        else if ( type.equals(NovelConfig.NovelCgfType.SMS))
        {
            // The transport value is compared with exact case. Modem transport drops the account
            // and service keys, while any other transport, or none at all, drops the modem keys.
            if ( props.containsKey(SMS_TRANSPORT)  && props.get(SMS_TRANSPORT).equals(MODEM))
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
            }
            
            // Then each service drops the keys of the others. For example, "bulksms" keeps user
            // and password but loses the skype host, the clickatel id and the modem keys, and
            // "clickatel" keeps its id but drops the skype host.
            if ( props.containsKey(SMS_TRANSPORT)  && props.get(SMS_TRANSPORT).equals(BULKSMS))
            {
                props.remove(SMS_SKYPE_HOST);
                props.remove(SMS_CLICKATEL_ID);
            }
            else if ( props.containsKey(SMS_TRANSPORT)  && props.get(SMS_TRANSPORT).equals(CLICKATEL))
            {
                props.remove(SMS_SKYPE_HOST);
            }
            else if ( props.containsKey(SMS_TRANSPORT)  && props.get(SMS_TRANSPORT).equals(SKYPE))
            {
                props.remove(SMS_CLICKATEL_ID);
            }
            else if ( props.containsKey(SMS_TRANSPORT)  && props.get(SMS_TRANSPORT).equals(EZTEXTING))
            {
                props.remove(SMS_SKYPE_HOST);
                props.remove(SMS_CLICKATEL_ID);
            }
        }
        else if ( type.equals(NovelConfig.NovelCgfType.EXEC))
        {
        }
    }
    
    @Override
    public int hashCode()
    {
        // The hash depends only on id, which is consistent with equals requiring matching ids.
        return id.hashCode();
    }
    
    @Override
    public boolean equals(Object val)
    {
        if ( !(val instanceof NovelConfig) )
            return false;
        else
        {
            NovelConfig valConf = (NovelConfig)val;
            
            // Normalizing changes both configs in place, so a call to equals can remove properties
            // from either one.
            normalizeCfgProps(this);
            normalizeCfgProps(valConf);
            
            // Type is compared by reference, which is enough for enum constants.
            if ( properties.equals(valConf.getProperties()) && type == valConf.type && StrUtils.areStringEquals(id, valConf.id))
                return true;
            else
                return false;
        }
    }
}
