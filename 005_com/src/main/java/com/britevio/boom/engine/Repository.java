/*
 * Keeps the client's in-memory copy of server data and turns finished server commands into UI
 * refreshes. The single instance connects while it is being built. It fetches the user's role
 * first, then loads agent cards, node groups, policies, binaries, actions, assignments, slaves and
 * settings, partly over one batch connection and partly as scheduled jobs. Agent cards are held in
 * a concurrent map and arranged into a tree of OS folders, slave folders and node groups. JFace
 * viewers register against that tree and are refreshed on the UI thread. Finished commands return
 * through postProcess, which dispatches on the command type or falls back to processResult keyed
 * on the command name. Node group changes are only scheduled as server commands; their effect
 * shows up after later refreshes.
 */
package com.britevio.boom.engine;

import com.britevio.boom.authentication.UserManager;
import com.britevio.boom.exception.ConnectionException;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.policies.FFilterManager;
import com.britevio.boom.gui.policies.FPolicyManager;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.boom.gui.settings.BrowserLabelManager;
import com.britevio.boom.gui.utils.ScErrorShowMessage;
import com.britevio.boom.gui.utils.XMLTree;
import com.britevio.boom.gui.views.ActionTab;
import com.britevio.boom.gui.views.ActionView;
import com.britevio.boom.gui.views.AgentCardView;
import com.britevio.boom.gui.views.AgentTab;
import com.britevio.boom.gui.views.AssignmentListView;
import com.britevio.boom.gui.views.BinariesListView;
import com.britevio.boom.gui.views.NodeListView;
import com.britevio.ctrl.sc.ICmdPostProcess;
import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.ctrl.sc.SCParametersException;
import com.britevio.ctrl.sc.auth.ScGetUserRole;
import com.britevio.ctrl.sc.in.ScAddNodeGroup;
import com.britevio.ctrl.sc.in.ScDeleteNodeGroup;
import com.britevio.ctrl.sc.in.ScGetAgentCMLabels;
import com.britevio.ctrl.sc.in.ScGetAgentCardSingle;
import com.britevio.ctrl.sc.in.ScGetAgentCards;
import com.britevio.ctrl.sc.in.ScGetAgentInventoryCard;
import com.britevio.ctrl.sc.in.ScGetAgentVersions;
import com.britevio.ctrl.sc.in.ScGetAllAsn;
import com.britevio.ctrl.sc.in.ScGetAssigned;
import com.britevio.ctrl.sc.in.ScGetFileAsString;
import com.britevio.ctrl.sc.in.ScGetNodeGroupPermissionTree;
import com.britevio.ctrl.sc.in.ScGetPolicyGroupsXml;
import com.britevio.ctrl.sc.in.ScGetSlaves;
import com.britevio.ctrl.sc.in.ScGetSrvTime;
import com.britevio.ctrl.sc.in.ScGetUserAttributes;
import com.britevio.ctrl.sc.in.ScLinkAgent2NodeGroup;
import com.britevio.ctrl.sc.in.ScRenameNodeGroup;
import com.britevio.ctrl.sc.in.ScUnlinkAgentFromNodeGroup;
import com.britevio.ctrl.sc.in.ScValidateCmd;
import com.britevio.log.RTLogger;
import com.britevio.shared.AbstractAgentCard;
import com.britevio.shared.AgentCardCM;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;
import com.britevio.shared.ext.INodeGroupRepository;
import com.britevio.shared.ext.NodeGroupForwardFilter;
import com.britevio.shared.ext.SSCLite;
import com.britevio.shared.pg.PGEntityAction;
import com.britevio.shared.pg.PGEntityPermissionFlag;
import com.britevio.shared.sc.CMDS;
import com.britevio.shared.utils.ConcurrentHashMapMap;
import com.britevio.shared.utils.FileFilter;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.GroupTreeObjectUnsubmitted;
import com.britevio.shared.utils.TreeObject;
import com.dalsano.ctrl.sc.ui.ScGetAnyUpdates;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Serves four roles: it is the authentication source passed as this to every command object, the
 * node group resolver used by forward filters, the post-processor that receives finished commands,
 * and a listener that the command router calls back.
 */
@SuppressWarnings({"rawtypes","unchecked"})
public class Repository implements IServerAuth, INodeGroupRepository, ICmdPostProcess, ICommandListener{
	// Viewer data key checked by refreshAgentTrees; a viewer whose data under this key is the
	// NOREFRESH instance is skipped.
	public static final String REFRESH_KEY="REFRESH";
	// Compared by reference, not with equals, so a viewer must store this exact constant to opt
	// out of agent tree refreshes.
	public static final String NOREFRESH="NOREFRESH";
	// Placeholder value for the external hosts map, where only the keys carry meaning.
	public static final Object NOTHING=new Object();

	// Volatile so that the unsynchronized first null check in getInstance sees a fully published
	// instance.
	public static volatile Repository m_instance=null;
	// Cards fetched from the server, filled by loadInitData and then kept in step by
	// updateAgentCards, which adds new cards and removes cards the server no longer reports.
	private ConcurrentHashMap<String,AgentCard> m_agentCardsMap=new ConcurrentHashMap<String, AgentCard>();
	//GroupTreeObjectLast is item of m_agentTree
	public GActionsRepository m_actionRepository=null;
	// Root of the agent tree; it holds the Agents folder, the node group root and the slave
	// folders that addSlavesAndOSFolders adds directly beneath it.
	private final GroupTreeObject m_agentTree=new GroupTreeObject(new TreeObject("root",BMUI.type_folder,null));
	// Folder for agents that are not behind a slave server, with one child folder per OS name;
	// backgroundCreateAgentCardsTree empties and refills it.
	private final GroupTreeObject m_agentTreeAGENTS=new GroupTreeObject(new TreeObject("Agents","IMAGE_FOLDER_MASTER",null));
	// Viewers showing the agent tree; refreshAgentTrees drops entries that are null, disposed or
	// failing.
	List<StructuredViewer> m_agentTreeViewers=new ArrayList<StructuredViewer>();
	private List<Viewer> m_nodeGroupTreeViewers=new ArrayList<Viewer>();
	private List<Viewer> m_actionsTreeViewers=new ArrayList<Viewer>();
	private List<Viewer> m_agentAssignmentsViewers=new ArrayList<Viewer>();
	private final GroupTreeObject m_binaryTree=new GroupTreeObject(new TreeObject("root",BMUI.type_folder,null));
	private Map<String, String> m_helps=new HashMap<String, String>();
	private UserManager m_userManager=null;
	private BrowserLabelManager m_browserLabelsManager=null;	
	private GAssignments m_assignments=null;
	public static String m_sessionUUID=null;//one per whole application
	public static String m_user=null;
	private static String m_userTmpDir=null;
	public static String m_pass=null;
	public static String m_error=null;
	private Map<String,File> m_fetchedFiles=new HashMap<String, File>();
	// Root of the node group tree, added under the agent tree root in the constructor; server
	// permission attributes are merged into it in postProcess.
	public final GroupTreeObject m_nodeGroups =new GroupTreeObject(new TreeObject("_Groups",BMUI.type_folder,null));
	public String m_nodeGroupLastDigest=null;
	// Outer key is a group path and the inner map's keys are agent IDs; the getAssociatedAgentIDs
	// methods read it by path.
	public ConcurrentHashMapMap<String,String> m_nodeGroups_pathToID=new ConcurrentHashMapMap<String,String>();// grp->[ ag : "" ]
	public ConcurrentHashMapMap<String,String> m_nodeGroups_IDToPath=new ConcurrentHashMapMap<String,String>();// ag->[ grp : "" ]
	public static final String NODE_GROUPS_XML="nodeGroups.xml";
	public static File m_pluginFile=null;
	// Ensures that scheduleCreateAgentCardsTree runs only one background rebuild job at a time; it
	// is cleared in that job's finally block and also at the end of refreshAgentTrees.
	private AtomicBoolean m_agentTreeUpdateRunning = new AtomicBoolean(false);
	private ServiceDashBoardProvider m_serviceProvider=null;
	private static JobManager m_jobManager=JobManager.getInstance();
	private static UIJobManager m_uiJobManager=UIJobManager.getInstance();
	public static File m_UIProfileFromSever=null;
	private Map<String, String> m_agentVersions = new HashMap<String, String>();
	// Monitor held during the whole rebuild in backgroundCreateAgentCardsTree; notifyAll wakes any
	// thread waiting on it once the rebuild ends.
	private Object				m_backgroundAgentTreeUpdateLock =new Object();
	private int m_protocolVersion=0;
	private boolean m_isOutageSupported=false;
	private CmdRouter m_cmdRouter=new CmdRouter();
	// Hour and minute parts of the server's UTC offset, both in milliseconds, set by
	// requestServerTime from the offset in the server's date string.
	public int m_hourDiff=0;
	public int m_minDiff=0;
	public Calendar m_serverCalendar = null;
    public String m_serverTimeZone=null;
    // Server clock minus local clock in milliseconds; it is stored only when the skew is larger
    // than 59 seconds and otherwise keeps its previous value, which starts at 0.
    public int m_serverDiffMilliseconds=0;
	// Slave server descriptions keyed by host name in server order; it stays null until a
	// GET_SLAVES result arrives, and until then getSlaves falls back to scanning the agent tree.
	public Map<String, SSCLite> m_slaves=null;
	public Map<String, String> m_agentCMLabels=new HashMap<String, String>();
	private GuiClient m_guiClient=null;
	private boolean m_isUserFiltered=false;
	// Host names and IPs of external agents, including each piece of a '|' separated list; it is
	// rebuilt completely on every updateAgentCards call.
	private ConcurrentHashMap<String,Object> m_externalHostsMapping=new ConcurrentHashMap<String,Object>();
	// Double-checked lazy creation, which returns null while m_user is unset. Up to three
	// constructor attempts are made; a ConnectionException leaves the instance null and stores its
	// message in m_error. If all three fail, callers get null and can read m_error.
	public static Repository getInstance(){
		if(m_instance==null){
			synchronized(Repository.class){
				if(m_instance==null&&m_user!=null){
					for(int i=0;i<3;i++){
						try{
							m_instance=new Repository();
							m_error=null;
							break;
						}catch(ConnectionException e){
							m_instance=null;
							m_error=e.getMessage();
						}
					}
				}
			}
		}
		return m_instance;
	}
	public static JobManager getJobManager(){
		return m_jobManager;
	}
	public static UIJobManager getUIJobManager(){
		return m_uiJobManager;
	}
	private static EventStorage m_esSubmit=null;
	private static EventStorage m_esOutage=null;
	// The three plain getters return the same submit storage through different interfaces, and the
	// Ou variants return the outage storage; all of them stay null until the constructor assigns
	// both.
	public static IEventStorageSubmit getEventStorageSubmit(){
		return m_esSubmit;
	}
	public static IEventProvider getEventProvider(){
		return m_esSubmit;
	}
	public static IEventsSummary getEventsSummary(){
		return m_esSubmit;
	}
	public static IEventStorageSubmit getOuEventStorageSubmit(){
		return m_esOutage;
	}
	public static IEventProvider getOuEventProvider(){
		return m_esOutage;
	}
	public static IEventsSummary getOuEventsSummary(){
		return m_esOutage;
	}
	public CmdRouter getCmdRouter(){
		return m_cmdRouter;
	}
	static{
		// One session ID per loaded class, shared by every command; if UUID generation throws, the
		// current time in milliseconds is used instead.
		try{m_sessionUUID=UUID.randomUUID().toString();}catch(Throwable t){m_sessionUUID=System.currentTimeMillis()+"";}
		m_esSubmit=null;
		m_esOutage=null;
	}
	public boolean isUserFiltered(){
		return m_isUserFiltered;
	}
	private Repository() throws ConnectionException{
		// The Agents folder is added before the node groups so that they appear in this order
		// under the root.
		m_agentTree.addElement(m_agentTreeAGENTS);
		m_agentTree.addElement(m_nodeGroups);
		
		// Command names must be registered with the router before listeners are attached at the
		// end of the constructor.
		initCmdListeners();
		
		// The event storages are created here, so the static getters above return null until the
		// first instance has been built.
		m_esSubmit=EventStorage.getInstance();
		m_esOutage=EventStorageOutage.getInstance();
		checkPlugInVersion();//here we get BMUI.GUI_VERSION_INT
		m_userManager=UserManager.getInstance(this);
		m_browserLabelsManager=BrowserLabelManager.getInstance();
		// A failed role fetch throws ConnectionException out of the constructor, which getInstance
		// catches and counts as one failed attempt.
		fetchUserRole();//Rights are needed before data fetch. Throws Exception
		// The job manager stays paused while the initial data is loaded, and scheduled jobs resume
		// only after all command listeners are registered below.
		getJobManager().setPaused(true);
		//get Date/Time
		requestServerTime();
		m_guiClient=GuiClient.getInstance();
		loadInitData();
		// Static hook through which forward filters resolve node group paths and OIDs to agent IDs
		// via the getAssociatedAgentIDs methods of this instance.
		NodeGroupForwardFilter.m_NGR=this;
		RTLogger.print(0,"Repository is ready");
		getCmdRouter().addCmdListener("GET_POLICYTREEPERMISSIONS", PolicyManager.getInstance());
		getCmdRouter().addCmdListener("GET_ASNTREEPERMISSIONS", PolicyManager.getInstance());		
		getCmdRouter().addCmdListener("GET_POWERGROUPS", m_userManager);
		getCmdRouter().addCmdListener("GET_CONNECTED_USERS", m_userManager);
		getCmdRouter().addCmdListener("GETAGENTCARD_SINGLE", this);
		// These two registrations route back into onCommand, which schedules the matching fetch.
		getCmdRouter().addCmdListener("GET_NODEGROUPTREEPERMISSIONS", this);
		
		getJobManager().setPaused(false);
	}
	@Override
	public void onCommand(String command, String action){
		// The command must be a key of CMDS.m_acceptable; otherwise the lookup yields null and
		// unboxing it throws a NullPointerException.
		int commandCode=CMDS.m_acceptable.get(command);
		switch(commandCode){
			case 238:{
				ScGetAgentCardSingle sc=new ScGetAgentCardSingle(this,AgentCard.class,action);
				sc.addCmdPostProcess(this);
				this.getJobManager().schedule(sc);
				}break;
			case 252:{
				ScGetNodeGroupPermissionTree sc=new ScGetNodeGroupPermissionTree(this);
				sc.addCmdPostProcess(this);
				this.getJobManager().schedule(sc);
				}break;
				
			default:
				break;
		}
		
	}
	
