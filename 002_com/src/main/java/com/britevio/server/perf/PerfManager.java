/*
 * Builds the HTML pages of a performance browser and renders PNG time-series charts from the perf
 * database tables, reached through the shared DB handle m_db. Table metadata from getPerfTables
 * maps each table to its DDFField columns. VARCHAR columns act as keys that name chart series, and
 * the other columns, apart from _TIME and BOOMAGENTID, are plotted values. The static keyFields
 * cache links the two halves: the form builders fill it with each table's key columns, and
 * getChart reads it to choose series and filter columns, first calling getClassesHTML to fill it
 * when a table is missing. Every SQL statement is written in two dialects, with double-quoted
 * identifiers when m_isOraclePERF is set and backticks otherwise, and literal values pass through
 * escapeSqlValue.
 */
package com.britevio.server.perf;

import com.britevio.log.RTLogger;
import com.britevio.sa.perf.DDFField;
import com.britevio.server.ServerEngine;
import com.britevio.server.db.DB;
import com.britevio.shared.utils.HashMapArray;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * All state is static, so every instance shares m_db and the keyFields cache, and pages built for
 * one request change what later charts see.
 */
public class PerfManager
{
    /**
     * Name of the timestamp column, holding epoch milliseconds: getChart reads it from each row
     * with Long.parseLong, and the form builders leave it out of both the key and the value lists.
     */
    public static final String TIME = "_TIME";

    public static final String URL_START = "<a href=\"/perf?";

    public static final String EQ = "=";

    /**
     * Query parameter names. The one-click links build class, field and interval from these
     * constants, while the form inputs named class, field, from, to and excludes are written as
     * literals that have to keep matching them.
     */
    public static final String INTERVAL = "interval";

    public static final String FROM = "from";

    public static final String TO = "to";

    public static final String FIELD = "field";

    public static final String CLASS = "class";

    public static final String EXCLUDES = "excludes";

    /**
     * Per table name, the names of its key (VARCHAR) columns. appendKeyFieldSelection adds a name
     * only when it is absent, getClassHTML_v2 replaces a table's list wholesale, and getChart
     * reads it to pick series columns and to decide which filters reach the WHERE clause. Being
     * static and mutable, it persists across requests.
     */
    public static HashMapArray<String, String> keyFields = new HashMapArray<String, String>(); // <tableName,
                                                                                              // keyFields>

    static DB m_db = ServerEngine.getInstance().getDB();

    /**
     * Column holding the agent id. It is left out of key lists and forms, it is the WHERE column
     * in getAgentKeyValues, and fixBoomAgentIDColumn copies the old AGENTID column into it.
     */
    public static final String AGENTID = "BOOMAGENTID";

    /**
     * Interval picker built once in the static block below. Each option value is a span in
     * milliseconds matching its label, e.g. 1 hour = 60 * 60 * 1000 = 3600000 and 30 days = 30 *
     * 86400000 = 2592000000, which exceeds the int range and so needs the L suffix.
     */
    static StringBuffer intervalSB = new StringBuffer();

    static {
        // prepare one time only
        intervalSB.append("<select name=interval>").append("<option value=" + 3600000L + "> 1 hour </option>")
                .append("<option value=" + 28800000L + "> 8 hour </option>")
                .append("<option value=" + 86400000L + "> 24 hour </option>")
                .append("<option value=" + 259200000L + "> 3 days </option>")
                .append("<option value=" + 604800000L + "> 7 days </option>")
                .append("<option value=" + 1209600000L + "> 14 days </option>")
                .append("<option value=" + 2592000000L + "> 30 days </option>").append("</select>");
    }

    /**
     * Returns the perf table names sorted alphabetically, or an empty list when the metadata holds
     * no tables.
     */
    public static Collection<String> getPerfClasses()
    {
        ArrayList<String> tables = new ArrayList<String>(0);
        HashMapArray<String, DDFField> hma = m_db.getPerfTables();
        if (hma.size() != 0)
        {
            tables = new ArrayList<String>(hma.keySet());
            Collections.sort(tables);
        }
        return tables;
    }

    /**
     * For every perf table, copies AGENTID into BOOMAGENTID and then drops AGENTID. The copy must
     * run before the drop or the values are lost. A failure on one table is logged and the
     * remaining tables are still processed.
     */
    public static void fixBoomAgentIDColumn()
    {
        // drop unused column AGENTID
        try
        {
            // The @ in both templates is a placeholder, replaced below by the table name quoted
            // for the active dialect, so the same text serves every table.
            final String sql_1 = "UPDATE " + ServerEngine.getInstance().getDB().getPerfDBname()
                    + ".@ SET BOOMAGENTID=AGENTID WHERE AGENTID IS NOT NULL";
            final String sql_2 = "ALTER TABLE " + ServerEngine.getInstance().getDB().getPerfDBname()
                    + ".@ DROP COLUMN AGENTID";
            for (String tableName : getPerfClasses())
            {
                String s1 = "";
                String s2 = "";
                // Oracle wraps the name in double quotes and the other dialect uses backticks; for
                // a table cpu the placeholder becomes "cpu" or `cpu`.
                if (m_db.m_isOraclePERF)
                {
                    s1 = sql_1.replace("@", "\"" + tableName + "\"");
                    s2 = sql_2.replace("@", "\"" + tableName + "\"");
                }
                else
                {
                    s1 = sql_1.replace("@", "`" + tableName + "`");
                    s2 = sql_2.replace("@", "`" + tableName + "`");
                }
                try
                {
                    // The UPDATE and the DROP share one try, so if the copy throws, the DROP is
                    // skipped and the AGENTID values stay in place.
                    m_db.executePerf2(s1);
                    m_db.executePerf2(s2);
                    RTLogger.print(3, "Perf table " + tableName + " dropped unused AGENTID column");
                }
                catch (Throwable e)
                {
                    RTLogger.print(3, "Perf table " + tableName + " AGENTID column not dropped.", e);
                }
            }
        }
        catch (Throwable e)
        {
            // Catches failures outside the per-table try, such as the calls that fetch the
            // database name or the table list; these end the whole migration.
            RTLogger.print(3, "PerfManager AGENTID column migration failed.", e);
        }
    }

