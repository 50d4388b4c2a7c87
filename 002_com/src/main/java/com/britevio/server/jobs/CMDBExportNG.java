/*
 * Exports agent inventory: every approved agent selected for export is flattened into
 * semicolon-separated hardware rows, one per network-card IPv4 address and, in row mode, per slave
 * index, and its distinct software entries are collected. onGetData writes the hardware CSV, then
 * one software file plus one MD5 file per agent, zips and deletes those, and uploads the CSV and
 * zip over SFTP. initVariables must run first, because it loads the masks, header lists, flags and
 * the four SFTP host groups that onGetData and sentToSftp read. When DNS lookup is on, background
 * threads are started per address, and the writer waits for them before it reads the static
 * fqdnsForIps map to fill FQDN columns.
 */
package com.britevio.server.jobs;

import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.PasswordAttribute;
import com.britevio.shared.jobs.SftpHostConfig;
import com.britevio.shared.jobs.TextAttribute;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.ZIP;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipOutputStream;

/**
 * Export job bound to the CMDB configuration group; the constructor sets GROUP after the base
 * constructor has run, and every attribute is read from that group or from the four SFTP groups.
 */
public class CMDBExportNG extends AbstractExportJob {

	public static final String HOSTNAME_KEY = "HOSTNAME";
	public static final String IP_KEY = "IP";

	public static final String GROUP_CMDB = "CMDB";

	public static final String GROUP_SFTP1 = "SFTP1";
	public static final String GROUP_SFTP2 = "SFTP2";
	public static final String GROUP_SFTP3 = "SFTP3";
	public static final String GROUP_SFTP4 = "SFTP4";

	public static final String $HOSTNAME = "<$HOSTNAME>";

	private static final String $AGENTID = "<$AGENTID>";

	public static final String ATTR_SFTP_HOST = "sftpHost";
	public static final String ATTR_SFTP_PORT = "sftpPort";
	public static final String ATTR_SFTP_USER = "sftpUser";
	public static final String ATTR_SFTP_PASS = "sftpPass";
	public static final String ATTR_SFTP_PLAIN_PASS = "sftpPlainPass";
	public static final String ATTR_SFTP_DIR = "sftpDir";

	public static final String ATTR_SFTP_PRIV_KEY = "sftpPrivKey";
	public static final String ATTR_SFTP_PUB_KEY = "sftpPubKey";
	public static final String ATTR_SFTP_PRIV_KEY_PASS = "sftpPrivKeyPass";

	public static final String ATTR_HW_FILE_MASK = "hardwareFileMask";
	public static final String ATTR_SW_FILE_MASK = "softwareFileMask";
	public static final String ATTR_ZIP_FILE_MASK = "zipFileMask";

	public static final String ATTR_DNS_LOOKUP_KEY = "dnsLookup";
	public static final String ATTR_EXPORT_COLUMNS_KEY = "exportSlavesToColumns";
	public static final String ATTR_NUMBER_OF_SLAVES = "numberOfSlavesToExport";
	public static final String ATTR_DNS_COMMAND = "dnsCommand";
	public static final String ATTR_FIXED_HEADERS = "fixedHeadersForOutputFile";
	public static final String ATTR_NETCARD_HEADERS = "networkHeadersForOutputFile";
	public static final String ATTR_SLAVE_HEADERS = "slaveHeadersForOutputFile";

	/**
	 * Masks are expanded by the getFilename variants: <$DATE> takes getFileMaskDate(time),
	 * <$HOSTNAME> and <$AGENTID> take slash-free values, the server-name token takes
	 * serverHostName, and each '*' becomes "$$", which sentToSftp turns back into '*' for the
	 * remote name.
	 */
	protected String hwFileMask = "BOOM_CMDB_INV_<$DATE>.csv";
	protected String swFileMask = "BOOM_<$HOSTNAME>UID<$AGENTID>.sw";
	protected String zipFileMask = "BOOM_CMDB_SW_<$DATE>.zip";
	/**
	 * Inventory tree elements whose name starts with this prefix plus a dot, such as "SW.x", are
	 * read as software entries.
	 */
	protected String swPrefix = "SW";
	protected boolean dnsLookup = false;
	protected boolean exportSlavesToColumns = false;
	/**
	 * In row mode, slave indexes 1 through this value are tried for each IPv4 row; with the
	 * default of 2, a card with one IPv4 address yields up to two rows.
	 */
	protected int numberofSlavesToExport = 2;
	/**
	 * Command template whose {ip} placeholder is handed, together with the address, to
	 * FqdnProvider for each address that has no FQDN in the tree.
	 */
	protected String dnsCommand = "dig -x {ip} +short +time=2 +tries=1";

	protected String serverHostName = "localhost";

	/**
	 * A header holding '/' names alternative tree elements that share one column;
	 * "OS.BIOS.NAME/OS.KERNEL.NAME" is filled by whichever of the two is present.
	 */
	protected String[] fixedHeaders = new String[] { "OS", "HOSTNAME", "OS.NAME", "OS.RELEASE", "OS.BIOS.NAME/OS.KERNEL.NAME", "OS.KERNEL.RELEASE", "OS.KERNEL.VERSION", "HW.MANUFACTURER", "HW.SERIALNUMBER" };
	/**
	 * {n} is the card number and {m} the address index; both are filled in per row to build regex
	 * filters, and the CSV header line prints them as the literal letters n and m.
	 */
	protected String[] networkCardHeaders = new String[] { "HW.NETCARD.{n}.NAME", "HW.NETCARD.{n}.MAC",  "HW.NETCARD.{n}.IPv4.{m}", "HW.NETCARD.{n}.FQDNv4.{m}", "HW.NETCARD.{n}.IPv6.{m}",
			"HW.NETCARD.{n}.FQDNv6.{m}","HW.NETCARD.{n}.VENDOR" };
	/**
	 * In row mode these columns are appended once after the card columns; in column mode they are
	 * expanded per slave index instead, with {n} fixed to the letter n.
	 */
	protected String[] slaveHeaders = new String[] { "HW.NETCARD.{n}.SLAVE.{m}.NAME", "HW.NETCARD.{n}.SLAVE.{m}.VENDOR",  "HW.NETCARD.{n}.SLAVE.{m}.MAC" };

	/**
	 * Filled by readSftpHostConfig in the order SFTP1 to SFTP4, with one entry per group for each
	 * initVariables call, and tried in that order by sentToSftp.
	 */
	private List<SftpHostConfig> sftpHosts = new ArrayList<>();
	/**
	 * Static IP-to-FQDN map shared by all instances and threads; it is filled when the tree
	 * already holds an FQDN and is read by the CSV writer.
	 */
	public static ConcurrentHashMap<String, String> fqdnsForIps = new ConcurrentHashMap<String, String>();

