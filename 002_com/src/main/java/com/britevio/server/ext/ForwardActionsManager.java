/*
 * Turns forwarded events into outbound actions and fills message templates with event data.
 * addAction picks a path by action type: exec commands and reflectively built Java actions go onto
 * a shared queue. That queue belongs to a single lazily created instance whose ForwardTask is
 * scheduled with the server engine, while notifications go straight to NotifierManager and are
 * never queued. The static prepareString and prepareStringURLEncoded replace <$...> tokens with
 * event fields, agent details, custom attributes and, for <$AttachmentInBody(...)> tags, the text
 * of local files. The small helpers at the end do the quoting, escaping and URL encoding they rely
 * on.
 */
package com.britevio.server.ext;

import com.britevio.log.RTLogger;
import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.server.notify.NotifierManager;
import com.britevio.shared.BM;
import com.britevio.shared.IEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.SupportedVariablesS;
import com.britevio.shared.ext.ForwardCondition;
import com.britevio.shared.notify.NotifierQueueFull;
import com.britevio.shared.notify.NotifierStopped;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.util.UrlEncoded;

public class ForwardActionsManager {
	/**
	 * Holds the exec and Java actions built by addAction; the ForwardTask created in getInstance
	 * receives this manager, so it shares this queue with it.
	 */
	public LinkedBlockingQueue<ForwardAction> m_queue=new LinkedBlockingQueue();
	/**
	 * Set once in getInstance before the instance is published, so any caller that sees the
	 * instance also sees its task.
	 */
	private ForwardTask m_task=null;
	/**
	 * Volatile so the double-checked locking in getInstance never hands out a partly built
	 * instance to another thread.
	 */
	static private volatile ForwardActionsManager m_fmgr=null;
	/**
	 * Used as a set: the value is always the empty string. A class name lands here after its first
	 * failed load, construction or cast, and from then on addAction drops Java actions for that
	 * class without another attempt or log line.
	 */
	private HashMap<String, String> m_failedJavaClasses=new HashMap<String, String>();

	/**
	 * Builds the instance and schedules its task only on the first call; the check inside the lock
	 * stops two racing threads from each creating and scheduling one.
	 */
	static public ForwardActionsManager getInstance()
    {
        if(m_fmgr==null)
        {
        synchronized (ForwardActionsManager.class)
        {
            if(m_fmgr==null){
                ForwardActionsManager fmgr=new ForwardActionsManager();
				fmgr.m_task=new ForwardTask("ForwardTask", fmgr);
				ServerEngine.getInstance().getScheduler().addTask(fmgr.m_task, 0);				
                // Assigned last so the volatile write publishes an instance whose task is already
                // set and scheduled.
                m_fmgr=fmgr;
            }
        }
        }
        return(m_fmgr);
    }
	
	private ForwardActionsManager(){
	}
	
	/**
	 * Dispatches on type. Any type other than exec, Java or notification is ignored without a log
	 * entry. For Java actions, to carries the class name as its first whitespace-separated token
	 * and xsend carries the message template.
	 */
	public void addAction(String type, String to, String xsend, SEventFwd se){
		if (type.equals(ForwardCondition.TYPE_EXEC)){						
				// The target string itself is the command template, filled in quoted one-line mode
				// so each value arrives as a single double-quoted, escaped argument.
				String exec=prepareString(se, to, true);

				ForwardAction fa=new ForwardAction(ForwardCondition.TYPE_EXEC, exec);
                m_queue.add(fa);
		}
		else if (type.equals(ForwardCondition.TYPE_JAVA)){			
			// For example, to = "com.acme.MyAction arg1" gives className "com.acme.MyAction",
			// while the whole of to is still passed to the constructor below.
			String[] arr = to.split("\\s+");
            String className = arr[0];
            if (m_failedJavaClasses.containsKey(className))
                return;

            try {
                // The class must expose a public constructor taking (String, String), and its
                // instances must be ForwardActions, or the cast below throws.
                Class action = Class.forName(className);
                Constructor constr = action.getConstructor(String.class, String.class);

                // Filled without quoting, because the message goes to Java code rather than to a
                // command line.
                String message = prepareString(se, xsend, false);
  
                Object obj = constr.newInstance(to, message);
                m_queue.add((ForwardAction) obj);
            }
            catch (Throwable e) {
                m_failedJavaClasses.put(className, "");
    			RTLogger.print(3, "Error Java Forward Action.", e);                
            }
		}
		else if (type.equals(ForwardCondition.TYPE_NOTIFICATION)){
			try {
					// Sent directly rather than queued; a stopped notifier or a full notifier
					// queue only causes a level-2 log entry, and the event is not retried.
					NotifierManager.getInstance().sendAsNotification(to, se, null);
			} catch (NotifierStopped e) {
					StringBuilder sb = new StringBuilder("Notifier: ").append(to);
					sb.append("\n").append("Message id: ").append(se.getID()).append(" was not processed.");					
					sb.append("Error: Notifier is not started");
					RTLogger.print(2, sb);
	
			} catch (NotifierQueueFull e) {
					StringBuilder sb = new StringBuilder("Notifier: ").append(to);
					sb.append("\n").append("Message id: ").append(se.getID()).append(" was not processed.");					
					sb.append("Error: Notifier queue is full");	
					RTLogger.print(2, sb);
			}
		}
	}
	