    /**
     * Builds the index fragment: a heading and one link per table, sorted by name, each pointing
     * at /perf?class=<table>. An empty metadata map yields a bold notice instead of links.
     */
    public String getClassesListHTML()
    {
        HashMapArray<String, DDFField> hma = m_db.getPerfTables();
        StringBuffer sb = new StringBuffer();
        sb.append("<h3>").append("Performance Classes").append("</h3>").append('\n');
        sb.append("<p>");
        if (hma.size() != 0)
        {
            ArrayList<String> tables = new ArrayList<String>(hma.keySet());
            Collections.sort(tables);
            for (Iterator tableNames = tables.iterator(); tableNames.hasNext();)
            {
                String tableName = (String) tableNames.next();
                sb.append("&nbsp;&nbsp;&nbsp;<a href=\"/perf?class=").append(tableName).append("\">")
                        .append(tableName).append("</a><br>");
            }
        }
        else
        {
            sb.append("<b>Performance database is empty!</b>");
        }
        sb.append("</p>");
        return sb.toString();
    }

    /**
     * Builds the full page for one table: a checkbox per key column for leaving it out of the
     * chart, a script that adds the ticked choices to one-click links, and the query form from
     * getFormForTable_v2. On the way it resets this table's keyFields entry to the current key
     * columns, without BOOMAGENTID.
     */
    public String getClassHTML_v2(String separ, String tableName)
    {
        HashMapArray<String, DDFField> hma = m_db.getPerfTables();
        int count = 0;

        // preparing checkbox ids 'clN' for the key fields
        Map<String, String> kFields = new TreeMap<String, String>();
        List<DDFField> fields2 = hma.getArray(tableName);
        for (Iterator<DDFField> ddfs = fields2.iterator(); ddfs.hasNext();)
        {
            DDFField df = ddfs.next();
            if (df.getType().equals(DDFField.VARCHAR))
            {
                String varcharFieldName = df.getName();
                // The agent id column is skipped, so it is neither offered as an exclusion nor
                // stored as a key for chart series.
                if (varcharFieldName.equalsIgnoreCase(AGENTID))
                {
                    continue;
                }
                else
                {
                    // Ids sort as strings in the TreeMap, so with twelve key columns the order is
                    // cl0, cl1, cl10, cl11, cl2 … cl9. The checkboxes and the cached key list
                    // below follow that order rather than the column order.
                    kFields.put("cl" + count, varcharFieldName);
                    count++;
                }
            }
        }

        // Gets or creates this table's cached list, then clears and refills it so the names of
        // dropped columns do not linger. The list is changed in place; getChart copies it before
        // removing exclusions, so those removals never reach this cache.
        List<String> keyFieldsGlobalCache = keyFields.getArray(tableName);
        if (keyFieldsGlobalCache == null)
        {
            keyFields.add(tableName);
            keyFieldsGlobalCache = keyFields.getArray(tableName);
        }
        keyFieldsGlobalCache.clear();
        keyFieldsGlobalCache.addAll(kFields.values());

        StringBuffer sb = new StringBuffer(
                "<html><head><STYLE TYPE=\"text/css\"><!-- TD{font-family: Arial; font-size: 8pt;} --->"
                        + "</STYLE></head>");

        // generate javascript array for fields
        sb.append("<script language=\"JavaScript\">");
        // JavaScript array of the checkbox ids, in the same order as the checkboxes, which getURL
        // walks on each click.
        sb.append("var excl = new Array(");
        for (Iterator<String> itk = kFields.keySet().iterator(); itk.hasNext();)
        {
            String id = itk.next();
            sb.append('\'').append(id).append('\'');
            if (itk.hasNext()) sb.append(',');
        }
        sb.append(");");
        // getURL runs from a link's onclick. It starts from the link text passed in, appends
        // &excludes=<value> for each ticked checkbox, and stores the result as the anchor's href
        // before the browser follows it. E.g. "/perf?class=cpu&field=load&interval=3600000" with
        // the host box ticked becomes "...&interval=3600000&excludes=host".
        sb.append("function getURL(id, link){\n"
                + "	var linkFin = link;\n"
                + "	for(i=0;i<excl.length;i++){\n"
                + "		if(document.getElementById(excl[i]).checked == true){\n"
                + "			linkFin = linkFin + '&excludes=' + document.getElementById(excl[i]).value;\n"
                + "		}\n"
                + "	}\n"
                + "	document.getElementById(id).href = linkFin;\n"
                + "}");
        sb.append("</script>");

        sb.append("<body><small><br>Ignore Fields:<br>\n");
        sb.append("<form action=\"/perf\" method=\"GET\">").append('\n');

        // The checkbox name excludes matches the parameter getURL adds, so a form submit and a
        // one-click link send exclusions the same way.
        for (Iterator<Map.Entry<String, String>> itk = kFields.entrySet().iterator(); itk.hasNext();)
        {
            Map.Entry<String, String> en = itk.next();
            String id = en.getKey();
            String value = en.getValue();
            // tick
            sb.append("<input type=\"checkbox\" name=\"excludes\" id=\"").append(id).append("\" value=\"")
                    .append(value).append("\"").append("> ").append(value).append("<br>\n");
        }
        // The form fields go inside the form opened above. Unlike getFormForTable, the _v2 variant
        // writes no form tags of its own, so this method closes the form.
        getFormForTable_v2(separ, hma, sb, tableName);
        sb.append("</form>");
        sb.append("</small></body></html>");
        return sb.toString();
    }