	/**
	 * Accepts only single-digit card numbers: "HW.NETCARD.3.MAC" matches, "HW.NETCARD.12.MAC" does
	 * not, so cards 10 and above are never exported.
	 */
	private static final String NETCARD_PATTERN = "^HW\\.NETCARD\\.\\d\\..*$";
	/**
	 * Single-digit card and address index, e.g. "HW.NETCARD.0.IPv4.1"; it picks the IPv4 elements
	 * of a card, and each one becomes a row.
	 */
	private static final String IP_V4_PATTERN = "^HW\\.NETCARD\\.\\d\\.IPv4\\.\\d$";

	public CMDBExportNG(JobConfig config) throws Exception {
		super(config);
		GROUP = GROUP_CMDB;
	}

	/**
	 * Prepares the working directory, then removes expired .csv and .zip outputs before handing
	 * over to the base class. The log file is set up and the values are printed only when the
	 * directory had to be created here. Every failure is logged or swallowed, so the result comes
	 * from super.onStartRun alone.
	 */
	@Override
	public boolean onStartRun() {
		m_logger.print(1, "job started AgentExport");

		try {
			try {
				if (!m_dir.exists()) {
					m_dir.mkdirs();

					initLogfile();
					printValues();

					m_logger.print(1, "working directory created " + m_dir.getPath());
				} else {
					m_logger.print(3, "directory exist. " + m_dir.getCanonicalPath());
				}
			} catch (Throwable logFileTh) {
			}

			// delete old files
			File[] csvToDelete = m_dir.listFiles(new TooOldFiles(keepFilesDays, null, ".csv"));
			// The filters are built from keepFilesDays and a file extension; both lists come from
			// m_dir, so one pass can delete them together.
			File[] zipToDelete = m_dir.listFiles(new TooOldFiles(keepFilesDays, null, ".zip"));

			// Concatenates both lists; with 2 csv and 3 zip files, the zips take slots 2 to 4 of a
			// 5-slot array.
			File[] toDelete = new File[csvToDelete.length + zipToDelete.length];
			System.arraycopy(csvToDelete, 0, toDelete, 0, csvToDelete.length);
			System.arraycopy(zipToDelete, 0, toDelete, csvToDelete.length == 0 ? 0 : csvToDelete.length, zipToDelete.length);

			m_logger.print(3, "old files to delete: " + toDelete.length);
			for (int i = 0; i < toDelete.length; i++) {
				try {
					// A failed delete is logged and the loop goes on to the next file.
					if (!toDelete[i].delete()) {
						m_logger.print(1, ERROR + "can't delete old file: " + toDelete[i]);
					}
				} catch (Throwable e) {
					m_logger.print(1, ERROR + "can't delete old file: " + toDelete[i], e);
				}
			}
		} catch (Throwable e) {
			m_logger.print(3, "", e);
		}

		return super.onStartRun();
	}

