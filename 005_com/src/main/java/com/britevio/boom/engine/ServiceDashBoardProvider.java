/*
 * Keeps an in-memory map of service dashboards keyed by ID, built from a global XML file and then
 * overlaid with a local XML file. Both files, and the service tree file, live in a temp directory
 * chosen by the current user role, and the server paths depend on that role too. Load order
 * matters: loading the global file clears the map, and loading the local file compares each of its
 * entries against what is already there. Edits, saves and uploads are gated by a cached rights
 * check. refresh summarizes every dashboard before scheduling one UI job per registered listener.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.dialogs.IRefreshable;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.FilterFactory;
import com.britevio.ctrl.sc.in.ScDeleteFile;
import com.britevio.ctrl.sc.in.ScGetFile;
import com.britevio.log.RTLogger;
import com.britevio.shared.SecureDocumentBuilderFactory;
import com.britevio.shared.UserRight;
import com.britevio.shared.space.GCube;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//  loads, saves and uploads the service dashboard configuration files
public class ServiceDashBoardProvider  extends FilterFactory implements IRefreshable {
	/**
	 * Rights are looked up for this view ID when deciding whether local changes are allowed.
	 */
	public static int VIEW_ID = 2002;
	public static final String ID = "ID";
	public static final String NAME = "NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String SSD_LIST = "SSD_LIST";
	public static final String SSD = "SSD";
	public static String SSDFILE = "ssd.xml";
	public static String GLOBAL_SSDFILE = "global.ssd.xml";
	public static final String GLOBAL_SSDFILE_SRV_PATH = "srv/services/"+GLOBAL_SSDFILE;
	private Map<String,ServiceDashBoard> m_efGroup = new HashMap<String,ServiceDashBoard>();
	/**
	 * Null until the first isLocalChangesAllowed call; after that the cached answer is reused.
	 */
	Boolean m_isLocalChangesAllowed = null;
	private List<IRefreshable> m_refreshable = new ArrayList<IRefreshable>();

	private String currentUserRole = null;

	public static String GLOBAL_STREEFILE = "stree.xml"; //service tree
	public static final String GLOBAL_STREEFILE_SRV_PATH = "srv/services/"+GLOBAL_STREEFILE;
	
	public ServiceDashBoardProvider() {
		super();
		reload();
		refresh();
		Repository.getEventProvider().registerRefreshable(this, false);
}
	/**
	 * The role is set before reload so that the files are read from the role's subdirectory rather
	 * than the common one.
	 */
	public ServiceDashBoardProvider(String userRoleID) {
		super();
		currentUserRole = userRoleID;
		reload();
		refresh();
		Repository.getEventProvider().registerRefreshable(this, false);

	}
	
	
	/**
	 * Rights strictly between UNKNOWN and OWNER give false; every other value, including UNKNOWN
	 * itself and OWNER, gives true. Later changes to the rights are not seen once the answer is
	 * cached.
	 */
	public boolean isLocalChangesAllowed(){
		if(m_isLocalChangesAllowed == null){
			int rights = Repository.getInstance().getRights(ServiceDashBoardProvider.VIEW_ID);
			if(rights >UserRight.UNKNOWN && rights < UserRight.OWNER){
				m_isLocalChangesAllowed = false;
			}else
				m_isLocalChangesAllowed = true;
		}
		return m_isLocalChangesAllowed.booleanValue();
	}
	public void reload(){
		// load the global first
		File global = getGlobalFile();
		if(global.exists() && global.canRead() && global.length() >0){
			loadGlobalFile(global);
		}
		// Global must be loaded first, because loadLocalFile classifies each entry by whether its
		// ID is already in the map.
		File local = getLocalFile();
		if(local.exists() && local.canRead() && local.length() >0){
			loadLocalFile(local);
		}
	}
	/**
	 * load global configuration file from the Server
	 * @param file
	 */
	public void loadGlobalFile(File file){
		FileInputStream fio;
		try {
			// The map is cleared before the length check, so an empty global file leaves no
			// dashboards at all.
			m_efGroup.clear();
			if(file.length() == 0){
				return;
			}
			fio = new FileInputStream(file);
			try {
				Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fio);
				Element top = doc.getDocumentElement();
				NodeList nl = top.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					Node item = nl.item(i);
					String node = item.getNodeName();

					if (node.equals(SSD)) {
						ServiceDashBoard efg = createServiceObject(item);
						efg.setMode(0);
						efg.setChanged();
						// A later SSD element with the same ID replaces an earlier one. On a parse
						// error, entries added before the failure stay in the map.
						m_efGroup.put(efg.getID(),efg);
					}
				 }
			} catch (Throwable e) {
				RTLogger.print(1, "Error parsing xml file: "+e.getMessage());
				RTLogger.print(2, "", e);
			}
			// The stream is closed in its own try so that a close failure cannot hide the parse
			// result.
			try {
				fio.close();
			} catch (Throwable e){};

		} catch (FileNotFoundException e) {
			RTLogger.print(1, "Error loading file "+file.getPath());
		}
	
	}
	/**
	 * load local configuration file from disk
	 * If the local configuration is an exact copy of the GLOBAL configuration, 
	 * then remove local copy of it and modify the global with state "syncronized"  (Warning)
	 * @param file
	 */
	public void loadLocalFile(File file){
		if(!isLocalChangesAllowed())
			return;
		FileInputStream fio;
		try {
			if(file.length() == 0){
				return;
			}
			boolean resaveLocalFile = false;
			fio = new FileInputStream(file);
			try {
				Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fio);
				Element top = doc.getDocumentElement();
				NodeList nl = top.getChildNodes();
				for (int i = 0; i < nl.getLength(); i++) {
					Node item = nl.item(i);
					String node = item.getNodeName();

					if (node.equals(SSD)) {
						ServiceDashBoard efg = createServiceObject(item);
						// There are three cases: a known ID whose content differs gets mode 1 and
						// replaces the map entry; an equal entry gets mode 0 and is not stored, so
						// the map keeps the earlier object; an unknown ID gets mode 2 and is
						// added.
						if(m_efGroup.containsKey(efg.getID())) {
							// local file service is also in the list of global or local previously stored changes. Compare 
							if (!efg.equals(m_efGroup.get(efg.getID()))) {
								efg.setMode(1);
								m_efGroup.put(efg.getID(), efg);
							}else {
								efg.setMode(0);	
								// At least one local entry matched the existing one exactly, so
								// the local file is rewritten from the current map after parsing.
								resaveLocalFile=true;
							}
						}else{
							efg.setMode(2);
							m_efGroup.put(efg.getID(), efg);
						}
					}
				 }
			} catch (Throwable e) {
				RTLogger.print(1, "Error parsing xml file: "+e.getMessage());
				RTLogger.print(2, "", e);
			}
			try {
				fio.close();
			} catch (Throwable e){};
			//resave local file if needed
			if(resaveLocalFile){
				saveLocalFile();
			}

		} catch (FileNotFoundException e) {
			RTLogger.print(1, "Error loading file "+file.getPath());
		} catch (Throwable e){
			RTLogger.print(1, "Error loading file "+file.getPath());
		}
	
	}
	
	
	private ServiceDashBoard createServiceObject(Node item){
		// The node is cast to Element, so only element nodes named SSD may reach this method.
		String name = ((Element)item).getAttribute(NAME);
		String id = ((Element)item).getAttribute(ID);
		String description  = ((Element)item).getAttribute(DESCRIPTION);
		// An entry without an ID gets a random UUID, so it can never match an entry from the other
		// file and is treated as new.
		if(id == null || id.length() == 0){
			id = UUID.randomUUID().toString();
		}
		ServiceDashBoard efg = new ServiceDashBoard(name,id,Repository.getEventProvider());
		efg.setDecription(description);
		// FILTER GROUPS

		NodeList fl = item.getChildNodes();
		for (int j = 0; j < fl.getLength(); j++) {
			String fnode = fl.item(j).getNodeName();
			// Only FILTER_LIST children become filter groups; whitespace text and other child
			// nodes are skipped.
			if (fnode.equals(FilterFactory.FILTER_LIST)) {
			List<EventFilter>  list = processElement((Element)fl.item(j),null);
			// create group
			String groupName = ((Element)fl.item(j)).getAttribute(NAME);
			EventFilterGroup group = new EventFilterGroup(groupName);
			group.addFilters(list);
			efg.addFilters(group);
		}
	  }
		return efg;

	
	}
	
	/**
	 * save new local or modified LOCAL objects
	 */
	public void saveLocalFile(){
		if(!isLocalChangesAllowed())
			return;
		// Entries for which isGlobalOnly is true are left out of the local file.
		saveFile(getLocalFile(),true);
	}
	/**
	 * save Global objects 
	 * @return false if writing the file failed (true when changes are not allowed and nothing is written)
	 */
	public boolean saveGlobalFile(){
		if(!isLocalChangesAllowed())
			return true;
		return saveFile(getGlobalFile(),false);
	}
	/**
	 * save all objects
	 * @param file
	 * @return false if building or writing the file failed
	 */
	private boolean saveFile(File file, boolean localOnly){
		Document doc = null;
		try {
			doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder()
					.newDocument();
			// The written layout mirrors what createServiceObject reads: SSD_LIST root, SSD
			// elements with NAME, ID and DESCRIPTION attributes, and FILTER_LIST children.
			Element root = doc.createElement(SSD_LIST);
			
			// The order follows HashMap iteration, so entry order in the written file is not
			// stable between saves.
			Iterator<Map.Entry<String, ServiceDashBoard>> it  = m_efGroup.entrySet().iterator();
			while(it.hasNext()){
				ServiceDashBoard efg = it.next().getValue();
				if(localOnly && efg.isGlobalOnly())
					continue;
				Element ssc = doc.createElement(SSD);
				ssc.setAttribute(NAME,efg.getName());
				ssc.setAttribute(ID,efg.getID());
				ssc.setAttribute(DESCRIPTION,efg.getDescription());
				root.appendChild(ssc);
				Map<String,EventFilterGroup> list = efg.getFilters();
				Iterator<Map.Entry<String, EventFilterGroup>> itGr  = list.entrySet().iterator();
				while(itGr.hasNext()){
					Map.Entry<String, EventFilterGroup> en = itGr.next();
					EventFilterGroup group = en.getValue();
					Element fl = doc.createElement(FILTER_LIST);
					fl.setAttribute(NAME, group.getName());
					List<EventFilter> filters = group.getFilters();
					for(int k=0; k<filters.size(); k++ ){
						EventFilter ef = filters.get(k);
						addFilter(doc, fl, ef);
					}

					ssc.appendChild(fl);
				}
				
			}
			
			doc.appendChild(root);

			// Any failure here is logged and reported by the return value; callers get no exception.
			writeXml(doc, file);
			return true;
		} catch (Throwable t) {
			RTLogger.print(2, "", t);
			return false;
		}
	}
	/**
	 * remove configuration by ID
	 */
	public void removeService(String ID){
		if(!isLocalChangesAllowed())
			return;
		// Only the in-memory map changes; nothing is persisted until a save.
		m_efGroup.remove(ID);
	
	}
	/**
	 * replace dashboard
	 * @param service
	 */
	public void replaceService(ServiceDashBoard service){
		if(!isLocalChangesAllowed())
			return;
		m_efGroup.put(service.getID(), service);
	
	}
	/**
	 * create new LOCAL service
	 */
	public void createService(String name){
		if(!isLocalChangesAllowed())
			return;
		// A name that is already used makes this call a no-op, without any message.
		if(getServiceByName(name)!= null){
			return;
		}
		ServiceDashBoard service = new  ServiceDashBoard(name, Repository.getEventProvider());
		service.setMode(2);
		m_efGroup.put(service.getID(), service);
	
	}
	/**
	 * returns null if not found. Else returns service.
	 * @param ID
	 * @return
	 */
	public ServiceDashBoard getServiceByID(String ID){
		return m_efGroup.get(ID);
	}
	/**
	 * Linear scan; with duplicate names, the first match in map iteration order is returned. A
	 * null name returns null.
	 */
	public ServiceDashBoard getServiceByName(String name){
		if(name != null){
			Iterator<Map.Entry<String, ServiceDashBoard>> it  = m_efGroup.entrySet().iterator();
			while(it.hasNext()){
				ServiceDashBoard sdb = it.next().getValue();
				if(name.equals(sdb.getName())){
					return sdb;
				}
			}
		}
		return null;
	}
	public Map<String,ServiceDashBoard> getServices(){
		// The live map is returned, so changes made through it affect the provider directly.
		return m_efGroup;
	}
	public void refresh(){
		// summarize all services here first
		Iterator<Map.Entry<String, ServiceDashBoard>> it  = m_efGroup.entrySet().iterator();
		while(it.hasNext()){
			ServiceDashBoard sdb = it.next().getValue();
			// Summaries run synchronously on the calling thread, so every listener sees summarized
			// data.
			sdb.summarize();
		}
		//start refresh only after summary is done
		Iterator<IRefreshable> itr = m_refreshable.iterator();
		while(itr.hasNext()){
			final IRefreshable r = itr.next();
			// Each listener gets its own job; Display.getCurrent() is null when called from a
			// non-UI thread.
			UIJob uijob = new UIJob(Display.getCurrent(), "refresh_"+r) {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					try {
						r.refresh();
					}catch(Throwable t){
						// in case widget does not exists anymore - remove it
						if(t.getMessage() != null && t.getMessage().contains("disposed")){
							try {
								m_refreshable.remove(r);
							}catch(Throwable e){}
						}
					}
					return Status.OK_STATUS;
				}
			};
			Repository.getUIJobManager().schedule(uijob);
		
		}
		
	
	}
	public void addRefreshable(IRefreshable comp){
		// Duplicate registrations are ignored, so a listener is refreshed once per refresh call.
		if(!m_refreshable.contains(comp))
			m_refreshable.add(comp);
	}
	public void removeRefreshable(IRefreshable comp){
		m_refreshable.remove(comp);
	}

	/**
	 * upload global to the server
	 */
	public void uploadToServer(){
		if(!isLocalChangesAllowed())
			return;
		boolean isOK = true;
		try {
			// The global file is written with every entry, local ones included, so the uploaded
			// file holds the merged state.
			if(!saveGlobalFile()){
				throw new IllegalStateException("Saving the global SSD file failed");
			}
			ServerClient sc =  ServerClient.putFile(getServerPath(), getGlobalFile().getCanonicalPath());
			sc.runInUIThread(null);
			isOK = sc.isSuccess();
			if(isOK){
				// With a role set, the local overrides are discarded and the map is rebuilt from
				// the just-uploaded global file.
				if(getCurrentUserRole() != null) { // role user - delete local and re-read global
					//delete all local 
					try{
						getLocalFile().delete();
					}catch(Throwable t){}
					//load again
					loadGlobalFile(getGlobalFile());
				}
				new ShowMessageBox("Server update", "Service Dashboard configuration saved",2);
				refresh();
			}
			else{
				new ShowMessageBox("Server update", "Service Dashboard configuration was not saved",1);
			}
		} catch (Throwable t) {
			RTLogger.print(3, "Upload of the SSD file was failed");
			new ShowMessageBox("Server update", "Service Dashboard configuration was not saved",1);
		}
	}
	
	/**
	 * No rights check here; when the put reports no success, no message box is shown.
	 */
	public void uploadCubeToServer(){
		try {
			ServerClient sc =  ServerClient.putFile(getCubeServerPath(), getCubeFile().getCanonicalPath());
			sc.runInUIThread(null);
			boolean isOK = sc.isSuccess();
			if(isOK){
				new ShowMessageBox("Server update", "Service tree configuration saved",2);
			}
			
		} catch (Throwable t) {
			RTLogger.print(3, "Upload of the service cube file was failed");
			new ShowMessageBox("Server update", "Service tree configuration was not saved\n"+t.getMessage(),1);
		}
	}
	/** 
	 * always load it - blocking process - no other operations are possible.
	 */
	public void loadFromServer(){
		ScGetFile sc = new ScGetFile(Repository.getInstance(), getServerPath(), BMUI.type_file, getTmpDirectory());
		sc.run();
		File global =  getGlobalFile();
		// A failed download leaves an empty global file, so loadGlobalFile clears the map and
		// returns, and local entries are then loaded on their own.
		if(!sc.isSuccess()){
			if(global.exists()){
				global.delete();
			}
			// if file does not exists, overwrite it with empty information, so we can continue
			try {
				global.getParentFile().mkdirs();
				global.createNewFile();
			}catch(Throwable t){}
		}
		if(global.exists() && global.canRead()){
			loadGlobalFile(global);
			// A missing local file has length 0, so loadLocalFile returns without reading it.
			loadLocalFile(getLocalFile());
		}
	}
	
	/**
	 * loads from server new configuration
	 * @param userRoleID
	 */
	public void loadFromServer(String userRoleID){
		// The role is set first because every path and directory below is derived from it.
		currentUserRole = userRoleID;
		loadFromServer();
		loadCubeFromServer(); //get services cube
		refresh();

	}
	/**
	 * deletes config from server. RUn from separate thread!
	 */
	public void deleteDashBoard(){
		// The server path depends on currentUserRole, so the role's file is removed, or the common
		// one when the role is null.
		ScDeleteFile sc = new ScDeleteFile(Repository.getInstance(),getServerPath());
		sc.run();
		if(sc.isSuccess()){
			RTLogger.print(2, "Deleted service dashboard for user role: "+currentUserRole);
		}
	}
	
	/**
	 * user role or common
	 * @return
	 */
	public String getTmpDirectory(){
		// For example, role "ops" gives the user tmp directory followed by the separator and
		// "ops"; a null role gives the user tmp directory itself.
		if(currentUserRole == null)
			return Repository.getUserTmpDirectory();
		else
			return Repository.getUserTmpDirectory()+File.separator+currentUserRole;
	}
	
	/**
	 * For example, role "ops" gives "srv/services/ops/global.ssd.xml"; a null role gives
	 * GLOBAL_SSDFILE_SRV_PATH.
	 */
	public String getServerPath(){
		if(currentUserRole == null)
			return  GLOBAL_SSDFILE_SRV_PATH;
		else
			return  "srv/services/"+currentUserRole+"/"+GLOBAL_SSDFILE;
	}

	public String getCubeServerPath(){
		if(currentUserRole == null)
			return  GLOBAL_STREEFILE_SRV_PATH;
		else
			return  "srv/services/"+currentUserRole+"/"+GLOBAL_STREEFILE;
	}

	
	public File getLocalFile(){
		return new File(getTmpDirectory()+File.separator+SSDFILE);
	}
	
	public File getGlobalFile(){
		return new File(getTmpDirectory()+File.separator+GLOBAL_SSDFILE);
	}
	public File getCubeFile(){
		return new File(getTmpDirectory()+File.separator+GLOBAL_STREEFILE);
	}

	public String getCurrentUserRole() {
		return currentUserRole;
	}
	
	//SERVICE CUBE METHODS
	public void loadCubeFromServer(){
		// The success flag is read but not used; initCube later falls back to an empty tree if no
		// usable file arrived.
		ServerClient sc =  ServerClient.getFile(new String[]{getCubeServerPath(),	BMUI.type_file,	getTmpDirectory()});
		sc.runInUIThread(null);
		sc.isSuccess();
		
	}
	public void initCube(GCube cube){
		File cubeFile =  getCubeFile();
		// A missing, unreadable or empty file yields a new cube with a single "Services" root
		// node.
		if (cubeFile.exists() && cubeFile.canRead() && cubeFile.length() > 0) {
			// load file here
			cube.loadXML(cubeFile);
		} else {
			// new cube object
			com.britevio.shared.space.Node root = new com.britevio.shared.space.Node(cube,"servicesROOT", 0, 0, 0, "Services", "root");
			cube.addRoot(root);
		}
	
	}
}
