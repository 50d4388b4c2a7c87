/*
 * Parses node group definition text into a static tree under a _Groups node and records the tree
 * paths tied to each agent host and each MEMBER_ assignment. readFile keeps a list of current
 * parent groups: NODE_GROUP or NODE headers select them, a SUBENTITIES NODE section adds subgroups
 * or agents beneath them, and a SUBENTITIES TEMPLATE section records assignments against them.
 * saveNodeGroupXML then attaches agents under their groups and writes the tree as XML.
 */
package com.britevio.boom.omu;

import com.britevio.log.RTLogger;
import com.britevio.log.SALogger;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.StrUtils;
import com.britevio.shared.utils.TreeObject;
import com.britevio.shared.utils.XMLTree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;

public class OMUNodeGroupsReader
{
	public static Map<String,List<String>> m_assignmentsGR = new HashMap<String, List<String>>();
	public static Map<String,List<String>> m_assignmentsPO = new HashMap<String, List<String>>();
	public static Map<String,List<String>> m_agents = new HashMap<String, List<String>>();

	private static GroupTreeObject root_Nodes = new GroupTreeObject(new TreeObject("root", "", null));
	private static GroupTreeObject NodeGroups = new GroupTreeObject(new TreeObject("_Groups", "", null));

	static
	{
		// NODE_GROUP names not yet in the tree are added under _Groups, so that node must hang
		// from the root; clearTrees rebuilds the same link.
		root_Nodes.addElement(NodeGroups);
	}
	public static GroupTreeObject getNodeGroupsTree()
	{
		return root_Nodes;
	}
	public static void clearTrees()
	{
		// Only the two assignment maps are emptied here; m_agents keeps its entries.
		root_Nodes.clean();
		NodeGroups = new GroupTreeObject(new TreeObject("_Groups", "", null));
		root_Nodes.addElement(NodeGroups);
		m_assignmentsGR.clear();
		m_assignmentsPO.clear();
	}
	public static void readFile(File file, SALogger logger)
	{
		FileReader in = null;
		BufferedReader br = null;

		try
		{
			in = new FileReader(file);
			br = new BufferedReader(in);
			String line = null;
			String currentNodeGroupName = null;
			List<GroupTreeObject> parentGTOs = new LinkedList<GroupTreeObject>();
			boolean nodesActive = false;
			boolean asnActive = false;
			StrUtils su = new StrUtils();
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				line = line.replace('\t', ' ');
				if (line.length() < 3)
					continue;

				if (line.startsWith("NODE_GROUP") == true) // NODE_GROUP lab2 {
				{
					currentNodeGroupName = su.removeQuotes(su.processQuoted(line)[1]);
					// Every group of that name already in the tree becomes a current parent, even
					// if there are several. A new group under _Groups is created only when none is
					// found.
					parentGTOs = root_Nodes.findGroups(currentNodeGroupName, "");
					if (parentGTOs.size() == 0)
					{
						GroupTreeObject parentGTO = new GroupTreeObject(new TreeObject(currentNodeGroupName, "", null));
						NodeGroups.addElement(parentGTO);
						parentGTOs = new LinkedList<GroupTreeObject>();
						parentGTOs.add(parentGTO);
					}
				}
				else if(line.startsWith("NODE { IP ") == true) // NODE { IP test.xy } {
				{
					// The host is the fifth token returned by processQuoted. The agent object is
					// never added to the tree; it only becomes the sole current parent, so later
					// lines are recorded through fillList against it.
					String hostname = su.removeQuotes(su.processQuoted(line)[4]);
					parentGTOs = new LinkedList<GroupTreeObject>();
					GroupTreeObjectLast agent = new GroupTreeObjectLast(new TreeObject(currentNodeGroupName, "agt", hostname), null, null);
					parentGTOs.add(agent);
				}
				else if (line.startsWith("SUBENTITIES NODE") == true) // SUBENTITIES NODE {   SubGroup1; SubGroup2;  }
				{
					// The two section flags exclude each other, and continue keeps the header line
					// itself from being parsed as content.
					nodesActive = true;
					asnActive = false;
					continue;
				}
				else if (line.startsWith("SUBENTITIES TEMPLATE") == true)
				{
					nodesActive = false;
					asnActive = true;
					continue;
				}
				if (nodesActive == true)
				{
					if (line.equals(";") == true)
					{
						nodesActive = false;
						currentNodeGroupName = null;
					}
				}
				if (asnActive == true)
				{
					if (line.equals(";") == true)
					{
						asnActive = false;
						currentNodeGroupName = null;
					}
				}
				if (nodesActive == true)
				{
					String [] arrA = su.processQuoted(line);
					// An IP line with at least three tokens names an agent host, and the current
					// parents' locations are added to that host's list in m_agents.
					if ((arrA.length > 2) && ("IP".equalsIgnoreCase(arrA[0]) == true))	// an agent!
					{
						String hostName = su.removeQuotes(arrA[2]);
						List<String> ng_paths = m_agents.get(hostName);

						if (ng_paths == null)
						{
							ng_paths = new LinkedList<String>();
							m_agents.put(hostName, ng_paths);
						}
						fillList(parentGTOs, ng_paths);
					}
					else
					{
						String name = su.removeQuotes(line);
						if (name.contains(" IP_FLAGS "))
							continue;

						// A single subgroup instance is shared by every current parent that lacks
						// a child of that name and type.
						GroupTreeObject subGroup = new GroupTreeObject(new TreeObject(name, "", null));

						Iterator<GroupTreeObject> itng = parentGTOs.iterator();
						while (itng.hasNext())
						{
							GroupTreeObject groupTreeObject = itng.next();
							if (groupTreeObject.getChild(subGroup.getName(), subGroup.getType()) == null)
							{
								groupTreeObject.addElement(subGroup);
							}
						}
					}
				}
				// MEMBER_TEMPLATE_GROUP lines go to m_assignmentsGR. Every other MEMBER_ kind, for
				// example MEMBER_POLICY_GROUP TTTM_Policy4_1.0, goes to m_assignmentsPO, keyed by
				// its second token.
				if (asnActive == true)
				{
					/*
					 	line: MEMBER_TEMPLATE_GROUP Policy_Group1
					 	line: MEMBER_POLICY_GROUP TTTM_Policy4_1.0
					 	line: MEMBER_POLICY_TEMPLATE TTTM_Template5_3.1.6
					 	line: MEMBER_INSTRUCTION_OVERRIDE xxx@ClassAd
					*/
					if (line.startsWith("MEMBER_TEMPLATE_GROUP"))
					{
						String name = su.removeQuotes(su.processQuoted(line)[1]);
						List<String> alist = m_assignmentsGR.get(name);
						if (alist == null)
						{
							alist = new LinkedList<String>();
							m_assignmentsGR.put(name, alist);
						}
						fillList(parentGTOs, alist);
					}
					else if (line.startsWith("MEMBER_"))
					{
						String name = su.removeQuotes(su.processQuoted(line)[1]);
						List<String> alist = m_assignmentsPO.get(name);
						if (alist == null)
						{
							alist = new LinkedList<String>();
							m_assignmentsPO.put(name, alist);
						}
						fillList(parentGTOs, alist);
					}
				}
			}
			
		}
		catch (Throwable e)
		{
			// Any failure, including a header with too few tokens, aborts the rest of the file.
			// Entries added before the failure remain in the tree and maps.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			try {br.close();} catch (Throwable e) {}
			try {in.close();} catch (Throwable e) {}
		}
	}
	/**
	 * Adds each parent's location once: for an "agt" parent its tree object's object value, and
	 * for any other parent its tree path.
	 */
	protected static void fillList(List<GroupTreeObject> parentGTOs,
			List<String> ng_paths)
	{
		Iterator<GroupTreeObject> itng = parentGTOs.iterator();
		while (itng.hasNext())
		{
			GroupTreeObject groupTreeObject = itng.next();
			String currentPath = null;
			
			if ("agt".equals(groupTreeObject.getType()))
			{
				currentPath = groupTreeObject.getTreeObject().getObject() + "";
			}
			else
				currentPath = groupTreeObject.getPath();

			if (ng_paths.contains(currentPath) == false)
			{
				ng_paths.add(currentPath);
			}
		}
	}
	/**
	 * Each agent's clone is added under every recorded path that searchPath finds. Paths that are
	 * not found, and failed clones, are skipped. The clones stay in the shared tree after saving.
	 */
	public static void saveNodeGroupXML(String filepath)
	{
		Iterator<Map.Entry<String, List<String>>> it = OMUNodeGroupsReader.m_agents.entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry<String, List<String>> en = it.next();
			// open a last group:
			TreeObject to = new TreeObject(en.getKey(), "agt", en.getKey());
			GroupTreeObjectLast gtol = new GroupTreeObjectLast(to, en.getKey(), null);

			Iterator<String> itNg = en.getValue().iterator();
			while (itNg.hasNext())
			{
				String ngPath = itNg.next();
				GroupTreeObject gto = root_Nodes.searchPath(ngPath, "");
				try
				{
					
					if (gto != null)
					{
						gto.addElement(gtol.clone());
					}
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}
			}			
		}

		XMLTree m_xmlTools = new XMLTree();
		Document doc = m_xmlTools.getXML(root_Nodes);

		File gt = new File(filepath);

		try
		{
			XMLFactory.writeXml(doc, filepath);
		}
		catch (Throwable e)
		{
			RTLogger.print(1,"Error saving " + filepath, e);
		}
		// File.length returns 0 for a missing or empty file, so in that case the document is
		// written a second time. Failures on either attempt are only logged.
		if (gt.length() == 0)
		{
			try
			{
				XMLFactory.writeXml(doc, filepath);
			}
			catch (Throwable e)
			{
				RTLogger.print(1,"2xError saving " + filepath, e);
			}
		}
	}
}
