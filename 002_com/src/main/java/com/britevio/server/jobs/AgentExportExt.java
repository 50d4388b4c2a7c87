/*
 * Writes a semicolon-separated CSV export of the agent cards held by the server's agent repository
 * into a configured working directory, producing one file per run whose name comes from a date
 * mask. onInit reads the AGENTS group of the job configuration, points the logger at the working
 * directory and logs the settings. onStartRun recreates the directory if needed and deletes old
 * .csv files. After that, onGetData writes a header and one row per agent. Size strings from the
 * inventory are reduced to whole megabytes or gigabytes by regex. setJobConfig re-runs onInit and
 * restores the previous configuration if that fails.
 */
package com.britevio.server.jobs;

import com.britevio.log.SALogger;
import com.britevio.server.AgentCard;
import com.britevio.server.ServerEngine;
import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.BM;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;
import com.britevio.shared.utils.GroupTreeObject;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AgentExportExt extends ServerJob {
	/**
	 * Year, day, month order; used as the default mask format and as the fallback when the
	 * configured format cannot be built.
	 */
	private static final String YYYY_DD_MM_HH_MM_SS = "yyyy-dd-MM-HH-mm-ss";

	public static final String ATTR_FILE_MASK_DATE_FORMAT = "fileMaskDateFormat";
	public static final String ATTR_FILE_MASK = "fileMask";
	public static final String ATTR_WORKING_DIR = "workingDir";
	public static final String ATTR_KEEPFILES_DAYS = "keepFilesDays";
	public static final String GROUP_AGENTS = "AGENTS";

	/**
	 * Placeholder token in the file mask, replaced by the formatted run time in getFilename.
	 */
	public final static String $DATE = "<$DATE>";

	/**
	 * Default only; initVariables overwrites it with the required fileMask attribute.
	 */
	private String m_fileMask = BM.PRODUCT_lowercase + "Ext_" + $DATE + ".csv";
	private String m_fileMaskDateFormat = YYYY_DD_MM_HH_MM_SS;
	private String m_workingdir = "srv/jobs/agentexportext";
	private File m_dir;
	/**
	 * Retention in days for exported .csv files; stays 7 when the attribute is absent or not an
	 * integer.
	 */
	private int keepFilesDays = 7;

	private SALogger m_logger = new SALogger();
	/**
	 * Returned by getLastRunResult; "-" until the first onGetData run sets it.
	 */
	public String m_lastResult = "-";

	/**
	 * Each pattern must match the whole string and captures only the integer part before any
	 * fraction, so "500.75 MB" yields 500; units are case-insensitive.
	 */
	public Pattern pMB = Pattern.compile("(?i).*?(\\d+)(?:\\.\\d+)*\\s*(mb|megabyte).*");
	public Pattern pKB = Pattern.compile("(?i).*?(\\d+)(?:\\.\\d+)*\\s*(kb|kilobyte).*");
	public Pattern pGB = Pattern.compile("(?i).*?(\\d+)(?:\\.\\d+)*\\s*(gb|gigabyte).*");
	public Pattern pTB = Pattern.compile("(?i).*?(\\d+)(?:\\.\\d+)*\\s*(tb|terabyte).*");
	public Pattern pPB = Pattern.compile("(?i).*?(\\d+)(?:\\.\\d+)*\\s*(pb|petabyte).*");

	public AgentExportExt(JobConfig config) throws Exception {
		super(config);
	}

	@Override
	public boolean onInit() throws Exception {
		// initVariables must run first because it sets m_workingdir, which initLogfile uses as the
		// log directory.
		initVariables();
		initLogfile();
		printValues();
		m_logger.print(2, "" + this.getClass());
		m_logger.print(1, "init done");
		return true;
	}

	@Override
	public boolean onStartRun() {
		m_logger.print(1, "job started AgentExportExt");
		try {
			try {
				// Recreates a directory removed between runs and re-points logging into it.
				if (m_dir.exists() == false) {
					m_dir.mkdirs();
					initLogfile();
					printValues();
					m_logger.print(1, "working directory created " + m_dir.getPath());
				} else {
					m_logger.print(3, "directory exist. " + m_dir.getCanonicalPath());
				}
			} catch (Throwable e2) {
			}

			// File.listFiles returns null if the directory cannot be listed; the resulting
			// exception on length is caught below and only logged, so the run still continues.
			File[] to_delete = m_dir.listFiles(new TooOldFiles(keepFilesDays, null, ".csv"));
			m_logger.print(3, "old files to delete: " + to_delete.length);

			for (int i = 0; i < to_delete.length; i++) {
				try {
					if (to_delete[i].delete() == false) {
						m_logger.print(1, ERROR + "can't delete old file: " + to_delete[i]);
					}
				} catch (Throwable e) {
					m_logger.print(1, ERROR + "can't delete old file: " + to_delete[i], e);
				}
			}
		} catch (Throwable e) {
			m_logger.print(3, "", e);
		}

		// The superclass result decides whether the run goes on.
		return super.onStartRun();
	}

	@Override
	public boolean onGetData() {
		m_logger.print(3, "starting...");
		File outFile = null;
		PrintWriter pw = null;
		try {
			// PrintWriter(File) truncates an existing file, so two runs that format to the same
			// name overwrite each other.
			outFile = getFile(new Date());
			pw = new PrintWriter(outFile);
			StringBuffer header = new StringBuffer();
			// Fourteen fixed columns followed by ten DISKINFO/DISKSIZEGB pairs; rows carry as many
			// pairs as disks were found.
			header.append("AGENT_ID").append(';').append("LABEL").append(';').append("HOSTNAME").append(';')
					.append("PORT").append(';').append("IP").append(';').append("ONLINE").append(';')
					.append("APPROVED").append(';').append("CPU").append(';').append("CPUN").append(';')
					.append("MEMMB").append(';').append("SWAPMB").append(';').append("OSARCH").append(';')
					.append("OSNAME").append(';').append("OSVER").append(';')

					.append("DISKINFO").append(';').append("DISKSIZEGB").append(';').append("DISKINFO").append(';')
					.append("DISKSIZEGB").append(';').append("DISKINFO").append(';').append("DISKSIZEGB").append(';')
					.append("DISKINFO").append(';').append("DISKSIZEGB").append(';').append("DISKINFO").append(';')
					.append("DISKSIZEGB").append(';').append("DISKINFO").append(';').append("DISKSIZEGB").append(';')
					.append("DISKINFO").append(';').append("DISKSIZEGB").append(';').append("DISKINFO").append(';')
					.append("DISKSIZEGB").append(';').append("DISKINFO").append(';').append("DISKSIZEGB").append(';')
					.append("DISKINFO").append(';').append("DISKSIZEGB");

			pw.println(header.toString());

			Iterator<Map.Entry<String, AgentCard>> it = ServerEngine.getInstance().getAgentRepository().getAgentCards()
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, AgentCard> entry = it.next();

				AgentCard agentCard = entry.getValue();
				m_logger.print(3, "processing " + agentCard.getAgentHost());
				// A failure for one agent is logged and drops only that agent's row, because the
				// row is printed only after it is fully built.
				try {
					StringBuffer sb = new StringBuffer();
					// Every field is wrapped in double quotes, with embedded quotes
					// backslash-escaped; a null string makes quoteCharacters throw and drops the
					// row.
					sb.append('"').append(quoteCharacters(agentCard.getAgentID(), "\"")).append('"').append(';')
							.append('"').append(quoteCharacters(agentCard.getLabel(), "\"")).append('"').append(';')
							.append('"').append(quoteCharacters(agentCard.getAgentHost(), "\"")).append('"').append(';')
							.append('"').append(agentCard.getAgentPort()).append('"').append(';').append('"')
							.append(quoteCharacters(agentCard.getAgentIP(), "\"")).append('"').append(';');
					// modes 3 to 7 count as offline
					switch (agentCard.getMode()) {
					// Modes 3 to 7 give ONLINE "N"; any other mode gives "Y".
					case 3:
						sb.append('"').append("N").append('"').append(';');
						break;
					case 4:
						sb.append('"').append("N").append('"').append(';');
						break;
					case 5:
						sb.append('"').append("N").append('"').append(';');
						break;
					case 6:
						sb.append('"').append("N").append('"').append(';');
						break;
					case 7:
						sb.append('"').append("N").append('"').append(';');
						break;
					default:
						sb.append('"').append("Y").append('"').append(';');
					}

					// An agent still reporting "Connecting..." as its OS name is written as
					// approved regardless of isApproved.
					if (agentCard.getOSName().equals("Connecting...")) {
						sb.append('"').append("Y").append('"').append(';');
					} else if (agentCard.isApproved() == false) {
						sb.append('"').append("N").append('"').append(';');
					} else {
						sb.append('"').append("Y").append('"').append(';');
					}

					AgentInventoryCard inventoryCard = agentCard.getAgentInventoryCard();
					// Without an inventory card the row ends after the APPROVED column.
					if (inventoryCard != null) {
						sb.append('"').append(quoteCharacters(inventoryCard
								.getAttribute(AgentInventoryCard.getPath("HW.CPU")), "\""))
								.append('"').append(';');
						sb.append('"').append(quoteCharacters(inventoryCard
								.getAttribute(AgentInventoryCard.getPath("HW.CPUN")), "\""))
								.append('"').append(';');

						// For example "8 GB" becomes 1024 * 8 = 8192.
						long memMB = 0;
						String memStr = inventoryCard.getAttribute(AgentInventoryCard.getPath("HW.MEM"));
						memMB = getMegaBytes(memStr);
						sb.append('"').append(memMB).append('"').append(';');

						long swapMB = 0;
						String swapStr = inventoryCard
								.getAttribute(AgentInventoryCard.getPath("HW.SWAP"));
						swapMB = getMegaBytes(swapStr);

						sb.append('"').append(swapMB).append('"').append(';');

						sb.append('"').append(quoteCharacters(inventoryCard
								.getAttribute(AgentInventoryCard.getPath("OS.ARCH")), "\""))
								.append('"').append(';');
						sb.append('"').append(quoteCharacters(inventoryCard
								.getAttribute(AgentInventoryCard.getPath("OS.NAME")), "\""))
								.append('"').append(';');
						sb.append('"').append(quoteCharacters(inventoryCard
								.getAttribute(AgentInventoryCard.getPath("OS.VERSION")), "\""))
								.append('"').append(';');

						// Disk groups are appended in the order collectGroups returns them, each
						// as the raw value plus whole gigabytes; NETCARD groups add nothing.
						GroupTreeObject tree = inventoryCard.getTree();
						List<GroupTreeObject> list = GroupTreeObject.collectGroups(tree);
						for (GroupTreeObject gto : list) {
							String type = gto.getType();
							if (type.contains("DISK")) {
								String value = inventoryCard.getAttribute(gto.getPath());

								// Integer division truncates: "500.00 MB" gives 500 / 1024 = 0.
								long gigbytes = getGigaBytes(value);

								sb.append('"').append(quoteCharacters(value, "\"")).append('"').append(';');
								sb.append('"').append(gigbytes).append('"').append(';');
							} else if (type.contains("NETCARD")) {

							}
						}

					}

					pw.println(sb.toString());
				} catch (Throwable e) {
					m_logger.print(1,
							ERROR + "Error occurred during processing " + agentCard.getAgentHost() + " ("
									+ agentCard.getAgentIP() + ")");
					m_logger.print(1, ERROR + agentCard, e);
				}
			}
			// PrintWriter does not throw on write failures; checkError flushes and reports them,
			// turning a failed write into the error path.
			if (pw.checkError()) {
				throw new IOException("Error writing output file " + outFile.getName());
			}

			m_lastResult = "Output file: " + outFile.getName();
			m_logger.print(2, "Output file: " + outFile.getName());
			m_logger.print(1, SUCCESS + "job finished AgentExport");

		} catch (Throwable e) {
			// The method still returns true; failure is reported only through m_lastResult and the
			// log.
			m_lastResult = "Error " + e.getMessage();
			if (outFile != null) {
				m_logger.print(1, ERROR + "Error creating output file " + outFile.getName());
			}
			m_logger.print(1, ERROR, e);
			m_logger.print(1, FAILED + "job finished AgentExport");
		} finally {
			try {
				// pw is null if building the file name or opening the writer threw; the resulting
				// exception is swallowed.
				pw.close();
			} catch (Throwable e2) {
			}
		}
		return true;
	}

	/**
	 * Tries MB, KB, GB, TB, then PB and uses the first whole-string match; returns 0 when none
	 * matches. For example "1024 KB" gives 1024 / 1024 = 1, and "2 TB" gives 2 * 1048576 =
	 * 2097152.
	 */
	private long getMegaBytes(String memStr) {
		long memMB = 0;
		// 500Mb, 500.00MB, 1GB, 1TB, 1PB, 5GB, 1024KB
		Matcher m = pMB.matcher(memStr);
		if (m.matches()) {
			memMB = Long.parseLong(m.group(1));
		} else {
			m = pKB.matcher(memStr);
			if (m.matches()) {
				memMB = Long.parseLong(m.group(1)) / 1024;
			} else {
				m = pGB.matcher(memStr);
				if (m.matches()) {
					memMB = 1024 * Long.parseLong(m.group(1));
				} else {
					m = pTB.matcher(memStr);
					if (m.matches()) {
						memMB = 1024 * 1024 * Long.parseLong(m.group(1));
					} else {
						m = pPB.matcher(memStr);
						if (m.matches()) {
							memMB = 1024 * 1024 * 1024 * Long.parseLong(m.group(1));
						}
					}
				}
			}
		}
		return memMB;
	}

	/**
	 * Same unit order as getMegaBytes, scaled to gigabytes: "1536 MB" gives 1, "2 TB" gives 2048,
	 * and unmatched text gives 0.
	 */
	private long getGigaBytes(String memStr) {
		long memGB = 0;
		// 500Mb, 500.00MB, 1GB, 1TB, 1PB, 5GB, 1024KB
		Matcher m = pMB.matcher(memStr);
		if (m.matches()) {
			memGB = Long.parseLong(m.group(1)) / 1024;
		} else {
			m = pKB.matcher(memStr);
			if (m.matches()) {
				memGB = Long.parseLong(m.group(1)) / (1024 * 1024);
			} else {
				m = pGB.matcher(memStr);
				if (m.matches()) {
					memGB = Long.parseLong(m.group(1));
				} else {
					m = pTB.matcher(memStr);
					if (m.matches()) {
						memGB = Long.parseLong(m.group(1)) * 1024;
					} else {
						m = pPB.matcher(memStr);
						if (m.matches()) {
							memGB = 1024 * 1024 * Long.parseLong(m.group(1));
						}
					}
				}
			}
		}
		return memGB;
	}

	@Override
	public String getLastRunResult() {
		return m_lastResult;
	}

	/**
	 * workingDir, fileMask and fileMaskDateFormat are required and throw InvalidConfig when
	 * missing; keepFilesDays is optional. The working directory is created here if absent.
	 */
	public void initVariables() throws Exception {
		JobConfig jobConfig = super.getJobConfig();
		Group specificJobConfig = jobConfig.getConfig().getGroup(GROUP_AGENTS);

		TextAttribute attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_WORKING_DIR);
		if (attr == null) {
			throw new InvalidConfig(ATTR_WORKING_DIR + " is null");
		}
		m_workingdir = attr.getValue();
		m_dir = new File(m_workingdir);

		if (m_dir.exists() == false) {
			m_dir.mkdirs();
			m_logger.print(1, "working directory created " + m_dir.getPath());
		}

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_FILE_MASK);
		if (attr == null) {
			throw new InvalidConfig(ATTR_FILE_MASK + " is null");
		}
		m_fileMask = attr.getValue();

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_FILE_MASK_DATE_FORMAT);
		if (attr == null) {
			throw new InvalidConfig(ATTR_FILE_MASK_DATE_FORMAT + " is null");
		}
		try {
			// Building a SimpleDateFormat validates the pattern; an invalid one is logged and the
			// previous format is kept.
			@SuppressWarnings("unused")
			SimpleDateFormat dummy = new SimpleDateFormat(attr.getValue());
			m_fileMaskDateFormat = attr.getValue();
		} catch (Throwable e1) {
			m_logger.print(1, ERROR + "unsupported " + ATTR_FILE_MASK_DATE_FORMAT + attr.getValue());
		}

		attr = (TextAttribute) specificJobConfig.getAttribute(ATTR_KEEPFILES_DAYS);
		if (attr != null) {
			try {
				keepFilesDays = Integer.parseInt(attr.getValue());
			} catch (Throwable e2) {
				m_logger.print(1, ERROR + "invalid value for attribute: " + ATTR_KEEPFILES_DAYS);
			}
		}
	}

	public void initLogfile() {
		// The configured log size is taken in megabytes.
		m_logger.setMaxCount(super.getJobConfig().getLogcount());
		m_logger.setMaxSize(1024L * 1024 * super.getJobConfig().getLogsize());
		m_logger.setDir(m_workingdir, "agentexport");
		m_logger.setLevel(super.getJobConfig().getLoglevel());
	}

	private void printValues() {
		m_logger.print(1, "working dir: " + m_workingdir);
		// Integer division turns the interval into whole minutes, assuming it is in milliseconds.
		m_logger.print(1, "scheduling interval (minutes): " + getInterval() / 60000);
		m_logger.print(1, ATTR_KEEPFILES_DAYS + ": " + keepFilesDays);
		m_logger.print(1, "filemask: " + m_fileMask);
		m_logger.print(1, "filemask Date format: " + m_fileMaskDateFormat);
	}

	@Override
	public void setJobConfig(JobConfig config) throws InvalidConfig {
		// The current configuration is kept so that a failed onInit can be rolled back to it.
		JobConfig bkp = m_config;
		try {
			super.setJobConfig(config);
			onInit();
		} catch (Exception e) {
			m_logger.print(1, ERROR + "Error processing new configuration. Rollback.");
			try {
				super.setJobConfig(bkp);
				onInit();
			} catch (Throwable e3) {
				m_logger.print(1, ERROR + "Rollback failed");
			}
			// The caller receives InvalidConfig even when the rollback succeeded.
			throw new InvalidConfig(e);
		}
	}

	public String getFileMaskDate(Date date) {
		// Default pattern, used if the configured one cannot be built.
		SimpleDateFormat sdf = new SimpleDateFormat(YYYY_DD_MM_HH_MM_SS);
		try {
			sdf = new SimpleDateFormat(m_fileMaskDateFormat);
		} catch (Exception e) {
			m_logger.print(1, ERROR + "date format is wrong: "
					+ m_fileMaskDateFormat, e);
		}
		return sdf.format(date);
	}

	public String getFilename(Date time) {
		// Replaces every <$DATE> occurrence and then every <$BOOM_SERVER> occurrence with the
		// server hostname; with mask "exp_<$DATE>.csv" the result is "exp_" plus the formatted
		// time plus ".csv".
		String res = m_fileMask.replace($DATE, getFileMaskDate(time));
		res = res.replace("<$BOOM_SERVER>", ServerEngine.getInstance().getServerProps().getHostname());
		return res;
	}

	public File getFile(Date time) {
		String filename = getFilename(time);
		// The name is resolved relative to the working directory.
		return new File(m_dir, filename);
	}

	/**
	 * Puts a backslash before each character found in charactersToQuote, so a"b becomes a\"b.
	 */
	public String quoteCharacters(String in, String charactersToQuote) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < in.length(); i++) {
			char ch = in.charAt(i);
			if (charactersToQuote.indexOf(ch) != -1) {
				sb.append('\\');
			}
			sb.append(ch);
		}
		return sb.toString();
	}
}