	// Declares the command names the router fans out to registered listeners. It runs first in the
	// constructor, before any addCmdListener call.
	private void initCmdListeners(){
		m_cmdRouter.registerCmd4Listeners("GET_SERVER_POLICIES_STATUS");
		m_cmdRouter.registerCmd4Listeners("GET_SERVER_POLICIES_STATUS_AOP");
		m_cmdRouter.registerCmd4Listeners("GET_SERVER_POLICIES_STATUS_MOD");
		m_cmdRouter.registerCmd4Listeners("SJOBS_LIST");
		m_cmdRouter.registerCmd4Listeners("SJOBS_RELOAD");
		m_cmdRouter.registerCmd4Listeners("GET_INOTIFY_LIST");
		m_cmdRouter.registerCmd4Listeners("GET_POLICYTREEPERMISSIONS");
		m_cmdRouter.registerCmd4Listeners("GET_POWERGROUPS");
		m_cmdRouter.registerCmd4Listeners("GETAGENTCARD_SINGLE");
		m_cmdRouter.registerCmd4Listeners("REFRESH_LDAP_SERVERSE");
		m_cmdRouter.registerCmd4Listeners("GET_NODEGROUPTREEPERMISSIONS");
		
	}
	
	@Override
	public void postProcess(com.britevio.ctrl.sc.ServerClient sc){
		if(sc instanceof ScGetUserAttributes){
			ScGetUserAttributes scgua=(ScGetUserAttributes)sc;
			if(scgua.isSuccess()){
				Map<String, String> attribute = scgua.getResultObject();
				String val=attribute.get("USER_AGENTS_FILTERED");
				// If the attribute is absent, the previous filtered flag is kept; otherwise "true"
				// in any case gives true and every other value gives false.
				if (val!=null)m_isUserFiltered=Boolean.parseBoolean(val);				
			}				
		}else if(sc instanceof ScGetAgentInventoryCard){
			ScGetAgentInventoryCard sc1=(ScGetAgentInventoryCard)sc;
			if(sc1.isSuccess()){
				this.updateOpenAgentCardInventory(sc1.getResultObject());
			}
		}else if(sc instanceof ScGetAgentCards){
			// The server result holds abstract cards; each value must actually be an AgentCard for
			// the cast below to succeed.
			Iterator<Entry<String, AbstractAgentCard>> it =((ScGetAgentCards)sc).getResultObject().entrySet().iterator();
			Map<String, AgentCard> result = new HashMap<String, AgentCard>();
			while(it.hasNext()){
				Entry<String, AbstractAgentCard> en = it.next();
				result.put(en.getKey(), (AgentCard) en.getValue());
			}
			this.scheduleCreateAgentCardsTree(result);
			// The overview table is refreshed here right away, and again by the background tree
			// job once it finishes.
			UIJob uJob2 = new AgentOverviewTableRefreshJobLight(Display.getDefault(), "RefreshAgentOverviewTab");
			this.getUIJobManager().schedule(uJob2);
		}else if(sc instanceof ScGetAssigned){
			UIJob refreshAssignmentsJob = new UIJob("raa") {
				public IStatus runInUIThread(IProgressMonitor monitor) {
					refreshAgentAssignmentsTrees();
					return Status.OK_STATUS;
				}
			};
			this.getUIJobManager().schedule(refreshAssignmentsJob);
		}else if(sc instanceof ScGetNodeGroupPermissionTree){
			try{
				// Attributes are cleared before merging so that permissions the server no longer
				// reports do not stay on the local groups.
				m_nodeGroups.clearAttributesRecursive();
				this.m_nodeGroups.mergeAttributesFromTree((GroupTreeObject)sc.getResultObject());
				RefreshAgentTreeUIJob uijob = new RefreshAgentTreeUIJob(true,null);
				this.getUIJobManager().schedule(uijob);
			}catch(Exception e){
				// Any failure while merging is logged as an unsupported server and leaves the node
				// group tree without attributes.
				RTLogger.print(3, "NODEGROUPTREEPERMISSIONS not supported by the current boom server version");
			}
		}else if (sc instanceof ScGetAgentCardSingle){
			ScGetAgentCardSingle scc = (ScGetAgentCardSingle)sc;
			AgentCard ac =(AgentCard) scc.getResultObject();
			updateAgentCard(ac);
		}else if(sc instanceof ScGetAllAsn){
			ScGetAllAsn scc = (ScGetAllAsn)sc;
			if(scc.isSuccess()){
				this.getAllAssignments().processResult(scc.getResultObject());
			}
		}
		else if(sc instanceof ScGetAnyUpdates){
			ScGetAnyUpdates scgar = (ScGetAnyUpdates)sc;
			final String res = scgar.getResultObject();
			// A null or empty result means there is nothing to show; otherwise the text is shown
			// in a warning box owned by a temporary shell that is disposed afterwards.
			if(res!=null&&res.length()>0){
				UIJob uJob3 = new UIJob("UI Update available") {
					public IStatus runInUIThread(IProgressMonitor monitor) {
						Shell dialog = new Shell(Display.getCurrent().getActiveShell(), 16795744); //dialog
				        MessageBox messageBox = new MessageBox(dialog, SWT.ICON_WARNING);
				        messageBox.setText("Server notification");
				        messageBox.setMessage(res);
				        messageBox.open();
				        dialog.dispose();
						return null;
					}
				};
				this.getUIJobManager().schedule(uJob3);
			}
		}else{
			this.processResult(sc.m_command, sc.isSuccess(), sc.getResultObject());
		}
		
	}		
	// Loads everything the UI needs, in a fixed order, over one batch connection, and schedules
	// the rest as jobs delayed by 500 ms. The agent cards must load first; if they fail, or if
	// forward filters or policies fail while the user has the server filter right, the batch is
	// closed and a ConnectionException goes up to getInstance.
	private void loadInitData() throws ConnectionException{
		long start=0;
		{
			start=System.currentTimeMillis();
			ServerClientBatch scb=new ServerClientBatch("GETAGENTCARDS");
			scb.openSocket();
			Object res=scb.runBatch();
			if(scb.isSuccess()&&res!=null){
				// The raw result map is copied as is; its values become the card objects held by
				// this repository.
				m_agentCardsMap.putAll((Map)res);
				// Must follow the card load, because the mapping is built from the cards now in
				// the map.
				initExternalHostsMapping();
				// printTime logs the elapsed time and returns a new start, so each step is timed
				// from the end of the step before.
				start=this.printTime("Agent cards = ", start);//ms
				scb.setCommand("GET_UI_PROFILE", null,  new String[]{});
				res=scb.runBatch();
				if(scb.isSuccess()&&res!=null){
					m_UIProfileFromSever=(File)res;
				}
				start=this.printTime("UIProfiles = ", start);//ms
				// The REFRESH_NODEGROUPS result is not inspected; the node group tree is then
				// rebuilt by the job that refreshNodeGroups schedules.
				scb.setCommand("REFRESH_NODEGROUPS", null,  new String[]{});
				res=scb.runBatch();
				refreshNodeGroups();
				start=this.printTime("NodeGroups = ", start);//ms
				ServerClient sc=new ServerClient("GET_HELPS",null,new String[]{});
				this.getJobManager().schedule(sc,500);
				this.fetchPolicies(true);
				ServerClient scp=new ServerClient("GETPOLICIES",(String)null,(String[])null);
				this.getJobManager().schedule(scp,500);
				this.createBinariesTree();// GETFILE done here
				// The action repository is built from the local actions directory first; a
				// GETACTIONS job is scheduled only when the actions right is above DISABLED.
				m_actionRepository=GActionsRepository.getInstance(this.getActionsDirectory());
				if(getRights(UserRight.RIGHT_ACTIONS)>UserRight.DISABLED){
					ServerClient sca=new ServerClient("GETACTIONS",this.getActionsDirectory(),(String[])null);
					this.getJobManager().schedule(sca,500);
				}
				ServerClient scas=new ServerClient("GETASSIGNMENTS",(String)null,(String[])null);
				this.getJobManager().schedule(scas,500);
				// Old forward filter and policy files are deleted before the fetch, so files from
				// a previous session do not stay next to the new ones.
				this.removeFFiltersAndPolicies();
				if(getRights(UserRight.RIGHT_SERVERFILTERS)>UserRight.DISABLED){
					scb.setCommand("GET_FORWARD_FILTERS", this.getUserPoliciesDirectory() , (String[])null);
					res=scb.runBatch();
					if(!scb.isSuccess()){System.err.println("Error fetching forward filters");scb.close();throw new ConnectionException("Unknown network problem");}
					start=this.printTime("FF = ", start);//ms
					scb.setCommand("GET_FORWARD_POLICIES", this.getUserPoliciesDirectory() , (String[])null);
					res=scb.runBatch();
					if(!scb.isSuccess()){System.err.println("Error fetching forward policies");scb.close();throw new ConnectionException("Unknown network problem");}
					start=this.printTime("FP = ", start);
				}
				// The target directory carries a trailing "/" because getUserTmpDirectory returns
				// a path without a final separator.
				scb.setCommand("GETFILE", null, new String[]{ServiceDashBoardProvider.GLOBAL_SSDFILE_SRV_PATH, BMUI.type_file, this.getUserTmpDirectory()+"/"});
				res=scb.runBatch();
				//	TODO	Update	with	file	only	if	its	timestamp	changed!!!
				start=this.printTime("SSD = ", start);//ms
				scb.setCommand("GETFILE", null, new String[]{"srv/../boom.props", BMUI.type_file, this.getUserTmpDirectory()+"/"});
				res=scb.runBatch();
				start=this.printTime("props = ", start);//ms
				// The properties file lands in the temporary directory; HTTP_PORT falls back to
				// the current value when missing. It is deleted after reading, and any error
				// leaves the defaults in place.
				File propsFile=new File(this.getUserTmpDirectory()+File.separator+"boom.props");
				if(propsFile.exists()){
					try{
						Properties props=new Properties();
						FileInputStream inStream=new FileInputStream(propsFile);
						props.load(inStream);
						BMUI.HTTP_PORT=props.getProperty("HTTP_PORT",BMUI.HTTP_PORT);
						// Either pair of keys, both present, switches the protocol to https; for
						// example, a file with KS_FILE and KS_PASS_ENCODED but no SSL_KEYSTORE
						// still selects https.
						if((props.getProperty("SSL_KEYSTORE")!=null&&props.getProperty("EnSSL_PASSWORD")!=null)||(props.getProperty("KS_FILE")!=null&&props.getProperty("KS_PASS_ENCODED")!=null)){
							BMUI.HTTP_PROTOCOL="https";
						}
						inStream.close();
						propsFile.delete();
					}catch(Throwable t){}
				}
				// VALIDATE_CMD asks whether the server knows a command; success here is the only
				// thing that turns outage support on.
				scb.setCommand("VALIDATE_CMD", "DISABLEOUTAGE_O",  new String[]{});
				res=scb.runBatch();
				if(scb.isSuccess()){
					m_isOutageSupported=true;
				}
				// GET_SLAVES is sent only after the server has confirmed it knows that command,
				// and the map is filled only when the batch reports an OK finish.
				scb.setCommand("VALIDATE_CMD", "GET_SLAVES",  new String[]{});
				res=scb.runBatch();
				if(scb.isSuccess()){
					scb.setCommand("GET_SLAVES");
					scb.runBatch();
					if(scb.isOKFinished){
						m_slaves= new LinkedHashMap<String, SSCLite>();
						ScGetSlaves scgs=(ScGetSlaves)scb.getResultObject();
						List<SSCLite> list =scgs.getResultObject();
						for(SSCLite ssc1:list){
							m_slaves.put(ssc1.getHostName(),ssc1);
						}
					}
				}
				// The batch connection is closed before the remaining background jobs are
				// scheduled, since those open their own connections.
				scb.close();
				ScGetAgentVersions scav = new ScGetAgentVersions(this);
				scav.addCmdPostProcess(this);
				this.getJobManager().schedule(scav, 500);
				this.fetchAllAssignments();
			}else{
				System.err.println("Error fetching Agent cards");
				scb.close();
				throw new ConnectionException("Unknown network problem");
			}
		}
		// Requested a second time because the loading above can take a while; the offsets are
		// recomputed from a fresh server reading.
		requestServerTime();
		//GetUserAttributes
		ScGetUserAttributes scgua = new ScGetUserAttributes(this);
		scgua.addCmdPostProcess(this);
		// Started directly instead of through the job manager; its result sets m_isUserFiltered in
		// postProcess.
		scgua.start();
		ScGetAgentCMLabels scgetAgentCMLabels = new ScGetAgentCMLabels(this);
		scgetAgentCMLabels.addCmdPostProcess(this);
		this.getJobManager().schedule(scgetAgentCMLabels);
		ScGetNodeGroupPermissionTree scgp2 = new ScGetNodeGroupPermissionTree(this);
		scgp2.addCmdPostProcess(this);
		this.getJobManager().schedule(scgp2);		
	}
	private void initExternalHostsMapping() {
		if(m_agentCardsMap!=null&&m_agentCardsMap.size()>0){
			Iterator<AgentCard> it = m_agentCardsMap.values().iterator();
			while(it.hasNext()){
				AgentCard ac=it.next();
				applyExternalHostMapping(m_externalHostsMapping, ac); 
			}
		}				
	}
	private void applyExternalHostMapping(Map<String, Object> hostnamed, AgentCard ac) {
		if(ac.isExternal()){
			for(String s:ac.getAgentHost().split("\\|")){
				if(s!=null&&s.length()>0)hostnamed.put(s, NOTHING);
			}
			if(ac.getAgentIP()!=null){
				for(String s:ac.getAgentIP().split("\\|")){
					if(s!=null&&s.length()>0)hostnamed.put(s, NOTHING);
				}
			}
		}
	}
	// Exact key match only; a '|' separated string is matched only if it was stored as a whole
	// key.
	public boolean isExternalHost(String hostOrIP){
		return m_externalHostsMapping.keySet().contains(hostOrIP);
	}
	// Synchronously reads the server clock and zone over its own batch connection. The command is
	// validated first, so servers that do not know it are skipped. Any failure is logged, and the
	// local calendar is used when no server calendar could be built.
	public void requestServerTime(){
		com.britevio.ctrl.sc.ServerClientBatch  scb=new com.britevio.ctrl.sc.ServerClientBatch(this);
		try{
			ScGetSrvTime scgst=new ScGetSrvTime(this);
			ScValidateCmd scv=new ScValidateCmd(this,scgst.m_command);
			scb.runBatch(scv);
			if(scv.isSuccess()){
				scb.runBatch(scgst);
				if(scgst.isSuccess()){
					String date=scgst.getResultObject();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z(Z)", Locale.ENGLISH);
					Date dateServer=sdf.parse(date);
					// The 500 ms subtracted from the local time allows for the request's round
					// trip; with a server clock two minutes ahead, the delta is about 120000 and
					// gets stored, while a 30 second skew is ignored.
					long deltaMillisecondsPure=dateServer.getTime()-(System.currentTimeMillis()-500);
					if(Math.abs(deltaMillisecondsPure)<=Integer.MAX_VALUE&&Math.abs(deltaMillisecondsPure)>59000){
						m_serverDiffMilliseconds=(int)deltaMillisecondsPure;
					}
					// Takes the zone name and the signed four-digit offset from the end of the
					// string; for example, "...:00:00 CET(+0100)" yields zone "CET", sign "+",
					// "01" and "00".
					Pattern p = Pattern.compile(".*:\\d+\\s+(.*)\\(([\\+-])(\\d{2})(\\d{2})\\)"); 
					Matcher m = p.matcher(date);
					if(m.matches()){
			            m_serverTimeZone = m.group(1);
			            String sign= m.group(2); 
			            String diffHours= m.group(3); 
			            String diffMinutes= m.group(4); 
			            int hd = Integer.parseInt(diffHours); 
			            int md = Integer.parseInt(diffMinutes); 
			            // The sign applies to both parts; for "-0530", hd becomes -5 and md
			            // becomes -30, giving -18000000 plus -1800000, so -19800000 ms in total.
			            if("-".equals(sign))
			               {  md *= -1; hd *= -1; } 
			            m_hourDiff = 3600*1000*hd; // in milliseconds
			            m_minDiff = md*60*1000; 
			            int offsetMillis = m_hourDiff + m_minDiff; 
			            // A GMT calendar whose zone has its raw offset set to the parsed offset.
			            m_serverCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
			            m_serverCalendar.getTimeZone().setRawOffset(offsetMillis); 
					}
				}
			}
		}catch(Throwable t){
			RTLogger.print(5, "ScGetSrvTime failed",t);
		}finally{
			try{
				scb.close();
			}catch(Throwable e){
				//ignore
			}
		}
		// Reached when the command is unknown, parsing fails or the pattern does not match; the
		// local calendar and its zone ID are used then.
		if(m_serverCalendar==null){
			m_serverCalendar = Calendar.getInstance(); 
			m_serverTimeZone = m_serverCalendar.getTimeZone().getID();
		}
	}
	// The returned value must be assigned back by the caller, since the parameter is a local copy.
	private long printTime(String str, long start){
		long ms = System.currentTimeMillis()-start;
		RTLogger.print(0,str+ms);//ms
		start=System.currentTimeMillis();
		return start;
	}	
	// Null for an unknown agent or before the versions have arrived.
	public  String getAgentVersion(String agentID){
		return m_agentVersions.get(agentID);
	}
	public AgentCard getAgentCard(String id){
		if(id==null){
			return null;
		}
		return m_agentCardsMap.get(id);
	}
	// Linear scan returning the first card whose host equals the name exactly. A '|' separated
	// host matches only as a whole string, and which card comes first among duplicates depends on
	// the map's unspecified order.
	public AgentCard getAgentCardByHostname(String hostname){
		if(hostname!=null){
			Iterator<AgentCard> it =m_agentCardsMap.values().iterator();
			while(it.hasNext()){
				AgentCard ac =it.next();
				if(ac.getAgentHost().equals(hostname)){
					return ac;
				}
			}
		}
		return null;
	}
	// Collects the external cards whose host or IP matches the argument, either exactly or as one
	// piece of a '|' separated list. The contains test is a cheap check before splitting; for
	// example, host "a|b" and query "b" passes it and then matches the piece "b". Each card is
	// added at most once, because a host match skips the IP checks.
	public List<AgentCard> getExternalHosts(String hostOrIP){
		List<AgentCard> list =new ArrayList<AgentCard>();
		if(hostOrIP==null)return list;
		Iterator<Entry<String, AgentCard>> it=m_agentCardsMap.entrySet().iterator();
		while(it.hasNext()){
			Entry<String, AgentCard> en=it.next();
			AgentCard ac = en.getValue();
			if(ac.isExternal()){
				String host =ac.getAgentHost();
				if(host.equals(hostOrIP)){
					list.add(ac);
					continue;
				}else if(host.indexOf('|')!=-1&&host.contains(hostOrIP)){
					String[] arr=host.split("\\|");
					boolean matches=false;
					for(String s:arr){
						if(hostOrIP.equals(s)){
							list.add(ac);
							matches=true;
							break;
						}
					}
					if(matches){
						continue;
					}
				}
				String ip =ac.getAgentIP();
				if(ip==null)continue;
				if(ip.equals(hostOrIP)){
					list.add(ac);
				}else if(ip.indexOf('|')!=-1&&ip.contains(hostOrIP)){
					String[] arr=ip.split("\\|");
					boolean matches=false;
					for(String s:arr){
						if(hostOrIP.equals(s)){
							list.add(ac);
							matches=true;
							break;
						}
					}
				}
			}
		}
		return list;		
	}
	// Live view of the map's values, so removals through its iterator remove the cards themselves.
	public Collection<AgentCard> getAgentCards(){
		return m_agentCardsMap.values();
	}
	// A null mapping, meaning the file is unsupported or unreadable, leaves the current labels
	// unchanged; an empty mapping, meaning the file is missing or holds no entries, resets them to
	// the defaults.
	public void fetchBrowserLabels(){
		Map<String, String> mapping =fetchBrowserLabelFromServer();
		if (mapping!=null){
			if (mapping.isEmpty()){
				getBrowserLabelManager().setMappingToDefault();
			}else getBrowserLabelManager().setMapping(mapping);				
		}						
	}
	// Reads the label file from the server as text and parses one key=value pair per line,
	// trimming both sides. A line without '=' maps its key to an empty value, and for "a=b=c" only
	// "b" is kept. It returns null when the server does not support the request or any read fails,
	// and an empty map when the file does not exist.
	public Map<String, String> fetchBrowserLabelFromServer() {
		String serverPath=getBrowserLabelManager().getServerPath();
		Map<String, String> mapping =new HashMap<String, String>();
		InputStream is=null;
		BufferedReader br=null;
		try{
			ScGetFileAsString scf =new ScGetFileAsString(m_instance,  serverPath, BMUI.type_file);
			scf.run();
			if(!scf.isSupported()) return null;
			if(!scf.isFileExists()){
				RTLogger.print(4, "server file does not exist "+ serverPath+". Using default browser labels.");				
			}else{
				if(scf.isSuccess()){
					String res=scf.getResultObject();
					if(res!=null){
						is = new ByteArrayInputStream(res.getBytes());
						br=new BufferedReader(new InputStreamReader(is));
						boolean eof=false;
						while(!eof){
							String line =br.readLine();
							if(line ==null)eof=true;
							else{
								String[] split = line.split("=");
								if(split!=null&&split.length>0){
									String l1 =split[0].trim();
									String l2="";
									try{
										l2=split[1].trim();
									}catch(Exception ec){}
									mapping.put(l1, l2);
								}
							}
						}
					}else{
						RTLogger.print(4, "error getting server file "+ serverPath);
						mapping=null;//if exception do not modify actual browser labels
					}
				}else{
					RTLogger.print(4, "error getting server file "+ serverPath);
					mapping=null;//if exception do not modify actual browser labels
				}
			}
		}catch(Throwable t){
			mapping=null;//if exception do not modify actual browser labels
			RTLogger.print(4, "Error getting file "+ serverPath, t);
		}finally{
			try{
				if(br!=null)br.close();
			}catch(IOException ie){}
			try{
				if(is!=null)is.close();
			}catch(IOException ie){}
		}
		return mapping;
	}	
	// Runs the role request synchronously and turns every failure into a ConnectionException whose
	// message is taken from the last exception or the result object. In cleaning mode only the
	// rights with item IDs 1000 to 1003 and 1007 are kept. The role must be set before
	// fetchUserMgmtData, which checks rights.
	public  void fetchUserRole() throws ConnectionException{
		ScGetUserRole sc;
		sc=new ScGetUserRole(this, m_user);			
		sc.run();
		if(!sc.isSuccess()){
			throw new ConnectionException(sc.getLastException()==null?"Unknown exception":sc.getLastException().getMessage());
		}
		Object resultObject = sc.getResultObject();
		if(!(resultObject instanceof UserRole)||resultObject==null){
			if(resultObject!=null)throw new ConnectionException(resultObject+"");
			else throw new ConnectionException("Unknown error");
		}
		UserRole r=(UserRole)resultObject;
		if(BMUI.m_cleaningMode){
			Iterator<UserRight> it=r.getRights().iterator();
			while(it.hasNext()){
				UserRight userRight = it.next();
				switch(userRight.getItemID()){
					case 1000:
					case 1001:
					case 1002:
					case 1003:
					case 1007:
						break;
				default:
					it.remove();
				}
			}			
		}
		this.setActivRole(r);
		this.fetchUserMgmtData();
	}	
	// With the user management right or the server filter right above DISABLED, everything is
	// fetched; otherwise only the user list is fetched.
	public void fetchUserMgmtData(){
		if(getRights(UserRight.RIGHT_USERMGMT)>UserRight.DISABLED||getRights(UserRight.RIGHT_SERVERFILTERS)>UserRight.DISABLED){
			getUserManager().fetchAll();
		}else{
			getUserManager().fetchUsers();
		}
	}
	// Runs the command on the calling thread and caches the text on success; on failure it returns
	// null and caches nothing, so getHelp will try again.
	public String fetchHelp(String id){
		String help=null;
		ServerClient sc = new ServerClient("GET_HELP",id,(String[])null);
		sc.runInUIThread(null);
		if(sc.isSuccess()){
			help=(String)sc.getResultObject();
			m_helps.put(id,help);
		}
		return help;
	}
	// Empties the local actions directory before fetching, so only files the server sends remain.
	// The repository is rebuilt only if the fetch succeeds.
	public  void fetchActions(){//actions
		File dir=new File(this.getActionsDirectory());
		if(!dir.exists()){dir.mkdirs();}
		File[] files = dir.listFiles();
		for(int i=0;i<files.length;i++){
			files[i].delete();
		}
		ServerClient sc = new ServerClient("GETACTIONS",this.getActionsDirectory(),(String[])null);
		sc.runInUIThread(null);
		if(sc.isSuccess()){
			m_actionRepository=GActionsRepository.getInstance(this.getActionsDirectory());
		}
	}	
	// Asynchronous: the policy groups file is fetched by a job, and the tree is refreshed on the
	// UI thread only when the fetch succeeds and refresh is true. If the command cannot be built,
	// nothing is scheduled.
	public  void fetchPolicies(boolean refresh){//policy packages
		try {
			ScGetPolicyGroupsXml scp = new ScGetPolicyGroupsXml(this, PolicyManager.getInstance().getPolicyGroupsFilename());
			scp.addCmdPostProcess(new ICmdPostProcess() {				
				@Override
				public void postProcess(com.britevio.ctrl.sc.ServerClient sc) {
					if(sc.isSuccess()){
						UIJob j = new UIJob("GetPolicyGroupsXml") {
							@Override
							public IStatus runInUIThread(IProgressMonitor monitor) {
								if(refresh)
									PolicyManager.getInstance().refreshTree();									
								return Status.OK_STATUS;
							}
						};
						getUIJobManager().schedule(j);
					}					
				}
			});
			this.getJobManager().schedule(scp);
		}catch (SCParametersException e) {}	
	}
	// Local forward files are deleted first, so after a failed fetch none remain for initFPolicies
	// to load; the view is still refreshed when refresh is true.
	public  void fetchForwardPolicies(boolean refresh){
		this.removeFFiltersAndPolicies();
		ServerClient sc = ServerClient.getForwardPolicies();
		sc.runInUIThread(null);
		if(sc.isSuccess()){
			FPolicyManager.getInstance().initFPolicies();
		}else{RTLogger.print(1, "Error getting Forward Policies.");}
		if(refresh){this.refreshServerFilterView();}
	}
	// Deletes only regular files ending in .fwd.xml or .fgf.xml; a missing directory or any
	// failure is ignored.
	private void removeFFiltersAndPolicies(){//forward filter/policy
		File dir=new File(this.getUserPoliciesDirectory());
		try{
			File[] list = dir.listFiles();
			for(int i=0;i<list.length;i++){
				if(list[i].isFile()&&(list[i].getName().endsWith(".fwd.xml") || list[i].getName().endsWith(".fgf.xml"))){
					try{list[i].delete();}catch(Throwable ignore){}
				}
			}
		}catch(Throwable t1){
			//ignore
		}
	}
	// Unlike fetchForwardPolicies, this keeps existing local files, and on refresh it redraws the
	// forward filter view rather than the server filter view.
	public void fetchForwardFilters(boolean refresh){
		ServerClient sc = ServerClient.getForwardFilters();    	
		sc.runInUIThread(null);
		if(sc.isSuccess()){FFilterManager.getInstance().initFFilters();}
		else{RTLogger.print(1, "Error getting Forward Filters.");}
		if(refresh){this.refreshForwardFilterView();}
	}
	private void refreshServerFilterView(){
		try{FPolicyManager.getInstance().refreshServerFilterView();}
		catch(Throwable t){
	    	RTLogger.print(1, "Error refreshing ServerFilterView: "+t.getMessage());
	    	RTLogger.print(2, "", t);
		}		
	}
	private void refreshForwardFilterView(){
		try{FPolicyManager.getInstance().refreshFFilterView();}
		catch(Throwable t){
	    	RTLogger.print(1, "Error refreshing ForwardFilterView: "+t.getMessage());
	    	RTLogger.print(2, "", t);
		}		
	}
	// Asynchronous; the result reaches processResult under GETASSIGNMENTS, which refreshes the
	// assignment tree.
	public  void fetchAssignments(boolean refresh){
		ServerClient sc = new ServerClient("GETASSIGNMENTS",(String)null,(String[])null);
		this.getJobManager().schedule(sc);
	}
	// Creates the assignment store if needed, but it contacts the server only when the assignments
	// right is above DISABLED.
	private void fetchAllAssignments(){
		if(m_assignments==null)
			m_assignments=new GAssignments(this);
		if(getRights(UserRight.RIGHT_ASSIGNMENTS)>UserRight.DISABLED)
			m_assignments.startServerClient(500,this);
	}
	public GAssignments getAllAssignments(){
		if(m_assignments==null){
			m_assignments=new GAssignments(this);
		}
		return m_assignments;
	}
	// Synchronous fetch. Monitor and message types are stored in the policies directory and all
	// others in "."; a success whose result is not a File still caches null under the "name:type"
	// key.
	public  File fetchFile(String name, String type){//fetched/changed files
		File res=null;
		String dir=".";
		if(type.startsWith(BMUI.type_mon)||type.startsWith(BMUI.type_msg)){dir=this.getUserPoliciesDirectory();}
		String[] arr=new String[]{name, type, dir};
		ServerClient sc = ServerClient.getFile(arr);
		sc.runInUIThread(null);
		if(sc.isSuccess()){
			Object o=sc.getResultObject();
			if(o instanceof File){
				res=(File)o;
			}
			m_fetchedFiles.put(name+":"+type, res);
		}
		return res;
	}
	// Batch variant: a success without a File result throws instead of caching null, while a
	// failed request returns null and leaves the cache unchanged.
	public  File fetchFile(ServerClientBatch scBatch, String name, String type){
		File res=null;
		String dir=".";
		if(type.startsWith(BMUI.type_mon)||type.startsWith(BMUI.type_msg)){dir=this.getUserPoliciesDirectory();}
		String[] arr=new String[]{name, type, dir};
		scBatch.setCommand("GETFILE", null , arr);
		Object o=scBatch.runBatch();
		if(scBatch.isSuccess()){
			if(o instanceof File){
				res=(File)o;
			}else{
				throw new RuntimeException("FileNotFoundOnServer");
			}
			m_fetchedFiles.put(name+":"+type, res);
		}
		return res;
	}
	// Returns the last file cached under "name:type", or null if that pair was never fetched.
	public  File getFetched(String name, String type){//fetched files
		return m_fetchedFiles.get(name+":"+type);
	}
	public void setActivRole(UserRole role){
		this.getUserManager().setActiveRole(role);
	}
	// Returns the level of the first right in the active role with this item ID. The level stays 0
	// when the item is missing or the role cannot be read, for example before fetchUserRole has
	// run.
	public int getRights(int item){
		int level=0;
		try{
			List<UserRight> list =this.getUserManager().getActiveRole().getRights();
			Iterator<UserRight> iter = list.iterator();
			while(iter.hasNext()){
				UserRight m =iter.next();
				if(m.getItemID()== item){
					return m.getLevel();
				}
			}
		}catch(Throwable t){
		}
		// Reached only when the item was not found, since found items return early; the indication
		// right's level is used when 0 equals UserRight.UNKNOWN.
		if(level==UserRight.UNKNOWN&&item==UserRight.RIGHT_MAINTENANCE_INDICATIONS){//special case
			level=getRights(UserRight.RIGHT_INDICATION);
		}
		return level;
	}
	public int getRights(String actionGroupName){
		int id=this.m_userManager.getUItemIDForActionGroup(actionGroupName);
		// An action group without an item ID yields the fixed level 3 instead of a role lookup.
		if(id==-1)return 3;
		return getRights(id);
	}
	/***********************************************************************************************
	 * TREES					NUR BINARIES
	 *******************************************************************************************/
	public GroupTreeObject createBinariesTree(){//binaries
		String[] arr =new String[]{"boom_packages.xml", BMUI.type_file, this.getUserDirectory()};
		ServerClient sc = ServerClient.getFile(arr);
		sc.runInUIThread(null);
		if(sc.isSuccess()){
			Object o =sc.getResultObject();
			if(o instanceof File){
				File f=(File)o;
				parseBinaryTree(f);
			}
		}		
		return m_binaryTree;
	}
	// The parse runs before clean, so a malformed file keeps the old tree content. If opening the
	// file fails, io stays null and the close in finally throws into its own empty catch.
	private void parseBinaryTree(File f){
		XMLTree xt=new XMLTree();
		FileInputStream io = null;
		try{
			io = new FileInputStream(f);
			List<GroupTreeObject> elements = xt.parseXML(io,true).getElements();
			m_binaryTree.clean();
			m_binaryTree.addElements(elements);
		}catch(Throwable t){
			RTLogger.print(1, "Binary tree creation failed: "+t.getMessage());
			RTLogger.print(2, "", t);
		}finally{
			try{
				io.close();
			}catch(Throwable t){}
		}
	}
	public GroupTreeObject getBinaryTree(){
		return m_binaryTree;
	}
	// Does nothing if no group has this name; otherwise the tree is refreshed even when setting
	// the selection throws.
	public void setBinariesTreeSelection(String name){//binaries
		GroupTreeObject gto=m_binaryTree.findFirstGroupByName(name);
		if(gto!=null){
			try{
				BinariesListView.getInstance().getTreeViewer().setSelection(new StructuredSelection(gto),true);
			}catch(RuntimeException re){
				RTLogger.print(4, "",re);
			}
			BinariesListView.getInstance().getTreeViewer().refresh();
		}				
	}
	public void setBinariesTreeSelection(GroupTreeObject gto){//binaries
		try{
			BinariesListView.getInstance().getTreeViewer().setSelection(new StructuredSelection(gto),true);
		}catch(RuntimeException re){
			RTLogger.print(4, "",re);
		}
		BinariesListView.getInstance().getTreeViewer().refresh();					
	}
	// Searches the given assignment root instead of a stored tree, so the caller chooses which
	// tree the name is looked up in.
	public void setAssignmentTreeSelection(GroupTreeObject root_asn, String name){
		GroupTreeObject gto=root_asn.findFirstGroupByName(name);
		if(gto!=null){
			try{
				AssignmentListView.getInstance().getTreeViewer().setSelection(new StructuredSelection(gto),true);
			}catch(RuntimeException re){
				RTLogger.print(4, "Asn tree selection ",re);
			}
			AssignmentListView.getInstance().getTreeViewer().refresh();
		}		
	}
	
