/*
 * Builds two static in-memory trees from a line-based group definition file: a policy tree under a
 * "Policies" node and an assignment tree under an "Assignments" node. readFile walks the file line
 * by line, keeping the most recent TEMPLATE_GROUP as the current parent for the member lines that
 * follow, so line order matters. Each policy line adds a node to the policy tree and a leaf,
 * pointing at that node's path, to every assignment folder of the parent's name. After the file is
 * read, three passes reshape the assignment groups. saveTree writes any tree to XML, and
 * clearTrees resets both trees between reads.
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
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

public class OMUPolicyGroupsReader
{
	/**
	 * Both roots are static and shared by every caller, so successive readFile calls add to the
	 * same trees unless clearTrees runs first.
	 */
	private static GroupTreeObject root_Policies = new GroupTreeObject(new TreeObject("root", "", null));
	private static GroupTreeObject policies = new GroupTreeObject(new TreeObject("Policies", "toplevel", null));
	private static GroupTreeObject root_ASN;
	private static GroupTreeObject asn;
	 static {
		root_Policies.addElement(policies);
        root_ASN = new GroupTreeObject(new TreeObject("root", "", null));
        asn = new GroupTreeObject(new TreeObject("Assignments", "toplevel", null));
        root_ASN.addElement(asn);

	}

	public static GroupTreeObject getPolicyTree() {
		return root_Policies;
	}
	
	public static GroupTreeObject getAsnTree() {
		return root_ASN;
	}
	
	/**
	 * The top-level children are rebuilt after clean(), so callers holding the old policies or asn
	 * nodes keep detached objects.
	 */
	public static void clearTrees() {
		root_Policies.clean();
		policies = new GroupTreeObject(new TreeObject("Policies", "toplevel", null));
		root_Policies.addElement(policies);
		root_ASN.clean();
		asn = new GroupTreeObject(new TreeObject("Assignments", "toplevel", null));
		root_ASN.addElement(asn);
	}
	
	/**
	 * Fails fast with an unchecked exception when the path does not exist, instead of letting
	 * FileReader throw.
	 */
	public static void readFile(String filePath, SALogger logger)
	{
		File f = new File(filePath);
		if(f.exists()){
			readFile(f, logger);
		} else	throw new RuntimeException("File not found: " + filePath);
		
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
			
			String parentElement = null;
			GroupTreeObject parentGTOinPolicyTree = null;
			
			StrUtils su = new StrUtils();
			
			while ((line = br.readLine()) != null)
			{
				line = line.trim();
				// The name is always the last token of the split line, e.g. MEMBER_OPCMSG "syslog"
				// yields "syslog" once quotes are removed.
				String [] omuLineSplitted = su.processQuoted(line);
				String omuName = omuLineSplitted[omuLineSplitted.length-1];
				if(line.startsWith("TEMPLATE_GROUP")){
					parentElement = null;
					try {
						parentElement = su.removeQuotes(omuName);
						// The lookup spans the whole policy tree, so a name first seen as a
						// subfolder is reused as the parent rather than duplicated.
						parentGTOinPolicyTree = root_Policies.findFirstGroupByName(parentElement);
						if(parentGTOinPolicyTree == null){
							parentGTOinPolicyTree = new GroupTreeObject(new TreeObject(parentElement, "", null));
							policies.addElement(parentGTOinPolicyTree);
							GroupTreeObject clone = parentGTOinPolicyTree.clone();
							clone.setType("pga");
							asn.addElement(clone);
						}

						// Covers a parent found above that already existed, which skipped the
						// block that adds its "pga" assignment group; any error in this block is
						// discarded and reading goes on.
						if(asn.getChild(parentElement, "pga") == null){
							GroupTreeObject asngto = new GroupTreeObject(new TreeObject(parentElement, "pga", null));
							asn.addElement(asngto);
						}
					}catch(Throwable e){
						e.getCause();
					}
								
				}else if(line.startsWith("MEMBER_TEMPLATE_GROUP")){
					
					// parentElement and parentGTOinPolicyTree are not changed here, so later
					// member lines still attach to the enclosing TEMPLATE_GROUP; member lines rely
					// on a TEMPLATE_GROUP line above them.
					String subFolder = su.removeQuotes(omuName);
					GroupTreeObject asnGroup = asn.getChild(parentElement, "pga");
					GroupTreeObject gto = new GroupTreeObject(new TreeObject(subFolder, "", null));
					parentGTOinPolicyTree.addElement(gto);
					if(asnGroup != null) {
						GroupTreeObject clone = gto.clone();
						// If the subfolder is itself a template group, its assignment content is
						// copied in, typed "" so later passes treat it as a subfolder, not a
						// top-level group.
						GroupTreeObject asnFound = asn.getChild(clone.getName(), "pga");
						if (asnFound != null){
							GroupTreeObject asnCopy = asnFound.clone();
							asnCopy.setType("");
							try{
							asnGroup.addElement(asnCopy);
							} catch(Throwable e){
								
								e.printStackTrace();
							}
						}else {
							asnGroup.addElement(gto.clone());
						}
					}
					
				}else if(line.startsWith("MEMBER_OPCMSG") || 
						line.startsWith("MEMBER_LOGFILE") ||
						line.startsWith("MEMBER_SNMP") ||
						line.startsWith("MEMBER_SCHED")
					)
				{
					String polName = su.removeQuotes(omuName);
					polName = PolicyConvereter.normalizePolicyName(polName);
					GroupTreeObjectLast gto = null;
					// A policy already present anywhere is reused, so its leaf paths point at its
					// first location only.
					gto = root_Policies.findElement(polName, "msg");
					if(gto == null){
						gto = new GroupTreeObjectLast(new TreeObject(polName, "msg", null) , null, null);
						parentGTOinPolicyTree.addElement(gto);
					}
					
                    String parentNameAsn = parentGTOinPolicyTree.getName();
                    if("MS Windows 2K,XP & 2K3".equals(parentNameAsn)){
                    	System.out.println("");
                    } 
                    
					
					// Folders matching the parent name with either type receive the leaf; e.g.
					// under group "Unix", both the "pga" group and any "Unix" subfolder get
					// "syslog".
					List<GroupTreeObject> folders = root_ASN.findElements(parentNameAsn, "");
					folders.addAll(root_ASN.findElements(parentNameAsn, "pga"));
					
                   for(GroupTreeObject g : folders) {
                     g.addElement(new GroupTreeObjectLast(new TreeObject(polName, "msg", null), gto.getPath(), null));
                   }
					
				}else if(line.startsWith("MEMBER_MONITOR"))
				{
					String polName = su.removeQuotes(omuName);
					polName = PolicyConvereter.normalizePolicyName(polName);
					GroupTreeObjectLast gto = null;
					gto = root_Policies.findElement(polName, "mon");
					if(gto == null){
						gto = new GroupTreeObjectLast(new TreeObject(polName, "mon", null) , null, null);						
						parentGTOinPolicyTree.addElement(gto);
					}
					
					String parentNameAsn = parentGTOinPolicyTree.getName();
					List<GroupTreeObject> folders = root_ASN.findElements(parentNameAsn, "");
					folders.addAll(root_ASN.findElements(parentNameAsn, "pga"));
                    for(GroupTreeObject g : folders) {
                       g.addElement(new GroupTreeObjectLast(new TreeObject(polName, "mon", null), gto.getPath(), null));
                    }			
				}
			}
			// Copy each assignment group's content into the subfolders of the same name
			Iterator <GroupTreeObject> allAsnGrpsIT = asn.getElements().iterator();
			// Each subfolder's children are replaced by clones of the same-named group's children,
			// so subfolders mirror groups filled later in the file.
			while(allAsnGrpsIT.hasNext()){
				GroupTreeObject asnGrp = allAsnGrpsIT.next();
				List<GroupTreeObject> subfolders = asn.findElements(asnGrp.getName(), "");
				for(GroupTreeObject fo : subfolders) {
					fo.clean();
					List<GroupTreeObject> asnElements = asnGrp.getElements();
					for(GroupTreeObject el : asnElements) {
						fo.addElement(el.clone());
					}
				}
			}
			
			//Remove groups that contain no policies directly
			allAsnGrpsIT = asn.getElements().iterator();
			while(allAsnGrpsIT.hasNext()){
				GroupTreeObject asnGrp = allAsnGrpsIT.next();
				boolean isContainsLast = false;
				for(GroupTreeObject e:asnGrp.getElements()){
					if(e instanceof GroupTreeObjectLast){
						isContainsLast = true;
						break;
					}
						
				}
				// Only direct GroupTreeObjectLast children count; a group holding only subfolders
				// is dropped through the iterator, which edits the list returned by getElements().
				if(!isContainsLast){
					allAsnGrpsIT.remove();
					asnGrp.clean();
				}
			}
			
			
			//Remove top-level groups that also appear as subfolders
			allAsnGrpsIT = asn.getElements().iterator();
			while(allAsnGrpsIT.hasNext()){
				GroupTreeObject asnGrp = allAsnGrpsIT.next();
				List<GroupTreeObject> subfolders = asn.findElements(asnGrp.getName(), "");
				// Runs after the copy pass, so the group's content already lives in its subfolders
				// before the top-level group is removed.
				if(subfolders.size() > 0){
					allAsnGrpsIT.remove();
					asnGrp.clean();
				}
			}
		}catch(Throwable e){
			// Any failure, including a member line reached while parentGTOinPolicyTree is still
			// null, reaches callers as an unchecked exception.
			throw new RuntimeException(e);
		}
		finally
		{
			// If opening the file failed, br is null; the close call throws and is ignored, and
			// the reader is closed on the next line.
			try { br.close(); br = null; } catch (Throwable e) {}
			try { in.close(); in = null; } catch (Throwable e) {}
		}		
	}
	
	/**
	 * Locked on the class, so concurrent saves do not write at the same moment; errors are logged,
	 * never thrown.
	 */
	public synchronized static void saveTree(GroupTreeObject m_treeRoot, String filepath)
	{
		XMLTree m_xmlTools = new XMLTree();
		Document doc = m_xmlTools.getXML(m_treeRoot);
		File gt = new File(filepath);
		try {
			XMLFactory.writeXml(doc, filepath);
		} catch (Throwable e) {
			RTLogger.print(1, "Error saving " + filepath, e);
		}
		// File.length() is 0 both for an empty file and for a missing one, so a failed or empty
		// first write gets one retry.
		if(gt.length() == 0){
			try {
				XMLFactory.writeXml(doc, filepath);
			} catch (Throwable e) {
				RTLogger.print(1, "2xError saving " + filepath, e);
			}
			
		}
	}
}