	/**
	 * Builds the hardware rows and software sets in memory first. Rows are stored under an
	 * increasing counter, so the LinkedHashMap keeps agent and card order. It then waits for the
	 * DNS threads, writes the CSV, writes the software and MD5 files, zips them and uploads. An
	 * exception while walking the agents returns false before any file is written. Later write
	 * failures are logged, yet the method still returns true with the file names as its result.
	 */
	@Override
	public boolean onGetData() {
		m_logger.print(3, "starting...");

		// Row values are index-aligned with hwHeaders; the key is only the row counter as text.
		Map<String, List<String>> agentHwInfos = new LinkedHashMap<String, List<String>>();
		// Keyed "agentId,agentHost", and split back on the comma when the files are written.
		Map<String, List<String>> agentSwInfos = new LinkedHashMap<String, List<String>>();		
		// Live header list: the writer uses its final size, and in column mode slave headers are
		// appended while rows are being built.
		List<String> hwHeaders = new LinkedList<String>(Arrays.asList(fixedHeaders));		
		List<Thread> threads = new ArrayList<>();
		
		Predicate<String> netCardPattern = Pattern.compile(NETCARD_PATTERN).asPredicate();
		Predicate<String> ipV4Pattern = Pattern.compile(IP_V4_PATTERN).asPredicate();
		// Expands each slash header into its parts at the same position; by default
		// "OS.BIOS.NAME/OS.KERNEL.NAME" at position 4 becomes "OS.BIOS.NAME" at 4 and
		// "OS.KERNEL.NAME" at 5. This list selects and orders tree elements only; columns still
		// come from hwHeaders.
		List<String> fixedHeadersFilter = new LinkedList<String>(Arrays.asList(fixedHeaders));
		List<String> multipleHeaders = hwHeaders.stream().filter(h -> h.contains("/")).collect(Collectors.toList());		
		for (String mulHeader : multipleHeaders) {
			int actualIndex = fixedHeadersFilter.indexOf(mulHeader);
			String[] hds = mulHeader.split("/");
			fixedHeadersFilter.remove(mulHeader);
			fixedHeadersFilter.addAll(actualIndex, Arrays.asList(hds));
		}
		// Taken before the card headers are appended, so it counts the configured fixed headers (9
		// by default), with each slash header counted once.
		int fixedHeadersCount = hwHeaders.size();
				
		hwHeaders.addAll(Arrays.asList(networkCardHeaders));
		if(!exportSlavesToColumns) {
			hwHeaders.addAll(Arrays.asList(slaveHeaders));
		}
		
		try {
			// When none of the four export flags is set, no agent is read and the CSV ends up
			// holding only the header line.
			if (m_exportNormalOnline || m_exportNormalOffline || m_exportExternalOnline || m_exportExternalOffline) {				
				int rowCounter = 0;		
				
				for (Iterator<Entry<String, AgentCard>> it = ServerEngine.getInstance().getAgentRepository().getAgentCards().entrySet().iterator(); it.hasNext();) {
					Entry<String, AgentCard> entry = it.next();
					AgentCard agentCard = entry.getValue();

					// Only approved agents that the base-class selection accepts are processed.
					boolean doExport = agentCard.isApproved() && isSelectedToExport(agentCard);
					if (doExport) {
						List<String> agentSwInventory = new ArrayList<String>();
						m_logger.print(3, "processing " + agentCard.getAgentHost());

						try {
							m_logger.print(3, "processing " + agentCard.getAgentHost() + " (" + agentCard.getAgentIP() + ")");

							StringBuffer sb = new StringBuffer();

							sb.append(agentCard.getAgentHost()).append(';'); // ATTR_HOST
							sb.append(agentCard.getAgentIP()).append(';'); // ATTR_IP

							if (agentCard.getAgentPort() == 0) {
								sb.append("Host").append(';'); // ATTR_TYPE
							} else {
								sb.append("Server").append(';'); // ATTR_TYPE
							}

							AgentInventoryCard aci = agentCard.getAgentInventoryCard();

							// Without a discovered inventory card, the agent gets a one-value row
							// in the else branch, which the writer pads with empty cells.
							if (aci != null && aci.isDiscovered()) {

								GroupTreeObject tree = aci.getTree();
								List<GroupTreeObject> allValues = tree.getAllElements();								
								// Fixed values are sorted by their position in the expanded
								// filter, so for a combined column the element later in the filter
								// is applied last.
								List<GroupTreeObject> fixedValues = allValues.stream().filter(t -> fixedHeadersFilter.contains(t.getName())).collect(Collectors.toList());
								Collections.sort(fixedValues, Comparator.comparingInt(item -> fixedHeadersFilter.indexOf(item.getName())));

								List<String> netCardKeys = allValues.stream().map(GroupTreeObject::getName).filter(netCardPattern).collect(Collectors.toList());
								List<GroupTreeObject> netCardValues = allValues.stream().filter(t -> netCardKeys.contains(t.getName())).collect(Collectors.toList());
								// Groups card elements by card number. If toString yields the
								// element name, e.g. "HW.NETCARD.0.MAC", the first dot of the full
								// string is at index 2, so "0.MAC" is cut to "0."; that is why the
								// loop below removes dots from the key.
								Map<String, Set<GroupTreeObject>> netCards = netCardValues.stream()
										.collect(Collectors.groupingBy(s -> s.toString().replace("HW.NETCARD.", "").substring(0, s.toString().indexOf('.')), Collectors.toSet()));
								// String sort of keys like "0." and "1.", so cards come out in
								// numeric order for single digits.
								List<String> sortedKeys = netCards.keySet().stream().sorted().collect(Collectors.toList());
								m_logger.print(4 ,"Number of Network cards found : " + netCards.size() + " for " + agentCard.getAgentID());
								for (String key : sortedKeys) {
									String n =	key.replace(".", "");								
									Set<GroupTreeObject> netCard = 	netCards.get(key);
									List<String> ip4KeysForCard = netCard.stream().map(GroupTreeObject::getName).filter(ipV4Pattern).collect(Collectors.toList());
									List<GroupTreeObject> ip4Values = netCard.stream().sorted().filter(t -> ip4KeysForCard.contains(t.getName())).collect(Collectors.toList());
									// A card without IPv4 addresses still gets one row: the blank
									// element gives an empty m and skips the IPv4 FQDN lookup.
									if(ip4Values.size() == 0) {
										ip4Values.add(new GroupTreeObject("", "", ""));
									}
									for(GroupTreeObject ipv4 : ip4Values) {
										List<String> agentHwInventory = new ArrayList<String>();
										// Address index from the element name:
										// "HW.NETCARD.0.IPv4.1" with n "0" gives m "1".
										String m = ipv4.getName().replace("HW.NETCARD." + n + ".IPv4.", "");	
										// Pre-sized to the fixed and card columns so that set() by
										// index works; slave columns are appended afterwards.
										for(int i = 0; i < fixedHeadersCount + networkCardHeaders.length; i++) {
											agentHwInventory.add("");
										}										
										for(GroupTreeObject fixedValue : fixedValues) {								
											// An exact header match is used first; otherwise the
											// first header containing the name is used, so
											// "OS.KERNEL.NAME" lands in the
											// "OS.BIOS.NAME/OS.KERNEL.NAME" column. A name with no
											// header at all is logged and skipped.
											int valueIndex = hwHeaders.indexOf(fixedValue.getName());
											if(valueIndex < 0) {
												String hd = hwHeaders.stream().filter(h -> h.contains(fixedValue.getName())).findFirst().orElse("");
												if(hd.isEmpty()) {
													m_logger.print(1, ERROR + agentCard.getAgentID(), "Header for " + fixedValue.getName() +  " could not found.");
													continue;
												} else {
													valueIndex = hwHeaders.indexOf(hd);
												}
											}
											
											String val = "";
											
											if(fixedValue.getTreeObject() != null) {										
												if(fixedValue.getTreeObject().getObject() != null) {													
													val = fixedValue.getTreeObject().getObject().toString();
												}
											}											
											// Only non-empty values are set, so a missing
											// alternative does not blank a value already placed in
											// a combined column.
											if(!val.isEmpty()) {																	
												agentHwInventory.set(valueIndex, val);	
											}									
										}
										
										// Holds the IPv6 address of the current card and index;
										// the FQDNv6 branch needs it, so the IPv6 header must come
										// before the FQDNv6 header in networkCardHeaders, as it
										// does by default.
										String ipV6 = "";

										for(String netCardHeader : networkCardHeaders) {
											int valueIndex = hwHeaders.indexOf(netCardHeader);
											// The filter is used as a regex with matches(), so the
											// dots in it match any character;
											// "HW.NETCARD.{n}.IPv4.{m}" with n 0 and m 1 becomes
											// "HW.NETCARD.0.IPv4.1".
											String filter = netCardHeader.replace("{n}", n).replace("{m}", m);
											GroupTreeObject netCardNValue = netCardValues.stream().filter(t -> t.getName().matches(filter)).findFirst().orElse(null);
											String val = "";

											if(netCardNValue != null && netCardNValue.getTreeObject() != null && netCardNValue.getTreeObject().getObject() != null) {																					
												val = netCardNValue.getTreeObject().getObject().toString();
												if(netCardHeader.contains(".IPv6.")) {
													ipV6 = netCardNValue.getTreeObject().getObject().toString();	
												}												
											}

											// With DNS lookup on, an FQDN cell always holds the IP
											// at this point. If the tree has no FQDN, a lookup
											// thread is started for that IP; if it has one, the
											// IP-to-FQDN pair goes into fqdnsForIps. The CSV
											// writer later swaps the IP for the mapped name.
											if(dnsLookup && netCardHeader.endsWith(".FQDNv4.{m}") && !ipv4.getName().isEmpty()) {				
												if(val.isEmpty()) {			
													val = ipv4.getTreeObject().getObject().toString();															
													Runnable r = new FqdnProvider(ipv4.getTreeObject().getObject().toString(), dnsCommand, valueIndex);																
													Thread t = new Thread(r);
													threads.add(t);
													t.start();
												} else {
													fqdnsForIps.put(ipv4.getTreeObject().getObject().toString(), val);
													val = ipv4.getTreeObject().getObject().toString();
												}
											} else if(dnsLookup && netCardHeader.endsWith(".FQDNv6.{m}") && !ipV6.isEmpty()) {
												if(val.isEmpty()) {
													val = ipV6;
													Runnable r = new FqdnProvider(ipV6, dnsCommand, valueIndex);															
													Thread t = new Thread(r);
													threads.add(t);
													t.start();
												} else {
													fqdnsForIps.put(ipV6, val);
													val = ipV6;
												}
											}
											if(!val.isEmpty()) {																	
												agentHwInventory.set(valueIndex, val);	
											}
										}
										
										if(exportSlavesToColumns) {
											m_logger.print(4,"Exporting inventory as columns for " + agentCard.getAgentID());									
											
											// Column mode: slave i of every card shares one column
											// set named with the literal n, e.g.
											// "HW.NETCARD.n.SLAVE.1.NAME"; a header is added the
											// first time it appears, and the row is padded to the
											// current header count before set().
											for(int i = 1; i < numberofSlavesToExport + 1; i++) {	
												for(String slaveHeader : slaveHeaders) {														
													String hdName = slaveHeader.replace("{n}", "n").replace("{m}", "" + i);
													if(!hwHeaders.contains(hdName)) {
														hwHeaders.add(hdName);
													}
													String filter = slaveHeader.replace("{n}", n).replace("{m}", "" + i);
													int valIndex = hwHeaders.indexOf(hdName);
													GroupTreeObject slaveValue =  netCardValues.stream().filter(t -> t.getName().matches(filter)).findFirst().orElse(null);
													String val = "";		
													if(slaveValue != null && slaveValue.getTreeObject() != null) {												
														if(slaveValue.getTreeObject().getObject() != null) {															
															val = slaveValue.getTreeObject().getObject().toString();
														}
													}
													// Rows built before a header was added stay shorter;
													// the writer fills their missing cells with empty
													// strings.
													while(agentHwInventory.size() < hwHeaders.size()) {
														agentHwInventory.add("");
													}
													if(!val.isEmpty()) {													
														agentHwInventory.set(valIndex, val);
													}																
												}
											}
											agentHwInfos.put(Integer.toString(rowCounter++), agentHwInventory);
										} else {						
											m_logger.print(4,"Exporting inventory as rows for " + agentCard.getAgentID());
											// Row mode: each slave index gets a copy of the base
											// row with its slave values appended, so the slave
											// columns sit right after the card columns.
											for(int i = 1; i < numberofSlavesToExport + 1; i++) {						
												List<String> inventoryRowData = new ArrayList<String>(agentHwInventory);
												String emptyDuplicate = "";
												for(String slaveHeader : slaveHeaders) {													
													String filter = slaveHeader.replace("{n}", n).replace("{m}", "" + i);
													GroupTreeObject slaveValue =  netCardValues.stream().filter(t -> t.getName().matches(filter)).findFirst().orElse(null);
													String val = "";
													if(slaveValue != null && slaveValue.getTreeObject() != null) {												
														if(slaveValue.getTreeObject().getObject() != null) {															
															val = slaveValue.getTreeObject().getObject().toString();
														}	
													}
													emptyDuplicate += val; 
													inventoryRowData.add(val);
												}	
												// Slave 1 always produces a row, even when it is
												// empty; a higher index is written only if at least
												// one of its slave values is non-empty.
												if(emptyDuplicate.isEmpty() && i != 1) {
													m_logger.print(6 ,"Exporting for slave number : " + i + " For IP: " + ipv4.getTreeObject().getObject() + " skipped for empty values");
												} else {												
													agentHwInfos.put(Integer.toString(rowCounter++), inventoryRowData);
													m_logger.print(6 ,"Hardware inventory row for slave : " + i + " For IP: " + ipv4.getTreeObject().getObject() + " created.");
												}									
											}
										}								
										m_logger.print(4,"Finished processing hardware Inventory for : " + agentCard.getAgentID());
									}				

								}
								
								m_logger.print(4,"Starting to process Software Inventory for : " + agentCard.getAgentID());
								// Software entries are cast to String, and empty and duplicate
								// values are dropped while first-seen order is kept; the writer
								// sorts them later.
								List<GroupTreeObject> swValues = allValues.stream().filter(t -> t.getName().startsWith(swPrefix.concat("."))).collect(Collectors.toList());
								for (GroupTreeObject t : swValues) {
									String swValue = (String) t.getTreeObject().getObject();									
									if (!agentSwInventory.contains(swValue)) {
										if(!swValue.isEmpty()) {
											agentSwInventory.add(swValue);
										}	
									}																		
								}
								m_logger.print(4,"Software Inventory processed totoal of : " + agentSwInventory.size() + " for " + agentCard.getAgentID());
								// Agents without software entries get no software file and are
								// missing from the zip.
								if (agentSwInventory.size() > 0) {
									agentSwInfos.put(agentCard.getAgentID() + "," + agentCard.getAgentHost(), agentSwInventory);
								}

							} else {
								m_logger.print(4,"Inventory process skipped due to HW_CPUN value is empty : " + agentCard.getAgentID());	
								try {
									String osFromField = "";

									if (osFromField != null && osFromField.indexOf(')') != -1) {
										osFromField = osFromField.substring(osFromField.lastIndexOf(')') + 1).trim();
									}
									if ("_External".equalsIgnoreCase(osFromField)) {
										osFromField = "";
									}

									List<String> agentHwInventory = new ArrayList<String>();
									agentHwInventory.add(osFromField);
									agentHwInfos.put(Integer.toString(rowCounter++), agentHwInventory);
								} catch (Throwable t) {
									m_logger.print(1, ERROR + t.getMessage());
								}
							}
						} catch (Throwable th) {
							m_logger.print(1, ERROR + "Error occurred during processing " + agentCard.getAgentHost() +" (" +agentCard.getAgentIP() + ")");
							m_logger.print(1, ERROR + agentCard, th);
						}
					}
				}
			}
		} catch (Throwable th) {
			m_lastResult = "Error " + th.getMessage();
			m_logger.print(1, ERROR, th);
			m_logger.print(1, FAILED + "job finished CMDBExport");
			return false;
		}
		// HW processed, wait for all DNS lookup threads
		int threadFinishedCounter = 0;
		// Polls every 100 ms. The inner loop counts the terminated threads from the front of the
		// list, so the wait ends only once every lookup thread is TERMINATED; an interrupt
		// restores the flag and the polling goes on.
		while (threadFinishedCounter < threads.size()) {	
			threadFinishedCounter = 0;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				e.printStackTrace();
			}
			for (int i = 0; i < threads.size(); i++) {
				if (threads.get(threadFinishedCounter).getState() == Thread.State.TERMINATED) {					
					threadFinishedCounter++;
				}
			}
		}
		m_logger.print(4,"Writing to file Hardware inventory");
		Date now = new Date(); 
		Iterator<Entry<String,  List<String>>> itrHw = agentHwInfos.entrySet().iterator();
		// The same timestamp names the CSV and the zip, so the date parts of both names match.
		File hwFile = getFile(now);