	// Each call schedules a new job named with the current time; SHORT priority lets it run ahead
	// of longer jobs.
	private void refreshNodeGroups(){
	    NodeGroupFileJob job = new NodeGroupFileJob("NodeGroupRefresh-"+System.currentTimeMillis());
	    job.setPriority(Job.SHORT);
	    job.schedule(); // start as soon as possible
	}
	public ServiceDashBoardProvider getServiceDashBoardProvider(){
		if(m_serviceProvider==null){
			m_serviceProvider=new ServiceDashBoardProvider();
		}
		return m_serviceProvider;
	}
	// A null map forces a full rebuild; otherwise updateAgentCards merges the cards and reports
	// whether the tree structure changed. If a rebuild is already running, only the light tree and
	// overview refreshes are scheduled, and this result is not merged.
	public void scheduleCreateAgentCardsTree(final Map<String,AgentCard> serviceClientResult){//AGENTS	&	SLAVES!!!!
        if(m_agentTreeUpdateRunning.compareAndSet(false, true)){
			Job job = new Job("BkgrUpdateAC"+System.currentTimeMillis()) {
			    protected IStatus run(IProgressMonitor monitor) {
			    	try{
			    		RTLogger.print(6, "Start update ACards");
			    		// A structural change, meaning new, removed or regrouped cards, needs the
			    		// full rebuild; smaller changes only need the light redraw of the existing
			    		// items.
			    		boolean isTreeStructureChanged =serviceClientResult==null?true:updateAgentCards(serviceClientResult);
			    		RTLogger.print(6, "step2 ACards");
		    			if(isTreeStructureChanged){
			    			RTLogger.print(4, "Going to AC tree full rebuild");
		    				backgroundCreateAgentCardsTree(isTreeStructureChanged);				    				
		    			}else{
			    			RTLogger.print(4, "Going to light AC tree rebuild");
			    			UIJob uJob = new AgentTreeRefreshJobLite(Repository.this,Display.getDefault(), "Refresh AT Light");
			    			getUIJobManager().schedule(uJob);
		    			}
		    			UIJob uJob2 = new AgentOverviewTableRefreshJobLight(Display.getDefault(), "RefreshAgentOverviewTab");
				        getUIJobManager().schedule(uJob2);				    		
			    	}catch(Throwable t){
			    		RTLogger.print(1, "Agent card tree update failed", t);
			    	}finally{
			    		m_agentTreeUpdateRunning.set(false);
			    	}
			        return Status.OK_STATUS;
			    }			    
			};		
	        job.schedule(); // start as soon as possible
		}else{//running
			UIJob uJob = new AgentTreeRefreshJobLite(Repository.this,Display.getDefault(), "Refresh AT Light");
			this.getUIJobManager().schedule(uJob);
			UIJob uJob2 = new AgentOverviewTableRefreshJobLight(Display.getDefault(), "RefreshAgentOverviewTab");
	        this.getUIJobManager().schedule(uJob2);
		}				
	}
	// Rebuilds the agent part of the tree from the current cards while holding
	// m_backgroundAgentTreeUpdateLock. Old OS folder objects are reused when an equal folder
	// existed, and slave folders are emptied but not removed. The UI refresh is scheduled only
	// after the lock has been released.
	public void backgroundCreateAgentCardsTree(boolean isChanged){
		long start = System.currentTimeMillis();
		synchronized(m_backgroundAgentTreeUpdateLock){
			RTLogger.print(5, "backgroundCreateAgentCardsTree start");
			try{
				Map<GroupTreeObject, GroupTreeObject> oldElements =new HashMap<GroupTreeObject,GroupTreeObject>();
				oldElements=this.m_agentTree.getAllElementsMap();
				Iterator<GroupTreeObject> it =oldElements.keySet().iterator();
				while(it.hasNext()){
					GroupTreeObject gto =it.next();
					// Slave folders sit at the root and are emptied here, because cards are
					// re-added to them below.
					if(gto.getTreeObject().getType().equals("IMAGE_FOLDER_SLAVE")){
						gto.clean();
					}
				}
				m_agentTreeAGENTS.clean();
				Iterator<AgentCard> it2 = getAgentCards().iterator();
				GroupTreeObject gto=null;
				ACloop:
				while(it2.hasNext()){
					AgentCard ac =it2.next();
					//add scenario with slave
					if(ac.getOSName().indexOf("(BS:")!=-1){
						gto = addSlavesAndOSFolders(ac.getOSName(),m_agentTree);
						// addSlavesAndOSFolders returns the slave folder itself only for scenario
						// 8, and such cards are not added to the tree at all.
						if("IMAGE_FOLDER_SLAVE".equals(gto.getType())&&gto.getTreeObject() instanceof TreeObject&&gto.getTreeObject().getObject() instanceof Integer&&((Integer)gto.getTreeObject().getObject()).intValue()==8){
							continue ACloop;
						}
					}else{
						gto = m_agentTreeAGENTS.findSubGroupByName(ac.getOSName());
						if(gto==null){
							String os_lowercase=ac.getOSName().toLowerCase();
							String type =AgentCard.getParentOSImageName(os_lowercase);
							gto= new GroupTreeObject(new TreeObject(ac.getOSName(),type,null));
							// Reusing the old folder object keeps the viewer's expanded state and
							// selection, which refer to objects.
							GroupTreeObject stored = oldElements.get(gto);
							if(stored!=null){
								if(stored.hasElements())stored.clean();
								m_agentTreeAGENTS.addElementNoSorting(stored);
								gto=stored;
							}else{
								m_agentTreeAGENTS.addElementNoSorting(gto);
							}
						}						
					}
					// Each card gets a new tree element on every rebuild.
					GroupTreeObjectLast acTreeElement= new GroupTreeObjectLast(ac,null,null);
					gto.addElementNoSorting(acTreeElement);
				}
				// Elements are added without sorting during the loop, and the whole tree is sorted
				// once here.
				m_agentTree.sortElementsRecursive();
				Iterator<GroupTreeObject> itsf = m_agentTree.getElements().iterator();
				while(itsf.hasNext()){
					GroupTreeObject sgto= itsf.next();
					// Scenario-8 slave folders receive no cards above, so those left empty at the
					// top level are removed.
					if(sgto.getTreeObject().getType().equals("IMAGE_FOLDER_SLAVE") && sgto.getTreeObject().getObject()instanceof Integer	&&((Integer)sgto.getTreeObject().getObject()).intValue()==8){
						if(!sgto.hasElements()){
							sgto.getParent().removeElement(sgto);
						}
					}
				}
			}finally {
		        // Runs while the monitor is still held, as notifyAll requires.
		        try{m_backgroundAgentTreeUpdateLock.notifyAll();}catch(Throwable t){}				
			}

		}
		RTLogger.print(4,
				"BATR time(ms): " + (System.currentTimeMillis() - start));
		RefreshAgentTreeUIJob uijob = new RefreshAgentTreeUIJob(true,null);
		this.getUIJobManager().schedule(uijob);
		RTLogger.print(5, "backgroundCreateAgentCardsTree end");
	}	
	// Returns the tree at once; its content is filled asynchronously, and the viewer is refreshed
	// when the background job finishes.
	public GroupTreeObject createAgentCardsTree(StructuredViewer comp,boolean isChanged){//AGENTS	&	SLAVES
		this.addAgentTreeListener(comp);//it may be null initially
		scheduleCreateAgentCardsTree(null);
		return m_agentTree;
	}	
	public void addAgentTreeListener(StructuredViewer comp){
		if(comp!=null&&!m_agentTreeViewers.contains(comp)){
			m_agentTreeViewers.add(comp);
		}
	}
	public GroupTreeObject getAgentTree(){
		return m_agentTree;
	}	
	public GroupTreeObject getNodeGroupTree(){
		return m_nodeGroups;
	}	
	public void addNodeGroupTreeListener(Viewer comp){
		if(comp!=null&&!m_nodeGroupTreeViewers.contains(comp)){
			m_nodeGroupTreeViewers.add(comp);
		}
	}	
	public SSCLite getSlave(String name){
		return m_slaves==null?null:m_slaves.get(name);
	}
	// Names come in server order from m_slaves when it is present; otherwise they come from the
	// slave folders at the top of the agent tree.
	public List<String> getSlaves(){
		if(m_slaves!=null){
			List<String> res =new ArrayList<String>(m_slaves.keySet());
			return res;
		}else return getSlavesOld();
	}
	// Keeps the slaves whose scenario is at most the limit; for example, with a limit of 5, a
	// slave with scenario 3 is kept and one with scenario 8 is not.
	public List<String> getSlaves(int maxscenario){
		if(m_slaves!=null){
			List<String> res =new ArrayList<String>(m_slaves.size());
			Iterator<Entry<String, SSCLite>> it=m_slaves.entrySet().iterator();
			while(it.hasNext()){
				Entry<String, SSCLite> en=it.next();
				if(en.getValue().getScenario()<=maxscenario){
					res.add(en.getKey());
				}
			}
			return res;
		}else return getSlavesOld(maxscenario);
	}
	@Deprecated
	public List<String> getSlavesOld(){
		List<String> list=new LinkedList<String>();
		try{
			if(m_agentTree!=null){
				Iterator<GroupTreeObject> it =m_agentTree.getElements().iterator();
				while(it.hasNext()){
					GroupTreeObject gto =it.next();
					if("IMAGE_FOLDER_SLAVE".equals(gto.getType())){
						list.add(gto.getTreeObject().getName());
					}
				}
				return list;
			}			
		}catch (Throwable t) {
			RTLogger.print(5, "gsl ",t);
		}			
		return list;
	}
	@Deprecated
	public List<String> getSlavesOld(int maxscenario){
		List<String> list=new LinkedList<String>();
		try{
			if(m_agentTree!=null){
				Iterator<GroupTreeObject> it =m_agentTree.getElements().iterator();
				while(it.hasNext()){
					GroupTreeObject gto =it.next();
					if("IMAGE_FOLDER_SLAVE".equals(gto.getType())){
						if(((Integer)gto.getTreeObject().getObject()).intValue()<=maxscenario){
							list.add(gto.getTreeObject().getName());
						}
					}
				}
				return list;
			}			
		}catch (Throwable t) {
			RTLogger.print(5, "gslwl ",t);
		}			
		return list;
	}
	// Expects a trimmed label that begins with "(BS:", a one-digit scenario at index 4, one
	// character at index 5, then the server name up to ')'. For "(BS:3:srv1)Linux" this gives
	// scenario 3, slave "srv1" and OS folder "Linux" under it. A rest that again contains "(BS:"
	// nests a further slave inside this one. The OS folder is returned so the caller can attach
	// the card.
	private GroupTreeObject addSlavesAndOSFolders(String osLabel, GroupTreeObject rootForSlave){
		GroupTreeObject osGTO =null;
		osLabel=osLabel.trim();
		String slaveServer=osLabel.substring(6, osLabel.indexOf(')'));
		// A non-digit at index 4 makes Integer.valueOf throw a NumberFormatException.
		Integer scenario= Integer.valueOf(osLabel.charAt(4)+"");
		GroupTreeObject slave =rootForSlave.findFirstGroupByName(slaveServer);
		if(slave==null){
			slave = new GroupTreeObject(new TreeObject(slaveServer,"IMAGE_FOLDER_SLAVE",scenario));
			rootForSlave.addElementNoSorting(slave);			
		}
		//scenario 8: the slave folder gets no OS subfolders
		if(scenario.intValue()==8){
			return slave;
		}
		String os=osLabel.substring(osLabel.indexOf(')')+1);
		if(os.indexOf("(BS:")!=-1){
			osGTO= addSlavesAndOSFolders(os, slave);
		}else{
			String os_lowercase=os.toLowerCase();
			String type =AgentCard.getParentOSImageName(os_lowercase);
			osGTO = slave.getChild(os,type);
			if(osGTO==null){
				osGTO = new GroupTreeObject(new TreeObject(os,type,null));
				slave.addElement(osGTO);
			}
		}
		return osGTO;	
	}
	// Refreshes each registered agent tree viewer on the calling thread, in full or only for the
	// listed elements. Expanded state, selection and top item are kept where possible. Viewers
	// that are disposed or throw are dropped, except the node list view's viewer. The rebuild flag
	// is cleared at the end.
	public void refreshAgentTrees(boolean completeTree,List elementsToUpdate){
		try{
			// More than 500 elements, or no list at all, is treated as a full refresh; for
			// example, 600 changed elements cause a setInput instead of 600 item updates.
			if(elementsToUpdate!=null&&elementsToUpdate.size()>500){
				completeTree=true;
			}else if(elementsToUpdate==null)
				completeTree=true;
			if(m_agentTreeViewers.size()==0){
				// With no viewers registered, the node group digest is reset.
				getInstance().m_nodeGroupLastDigest="";
			}
		    Iterator<StructuredViewer> it2 = m_agentTreeViewers.iterator();
		    while(it2.hasNext()){
		    	StructuredViewer v = it2.next();
		    	if(v==null){
		    		it2.remove();
		    		continue;
		    	}
		    	Object refresh=v.getData(REFRESH_KEY);
		    	if(refresh!=null&&NOREFRESH==refresh		    			
		    			){
		    		continue;
		    	}
		    	TreeViewer treeViewer=null;
		    	try{treeViewer=(TreeViewer)v;
		    		if(treeViewer==null||treeViewer.getTree()==null||treeViewer.getTree().isDisposed()){
		    			it2.remove();
		    			continue;
		    		}
		    		
		    		Object topItem=null;
		    		// The element shown at the top is remembered before the refresh, so the scroll
		    		// position can be restored by path afterwards.
		    		TreeItem item =treeViewer.getTree().getTopItem();//for refresh
		    		if(item!=null)topItem=item.getData();
		    		
			    	if(completeTree){
			    		RTLogger.print(5,"refreshAgentTrees start (complete tree)");
				    	//========================================================================================================================
				        //Treeviewer does NOT remember the expanded elements, so remember and restore them       
				    	//========================================================================================================================
				        Object[] expanded=treeViewer.getExpandedElements();//must be first
						RTLogger.print(6,"refreshAgentTrees 2");
				        // setInput rebuilds every item and collapses the tree, which is why the
				        // expanded elements are read before it.
				        treeViewer.setInput(m_agentTree);
						RTLogger.print(6,"refreshAgentTrees 2.2");
				        if (v instanceof TreeViewer) {
				        	for (int i = 0; i < expanded.length; i++) {
					            treeViewer.setExpandedState(expanded[i], true);
					        }
				        }
				        try{
				        	StructuredSelection selection = (StructuredSelection)treeViewer.getSelection();
				        	if (selection != null && !selection.isEmpty()){
				        		treeViewer.reveal(selection.getFirstElement());
				        	}
				    	}catch(Throwable t){}
						RTLogger.print(5,"refreshAgentTrees end");
			    	}else{
						RTLogger.print(5,"updateAgentTrees start");
				    	try{treeViewer.update(elementsToUpdate.toArray(), null);}catch(Throwable t){}
						RTLogger.print(5,"updateAgentTrees end");
			    	}
			    	// Only a GroupTreeObject at the top is restored; findTreeItem then matches the
			    	// first leaf item whose path equals the remembered one.
			    	if(topItem!=null&&topItem instanceof GroupTreeObject){
			    		GroupTreeObject gto=(GroupTreeObject)topItem;
				    	String path = gto.getPath();
				    	//find the new 	tree obj
				    	TreeItem[] items = treeViewer.getTree().getItems();
				    	for(int i=0;i<items.length;i++){
				    		TreeItem ti=items[i];
				    		TreeItem tiFound = findTreeItem(path,ti);
				    		if(tiFound!=null){
				    			treeViewer.getTree().setTopItem(tiFound);
				    			break;//first
				    		}
				    	}
			    	}
		    	}catch(RuntimeException e){			
					RTLogger.print(5,"Agent tree refresh failed.",e);
					try{
						if(v!=null){//NodeTree
							if(v ==NodeListView.getInstance().getTreeViewer()){
								continue;
							}
						}
						it2.remove();
					}catch(Throwable t){}
		    	}
		    }
		}catch (Throwable t){//workaround
			RTLogger.print(5,"Agent tree refresh failed.",t);
		}finally{
			m_agentTreeUpdateRunning.compareAndSet(true,false);
		}
	}	
	// Depth-first search. Items whose data is not a GroupTreeObjectLast are descended into, while
	// a leaf with a different path ends that branch with null.
	public TreeItem findTreeItem(String path, TreeItem ti){
		if(ti==null)return null;
		Object o= ti.getData();
		if(o==null||!(o instanceof GroupTreeObjectLast)){
			TreeItem[] items = ti.getItems();
			if(items==null)return null;
	    	for(int i=0;i<items.length;i++){
	    		TreeItem tiFound = findTreeItem(path,items[i]);
	    		if(tiFound!=null)return tiFound;
	    	}
	    	return null;
		}else{
			GroupTreeObjectLast gtol=(GroupTreeObjectLast)o;
			if(gtol.getPath().equals(path)){return ti;}
			return null;
		}
	}
	
