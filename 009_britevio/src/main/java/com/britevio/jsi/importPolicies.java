/*
 * Merges a source directory of policy XML files, with their group and assignment trees, into a
 * target directory, deciding for each policy whether to add, keep or re-version it. run reads both
 * directories with readDir into parallel per-side maps and trees. It then fills three
 * classification maps in a fixed order: printNewPolicies, addCustomPolicies and
 * printConflictPolicies, where the last skips names already placed by the first two.
 * listAssignments relinks and merges assignment groups in the target tree, and once the user
 * confirms, save writes the classified policies plus the merged policy and assignment trees to the
 * output directory.
 */
package com.britevio.jsi;

import com.britevio.boom.RTLogger;
import com.britevio.boom.StrUtils;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.PolicyFactory;
import com.britevio.shared.PolicyParsingException;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.FileFilter;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.TreeObject;
import com.britevio.shared.utils.VersionComparator;
import com.britevio.shared.utils.XMLTree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.w3c.dom.Document;

/**
 * Import Policies
 */

public class importPolicies implements ICommand {
	
	/**
	 * These fixed file names sit inside each directory; readDir treats them specially and save
	 * rewrites both in the output directory.
	 */
	private static final String ASSIGNMENT_GROUPS_XML = "assignmentGroups.xml";
	private static final String POLICY_GROUPS_XML = "policyGroups.xml";

	/**
	 * Each group tree starts with a bare root that readDir fills. After addCustomPolicies the
	 * source policy tree also holds the target-only nodes, which is why save writes policy groups
	 * from the source tree.
	 */
	public GroupTreeObject policyTreeSource    = new GroupTreeObject(new TreeObject("root", null, null));
	public GroupTreeObject policyTreeTarget    = new GroupTreeObject(new TreeObject("root", null, null));
	
	/**
	 * The target assignment tree is the merge destination that save writes; the source one only
	 * supplies incoming pga groups to it.
	 */
	public GroupTreeObject assignmentTreeSource= new GroupTreeObject(new TreeObject("root", null, null));
	public GroupTreeObject assignmentTreeTarget= new GroupTreeObject(new TreeObject("root", null, null));
	
	/**
	 * Keys are the policy's own name, not its file name. readDir fills the policy, file and
	 * checksum maps of one side together, so they share one key set.
	 */
	public Map<String, AbstractPolicy> nameToPolicySource= new HashMap<String, AbstractPolicy>(); 
	public Map<String, AbstractPolicy> nameToPolicyTarget= new HashMap<String, AbstractPolicy>(); 
	
	public Map<String, File> policyNameToFileSource      = new HashMap<String, File>();   
	public Map<String, File> policyNameToFileTarget      = new HashMap<String, File>();
	 
	/**
	 * These hold checksums from doChecksum; equal values let printConflictPolicies treat
	 * same-named policies as identical.
	 */
	public Map<String, Long> policyNameToCRCSource       = new HashMap<String, Long>();   
	public Map<String, Long> policyNameToCRCTarget       = new HashMap<String, Long>();
	
	/**
	 * The classification results are new (source only), custom (target only) and conflicting (on
	 * both sides and differing). save writes all three, and a name lands in at most one because
	 * the conflict pass skips names already in the first two.
	 */
	public Map<String, AbstractPolicy> policyNameToNewNonConflictingPolicy      = new HashMap<String, AbstractPolicy>();
	public Map<String, AbstractPolicy> policyNameToCustomNonConflictingPolicy   = new HashMap<String, AbstractPolicy>();
	public Map<String, AbstractPolicy> policyNameToConflictingPolicy            = new HashMap<String, AbstractPolicy>();

	/**
	 * It is static, so every instance shares one factory for parsing and storing.
	 */
	public static PolicyFactory pf = new PolicyFactory();

