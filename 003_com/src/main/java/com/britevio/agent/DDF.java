package com.britevio.agent;

import com.britevio.log.RTLogger;
import com.britevio.sa.perf.DDFTable;
import com.dalsano.netty.service.events.PerfAgt;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class handles the DD File for PerfClasses.
 * @see DDFTable
 **/
public class DDF {
	private Properties m_props = new Properties();
	private String m_filename = null;
	/**
	 * Constructor for DDF-file.
	 * @param P_filename The Filename for the DDF.
	 **/
	public DDF(String P_filename) {
                FileInputStream l_fis = null;
                try {
                        m_filename = P_filename;
                        l_fis = new FileInputStream(m_filename);
                        m_props.load(l_fis);
                } catch (FileNotFoundException fnfe) {
                        RTLogger.print(2,"DDF properties not found");
                } catch (Exception ex) {
                        RTLogger.print(2,"DDF properties loading failed", ex);
                } finally {
                        // If the file could not be opened, l_fis is still null; this empty catch
                        // also absorbs the failing close, so the DDF starts with no classes.
                        try { l_fis.close(); } catch (Exception ex) {}
                }
	}

	/**
	 * Adds a class to the DDF.
	 * @param P_dd The table whose field names are stored under its table name.
	 **/
	public void addClass(DDFTable P_dd) {
		 // An existing entry for the same table name is replaced, and the whole file is rewritten
		 // on every call.
		 m_props.setProperty(P_dd.m_tableName, P_dd.getFieldNames() );
                 FileOutputStream l_fos = null;
                 try {
                        l_fos = new FileOutputStream(m_filename);
                        m_props.store(l_fos,"don't edit this file");
                        l_fos.close();
                 }
                 catch ( Exception ex ) {
                        RTLogger.print(2,"DDF properties can't be saved",ex);
                 } finally {
                        try { l_fos.close(); } catch (Exception ex) {}
                 }
	}

	/**
	 * Fetches the field-names of a given PerfTable from the DDF.
	 * @param className The Name of the PerfClass.
         * @return Comma separated field names for the given class className, or null if unknown.
	 **/
	public String getFields(String className) {
		return m_props.getProperty(className);
	}

        /**
         * Parses the fields of the given class into PerfValues, skipping the _TIME field.
         * Returns null if the class is unknown.
         */
        public List<PerfAgt.PerfValue> getFieldsAsPerfVal(String className) {
               Pattern fieldPattern = Pattern.compile("\\s*(\\S+)/\\*(\\S+)\\|(\\d+)\\*/\\s*");
               List<PerfAgt.PerfValue> list = null;
               try {
                   String fields = getFields(className);
                   // An unknown class returns null, while a known class with no matching fields
                   // returns an empty list.
                   if (fields!=null) {
                       list = new LinkedList<PerfAgt.PerfValue>();
                       String[] array = fields.split(",");
                       Matcher m = null;
                       for (String field : array) {
                           if (((m = fieldPattern.matcher(field)) != null) && m.matches() && !"_TIME".equals(m.group(1))) {
                               list.add(new PerfAgt.PerfValue(m.group(1),m.group(2),Integer.parseInt(m.group(3)),null));
                           }
                       }
                   }
               } catch (NumberFormatException ex) {
                   // The catch is outside the loop, so a number too large for int ends parsing
                   // early. The list built up to that field is still returned, not null.
                   RTLogger.print(2," error parsing fields for perfclass " + className + ". fields: " + getFields(className));
               }
               return list;
        }

}
