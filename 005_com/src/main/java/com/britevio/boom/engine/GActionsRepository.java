/*
 * Loads action definitions from the files in one directory into memory and keeps three views of
 * them: an ID-to-Action map, a file-name-to-IDs map, and a display tree with one folder per file.
 * getInstance builds the single instance and runs init before publishing it, so callers never get
 * an unloaded repository. init clears all three views before reading, so running it again replaces
 * the contents instead of adding to them. saveAction only sends an update request to the server
 * and leaves these views unchanged. loadActions parses one file and stores nothing.
 */
package com.britevio.boom.engine;

import com.britevio.log.RTLogger;
import com.britevio.shared.Action;
import com.britevio.shared.IODataStream;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/*
 * Repository for storing actions. 
 */
public class GActionsRepository {
	public static final String ACTIONS_DIR = "actions";
	
	/**
	 * Set only after init has finished; it is volatile so the unsynchronized first null check in
	 * getInstance sees a fully loaded instance.
	 */
	public static volatile GActionsRepository m_instance = null;
	
	protected String m_actDirPath;
    public File m_actDir = null;   // Directory containing Actions data
    /**
     * Root of the display tree; init adds one child folder per action file under it and sorts the
     * whole tree once all files are read.
     */
    protected GroupTreeObject m_treeRoot = new GroupTreeObject(new TreeObject("Actions", BMUI.type_folder, null));

	/** 
	 * Map<String MySourceID,Act>
	 */
	public Map<String,Action> m_knownActions = Collections.synchronizedMap(new HashMap<String, Action>(500,(float)0.95));
	
	/**
	 * File name and corresponding Action IDs. Map<File,ArrayList<String MySourceID>> 
	 */
	public Map<String,ArrayList<String>> m_fileActions = Collections.synchronizedMap(new HashMap<String, ArrayList<String>>(500,(float)0.95));
	
	/**
	 * dir is used only on the first call; later calls return the existing instance whatever
	 * directory they pass.
	 */
	public static GActionsRepository getInstance(String dir)
	{
		if (m_instance==null) {
			synchronized(GActionsRepository.class) {
				if (m_instance==null){
					GActionsRepository repo = new GActionsRepository(dir);
					repo.init();
					m_instance = repo;
				}
			}
		}
		return m_instance;		
	}
	
	public String getActionsDirectory()
	{
		// The returned path always ends with the platform separator, so callers can append a file
		// name directly.
		return m_actDirPath + File.separator;
	}

	/*
	 * Constructor, remembers the directory holding the action files. 
	 */
	protected GActionsRepository(String dir) {
		m_actDirPath = dir;		
        m_actDir = new File(m_actDirPath);
	}

	/*
	 * Load Actions from the disk
	 */
	protected void init() {
		m_treeRoot.clean();
		m_fileActions.clear();
		m_knownActions.clear();

		XMLFactory factory = new XMLFactory("ACTIONS", "ACTION");
	
		// all files
		if(m_actDir.isDirectory()) {
	        File[] farr = m_actDir.listFiles();
    		for(int i=0;i<farr.length;i++){
    			try{
	    	        // Files without the action extension are skipped; for the rest, the group name
	    	        // is the file name with that extension removed.
	    	        if(farr[i].getName().endsWith(BMUI.file_extension_act)) {  
				 			// Include only proper Act Files
	        			
		        			String filename = farr[i].getName();
		        			String groupName = filename.replace(BMUI.file_extension_act,""); // getNameWithoutExtension
		    		        /* Create dynamically Group Name */        
				    		GroupTreeObject currentGroup = new GroupTreeObject(new TreeObject(groupName, BMUI.type_folder, null));
				    		// The folder is added before the file is parsed, so a file that fails
				    		// to load still appears as a group, possibly empty.
				    		m_treeRoot.addElementNoSorting(currentGroup);       
							ArrayList<String> actionIds = new ArrayList<String>();
							// If the file name already has an ID list, that list is reused, so IDs
							// accumulate in it instead of being replaced.
							if(!m_fileActions.containsKey(filename)) {
								m_fileActions.put(filename, actionIds);
							} else {
								actionIds = m_fileActions.get(filename);
							}
							ArrayList<Properties> actionPropList = factory.loadFile(farr[i]);
							for(int j=0;j<actionPropList.size();++j) {
				    			Properties p = actionPropList.get(j);
				    			Action a = new Action(p);
				    			// A later action with the same ID replaces the earlier one in
				    			// m_knownActions, but both IDs stay in the file ID lists and both
				    			// nodes stay in the tree.
				    			m_knownActions.put(a.m_ID, a);
				    			actionIds.add(a.m_ID);
				    			TreeObject to = new TreeObject(a.m_label, BMUI.type_act, a);
				    			if (RTLogger.getCurrentLevel() > 5) {
				    				RTLogger.print(6,"Add action: "+a.m_label);
					    		}
				    			try {
				    				// Server actions get a different icon key; if building the
				    				// node fails, only this action is missing from the tree, and
				    				// it stays in both maps.
				    				if (a.m_serverAction) {
				    					currentGroup.addElementNoSorting(new GroupTreeObjectLast(to,null, "IMAGE_ACTION_SERVER"));
				    				} else {
				    					currentGroup.addElementNoSorting(new GroupTreeObjectLast(to,null, "IMAGE_ACTION"));
				    				}
				    			} catch (Throwable e) {
				    				if (RTLogger.getCurrentLevel() > 4) {
				    					RTLogger.print(6,"Error add action: "+to,e);
				    				}
				    			}
				    		}
	    				}    				
	    	    } catch (Throwable e){
	    	    	RTLogger.print(5,"ActionRepo: error loading file: "+farr[i],e);
	    	    	continue;
	    	    }
    		}

    		// Elements are added unsorted and the tree is sorted once at the end, instead of being
    		// sorted on every insertion.
    		m_treeRoot.sortElementsRecursive();

	    } else {
	    	// When the directory does not exist, all three views are left empty after the clear
	    	// above.
	    	RTLogger.print(5,"ActionRepo: directory not yet fetched: "+m_actDir);
	    }	
	}

	public int getActionFilesCount()
	{
		return m_fileActions.size();
	}

	public Iterator<String> getFilesIterator()
	{
		return m_fileActions.keySet().iterator();
	}
	
	public GroupTreeObject getTree() {
		return m_treeRoot;
	}

	/**
	 * Send an Action update to the server
	 * 
	 * @param act
	 * @param group
	 */
	public ServerClient saveAction(Action act, String group) {
		// The action is the only payload of an UPDATEACTION request for the given group; the
		// client is returned so the caller can follow the request.
		ServerClient sc = new ServerClient("UPDATEACTION",group,new IODataStream[]{act});
		sc.runInUIThread(null);

		return sc;
	}

	public boolean isActionGroupExist(String groupName) {
		// Group names are matched against file-name keys, so the name must be given without the
		// suffix; for example, "net" checks the key "net.act.xml".
		return m_fileActions.containsKey(groupName + ".act.xml");
	}

	/**
	 * Returns an empty list when the file does not exist; the parsed actions are not added to the
	 * repository's maps or tree.
	 */
	public List<Action> loadActions(File xml) {
		List<Action> actions = new ArrayList<Action>();
		if (xml.exists()){
			XMLFactory factory = new XMLFactory("ACTIONS", "ACTION");
			ArrayList<Properties> actionPropList = factory.loadFile(xml);
			for(int j=0;j<actionPropList.size();++j) {
    			Properties p = actionPropList.get(j);
    			Action a = new Action(p);
    			actions.add(a);
    		}
		}
		return actions;
	}
}