		try (PrintWriter hwWriter = new PrintWriter(hwFile);) {			
			// The final header count, including any slave columns added in column mode; every row
			// is written with exactly this many cells.
			int headerCount = hwHeaders.size(); 			
			StringBuilder headersStr = new StringBuilder();
			hwHeaders.forEach(h -> headersStr.append(h).append(";"));
			String columns = removeLastChar(headersStr.toString());
			hwWriter.println(columns.replace("{n}", "n").replace("{m}", "m"));			
			while (itrHw.hasNext()) {
				Entry<String, List<String>> entry = itrHw.next();	
				StringBuilder valuesStr = new StringBuilder();
				List<String> values = entry.getValue();	
				// A missing cell throws IndexOutOfBoundsException and is written as an empty
				// value.
				for(int i = 0; i < headerCount; i++) {
					String v = "";
					try {
						v = values.get(i);
					} catch(IndexOutOfBoundsException e) { /*index out of bounds can happen if multiple headers added to slave columns*/}
					// The FQDN cell holds an IP here. A mapped name that differs from the IP is
					// cut at its last dot, so "host.example.com." becomes "host.example.com" and
					// "host.example.com" becomes "host.example". With no entry, or a name equal to
					// the IP, the cell is blanked.
					if(dnsLookup) {				
						String headerName = hwHeaders.get(i);
						if((headerName.endsWith(".FQDNv4.{m}") || headerName.endsWith(".FQDNv6.{m}")) && !v.isEmpty()) {
							String ip ="";
							String fqdnVal = "";
							try {
								ip = v;
								fqdnVal = fqdnsForIps.get(ip);
							}catch(Exception e) {}

							
							if(fqdnVal != null && !fqdnVal.equals(ip)) {
								int finalDotIndex = fqdnVal.lastIndexOf(".");
								if(finalDotIndex > 0) {
									v = fqdnVal.substring(0, finalDotIndex);
								} else {
									v = fqdnVal;
								}								
							} else {
								v = "";
							}
						}
					}
					valuesStr.append(v).append(";");
				}
				
				// Each row loses only its trailing ';'.
				hwWriter.println(removeLastChar(valuesStr.toString()));
			}		
		}  catch (Exception e) {
			m_logger.print(1, ERROR, e);
			m_logger.print(1, FAILED + "job finished CMDBExport");
		}