	// Same save-and-restore of expanded elements as for the agent trees; a viewer that throws a
	// RuntimeException is dropped from the list.
	private void refreshAgentAssignmentsTrees(){
		Iterator<Viewer> it2 = m_agentAssignmentsViewers.iterator();
		while(it2.hasNext()){
			 Viewer v = it2.next();
			 try{
				 Object[] expanded=(Object[])null;
				 try{expanded=((TreeViewer)v).getExpandedElements();}catch(Throwable t){}//must be first
				 v.refresh();
				 if(v instanceof TreeViewer){
					 (((TreeViewer)v).getTree()).setBackground(null);
					 if(expanded!=null)
					 for (int i = 0; i < expanded.length; i++) {
						 ((TreeViewer)v).setExpandedState(expanded[i], true);
					 }
				 }
			 }catch(RuntimeException e){
				 it2.remove();
			 }
		 }
	}
	
	// Rebuilds the action tree from disk while keeping unsubmitted entries that belong to open new
	// tabs. Unsubmitted entries are collected by name before init refills the tree. Each one is
	// re-added only if its old parent group name equals the tab's group name. Viewers are then
	// refreshed, keeping their expanded elements.
	private void refreshActionTrees(){
		
		//remove saved items from group
		Map<String, GroupTreeObjectUnsubmitted> unsubmittedGTOL_map = new HashMap<String, GroupTreeObjectUnsubmitted>();
		GroupTreeObject aTree = m_actionRepository.getTree();
		List<GroupTreeObject> all_elems = aTree.getAllElements();
		java.util.ListIterator<GroupTreeObject> it1 = all_elems.listIterator();
		while(it1.hasNext()){
			GroupTreeObject gto = it1.next();
			//save if UNsubmitted
			if(gto!=null&&gto instanceof GroupTreeObjectUnsubmitted){
				// Keyed by name, so of two unsubmitted entries with the same name only the later
				// one survives.
				unsubmittedGTOL_map.put(gto.getName(), (GroupTreeObjectUnsubmitted)gto);
			}
		}
		m_actionRepository.init();//refill
		
		//add saved items from group
		Map<String, CTabItem> tabList=null;	
		try{
			tabList =ActionView.getInstance().getTabList();
		}catch(Exception e){}
		if(tabList!=null&&!tabList.isEmpty()){
			Iterator<String> it = tabList.keySet().iterator();
			while(it.hasNext()){
				String name =it.next();
				ActionTab tab = (ActionTab)tabList.get(name);
				if(tab.isNew()){
					String actGroupName = tab.getActionGrpName();
					GroupTreeObjectUnsubmitted gtol =unsubmittedGTOL_map.get(tab.m_oldLabelName);
					if(gtol!=null&&gtol instanceof GroupTreeObjectUnsubmitted){
						if(gtol.getParent().getName().equals(actGroupName)){
							try{
								GroupTreeObject group = aTree.findFirstGroupByName(tab.getActionGrpName());
								// A group missing after the refill gives null here; the resulting
								// exception is logged, and the entry is not re-added.
								group.addElement(gtol);
							}catch(Exception e)
							{
								RTLogger.print(5, e+"");	
							}
						}
						
					}
				}
			}			
		}
		Iterator<Viewer> it2 = m_actionsTreeViewers.iterator();		
		while(it2.hasNext()){
			 Viewer v = it2.next();
			 try{
				 TreeViewer tv = (TreeViewer)v;
				 Object[] expanded=tv.getExpandedElements();//must be first
				 tv.refresh();
				 for (int i = 0; i < expanded.length; i++) {
					 tv.setExpandedState(expanded[i], true);
				 }
			 }catch(RuntimeException e){
				 it2.remove();
			 }
		 }
	}
	public String getActionsDirectory(){
		return this.getUserTmpDirectory()+File.separator+"actions";
	}
	public GroupTreeObject getActionTree(Viewer v){
		if(!m_actionsTreeViewers.contains(v))m_actionsTreeViewers.add(v);
		return m_actionRepository.getTree();
	}
	public GroupTreeObject getActionTree(){
		return m_actionRepository.getTree();
	}
	
