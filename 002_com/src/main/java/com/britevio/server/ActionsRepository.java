/*
 * Keeps an in-memory index of the actions read from the ".act.xml" files of one directory, where
 * each file forms a named group. The constructor scans the directory once. Later edits rewrite the
 * affected file through XMLFactory and keep two maps in step: action ID to Action, and file name
 * to the ordered IDs in that file. Group files are also registered with UserManager, whose
 * per-file rights decide which groups getTree shows to a user, and each editing method ends with
 * notifyUI so clients refetch the tree.
 */
package com.britevio.server;

import com.britevio.ctrl.sc.CMD;
import com.britevio.log.RTLogger;
import com.britevio.server.utils.BkpFile;
import com.britevio.shared.Action;
import com.britevio.shared.UserRight;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

public class ActionsRepository
{
	public static final String ACTIONS_DIR = "actions";
	private final Path actionsDirPath;
	/**
	 * When two files hold the same action ID, the Action loaded or saved last replaces the other.
	 */
	private final Map<String, Action> knownActions = new ConcurrentHashMap<>(500, (float) 0.95, 3); // actionID -> V
	/**
	 * for each filename a list of actions belonging to that file
	 */
	private final Map<String, List<String>> fileToActionIDsMap = new ConcurrentHashMap<>(500, (float) 0.95, 3); 

	/**
	 * Only this constructor calls init, so files put in the directory later are indexed only if
	 * created through addGroup or updateAction.
	 */
	public ActionsRepository(String dir)
	{
		actionsDirPath = Paths.get(dir);
		init();
	}
	
	private void init()
	{
		// A failure to list the directory is only logged, leaving the repository empty; errors in
		// a single file are caught in loadFromFile, so one bad file does not stop the rest.
		try (Stream<Path> list = Files.list(getActionsDirectory()))
		{
			List<Path> actionFiles =
					list.filter(p -> p.toFile().getName().endsWith(".act.xml")).toList();
			XMLFactory factory = new XMLFactory("ACTIONS", "ACTION");
			actionFiles.forEach(act -> loadFromFile(factory, act.toFile()));
		} catch (Exception e)
		{
			RTLogger.getStaticLogger().warn("Error loading actions. Dir: {}", actionsDirPath, e);
		}
	}
	
	/**
	 * An existing list for the file is reused and appended to, so loading the same file twice
	 * lists each ID twice. Any Throwable is logged and the rest of the file skipped, but actions
	 * registered before the failure stay in both maps.
	 */
	private void loadFromFile(XMLFactory factory, File file)
	{
		if (file.getName().endsWith(".act.xml"))
		{
			try
			{
				String filename = file.getName();
				// replace strips every occurrence of the suffix, so "net.act.xml" gives group
				// "net".
				String groupName = filename.replace(".act.xml", "");
				GroupTreeObject currentGroup = new GroupTreeObject(new TreeObject(groupName, "", null));
				ArrayList<String> actionIds = new ArrayList<>(); // the list of actions belonging to this file
				if (!fileToActionIDsMap.containsKey(filename))
				{
					fileToActionIDsMap.put(filename, actionIds);
				} else
				{
					actionIds = (ArrayList<String>) fileToActionIDsMap.get(filename);
				}
				List<Properties> actionPropList = factory.loadFile(file);// incarca actionurile din acest file.
				actionIds.ensureCapacity(actionPropList.size());
				for (Properties p : actionPropList)
				{
					Action a = new Action(p);
					knownActions.put(a.m_ID, a); // add this action to the known action list
					actionIds.add(a.m_ID); // add this action to the IDs of this file
					TreeObject to = new TreeObject(a.m_label, "act", a);
					GroupTreeObjectLast gtol = new GroupTreeObjectLast(to, null, null);
					try
					{
						currentGroup.addElementNoSorting(gtol);
					} catch (Throwable e)
					{
						RTLogger.print(3, "Error processing Action: " + a.m_label, e);
					}
				}
				// Registration happens after the actions are read, so the group can be given
				// rights even if it holds no actions.
				if (UserManager.getInstance().getActionID(filename) == -1)
				{ // appears that this action filename has no iupid allocated yet
					UserManager.getInstance().addAction(filename, true);
				}
			} catch (Throwable e)
			{
				RTLogger.print(2, "Error loading actions file: " + file.getName(), e);
			}
		}
	}
	