    /**
     * Builds one complete form per table, sorted by name, and returns them joined. Besides the
     * HTML, it fills keyFields for every table and runs one DISTINCT query per key column, which
     * is why getChart can call it just to fill the cache.
     */
    public String getClassesHTML(String separ)
    {
        HashMapArray<String, DDFField> hma = m_db.getPerfTables();
        StringBuffer sb = new StringBuffer();
        {
            ArrayList<String> tables = new ArrayList<String>(hma.keySet());
            Collections.sort(tables);
            for (Iterator tableNames = tables.iterator(); tableNames.hasNext();)
            {
                String tableName = (String) tableNames.next();
                getFormForTable(separ, hma, sb, tableName);
            }
        }
        return sb.toString();
    }

    /**
     * Writes the query form body for one table into sb without form tags: key-column pickers, a
     * select of value columns, the from/to inputs, a submit button, and a table of one-click links
     * that go through getURL so that ticked exclusions are added.
     */
    private void getFormForTable_v2(String separ, HashMapArray<String, DDFField> hma, StringBuffer sb, String tableName)
    {
        // Makes sure the table has a cache entry before appendKeyFieldSelection checks for and
        // adds names in it.
        if (!keyFields.containsKey(tableName)) keyFields.add(tableName);

        sb.append("<h2>").append(tableName).append("</h2>").append('\n');
        sb.append("<input type=\"hidden\" name=\"class\" value=\"").append(tableName).append("\"/>");
        sb.append("<table border=0>").append('\n');

        List<DDFField> fields = hma.getArray(tableName);
        // Sorts, in place, the list getArray returned, by DDFField's natural order, so key pickers
        // and value options appear in that order.
        Collections.sort(fields);
        Iterator<DDFField> ddfs = fields.iterator();
        StringBuffer sbOneClickReports = new StringBuffer();
        StringBuffer sbFieldSelectionList = new StringBuffer();
        sbFieldSelectionList.append("<select name=\"field\" width=\"180\" style=\"width: 180px\">");

        // Each column goes one of three ways. _TIME and BOOMAGENTID are skipped, non-VARCHAR
        // columns become an option in the field select plus a row of one-click reports, and
        // VARCHAR columns become a key picker written straight into sb. Because the option list is
        // buffered, the key pickers land in the table ahead of the "Select field" row.
        while (ddfs.hasNext())
        {
            DDFField df = ddfs.next();
            if ((df.getName().equalsIgnoreCase(TIME)) || (df.getName().equalsIgnoreCase(AGENTID)))
            {
                continue;
            }
            if (!df.getType().equals(DDFField.VARCHAR)) // numeric (value) field
            {
                sbFieldSelectionList.append("<option value=\"").append(df.getName()).append("\">")
                        .append(df.getName()).append("</option>");
                appendOneClickReports_v2(sbOneClickReports, separ, tableName, df);
            }
            else
            {
                appendKeyFieldSelection(sb, tableName, df);
            }
        }
        sbFieldSelectionList.append("</select>");
        // The value select is emitted only now, once every value column has been gathered.
        sb.append("<tr><td>Select field: </td><td colspan=2>").append(sbFieldSelectionList).append("</td></tr>");

        // Calculate the time to put in the calendar
        appendFromToCalendar(sb);

        // Submitting sends class, field, from, to, and each key picker's selections under its
        // column name, plus, on the _v2 page, the ticked excludes.
        sb.append("<tr><td colspan=5>&nbsp;</td><td align=right><input type=submit value=Submit></input></td></tr>");
        sb.append("</table>").append('\n');

        sb.append("<table border=0>").append('\n');
        sb.append("<tr><td>One click reports:</td></tr>");
        sb.append(sbOneClickReports);
        sb.append("</table>").append('\n');
    }

