/*
 * Builds one event filter from a column name, a pattern and a comparison mode, and decides for
 * each forwarded event whether it passes. The constructor maps the column name to a numeric column
 * id, splits the pattern on | into alternatives, and turns each into a quoted regular expression
 * with one of three builders (plain text, custom attribute value, node group path). It then
 * compiles them into m_filter, or for BIGGER and LESS parses a threshold into m_doubleVal. select
 * dispatches on m_columnInt to node group lookups, the service dashboard, custom attribute checks
 * or checkAttribute. toString gives the text that equals and hashCode compare, and the static
 * getSQLWhere builds a SQL condition for a few named columns.
 */
package com.britevio.server.services;

import com.britevio.server.AgentCard;
import com.britevio.server.NodeGroupRepository;
import com.britevio.server.ServerEngine;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.Severity;
import com.britevio.shared.utils.EventStorageUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Filter an Event List
 */
public class EventFilter
{
  //modus:
  public static final int START_WITH=1;
  public static final int ENDS_WITH=2;
  public static final int CONTAINS=3;
  public static final int EXACTLY=4;
  public static final int BIGGER=5; //time or number
  public static final int LESS=6;   //time or number


  public static final String COL_CA_NAME="CA name";
  public static final String COL_CA_VALUE="CA value";
  public static final String COL_NODE_GROUP="Node group";
  public static final String COL_NODE_GROUP_EXT="Node group [Hosts]";
  public static final int COL_CA_NAME_INT=100;
  public static final int COL_CA_VALUE_INT=101;
  public static final int COL_NODE_GROUP_INT=102;
  public static final String COL_SERVICEDASHBOARD="ServiceD";
  public static final int COL_SERVICEDASHBOARD_INT=103;

/**
 * Displays the events from all hosts belonging to a nodegroup.
 */
  public static final int COL_NODE_GROUP_EXT_INT=104;


  /**
   * Column name as given, pattern after normalization and comparison mode; toString, equals and
   * the BIGGER/LESS branches all read these after construction.
   */
  public String m_column=null;
  public int m_columnInt=-1;
  public String m_pattern=null;
  /**
   * Compiled alternatives of the pattern; select always uses matches(), so each alternative must
   * cover the whole text.
   */
  Pattern m_filter=null;
  public int m_mode=0;
  public boolean m_caseSensitive=true; // case sensitive comparison?
  public boolean m_isNOT=false; //Negation
  /**
   * Threshold for BIGGER and LESS: epoch milliseconds for time columns, otherwise the parsed
   * number.
   */
  public double m_doubleVal=0D;

  public int m_filtered=0;
  public boolean m_isLocked=false;
  /**
   * Minimum type A and type K values an event must have; most branches of select and its helpers
   * check both.
   */
  public int m_Availability=0;
  public int m_KPIs=0;
  // Filters might be set to active or non active
  public boolean m_isActive=true;
  private String m_label=null;

  public static final String COL_TIME_PLUSDUPLICATE="TimePlusDuplicates";
  public static final String OWNED_ME="Me";
  public static final String OWNED_ME_NOBODY="Me+Nobody";
  public static final String OWNED_NOBODY="Nobody";
  public static final String OWNED_OTHER="Other";
  public ServiceDashBoard m_serviceDashboard=null;


  protected EventFilter() {};