	public Path getActionsDirectory()
	{
		return actionsDirPath;
	}
	
	public Set<String> getFileNames()
	{
		return new HashSet<>(fileToActionIDsMap.keySet());
	}
	
	/**
	 * Walks the live key set of the concurrent map, which does not throw when groups change during
	 * iteration.
	 */
	public Iterator<String> getFilesIterator()
	{
		return fileToActionIDsMap.keySet().iterator();
	}
	
	public GroupTreeObject getTree()
	{
		return getTree("PRIMARY_SERVER");
	}
	
	/**
	 * Older form of getTree(String): a file is included when its rights exceed UserRight.DISABLED,
	 * and nodes are attached with addElement.
	 */
	@Deprecated
	public GroupTreeObject getTree2(String user)
	{
		GroupTreeObject actions = new GroupTreeObject(new TreeObject("Actions", "", null));
		for (Iterator<String> it = getFilesIterator(); it.hasNext(); )
		{
			String filename = it.next();
			int id = UserManager.getInstance().getActionID(filename);
			if (UserManager.getInstance().getRights(id, user) > UserRight.DISABLED)
			{ // cand aflu fisierul cu actiuni la userul care a cerut userTree pun in result
				String groupName = filename.replace(".act.xml", "");
				GroupTreeObject currentGroup = new GroupTreeObject(new TreeObject(groupName, "", null));
				actions.addElement(currentGroup);
				List<String> actionsID = fileToActionIDsMap.get(filename);
				for (String actID : actionsID)
				{
					Action a = knownActions.get(actID);
					TreeObject to = new TreeObject(a.m_label, "act", a);
					GroupTreeObjectLast gtol = new GroupTreeObjectLast(to, null, null);
					currentGroup.addElement(gtol);
				}
			}
		}
		return actions;
	}
	
	/**
	 * A file is included only when the user's rights for its ID exceed 1. Groups follow map
	 * iteration order and are not sorted. IDs listed under a file but missing from knownActions
	 * are skipped.
	 */
	public GroupTreeObject getTree(String user)
	{
		GroupTreeObject actions = new GroupTreeObject(new TreeObject("Actions", "", null));
		fileToActionIDsMap
				.entrySet()
				.stream()
				.filter(en -> UserManager
						.getInstance()
						.getRights(UserManager.getInstance().getActionID(en.getKey()), user) > 1)
				.forEach(en -> {
					GroupTreeObject currentGroup = new GroupTreeObject(new TreeObject(en
							.getKey()
							.replace(".act.xml", ""), "", null));
					actions.addElement(currentGroup);
					// Nodes follow the order stored for the file, which is the order read from or
					// written to it.
					en.getValue().forEach(actID -> {
						Action a = knownActions.get(actID);
						if (a != null)
						{
							currentGroup.addElement(new GroupTreeObjectLast(new TreeObject(a.m_label, "act", a), null, null));
						}
					});
				});
		return actions;
	}
	
	public void removeAction(String id)
	{
		// Dropping the action from knownActions first means the rewritten file cannot contain it,
		// even if the list held the ID twice.
		knownActions.remove(id);
		// gaseste fileul
		filesLoop:
		for (String filename : fileToActionIDsMap.keySet())
		{
			ArrayList<String> actionIDs = (ArrayList<String>) fileToActionIDsMap.get(filename);
			if (!actionIDs.contains(id))
			{
				continue;
			}
			actionIDs.remove(id);
			ArrayList<Action> toStore = new ArrayList<>();
			for (String actionID : actionIDs)
			{
				Action a = knownActions.get(actionID);
				if (a != null)
				{
					toStore.add(a);
				}
			}
			XMLFactory factory = new XMLFactory("ACTIONS", "ACTION"); // salveaza noua
																															// lista de
																															// actiuni in
																															// act
																															// file
			factory.storeFile(getActionsDirectory().resolve(filename).toAbsolutePath().toString(), toStore);
			break filesLoop;
		}
		notifyUI();
	}
	