	/**
	 * This is the output directory: the third argument if given, otherwise the target directory.
	 * save creates it when it is missing.
	 */
	public File targetDirectory = null;
	
	
	/**
	 * Returns false when either directory is missing, true when the user declines to save, and
	 * isOK (true) after saving.
	 */
	@Override
	public Object run(Object input, Map<String, Object> variables, int line, List<String> lines) {
		
		RTLogger.setFile("import.log");
		
		RTLogger.println("### Import Policies and Assignments ");
		RTLogger.println("### Analysis phase started... ");
		
		// Arguments are comma-separated and may be quoted: source dir, target dir and an optional
		// output dir. With fewer than two, reading args[1] throws ArrayIndexOutOfBoundsException.
		String args[] = StrUtils.processQuoted( ""+input , ","); 
		
		File sourceDir = new File( StrUtils.removeQuotes( args[0])); 
		File targetDir = new File( StrUtils.removeQuotes( args[1]));
		
		if(args.length==3)
			this.targetDirectory = new File( StrUtils.removeQuotes( args[2]));
		else
			this.targetDirectory = targetDir;
		
		boolean isOK  = true;
		
		// getCanonicalPath can throw IOException, so the checks sit in a try, and any failure
		// returns false before anything is read.
		try {
			if(!sourceDir.exists()){
				RTLogger.println(" Source policy directory not found: "+sourceDir.getCanonicalPath());
				return false;
			}
			
			if(!targetDir.exists()){
				RTLogger.println(" Target policy directory not found: "+targetDir.getCanonicalPath());
				return false;
			}
				
			
		} catch (IOException e1) {
			RTLogger.println(" Target or Source policy directory not found: ");
			return false;
		}
		
		
		// Both sides are read into separate structures before any comparison, so the
		// classification passes see complete maps.
		readDir(sourceDir, 	nameToPolicySource, 
							policyTreeSource, 
							assignmentTreeSource, 
							policyNameToFileSource, 
							policyNameToCRCSource );
		
		readDir(targetDir, 	nameToPolicyTarget, 
							policyTreeTarget, 
							assignmentTreeTarget, 
							policyNameToFileTarget, 
							policyNameToCRCTarget);
		
		
		
		// The order matters: printConflictPolicies skips names already classified as new or
		// custom, so it must run after those two passes.
		RTLogger.println("=========  new only ===========");
		printNewPolicies();
		RTLogger.println("=========  custom only ===========");
		addCustomPolicies();
		RTLogger.println("=========  conflicts only ===========");
		printConflictPolicies();
		
		// Assignment merging runs after addCustomPolicies has grafted the target-only nodes into
		// the source policy tree, so relinking finds their paths there.
		listAssignments();
		
		
		RTLogger.println("### Analysis phase finished... ");
		
		RTLogger.println("");
		
		askUserYNC askUser = new askUserYNC();
		try {
			String[] args1 = new String[]{"Import changes into "+this.targetDirectory.getCanonicalPath() };
			
			// An answer of 0 saves, 1 returns true without writing anything, and any other value
			// exits the JVM.
			Integer res = (Integer) askUser.run(args1, variables, line, lines);
			
			if(res ==0 ){
				save();
			}else if(res == 1){
				return true;
			}else{
				System.exit(0);
			}
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		
		
		return isOK;
	}


	/**
	 * Prints a list of policies  which conflict
	 */
	public void printConflictPolicies() {
		
		// order by name
		List<String> names = new ArrayList<String>(this.nameToPolicySource.keySet());
		Collections.sort(names);
		
		NEXT:
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			
			// Every name that gets past this skip exists on both sides, because printNewPolicies
			// already put source-only names in the new map.
			if(this.policyNameToNewNonConflictingPolicy.containsKey(name) || this.policyNameToCustomNonConflictingPolicy.containsKey(name))
				continue NEXT;
			
			Long	tcrc      = this.policyNameToCRCTarget.get(name);
			Long    scrc      = this.policyNameToCRCSource.get(name);
			
			AbstractPolicy apSource = this.nameToPolicySource.get(name);
			AbstractPolicy apTarget = this.nameToPolicyTarget.get(name);
			
			String nVersion	= apSource.getVersion();
			
			// version diff > 0, equal == 0, less <0
			VersionComparator vc = new VersionComparator();
			// For compare(target, source) zero or negative, an identical checksum skips the
			// policy; otherwise the import gets the version after the target's. For a positive
			// result the source keeps its own version. Example: equal versions with different
			// checksums import the source as getNextVersion of the target version.
			int res = vc.compare(apTarget.getVersion(), apSource.getVersion());
			
			if(res<=0){
				
				if(res==0){
				
					if(tcrc.longValue()==scrc.longValue()){
						RTLogger.println("(Skip) policies: "+name+" are identical on both sides");
						continue NEXT;
					}
					
				}
				else{
					
					if(tcrc.longValue()==scrc.longValue()){
						RTLogger.println("(Skip) policies: "+name+" are identical on both sides. But have different versions: "+
								" (v"+apSource.getVersion()+" -> v"+apTarget.getVersion()+")");
						continue NEXT;
					}
					
				}
				nVersion = PolicyFactory.getNextVersion(apTarget.getVersion());
			}
			
			RTLogger.println("(Import) Conflicting policy: "+name+" (v"+apSource.getVersion()+" -> v"+apTarget.getVersion()+") will be imported as v"+nVersion);
			
			// The source policy object is changed in place, so nameToPolicySource also sees the
			// new version.
			apSource.setVersion(nVersion);
		    this.policyNameToConflictingPolicy.put(name, apSource);
				
		}
		
		
	}
	
	
	/**
	 * Prints a list of new policies which don't exists in the target environment
	 */
	public void printNewPolicies() {
		
		// order by name
		List<String> names = new ArrayList<String>(this.nameToPolicySource.keySet());
		Collections.sort(names);
		
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			
			// Source names absent from the target become new, and their source objects are stored
			// with no version change.
			if(!this.nameToPolicyTarget.containsKey(name)){
				policyNameToNewNonConflictingPolicy.put(name, nameToPolicySource.get(name));
				RTLogger.println("(Import) new non-conflicting policy: "+name);
				
			}
											
		}
		
		
	}
	
	/**
	 * Prints a list of custom policies which not exists in the source environment
	 */
	public void addCustomPolicies() {
		
		// order by name
		List<String> names = new ArrayList<String>(this.nameToPolicyTarget.keySet());
		Collections.sort(names);
		
		for (Iterator iterator = names.iterator(); iterator.hasNext();) {
			String name = (String) iterator.next();
			
			// Each target-only policy is grafted into the source policy tree under the same parent
			// path, creating missing folders, so the groups file that save writes from the source
			// tree still lists it.
			if(!this.nameToPolicySource.containsKey(name)){
				
				// lets add all folders from target to source
				 
				AbstractPolicy policy = this.nameToPolicyTarget.get(name);
				String type = null;
				if(policy instanceof MsgPolicy){
					type = "msg";
				}else if(policy instanceof Policy){
					type = "mon";
				}
				// A policy that is neither MsgPolicy nor Policy is not recorded as custom, so save
				// does not write it.
				if(type==null)
					continue;
				
				// readDir adds a node for every parsed target policy the tree lacked, so this
				// lookup is expected to find one.
				GroupTreeObject gtol = this.policyTreeTarget.findElement(name, type);
				String parentPath = gtol.getParent().getPath();
				GroupTreeObject par = null;
				if( (par = this.policyTreeSource.searchPath(parentPath, ""))!=null)
					;
				else{
					GroupTreeObject.createPath(parentPath, this.policyTreeSource);
					par = this.policyTreeSource.searchPath(parentPath, "");
				}
					
				// The target tree's node object itself is passed to the source tree.
				par.addElement(gtol);
				
				this.policyNameToCustomNonConflictingPolicy.put(name, policy);
				RTLogger.println("(Keep) non-conflicting policy: "+name);
				
			}
											
		}
		
		
	}
	
	
	
	/**
	 * Loads one directory. The policy groups file is parsed first to seed policyTree; then each
	 * listed file is handled by suffix, with policy files parsed, indexed in the three maps and
	 * placed under /root/Policies when the tree lacks them.
	 */
	private void readDir(File sourceDir, Map<String, AbstractPolicy> map, 
										GroupTreeObject policyTree, 
										GroupTreeObject asnTree,
										Map<String, File> files, 
										Map<String, Long> crc) {
				
				FileFilter xmlFilter  = new FileFilter(".xml");
				File       list[]     = sourceDir.listFiles(xmlFilter);
				
				File policyTreeFile = new File(sourceDir, POLICY_GROUPS_XML);
				
				GroupTreeObject rootPolicies = null;
				
				if(policyTreeFile.exists()){
					
					XMLTree xml = new XMLTree();
					
					// Any error while parsing the groups file is ignored, and the Policies folder
					// is still ensured below.
					try {
						GroupTreeObject got = xml.parseXML(new FileInputStream(policyTreeFile));
						policyTree.addElements(got.getElements());
					} catch (Throwable e) {
						
					}
					
					// New policy nodes go under /root/Policies whether or not the groups file
					// existed.
					rootPolicies = policyTree.searchPath( "/root/Policies", ""); 
					
					if(rootPolicies == null){
						rootPolicies = GroupTreeObject.createPath("/root/Policies", policyTree);
					}
						
					
				}else{
					
					rootPolicies = GroupTreeObject.createPath("/root/Policies", policyTree);
					
				}
				
				
				for (int i = 0; i < list.length; i++) {
						
					String filename = list[i].getName();
					
					try{
						if(filename.endsWith(".mon.xml")){
							Policy p = pf.initPolicy(list[i]);
							
							// A policy already placed in a group by the groups file keeps its
							// position; only unplaced ones are added under /root/Policies.
							GroupTreeObjectLast gtol = policyTree.findElement(p.getName(), "mon");	
							if(gtol==null){
								rootPolicies.addElement(new GroupTreeObjectLast(new TreeObject(p.getName(), "mon", p), null, null));
							}
							
							// When two files carry the same policy name, the one listed later
							// overwrites the earlier entries in all three maps.
							map.put(p.getName(),p);
							files.put(p.getName(), list[i]);
							crc.put(p.getName(), Long.valueOf(doChecksum(list[i])));
							
						}else if(filename.endsWith(".msg.xml")){
							MsgPolicy mp = pf.initMsgPolicy(list[i]);
							
							GroupTreeObjectLast gtol = policyTree.findElement(mp.getName(), "msg");		
							if(gtol==null)
								rootPolicies.addElement(new GroupTreeObjectLast(new TreeObject(mp.getName(),"msg", mp), null, null));
							
							map.put(mp.getName(),mp);
							files.put(mp.getName(), list[i]);
							crc.put(mp.getName(), Long.valueOf(doChecksum(list[i])));
							
						}else{
							
							// The groups file was parsed above, so it is skipped here; any other
							// unrecognised .xml file is ignored.
							if(filename.equalsIgnoreCase(POLICY_GROUPS_XML)){
								
								// policy groups are already read above
								
							}else if(filename.equalsIgnoreCase(ASSIGNMENT_GROUPS_XML) ){
								
								XMLTree xml = new XMLTree();
								
								try {
									// Assignment groups are appended to asnTree; a missing file
									// only prints a stack trace.
									GroupTreeObject got = xml.parseXML(new FileInputStream(list[i]));
									asnTree.addElements(got.getElements());
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								}
								
							}
							
							
						}
					
					
					}catch(PolicyParsingException e){
						
						try {
							// A policy that fails to parse is logged and left out of all three
							// maps, so this side treats it as absent.
							RTLogger.println("Policy invalid: "+list[i].getCanonicalPath());
						} catch (IOException e1) {
							
						}
						
					}
					
					
				}

	}
	
	/**
	 * Writes the custom, new and conflicting policies into targetDirectory, then the source policy
	 * tree as the groups file and the merged target assignment tree as the assignments file.
	 */
	public void save(){
		
		if(!this.targetDirectory.exists())
			this.targetDirectory.mkdirs();
		
		// forceWrite is true for every saveMap call here, so existing files are overwritten after
		// the backup copy that saveMap makes.
		boolean forceWrite = true;

		List<String> names = new ArrayList<String>(this.policyNameToCustomNonConflictingPolicy.keySet());
		Map<String, AbstractPolicy> map = this.policyNameToCustomNonConflictingPolicy;
		
		saveMap(forceWrite, names, map, this.targetDirectory);
		
		
		forceWrite = true;

		names = new ArrayList<String>(this.policyNameToNewNonConflictingPolicy.keySet());
		map = this.policyNameToNewNonConflictingPolicy;
		
		saveMap(forceWrite, names, map, this.targetDirectory);
		
		// save all conflicting
		names = new ArrayList<String>(this.policyNameToConflictingPolicy.keySet());
		map = this.policyNameToConflictingPolicy;
		saveMap(forceWrite, names, map, this.targetDirectory);
		
		
		XMLTree xmlTree = new XMLTree();
		
		
		File policyGroupsFile =  new File(this.targetDirectory, POLICY_GROUPS_XML);
		// The source tree is written because addCustomPolicies merged the target-only nodes into
		// it.
		Document doc = xmlTree.getXML(this.policyTreeSource);
		try {
			
			XMLFactory.writeXml(doc, policyGroupsFile);	
			RTLogger.println(POLICY_GROUPS_XML+" saved.");
			
		} catch (Exception e) {
			
			e.printStackTrace();
			Run.error("Error saving "+POLICY_GROUPS_XML);
		}
		
		File assignmentFile =  new File(this.targetDirectory,ASSIGNMENT_GROUPS_XML);
		
		// The target assignment tree holds the relinked links and the incoming groups merged by
		// listAssignments.
		doc = xmlTree.getXML(this.assignmentTreeTarget);
		
		try {
			
			XMLFactory.writeXml(doc, assignmentFile);	
			RTLogger.println(ASSIGNMENT_GROUPS_XML+" saved.");
			
		} catch (Exception e) {
			
			e.printStackTrace();
			Run.error("Error saving "+ASSIGNMENT_GROUPS_XML);
		}
		
		
	}

		

	/**
	 * The fields start as non-null trees, so the first branch runs. Existing target links are
	 * updated before incoming groups are merged, so incoming nodes are not relinked.
	 */
	public void listAssignments() {
		
		if(this.assignmentTreeTarget != null && this.assignmentTreeSource != null){
			
			updateLinksAsn();
			updateIncomingAsn();
			
		}else if(this.assignmentTreeTarget == null && this.assignmentTreeSource != null){
			
			RTLogger.println("Assignments has no conflicts");
			
		}else if(this.assignmentTreeTarget != null && this.assignmentTreeSource == null){
			
			// update links
			updateLinksAsn();
			
		}else if(this.assignmentTreeTarget == null && this.assignmentTreeSource == null){
			
			RTLogger.println("Assignments not found");
			
		}
		
	}



	/**
	 * Merges each pga-typed group from the source assignment tree into the target one. On a name
	 * clash the user chooses whether to replace the existing group or add the incoming one under a
	 * unique name.
	 */
	private void updateIncomingAsn() {
		
		List<GroupTreeObject> list = this.assignmentTreeSource.getAllElements();
		// Only a direct child named Assignments is looked for; if there is none, /root/Assignments
		// is created to receive the groups that do not clash.
		GroupTreeObject assignmentsNode = this.assignmentTreeTarget.getFirstChild("Assignments");
		if(assignmentsNode == null){
			assignmentsNode = GroupTreeObject.createPath("/root/Assignments", this.assignmentTreeTarget);
		}
		
		for (int i = 0; i < list.size(); i++) {
			
			GroupTreeObject gto = list.get(i);
			
			if(gto.getTreeObject().getType().equals("pga")){
				
				// The match is by name among pga groups anywhere in the target tree, and the
				// clashing group's parent, not the Assignments node, receives the replacement or
				// the renamed group.
				GroupTreeObject old = this.assignmentTreeTarget.findFirstGroup(gto.getName(), "pga");
				
				if(old!=null){
					
					GroupTreeObject parent = old.getParent();
					
					// conflict old.getName()
					String newAsnName = getNewAssignmentName(old.getName(),this.assignmentTreeTarget);
					
					String msg = "\nConflicting incoming Assignment: "+gto.getName();
					RTLogger.print(1,msg);

					askUserYNC askUser = new askUserYNC();
					String[] args1 = new String[]{msg+"\nReplace(Y) or import with unique name(N)","Y"};
					
					// An answer of 0 replaces, 1 renames, and any other answer exits the JVM
					// without saving.
					Integer res = (Integer) askUser.run(args1, null, 0, null);
						
					if( res ==0 ){ // yes
						// override
						RTLogger.println("Assignment: "+gto.getName()+" will be replaced");

						parent.removeElement(old);
						
						parent.addElement(gto);
					}else if(res == 1){ // no 
						// rename
						RTLogger.println("Conflicting incoming Assignment will be renamed: "+gto.getName()+" -> "+newAsnName);
						gto.setName(newAsnName);
						
						parent.addElement(gto);
					}else{
						System.exit(0);
					}
					
				
				}else{
					RTLogger.println("New incoming Assignment will be added: "+gto.getName());
					assignmentsNode.addElement(gto);
				}

			}	
		
		}
		
		
	}



	/**
	 * Appends (1), (2) and so on to the original name until no pga group matches. Example: with
	 * Backup and Backup(1) present it checks Backup, then Backup(1), and returns Backup(2).
	 * Suffixes never stack because each is built from asnName.
	 */
	private String getNewAssignmentName(String asnName,GroupTreeObject tree) {
		int n = 1;
		String finAsnName = asnName;
		
		while(tree.findFirstGroup(finAsnName, "pga") != null){
			finAsnName = asnName+"("+n+")";
			n++;
		}
			
		return finAsnName;
		
	}



	/**
	 * For each mon or msg leaf in the target assignment tree, looks up the policy of that name and
	 * type in the source policy tree. If that policy's path differs from the leaf's linked path,
	 * the link is rewritten, so assignments follow policies the import moved.
	 */
	private void updateLinksAsn() {
		
		List<GroupTreeObject> list = this.assignmentTreeTarget.getAllElements();
		for (int i = 0; i < list.size(); i++) {
			
			GroupTreeObject obj = list.get(i);
			
			// Only leaf nodes carry a policy link; group nodes are skipped.
			if(obj instanceof GroupTreeObjectLast){

				GroupTreeObjectLast gtol = (GroupTreeObjectLast) obj;
				
				String name = gtol.getName();
				String type = gtol.getTreeObject().getType();
				
				if(name!=null && type!=null){
					
					if(type.equals("mon")||type.equals("msg")){
						
						GroupTreeObject sourceObj = this.policyTreeSource.findElement(name, type); 
						
						// A leaf whose policy is missing from the source tree keeps its old link.
						if(sourceObj!=null){
							
							String realPath = sourceObj.getPath();
							String linkedPath = gtol.getLinkedPath();
							
							if(!realPath.equals(linkedPath)){
								RTLogger.println("Assignment link will be updated:");
								RTLogger.println("\t(old) "+gtol.getLinkedPath());
								RTLogger.println("\t(new) "+realPath);
								
								gtol.setLinkedPath(realPath);
							}
							
						}	
						
					}
					
				}
					
			}
									
		}
		
	}



	/**
	 * Writes each policy of the map to name.msg.xml or name.mon.xml in parentDir, in name order.
	 */
	private void saveMap(boolean forceWrite, List<String> names, Map<String, AbstractPolicy> map, File parentDir) {
			
			Collections.sort(names);			
			for (Iterator iterator = names.iterator(); iterator.hasNext();) {
				String name = (String) iterator.next();
				AbstractPolicy policy = map.get(name);
				
				String type = null;
				String fileType = null;
				
				if(policy instanceof MsgPolicy){
					type="msg";
					fileType = ".msg.xml";
				}
				else if(policy instanceof Policy){
					type="mon";
					fileType = ".mon.xml";
				}
					
				if(type==null)
					continue;
				
				File f = new File(parentDir, name+fileType); 
				
				// With forceWrite false an existing file would be left untouched; save always
				// passes true.
				if(!forceWrite && f.exists())
					continue;
				else{
					
					// A backup needs a target-side policy of the same name for its version.
					// Example: target version 2.0 of policy Foo copies Foo.mon.xml to
					// Foo.mon.xml.2.0 before it is overwritten.
					AbstractPolicy abstractPolicy = this.nameToPolicyTarget.get(name);
					
					if(policy instanceof MsgPolicy){
						
						// copy before update
						if(f.exists() && abstractPolicy!=null){
							String ver = abstractPolicy.getVersion();
							File nf   = new File(parentDir, name+fileType+"."+ver);
							try {
								// A failed backup only prints a stack trace, and the store still
								// goes ahead.
								FileUtils.copyFile(f, nf);
							} catch (IOException e) {
								
								e.printStackTrace();
							}
							
						}
						
						pf.storePolicy((MsgPolicy)policy, f);
					}
					else if(policy instanceof Policy){
						
						// copy before update
						if(f.exists() && abstractPolicy!=null){
							String ver = abstractPolicy.getVersion();
							File nf   = new File(parentDir, name+fileType+"."+ver);
							try {
								FileUtils.copyFile(f, nf);
							} catch (IOException e) {
								
								e.printStackTrace();
							}
							
						}
						
						pf.storePolicy((Policy)policy, f);
					}
						
					RTLogger.println("Policy "+name+" imported.");
				}
					
			}
			
		
	}
	
/**
 * Computes a CRC32 over the file's lines, trimming each line and dropping any line containing
 * POLICY_VERSION, so files that differ only in that line, in indentation or in line endings get
 * the same value. Line breaks are not hashed, the bytes use the platform default charset, and an
 * IOException before the end leaves the result at 0.
 */
private long doChecksum(File file) {
		
		long checksum = 0;
		
		CRC32 crc = new CRC32();
		
		try (FileReader reader   = new FileReader( file ); 
			 BufferedReader buffered = new BufferedReader(reader)
				) {
			
			String line = null;

			while ((line = buffered.readLine()) != null) {
				
				if(line.contains("POLICY_VERSION"))
					continue;
				
				line = line.trim().replace("\r\n", "\n");
				line = line.trim().replace("\n\r", "\n");
				
				crc.update(line.getBytes());
			}
			checksum = crc.getValue();
			
		} catch (IOException e) {
			
		}
		
		return checksum;
	}

}