  /**
   * Create a Filter concerning a Service Dashboard.
   * This will include all the tokens if the filter is selected -
   * column = ServiceD, mode= - does not matter.
   * You might also negate the result NOT.
   * @param sdb Select the Service Dashboard token
   * @see #m_isNOT 
   */
  public EventFilter(ServiceDashBoard sdb)
  {
    // Pattern holds the dashboard id so that toString, and with it equals, tells dashboard filters
    // apart; m_mode stays 0.
    m_serviceDashboard=sdb;
    m_columnInt=COL_SERVICEDASHBOARD_INT;
    m_column=COL_SERVICEDASHBOARD;
    m_label="Service: "+sdb.getName();
    m_pattern=sdb.getID();
  }
  /**
   * Creates a new filter object.
   *
   * @param label is a human readable description, might be "" or null.
   * @param columnName the columnName for which the filter applies, e.g. "Object"
   * @param pattern the pattern to apply, alternatives are separated by |
   * @param caseSensitive Case sensitive comparison?
   * @param mode The comparison mode, eg. EventFilter.CONTAINS
   * @param isLocked If locked the filter can't be changed by the user, only the admin might lift the lock
   * @throws RuntimeException
   */
  public EventFilter(String label,String columnName,String pattern,boolean caseSensitive,int mode,boolean isLocked, int typeA, int typeK)
  {
    // Example: label " Disk " is stored as "Disk"; a null label becomes "".
    if(label==null)
      m_label="";
    else
      m_label=label.trim();
    m_Availability=typeA;
    m_KPIs=typeK;
    m_isLocked=isLocked;

    m_caseSensitive=caseSensitive;
    // Match-all default, kept as the compiled pattern when the column is unknown.
    String patternToCompile=".*";
    try
    {
      m_column=columnName;
       // ServiceD special --> filter with application tokens
       if(m_column.equals(COL_SERVICEDASHBOARD))
         m_columnInt=COL_SERVICEDASHBOARD_INT;
       else
       if(m_column.equals(COL_CA_NAME))
         m_columnInt=COL_CA_NAME_INT;
       else
       if(m_column.equals(COL_CA_VALUE))
         m_columnInt=COL_CA_VALUE_INT;
       else
       if(m_column.equals(COL_NODE_GROUP))
       {
         m_columnInt=COL_NODE_GROUP_INT;
         // Node group paths are compared without the "/root/_Groups/" prefix, e.g.
         // "/root/_Groups/Linux/" becomes "Linux/".
         pattern=pattern.replace("/root/_Groups/","");
       }else
       if(m_column.equals(COL_NODE_GROUP_EXT))
       {
         m_columnInt=COL_NODE_GROUP_EXT_INT;
         pattern=pattern.replace("/root/_Groups/","");
       }
       else
       if(m_column.equals(COL_TIME_PLUSDUPLICATE))
          m_columnInt=EventStorageUtils.getColumnID("Time");
       else
       {
         m_columnInt=EventStorageUtils.getColumnID(columnName);

         // severity column: normalize the pattern via the severity number
         if(m_columnInt==0)
         {
           try{
             int sev=Severity.getSeverity(pattern);
             pattern=Severity.getSeverity(sev);
           }catch(Throwable ee){}
         }
       }
       // With column id -1 the constructor stops early, leaving m_mode at 0 and m_pattern null,
       // and select then checks only the type A and type K thresholds.
       if(m_columnInt==-1) // ok, select all rows
       {
         m_filter=Pattern.compile(patternToCompile,Pattern.MULTILINE|Pattern.DOTALL);
         return;
       }
       
       m_mode=mode;
       m_pattern=pattern;
       if(m_columnInt==COL_NODE_GROUP_INT || m_columnInt==COL_NODE_GROUP_EXT_INT)
       {
         if(pattern.indexOf('|')==-1)
           patternToCompile=getPatternToCompileNodeGroup(pattern,mode);
         else
         {
           patternToCompile="";
           // Each alternative is built separately and joined with |. Example: "Linux|Win" in mode
           // EXACTLY gives "(?:\QLinux\E/?)(|/)|(?:\QWin\E/?)(|/)".
           String[]spl=pattern.split("\\Q|\\E");
           for(int i=0;i<spl.length;i++)
           {
             patternToCompile+=getPatternToCompileNodeGroup(spl[i],mode);
             if(i<spl.length-1)
               patternToCompile+="|";
           }
         }
       }else
       {
         if(pattern.indexOf('|')==-1)
         {
           if(m_columnInt==EventFilter.COL_CA_VALUE_INT)
             patternToCompile=getPatternToCompileCAValue(pattern,mode);
           else
             patternToCompile=getPatternToCompile(pattern,mode);
         }
         else
         {
           patternToCompile="";
           // Example: column "Object", pattern "db|web", mode CONTAINS gives
           // "(?:.*\Qdb\E.*)|(?:.*\Qweb\E.*)".
           String[]spl=pattern.split("\\Q|\\E");
           for(int i=0;i<spl.length;i++)
           {
             if(m_columnInt==EventFilter.COL_CA_VALUE_INT)
               patternToCompile+=getPatternToCompileCAValue(spl[i],mode);
             else
               patternToCompile+=getPatternToCompile(spl[i],mode);
             if(i<spl.length-1)
               patternToCompile+="|";
           }
         }
       }
       // MULTILINE lets ^ and $ match at line ends inside the text, and DOTALL lets .* cross line
       // breaks, so multi-line texts still match as a whole.
       if(caseSensitive)
         m_filter=Pattern.compile(patternToCompile,Pattern.MULTILINE|Pattern.DOTALL);
       else
         m_filter=Pattern.compile(patternToCompile,Pattern.CASE_INSENSITIVE|Pattern.MULTILINE|Pattern.DOTALL);
    }catch(Throwable e){
      // Any failure here, such as a bad date, a non-numeric threshold or a null column name,
      // reaches the caller as a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns the regex for one alternative; for BIGGER and LESS it instead stores the threshold in
   * m_doubleVal and returns ".*". Pattern.quote makes every character of the alternative literal.
   */
  private String getPatternToCompile(String pattern,int mode) throws ParseException
  {
    String patternToCompile=".*";
    switch(mode)
    {
      case START_WITH:  //STARTS WITH
        // ^ = start here
        // (?: ...) = grouping the Text (pattern)
        // \\Q \\E mask special characters
        // END
        patternToCompile="(?:^"+Pattern.quote(pattern)+".*)"; break;
      case ENDS_WITH: // ENDS WITH
        // $ = end here
        patternToCompile="(?:.*"+Pattern.quote(pattern)+"$)"; break;
      case CONTAINS: //CONTAINS
        patternToCompile="(?:.*"+Pattern.quote(pattern)+".*)"; break;
      case EXACTLY: //EXACTLY
        patternToCompile="(?:"+Pattern.quote(pattern)+")"; break;
      case BIGGER: //NUMBER or >
      case LESS: //NUMBER or <
      {
        // Time thresholds must be written as "yyyy-MM-dd HH:mm:ss:SSS" and become milliseconds so
        // they compare with the event times in checkAttribute.
        if( m_column.equals("Time")
            || m_column.equals("SrvTime")
          || m_column.equals(COL_TIME_PLUSDUPLICATE) )
        {
          SimpleDateFormat sdfMilliSec=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
          Date date=sdfMilliSec.parse(pattern);
          m_doubleVal=date.getTime();
        }
        else
          m_doubleVal=Double.parseDouble(pattern);
        break;
      }
    }

    return patternToCompile;
  }
  /**
   * Custom attributes are matched as stored text "name=value", so every regex first skips the name
   * up to the first '='. Example: START_WITH "ok" gives "(?:[^=]*=\Qok\E.*)", which matches
   * "State=ok1" but not "ok=State". BIGGER and LESS are not handled here and stay ".*".
   */
  private String getPatternToCompileCAValue(String pattern, int mode) throws ParseException
  {
    String patternToCompile=".*";
    switch(mode)
    {
      case START_WITH:  //STARTS WITH
        // ^ = start here
        // (?: ...) = grouping the Text (pattern)
        // \\Q \\E mask special characters
        // END
        patternToCompile="(?:[^=]*="+Pattern.quote(pattern)+".*)"; break;
      case ENDS_WITH: // ENDS WITH
        // $ = end here
        patternToCompile="(?:[^=\r\n]*=.*"+Pattern.quote(pattern)+"$)"; break;
      case CONTAINS: //CONTAINS
        patternToCompile="(?:[^=]*=.*"+Pattern.quote(pattern)+".*)"; break;
      case EXACTLY: //EXACTLY
        patternToCompile="(?:[^=]*="+Pattern.quote(pattern)+"$)"; break;
    }
    return patternToCompile;
  }

  /**
   * Regexes for node group paths; a path matches its group, and a trailing slash on the pattern
   * widens it to subgroups.
   */
  private String getPatternToCompileNodeGroup(String pattern, int mode) throws ParseException
  {
    String patternToCompile=".*";
    switch(mode)
    {
      case START_WITH:  //STARTS WITH
        // ^ = start here
        // (?: ...) = grouping the Text (pattern)
        // \\Q \\E mask special characters
        // END

        // trailing / : match the group itself or its subgroups
        if(pattern.endsWith("/"))
        {
          // Example: "Linux/" gives "^(?:\QLinux\E)(|/.*)", matching "Linux" and "Linux/Web" but
          // not "LinuxOld".
          pattern=pattern.substring(0,pattern.length()-1);
          patternToCompile="^(?:"+Pattern.quote(pattern)+")(|/.*)"; break;
        }
        
        patternToCompile="^(?:"+Pattern.quote(pattern)+").*"; break;
      case ENDS_WITH: // ENDS WITH
        // $ = end here
        patternToCompile=".*(?:"+Pattern.quote(pattern)+"/?)$"; break;
      case CONTAINS: //CONTAINS
        patternToCompile=".*(?:"+Pattern.quote(pattern)+").*"; break;
      case EXACTLY: //EXACTLY
        patternToCompile="(?:"+Pattern.quote(pattern)+"/?)(|/)"; break;
    }

    return patternToCompile;
  }
  
  /**
   * Returns true when the event passes this filter; an inactive filter lets every event through.
   */
  public boolean select(SEventFwd e)
  {
    if(!m_isActive)
      return true;
    if(m_columnInt==-1) // we select all
    {
      // Example: with m_Availability 1 and m_KPIs 0, an event with type A 0 passes only when
      // m_isNOT is set.
      if(m_isNOT)
        // nobody has selected it
        return e.getTypeA()<m_Availability || e.getTypeK()<m_KPIs;
      else
        // one of them has selected it
        return e.getTypeA()>=m_Availability && e.getTypeK()>=m_KPIs;
    }
    
    switch(m_columnInt)
    {
      // Column id 31 never selects any event.
      case 31:
      { 
        return false;
      }
      case COL_CA_NAME_INT:
      case COL_CA_VALUE_INT:
        return checkCANameOrValue(e);
      case COL_NODE_GROUP_INT:
      {
        String agentID=e.getT1();
        if(agentID!=null)
        {
          // The event passes if any node group path of its agent (T1) matches; neither m_isNOT nor
          // the type thresholds take part in this branch.
          List<String>nodeGroup=NodeGroupRepository.getInstance().getNodeGroupPathes(agentID);
          for(String path:nodeGroup)
          {
            if(m_filter.matcher(path).matches())
              return true; // node is member of path
          }
        }
        return false;
      }
      case COL_SERVICEDASHBOARD_INT:
      {
        if(m_serviceDashboard ==null)
          return false;
        // The dashboard is updated with this single event before membership is tested, so each
        // select call has side effects on the dashboard.
        m_serviceDashboard.processActiveOrClosed(Arrays.asList(e));
        return m_serviceDashboard.contains(e);
      }
      case COL_NODE_GROUP_EXT_INT:
      {
        // Collects the event's own agent id plus the ids of external hosts registered for its
        // node, without duplicates; the event passes if any of their group paths matches.
        Collection<String> agentIDs=new HashSet<String>();
        if(e.getT1()!=null && e.getT1().length()>0) // and directly
          agentIDs.add(e.getT1());
        for(AgentCard acExt:ServerEngine.getInstance().getAgentRepository().getExternalHosts(e.getNode()))
          agentIDs.add(acExt.getAgentID());
        
        for(String id:agentIDs)
        {
          List<String>nodeGroup=NodeGroupRepository.getInstance().getNodeGroupPathes(id);
          for(String path:nodeGroup)
          {
            if(m_filter.matcher(path).matches())
              return true;
          }
        }
        return false;
      }
      default:
        return checkAttribute(e);
    }
  }

  private boolean checkAttribute(SEventFwd e)
  {    
    // Modes 5 and 6 (BIGGER, LESS) compare numbers against m_doubleVal instead of using the regex.
    if(m_mode>=BIGGER)
    {
      if(m_column.equals(COL_TIME_PLUSDUPLICATE))
      {
        boolean isMatch;
        try{
          // Passes if the first time, the last time or a positive TFA value is on the requested
          // side. Example: threshold 1000, first time 500, time 1500, mode BIGGER gives a match.
          double d1=e.getFirstTime();
          double d2=e.getTime();
          double d3=-1;
          if(e instanceof SEventFwd)
            d3=e.getTFA();
          isMatch=true;
          if(m_mode==BIGGER)
          {
            isMatch=d1>m_doubleVal || d2>m_doubleVal;
            if(d3>0)
              isMatch=isMatch || d3>m_doubleVal;
          }
          else
          if(m_mode==LESS)
          {
            isMatch=d1<m_doubleVal || d2<m_doubleVal;
            if(d3>0)
              isMatch=isMatch || d3<m_doubleVal;
          }
          if(!m_isNOT)
            return isMatch;
          return !isMatch;
        } catch(Throwable ee)
        {
          // If any value cannot be read, the event is kept, whatever m_isNOT says.
          return true;
        }        
      }else
      {
        boolean isMatch;
        try{
          double d=0;
          if( m_column.equals("Time") )
            d=e.getTime();
          else
          if( m_column.equals("SrvTime") )
            d=e.getSTime();
          else
          {
            // Other columns must hold numeric text; text that does not parse keeps the event, even
            // with NOT.
            String text=EventStorageUtils.getText(e,m_columnInt);
            d=Double.parseDouble(text);
          }
          isMatch=true;
          if(m_mode==BIGGER)
            isMatch=d>m_doubleVal;
          else
          if(m_mode==LESS)
            isMatch=d<m_doubleVal;
          if(!m_isNOT)
            return isMatch;
          return !isMatch;
        } catch(NumberFormatException ee)
        {
          return true;
        }
      }
    }
    // Text comparison: the whole column text must match, and the type thresholds apply both with
    // and without NOT.
    String text=EventStorageUtils.getText(e,m_columnInt);
    Matcher m=m_filter.matcher(text);
    if(m_isNOT)
      // nobody has selected it
      return !m.matches()
        && e.getTypeA()>=m_Availability
        && e.getTypeK()>=m_KPIs;
    else
      // one of them has selected it
      return m.matches()
        && e.getTypeA()>=m_Availability
        && e.getTypeK()>=m_KPIs;
  }
  
  /**
   * Only SEventFwd carries custom attributes; other events pass unless the filter is negated.
   */
  private boolean checkCANameOrValue(SEvent e)
  {
    if (e instanceof SEventFwd)
    {
      SEventFwd sef=(SEventFwd)e;
      if(m_columnInt==EventFilter.COL_CA_NAME_INT)
      {
        boolean res=false;
        for(Iterator it=sef.m_CustomAttributes.keySet().iterator();it.hasNext();)
        {
          String key=(String)it.next();
          // Only entries whose key starts with "CA" are custom attributes; the value holds
          // "name=value", and entries without '=' are skipped.
          if(!key.startsWith("CA"))
            continue;
          // custom attributes are stored as name=value
          String name=sef.m_CustomAttributes.get(key);
          int EQ=name.indexOf('=');
          if(EQ==-1)
            continue;
          // Only the name before the first '=' is tested, e.g. "Owner" from "Owner=ops".
          String spl=name.substring(0,EQ); 
          Matcher m=m_filter.matcher(spl);
          if(m.matches())
          {
            res=true;
            break;
          }
        }
        // NOT inverts the attribute match, but the type thresholds still apply afterwards.
        if(m_isNOT)
          res=!res;
        return res
            && e.getTypeA()>=m_Availability
            && e.getTypeK()>=m_KPIs;
      }
      else
      { //m_columnInt==EventFilter.COL_CA_VALUE_INT)
        
        boolean res=false;
        for(Iterator it=sef.m_CustomAttributes.entrySet().iterator();it.hasNext();)
        {
          Map.Entry en=(Map.Entry)it.next();
	      if(!((String)en.getKey()).startsWith("CA"))
            continue;
	        
            Matcher m;
            // The whole "name=value" text is matched, which is why the CA value regexes begin with
            // [^=]*=.
            m=m_filter.matcher((String)en.getValue());

            if(m.matches())
	        {
	          res=true;
	          break;
	        }
        }
        if(m_isNOT)
          res=!res;
        return res
            && e.getTypeA()>=m_Availability
            && e.getTypeK()>=m_KPIs;
      }
    }
    else
      return !m_isNOT; //SEventAgent does not have CA
  }

  public void setLabel(String label)
  {
    this.m_label=label;
    if(m_label==null)
      m_label="";
  }
  public String getLabel()
  {
    if(m_label==null)
      m_label="";
    return m_label;
  }

  /**
   * Falls back to the textual form when no label is set.
   */
  public String getLabelOrName()
  {
    if(m_label==null)
      m_label="";
    if(m_label.length()==0)
      return toString();
    return m_label;
  }
  /**
   * Builds e.g. "Object NOT CONTAINS db +case sensitive"; label, active flag and threshold value
   * are not part of it.
   */
  public String toString()
  {
    if(m_column==null || m_column.length()==0)
      return "";
    StringBuffer res=new StringBuffer();
    res.append(m_column);

    if(m_isNOT)
      res.append(" NOT");
    switch(m_mode)
    {
      case START_WITH: res.append(" STARTS WITH "); break;
      case ENDS_WITH: res.append(" ENDS WITH "); break;
      case CONTAINS: res.append(" CONTAINS "); break;
      case EXACTLY: res.append(" == "); break;
      case BIGGER: res.append(" > "); break;
      case LESS: res.append(" < "); break;
        
    }
    res.append(m_pattern);
    if(m_Availability>0)
      res.append(" +Availabilty");
    if(m_KPIs>0)
      res.append(" +KPI");
    if(m_caseSensitive)
      res.append(" +case sensitive");
    return res.toString();
  }

  public boolean equals(Object obj)
  {
    // Equality is textual: filters with the same column, mode, pattern and flags are equal even
    // when their labels differ.
    if(obj instanceof EventFilter)
      return toString().equals(""+obj);
    else
      return false;
  }

  public int hashCode()
  {
    return toString().hashCode();
  }

  /**
   * Maps the filter column names that getSQLWhere supports to their database columns.
   */
  static Map<String,String> m_dbnames=new HashMap<>();
  static
  {
    m_dbnames.put("Application","EVENTS_A.APPLICATION");
    m_dbnames.put("Group","EVENTS_A.MSGGRP");
    m_dbnames.put("Object","EVENTS_A.OBJECT");
    m_dbnames.put("Host","EVENTS_A.NODE");
    m_dbnames.put("Agent","EVENTS_A.AGENTNODE");
    m_dbnames.put("Text","EVENTS_A.MSGTEXT");
  }
  /**
   * Builds a sql WHERE condition for the given column, mode and value.
   */
  public static String getSQLWhere(String colName, int mode, String value)
  {
    StringBuffer sb=new StringBuffer();
    String dbname=m_dbnames.get(colName);
    // Unmapped columns, and modes other than the four text modes, give an empty condition.
    if(dbname==null)
      return "";
    if(value!=null)
      value=value.replace("'","''"); // escape quotes inside the SQL literal
    switch(mode)
    {
      case START_WITH:
        sb.append(dbname).append(" LIKE '").append(value).append("%'");
        break;
      case ENDS_WITH:
        sb.append(dbname).append(" LIKE '%").append(value).append("'");
        break;
      case CONTAINS:
        sb.append(dbname).append(" LIKE '%").append(value).append("%'");
        break;
      case EXACTLY:
        sb.append(dbname).append(" = '").append(value).append("'");
        break;
    }
    return sb.toString();
  }

}
