/*
 * Parses host lines into an ordered map from each result host to its aliases. Lines starting with
 * '#' and blank lines are kept as header comments of the host that follows them, and lines after
 * the last host are kept under the key "". Every mutation rebuilds a new ResultHostTreeObject root
 * from the map, so tree objects fetched earlier do not reflect later changes. The same instance
 * feeds a tree viewer as content provider and styled label provider. getHosts writes the map and
 * comments back out as lines.
 */
package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.utils.StrUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;

public class ResultHostManager extends StyledCellLabelProvider implements ITreeContentProvider 
{
	/**
	 * Maps each host to the comment and blank lines that preceded it; key "" holds the lines after
	 * the last host.
	 */
	private Map<String,List<String>>	m_headers 		= new LinkedHashMap<String, List<String>>();
	private Map<String, List<String>> 	m_hostsMap 		= new LinkedHashMap<String, List<String>>();
	private ResultHostTreeObject 		m_root 			= null;
	
	public ResultHostManager(List<String> hosts) 
	{
		init(hosts);
		createRoot();
	}

	public void init(List<String> hosts)
	{
		// A null list leaves both maps as they were, which is empty when called from the
		// constructor.
		if (hosts == null)
			return;
		
		List<String> aliasList = null;
		m_headers.clear();
		m_hostsMap.clear();
		List <String> comments = new LinkedList<String>();
		for (int i = 0; i < hosts.size(); i++)
		{
			String line = hosts.get(i);
			// Comment and blank lines build up until the next host line takes them as its header.
			if (line.trim().startsWith("#") || line.trim().length() == 0)
				comments.add(line);
			else 
			{
				String resultHost = null;
				aliasList = new ArrayList<String>();
				StrUtils su = new StrUtils();
				// StrUtils splits the line; the first token is the result host and the rest are
				// aliases, each with its quotes removed.
				String [] split = su.processQuoted(line);
				if (split.length > 0)
				{
					resultHost = su.removeQuotes(split[0]);
					for (int ii = 1; ii < split.length; ii++)
					{
						aliasList.add(su.removeQuotes(split[ii]));
					}
				}
				// A host with no aliases still gets one empty-string alias, so the host has a
				// child in the tree.
				if (aliasList.size() == 0) aliasList.add("");
				// A repeated host keeps the first one's position in the LinkedHashMap but takes
				// the later line's aliases and comments.
				m_hostsMap.put(resultHost, aliasList);
				m_headers.put(resultHost,comments);
				comments = new LinkedList <String>();
			}
		}
		m_headers.put("", comments);
	}
	
	public ResultHostTreeObject createRoot()
	{
		// Rebuilds the whole tree from the map in insertion order; mutators call this after each
		// change.
		m_root = new ResultHostTreeObject (null, ResultHostTreeObject.ROOT, "");
		Iterator<String> it = m_hostsMap.keySet().iterator();
		while (it.hasNext())
		{
			String resultHost = it.next();
			List<String> alias = m_hostsMap.get(resultHost);
			m_root.addHost(resultHost);
			ResultHostTreeObject hostObj = m_root.getHost(resultHost);
			for (int i = 0; i < alias.size(); i++)
			{
				hostObj.addAlias(alias.get(i));
			}
		}
		return m_root;
	}
	
	public void reset (List<String> hosts)
	{
		init(hosts);
		createRoot();
	}
	
	public ResultHostTreeObject getRoot ()
	{
		return m_root;
	}
	
	/**
	 * An existing name has its aliases replaced in place; a new name is appended with no header
	 * entry.
	 */
	public void addHost(String hostName, List<String> alias)
	{
		m_hostsMap.put(hostName, alias);
		createRoot();
	}
	
	public void removeHost(String hostName)
	{
		if (m_hostsMap.containsKey(hostName))
		{
			m_hostsMap.remove(hostName);
			createRoot();
		}
	}
	
	public void removeHosts(List<ResultHostTreeObject> hosts)
	{
		// Removes every listed host that exists, then rebuilds the tree once.
		boolean changed = false;
		Iterator<ResultHostTreeObject> it = hosts.iterator();
		while (it.hasNext())
		{
			ResultHostTreeObject host = it.next();
			String hostName = host.getHostName();
			if (m_hostsMap.containsKey(hostName))
			{
				m_hostsMap.remove(hostName);
				changed = true;
			}
		}		
		if (changed)
			createRoot();
	}
	
	/**
	 * Renaming removes the old key and then puts the new one, so the host moves to the end of the
	 * order. Renaming A in A,B,C to X gives B,C,X, and an unchanged name also moves to the end.
	 */
	public void updateHost (String hostNameOld, String hostName, List<String> alias)
	{
		removeHost(hostNameOld);
		m_hostsMap.put(hostName, alias);
		// removeHost leaves headers untouched, so the comments are moved to the new name here.
		List<String> header = m_headers.remove(hostNameOld);
		if (header != null)
			m_headers.put(hostName, header);
		createRoot();
	}
	
	/**
	 * The host must already be in the map; the alias list is looked up without a null check.
	 */
	public void addAlias(String hostName, String alias)
	{
		List<String> al = m_hostsMap.get(hostName);
		al.add(alias);
		m_hostsMap.put(hostName, al);
		createRoot();
	}
	
	public void editAlias(String hostName, String alias_old, String alias_new)
	{
		boolean changed = false;
		List<String> al = m_hostsMap.get(hostName);
		// Replaces only the first alias equal to alias_old, keeping its position.
		for (int i = 0; i < al.size(); i++)
		{	
			String aliasExist = al.get(i);
			if (aliasExist.equals(alias_old))
			{
				al.remove(i);
				al.add(i, alias_new);
				changed = true;
				break;
			}
		}
		
		if (changed)
			createRoot();
	}

