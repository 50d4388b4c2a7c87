/*
 * Keeps display labels for browser table columns: a fixed set of known column names, each with a
 * null default label, and a current mapping from column name to user label. store reads name/label
 * pairs from the table viewer's rows, joins them into "name=label" lines and uploads that text to
 * the server path through ScPutFileFromString. Only after a successful upload does it replace the
 * current mapping through setMapping, which drops any name that is not a known column. getLabel,
 * getName and the tooltip getters all read the current mapping. setTableViewer must be called
 * before store.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.Repository;
import com.britevio.ctrl.sc.in.ScPutFileFromString;
import com.britevio.log.RTLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.TableItem;

public class BrowserLabelManager {

	/**
	 * Shared instance, created lazily by getInstance.
	 */
	protected static BrowserLabelManager m_browserLabelManager = null;
	
	/**
	 * Server-side path that store uploads the label file to.
	 */
	protected static String m_serverPath = "srv/etc/cfg/browserLabels";
	private String m_error = null;
	
	private TableViewer m_tv= null;
	
//	 labels
	protected static String LABEL = "LABEL";
	protected static String VALUE = "VALUE";
	
	/**
	 * Flag set by shutdown and setShutdown.
	 */
	private AtomicBoolean m_shutdown = new AtomicBoolean(false); 

	/**
	 * Current column-name-to-label mapping. It is static, so all instances share it, and each
	 * constructor call replaces it with an empty map.
	 */
	private static Map<String,String> m_mapping = null;
	/**
	 * Known column names, each mapped to null. setMapping uses its key set as the list of accepted
	 * names, and setMappingToDefault copies it.
	 */
	private static Map<String,String> m_mapping_default = new HashMap<String,String>();
	/**
	 * Short tooltip text per known column name, filled once by a static initializer.
	 */
	private static Map<String,String> m_tooltip = null;

	/**
	 * The second null check inside the lock stops two threads that both saw null from each
	 * building an instance.
	 */
	public static BrowserLabelManager getInstance(){
		if(m_browserLabelManager == null){
			synchronized(BrowserLabelManager.class){
				if(m_browserLabelManager == null) m_browserLabelManager = new BrowserLabelManager();
			}
		}
		return m_browserLabelManager;
	}

	/**
	 * Starts with an empty current mapping, so getLabel returns the column name itself until
	 * setMapping or setMappingToDefault runs.
	 */
	public BrowserLabelManager() {
		m_mapping = new HashMap<String,String>();	
	}

	/**
	 * Builds the file text from every table row, taking the trimmed column 0 as the name and the
	 * trimmed column 1 as the label, one pair per line with no trailing newline. For example, rows
	 * (Host, Server) and (Time, "") give "Host=Server\nTime=". Returns true only when the upload
	 * reports success.
	 */
	public boolean store(){
		Map<String,String> new_mapping = new HashMap<String,String>();
		
		StringBuilder sb = new StringBuilder();
		TableItem tis[] = m_tv.getTable().getItems();
		TableItem ti = null;
		for(int i = 0 ; i < tis.length ; i++){
			ti = tis[i];
			if(i > 0) sb.append("\n");
			String name = ti.getText(0).trim(), label = ti.getText(1).trim();
			sb.append(name + "=" + label);
			// If the table holds the same name twice, the later row wins in the map, but both
			// lines go into the uploaded text.
			new_mapping.put(name,label);
		}

		ScPutFileFromString scf = null;
		boolean success = false;
		try	{
			scf = new ScPutFileFromString(Repository.getInstance(), m_serverPath, sb.toString());
			scf.run();
			if(scf.isSuccess()){
				success=true;
				RTLogger.print(5, "Uploading FileFromString to " + m_serverPath);
			}
			else RTLogger.print(5, "Error uploading FileFromString to " + m_serverPath);
		}
		catch(Exception e){
			// Any exception while building or running the upload counts as failure and is logged,
			// and the current mapping is left as it was.
			success = false;
			RTLogger.print(5, "Error uploading FileFromString to " + m_serverPath, e);
		}
		// The in-memory mapping changes only after the server accepted the file, so a failed
		// upload keeps the previous labels.
		if(success) setMapping(new_mapping); 

		return success;
	}
	
	public void shutdown() {
		setShutdown(true);
	}

	public void setShutdown(boolean active) {
		m_shutdown.set(active);
	}

	public void setTableViewer(TableViewer tv) {
		m_tv = tv;
	}

	static{
		// A null label means "show the column name"; getLabel treats null and empty the same way.
		m_mapping_default.put("Severity",null);
		m_mapping_default.put("Duplicates",null);
		m_mapping_default.put("Time",null);
		m_mapping_default.put("Host",null);
		m_mapping_default.put("Application",null);
		m_mapping_default.put("Group",null);
		m_mapping_default.put("Object",null);
		m_mapping_default.put("Text",null);
		m_mapping_default.put("J",null);
		m_mapping_default.put("AA",null);
		m_mapping_default.put("!AV",null);
		m_mapping_default.put("^KPI",null);
		m_mapping_default.put("Agent",null);
		m_mapping_default.put("Source",null);
		m_mapping_default.put("SrvTime",null);
		m_mapping_default.put("ID",null);
		m_mapping_default.put("Owned",null);
		m_mapping_default.put("Notifications",null);
		m_mapping_default.put("O",null);
		m_mapping_default.put("CA1",null);
		m_mapping_default.put("CA2",null);
		m_mapping_default.put("CA3",null);
		m_mapping_default.put("CA4",null);
		m_mapping_default.put("CA5",null);
		m_mapping_default.put("CA6",null);
		m_mapping_default.put("CA7",null);
		m_mapping_default.put("CA8",null);
		m_mapping_default.put("CA9",null);
		m_mapping_default.put("CA10",null);
		m_mapping_default.put("CA11",null);
		m_mapping_default.put("CA12",null);
		m_mapping_default.put("CA13",null);
		m_mapping_default.put("CA14",null);
		m_mapping_default.put("CA15",null);
		m_mapping_default.put("SlaveServerName",null);
		m_mapping_default.put("AgentID",null);
		m_mapping_default.put("Key",null);
	}
	
	static{
		// Keys match those of the default map, so every known column has a short tooltip.
		m_tooltip = new HashMap<String,String>();

		m_tooltip.put("Severity","Severity");
		m_tooltip.put("Duplicates","Duplicates");
		m_tooltip.put("Time","Time");
		m_tooltip.put("Host","Host");
		m_tooltip.put("Application","Application");
		m_tooltip.put("Group","Group");
		m_tooltip.put("Object","Object");
		m_tooltip.put("Text","Text");
		m_tooltip.put("J","Annotations");
		m_tooltip.put("AA","AutoAction assigned");
		m_tooltip.put("!AV","Availability Metric");
		m_tooltip.put("^KPI","KPI Metric");
		m_tooltip.put("Agent","Agent Hostname");
		m_tooltip.put("Source","Source");
		m_tooltip.put("SrvTime","SrvTime");
		m_tooltip.put("ID","ID");
		m_tooltip.put("Owned","Owned");
		m_tooltip.put("Notifications","Notifications");
		m_tooltip.put("O","Closed by Operator");
		m_tooltip.put("CA1","Custom Attribute 1");
		m_tooltip.put("CA2","Custom Attribute 2");
		m_tooltip.put("CA3","Custom Attribute 3");
		m_tooltip.put("CA4","Custom Attribute 4");
		m_tooltip.put("CA5","Custom Attribute 5");
		m_tooltip.put("CA6","Custom Attribute 6");
		m_tooltip.put("CA7","Custom Attribute 7");
		m_tooltip.put("CA8","Custom Attribute 8");
		m_tooltip.put("CA9","Custom Attribute 9");
		m_tooltip.put("CA10","Custom Attribute 10");
		m_tooltip.put("CA11","Custom Attribute 11");
		m_tooltip.put("CA12","Custom Attribute 12");
		m_tooltip.put("CA13","Custom Attribute 13");
		m_tooltip.put("CA14","Custom Attribute 14");
		m_tooltip.put("CA15","Custom Attribute 15");
		m_tooltip.put("SlaveServerName","Slave Server Name");
		m_tooltip.put("AgentID","Agent ID");
		m_tooltip.put("Key","Key");
	}

	public void setMappingToDefault(){
		// Copies the default map rather than sharing it, because setMapping later clears the
		// current map and would otherwise empty the defaults too.
		m_mapping = new HashMap<String,String>(m_mapping_default);
	}
	
	/**
	 * Clears the current map, then copies only entries whose key is a known column, storing null
	 * labels as "". For example, {Host=Server, Foo=Bar, Time=null} becomes {Host=Server, Time=""}.
	 * Because the clear happens first, passing the map returned by getMapping leaves the mapping
	 * empty.
	 */
	public void setMapping(Map<String, String> mapping) {

		m_mapping.clear();
		Iterator<String> it = m_mapping_default.keySet().iterator();
		String colName = null;
		
		while(it.hasNext()){
			colName = it.next();
			if(mapping.containsKey(colName)){
				String label = mapping.get(colName);
				m_mapping.put(colName,(label == null  ? "" : label));
			}
		}
	}
	/**
	 * Returns the live map, not a copy, so changes made by the caller affect getLabel directly.
	 */
	public Map<String,String> getMapping(){
		return m_mapping;
	}
	
	public Map<String,String> getDefaultMapping(){
		return m_mapping_default;
	}

	public String getServerPath() {
		return m_serverPath;
	}

	/**
	 * Falls back to the name when no label is set or the label is empty. For example, "Host" with
	 * no entry gives "Host".
	 */
	public String getLabel(String name){
		String label = m_mapping.get(name);
		if(label == null || "".equals(label)) label = name;
		return label;
	}

	/**
	 * Reverse lookup that scans every entry and returns the key whose label equals the given text.
	 * If several labels match, the one iterated last wins, and HashMap order is unspecified. With
	 * no match the input is returned unchanged, mirroring getLabel's fallback.
	 */
	public String getName(String label) {
		String name = label;
		Iterator<Map.Entry<String,String>> it = m_mapping.entrySet().iterator();
		Map.Entry<String,String> en = null;
		while(it.hasNext()) {
			en = it.next();
			if(en.getValue() != null){
				if(en.getValue().equals(label)) name = en.getKey();
			}
		}
		return name;
	}
	
	/**
	 * Returns null for names that are not known columns.
	 */
	public String getToolTipShort(String colName) {
		return m_tooltip.get(colName);
	}
	
	/**
	 * When a custom label is set, returns "label [short tooltip]", so Host labelled Server gives
	 * "Server [Host]". Otherwise it returns just the short tooltip.
	 */
	public String getToolTipLong(String colName) {
		String tooltip = m_tooltip.get(colName);		
		String label = getLabel(colName);
		if(!label.equals(colName)) tooltip = label + " [" + tooltip + "]";	
		return tooltip;
	}
	
	public void setErrorMsg(String error) {
		m_error = error;
	}

	public String getErrorMsg() {
		return m_error;
	}
	
}
