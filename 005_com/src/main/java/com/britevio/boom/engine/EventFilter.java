/*
 * Decides which event rows stay visible in a JFace table for one column and match mode, and counts
 * the hidden rows by severity. The constructor maps the column name to a table column position or
 * to a special code for custom attributes and node groups. It then turns the pattern, split on '|'
 * into alternatives, into one compiled regex, or for BIGGER and LESS into a numeric threshold in
 * m_doubleVal. filter resets the counters, refreshes the host set for node-group filters and calls
 * select for each element, which sends the event to the owner, custom-attribute, node-group or
 * plain-column check. getSQLWhere separately builds a database condition for a few named columns.
 */
package com.britevio.boom.engine;

import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class EventFilter extends ViewerFilter
{
	/**
	 * Removed from node-group patterns in the constructor, so "/root/_Groups/Linux" is compiled as
	 * "Linux".
	 */
	public static final String      NG_ROOT                 = "/root/_Groups/";
	/**
	 * Match modes kept in m_mode. checkAttribute tests m_mode >= BIGGER, so BIGGER and LESS must
	 * stay the two highest values.
	 */
	public static final int START_WITH  = 0x01;
	public static final int ENDS_WITH   = 0x02;
	public static final int CONTAINS    = 0x03;
	public static final int EXACTLY     = 0x04;
	public static final int BIGGER      = 0x05;
	public static final int LESS        = 0x06;
	public static final String  COL_CA_NAME             = "CA name";
	public static final String  COL_CA_VALUE            = "CA value";
	public static final String  COL_NODE_GROUP          = "Node group";
	public static final String  COL_NODE_GROUP_EXT      = "Node group [Hosts]";
	/**
	 * Values of m_columnInt for columns that are not plain table columns; select switches on them
	 * before falling back to checkAttribute.
	 */
	public static final int COL_CA_NAME_INT         = 100;
	public static final int COL_CA_VALUE_INT        = 101;
	public static final int COL_NODE_GROUP_INT      = 102;
	public static final int COL_NODE_GROUP_EXT_INT  = 103;

    public String                       m_column            = null;
    /**
     * -1 means no column; select then filters only on the availability and KPI thresholds.
     */
    public int                          m_columnInt         = -1;
    public String                       m_pattern           = null;
    /**
     * Applied with matches(), so the whole text must fit, not just a part of it.
     */
    Pattern                     m_filter            = null;
    /**
     * Host names and IPs of agents whose related node groups match m_filter; select lets an event
     * through at once if its node is in this set.
     */
    Set<String>                 m_virtualAgents     =  new HashSet<>(1);
    public int                          m_mode              = 0;
    public boolean                      m_caseSensitive     = true;
    public boolean                      m_isNOT             = false;
    /**
     * Threshold for BIGGER and LESS; for the time columns it holds epoch milliseconds parsed from
     * the pattern.
     */
    public double                       m_doubleVal         = 0;
    public TableViewer                  m_tv                = null;
    /**
     * Rows hidden by the last filter call; cleanCounters resets it and the per-severity counters
     * below at the start of every call.
     */
    public int                          m_filtered          = 0;
    public int                          m_inactiveUnknown   = 0;
    public int                          m_inactiveNormal    = 0;
    public int                          m_inactiveWarning   = 0;
    public int                          m_inactiveMinor     = 0;
    public int                          m_inactiveMajor     = 0;
    public int                          m_inactiveCritical  = 0;
    public boolean                      m_isLocked          = false;
    /**
     * Minimum event types: the availability-only, plain text and custom attribute checks require
     * getTypeA() >= m_Availability and getTypeK() >= m_KPIs.
     */
    public int                          m_Availability      = 0;
    public int                          m_KPIs              = 0;
    /**
     * When false, select and filter pass every element through unchanged.
     */
    public boolean						m_isActive			= true;
    private String                      m_label             = null;

    /**
     * Pseudo column that checks first time, time and, for forwarded events, getTFA against the
     * threshold; the constructor gives it the Time column position.
     */
    public static final String          COL_TIME_PLUSDUPLICATE = "TimePlusDuplicates";
    /**
     * Owner keywords, compared with m_pattern without regard to case in the owner branch of
     * select.
     */
    public static final String			OWNED_ME				= "Me";
    public static final String			OWNED_ME_NOBODY			= "Me+Nobody";
    public static final String			OWNED_NOBODY			= "Nobody";
    public static final String			OWNED_OTHER				= "Other";

    /**
     * Leaves m_columnInt at -1, so select checks only the type thresholds and never touches the
     * null m_filter.
     */
    protected EventFilter(){}
	
    /**
     * Calls the other constructor and then sets the NOT flag.
     * @param label It may be null!!. Administrator defined name of the filter.
     * @param column
     * @param pattern
     * @param caseSensitive
     * @param mode
     * @param tv
     * @param isLocked
     * @param typeA
     * @param typeK
     * @param isNOT
     */
    public EventFilter(String label, String column, String pattern, boolean caseSensitive, int mode, TableViewer tv, boolean isLocked, int typeA, int typeK, boolean isNOT)
    {
        // The delegated constructor does not read m_isNOT, so setting it afterwards is enough; it
        // only affects select and the string forms.
        this(label, column, pattern, caseSensitive, mode, tv, isLocked, typeA, typeK);
        m_isNOT = isNOT;
    }
    /**
     * Compiles the pattern for the given column. Throws a RuntimeException if the pattern
     * cannot be compiled or parsed.
     * @see java.util.regex.Pattern
     * @param label
     * @param column
     * @param pattern
     * @param caseSensitive
     * @param mode
     * @param tv
     * @param isLocked
     * @param typeA
     * @param typeK
     */
    public EventFilter(String label, String column, String pattern, boolean caseSensitive, int mode, TableViewer tv, boolean isLocked, int typeA, int typeK)
    {
        // A null label is stored as an empty string so getLabelOrName can fall back to the
        // generated description.
        if (label == null) m_label = "";
        else m_label = label.trim();

        m_Availability = typeA;
        m_KPIs = typeK;
        m_isLocked = isLocked;
        m_tv = tv;
        m_caseSensitive = caseSensitive;
        try
        {
            // A null column fails at equals with a NullPointerException, which the catch below
            // wraps in a RuntimeException.
            m_column = column;
            if (m_column.equals(COL_CA_NAME)) 
            {
            	m_columnInt = COL_CA_NAME_INT; 
            }
            else if (m_column.equals(COL_CA_VALUE))
            {
            	m_columnInt = COL_CA_VALUE_INT;
            }
            else if (m_column.equals(COL_NODE_GROUP))
            {
            	m_columnInt = COL_NODE_GROUP_INT;
                // replace removes every occurrence of the root prefix, not just a leading one; a
                // null pattern fails here and is wrapped.
                pattern = pattern.replace(NG_ROOT, "");
            }
            else if (m_column.equals(COL_NODE_GROUP_EXT))
            {
            	m_columnInt = COL_NODE_GROUP_EXT_INT;
                pattern = pattern.replace(NG_ROOT, "");
            }
            else if (m_column.equals(COL_TIME_PLUSDUPLICATE))
            {
            	// Using the Time position keeps m_columnInt off -1; checkAttribute then tells this
            	// pseudo column apart by m_column.
            	m_columnInt = EventStorageUtils.getColumnPosition("Time"); 
            }
            else
            {
            	m_columnInt = EventStorageUtils.getColumnPosition(column);
            }

            // In this branch m_mode and m_pattern are left unset, and the thresholds alone decide
            // in select.
            if (m_columnInt == -1) // It is the case when user filters by only by Availability or by both Availbility and KPI
            {
                // With DOTALL, ".*" matches any text, including text that spans lines.
                m_filter = Pattern.compile(".*",
                    Pattern.MULTILINE |
                    Pattern.DOTALL);
            }
            else 
            {
                String patternToCompile = ".*";
                m_mode = mode;
                m_pattern = pattern;

                if (m_columnInt == COL_NODE_GROUP_INT || m_columnInt == COL_NODE_GROUP_EXT_INT) 
                {
                    // Each alternative is converted on its own and the parts are joined with '|'
                    // into one alternation; "Linux|Win" in EXACTLY mode gives
                    // "(?:\QLinux\E/?)(|/)|(?:\QWin\E/?)(|/)".
                    if (pattern.indexOf('|') != -1)
                    {
                        patternToCompile = "";
                        // String.split drops trailing empty strings, so "a|" yields the single
                        // alternative "a".
                        String spl[] = pattern.split("\\Q|\\E");
                        for (int i = 0; i < spl.length; i++)
                        {
                            patternToCompile += getPatternToCompileNodeGroup(spl[i], mode);
                            if (i < spl.length - 1) patternToCompile += '|';
                        }
                    }
                    else
                    {
                        patternToCompile = getPatternToCompileNodeGroup(pattern, mode);                            
                    }
                }
                else 
                {
                    // For BIGGER and LESS each alternative is parsed in turn, so m_doubleVal ends
                    // up holding the last part's value while the regex becomes ".*|.*".
                    if (pattern.indexOf('|') != -1)
                    {
                        patternToCompile = "";
                        String spl[] = pattern.split("\\Q|\\E");
                        for (int i = 0; i < spl.length; i++)
                        {
                            if (m_columnInt == COL_CA_VALUE_INT)
                            {
                                patternToCompile += getPatternToCompileCAValue(spl[i], mode);
                            }
                            else
                            {
                                patternToCompile += getPatternToCompile(spl[i], mode);
                            }

                            if (i < spl.length - 1) patternToCompile += '|';
                        }
                    }
                    else
                    {
                    	if (m_columnInt == COL_CA_VALUE_INT)
                            patternToCompile = getPatternToCompileCAValue(pattern, mode);
                        else
                            patternToCompile = getPatternToCompile(pattern, mode);
                    }
                }

                // The case flag only affects regex matching; the numeric comparisons ignore it.
                if(caseSensitive)
                {
                    m_filter = Pattern.compile(patternToCompile, Pattern.MULTILINE | Pattern.DOTALL);
                }
                else
                {
                    m_filter = Pattern.compile(patternToCompile, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
                }

                // Must run after m_filter is compiled, because collecting the hosts matches node
                // group paths against it.
                if (m_columnInt == COL_NODE_GROUP_INT || m_columnInt == COL_NODE_GROUP_EXT_INT) 
                {
                    collectRelatedExternalHosts();
                }
            }
        }
        catch (Throwable e)
        {
            /* 
             * This may throw in the following situations:
             * java.util.regex.PatternSyntaxException - If the expression's syntax is invalid
             */

            //In case of error we should re-throw
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds m_virtualAgents from every agent card in the repository. For the extended
     * node-group column every agent is checked; for the plain one only external agents are. An
     * agent whose related node group path matches m_filter adds all its host names and IPs, and
     * the labelled continue moves on to the next agent after its first matching path.
     */
    private void collectRelatedExternalHosts()
    {
        // Cleared first so hosts from an earlier pass do not remain; filter calls this method
        // again on every pass.
        m_virtualAgents.clear(); 
        Repository repo = Repository.getInstance();
        Collection<AgentCard> col = repo.getAgentCards();
        Iterator<AgentCard> it =col.iterator();       
        
        AgentCard ac = null;
        check: while(it.hasNext())
        {               
            ac = it.next();
            if (COL_NODE_GROUP_EXT_INT == m_columnInt || ac.isExternal())
            {
                List<String> nodeGroups = ac.getRelatedNodeGroupsList();
                for (String path : nodeGroups)
                {
                    if (m_filter.matcher(path).matches())
                    {
                        m_virtualAgents.addAll(AbstractAgentCard.getAllHostnames(ac));
                        m_virtualAgents.addAll(AbstractAgentCard.getAllIPs(ac));                           
                        continue check;
                    }
                }
            }
        }
    }

    /**
     * Builds the regular expression for a plain column. For BIGGER and LESS the
     * compared value is stored in m_doubleVal instead.
     * @param pattern
     * @param mode
     * @return
     * @throws ParseException
     */
    private String getPatternToCompile(String pattern, int mode) throws ParseException
    {
        // Unknown modes fall through and keep ".*", which matches any text.
        String patternToCompile = ".*";

        switch (mode)
        {
            case START_WITH:
                // Pattern.quote makes the user text literal, so a dot matches only a dot; "err"
                // gives "(?:^\Qerr\E.*)", which matches "error 5". The (?:...) wrapper keeps each
                // piece whole when joined with '|'.
                patternToCompile = "(?:^" + Pattern.quote(pattern) + ".*)";                 
                break;
            case ENDS_WITH:
                patternToCompile = "(?:.*" + Pattern.quote(pattern) + "$)";                                  
                break;
            case CONTAINS:
                patternToCompile = "(?:.*" + Pattern.quote(pattern) + ".*)";                 
                break;
            case EXACTLY:
                patternToCompile = "(?:" + Pattern.quote(pattern) + ")";                                                    
                break;
            case BIGGER:
            // These modes leave the regex at ".*"; the comparison happens in checkAttribute
            // against m_doubleVal.
            case LESS:
            	if (m_column.equals("Time") || 
            		m_column.equals("SrvTime") ||
            		m_column.equals(COL_TIME_PLUSDUPLICATE))
            	{
            		// Time columns are parsed with BMUI.m_sdf_milliSec into epoch milliseconds; a
            		// ParseException here, or a NumberFormatException below, reaches the
            		// constructor and is rethrown as a RuntimeException.
            		Date date = BMUI.m_sdf_milliSec.parse(pattern);
            		m_doubleVal = date.getTime();
            	}
            	else
            	{
                    m_doubleVal = Double.parseDouble(pattern);
            	}
            	break;
        }
        return patternToCompile;
    }
    
    /**
     * Builds the regular expression for the value part of a "name=value" custom attribute.
     * @param pattern
     * @param mode
     * @return
     * @throws ParseException
     */
    private String getPatternToCompileCAValue(String pattern, int mode) throws ParseException
    {
        String patternToCompile = ".*";

        switch (mode)
        {
            case START_WITH:
                // Custom attributes are matched as whole "name=value" strings, so [^=]*= skips the
                // name up to the first '='; "on" matches "state=online".
                patternToCompile = "(?:[^=]*=" + Pattern.quote(pattern) + ".*)";                 
                break;
            case ENDS_WITH:
                // The name part excludes line breaks; with MULTILINE, $ can also match at a line
                // end inside the value.
                patternToCompile = "(?:[^=\r\n]*=.*" + Pattern.quote(pattern) + "$)";                                  
                break;
            case CONTAINS:
                patternToCompile = "(?:[^=]*=.*" + Pattern.quote(pattern) + ".*)";                 
                break;
            case EXACTLY:
                // "on" gives "(?:[^=]*=\Qon\E$)", which matches "state=on" but not "state=online".
                patternToCompile = "(?:[^=]*=" + Pattern.quote(pattern) + "$)";                                                    
                break;
            case BIGGER:
            // checkAttribute is never reached for custom attribute columns, so these modes leave
            // ".*" and any attribute matches.
            case LESS:
                break;
        }
        return patternToCompile;
    }

    /**
     * Builds the regular expression for a node group path.
     * @param pattern
     * @param mode
     * @return
     * @throws ParseException
     */
    private String getPatternToCompileNodeGroup(String pattern, int mode) throws ParseException
    {
        String patternToCompile = ".*";

        switch (mode)
        {
            case START_WITH:
                // With a trailing slash, "Linux/" becomes "^(?:\QLinux\E)(|/.*)": it matches
                // "Linux" and "Linux/Web" but not "LinuxOld", which the variant without the slash
                // would match.
                if (pattern.endsWith("/"))
                {
                    pattern = pattern.substring(0, pattern.length()-1);
                    patternToCompile = "^(?:" + Pattern.quote(pattern) + ")(|/.*)";                                                                  
                }
                else
                {
                    patternToCompile = "^(?:" + Pattern.quote(pattern) + ").*";                                                                  
                }
                break;
            case ENDS_WITH:
                // Allows one trailing '/' after the searched ending.
                patternToCompile = ".*(?:" + Pattern.quote(pattern) + "/?)$";                                                  
                break;
            case CONTAINS:
                patternToCompile = ".*(?:" + Pattern.quote(pattern) + ").*";                                                                  
                break;
            case EXACTLY:
                // "Linux" matches both "Linux" and "Linux/".
                patternToCompile = "(?:" + Pattern.quote(pattern) + "/?)" + "(|/)";                    
                break;
            case BIGGER:
            case LESS:
                break;
        }
        return patternToCompile;
    }

    /**
     * Returns whether the event passes this filter. Elements that are not events always pass.
     */
    @Override
    public boolean select(Viewer viewer, Object parentElement, Object element)
    {
    	if(!m_isActive)
    		return true;
    	
		if (element instanceof SEvent) 
		{
			SEvent e = (SEvent) element;

			// With NOT the event passes if either type is below its threshold, which is exactly
			// the negation of the normal test.
			if (m_columnInt == -1) 
			{
				if (m_isNOT)
				{
					return e.getTypeA() < m_Availability || e.getTypeK() < m_KPIs;
				}
				else
				{
					if (e.getTypeA() >= m_Availability && e.getTypeK() >= m_KPIs)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			} 
			else 
			{
				switch (m_columnInt) 
				{
				// In this branch neither m_isNOT nor the type thresholds are applied, and only
				// forwarded events can pass.
				case 31: // owner column
				{
					if (e instanceof SEventFwd)
					{
						SEventFwd sef = (SEventFwd) e;
						String owned = sef.getT5();
						if(owned == null)
							owned = "";
						// The owner text starts with the user name and a newline; adding '\n' to
						// the prefix keeps "bob" from matching "bobby".
						String ownerPrefix = Repository.m_user + '\n';
						
						if(OWNED_ME.equalsIgnoreCase(m_pattern))
						{
							return owned.startsWith(ownerPrefix);
						}
						else if(OWNED_ME_NOBODY.equalsIgnoreCase(m_pattern))
						{
							if(owned.length() == 0 || owned.startsWith(ownerPrefix))
								return true;
							return false;
						}
						else if (OWNED_NOBODY.equalsIgnoreCase(m_pattern))
						{
							if(owned.length() == 0)
								return true;
							return false;
						}
						else if(OWNED_OTHER.equalsIgnoreCase(m_pattern))
						{
							if(owned.length() != 0 && !owned.startsWith(ownerPrefix)) 
								return true;
							return false;
						}
						else if (m_pattern != null)
						{
							// Any other pattern is taken as a user name, compared without regard
							// to case; "Bob" matches owner text "bob\n...".
							if(owned.length() != 0 && owned.toLowerCase().startsWith(m_pattern.toLowerCase() + '\n')) 
								return true;
							return false;							
						}
					}
					return false;
				}
				case EventFilter.COL_CA_NAME_INT:
				case EventFilter.COL_CA_VALUE_INT:
					return checkCANameOrValue(e);
				case EventFilter.COL_NODE_GROUP_INT:
				case EventFilter.COL_NODE_GROUP_EXT_INT:
				{
					// An event whose node is a collected host name or IP counts as a match before
					// any further check.
					if (m_virtualAgents.contains(e.getNode()))
						return !m_isNOT;

					// Otherwise the agent found by getT1 is tested on its related node groups;
					// events that are not forwarded, or whose agent is unknown, return false
					// whatever m_isNOT says.
					if (e instanceof SEventFwd)
					{
                        String agentID = ((SEventFwd)e).getT1();
                        if (agentID != null)
						{
							AgentCard ac = Repository.getInstance().getAgentCard(agentID);
							if (ac != null)
							{
								boolean doesMatch = false; 
								List<String> nodeGroups = ac.getRelatedNodeGroupsList();
								for (String path : nodeGroups)
								{
									doesMatch = m_filter.matcher(path).matches();
									if (doesMatch)
										break;
								}
								return m_isNOT ? !doesMatch : doesMatch;
							}
						}
					}
					return false;
				}
				default:
					// Every other column goes to the plain-column check.
					return checkAttribute(e);
				}
			}
		} 
		return true;
	}

    /**
     * Used by select.
     * @param e
     * @return
     */
    private boolean checkAttribute(SEvent e)
    {
        // Only BIGGER and LESS reach this branch, because they are the two highest modes.
        if (m_mode >= BIGGER)
        {
            if (m_column.equals(COL_TIME_PLUSDUPLICATE))
            {
            	try
            	{
                    // The event matches if its first time, its time, or a positive TFA lies beyond
                    // the threshold; for BIGGER with threshold T, first time below T and time
                    // above T, it matches.
                    double d1 = e.getFirstTime();
                    double d2 = e.getTime();
                    double d3 = -1;
                    if (e instanceof SEventFwd) d3 = ((SEventFwd)e).getTFA();
                    boolean isMatch = true;
                    
                    if (m_mode == BIGGER)
                    {
                        isMatch = d1 > m_doubleVal || d2 > m_doubleVal;
                        if (d3 > 0) isMatch = isMatch || d3 > m_doubleVal; 
                    }
                    else if (m_mode == LESS)
                    {
                        isMatch = d1 < m_doubleVal || d2 < m_doubleVal;
                        if (d3 > 0) isMatch = isMatch || d3 < m_doubleVal;
                    }
                    if (m_isNOT)
                    {
                    	return !isMatch;
                    }
                    else
                    {
                    	return isMatch;
                    }
            	}
            	catch (Throwable x)
            	{
                    // Any failure while reading the times lets the event through.
                    return true;
            	}
            } // condition for TimePlusDuplicates colunn
            else
            {
            	try
            	{
            		double d = 0;
            		if (m_column.equals("Time"))
            		{
            			d = e.getTime();
            		}
            		else if (m_column.equals("SrvTime"))
            		{
            			d = e.getSTime();
            		}
            		else //other numeric columns
            		{
            			// Other numeric columns are read as text; text that is not a number makes
            			// the event pass through the catch below.
            			String text = EventStorageUtils.getText(e, m_columnInt);
                        d = Double.parseDouble(text);
            		}
                    boolean isMatch = true;
                    // The type thresholds are not applied to numeric comparisons.
                    if (m_mode == BIGGER) isMatch = d > m_doubleVal;
                    else if (m_mode == LESS) isMatch = d < m_doubleVal;
                    if (m_isNOT) return !isMatch;
                    else return isMatch;
                }
                catch (NumberFormatException nfe)
                {
                	return true;
                }
            }
        }
        else
        {
            // For the text modes the regex must match the whole cell text and both type thresholds
            // must hold; NOT inverts only the regex result, the thresholds still apply.
            String text = EventStorageUtils.getText(e, m_columnInt);
            Matcher m = m_filter.matcher(text);

            if (m_isNOT)
            {
                if (!m.matches() && e.getTypeA() >= m_Availability && e.getTypeK() >= m_KPIs)
                {
                	return true;
                }
                else
                {
                	return false;
                }
            }
            else
            {
                if (m.matches() && e.getTypeA() >= m_Availability && e.getTypeK() >= m_KPIs)
                {
                	return true;
                }
                else
                {
                	return false;
                }
            }
        }
    }

    /**
     * Do not call outside select!
     * @param e
     * @return
     */
    private boolean checkCANameOrValue(SEvent e) 
    {
        // Only attributes whose key starts with "CA" are checked. NOT inverts the match result,
        // and the type thresholds are required afterwards either way. Events that are not
        // forwarded pass unless NOT is set.
        if (e instanceof SEventFwd)
        {
        	SEventFwd sef = (SEventFwd) e;
            if (m_columnInt == COL_CA_NAME_INT) 
            {
                boolean res = false;

                for(String key: sef.m_CustomAttributes.keySet())
                {
                	if(!key.startsWith("CA"))
                		continue;
                    String name = sef.m_CustomAttributes.get(key);
                    // Only the name before the first '=' is matched; entries without '=' are
                    // skipped.
                    int EQ = name.indexOf('=');  
                    if (EQ == -1) continue;
                    String spl = name.substring(0, EQ);
                    Matcher m = m_filter.matcher(spl);
                    if (m.matches())
                    {
                        res = true;
                        break;
                    }
                }

                if(m_isNOT) res = !res;
                if (res && e.getTypeA() >= m_Availability && e.getTypeK() >= m_KPIs)
                {
                	return true;
                }
                else
                {
                	return false;
                }
            }
            else //column is CA value
            { 
                boolean res = false;

                for (Map.Entry<String, String> en : sef.m_CustomAttributes.entrySet())
                {
                	if(!en.getKey().startsWith("CA"))
                		continue;
                    // The whole "name=value" string is matched, which is why value patterns begin
                    // with [^=]*=.
                    Matcher m = m_filter.matcher(en.getValue());
                    if (m.matches())
                    {
                        res = true;
                        break;
                    }
                }

                if(m_isNOT) res = !res;
                if (res && e.getTypeA() >= m_Availability && e.getTypeK() >= m_KPIs)
                {
                	return true;
                }
                else
                {
                	return false;
                }
            }
        }
        else
        {
        	return !m_isNOT;            
        }
    }

    /**
     * Unlike the constructor, this does not trim the label.
     */
    public void setLabel(String label)
    {
        m_label = label;
        if (m_label == null) m_label = "";
    }
    public String getLabel()
    {
        if (m_label == null)
        {
            m_label = ""; //we never return null;
        }
        return m_label;
    }

    /**
     * An empty label falls back to the generated description of the filter.
     */
    public String getLabelOrName()
    {
        if (m_label != null && m_label.length() > 0)
        {
             return m_label;
        }
        else
        {
             return toStringWithColumnLabel();
        }
    }

    /**
     * Same layout as toString, but shows the column's browser label instead of its internal name,
     * for display only.
     */
    private String toStringWithColumnLabel()
    {
        if (m_column != null && m_column.length() != 0)
        {
            StringBuffer res = new StringBuffer();

            String  colLabel        = Repository.getInstance().getBrowserLabelManager().getLabel(m_column);
            
            res.append(colLabel);
            if (m_isNOT) res.append(" NOT");
            switch (m_mode)
            {
                case START_WITH:
                    res.append(" STARTS WITH ");
                    break;
                case ENDS_WITH:
                    res.append(" ENDS WITH ");
                    break;
                case CONTAINS:
                    res.append(" CONTAINS ");
                    break; 
                case EXACTLY:
                    res.append(" == ");
                    break;
                case BIGGER:
                    res.append(" > ");
                    break;
                case LESS:
                    res.append(" < ");
                    break;
            }

            res.append(m_pattern);
            if(m_Availability > 0) res.append(" +Availabilty");
            if(m_KPIs > 0) res.append(" +KPI");
            if(m_caseSensitive) res.append(" +case sensitive");
            return res.toString();

        }
        else
        {
            return "";
        }
    }
    
    /**
     * Uses the column name rather than its label; equals and hashCode rely on it.
     */
    @Override
    public String toString()
    {
        // "Host" with EXACTLY and pattern "srv1", case-sensitive, gives "Host == srv1 +case
        // sensitive". Label, table viewer and the exact threshold values are left out, so filters
        // differing only there count as equal.
        if (m_column != null && m_column.length() != 0)
        {
            StringBuffer res = new StringBuffer();
            res.append(m_column);
            if (m_isNOT) res.append(" NOT");
            switch (m_mode)
            {
                case START_WITH:
                    res.append(" STARTS WITH ");
                    break;
                case ENDS_WITH:
                    res.append(" ENDS WITH ");
                    break;
                case CONTAINS:
                    res.append(" CONTAINS ");
                    break; 
                case EXACTLY:
                    res.append(" == ");
                    break;
                case BIGGER:
                    res.append(" > ");
                    break;
                case LESS:
                    res.append(" < ");
                    break;
            }

            res.append(m_pattern);
            if(m_Availability > 0) res.append(" +Availabilty");
            if(m_KPIs > 0) res.append(" +KPI");
            if(m_caseSensitive) res.append(" +case sensitive");
            return res.toString();

        }
        else
        {
            return "";
        }
    }

    @Override
    public Object[] filter(Viewer viewer, Object parent, Object[] elements) 
    {
        // Counters are reset before the active check, so an inactive filter reports nothing
        // hidden.
        cleanCounters();
        if(!m_isActive) return elements;
		// Hosts are collected again on each pass so changes to the repository's agent cards take
		// effect.
		if (m_columnInt == COL_NODE_GROUP_INT || m_columnInt == COL_NODE_GROUP_EXT_INT)
		{
			collectRelatedExternalHosts();
		}
        int size = elements.length;
        List<Object> out = new ArrayList<Object>(size);
        for (int i = 0; i < size; i++) 
        {
            Object element = elements[i];
            if (select(viewer, parent, element))
            {
                out.add(element);
            }
            else
            {
            	countInvisible(element);
            }
        }
        // For example, 10 elements in and 7 kept gives 3.
        m_filtered = elements.length - out.size();
        return out.toArray();
    }


    /**
     * The cast holds because select passes every element that is not an SEvent, so only events are
     * hidden and counted here.
     */
    private void countInvisible(Object element)
    {
        int sev = ((SEvent)element).getSeverityInt();
        // Negative severities count from the top: -1 becomes 5 (critical) and -6 becomes 0; values
        // still outside 0 to 5 are not counted.
        if (sev < 0) sev = 6 + sev;
        switch (sev)
        {
            case 0:
                m_inactiveUnknown++;
                break;
            case 1:
                m_inactiveNormal++;
                break;
            case 2:
                m_inactiveWarning++;
                break;
            case 3:
                m_inactiveMinor++;
                break;
            case 4:
                m_inactiveMajor++;
                break;
            case 5:
                m_inactiveCritical++;
                break;
        }
    }
    private void cleanCounters()
    {
        m_inactiveUnknown = 0;
        m_inactiveNormal = 0;
        m_inactiveWarning = 0;
        m_inactiveMinor = 0;
        m_inactiveMajor = 0;
        m_inactiveCritical = 0;
        m_filtered = 0;

    }

	/**
	 * The tree-path variant uses the path's last segment as the parent and otherwise works like
	 * the flat version.
	 */
	public Object[] filter(Viewer viewer, TreePath parentPath, Object[] elements) 
    {
		return filter(viewer, parentPath.getLastSegment(), elements);
	}

    @Override
    public boolean equals(Object obj)
    {
        // we would have equality betwen filters which match all but part of their labels are different! Beware!
        if (obj instanceof EventFilter)
        {
            // obj + "" calls obj.toString(), so equality is equality of the string forms.
            return (this.toString().equals(obj + ""));
        }
        else
        {
            return false;
        }
    }
    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }

    /**
     * Only these six columns get an SQL condition from getSQLWhere.
     */
    static Map<String, String> m_dbnames = new HashMap<String, String>();
    static
    {
        m_dbnames.put("Application",  "EVENTS_A.APPLICATION");
        m_dbnames.put("Group",    "EVENTS_A.MSGGRP");
        m_dbnames.put("Object",   "EVENTS_A.OBJECT");
        m_dbnames.put("Host", "EVENTS_A.NODE");
        m_dbnames.put("Agent", "EVENTS_A.AGENTNODE");
        m_dbnames.put("Text", "EVENTS_A.MSGTEXT");
    }
    /**
     * Builds an SQL condition for the given column. Columns without a database name
     * (e.g. SrvTime) yield an empty string.
     * @param colName
     * @param mode
     * @param value
     * @return
     */
    public static String getSQLWhere(String colName, int mode, String value)
    {
        StringBuffer sb = new StringBuffer();
        String dbname = m_dbnames.get(colName);
        if (dbname == null)
        {
            return "";
        }
        // quotes are doubled so the value stays inside the SQL string literal
        String escaped = value == null ? null : value.replace("'", "''");
        // BIGGER, LESS and unknown modes append nothing, so they also yield an empty string.
        // ("Host", START_WITH, "srv") gives "EVENTS_A.NODE LIKE 'srv%'".
        switch (mode)
        {
            case START_WITH:
                sb.append(dbname).append(" LIKE \'").append(escaped).append("%\'");
                break;
            case ENDS_WITH:
                sb.append(dbname).append(" LIKE \'%").append(escaped).append("\'");
                break;
            case CONTAINS:
                sb.append(dbname).append(" LIKE \'%").append(escaped).append("%\'");
                break; 
            case EXACTLY:
                sb.append(dbname).append(" = \'").append(escaped).append("\'");
                break; 
        }
        return sb.toString();
    }
}