	public boolean deleteAliases(String hostName, List<String> aliases)
	{
		boolean changed = false;
		// Each listed name removes at most one matching occurrence; the tree is rebuilt once if
		// anything was removed.
		for (int i = 0; i < aliases.size(); i++)
		{
			String alias2Del = aliases.get(i);
			if (deleteAliasIfExist(hostName, alias2Del))
				changed = true;
		}
		if (changed)
			createRoot();
		
		return changed;
	}
	
	private boolean deleteAliasIfExist(String hostName, String alias)
	{
		boolean deleted = false;
		List<String> al = m_hostsMap.get(hostName);
		Iterator<String> it = al.iterator();
		while (it.hasNext())
		{
			String aliasExist = it.next();
			if (alias.equals(aliasExist))
			{
				it.remove();
				deleted = true;
				break;
			}
		}
		return deleted;
	}
	
	public List<String> getHosts()
	{
		// Matches any alias that contains whitespace or a double quote, and such aliases are
		// written wrapped in quotes. "my host" is written as "\"my host\"", while "" does not
		// match and adds a single trailing space.
		Pattern spacesIn = Pattern.compile(".*[\\s\"]+.*");

		StringBuffer sb = null;
		List <String> hostList = new ArrayList<String>();
		Iterator<String> it = m_hostsMap.keySet().iterator();
		while (it.hasNext())
		{
			String resultHost = it.next();

			List<String> comments = m_headers.get(resultHost);
			if (comments != null && comments.size() > 0)
			{
				Iterator<String> itC = comments.iterator();
				while (itC.hasNext())
				{
					String comment = itC.next();
					hostList.add(comment);
				}
			}
			
			sb = new StringBuffer();
			sb.append(resultHost);
			List<String> alias = m_hostsMap.get(resultHost);
			for (int i = 0; i < alias.size(); i++)
			{
				String aliasStr = alias.get(i);
				Matcher m = spacesIn.matcher(aliasStr);
				if(m.matches())
					sb.append(" ").append('"').append(aliasStr).append('"');
				else
					sb.append(" ").append (aliasStr);
			}
			hostList.add(sb.toString());
		}

		// The trailing lines kept under "" are inserted before the first host line, followed by
		// the comments of hosts no longer in the map.
		List<String> comments = new ArrayList<String>();
		if (m_headers.get("") != null)
			comments.addAll(m_headers.get(""));
		
		// append comments of deleted hosts
		Map<String, List<String>> commentsFromDeletedHosts = new HashMap<String, List<String>>(m_headers);
		commentsFromDeletedHosts.keySet().removeAll(m_hostsMap.keySet());
		commentsFromDeletedHosts.remove("");
		Iterator<Map.Entry<String, List<String>>> itCD = commentsFromDeletedHosts.entrySet().iterator();
		while (itCD.hasNext())
		{
			Map.Entry<String, List<String>> en = itCD.next();
			comments.addAll(en.getValue());
			comments.add("");
		}
		
		if (comments != null && comments.size() > 0)
			hostList.addAll(0, comments);
		
		return hostList;
	}
	
	//Content Provider Methods	
	public Object[] getChildren(Object parentElement) 
	{
		// Children of any node are its alias objects as returned by the tree object.
		return ((ResultHostTreeObject) parentElement).getAliases().toArray();
	}

	public Object getParent(Object element) 
	{
		if (element == null) return null;
		return ((ResultHostTreeObject) element).getParent();
	}

	public boolean hasChildren(Object element) 
	{
		if (((ResultHostTreeObject)element).getAliases().size() > 0)
			return true;
	    return false;
	}

	public Object[] getElements(Object inputElement) 
	{ 
		// The input is expected to be the root, and it is flattened through getAliasesRecursive.
		return ((ResultHostTreeObject) inputElement).getAliasesRecursive().toArray(); 
	}

	public void dispose() { }
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) { }
	
	@Override
	public void update(ViewerCell cell) 
	{
		// Host rows show their name in column 0 and a grey background in columns 0 to 2. Alias
		// rows show the alias name in column 1 and the agent ID in column 2. Column 3 shows the
		// header comment lines, each ending in a newline.
		Object element = cell.getElement();
		if (element instanceof ResultHostTreeObject)
		{
			ResultHostTreeObject host =  (ResultHostTreeObject) element;
			int colIndex = cell.getColumnIndex();
			String text = "";
			switch (colIndex)
			{
				case 0 : 	text = host.getHostName();
							if (host.isHost()) 
							{
								cell.setText(text);
								cell.setBackground(BMUI.color_lightGrey);
							} else
								cell.setText(text);
							break;
				case 1 : 	if (host.isHost()) 			cell.setBackground(BMUI.color_lightGrey);
						   	else if (host.isAlias()) 	cell.setText(host.getAliasName());
							break;
				case 2 : 	if (host.isHost())			cell.setBackground(BMUI.color_lightGrey);
						    else if (host.isAlias())	cell.setText(host.getAgentID()); 
						    break;
				/*
				 * Display the host's header comment lines as is
				 */
				case 3 : 	List<String> list = m_headers.get(host.getHostName());
							if (list != null)
							{
								StringBuffer sb = new StringBuffer();
								for (String line : list)
								{
									sb.append(line).append('\n');
								}								
								cell.setText(sb.toString());
							}break;
			}
		}
		// The superclass call applies the text and colours set on the cell.
		super.update(cell);
	}
	
}