	public void removeGroup(String name)
	{
		// "net" and "net.act.xml" name the same group file.
		if (!name.endsWith(".act.xml"))
		{
			name = name + ".act.xml";
		}
		if (fileToActionIDsMap.containsKey(name))
		{
			ArrayList<String> actionIDs = (ArrayList<String>) fileToActionIDsMap.get(name);
			for (String actionID : actionIDs)
			{
				knownActions.remove(actionID);
			}
			fileToActionIDsMap.remove(name);
			File f = getActionsDirectory().resolve(name).toFile();
			// The file is deleted only if it still exists after BkpFile.move, and the UserManager
			// entry is removed only once the file is gone, so a failed delete keeps the group's
			// rights while its actions are already dropped from memory.
			BkpFile.move(f);
			if (f.exists())
			{
				if (!f.delete())
				{
					RTLogger.print(5, "Can't delete file " + f.getName());
				} else
				{
					UserManager.getInstance().deleteActionItem(name);
					RTLogger.print(5, "Action file " + f.getName() + " deleted");
				}
			} else
			{
				UserManager.getInstance().deleteActionItem(name);
			}
		}
		notifyUI();
	}
	
	public boolean renameGroup(String oldName, String newName)
	{
		boolean isOK = false;
		if (!oldName.endsWith(".act.xml"))
		{
			oldName = oldName + ".act.xml";
		}
		if (!newName.endsWith(".act.xml"))
		{
			newName = newName + ".act.xml";
		}
		// A name that already has a UserManager ID aborts with a RuntimeException before any state
		// changes.
		int exist = UserManager.getInstance().getActionID(newName);
		if (exist != -1)
		{
			throw new RuntimeException("Operation denied");
		}
		// The map entry moves before the file rename and is moved back if renameTo fails, so
		// memory and disk agree on the name. Example: renameGroup("net", "lan") renames
		// "net.act.xml" to "lan.act.xml" and returns true only when that succeeds.
		if (fileToActionIDsMap.containsKey(oldName))
		{
			ArrayList<String> actionIDs = (ArrayList<String>) fileToActionIDsMap.get(oldName);
			if (actionIDs != null)
			{
				fileToActionIDsMap.put(newName, actionIDs);
			}
			fileToActionIDsMap.remove(oldName);
		}
		File f = getActionsDirectory().resolve(oldName).toFile();
		if (!f.renameTo(getActionsDirectory().resolve(newName).toFile()))
		{
			RTLogger.print(5, "Can't rename file " + f.getName());
			ArrayList<String> actionIDs = (ArrayList<String>) fileToActionIDsMap.remove(newName);
			if (actionIDs != null)
			{
				fileToActionIDsMap.put(oldName, actionIDs);
			}
		} else
		{
			UserManager.getInstance().renameActionItem(oldName, newName);
			RTLogger.print(5,
					"Action file " + getActionsDirectory().resolve(oldName) + " renamed to " + getActionsDirectory().resolve(newName));
			isOK = true;
		}
		notifyUI();
		return isOK;
	}
	