	/**
		Dispatches the result of a finished command to the matching refresh or update.
	*/
	public void processResult(String command,boolean isSuccess, Object serviceClientResult){
		if(command.equals("GETACTIONS")){
			refreshActionTrees();
		}else if(command.equals("GETAGENTCARDS")){
			scheduleCreateAgentCardsTree((Map<String,AgentCard>)serviceClientResult);
		}else if(command.equals("GETAGENTCARD_SINGLE")){
			AgentCard ac =(AgentCard) serviceClientResult;
			updateAgentCard(ac);
		}else if(command.equals("GETPOLICIES")) {
			PolicyManager.getInstance().refreshTree();
		}else if(command.equals("REFRESH_ACKNMESSAGES")) {
			GuiClient.getInstance().refreshMessageBrowsers();
		}else if(command.equals("GET_ACKN_IDS")) {
			GuiClient.getInstance().refreshMessageBrowsers();
		}else if(command.equals("GETASSIGNED")){
			refreshAgentAssignmentsTrees();
		}else if(command.equals("GETASSIGNMENTS")){
			PolicyManager.getInstance().refreshAssignmentTree();
		}else if(command.equals("GET_FORWARD_FILTERS")){
			refreshServerFilterView();
		}else if(command.equals("GET_FORWARD_POLICIES")){
			FPolicyManager.getInstance().initFPolicies();
			refreshServerFilterView();
		}else if(command.equals("GET_HELPS")){			
			if(serviceClientResult!=null){
				// The whole help map is replaced, and entries cached earlier by fetchHelp are
				// lost.
				m_helps=(Map<String, String>)serviceClientResult;
			}
		}else if(command.equals("GET_USERS") || command.equals("GET_USERROLES")){
			this.fetchUserMgmtData();
		}else if(command.equals("PUT_FILE")){
			String filename=serviceClientResult+"";
			// Only a written node group file triggers the node group job; other uploaded files do
			// not refresh anything here.
			if(filename.endsWith("srv/groups/nodeGroups.xml")){
				this.refreshNodeGroups();//NodeGroupFileJob
			}
		}else if(command.equals("REFRESH_NODEGROUPS")){
			this.refreshNodeGroups();//NodeGroupFileJob
		}else if(command.equals("GET_ALL_ASSIGNMENTS")){
			this.getAllAssignments().refresh();
		}else if(command.equals("GET_AGENT_INVENTORY_CARD")){
			this.updateOpenAgentCardInventory((AgentInventoryCard) serviceClientResult);
			UIJob uJob2 = new AgentOverviewTableRefreshJobLight(Display.getDefault(), "RefreshAgentOverviewTab");
	        getUIJobManager().schedule(uJob2);
		}else if(command.equals("GET_AGENT_VERSIONS")){
			if(serviceClientResult!=null){
				Map nm = (Map)serviceClientResult;
				// An empty version map keeps the previous versions rather than clearing them.
				if(nm.size()>0){
					this.m_agentVersions.clear();
					this.m_agentVersions.putAll(nm);
				}
			}
			UIJob uJob2 = new AgentOverviewTableRefreshJobLight(Display.getDefault(), "RefreshAgentOverviewTab");
	        getUIJobManager().schedule(uJob2);
		}else if(command.equals("GETFILE")){
			if(serviceClientResult!=null&&serviceClientResult instanceof File){
				File incoming = (File)serviceClientResult;
				// The packages file rebuilds the binary tree, refreshes its view and then the
				// assignment tree; a node group file schedules the node group job instead.
				if("boom_packages.xml".equals(incoming.getName())){
					parseBinaryTree(incoming);
					try{BinariesListView.getInstance().refreshTree(false);}catch(Throwable t){}
					PolicyManager.getInstance().refreshAssignmentTree();
				}else if(incoming.getAbsolutePath().endsWith(NODE_GROUPS_XML))this.refreshNodeGroups();
			}			
		}else if(command.equals("GET_SLAVES")){
			m_slaves= new LinkedHashMap<String, SSCLite>();
			ScGetSlaves scgs=(ScGetSlaves)serviceClientResult;
			List<SSCLite> list =scgs.getResultObject();
			for(SSCLite ssc1:list){
				m_slaves.put(ssc1.getHostName(),ssc1);
			}
		}else if(command.equals("GET_AGENTS_CM")){
			if(serviceClientResult!=null){
				Map<String, AgentCardCM> acmList=(Map<String, AgentCardCM>)serviceClientResult;
				for(Entry<String, AgentCardCM> en:acmList.entrySet()){
					AgentCard ac = this.getAgentCard(en.getKey());
					// CM data is attached only to cards already known; entries for unknown agent
					// IDs are dropped.
					if(ac!=null){
						ac.setAgentCardCM(en.getValue());
					}
				}						
			}
		}else if(command.equals("GET_AGENT_CM_LABELS")){
			if(serviceClientResult!=null){
				m_agentCMLabels.clear();
				m_agentCMLabels.putAll((Map<String, String>)serviceClientResult);
			}
		}
	}
	// Merges a full server card list into the map and reports whether the tree structure must be
	// rebuilt. Existing cards update in place, and a change level above 0 refreshes open tabs
	// while one above 1 marks a structural change. New cards are added with m_forceRefresh 2, and
	// cards missing from the result are removed with m_forceRefresh 3. A null result changes
	// nothing and returns false.
	public boolean updateAgentCards(Map<String, AgentCard> resultFromClient){
		boolean isTreeStructureChanged=false;
		List<AgentCard> onlyNewAgentCards = new LinkedList<AgentCard>();
		if(m_agentCardsMap==null){
			m_agentCardsMap=new ConcurrentHashMap<String, AgentCard>(resultFromClient);
			return true;
		}
		if(resultFromClient!=null){
			HashMap<String,Object> externalHosts=new HashMap<String,Object>();
			HashMap<String, AgentCard> toUpdate=new HashMap<String,AgentCard>();
			HashMap<String, String> processedIDs=new HashMap<String,String>(resultFromClient.size(),1f);
			Iterator<AgentCard> it=resultFromClient.values().iterator();
			while(it.hasNext()){
				AgentCard fetched = it.next();
				if(fetched.isExternal()){
					applyExternalHostMapping(externalHosts, fetched);
				}
				AgentCard agentCard =getAgentCard(fetched.getAgentID());
				if(agentCard!=null){
					int changeLevel=agentCard.updateFrom(fetched);
					if(changeLevel>0){
						toUpdate.put(agentCard.getID(),agentCard);
						if(changeLevel>1)isTreeStructureChanged=true;
					}
				}else{
					fetched.m_forceRefresh=2;
					isTreeStructureChanged=true;
					m_agentCardsMap.put(fetched.getID(),fetched);
					onlyNewAgentCards.add(fetched);
				}
				// Records every ID seen, so that cards absent from this result can be found in the
				// removal pass below.
				processedIDs.put(fetched.getAgentID(), null);
			}
			// putAll followed by retainAll leaves exactly the new key set; for example, old keys
			// {a,b} and new keys {b,c} end as {b,c}.
			m_externalHostsMapping.putAll(externalHosts);
			m_externalHostsMapping.keySet().retainAll(externalHosts.keySet());
			updateOpenAgentCardTabs(toUpdate);
			List<String> toDelete = new ArrayList<String>();
			Iterator<AgentCard> it2= getAgentCards().iterator();
			while(it2.hasNext()){
				AgentCard ac =it2.next();
				if(!processedIDs.containsKey(ac.getAgentID())){
					ac.m_forceRefresh=3;
					isTreeStructureChanged=true;
					// Removing through the values iterator also removes the card's map entry.
					it2.remove();
					toDelete.add(ac.toString());
				}
			}
			deleteOpenAgentCardTabs(toDelete);
		}
		// Only newly seen agents get an event status refresh job; updated agents do not.
		if (onlyNewAgentCards.size()>0){//Only new Agent Cards
			EventStatusRefreshJob rfrJob = new EventStatusRefreshJob(onlyNewAgentCards);
			JobManager.getInstance().schedule(rfrJob);
		}
		return isTreeStructureChanged;
	}
	// Updates open tabs on the UI thread; any error is swallowed, so a failure leaves the tabs as
	// they were.
	public void updateOpenAgentCardTabs(final Map<String, AgentCard> acMap){
		UIJob uJob = new UIJob(Display.getDefault(),"acu"+ System.currentTimeMillis()){
		         public IStatus runInUIThread(IProgressMonitor monitor){
		        	try{
		        		gui_updateOpenedAC(acMap);
		        	}catch(Throwable t){}
		            return Status.OK_STATUS;
		         }
		};
		this.getUIJobManager().schedule(uJob);
	}
	