		m_logger.print(4,"Writing to file Software inventory");
		//write software to files
		List<File> swFiles = new ArrayList<>();	
		Iterator<Entry<String,  List<String>>> itrSw = agentSwInfos.entrySet().iterator();		
		while (itrSw.hasNext()) {
			Entry<String, List<String>> entry = itrSw.next();		
			// Splits the "agentId,agentHost" key and uses only its first two parts.
			String idHost = entry.getKey();
			String agentId = idHost.split(",")[0];
			String agentHost = idHost.split(",")[1];
			File swFile = getFile(agentHost, agentId); 
			try ( PrintWriter swWriter = new PrintWriter(swFile)) {							
				List<String> values = entry.getValue();
				// Sorted case-insensitively before writing, one entry per line.
				values.sort(String::compareToIgnoreCase);
				values.forEach(v -> swWriter.println(v));							

			} catch (Exception e) {
				m_logger.print(1, ERROR, e);
				m_logger.print(1, FAILED + "job finished CMDBExport");
			}
			// The file is queued for the zip even when writing it failed.
			swFiles.add(swFile);
			String md5hash = "";
			try {				
				// The MD5 is taken from the file as written; on failure the .md5 file receives an
				// empty string.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md5hash = getFileChecksum(md, swFile);	
			} catch (NoSuchAlgorithmException | IOException e) {
				m_logger.print(1, ERROR, e);
				m_logger.print(1, FAILED + "job finished CMDBExport");
			}
			File md5File = getMd5File(agentHost, agentId);
			try ( PrintWriter md5Writer = new PrintWriter(md5File)) {
				md5Writer.print(md5hash);
			} catch (Exception e) {
				m_logger.print(1, ERROR, e);
				m_logger.print(1, FAILED + "job finished CMDBExport");
			}
			swFiles.add(md5File);
		}

		m_logger.print(4,"Writing to file Software inventory finished.");
		m_logger.print(4,"Zipping Software inventory files");
		ZIP zip = new ZIP();
		// Uses the same timestamp as the CSV name.
		File zipFile = getFileForZip(now);
		File[] filesToZip = swFiles.toArray(new File[0]);
		try( FileOutputStream fos = new FileOutputStream(zipFile); ZipOutputStream zos = new ZipOutputStream(fos)) {			
			for (int i = 0; i < filesToZip.length; i++) {
				File f = filesToZip[i];
				// Strips the file name from the path to get its directory part, which ZIP.zipFile
				// receives as the third argument.
				String fPath = f.getPath().replace(f.getName(), "");				
				zip.zipFile(zos, f, fPath);

				try {
					// Each software and MD5 file is deleted once it is zipped, so only the zip
					// remains in the working directory.
					if (!f.delete()) {
						m_logger.print(1, ERROR + "can't delete file: "
								+ f.getName());
					}
				} catch (Throwable e) {
					m_logger.print(1, ERROR + "can't delete file: "
							+ f.getName(), e);
				}
			}
		} catch (IOException e) {
			m_logger.print(1, ERROR, e);
			m_logger.print(1, FAILED + "job finished CMDBExport");
		} 
		m_logger.print(4,"Zipping Software inventory files finished.");

		// Upload is attempted whatever happened while writing; its outcome does not change
		// m_lastResult or the return value.
		sentToSftp(hwFile, zipFile);

		m_lastResult = "Output files: " + hwFile.getName() + " & " + zipFile.getName();
		m_logger.print(1, SUCCESS + "job finished CMDBExport");