	public void addGroup(String group)
	{
		if (!group.endsWith(".act.xml"))
		{
			group = group + ".act.xml";
		}
		int exist = UserManager.getInstance().getActionID(group);
		if (exist != -1)
		{
			throw new RuntimeException("Operation denied");
		}
		ArrayList<String> empty = new ArrayList<>();
		XMLFactory factory = new XMLFactory("ACTIONS", "ACTION");
		Path actFilePath = getActionsDirectory().resolve(group);
		File newActionFile = actFilePath.toFile();
		try
		{
			// createNewFile returns false for an existing file, and then nothing is written or
			// registered. The empty list written to the file is the same list put in the map, so
			// later updateAction calls append to it.
			if(newActionFile.createNewFile()) {
				factory.storeFile(actFilePath.toAbsolutePath().toString(), empty);
				fileToActionIDsMap.put(group, empty);
				UserManager.getInstance().addAction(group, true);
				
			}
		} catch (Exception e)
		{
			RTLogger.print(3, "", e);
		}
		notifyUI();
	}
	
	/**
	 * The Action must be read before removeAction drops it from knownActions; the old file is
	 * rewritten first, then the new group's, and clients are notified twice.
	 */
	public void moveAction(String id, String newGroup)
	{
		Action a = knownActions.get(id);
		removeAction(id);
		updateAction(a, newGroup);
	}
	/**
	 * In a known group the action replaces the entry with the same ID in place, otherwise it is
	 * appended: for IDs [a, b, c], updating b writes a, new b, c, while adding d writes a, b, c,
	 * d. An unknown group gets a new file holding only this action.
	 */
	public void updateAction(Action act, String group)
	{
		String filename = group;
		if (!filename.endsWith(".act.xml"))
		{
			filename = filename + ".act.xml";
		}
		ArrayList<Action> actions = new ArrayList<>();
		if (fileToActionIDsMap.containsKey(filename))
		{
			ArrayList<String> actionIDs = (ArrayList<String>) fileToActionIDsMap.get(filename);
			boolean replaced = false;
			actions.ensureCapacity(actionIDs.size() + 1);
			// A copy is iterated because IDs with no known action are removed from actionIDs
			// inside the loop; they vanish from both the list and the file.
			for (String old : new ArrayList<>(actionIDs))
			{
				if (old.equals(act.m_ID))
				{
					actions.add(act);
					replaced = true;
					RTLogger.print(5, "Action replaced");
				} else
				{
					Action a = knownActions.get(old);
					if (a != null)
					{
						actions.add(a);
					}else {
						knownActions.remove(old);
						actionIDs.remove(old);
					}
				}
			}
			if (!replaced)
			{
				actions.add(act);
			}
			XMLFactory factory = new XMLFactory("ACTIONS", "ACTION"); // salveaza noua lista de actiuni in act file
			factory.storeFile(getActionsDirectory().resolve(filename).toAbsolutePath().toString(), actions);
			knownActions.put(act.m_ID, act);
			if (!actionIDs.contains(act.m_ID))
			{
				actionIDs.add(act.m_ID);
			}
			RTLogger.print(5, "Action saved: " + act.m_label);
		} else
		{
			// cream un fisier de acuatiuni nou
			ArrayList<Action> al = new ArrayList<>(1);
			al.add(act);
			XMLFactory factory = new XMLFactory("ACTIONS", "ACTION"); // salveaza noua lista de actiuni in act file
			factory.storeFile(getActionsDirectory().resolve(filename).toAbsolutePath().toString(), al);
			knownActions.put(act.m_ID, act);
			ArrayList<String> ids = new ArrayList<>();
			ids.add(act.m_ID);
			fileToActionIDsMap.put(filename, ids);
			RTLogger.print(5, "New action saved: " + act.m_label);
			try
			{
				// A failed UserManager registration is only logged; the action is already written
				// and indexed.
				UserManager.getInstance().addAction(filename, true);
			} catch (Exception e)
			{
				RTLogger.print(3, "", e);
			}
		}
		notifyUI();
	}
	
	/**
	 * Queues a "GETACTIONS" command for every client; the tree itself is not sent here.
	 */
	public void notifyUI()
	{
		// adisti arbore cu actiunile noi
		ServerEngine.getInstance().getEventsRouter().getClientProxyMgr().addPendingToALL(new CMD("GETACTIONS"));
	}
}
