/*
 * Keeps an in-memory cache of forward policies, keyed by policy name and loaded from the .fwd.xml
 * files in the user policies directory, and shares it as a single process-wide instance. Query
 * methods split or filter that cache by user versus server policies, by role and by filter number.
 * Saving writes the local file and then sends its path to the server with ScPutForwardPolicy.
 * Deleting asks the server through ScDeleteForwardPolicy first and only then removes the file and
 * cache entry; both report the outcome in a message box. getCube turns the cache into a graph of
 * users, policies and filters, and two refresh helpers redraw the ServerFilterView.
 */
package com.britevio.boom.gui.policies;

import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.views.ServerFilterUsersTab;
import com.britevio.boom.gui.views.ServerFilterView;
import com.britevio.ctrl.sc.in.ScDeleteForwardPolicy;
import com.britevio.ctrl.sc.in.ScPutForwardPolicy;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.ext.FPolicyFactory;
import com.britevio.shared.ext.ForwardFilter;
import com.britevio.shared.ext.ForwardPolicy;
import com.britevio.shared.space.GCube;
import com.britevio.shared.space.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class FPolicyManager
{
	/**
	 * Created lazily by getInstance and then shared by all callers.
	 */
	private static FPolicyManager m_fPolicyManager = null;
	/**
	 * Used to write and delete single policy files when saving and deleting; initFPolicies loads
	 * through its own factory instance.
	 */
	private FPolicyFactory m_fPolicyFactory = null;
	/**
	 * Policy cache keyed by policyName; being a concurrent map, iterating its values does not
	 * throw ConcurrentModificationException while entries are added or removed.
	 */
	private ConcurrentHashMap<String,ForwardPolicy>	m_forwardPolicies = null;
	
	
	/**
	 * Double-checked creation under the class lock. The directory is created only after the
	 * constructor has already run initFPolicies, so on a first run with no directory that load
	 * logs an error and the cache starts empty.
	 */
	public static FPolicyManager getInstance()
	{
		if (m_fPolicyManager == null)
		{
			synchronized (FPolicyManager.class)
			{
				if (m_fPolicyManager == null)
				{
					m_fPolicyManager = new FPolicyManager();
					File f = new File(Repository.getUserPoliciesDirectory());
					if (!f.exists())
						f.mkdirs();
				}
			}
		}
		return m_fPolicyManager;
	}

	
	private FPolicyManager()
	{
		m_fPolicyFactory = new FPolicyFactory();
		m_forwardPolicies = new ConcurrentHashMap<String,ForwardPolicy>();
		
		initFPolicies();
	}
	
	
	
	/**
	 * Replaces the whole cache: it is cleared, then every file ending in .fwd.xml is loaded. A
	 * file that fails to load or yields null is logged and skipped without stopping the rest. When
	 * two files carry the same policyName, the one listed later wins. If the directory is missing,
	 * the method returns before clearing, so the cache keeps its old content.
	 */
	public void initFPolicies()
	{
		File f1;
		File[] farr;
		int i;
		FPolicyFactory pf;
		ForwardPolicy fp;

		
		f1 = new File(Repository.getUserPoliciesDirectory());
		
		if ((f1 == null) || (!f1.isDirectory()))
		{
			RTLogger.print(1,"ERROR 'policies' directory not found");
			return;
		}

		farr = f1.listFiles();
		pf = new FPolicyFactory();
		
		m_forwardPolicies.clear();
		
		for (i=0; i<farr.length; i++)
		{
			
			if (farr[i].getName().endsWith(".fwd.xml"))
			{				
				try
				{
					fp = pf.loadForwardPolicy(farr[i]);
					
					if (fp == null)
						throw new RuntimeException("Invalid FwdPolicy file. "+farr[i].getName());

						
					m_forwardPolicies.put(fp.policyName, fp);
				}
				catch(Throwable e)
				{
					RTLogger.print(3, "", e);				
				}
			}
			
		}//for
	}

	
	
	/**
	 * Returns a new list, so callers may change it without touching the cache; the order follows
	 * the map's iteration.
	 */
	public ArrayList<ForwardPolicy> getAllForwardPolicies()
	{
		ArrayList<ForwardPolicy> arr = new ArrayList<ForwardPolicy>();
		
		arr.addAll(m_forwardPolicies.values());
		
		return arr;
	}
	
	
	/**
	 * User policies are those whose isUserPolicyValid is true, and getServerPolicies takes the
	 * rest, so every cached policy lands in exactly one of the two lists.
	 */
	public ArrayList<ForwardPolicy> getUserPolicies()
	{
		ArrayList<ForwardPolicy> arr = new ArrayList<ForwardPolicy>();

		ForwardPolicy fp;
		Collection<ForwardPolicy> col = m_forwardPolicies.values();
		Iterator<ForwardPolicy>	it = col.iterator();
		
		while(it.hasNext())
		{
			fp = it.next();
			if (fp.isUserPolicyValid())
			{
				arr.add(fp);
			}
		}
		
		return arr;
	}

	
	// Returns all policies filtering by RoleID
	public ArrayList<ForwardPolicy> getUserPoliciesByRoleID(String roleID)
	{
		ArrayList<ForwardPolicy> arr = new ArrayList<ForwardPolicy>();
		
		// A null or empty ID yields an empty list. Otherwise the ID is resolved to a role name
		// through the user manager, and matching is delegated to getUserPoliciesByRoleName.
		if (roleID != null && roleID.length() > 0)
		{
			/* Get the policies by roleName */
			String roleName = Repository.getInstance().getUserManager().getRoleByID(roleID).getName();
			arr = getUserPoliciesByRoleName(roleName);
		}
		
		return arr;
	}
	
	// Returns all policies filtering by RoleName
	public ArrayList<ForwardPolicy> getUserPoliciesByRoleName(String roleName)
	{
		ArrayList<ForwardPolicy> arr = new ArrayList<ForwardPolicy>();

		if (roleName != null && roleName.length() > 0)
		{
			// Cleaning the roleName before comparing it with Policy related roles.
			roleName = removeBrackets(roleName);
			
			
			ForwardPolicy fp;
			Collection<ForwardPolicy> col = m_forwardPolicies.values();
			Iterator<ForwardPolicy>	it = col.iterator();
			
			while(it.hasNext())
			{
				fp = it.next();
				
				if (fp.isUserPolicyValid())
				{
					// Only the first condition's associated users are compared. A role may be
					// stored as "[Admin]" while the argument is "Admin" or "[Admin]"; stripping
					// brackets on both sides makes them match.
					List<String> userRoles = fp.getConditions().getConditionList().get(0).getUsersAssociated();
					String foundRoleName;
					/* get all roleNames of each policy and compare with roleName */
					for (int i = 0; i < userRoles.size(); i++)
					{
						/* Removes brackets to do a clean comparison */
						foundRoleName = removeBrackets(userRoles.get(i));
						
						// A policy is added once per matching entry, so a policy that lists the
						// same role twice appears twice in the result.
						if (roleName.equals(foundRoleName))
							arr.add(fp);
					}
				}
			}
			
			return arr;
		}

		return arr;
	}
	
	
	/**
	 * Strips at most one leading "[" and one trailing "]", each independently: "[Ops]" gives
	 * "Ops", "[Ops" gives "Ops", and "[[Ops]]" gives "[Ops]". A null argument throws
	 * NullPointerException.
	 */
	public String removeBrackets (String roleName)
	{
		// Removes start brackets
		if (roleName.startsWith("["))
			roleName = roleName.substring(1);

		// Removes end brackets
		if (roleName.endsWith("]"))
			roleName = roleName.substring(0, roleName.length()-1);
		
		return roleName;
	}
	
	
	
	
	public ArrayList<ForwardPolicy> getServerPolicies()
	{
		ArrayList<ForwardPolicy> arr = new ArrayList<ForwardPolicy>();
		
		ForwardPolicy fp;
		Collection<ForwardPolicy> col = m_forwardPolicies.values();
		Iterator<ForwardPolicy>	it = col.iterator();
		
		while(it.hasNext())
		{
			fp = it.next();
			if (!fp.isUserPolicyValid())
				arr.add(fp);
		}
		
		return arr;
	}
	
	
	
	
	/**
	 * Union of the filter numbers used by all cached policies; the HashSet drops numbers that
	 * several policies share and keeps no order.
	 */
	public Set<Integer> getAllFilters()
	{
		Set<Integer> ffset = new HashSet<Integer>();
		ForwardPolicy fp;
		Iterator<ForwardPolicy>	it = m_forwardPolicies.values().iterator();
				
		while(it.hasNext())
		{
			fp = it.next();
			ffset.addAll(fp.getFilters());
		}
		
		return ffset;
	}
	
	
	
	
	/**
	 * Names of every policy whose filter list contains ffNumber, kept sorted alphabetically by the
	 * TreeSet; the set is empty when no policy uses that filter.
	 */
	public Set<String> getLinkedFPolicyNames (Integer ffNumber)
	{
		Set<String> names = new TreeSet<String>();
		ForwardPolicy fp;
		Iterator<ForwardPolicy> it = m_forwardPolicies.values().iterator();
		
		while(it.hasNext())
		{
			fp = it.next();
			if (fp.getFilters().contains(ffNumber))
				names.add(fp.policyName);
		}
		
		return names;
	}
	
	
	/**
	 * Returns null when no policy of that name is cached.
	 */
	public ForwardPolicy getFPolicyByName (String fpName)
	{
		return m_forwardPolicies.get(fpName);
	}
	
	
	
	
	/**
	 * Replaces any cached policy with the same name; the file and the server are not touched.
	 */
	public void addForwardPolicy(ForwardPolicy fp)
	{
		m_forwardPolicies.put(fp.policyName, fp);
	}
	
	
	public void removeForwardPolicy(ForwardPolicy fp)
	{
		// The two-argument remove deletes the entry only while the name still maps to a policy
		// equal to fp, so a different policy stored under that name stays.
		m_forwardPolicies.remove(fp.policyName, fp);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	
	public boolean saveForwardPolicy(ForwardPolicy fp, String origPolicyName, boolean displayMsg)
	{
		File file;
		String fullPath;
		ScPutForwardPolicy sc;
		// Becomes true only when the server accepts the policy; the local file is written either
		// way.
		boolean isOK = false;
		
		
		RTLogger.print(5, "Save Forward Policy "+fp.policyName+" (origPolName="+origPolicyName+")");
		
		// The file is named after policyName, and origPolicyName is sent to the server.
		fullPath = Repository.getUserPoliciesDirectory() +fp.policyName+".fwd.xml";
		file = new File(fullPath);
		// On a rename, the file under the old name is deleted first, so only the file with the new
		// name remains; the server still receives origPolicyName along with the new path.
		if (origPolicyName != null && !origPolicyName.equals(fp.policyName))
			new File(Repository.getUserPoliciesDirectory() +origPolicyName+".fwd.xml").delete();
		
		// The file must exist before the server command runs, since ScPutForwardPolicy is given
		// its path rather than the policy object.
		m_fPolicyFactory.storeForwardPolicy(fp, file);
		

		sc = new ScPutForwardPolicy(Repository.getInstance(), origPolicyName, fullPath);
		sc.run();

		
		// A failure always shows an error box, even when displayMsg is false; only the success box
		// depends on displayMsg.
		if (sc.isSuccess())
		{
			isOK = true;
			if (displayMsg)
				new ShowMessageBox("Save Forward Policy", fp.policyName+" has been saved!", 2);
			
			RTLogger.print(5, "Saved FPolicy to the server "+fp.policyName);
		}
		else
		{
			RTLogger.print(1, "Error saving FPolicy to the server "+fp.policyName);			
			new ShowMessageBox("Error saving FPolicy", "Error saving FPolicy "+fp.policyName+" to the server!\n"+sc.getResultObject(), 1);
		}

		return isOK;
	}

	
	
	public void deleteForwardPolicy(ForwardPolicy fp, String origName)
	{
		File file;
		String fullPath;
		ScDeleteForwardPolicy sc;
		
		
		RTLogger.print(5, "Delete Forward Policy "+fp.policyName);
		
		// The server is asked first, and the local file and cache entry are removed only once it
		// reports success, so a failed delete leaves both in place.
		sc = new ScDeleteForwardPolicy(Repository.getInstance(), fp.policyName);
		sc.run();
		
		
		if (sc.isSuccess())
		{
			fullPath = Repository.getUserPoliciesDirectory() +fp.policyName+".fwd.xml";
			file = new File(fullPath);
			
			m_fPolicyFactory.deleteForwardPolicy(fp, file);
			m_forwardPolicies.remove(fp.policyName);
				
			new ShowMessageBox("Delete Forward Policy", "The Forward Policy "+fp.policyName+" has been deleted", 2);
		}
		else
		{
			RTLogger.print(1, "Error deleting FPolicy from the server "+fp.policyName);
			new ShowMessageBox("Error deleting FPolicy", "Error deleting FPolicy "+fp.policyName+" from the server!\n"+sc.getResultObject(), 1);
		}
	}

	
	
	/**
	 * Deletes each policy on its own: a server failure for one is logged and collected, and the
	 * loop moves on to the next. An empty list returns at once with no message box.
	 */
	public void deleteForwardPolicy(List<ForwardPolicy> fPolicies)
	{
		if (fPolicies.isEmpty())
			return;
		
		
		RTLogger.print(5, "Delete "+fPolicies.size()+" Forward Policies");
		
		ForwardPolicy fp;
		StringBuffer sb_success = new StringBuffer();
		StringBuffer sb_error = new StringBuffer();
		
		for (int i = 0; i < fPolicies.size(); i++)
		{
			fp = fPolicies.get(i);
			
			/* Send command to server for deleting the current policy */
			ScDeleteForwardPolicy sc = new ScDeleteForwardPolicy(Repository.getInstance(), fp.policyName);
			sc.run();
			
			if (sc.isSuccess())
			{
				// Delete the current policy
				String fullPath = Repository.getUserPoliciesDirectory() +fp.policyName+".fwd.xml";
				File file = new File(fullPath);
				
				m_fPolicyFactory.deleteForwardPolicy(fp, file);
				m_forwardPolicies.remove(fp.policyName);
				
				// Add the current policy to the success string buffer
				sb_success.append("\n"+fp.policyName);
			}
			else
			{
				RTLogger.print(1, "Error deleting FPolicy from the server "+fp.policyName);
				
				// Add the current policy to the error string buffer
				sb_error.append("\n"+fp.policyName+" -> "+sc.getResultObject());
			}
			
		}// For
		
	
		// Display appropriate messages
		StringBuffer sb = new StringBuffer();
		
		if (sb_success.length() > 0)
			sb.append("Successfully deleted: "+sb_success.toString());
		
		if (sb_error.length() > 0)
			sb.append("\nError deleting FPolicies from the Server: "+sb_error.toString());
		
		// One summary box lists both outcomes; for example, two successes and one failure give a
		// "Successfully deleted" section with two names and an error section with one name and its
		// server result.
		new ShowMessageBox("Delete Forward Policies", sb.toString(), 2);
	}
	
	
	
	/*
	 * Refresh ServerFilterView tab FPolicies
	 */
	public void refreshServerFilterView()
	{
		ServerFilterView instance = ServerFilterView.getInstance();
		
		// Skips the refresh when the view was never created or is still new.
		if (instance != null && !instance.isNew())
			instance.refreshView(false);
	}
	
	
	/*
	 * Refresh ServerFilterView tab FFilters
	 */
	public void refreshFFilterView()
	{
		ServerFilterView instance = ServerFilterView.getInstance();

		if (instance != null)
		{
			// Redraws both the attribute filter tab and the users tab graph, and only when the
			// view exists.
			instance.refreshAttributeFilterTab(null);
			ServerFilterUsersTab.getInstance().refreshGraph();
		}
	}
	
	
	
	
	/**
	 * Builds a display graph with three kinds of node: one per policy with id "FWD:"+name, one per
	 * distinct user or role with id "User:"+name, and one per distinct filter with id
	 * "FF:"+number. Users link to the policies that list them, and policies link to their filters,
	 * so a user named in two policies gets one node with two links.
	 */
	public GCube getCube()
	{
		GCube gcube;
		Node node;
		ForwardPolicy fp;
		Integer id;
		ForwardFilter ff;
		Node filter;
		List users;
		String fpolicyID;
		String filterNodeID;
		String userNodeID;
		Node nodeUser;
		int countUsers;
		int countFilters;
		
		
		gcube = new GCube(false);
		
		ArrayList<ForwardPolicy> list = new ArrayList<ForwardPolicy>();
		list.addAll(m_forwardPolicies.values());
		// Sorting by ForwardPolicy's natural order keeps the policy node indexes the same from one
		// call to the next.
		java.util.Collections.sort(list);
		
		
		Iterator<ForwardPolicy>	i_fpol =  list.iterator();
		int idx = 0;
		countUsers = 0;
		countFilters = 0;
		
		for (int i=0; i<list.size(); i++)
		{
			fp = list.get(i);
			fpolicyID = "FWD:"+fp.policyName;
			
			node = new Node(gcube, fpolicyID, idx++, 2., 0, fp.policyName, "fwd");
			node.setProperty("ACTIVE", fp.isActive()+"");
			gcube.addNode(node);
			
			
			/* Users Association */
			users = fp.getAllUsers();
			
			for (int j=0; j<users.size(); j++)
			{
				String user = (String)users.get(j);
				
				/* Check if the name and case matches the REAL */
				if (user.startsWith("["))
				{
					/* Role */
					String tmp = Repository.getInstance().getUserManager().getCorrectRoleName(user);
					if (tmp != null)
						user = "["+tmp+"]";				
				}
				else
				{
					/* User */
					String tmp = Repository.getInstance().getUserManager().getCorrectUserName(user);
					if (tmp != null)
						user = tmp;
				}
				
				
				userNodeID = "User:"+user;
				nodeUser = gcube.getNode(userNodeID);
				
				// A user node is created only the first time its id is seen; countUsers numbers
				// user nodes separately from policy and filter nodes.
				if (nodeUser == null)
				{
					nodeUser = new Node(gcube, userNodeID, countUsers, 1., 0, user, "usr");
					
					// If the current user has sufficient rights, check if the user\role exists in the system.
					// If the user\role doesn't exist, mark them as inactive
					 if (Repository.getInstance().getRights(UserRight.RIGHT_USERMGMT) > UserRight.GUEST)
					 {
						 if (user.startsWith("["))
						 {
							 /* Remove the [] if appropriate */
							 String roleName = user.replace("[", "");
							 roleName = roleName.replace("]", "");
							 
							 if (!Repository.getInstance().getUserManager().roleExist(roleName))
								 nodeUser.setProperty("ACTIVE", "false");
						 }
						 else
						 {
							 if (!Repository.getInstance().getUserManager().userExist(user))
								 nodeUser.setProperty("ACTIVE", "false");
						 }
					 }
					
					gcube.addNode(nodeUser);
					countUsers++;
				}
				
				nodeUser.addTargetYminus(gcube, fpolicyID, "");
								
			}//For users
						
			
			/* Filters Association */
			for (int k=0; k<fp.m_filters.size(); k++)
			{
				try
				{
					id = fp.m_filters.get(k);
					
					// A filter that cannot be looked up or described is logged and skipped, and
					// the policy's remaining filters are still linked.
					ff = FFilterManager.getInstance().getFilter(id);
					filterNodeID = "FF:"+id;
					
					if (gcube.getNode(filterNodeID) == null)
					{
						filter = new Node(gcube, filterNodeID, countFilters, 3., 0, id+" "+ff.toString(), "fgf");
						gcube.addNode(filter);
						countFilters++;
					}
				
					node.addTargetYminus(gcube, filterNodeID, "");
				}
				catch(Exception e)
				{
					RTLogger.print(1, e.getMessage());
				}
			}
			
		}//for FPolicies
		
		
		gcube.setDataObject("N_USERS", countUsers-1);
		gcube.setDataObject("N_FILTERS", countFilters-1);		
		gcube.setDataObject("N_POLICIES", list.size());		
		
		return gcube;
	}
	
}