	/**
	 * Replaces tokens one after another with String.replace, so every occurrence of a token is
	 * filled. With quotedOneLine set, string values are wrapped in double quotes with backslashes
	 * and quotes escaped for use in a command line. Numeric tokens, <$SEVERITY>, <$IID>,
	 * <$AGENT_HOST>, <$AGENT_IP>, <$AGENT_ID> and the server tokens are inserted unquoted.
	 */
	public static String prepareString(SEventFwd sef, String message, boolean quotedOneLine) {
		if(message==null || sef==null)	return(message);
		// Taken before any substitution so that later only tags written in the template are read,
		// not tags that arrive inside event values.
		List<String> templateAttachments = findAttachments(message);
		AgentCard ac=null;
		
		// A T1 longer than 30 characters is treated as an agent ID, and only in that case is
		// <$AGENT_ID> filled.
		if(sef.getT1()!=null && sef.getT1().length()>30){
			ac=ServerEngine.getInstance().getAgentRepository().getAgentCardByID(sef.getT1());			
			message=message.replace("<$AGENT_ID>", sef.getT1());
		}
		
		// Falls back to looking up the agent by node name; if neither lookup finds a card,
		// <$AGENT_IP> stays in the output as written.
		if(ac==null)
			ac = ServerEngine.getInstance().getAgentRepository().getAgentCard(sef.getAgentNode(), 0);
		
		message=message.replace("<$AGENT_HOST>", sef.getAgentNode());				
		if(ac!=null)
			message=message.replace("<$AGENT_IP>", ac.getAgentIP());
		
		// An event with an empty node is reported as coming from this server's own hostname.
		if(sef.getNode().equals(""))
			message=message.replace("<$HOST>", getQuoted(ServerEngine.getInstance().getServerProps().getHostname(), quotedOneLine));
		else
			message=message.replace("<$HOST>", getQuoted(sef.getNode(), quotedOneLine));
		
		message=message.replace("<$OBJECT>", getQuoted(sef.getObject(), quotedOneLine));
		message=message.replace("<$SEVERITY>", sef.getSeverity());
		message=message.replace("<$SEVERITY_INT>", ""+sef.getSeverityInt());
		message=message.replace("<$NAME>", getQuoted(sef.getMonitor(), quotedOneLine));
		message=message.replace("<$SOURCE>", getQuoted(sef.getSource(), quotedOneLine));
		message=message.replace("<$VALUE>", ""+sef.getValue());
		
		message=message.replace("<$APPLICATION>", getQuoted(sef.getApplication(), quotedOneLine));
		message=message.replace("<$GROUP>", getQuoted(sef.getGroup(), quotedOneLine));		

		message=message.replace("<$IID>", sef.getID());
		
		// The contains guards skip date formatting when no time token is present. "<$TIME_STR>"
		// does not contain "TIME>", so the two groups do not overlap.
		if(message.contains("TIME_STR>")){				
				message=message.replace("<$TIME_STR>", getQuoted(BM.m_sdf.format(new Date(sef.getTime())), quotedOneLine));
				message=message.replace("<$STIME_STR>", getQuoted(BM.m_sdf.format(new Date(sef.getSTime())), quotedOneLine));
				message=message.replace("<$FTIME_STR>", getQuoted(BM.m_sdf.format(new Date(sef.getFirstTime())), quotedOneLine));
		}
		if(message.contains("TIME>")){
            message=message.replace("<$TIME>", ""+sef.getTime());
			message=message.replace("<$STIME>", ""+sef.getSTime());
			message=message.replace("<$FTIME>", ""+sef.getFirstTime());
		}

		message=message.replace("<$TYPE_A>", ""+sef.getTypeA());
		message=message.replace("<$TYPE_K>", ""+sef.getTypeK());

		message=message.replace("<$DUPLICATES>", ""+sef.getDuplicates());
		
		message=message.replace("<$KEY>", getQuoted(sef.getKeyConfigured(), quotedOneLine));
		message=message.replace("<$AKEY>", getQuoted(sef.getCloseMask(), quotedOneLine));

		// In quoted mode the text loses carriage returns, turns newlines into spaces and has its
		// double quotes backslash-escaped before getQuoted wraps it.
		String text=sef.getText();
		if(quotedOneLine)
			text=sef.getText().replace("\r", "").replace('\n', ' ').replace("\"", "\\\"");
	
		message=message.replace("<$TEXT>", getQuoted(text, quotedOneLine));
		message=message.replace("<$SMSG_TEXT>", getQuoted(text, quotedOneLine));
		
		// Taken from the raw text rather than the flattened one, so in quoted mode this is the
		// only text token that can still hold a carriage return.
		String firstLine=sef.getText();
		int firstNL=firstLine.indexOf('\n');
		if(firstNL!=-1)
			firstLine=firstLine.substring(0, firstNL);
		
		message=message.replace("<$TEXT_1LINE>", getQuoted(firstLine, quotedOneLine));
		// The cuts build on each other, each applied to the result of the previous one: a
		// 300-character text gives 255, then 80, then 40 characters for the three tokens below.
		if(text!=null && text.length()>255)
				text=text.substring(0, 255);
		
		message=message.replace("<$TEXT_255>", getQuoted(text, quotedOneLine));
		
		if(text!=null && text.length()>80)
				text=text.substring(0, 80);
				
		message=message.replace("<$TEXT_80>", getQuoted(text, quotedOneLine));
		
		if(text!=null && text.length()>40)
				text=text.substring(0, 40);
				
		message=message.replace("<$TEXT_40>", getQuoted(text, quotedOneLine));
		
		// Server tokens are never quoted, even in quoted one-line mode.
		message=message.replace("<$BOOM_SERVER>", ServerEngine.getInstance().getServerProps().getHostname());
		message=message.replace("<$BOOM_SERVER_IP>", ServerEngine.getInstance().getServerProps().getIP());
		
        // The custom attribute block is skipped once no "<$" is left, so templates without
        // attribute tokens do not pay for the fifteen lookups.
        if(message.contains("<$")){
			String ca1 = sef.getCA1();
			message=message.replace("<$CA1>", getQuoted(ca1, quotedOneLine));
			// Besides the positional <$CAn> token, each attribute may also fill a token named
			// after it, through SupportedVariablesS.
			message = replaceCAbyName(message, ca1);

			String ca2 = sef.getCA2();
			message=message.replace("<$CA2>", getQuoted(ca2, quotedOneLine));
			message = replaceCAbyName(message, ca2);

			String ca3 = sef.getCA3();
			message=message.replace("<$CA3>", getQuoted(ca3, quotedOneLine));
			message = replaceCAbyName(message, ca3);

			String ca4 = sef.getCA4();
			message=message.replace("<$CA4>", getQuoted(ca4, quotedOneLine));
			message = replaceCAbyName(message, ca4);

			String ca5 = sef.getCA5();
			message=message.replace("<$CA5>", getQuoted(ca5, quotedOneLine));
			message = replaceCAbyName(message, ca5);
			
			String ca6 = sef.getCA6();
			message=message.replace("<$CA6>", getQuoted(ca6, quotedOneLine));
			message = replaceCAbyName(message, ca6);
			
			String ca7 = sef.getCA7();
			message=message.replace("<$CA7>", getQuoted(ca7, quotedOneLine));
			message = replaceCAbyName(message, ca7);			
			
			String ca8 = sef.getCA8();
			message=message.replace("<$CA8>", getQuoted(ca8, quotedOneLine));
			message = replaceCAbyName(message, ca8);			
			
			String ca9 = sef.getCA9();
			message=message.replace("<$CA9>", getQuoted(ca9, quotedOneLine));
			message = replaceCAbyName(message, ca9);			
			
			String ca10 = sef.getCA10();
			message=message.replace("<$CA10>", getQuoted(ca10, quotedOneLine));
			message = replaceCAbyName(message, ca10);			
			
			String ca11 = sef.getCA11();
			message=message.replace("<$CA11>", getQuoted(ca11, quotedOneLine));
			message = replaceCAbyName(message, ca11);			
			
			String ca12 = sef.getCA12();
			message=message.replace("<$CA12>", getQuoted(ca12, quotedOneLine));
			message = replaceCAbyName(message, ca12);			
			
			String ca13 = sef.getCA13();
			message=message.replace("<$CA13>", getQuoted(ca13, quotedOneLine));
			message = replaceCAbyName(message, ca13);							
			
			String ca14 = sef.getCA14();
			message=message.replace("<$CA14>", getQuoted(ca14, quotedOneLine));
			message = replaceCAbyName(message, ca14);			
			
			String ca15 = sef.getCA15();
			message=message.replace("<$CA15>", getQuoted(ca15, quotedOneLine));
			message = replaceCAbyName(message, ca15);
			
			// Joins the non-null attributes in order, skipping gaps. For example, ca1 = "a=1", ca2
			// = null, ca3 = "b=2" gives "a=1, b=2".
			if(message.indexOf("<$CA_CSV>")!=-1){
				StringBuilder sb=new StringBuilder();
					addCA(ca1, ", ", sb);
					addCA(ca2, ", ", sb);
					addCA(ca3, ", ", sb);
					addCA(ca4, ", ", sb);
					addCA(ca5, ", ", sb);
					addCA(ca6, ", ", sb);
					addCA(ca7, ", ", sb);
					addCA(ca8, ", ", sb);
					addCA(ca9, ", ", sb);
					addCA(ca10, ", ", sb);					
					addCA(ca11, ", ", sb);					
					addCA(ca12, ", ", sb);					
					addCA(ca13, ", ", sb);					
					addCA(ca14, ", ", sb);					
					addCA(ca15, ", ", sb);

				message=message.replace("<$CA_CSV>", getQuoted(sb.toString(), quotedOneLine));
			}
			
		    if(message.indexOf("<$CA_NL>")!=-1){
		        StringBuilder sb=new StringBuilder();
		        	addCA(ca1, "\n", sb);
		        	addCA(ca2, "\n", sb);
		        	addCA(ca3, "\n", sb);
		        	addCA(ca4, "\n", sb);
		        	addCA(ca5, "\n", sb);
		        	addCA(ca6, "\n", sb);
		        	addCA(ca7, "\n", sb);
		        	addCA(ca8, "\n", sb);
		        	addCA(ca9, "\n", sb);
		        	addCA(ca10, "\n", sb);					
		 			addCA(ca11, "\n", sb);					
		 			addCA(ca12, "\n", sb);					
		 			addCA(ca13, "\n", sb);					
		 			addCA(ca14, "\n", sb);					
		 			addCA(ca15, "\n", sb);
		        
		        	message=message.replace("<$CA_NL>", getQuoted(sb.toString(), quotedOneLine));
		        }
        }
        
        // Only attachments defined by the message template itself are read
        List<String> attachments = findAttachments(message);
        // An attachment tag kept by this filter must appear both in the filled message and in the
        // original template.
        attachments.retainAll(templateAttachments);
        double totalFileSize = 0;
        StringBuilder attachmentContent = new StringBuilder();        
        for(String attachment : attachments) {
			// For example, "<$AttachmentInBody(/tmp/a.txt)>" yields the path "/tmp/a.txt".
			String fileName = attachment.replace("<$AttachmentInBody(", "").replace(")>", "");
			File file = new File(fileName);
			// Check if the file exists
			if (!file.exists()) {
				// Check if the attachment contains a filename map
				if(!fileName.contains("="))
				{
					attachmentContent.append("File does not exist : " +fileName).append("\r\n");
					RTLogger.print(3, "File does not exist : " +fileName);
					continue;
				}
				// A mapped name such as "report=/var/log/x.txt" uses the part after the first '=',
				// here "/var/log/x.txt". Any text after a second '=' is dropped.
				fileName = fileName.split("=")[1];
				file = new File(fileName);
				if (!file.exists()) {
					attachmentContent.append("File does not exist : " +fileName).append("\r\n");
					RTLogger.print(3, "File does not exist : " +fileName);
					continue;
				}
			}

			long bytes = file.length();
			// Sizes are summed in kilobytes, so 2048 is 2 MB. For example, files of 1500 KB and
			// 600 KB reach 2100 KB, and the loop stops before reading the second one.
			double fileSize = bytes / 1024.0;
			totalFileSize += fileSize;

			// Current files size exceeds 2 MB limit. 
			if(totalFileSize > 2048)
			{
				attachmentContent.append("Attachments size can not exceed 2Mb, File contents until 2Mb is added.").append("\r\n");
				RTLogger.print(3, "File size can not exceed 2Mb");
				break;
			}

			try {
				// Each file is decoded as UTF-8 and followed by CRLF, so every file's text starts
				// on its own line.
				attachmentContent.append(new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8))
						.append("\r\n");
			} catch (IOException e) {
				attachmentContent.append("Error while reading file : " + fileName).append("\r\n");
				RTLogger.print(3, "Error while reading file", e);
			}
        }
        