	// Stores the inventory on the matching card and records its VERSION attribute as the agent
	// version, then passes the inventory to the first open tab showing that agent. All of it runs
	// on the UI thread and any error is swallowed.
	public void updateOpenAgentCardInventory(final AgentInventoryCard aci){ 
		UIJob uJob = new UIJob(Display.getDefault(),"aci"+aci.getID()){
		         public IStatus runInUIThread(IProgressMonitor monitor){
		        	try{
		        		AgentCard ac=getAgentCard(aci.getID());
		        		if(ac!=null){
		        			ac.setInventoryCard(aci);
		        			m_agentVersions.put(ac.getID(), aci.getAttribute(AgentInventoryCard.getPath("VERSION")));
		        		}
		        		CTabFolder	folder	=	AgentCardView.getInstance().getFolder();
		        		if(folder!=null){
		        			CTabItem[] openTabs	=	folder.getItems();
		        			for(int	i=0;i<openTabs.length;	i++){
		        				if(openTabs[i]	instanceof AgentTab){
		        					AgentTab	opened = (AgentTab)	openTabs[i];
		        					AgentCard agentCard	=	opened.getAgentCard();
		        					String	ID	=	agentCard.getID();
		        					if(aci.getID().equals(ID)){
		        						opened.udpateAgentInventoryCard(aci);
		        						break;	//	One	id	per	tab!!!
		        					}
		        				}
		        			}
		        		}
		        	}catch(Throwable t){}
		            return Status.OK_STATUS;
		         }
		};
		this.getUIJobManager().schedule(uJob);		
	}
	// Applies a single fetched card to the known one and refreshes the UI according to the change
	// level returned by updateFrom. Level 1 updates open tabs and the tree items; level 2 moves
	// the card's tree entries to the new OS folder. Other levels and unknown agents cause no UI
	// work. The entries searched include both tree elements and node group links.
	public void updateAgentCard(AgentCard ac){
		AgentCard acUI1 =getAgentCard(ac.getAgentID());
		if(acUI1==null){
			return;
		}
		int refreshType=acUI1.updateFrom(ac);
    	List<GroupTreeObject> treeObjectList =m_agentTree.findElements(acUI1.getName(),acUI1.getType());
    	treeObjectList.addAll(m_agentTree.findLinksByName(acUI1.getName(),acUI1.getType()));
    	final AgentCard acUI=acUI1;
		switch(refreshType){
		case 1:
			UIJob uJob = new UIJob(Display.getDefault(),"updAC"+acUI.getAgentID()){
		         public IStatus runInUIThread(IProgressMonitor monitor){
		        	try{
		        		Map<String,AgentCard> m=new HashMap<String,AgentCard>(1);
		        		m.put(acUI.getAgentID(),acUI);
		        		gui_updateOpenedAC(m);
		        	}catch(Throwable t){}
		        	for(StructuredViewer tv:m_agentTreeViewers){
			    		tv.update(treeObjectList.toArray(),null);
			    	}
		            return Status.OK_STATUS;
		         }
			};
			this.getUIJobManager().schedule(uJob);
			break;
		case 2:
			//Reparent objects whose OS changed and update the tree
			List<GroupTreeObject> additionalRefreshElements= new ArrayList<GroupTreeObject>(2);
			for(GroupTreeObject agentGtol:treeObjectList){
					// Node group links stay where they are, since only OS folders depend on the OS
					// name.
					if(isInNodeGroups(agentGtol))continue;
					GroupTreeObject osGtoOld = agentGtol.getParent();
					// Reparents each entry outside the node group tree whose parent folder name no
					// longer equals the new OS name. An old OS folder left empty is removed and
					// its parent refreshed.
					if(!osGtoOld.getName().equals(ac.getOSName())){//new OS
						osGtoOld.removeElement(agentGtol);
						// An emptied OS folder is removed, and its parent is queued for refresh so
						// the viewer drops it.
						if(osGtoOld.getElements().size()==0){
							//remove link also (group tree object)
							osGtoOld.getParent().removeElement(osGtoOld);
							additionalRefreshElements.add(osGtoOld.getParent());
						}
					
						if(ac.getOSName().indexOf("(BS:")!=-1){
							GroupTreeObject gtoSlaveOS = addSlavesAndOSFolders(ac.getOSName(),m_agentTree);
							gtoSlaveOS.addElement(agentGtol);
							additionalRefreshElements.add(gtoSlaveOS);
						}else{
							String os_lowercase=ac.getOSName().toLowerCase();
							String type =AgentCard.getParentOSImageName(os_lowercase);
							// The new OS folder is looked up beside the old one, under the same
							// parent, and created there if missing.
							GroupTreeObject newOsGto = osGtoOld.getParent().getChild(ac.getOSName(),type);
							if(newOsGto==null){
								newOsGto= new GroupTreeObject(new TreeObject(ac.getOSName(),type,null));
								osGtoOld.getParent().addElement(newOsGto);
								additionalRefreshElements.add(osGtoOld.getParent());
							}				
							newOsGto.addElement(agentGtol);
							additionalRefreshElements.add(newOsGto);
						}
					}
			}
			// The refresh list ends up holding the affected folders followed by the moved entries
			// themselves.
			additionalRefreshElements.addAll(treeObjectList);
			treeObjectList.clear();
			treeObjectList.addAll(additionalRefreshElements);
			final boolean isStructureChange=refreshType==2?true:false;
			UIJob uJob2 = new UIJob(Display.getDefault(),"rfrAC"+acUI.getAgentID()){
		         public IStatus runInUIThread(IProgressMonitor monitor){
		        	try{
		        		Map<String,AgentCard> m=new HashMap<String,AgentCard>(1);
		        		m.put(acUI.getAgentID(),acUI);
		        		gui_updateOpenedAC(m);
		        	}catch(Throwable t){}
		        	getUIJobManager().schedule(new RefreshAgentTreeUIJob(isStructureChange,treeObjectList));
		            return Status.OK_STATUS;
		         }
			};
			this.getUIJobManager().schedule(uJob2);
			RTLogger.print(5, "UI refresh single agent (%s) job scheduled",acUI.getAgentID());
			break;
		}
	}
	// Walks the parent chain by identity, so only entries under this repository's node group root
	// count.
	private boolean isInNodeGroups(GroupTreeObject gto){
		for(GroupTreeObject p=gto.getParent();p!=null;p=p.getParent()){
			if(p==m_nodeGroups)return true;
		}
		return false;
	}
	// Closes the first open tab whose title is in the list and then stops, so one call closes at
	// most one tab. Errors are swallowed.
	public void deleteOpenAgentCardTabs(final List<String> name){
		UIJob uJob = new UIJob(Display.getDefault(),"acd"+ System.currentTimeMillis()){
		         public IStatus runInUIThread(IProgressMonitor monitor){
		        	try{
			        	CTabFolder folder = AgentCardView.getInstance().getFolder();
			        	CTabItem[] openTabs = folder.getItems();
			    		for(int i=0;i<openTabs.length;i++){
			    			if(name.contains(openTabs[i].getText())){
			    				openTabs[i].dispose();
			    				return Status.OK_STATUS;
			    			}
			    		}
		        	}catch(Throwable t){}
		            return Status.OK_STATUS;
		         }
		};
		this.getUIJobManager().schedule(uJob);
	}
	// Returns the cached text; only ids longer than 30 characters are fetched from the server when
	// missing, and shorter ones return null.
	public String getHelp(String id){
		String help=null;
		help=m_helps.get(id);
		if(help==null && id.length() >30){
			help = fetchHelp(id);
		}
		return help;
	}
	public void addAgentAssignmentsViewer(Viewer v){
		m_agentAssignmentsViewers.add(v);
	}
	// Builds the profile path as profileDir + user + "_" + server, with both names passed through
	// getValidFileName; a null or empty server becomes "localhost". A directory named with the raw
	// names is renamed to the new path when the new one does not exist yet, and a failed rename
	// only shows a warning. Any other error is ignored.
	public static void setUserDirectory(String profileDir, String user, String server){
		if(server==null||server.length()==0)
			server="localhost";
		if(!profileDir.endsWith("/")&&!profileDir.endsWith("\\")){
			profileDir=profileDir+'/';
		}
		m_userTmpDir=profileDir+FileUtils.getValidFileName(user)+"_"+FileUtils.getValidFileName(server);
		try{
			String oldDirectoryPath=profileDir+user+"_"+server;
			File oldProfile = new File(oldDirectoryPath);
			if(oldProfile.exists()&&oldProfile.isDirectory()){
				File expectedDir = new File(m_userTmpDir);
				if(!expectedDir.exists()){
					if(!oldProfile.renameTo(expectedDir)){
						new ShowMessageBox("Warning","Old profile directory: "+oldProfile.getAbsolutePath()+"\ncan not be renamed to a new: "+expectedDir.getAbsolutePath()+"\nProbably some files locked by another application...",1);
					}
				}
			}
		}catch(Throwable t){
			//ignore
		}
	}
	public static String getUserDirectory(){
		return m_userTmpDir;
	}
	// No trailing separator here, unlike getUserPoliciesDirectory, so callers append their own.
	public static String getUserTmpDirectory(){
		return getUserDirectory()+File.separator+"tmp";
	}
	public static String getUserPoliciesDirectory(){
		return getUserDirectory()+File.separator+"policies"+File.separator;
	}	
	// Derives the GUI version from the plugin jar name, first from this class's code source. If
	// that location lacks the prefix, or turning it into a File fails, it scans the install
	// location's plugins directory and uses the first matching jar that listFiles returns. Every
	// error is logged and leaves the version fields unchanged.
	public void checkPlugInVersion(){
		try{
			//from code source itself
			ProtectionDomain pDomain = this.getClass().getProtectionDomain();
			CodeSource cSource = pDomain.getCodeSource();
			URL loc = cSource.getLocation();	
			String filename = loc.getFile();
			int st =filename.indexOf("com.britevio.boom.gui_");
			if(st!=-1){				
				filename=filename.substring(st);
				String version1	=	filename.replace("com.britevio.boom.gui_","");
				version1	=	version1.replace(".jar","");
				String[]	arr	=	version1.split("\\Q.\\E");//quoted, literal dot
				int	h	=	Integer.parseInt(arr[0]);
				int	t	=	Integer.parseInt(arr[1]);
				int	d	=	0;
				try{
					d	=	Integer.parseInt(arr[2]);
				}catch(Throwable	t1){}
				BMUI.GUI_VERSION=h+"."+t+"."+d;
				// Packs the version into one comparable int: "com.britevio.boom.gui_2.5.17.jar" gives
				// 2*100000 + 5*1000 + 17 = 205017. Order is kept only while the second part stays
				// below 100 and the third below 1000. A missing or non-numeric third part counts
				// as 0.
				BMUI.GUI_VERSION_INT=h*100000+t*1000+d;
				try{
					String url =loc.toString();
					// Spaces are encoded so that the URL string parses as a URI.
					url=url.replace(" ", "%20");
					m_pluginFile=new File(new URI(url));
					RTLogger.print(1, "plugin file: "+m_pluginFile.getCanonicalPath());
					return;
				}catch(Throwable t1){
					RTLogger.print(1, "plugin file err ",t1);
				}
			}
			//from plugins
			String loc1 = Platform.getInstallLocation().getURL().getFile();
			loc1	=	loc1	+	File.separator	+	"plugins";
			File	pluginDir	=	new	File(loc1);
			if(pluginDir.exists()&&pluginDir.isDirectory()){
				File[] list = pluginDir.listFiles(new FileFilter(".jar"));
				for(int i=0;i<list.length;i++){
					File f=list[i];
					if(f.isFile()&&f.getName().startsWith("com.britevio.boom.gui_")){
						m_pluginFile=f;//use it later to check the version
						RTLogger.print(1, "plugin file: "+m_pluginFile.getCanonicalPath());
						String version1=f.getName().replace("com.britevio.boom.gui_","");
						version1=version1.replace(".jar","");
						String[] arr = version1.split("\\Q.\\E");//quoted, literal dot
						int h=Integer.parseInt(arr[0]);
						int t=Integer.parseInt(arr[1]);
						int d=0;
						try{d=Integer.parseInt(arr[2]);}catch(Throwable t1){}
						BMUI.GUI_VERSION=h+"."+t+"."+d;
						BMUI.GUI_VERSION_INT=h*100000+t*1000+d;
						break;
					}
				}
			}
		}catch(Throwable t1){
			RTLogger.print(1, "plugin file err2 ",t1);
		}		
	}
	public BrowserLabelManager getBrowserLabelManager() {
		return m_browserLabelsManager;
	}
	public UserManager getUserManager() {
		return m_userManager;
	}
	// Checks for updates 10 seconds later; a non-empty answer is shown as a warning box in
	// postProcess.
	public static void scheduleAnyUpdate(){
		ScGetAnyUpdates sc = new ScGetAnyUpdates(getInstance(),BMUI.GUI_VERSION_INT);
		sc.addCmdPostProcess(getInstance());
		m_jobManager.schedule(sc,10000);
	}
	//IServerAuth
	@Override
	public String getHostName() {
		return BMUI.localhost;
	}
	@Override
	public String getPasswordEncrypted() {
		return m_pass;
	}
	@Override
	public int getPort() {
		return BMUI.port;
	}
	@Override
	public int getProtocolVersion() {
		return m_protocolVersion;
	}
	@Override
	public String getSessionID() {
		return m_sessionUUID;
	}
	@Override
	public String getUser() {
		return m_user;
	}
	@Override
	public void setProtocolVersion(int arg0) {
		m_protocolVersion = arg0;		
	}
	@Override
	public void setVersionUnknown() {
		m_protocolVersion = 0;		
	}
	@Override
	public ArrayList<String> getAssociatedAgentIDs(NodeGroupForwardFilter filter) {
		ArrayList<String> list =new ArrayList<String>();
		Iterator<String> it = filter.getPaths().iterator();
		while(it.hasNext()){
			String pat =it.next();
			Map<String, Object> array=m_nodeGroups_pathToID.getHashMap(pat);
			if(array!=null&&array.size()>0)list.addAll(array.keySet());
		}
		return list;
	}
	@Override
	public Map<String,Object> getAssociatedAgentIDsMap(NodeGroupForwardFilter filter) {
		Map<String,Object> map =new HashMap<String,Object>();
		Iterator<String> it = filter.getPaths().iterator();
		while(it.hasNext()){
			String pat =it.next();
			Map<String, Object> array=m_nodeGroups_pathToID.getHashMap(pat);
			if(array!=null&&array.size()>0)map.putAll(array);
		}
		return map;
	}
	@Override
	public ArrayList<String> getAssociatedAgentIDsByNGOID(String oid) {
		ArrayList<String> agentIDs =new ArrayList<String>();
		String[] oidArr = oid.split("\\Q|\\E");
		for(int j=0;j<oidArr.length;j++){
			try{
				GroupTreeObject ng =getNodeGroupTree().findByOID(oidArr[j]);
				if(ng!=null){
					Map<String, Object> array=m_nodeGroups_pathToID.getHashMap(ng.getPath());//TODO: differentiate between no agents (at least one agent attached) and nog group does not exist on the server!!!
					if(array!=null){
						agentIDs.addAll(array.keySet());
					}
				}
			}catch(Throwable t){}
		}
		return agentIDs;
	}
	@Override
	public Map<String, Object> getAssociatedAgentIDsByNGOIDMap(String oid) {
		Map<String, Object> agentIDs =new HashMap<String, Object>();
		String[] oidArr = oid.split("\\Q|\\E");
		for(int j=0;j<oidArr.length;j++){
			try{
				GroupTreeObject ng =getNodeGroupTree().findByOID(oidArr[j]);
				if(ng!=null){
					Map<String, Object> array=m_nodeGroups_pathToID.getHashMap(ng.getPath());//TODO: differentiate between no agents (at least one agent attached) and nog group does not exist on the server!!!
					if(array!=null){
						agentIDs.putAll(array);
					}
				}
			}catch(Throwable t){}
		}
		return agentIDs;
	}
	public boolean isOutageSupported(){
		return m_isOutageSupported;
	}
	// Falls back to the field name itself when no label is known.
	public String getAgentCMLabel(String fieldName){
		String label =this.m_agentCMLabels.get(fieldName);
		if(label==null)label=fieldName;
		return label;
	}
	// Returns the label when it is already a field name; otherwise it returns the first field
	// whose label equals it, or the label unchanged. For example, with {cpuCount:"CPU count"},
	// "CPU count" gives "cpuCount".
	public String getAgentCMDataType(String label){
		//validate whether label is an attribute
		if(this.m_agentCMLabels.containsKey(label))return label;//simplest
		Iterator<String> it=this.m_agentCMLabels.keySet().iterator();
		while(it.hasNext()){
			String attr =it.next();
			String l=this.m_agentCMLabels.get(attr);
			if(l.equals(label)){
				label=attr;//return datatype
				break;
			}
		}
		return label;
	}
	@Override
	public GroupTreeObject addNodeGroup(String path) {
		ScAddNodeGroup sc = new ScAddNodeGroup(this, path);
		sc.addCmdPostProcess(new ScErrorShowMessage("Error adding node group: "+path));
		this.getJobManager().schedule(sc);			
		// The server makes the group later; the node group tree shows it after its refresh.
		return null;
	}
	@Override
	public List<String> deleteNodeGroup(List<String> paths) {
		ScDeleteNodeGroup sc = new ScDeleteNodeGroup(this, paths);
		sc.addCmdPostProcess(new ScErrorShowMessage("Error deleting node groups: "+paths));
		this.getJobManager().schedule(sc);				
		// Returns the paths once the command is scheduled; a failure is reported only through the
		// error message post-processor.
		return paths;
	}
	@Override
	public void linkAgent(String path,List<String> agentIDs) {
		ScLinkAgent2NodeGroup sc=new ScLinkAgent2NodeGroup(this, path,agentIDs);
		sc.addCmdPostProcess(new ScErrorShowMessage("Error linking agent to node group: "+path));
		this.getJobManager().schedule(sc);			
	}
	@Override
	public void renameNodeGroup(String oldPath,String newPath) {
		ScRenameNodeGroup sc=new ScRenameNodeGroup( this, oldPath, newPath);
		sc.addCmdPostProcess(new ScErrorShowMessage("Error renaming node group: "+oldPath));
		this.getJobManager().schedule(sc);
	}
	@Override
	public boolean unlinkAgent(List<String> paths, StringBuilder message){
		ScUnlinkAgentFromNodeGroup sc=new ScUnlinkAgentFromNodeGroup(this, paths);
		sc.addCmdPostProcess(new ScErrorShowMessage("Error unlinking agent from node group: "+paths));
		this.getJobManager().schedule(sc);
		return true;
	}
	// Must run on the UI thread, which all callers arrange through UI jobs.
	private void gui_updateOpenedAC(Map<String,AgentCard> acMap){
		CTabFolder folder = AgentCardView.getInstance().getFolder();
		if(folder!=null){
			CTabItem[] openTabs = folder.getItems();
			for(int i=0;i<openTabs.length;i++){
				if(openTabs[i]instanceof AgentTab){
					AgentTab opened = (AgentTab)openTabs[i];
					String ID=opened.getAgentCard().getID();
					if(acMap.containsKey(ID)){
						AgentCard ac=acMap.get(ID);
						boolean wasDirty=opened.isDirty();
						if(!wasDirty){//tabs with unsaved changes are left untouched
							opened.udpateFields(ac);
							// Updating the fields can mark the tab dirty, so the clean state read
							// before is written back.
							opened.setDirty(wasDirty);
						}
					}
				}
			}
		}
	}
	@Override
	public List<String> getNodeGroupPathes(String agentID) {
		//TODO: Implement
		return null;
	}
	// False until the GUI client has been set by the constructor.
	public boolean isServerOnline(){
		return m_guiClient==null?false:m_guiClient.isONLINE();
	}
	/**
	 * Checks whether the current user may modify the agent, based on the MODIFY
	 * permission flags of the node groups the agent is linked to.
	 */
	public boolean isPermittedAgentModify(AbstractAgentCard ac){
		String agentID=ac.getAgentID();
		return isPermittedAgentModify(agentID);
	}
	// A guest looks for ENFORCE on the links and any other user looks for RESTRICT. The first
	// linked node group whose MODIFY attribute equals that flag decides: true for a guest, false
	// otherwise. Without such a match a guest gets false and any other user gets true, so an
	// unlinked agent is modifiable by non-guests only.
	public boolean isPermittedAgentModify(String agentID){
		boolean isGuest= getRights(UserRight.RIGHT_NODES)==UserRight.GUEST;
		PGEntityPermissionFlag flagPriority =isGuest?PGEntityPermissionFlag.ENFORCE:PGEntityPermissionFlag.RESTRICT;//restrict has priority over enforce
		List<GroupTreeObjectLast> linkedAgents = getNodeGroupTree().findLinksByName(agentID, "agt");
		if(linkedAgents!=null&&linkedAgents.size()>0){
			for(GroupTreeObjectLast gtol:linkedAgents){
				String modifyPermit=gtol.findTopAttribute(PGEntityAction.MODIFY.name());
				if(modifyPermit!=null){
					if(flagPriority ==PGEntityPermissionFlag.valueOf(modifyPermit)){//only one needed
						return isGuest;
					}
				}
			}
		}else if(isGuest)return false;		
		return !isGuest;
	}
	/**
	 * Returns false if MODIFY or READ of the folder is restricted.
	 */
	public boolean isPermittedNodeGroupModify(GroupTreeObject folder){
		// A null folder counts as modifiable; otherwise a RESTRICT on either MODIFY or READ, found
		// through findTopAttribute, denies the change.
		if(folder!=null){
			String modifyAttr=folder.findTopAttribute(PGEntityAction.MODIFY.name());
			String readAttr=folder.findTopAttribute(PGEntityAction.READ.name());
			if((modifyAttr!=null&&modifyAttr.equals(PGEntityPermissionFlag.RESTRICT.name()))||
					(readAttr!=null&&readAttr.equals(PGEntityPermissionFlag.RESTRICT.name()))){
				return false;
			}
		}
		return true;
	}
	// Only the card map is cleared; the trees keep their old elements until the next rebuild.
	public void cleanDataOnReconnect(){
		this.m_agentCardsMap.clear();
	}
}