    /**
     * Same layout as getFormForTable_v2 but self-contained: it opens and closes its own form, and
     * its one-click links are plain hrefs with no exclusions added.
     */
    private void getFormForTable(String separ, HashMapArray<String, DDFField> hma, StringBuffer sb, String tableName)
    {
        if (!keyFields.containsKey(tableName)) keyFields.add(tableName);

        sb.append("<h2>").append(tableName).append("</h2>").append('\n');
        sb.append("<form action=\"/perf\" method=\"GET\">").append('\n');
        sb.append("<input type=\"hidden\" name=\"class\" value=\"").append(tableName).append("\"/>");
        sb.append("<table border=0>").append('\n');

        List<DDFField> fields = hma.getArray(tableName);
        Collections.sort(fields);
        Iterator<DDFField> ddfs = fields.iterator();
        StringBuffer sbOneClickReports = new StringBuffer();
        StringBuffer sbFieldSelectionList = new StringBuffer();
        sbFieldSelectionList.append("<select name=\"field\">");

        while (ddfs.hasNext())
        {
            DDFField df = ddfs.next();
            if ((df.getName().equalsIgnoreCase(TIME)) || (df.getName().equalsIgnoreCase(AGENTID)))
            {
                continue;
            }
            if (!df.getType().equals(DDFField.VARCHAR)) // numeric (value) field
            {
                sbFieldSelectionList.append("<option value=\"").append(df.getName()).append("\">")
                        .append(df.getName()).append("</option>");
                appendOneClickReports(sbOneClickReports, separ, tableName, df);
            }
            else
            {
                appendKeyFieldSelection(sb, tableName, df);
            }
        }
        sbFieldSelectionList.append("</select>");
        sb.append("<tr><td>Select field: </td><td colspan=2>").append(sbFieldSelectionList).append("</td></tr>");

        // Calculate the time to put in the calendar
        appendFromToCalendar(sb);

        sb.append("<tr><td colspan=5>&nbsp;</td><td align=right><input type=submit value=Submit></input></td></tr>");
        sb.append("</table>").append('\n');

        sb.append("<table border=0>").append('\n');
        sb.append("<tr><td>One click reports:</td></tr>");
        sb.append(sbOneClickReports);
        sb.append("</table>").append('\n');
        sb.append("</form>");
    }

    /**
     * Writes the From and To inputs, prefilled with the last 24 hours in local time and formatted
     * yyyy-MM-dd HH:mm:ss. A page built at 10:15:00 shows From at 10:15:00 on the previous day and
     * To at 10:15:00 today; Calendar.add carries across month and year ends.
     */
    private void appendFromToCalendar(StringBuffer sb)
    {
        Calendar fromCalendar = Calendar.getInstance();
        fromCalendar.add(Calendar.DAY_OF_YEAR, -1);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String from = sdf.format(fromCalendar.getTime());
        String to = sdf.format(new Date());
        sb.append("<tr><td align=right>From: </td><td colspan=2>")
                .append("<input width=\"180\" style=\"width: 180px\" type=\"text\" name=\"from\" value=\"")
                .append(from).append("\"/></td>")
                .append("<td align=right>To: </td><td colspan=2>")
                .append("<input width=\"180\" style=\"width: 180px\" type=\"text\" name=\"to\" value=\"").append(to)
                .append("\"/></td></tr>");
    }