        // Substitute the first match with the list of attachment contents and the rest with empty string
        for(int i = 0; i < attachments.size(); i++) {
            	// Because replace fills every occurrence, each copy of the first tag receives the
            	// combined text of all files.
            	if(i==0)
                    message = message.replace(attachments.get(i), attachmentContent.toString());
            	else
            		message = message.replace(attachments.get(i), "");
            }        
		return message;		
	}

	/**
	 * The separator goes in only when the builder already holds text, so the list never starts
	 * with a separator and null attributes add nothing.
	 */
	private static void addCA(String ca, String splitStr, StringBuilder sb) {
		if(ca!=null){
			if(splitStr!=null && sb.length()>0)
				sb.append(splitStr);
			sb.append(ca);
		}
	}

	/**
	 * Works like prepareString, but every inserted value is URL-encoded for use in a URL and not
	 * quoted. It accepts any IEvent; agent-ID lookup and custom attributes apply only when the
	 * event is an SEventFwd. <$SEVERITY>, <$IID> and the numeric time, type and duplicate tokens
	 * are inserted without encoding.
	 */
	public static String prepareStringURLEncoded(IEvent se, String message) {
		List<String> templateAttachments = findAttachments(message);
		AgentCard ac=null;
		if (se instanceof SEventFwd) {
			final SEventFwd sef = (SEventFwd) se;

			if (sef.getT1() != null && sef.getT1().length() > 30) {
				ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(sef.getT1());			
				message = message.replace("<$AGENT_ID>", sef.getT1());				
			}
		}

		if(ac==null)
			ac = ServerEngine.getInstance().getAgentRepository().getAgentCard(se.getAgentNode(), 0);
		
		message=message.replace("<$AGENT_HOST>", getURLEncoded(se.getAgentNode()));				
		if(ac!=null)
			message=message.replace("<$AGENT_IP>", getURLEncoded(ac.getAgentIP()));

		// As in prepareString, an empty node falls back to this server's hostname, which is
		// encoded here too.
		if(se.getNode().equals(""))
			message=message.replace("<$HOST>", getURLEncoded(ServerEngine.getInstance().getServerProps().getHostname()));
		else
			message=message.replace("<$HOST>", getURLEncoded(se.getNode()));
		
		message=message.replace("<$OBJECT>", getURLEncoded(se.getObject()));
		message=message.replace("<$SEVERITY>", se.getSeverity());
		message=message.replace("<$SEVERITY_INT>", ""+se.getSeverityInt());
		message=message.replace("<$NAME>", getURLEncoded(se.getMonitor()));
		message=message.replace("<$SOURCE>", getURLEncoded(se.getSource()));
		message=message.replace("<$VALUE>", getURLEncoded(""+se.getValue()));
		
		message=message.replace("<$APPLICATION>", getURLEncoded(se.getApplication()));
		message=message.replace("<$GROUP>", getURLEncoded(se.getGroup()));
		message=message.replace("<$IID>", se.getID());
		
		if(message.contains("TIME_STR>")){				
				message=message.replace("<$TIME_STR>", getURLEncoded(BM.m_sdf.format(new Date(se.getTime()))));
				message=message.replace("<$STIME_STR>", getURLEncoded(BM.m_sdf.format(new Date(se.getSTime()))));
				message=message.replace("<$FTIME_STR>", getURLEncoded(BM.m_sdf.format(new Date(se.getFirstTime()))));
		}
		if(message.contains("TIME>")){ 
                message=message.replace("<$TIME>", ""+se.getTime()); 
				message=message.replace("<$STIME>", ""+se.getSTime());
				message=message.replace("<$FTIME>", ""+se.getFirstTime());
		}

		message=message.replace("<$TYPE_A>", ""+se.getTypeA());
		message=message.replace("<$TYPE_K>", ""+se.getTypeK());		
		
		message=message.replace("<$DUPLICATES>", ""+se.getDuplicates());
		
		message=message.replace("<$KEY>", getURLEncoded(se.getKeyConfigured()));
		message=message.replace("<$AKEY>", getURLEncoded(se.getCloseMask()));
		
		// The text is always flattened to one line here, because this method has no quoting
		// switch. <$TEXT_1LINE> below still takes the raw first line.
		String text=se.getText().replace("\r", "").replace('\n', ' ').replace("\"", "\\\"");
		message=message.replace("<$TEXT>", getURLEncoded(text));
		message=message.replace("<$SMSG_TEXT>", getURLEncoded(text));
		
		String firstLine=se.getText();
		int firstNL=firstLine.indexOf('\n');
		if(firstNL!=-1)
			firstLine=firstLine.substring(0, firstNL);
		
		message=message.replace("<$TEXT_1LINE>", getURLEncoded(firstLine));
		
		if(text.length()>255)
				text=text.substring(0, 255);
		
		message=message.replace("<$TEXT_255>", getURLEncoded(text));
		
		if(text.length()>80)
				text=text.substring(0, 80);
				
		message=message.replace("<$TEXT_80>", getURLEncoded(text));
		
		if(text.length()>40)
				text=text.substring(0, 40);
				
		message=message.replace("<$TEXT_40>", getURLEncoded(text));
		
		message=message.replace("<$BOOM_SERVER>", getURLEncoded(ServerEngine.getInstance().getServerProps().getHostname()));
		message=message.replace("<$BOOM_SERVER_IP>", getURLEncoded(ServerEngine.getInstance().getServerProps().getIP()));
		
        // Needs both an SEventFwd and a remaining "<$"; other event types leave attribute tokens
        // in the output as written.
        if(se instanceof SEventFwd && message.contains("<$")){
			SEventFwd sef=(SEventFwd)se;

			final String ca1 = sef.getCA1();
			message = message.replace("<$CA1>", getURLEncoded(ca1));
			message = replaceCAbyNameURLEncoded(message, ca1);
		
			final String ca2 = sef.getCA2();
			message = message.replace("<$CA2>", getURLEncoded(ca2));
			message = replaceCAbyNameURLEncoded(message, ca2);

			final String ca3 = sef.getCA3();
			message = message.replace("<$CA3>", getURLEncoded(ca3));
			message = replaceCAbyNameURLEncoded(message, ca3);

			final String ca4 = sef.getCA4();
			message = message.replace("<$CA4>", getURLEncoded(ca4));
			message = replaceCAbyNameURLEncoded(message, ca4);
		
			final String ca5 = sef.getCA5();
			message = message.replace("<$CA5>", getURLEncoded(ca5));
			message = replaceCAbyNameURLEncoded(message, ca5);
			
			final String ca6 = sef.getCA6();
			message = message.replace("<$CA6>", getURLEncoded(ca6));
			message = replaceCAbyNameURLEncoded(message, ca6);
			
			final String ca7 = sef.getCA7();
			message = message.replace("<$CA7>", getURLEncoded(ca7));
			message = replaceCAbyNameURLEncoded(message, ca7);		
			
			final String ca8 = sef.getCA8();
			message = message.replace("<$CA8>", getURLEncoded(ca8));
			message = replaceCAbyNameURLEncoded(message, ca8);		
			
			final String ca9 = sef.getCA9();
			message = message.replace("<$CA9>", getURLEncoded(ca9));
			message = replaceCAbyNameURLEncoded(message, ca9);		
			
			final String ca10 = sef.getCA10();
			message = message.replace("<$CA10>", getURLEncoded(ca10));
			message = replaceCAbyNameURLEncoded(message, ca10);		
			
			final String ca11 = sef.getCA11();
			message = message.replace("<$CA11>", getURLEncoded(ca11));
			message = replaceCAbyNameURLEncoded(message, ca11);		
			
			final String ca12 = sef.getCA12();
			message = message.replace("<$CA12>", getURLEncoded(ca12));
			message = replaceCAbyNameURLEncoded(message, ca12);						
			
			final String ca13 = sef.getCA13();
			message = message.replace("<$CA13>", getURLEncoded(ca13));
			message = replaceCAbyNameURLEncoded(message, ca13);					
			
			final String ca14 = sef.getCA14();
			message = message.replace("<$CA14>", getURLEncoded(ca14));
			message = replaceCAbyNameURLEncoded(message, ca14);			
			
			final String ca15 = sef.getCA15();
			message = message.replace("<$CA15>", getURLEncoded(ca15));
			message = replaceCAbyNameURLEncoded(message, ca15);
			
			if(message.indexOf("<$CA_CSV>")!=-1){
				StringBuilder sb=new StringBuilder();
					addCA(ca1, ", ", sb);
					addCA(ca2, ", ", sb);
					addCA(ca3, ", ", sb);
					addCA(ca4, ", ", sb);
					addCA(ca5, ", ", sb);
					addCA(ca6, ", ", sb);
					addCA(ca7, ", ", sb);
					addCA(ca8, ", ", sb);
					addCA(ca9, ", ", sb);
					addCA(ca10, ", ", sb);					
					addCA(ca11, ", ", sb);					
					addCA(ca12, ", ", sb);					
					addCA(ca13, ", ", sb);					
					addCA(ca14, ", ", sb);					
					addCA(ca15, ", ", sb);

				message=message.replace("<$CA_CSV>", getURLEncoded(sb.toString()));
			}
			
		    if(message.indexOf("<$CA_NL>")!=-1){
		        StringBuilder sb=new StringBuilder();
		        	addCA(ca1, "\n", sb);
		        	addCA(ca2, "\n", sb);
		        	addCA(ca3, "\n", sb);
		        	addCA(ca4, "\n", sb);
		        	addCA(ca5, "\n", sb);
		        	addCA(ca6, "\n", sb);
		        	addCA(ca7, "\n", sb);
		        	addCA(ca8, "\n", sb);
		        	addCA(ca9, "\n", sb);
		        	addCA(ca10, "\n", sb);					
		 			addCA(ca11, "\n", sb);					
		 			addCA(ca12, "\n", sb);					
		 			addCA(ca13, "\n", sb);					
		 			addCA(ca14, "\n", sb);					
		 			addCA(ca15, "\n", sb);
		        
		        	message=message.replace("<$CA_NL>", getURLEncoded(sb.toString()));
		        }
        }
        
        // Only attachments defined by the message template itself are read
        List<String> attachments = findAttachments(message);
        attachments.retainAll(templateAttachments);
        double totalFileSize = 0;
        StringBuilder attachmentContent = new StringBuilder();        
        for(String attachment : attachments) {
			String fileName = attachment.replace("<$AttachmentInBody(", "").replace(")>", "");
			File file = new File(fileName);
			// Check if the file exists
			if (!file.exists()) {
				// Check if the attachment contains a filename map
				if(!fileName.contains("="))
				{
					attachmentContent.append("File does not exist : " +fileName).append("\r\n");
					RTLogger.print(3, "File does not exist : " +fileName);
					continue;
				}
				fileName = fileName.split("=")[1];
				file = new File(fileName);
				if (!file.exists()) {
					attachmentContent.append("File does not exist : " +fileName).append("\r\n");
					RTLogger.print(3, "File does not exist : " +fileName);
					continue;
				}
			}

			long bytes = file.length();
			double fileSize = bytes / 1024.0;
			totalFileSize += fileSize;

			// Current files size exceeds 2 MB limit. 
			if(totalFileSize > 2048)
			{
				attachmentContent.append("Attachments size can not exceed 2Mb, File contents until 2Mb is added.").append("\r\n");
				RTLogger.print(3, "File size can not exceed 2Mb");
				break;
			}

			try {
				attachmentContent.append(new String(Files.readAllBytes(Paths.get(fileName)), StandardCharsets.UTF_8))
						.append("\r\n");
			} catch (IOException e) {
				attachmentContent.append("Error while reading file : " + fileName).append("\r\n");
				RTLogger.print(3, "Error while reading file", e);
			}
        }
        
		// Substitute the first match with the list of attachment contents and the rest with empty string
        for(int i = 0; i < attachments.size(); i++) {
            	// The combined file text is URL-encoded as one value before it replaces the first
            	// tag.
            	if(i==0)
                    message = message.replace(attachments.get(i), getURLEncoded(attachmentContent.toString()));
            	else
            		message = message.replace(attachments.get(i), "");
            }       
		return message;		
	}
	
	/**
	 * The greedy (.*) and the '>' after it make each match run to the last '>' on its line. Since
	 * the pattern has one capture group, the inner loop only adds group(0), the whole tag.
	 */
	private static List<String> findAttachments(String message) {
        Pattern p = Pattern.compile("<\\$AttachmentInBody(.*)>");
        Matcher m = p.matcher(message);
        List<String> attachments = new ArrayList<String>();
        while(m.find()) {
            for (int i=0; i<m.groupCount(); i++) {
                attachments.add(m.group(i));
            }
        }
        return attachments;
	}

	/**
	 * Delegates the name-based attribute substitution to SupportedVariablesS, which prepareString
	 * uses in quoted mode as well.
	 */
	private static String replaceCAbyName(String message, String ca1){
        return SupportedVariablesS.replaceCAbyName(message, ca1);
	}

	/**
	 * Treats the attribute as "name=value", split at the first '=', and fills "<$name>" with the
	 * encoded value. For example, "region=eu west" fills "<$region>" with the URL-encoded form of
	 * "eu west".
	 */
	private static String replaceCAbyNameURLEncoded(String message, String ca1){
		// A null attribute makes indexOf throw, and this catch then returns the message unchanged;
		// an attribute without '=' is also left unused.
		try{
			int eq=ca1.indexOf('=');
			if(eq!=-1){
				String name=ca1.substring(0,eq);
				String value=ca1.substring(eq+1);                                
				message=message.replace("<$"+name+">", getURLEncoded(value));
			}
		}catch(Throwable e){ }
		return message;
	}
	
	/**
	 * Escapes backslashes and double quotes without adding surrounding quotes. For example, a"b\
	 * becomes a\"b\\, and null becomes the four letters null.
	 */
	public static String prepareQuotes(String in){
		if(in==null)
			return("null");
		StringBuffer sb=new StringBuffer();
		for(int i=0; i<in.length(); i++){
			if(in.charAt(i)=='\\' || in.charAt(i)=='"')
					sb.append('\\');
			sb.append(in.charAt(i));
		}
		return(sb.toString());
	}

	/**
	 * When quotedOneLine is false the input comes back unchanged, null included. Otherwise it is
	 * wrapped in double quotes with backslashes and quotes escaped, so say "hi" becomes "say
	 * \"hi\"" and null becomes "null" with the quotes.
	 */
	public static String getQuoted(String in, boolean quotedOneLine) {
		if(!quotedOneLine)				
				return(in);
		
		StringBuilder sb=new StringBuilder("\"");
		if(in!=null){
			for(int i=0; i<in.length(); i++){
				if(in.charAt(i)=='\\' || in.charAt(i)=='"')
						sb.append('\\');
				sb.append(in.charAt(i));
			}
		}
		else
			sb.append("null");
		
		sb.append("\"");
		
		return(sb.toString());
	}
	
	/**
	 * Encodes with Jetty's UrlEncoded using UTF-8 for every caller in this class.
	 */
	public static String getURLEncoded(String in){
		return UrlEncoded.encodeString(in, Charset.forName("UTF-8"));
	}
}