		return true;
	}
	/**
	 * Gets executed at the end of GetData - Sends the generated files to the
	 * registered SFTP targets, stopping after the first target that received both files
	 * @param hwFile - that contains all reported hardware inventory
	 * @param zipFile - Software inventory in a zip
	 */
	public void sentToSftp(File hwFile, File zipFile) {
		// Session and channel are declared outside the loop; finally disconnects them after each
		// host, including after continue and return.
		Session session = null;
		Channel channel = null;

		for (SftpHostConfig config : sftpHosts) {
			m_logger.print(4, "Sending to : " + config.getHost());
			final String connectionType = config.getConnectionType();
			// Hosts marked WRONG_CONFIG only log their error message and are skipped.
			if (connectionType.equals("WRONG_CONFIG")) {
				m_logger.print(1, config.getErrorMessage());
				continue;
			} else if (connectionType.equals("PUBLIC_KEY")) {
				session = getPublicKeySession(config);
			} else if (connectionType.equals("USER_PASS")) {
				session = getUserPassSession(config);
			} 
			
			// Null means the session builder failed and already logged why, so this host is
			// skipped.
			if (session == null) {
				m_logger.print(1, ERROR + "Creating Session failed for " + config.toString());
				continue;
			} 

			try {
				session.connect();

				channel = session.openChannel("sftp");
				channel.connect();
				final ChannelSftp sftp = (ChannelSftp) channel;
				m_logger.print(4, "SFTP connection established to : " + config.getHost());
				try {
					// A missing remote directory skips this host; the put calls below use names
					// relative to this directory.
					sftp.cd(config.getDir());
				} catch (Throwable e) {
					String err = "SFTP: can't change remote directory: " + config.getDir();
					m_logger.print(1, ERROR + err);
					continue;
				}
				//SENT INVENTORY FILE
				boolean sendInventory = false;
				boolean sendSoftware = false;
				// The local path is built from the working directory; the remote name turns the
				// "$$" from getFilename back into '*'.
				String relativeHw = m_workingdir + "/" + hwFile.getName();
				String transportNameHw = hwFile.getName().replace("$$", "*");
				try {
					// After the transfer ends, the monitor sets remote mode 0666; count returns
					// true so JSch keeps transferring.
					SftpProgressMonitor progressHw = new SftpProgressMonitor() {
						@Override
						public void init(int arg0, String arg1, String arg2, long arg3) {
							m_logger.print(1, "Started sending file :" + transportNameHw);
						}
						public void end() {
							m_logger.print(1, SUCCESS + " sending file :" + transportNameHw);
							try {
								sftp.chmod(0666, transportNameHw);
							} catch (SftpException e) {
								m_logger.print(1, ERROR + " setting rights on :" + transportNameHw);
							}
						}
						@Override
						public boolean count(long arg0) {							
							return true;
						}						
					};
					sftp.put(relativeHw, transportNameHw, progressHw);
					sendInventory = true;
				} catch (SftpException e) {
					m_logger.print(1, ERROR + "Cause : " + String.valueOf(e.getCause()));
					m_logger.print(1, ERROR + "Message : " + e.getMessage() + " put file: " + transportNameHw);
				}

				// The zip is sent only after the CSV arrived; otherwise the next host is tried.
				if(!sendInventory) {
					m_logger.print(4, "Sending inventory failed, skipping sending zip file.");
					continue;
				}
				
				//SENT SOFTWARE INVENTORY
				String relativeZip = m_workingdir + "/" + zipFile.getName();
				String transportNameZip = zipFile.getName().replace("$$", "*");
				try {
					SftpProgressMonitor progressSw = new SftpProgressMonitor() {
						@Override
						public void init(int arg0, String arg1, String arg2, long arg3) {
							m_logger.print(1, "Started sending file :" + transportNameZip);
						}
						public void end() {
							m_logger.print(1, SUCCESS + " sending file :" + transportNameZip);
							try {
								sftp.chmod(0666, transportNameZip);
							} catch (SftpException e) {
								m_logger.print(1, ERROR + " setting rights on :" + transportNameZip);
							}
						}
						@Override
						public boolean count(long arg0) {							
							return true;
						}						
					};
					sftp.put(relativeZip, transportNameZip, progressSw);
					sendSoftware = true;
				} catch (SftpException e) {					
					m_logger.print(1, ERROR + e.getMessage() + " put file: " + transportNameZip);
				}
				// Returns after the first host that received both files; the rest are not
				// contacted.
				if(sendInventory && sendSoftware) {
					m_logger.print(4, "Sending to : " + config.getHost() + " completed successfully");
					return;
				}				

			} catch (JSchException e) {
				m_logger.print(1, "Failed to connect to session - ", e);
			} finally {
				if (channel != null) {
					try {
						channel.disconnect();
					} catch (final Throwable th) {/**/
					}
				}
				if (session != null) {
					try {
						session.disconnect();
					} catch (final Throwable th) {/**/
					}
				}
			}

		}

	}

	/**
	 * Builds a JSch session for key authentication: the identity is built from the configured
	 * private key, public key and passphrase bytes, and the UserInfo answers passphrase prompts
	 * with the same passphrase. Returns null when addIdentity or getSession throws. connect() is
	 * left to the caller.
	 */
	private Session getPublicKeySession(SftpHostConfig config) {
		Session session = null;
		final JSch jsch = new JSch();
		m_logger.print(4, "Trying to open session with private public keys. : " + config.getHost());
		byte[] bytes = null;
		try {
			// UTF-8 is a charset every JVM must support, so the default-charset fallback is not
			// expected to run.
			bytes = config.getSftpPrivateKeyPass().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e1) {
			bytes = config.getSftpPrivateKeyPass().getBytes();
		}
		try {
			jsch.addIdentity(config.getSftpPrivateKey(),
					config.getSftpPublicKey(), bytes);

			session = jsch.getSession(config.getUser(), config.getHost(), config.getPort());
		} catch (JSchException e) {
			m_logger.print(1, "Failed to open session - ", e);
			return session;
		}
		session.setUserInfo(new UserInfo() {
			@Override
			public void showMessage(final String message) {
				/*no op*/
			}
			// Answering yes accepts JSch's yes/no questions, such as one about an unknown host
			// key, so a connection is not stopped by them.
			@Override
			public boolean promptYesNo(final String message) {
				return true;
			}
			// Returning false refuses password prompts, so this session relies on the key identity
			// only.
			@Override
			public boolean promptPassword(final String message) {
				return false;
			}
			@Override
			public boolean promptPassphrase(final String message) {
				return true;
			}
			@Override
			public String getPassword() {
				return null;
			}
			@Override
			public String getPassphrase() {
				return config.getSftpPrivateKeyPass();
			}
		});
		return session;
	}

	/**
	 * Opens sftp session with user password combination
	 * @param config - Representation of sftp host config
	 * @return - current session.
	 */
	public Session getUserPassSession(SftpHostConfig config) {
		// The password is set on the session and also returned by UserInfo.getPassword, so either
		// JSch path can supply it.
		Session session = null;
		final JSch jsch = new JSch();
		m_logger.print(4, "Trying to open session with username password. : " + config.getHost());

		try {
			session = jsch.getSession(config.getUser(), config.getHost(), config.getPort());			
		} catch (JSchException e) {
			m_logger.print(1, "Failed to open session - ", e);
			return session;
		}
		session.setPassword(config.getPass());
		session.setUserInfo(new UserInfo() {
			@Override
			public void showMessage(final String message) {
				/*no op*/
			}
			// Yes/no questions, such as one about a host key, are answered yes so the connection
			// is not stopped by them.
			@Override
			public boolean promptYesNo(final String message) {
				return true;
			}
			@Override
			public boolean promptPassword(final String message) {
				return false;
			}
			@Override
			public boolean promptPassphrase(final String message) {
				return true;
			}
			@Override
			public String getPassword() {
				return config.getPass();
			}
			@Override
			public String getPassphrase() {
				return null;
			}
		});
		return session;
	}

	/**
	 * Reads all job attributes from the job configuration.
	 * @throws Exception if a required attribute is missing
	 */
	@Override
	public void initVariables() throws Exception {
		// workingDir, the three file masks, dnsCommand and fileMaskDateFormat are required and
		// throw InvalidConfig when missing. The other attributes keep their field defaults when
		// absent or invalid.
		JobConfig jobConfig = super.getJobConfig();

		Group specificJobConfig = jobConfig.getConfig().getGroup(GROUP_CMDB);
		TextAttribute attr = (TextAttribute) specificJobConfig.getAttribute("workingDir");
		if (attr == null) {
			throw new InvalidConfig("workingDir is null");
		}

		m_workingdir = attr.getValue();
		m_dir = new File(m_workingdir);

		// create working dir
		if (!m_dir.exists()) {
			if (m_dir.mkdirs()) {
				m_logger.print(1, "working directory created " + m_dir.getPath());
			} else {
				m_lastResult = ERROR + "creating working directory " + m_dir.getPath();
				m_logger.print(1, m_lastResult);
			}
		}

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_HW_FILE_MASK);
		if (attr == null) {
			throw new InvalidConfig("hardwareFileMask is null");
		}
		hwFileMask = attr.getValue();

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_SW_FILE_MASK);
		if (attr == null) {
			throw new InvalidConfig("softwareFileMask is null");
		}
		swFileMask = attr.getValue();

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_ZIP_FILE_MASK);
		if (attr == null) {
			throw new InvalidConfig("zipFileMask is null");
		}
		zipFileMask = attr.getValue();

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_DNS_COMMAND);
		if (attr == null) {
			throw new InvalidConfig("dnsCommand is null");
		}
		dnsCommand = attr.getValue();

		attr = (TextAttribute) specificJobConfig.getAttribute("fileMaskDateFormat");
		if (attr == null) {
			throw new InvalidConfig("fileMaskDateFormat is null");
		}

		// The pattern is checked by building a SimpleDateFormat; an invalid one leaves
		// m_fileMaskDateFormat unchanged.
		try {
			new SimpleDateFormat(attr.getValue());
			m_fileMaskDateFormat = attr.getValue();
		} catch (Throwable e) {
			m_logger.print(1, "unsupported fileMaskDateFormat" + attr.getValue());
		}

		attr = (TextAttribute) specificJobConfig.getAttribute("keepFilesDays");
		if (attr != null) {
			try {
				this.keepFilesDays = Integer.parseInt(attr.getValue());
			} catch (Throwable e) {
				m_logger.print(1, ERROR + "invalid value for attribute: " + "keepFilesDays");
			}
		}
				
		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_NUMBER_OF_SLAVES);
		if (attr != null) {
			try {
				this.numberofSlavesToExport = Integer.parseInt(attr.getValue());
			} catch (Throwable e) {
				m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_NUMBER_OF_SLAVES);
			}
		}

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_FIXED_HEADERS);
		if (attr != null) {
			try {
				// Split on commas without trimming, so "OS, HOSTNAME" yields the header "
				// HOSTNAME" with a leading space.
				this.fixedHeaders = attr.getValue().split(",");
			} catch (Throwable e) {
				m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_FIXED_HEADERS);
			}
		}

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_NETCARD_HEADERS);
		if (attr != null) {
			try {
				this.networkCardHeaders = attr.getValue().split(",");
			} catch (Throwable e) {
				m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_NETCARD_HEADERS);
			}
		}

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_SLAVE_HEADERS);
		if (attr != null) {			
			try {
				this.slaveHeaders = attr.getValue().split(",");
			} catch (Throwable e) {
				m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_SLAVE_HEADERS);
			}
		}	
		
		// A missing flag is added to the configuration with the current default; a present one is
		// applied only when its text form is "true" or "false".
		CheckAttribute checkAttr = (CheckAttribute) specificJobConfig.getAttribute(ATTR_DNS_LOOKUP_KEY);
		if(checkAttr != null) {
			String value = ""+ checkAttr.getValue();		
			if(value.equalsIgnoreCase("true")|| value.equalsIgnoreCase("false")) {		
				this.dnsLookup = checkAttr.getValue();
			} else {
				m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_DNS_LOOKUP_KEY);
			}
		} else {
			specificJobConfig.addAttribute(new CheckAttribute(ATTR_DNS_LOOKUP_KEY, this.dnsLookup, "Dns lookup for Ip"));
		}
		
		checkAttr = (CheckAttribute) specificJobConfig.getAttribute(ATTR_EXPORT_COLUMNS_KEY);
		if(checkAttr != null) {
			String value = ""+ checkAttr.getValue();		
			if(value.equalsIgnoreCase("true")|| value.equalsIgnoreCase("false")) {		
				this.exportSlavesToColumns = checkAttr.getValue();
			} else {
				m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_EXPORT_COLUMNS_KEY);
			}
		} else {
			specificJobConfig.addAttribute(new CheckAttribute(ATTR_EXPORT_COLUMNS_KEY, this.exportSlavesToColumns, "Export Slaves to Columns"));
		}

		// All four groups are read, and each one adds an entry to sftpHosts even when it is empty.
		readSftpHostConfig(jobConfig, GROUP_SFTP1);
		readSftpHostConfig(jobConfig, GROUP_SFTP2);
		readSftpHostConfig(jobConfig, GROUP_SFTP3);
		readSftpHostConfig(jobConfig, GROUP_SFTP4);		
	}
	
	/**
	 * Attributes missing from the group leave the SftpHostConfig defaults, except the key and
	 * passphrase fields, which are set to null explicitly.
	 */
	private void readSftpHostConfig(JobConfig jobConfig, String sftpGroupName) throws Exception {
		Group sftpGroup = jobConfig.getConfig().getGroup(sftpGroupName);
		SftpHostConfig sftp = new SftpHostConfig();		
		TextAttribute attr = null;
		//HOST
		attr = (TextAttribute) sftpGroup.getAttribute(ATTR_SFTP_HOST);
		if (attr != null) {
			sftp.setHost(attr.getValue());
		}

		//PORT
		attr = (TextAttribute) sftpGroup.getAttribute(ATTR_SFTP_PORT);
		// A port that does not parse is logged and the config's default port is kept.
		if (attr != null) {
			try {
				sftp.setPort((Integer.parseInt(attr.getValue())));
			} catch (Exception e) {
				m_logger.print(1, "invalid sftpPort" + (attr == null ? null : attr.getValue()));				
			}
		}

		//USERNAME
		attr = (TextAttribute) sftpGroup.getAttribute(ATTR_SFTP_USER);
		if (attr != null) {
			sftp.setUser(attr.getValue());
		}

		//USER PASSWORD
		PasswordAttribute passAttr = (PasswordAttribute) sftpGroup.getAttribute(ATTR_SFTP_PASS);
		if (passAttr != null) {
			sftp.setPass(passAttr.getValue());
		}

		//DIRECTORY
		attr = (TextAttribute) sftpGroup.getAttribute(ATTR_SFTP_DIR);
		if (attr != null) {
			sftp.setDir(attr.getValue());
		}

		//PRIVATE KEY
		attr = (TextAttribute) sftpGroup.getAttribute(ATTR_SFTP_PRIV_KEY);
		if (attr != null) {
			sftp.setSftpPrivateKey(attr.getValue());
		} else {
			sftp.setSftpPrivateKey(null);
		}

		//PUBLIC KEY
		attr = (TextAttribute) sftpGroup.getAttribute(ATTR_SFTP_PUB_KEY);
		if (attr != null) {
			sftp.setSftpPublicKey(attr.getValue());
		} else {
			sftp.setSftpPublicKey(null);
		}

		//PRIVATE KEY PASSWORD
		passAttr = (PasswordAttribute) sftpGroup.getAttribute(ATTR_SFTP_PRIV_KEY_PASS);
		if (passAttr != null) {
			sftp.setSftpPrivateKeyPass(passAttr.getValue());
		} else {
			sftp.setSftpPrivateKeyPass(null);
		}	

		sftpHosts.add(sftp);
	}

	public File getFile(String hostName, String agentID) {
		String filename = getFilename(hostName, agentID);
		return new File(m_dir, filename);
	}
	/**
	 * Same name as the software file, with ".sw" replaced by ".md5", so a name ending ".sw" gets a
	 * matching ".md5" file beside it.
	 */
	public File getMd5File(String hostName, String agentID) {
		String filename = getFilename(hostName, agentID);
		filename = filename.replace(".sw", ".md5");
		return new File(m_dir, filename);
	}
	public File getFileForZip(Date time) {
		String filename = getFileNameForZip(time);
		return new File(m_dir, filename);
	}

	@Override
	public File getFile(Date time) {
		String filename = getFilename(time);
		return new File(m_dir, filename);
	}

	@Override
	public String getFilename(Date time) {
		// Fills <$DATE> from getFileMaskDate(time) and turns '*' into "$$"; the upload turns it
		// back for the remote name.
		String res = hwFileMask.replace("<$DATE>", getFileMaskDate(time)).replace("*", "$$");
		res = res.replace("<$BOOM_SERVER>", serverHostName);
		return res;
	}

	public String getFilename(String hostName, String agentID) {
		// Host and agent ID pass through fileNamePart before substitution, so path separators in
		// them cannot create subdirectories.
		String res = swFileMask.replace("<$HOSTNAME>", fileNamePart(hostName)).replace("<$AGENTID>", fileNamePart(agentID)).replace("*", "$$");
		res = res.replace("<$BOOM_SERVER>", serverHostName);
		return res;
	}

	/**
	 * Replaces both slash kinds with '_', so "dom\\pc/1" becomes "dom_pc_1"; null is returned
	 * unchanged.
	 */
	private static String fileNamePart(String value) {
		if (value == null) {
			return null;
		}
		return value.replace('/', '_').replace('\\', '_');
	}

	public String getFileNameForZip(Date time) {
		String res = zipFileMask.replace("<$DATE>", getFileMaskDate(time)).replace("*", "$$");
		res = res.replace("<$BOOM_SERVER>", serverHostName);
		return res;
	}
	
	/**
	 * Reads the file one byte at a time through a DigestInputStream, which updates the digest,
	 * then prints each digest byte as two lowercase hex digits; MD5 gives 32 characters.
	 */
	private String getFileChecksum(MessageDigest digest, File file) throws IOException
	{
	    //Get file input stream for reading the file content
		try( DigestInputStream dis = new DigestInputStream(new FileInputStream(file), digest)) {
			while (dis.read() != -1) ;
			digest = dis.getMessageDigest();			
		}

	    //return complete hash	    
		StringBuilder swHash= new StringBuilder();
		 for (byte b : digest.digest()) {
			 swHash.append(String.format("%02x", b));
	        }
	    return swHash.toString();
	}

	private void printValues() {
		m_logger.print(1, "working dir: " + m_workingdir);
		// Converts the interval from milliseconds to minutes, e.g. 300000 becomes 5.
		m_logger.print(1, "scheduling interval (minutes): " + getInterval() / (60 * 1000));
		m_logger.print(1, "keepFilesDays: " + keepFilesDays);
		m_logger.print(1, "swFilemask: " + swFileMask);
		m_logger.print(1, "hwFilemask: " + hwFileMask);
	}

	/**
	 * Strips a single trailing ';' only, so "a;b;" becomes "a;b"; null, empty and strings without
	 * the separator are returned as they are.
	 */
	public String removeLastChar(String str) {
		if (str != null && str.length() > 0 && str.charAt(str.length() - 1) == ';') {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}
}
