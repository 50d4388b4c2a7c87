/*
 * Turns one line of key=value tokens into a Message, or into null when it lacks an application or
 * text. Tokens come from processQuoted, and each token's prefix before '=' selects a field, with
 * short aliases such as t, a, o, g, s and n. Unrecognised keys become options. A quoted text value
 * split over several tokens is rejoined with single spaces. A malformed token is logged and
 * skipped without ending the parse.
 */
package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.shared.Severity;
import com.britevio.shared.utils.StrUtils;

public class MsgParser
{
	public static final String MAX_SUFFIX = "@MAX@";
	StrUtils m_SU = new StrUtils();
	
	public Message parseMesssage(String msgLine)
	{
		String[] tempParts = m_SU.processQuoted(msgLine);
		Message m = new Message();

		for ( int i = 0; i< tempParts.length; i++ )
		{
			try
			{
				if ( tempParts[i].startsWith("msg_text=") || tempParts[i].startsWith("msg_t=") || tempParts[i].startsWith("text=") || tempParts[i].startsWith("t=") )
				{//msg_text="multi word with spaces"
					if ( tempParts[i].startsWith("msg_text=\"") || tempParts[i].startsWith("msg_t=\"") || tempParts[i].startsWith("text=\"") || tempParts[i].startsWith("t=\"") ) // no need in trim, should be no spaces
					{
						// The token does not close its quote, or ends with an escaped quote, so
						// the following tokens are appended until one ends with an unescaped quote
						// or the tokens run out.
						if ( !tempParts[i].endsWith("\"") || tempParts[i].endsWith("\\\"") )
						{
							StringBuffer msg_text = new StringBuffer(); 
							msg_text.append(tempParts[i]);
							for ( i++; i < tempParts.length; i++ )
							{
								msg_text.append(' ').append(tempParts[i]);
								if ( tempParts[i].endsWith("\"") && !tempParts[i].endsWith("\\\"") )
									break;
							}
							// Only the text after the first '=' is kept, so the key is dropped
							// while any '=' inside the value survives.
							m.p5_msg_text = msg_text.substring(msg_text.indexOf("=")+1);
						}
						else //1 word enquoted
							m.p5_msg_text = tempParts[i].substring(tempParts[i].indexOf('=')+1);
					}
					else //1 word not enquoted
						m.p5_msg_text = tempParts[i].substring(tempParts[i].indexOf('=')+1);
					
					m.p5_msg_text = m_SU.removeQuotes(m.p5_msg_text);
					// Long text is cut to 2042 characters plus the five-character suffix, 2047 in
					// total, which stays under the 2048 limit.
					if ( m.p5_msg_text.length() > 2048 )
						m.p5_msg_text = m.p5_msg_text.substring(0,2042) + MAX_SUFFIX;
				}
				else if ( tempParts[i].startsWith("a=") || tempParts[i].startsWith("application=") )
				{
					m.p2_application = m_SU.removeQuotes(tempParts[i].substring(tempParts[i].indexOf('=')+1)); 
					// Application, object, group and node values are each capped at 255
					// characters.
					if ( m.p2_application.length() > 255 )
						m.p2_application = m.p2_application.substring(0,255);
				}
				else if ( tempParts[i].startsWith("o=") ||tempParts[i].startsWith("object=") )
				{
					m.p3_object = m_SU.removeQuotes(tempParts[i].substring(tempParts[i].indexOf('=')+1));
					if ( m.p3_object.length() > 255 )
						m.p3_object = m.p3_object.substring(0,255);
				}
				else if ( tempParts[i].startsWith("msg_grp=") || tempParts[i].startsWith("mg=") || tempParts[i].startsWith("g=") || tempParts[i].startsWith("group=") )
				{
					m.p7_msg_grp = m_SU.removeQuotes(tempParts[i].substring(tempParts[i].indexOf('=')+1));
					if ( m.p7_msg_grp.length() > 255 )
						m.p7_msg_grp = m.p7_msg_grp.substring(0,255);
				}
				else if ( tempParts[i].startsWith("s=") ||tempParts[i].startsWith("sev=") ||tempParts[i].startsWith("severity=") )
				{
					m.p4_severity = Severity.getSeverity(m_SU.removeQuotes(tempParts[i].substring(tempParts[i].indexOf('=')+1))); 
				}
				else if ( tempParts[i].startsWith("node=") || tempParts[i].startsWith("n=") ||tempParts[i].startsWith("h=") ||tempParts[i].startsWith("host=") )
				{
					m.p10_node = m_SU.removeQuotes(tempParts[i].substring(tempParts[i].indexOf('=')+1));
					if ( m.p10_node.length() > 255 )
						m.p10_node = m.p10_node.substring(0,255);
				}
				else if ( tempParts[i].equalsIgnoreCase("-option") )
				{
					// -option consumes the next token as key=value. If it is the last token, or
					// has no '=', the exception is caught and logged.
					i++;
					int indexOfEQ = tempParts[i].indexOf('=');
					String key = tempParts[i].substring(0,indexOfEQ);
					String optionValue = tempParts[i].substring(indexOfEQ+1);
					m.putOptions(key, m_SU.removeQuotes(optionValue));
				}
				else
				{
					//TODO store bad format parts
					String key = tempParts[i].substring(0,tempParts[i].indexOf('='));
					String optionValue = m_SU.removeQuotes(tempParts[i].substring(tempParts[i].indexOf('=')+1));
					m.putOptions(key, optionValue);
				}							
			}
			catch (RuntimeException e)
			{
				RTLogger.print(3, "message has wrong format");
			}
		}

		// Application is mandatory; a missing object becomes empty, so later matching gets a
		// non-null string.
		if ( m.p2_application == null || m.p2_application.length()==0 )
		{
			m = null;
			RTLogger.print(3,"Invalid message. No application.");
		}
		else if ( m.p3_object == null ) 
			m.p3_object = "";
		
		// Text is mandatory too; the null check on m skips this test once the application check
		// has already failed.
		if ( m != null && ( m.p5_msg_text == null || m.p5_msg_text.length()==0 ) )
		{
			m = null;
			
			RTLogger.print(3,"Invalid message. No msg_text.");
		}
		return m;
	}
}