    /**
     * Writes one table row for a value column with six report links: 30 days, 7 days, 3 days, 1
     * day, 8 hours and 1 hour. Each anchor has href "#" and an id made of the column name plus a
     * digit from 1 to 6. Its onclick passes that id and the report URL to getURL. With separ "&",
     * table cpu and column load, the first URL is /perf?class=cpu&field=load&interval=2592000000.
     */
    private void appendOneClickReports_v2(StringBuffer sbFileds, String separ, String tableName, DDFField df)
    {
        sbFileds.append("<tr>");
        sbFileds.append("<td>");
        sbFileds.append(df.getName()).append("</td><td>");

        // 30 days report one click
        long interval = 2592000000L;
        // The id passed to getURL must equal this anchor's own id, because getURL sets the href of
        // the element it finds by that id.
        sbFileds.append("<a id='").append(df.getName()).append('1').append("' href=\"#\" onclick=\"getURL('")
                .append(df.getName()).append('1')
                .append("','");
        sbFileds.append("/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("')\">").append("30 days ").append("</a>");
        sbFileds.append("</td><td>");

        // 7 days report one click
        interval = 604800000L;
        // 7 days = 7 × 86400000 = 604800000 ms; the digit suffix 2 keeps this anchor's id apart
        // from the other five for the same column.
        sbFileds.append("<a id='").append(df.getName()).append('2').append("' href=\"#\" onclick=\"getURL('")
                .append(df.getName()).append('2')
                .append("','");
        sbFileds.append("/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("')\">").append("7 days ").append("</a>");
        sbFileds.append("</td><td>");

        // 3 days report one click
        interval = 259200000L;
        sbFileds.append("<a id='").append(df.getName()).append('3').append("' href=\"#\" onclick=\"getURL('")
                .append(df.getName()).append('3')
                .append("','");
        sbFileds.append("/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("')\">").append("3 days ").append("</a>");
        sbFileds.append("</td><td>");

        // 1 day report one click
        interval = 86400000L;
        // 1 day = 24 × 3600000 = 86400000 ms, with suffix 4.
        sbFileds.append("<a id='").append(df.getName()).append('4').append("' href=\"#\" onclick=\"getURL('")
                .append(df.getName()).append('4')
                .append("','");
        sbFileds.append("/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("')\">").append("1 day ").append("</a>");
        sbFileds.append("</td><td>");

        // 8 hours report one click
        interval = 28800000L;

        sbFileds.append("<a id='").append(df.getName()).append('5').append("' href=\"#\" onclick=\"getURL('")
                .append(df.getName()).append('5')
                .append("','");
        sbFileds.append("/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("')\">").append("8 hours ").append("</a>");
        sbFileds.append("</td><td>");

        // 1 hour report one click
        interval = 3600000L;
        sbFileds.append("<a id='").append(df.getName()).append('6').append("' href=\"#\" onclick=\"getURL('")
                .append(df.getName()).append('6')
                .append("','");
        sbFileds.append("/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("')\">").append("1 hour ").append("</a>");
        sbFileds.append("</td><td>");

        sbFileds.append("</td>");
    }

    /**
     * Writes the same six-link row as appendOneClickReports_v2, but each link is a direct href to
     * the report URL, so no exclusions are added. separ goes between parameters, e.g. "&" gives
     * class=cpu&field=load&interval=3600000 for the last link.
     */
    private void appendOneClickReports(StringBuffer sbFileds, String separ, String tableName, DDFField df)
    {
        sbFileds.append("<tr>");
        sbFileds.append("<td>");
        sbFileds.append(df.getName()).append("</td><td>");

        // 30 days report one click
        long interval = 2592000000L;
        sbFileds.append("<a href=\"/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("\">").append("30 days ").append("</a>");
        sbFileds.append("</td><td>");

        // 7 days report one click
        interval = 604800000L;
        sbFileds.append("<a href=\"/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("\">").append("7 days ").append("</a>");
        sbFileds.append("</td><td>");

        // 3 days report one click
        interval = 259200000L;
        sbFileds.append("<a href=\"/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("\">").append("3 days ").append("</a>");
        sbFileds.append("</td><td>");

        // 1 day report one click
        interval = 86400000L;
        sbFileds.append("<a href=\"/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("\">").append("1 day ").append("</a>");
        sbFileds.append("</td><td>");

        // 8 hours report one click
        interval = 28800000L;
        sbFileds.append("<a href=\"/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("\">").append("8 hours ").append("</a>");
        sbFileds.append("</td><td>");

        // 1 hour report one click
        interval = 3600000L;
        sbFileds.append("<a href=\"/perf?").append(CLASS)
                .append(EQ).append(tableName).append(separ).append(FIELD)
                .append(EQ).append(df.getName()).append(separ).append(INTERVAL).append(EQ)
                .append(interval)
                .append("\">").append("1 hour ").append("</a>");
        sbFileds.append("</td><td>");

        sbFileds.append("</td>");
    }

    /**
     * Writes a cell for one key column: its name and type, marked *key, and a multi-select of size
     * 10 named after the column. The select lists "*" preselected, followed by the distinct values
     * in the table, sorted by the query. The column name is also recorded in keyFields unless
     * already there, so repeated page builds add no duplicates.
     */
    private void appendKeyFieldSelection(StringBuffer sb, String tableName, DDFField df)
    {
        sb.append("<td valign=top>");
        if (!keyFields.containsValue(tableName, df.getName()))
            keyFields.putV(tableName, df.getName());
        sb.append(df.getName()).append(" (").append(df.getType()).append(")").append(" *key &nbsp;");

        sb.append("</td><td colspan=2>").append(
                "<select size=10 width=\"180\" style=\"width: 180px\" multiple=\"multiple\" name=\""
                        + df.getName() + "\" ")
                .append("id=\"").append(df.getName()).append("\">");
        // "*" is the no-filter choice: getChart skips a String filter equal to "*" or empty.
        sb.append("<option value=\"*\" selected=\"selected\">").append('*').append("</option>");
        try
        {
            StringBuilder sbq = new StringBuilder();
            // Oracle form, e.g. SELECT DISTINCT "host" FROM <perfdb>."cpu" ORDER BY "host"; the
            // other branch is the same with backticks.
            if (m_db.m_isOraclePERF)
            {
                sbq.append("SELECT DISTINCT ").append('"').append(df.getName()).append('"').append(" FROM ")
                        .append(ServerEngine.getInstance().getDB().getPerfDBname()).append(".\"").append(tableName)
                        .append('"');
                sbq.append(" ORDER BY ").append('"').append(df.getName()).append('"');
            }
            else
            {
                sbq.append("SELECT DISTINCT ").append('`').append(df.getName()).append('`').append(" FROM ")
                        .append(ServerEngine.getInstance().getDB().getPerfDBname()).append(".`").append(tableName)
                        .append('`');
                sbq.append(" ORDER BY ").append('`').append(df.getName()).append('`');
            }
            List<Map<String, Object>> rows = m_db.queryPerf2(sbq.toString());
            for (Iterator<Map<String, Object>> it = rows.iterator(); it.hasNext();)
            {
                Map<String, Object> row = it.next();
                // The "" + concatenation turns a null from the row into the text "null", which
                // then shows as an option of that name.
                String val = NanoHTTPD.escape("" + row.get(df.getName()));
                sb.append("<option value=\"" + val + "\">").append(val).append("</option>");
            }
        }
        catch (SQLException e)
        {
        }
        // On a SQLException the values loop is cut short and the select is still closed here, so
        // the picker keeps at least the "*" option.
        sb.append("</select>&nbsp;&nbsp;");
        sb.append("</td>");
    }

    /**
     * Returns the distinct combinations of a table's text columns as a 2D list. Row 0 is the
     * header of VARCHAR and CHAR column names in metadata order, and each further row holds one
     * combination's values in header order. The names of all other columns are appended to the
     * caller's numericFields list as a second result. BOOMAGENTID is not filtered out here.
     */
    public List<List<String>> getDistinctKeyValues(String tableName, List<String> numericFields) throws SQLException
    {
        List<List<String>> arr2d = new LinkedList<List<String>>();
        List<String> header = new ArrayList<String>();

        List<DDFField> list = m_db.getPerfTableMetaData(tableName);
        for (Iterator<DDFField> it = list.iterator(); it.hasNext();)
        {
            DDFField field = it.next();
            //if not varchar or char, this must be a numerc field, not from table's distinct key fields
            if (!field.getType().equals(DDFField.VARCHAR) && !field.getType().equals("CHAR"))
            {
                // Removing through the iterator leaves list holding only the text columns, which
                // the SELECT below is built from; the list from getPerfTableMetaData therefore has
                // to allow removal.
                it.remove();
                numericFields.add(field.getName());
                continue;
            }
            header.add(field.getName());
        }
        arr2d.add(header);

        StringBuilder sbq = new StringBuilder();
        sbq.append("SELECT DISTINCT ");
        if (m_db.m_isOraclePERF)
        {
            for (Iterator<DDFField> it2 = list.iterator(); it2.hasNext();)
            {
                DDFField df = it2.next();
                sbq.append('"').append(df.getName()).append('"');
                if (it2.hasNext())
                {
                    sbq.append(',');
                }
            }
            sbq.append(" FROM ").append(ServerEngine.getInstance().getDB().getPerfDBname()).append(".\"")
                    .append(tableName).append('"');
        }
        else
        {
            for (Iterator<DDFField> it2 = list.iterator(); it2.hasNext();)
            {
                DDFField df = it2.next();
                sbq.append('`').append(df.getName()).append('`');
                if (it2.hasNext())
                {
                    sbq.append(',');
                }
            }
            sbq.append(" FROM ").append(ServerEngine.getInstance().getDB().getPerfDBname()).append(".`")
                    .append(tableName).append('`');
        }

        // Each row is read by header name; e.g. header [host, disk] and a row {host=a, disk=sda,
        // …} gives [a, sda].
        List<Map<String, Object>> rows = m_db.queryPerf2(sbq.toString());
        for (Iterator<Map<String, Object>> it3 = rows.iterator(); it3.hasNext();)
        {
            Map<String, Object> row = it3.next();
            List<String> row1 = new ArrayList<String>();
            for (String f : header)
            {
                row1.add((String) row.get(f));
            }
            arr2d.add(row1);
        }
        return arr2d;
    }

    /**
     * For each perf table, sorted by name, lists the distinct VARCHAR combinations found in rows
     * whose BOOMAGENTID equals agentID, with the header row first as in getDistinctKeyValues. The
     * LinkedHashMap keeps the sorted table order. CHAR columns are dropped here, unlike in
     * getDistinctKeyValues.
     */
    public Map<String, List<List<String>>> getAgentKeyValues(String agentID) throws SQLException
    {
        Map<String, List<List<String>>> result = new LinkedHashMap<String, List<List<String>>>();
        HashMapArray<String, DDFField> hma = m_db.getPerfTables();
        ArrayList<String> tables = new ArrayList<String>(hma.keySet());
        Collections.sort(tables);
        for (Iterator<String> tableNames = tables.iterator(); tableNames.hasNext();)
        {
            String tableName = tableNames.next();
            List<List<String>> tableData = new LinkedList<List<String>>();
            List<String> header = new ArrayList<String>(1);
            List<DDFField> list = m_db.getPerfTableMetaData(tableName);
            for (Iterator<DDFField> it = list.iterator(); it.hasNext();)
            {
                DDFField field = it.next();
                //if not varchar
                if (!field.getType().equals(DDFField.VARCHAR))
                {
                    // Non-VARCHAR columns are removed so the SELECT lists only key columns;
                    // BOOMAGENTID itself stays in the header when it is VARCHAR.
                    it.remove();
                    continue;
                }
                header.add(field.getName());
            }
            StringBuilder sbq = new StringBuilder();
            sbq.append("SELECT DISTINCT ");
            if (m_db.m_isOraclePERF)
            {
                for (Iterator<DDFField> it2 = list.iterator(); it2.hasNext();)
                {
                    DDFField df = it2.next();
                    sbq.append('"').append(df.getName()).append('"');
                    if (it2.hasNext())
                    {
                        sbq.append(',');
                    }
                }
                sbq.append(" FROM ").append(ServerEngine.getInstance().getDB().getPerfDBname()).append(".\"")
                        .append(tableName).append('"');
            }
            else
            {
                for (Iterator<DDFField> it2 = list.iterator(); it2.hasNext();)
                {
                    DDFField df = it2.next();
                    sbq.append('`').append(df.getName()).append('`');
                    if (it2.hasNext())
                    {
                        sbq.append(',');
                    }
                }
                sbq.append(" FROM ").append(ServerEngine.getInstance().getDB().getPerfDBname()).append(".`")
                        .append(tableName).append('`');
            }
            // The agent id goes in as an escaped literal; e.g. a'b becomes 'a''b'.
            sbq.append(" WHERE ").append(PerfManager.AGENTID).append("='").append(escapeSqlValue(agentID))
                    .append('\'');

            List<Map<String, Object>> rows = m_db.queryPerf2(sbq.toString());
            tableData.add(header);
            for (Iterator<Map<String, Object>> it3 = rows.iterator(); it3.hasNext();)
            {
                Map<String, Object> row = it3.next();
                List<String> row1 = new ArrayList<String>();
                for (String f : header)
                {
                    row1.add((String) row.get(f));
                }
                tableData.add(row1);
            }
            // tableData always holds the header, so a size above 1 means at least one matching
            // row; tables with none are left out of the result.
            if (tableData.size() > 1) result.put(tableName, tableData);
        }
        return result;
    }

    /**
     * Get the chart based on perf.xxx data for this table and time period
     * @param table   String: table name
     * @param field   String: name of field in table (perf.xxx)
     * @param from    long: from time, in milliseconds
     * @param to      long: to time, in milliseconds
     * @param filters Map of fieldName to a value or a list of values, fixing some key(category) fields
     * @param excludeKeys List of key field names left out of the chart series
     * @return the PNG file of the chart, or null on error
     */
    public File getChart(String table, String field, long from, long to, Map filters, List<String> excludeKeys)
    {
        // Stays null unless the PNG is written; any throwable below is logged and null is
        // returned.
        File fileR = null;
        try
        {
            // table and field must match the loaded metadata, with field compared ignoring case,
            // before field is placed in the SQL as an identifier. Otherwise the thrown exception
            // ends in the catch below and null is returned.
            if (!isPerfColumn(table, field))
            {
                throw new IllegalArgumentException("Unknown perf table or field: " + table + "." + field);
            }

            // prepare query
            StringBuilder sql = new StringBuilder("SELECT _TIME, ");
            if (m_db.m_isOraclePERF)
            {
                // Oracle unquoted names must begin with a letter, so _TIME is quoted there.
                sql = new StringBuilder("SELECT \"_TIME\", ");
            }

            // adding K fields
            List<String> keys = keyFields.getArray(table);
            if (keys == null)
            {
                // When the table has no cache entry yet, the whole class HTML is built and
                // discarded only for its side effect of filling keyFields.
                getClassesHTML("&");
                keys = keyFields.getArray(table);
            }
            // remove excluded keys
            if (keys != null)
            {
                // Copying first makes removeAll strip the excluded keys from this query only, not
                // from the shared cache; e.g. keys [host, disk] with excludeKeys [disk] leaves
                // [host].
                keys = new ArrayList<String>(keys);
                keys.removeAll(excludeKeys);
            }
            // addKeys leaves a trailing ", " so the value column can follow. E.g. keys [host],
            // field load, non-Oracle: SELECT _TIME, `host`, `load` FROM <perfdb>.`cpu` WHERE _TIME
            // > from AND _TIME <= to, so the window excludes from and includes to.
            sql = addKeys(keys, sql);

            // adding V field
            if (m_db.m_isOraclePERF)
            {
                sql.append("\"").append(field).append("\"");
            }
            else
            {
                sql.append("`").append(field).append("`");
            }

            // add time, prepare WHERE clause conditions
            if (m_db.m_isOraclePERF)
            {
                sql.append(" FROM ").append(ServerEngine.getInstance().getDB().getPerfDBname()).append(".\"")
                        .append(table).append("\" WHERE \"_TIME\" > ").append(from).append(" AND  \"_TIME\" <= ")
                        .append(to);
            }
            else
            {
                sql.append(" FROM ").append(ServerEngine.getInstance().getDB().getPerfDBname()).append(".`")
                        .append(table).append("` WHERE _TIME > ").append(from).append(" AND _TIME <= ").append(to);
            }
            // add filters
            for (Iterator<String> en = filters.keySet().iterator(); en.hasNext();)
            {
                String fi = en.next();
                // Only filters on the remaining key columns are applied, so a filter on an
                // excluded key or on a non-key name is ignored and never reaches the SQL as an
                // identifier. A String filter of "*" or "" adds nothing; a List adds an OR group,
                // e.g. host=[a, b] gives AND (`host`='a' OR `host`='b').
                if (keys.contains(fi)) // only filter over the keys
                {
                    Object o = filters.get(fi);
                    if (o instanceof String)
                    {
                        String value = (String) o;
                        if ((value != null) && !value.equals("*") && !value.equals(""))
                        {
                            if (m_db.m_isOraclePERF)
                            {
                                sql.append(" AND \"").append(fi).append("\"='").append(escapeSqlValue(value))
                                        .append("'");
                            }
                            else
                            {
                                sql.append(" AND `").append(fi).append("`='").append(escapeSqlValue(value))
                                        .append("'");
                            }

                        }
                    }
                    else if (o instanceof List)
                    {
                        List<String> values = (List<String>) o;
                        sql.append(" AND (");
                        for (Iterator it = values.iterator(); it.hasNext();)
                        {
                            if (m_db.m_isOraclePERF)
                            {
                                sql.append('"').append(fi).append('"').append("='").append(escapeSqlValue(it.next()))
                                        .append("'");
                            }
                            else
                            {
                                sql.append('`').append(fi).append('`').append("='").append(escapeSqlValue(it.next()))
                                        .append("'");
                            }
                            if (it.hasNext())
                            {
                                sql.append(" OR ");
                            }
                        }
                        sql.append(")");
                    }
                }
            }
            RTLogger.print(5, "chart SQL = " + sql);

            // The query
            List<Map<String, Object>> l = m_db.queryPerf2(sql.toString());
            RTLogger.print(5, "chart data size = " + l.size());
            TimeSeriesCollection dataset = new TimeSeriesCollection();

            // unpack to dataset
            for (Iterator<Map<String, Object>> it2 = l.iterator(); it2.hasNext();)
            {
                Map<String, Object> row = it2.next();

                // get key using fields order
                StringBuffer sb = new StringBuffer();
                // The series name is the row's key values in key order, space-separated and
                // trimmed, so rows sharing a combination share one series; e.g. host=a, disk=sda
                // gives "a sda". With an empty key list every row goes to a single series named
                // "".
                for (int i = 0; i < keys.size(); i++)
                {
                    sb.append(row.get(keys.get(i))).append(' ');
                }
                String keyOfSerie = sb.toString().trim();

                // add time series to different key class
                TimeSeries ts = dataset.getSeries(keyOfSerie);
                // getSeries returns null for an unseen name, so the first row of each combination
                // creates and registers its series.
                if (ts == null)
                {
                    ts = new TimeSeries(keyOfSerie);
                    dataset.addSeries(ts);
                }

                // add values
                long time = Long.parseLong("" + row.get(TIME));
                // _TIME is parsed outside this try, so an unparsable timestamp ends in the outer
                // catch and no chart is returned. An unparsable value here only drops that one
                // point, after logging.
                try
                {
                    // A value of exactly -1 is stored as null, which leaves a gap in the line.
                    // Points are bucketed by Minute, so for one series a later row in the same
                    // minute replaces the earlier one: values at 10:15:05 and then 10:15:40 plot
                    // as one point with the second value.
                    double fieldValue = Double.parseDouble("" + row.get(field));
                    if (Double.compare(fieldValue, -1) == 0)
                    {
                        ts.addOrUpdate(new Minute(new Date(time)), null);
                    }
                    else
                    {
                        ts.addOrUpdate(new Minute(new Date(time)), fieldValue);
                    }
                }
                catch (Throwable e)
                {
                    RTLogger.print(5, "PerfManager.", e);
                }
            }

            // The title names the table and field; the three booleans turn the legend on and leave
            // tooltips and URLs off.
            JFreeChart chart = ChartFactory
                    .createTimeSeriesChart("Table: " + table + " Field: " + field, "Time", "Value", dataset, true,
                            false, false);
            chart.getLegend().setBorder(0, 0, 0, 0);
            final XYPlot plot = chart.getXYPlot();
            plot.setOutlineVisible(false);
            plot.setAxisOffset(new RectangleInsets(5.0, 5.0, 5.0, 5.0));
            final DateAxis dateAxis = (DateAxis) plot.getDomainAxis();
            // Time-axis ticks are drawn vertically and labelled day, month abbreviation and
            // hour:minute.
            SimpleDateFormat SDF_dmhm = new SimpleDateFormat("dd MMM HH:mm");
            dateAxis.setVerticalTickLabels(true);
            dateAxis.setDateFormatOverride(SDF_dmhm);

            // A relative path, resolved against the working directory; mkdirs creates missing
            // parents and leaves an existing directory as it is.
            File dir = new File("srv/html/perf");
            dir.mkdirs();

            // The file name is the table name followed by the current epoch milliseconds, so
            // successive charts of one table get distinct names unless made in the same
            // millisecond; the image is 1024 by 640 pixels.
            File pngFile = new File(dir, table + System.currentTimeMillis() + ".png");
            ChartUtils.saveChartAsPNG(pngFile, chart, 1024, 640);
            fileR = pngFile;
        }
        catch (Throwable e)
        {
            RTLogger.print(5, "PerfManager err2.", e);
        }
        return fileR;
    }

    /**
     * Returns true only when the table is in the loaded metadata and has a column whose name
     * equals field, ignoring case; null arguments or an unknown table return false.
     */
    private static boolean isPerfColumn(String table, String field)
    {
        if (table == null || field == null) return false;
        List<DDFField> columns = m_db.getPerfTables().getArray(table);
        if (columns == null) return false;
        for (DDFField df : columns)
        {
            if (df.getName().equalsIgnoreCase(field)) return true;
        }
        return false;
    }

    /**
     * Appends each key column, quoted for the dialect and followed by ", ", and returns the same
     * builder. A null or empty list leaves the SQL untouched, so the value column follows directly
     * after "SELECT _TIME, ".
     */
    private StringBuilder addKeys(List<String> fields, StringBuilder sql)
    {
        if (fields != null && fields.size() > 0)
        {
            for (Iterator<String> it = fields.iterator(); it.hasNext();)
            {
                if (m_db.m_isOraclePERF)
                {
                    sql.append('"').append(it.next()).append('"');
                }
                else
                {
                    sql.append('`').append(it.next()).append('`');
                }
                sql.append(", ");
            }
        }
        return sql;
    }

    // escape a value for use inside a single-quoted SQL literal
    private static String escapeSqlValue(Object value)
    {
        // String.valueOf maps null to "null", so a null value becomes the literal 'null'.
        String s = String.valueOf(value);
        // Backslashes are doubled only when m_isOraclePERF is false, and single quotes are doubled
        // in both cases; e.g. a\b'c becomes a\\b''c, or a\b''c on Oracle.
        if (!m_db.m_isOraclePERF)
        {
            s = s.replace("\\", "\\\\");
        }
        return s.replace("'", "''");
    }
}
