/*
 * Prunes inventory files under srv/inventory on each run. For each agent known to the agent
 * repository it collects files whose names contain the agent ID, sorts their version suffixes with
 * VersionComparator, and deletes files for every version from position Number onward. It then
 * deletes every file whose first 36 characters parse as a UUID that is not a known agent. The
 * agent ID list and the static deletion counter accumulate during a run and are reset only in
 * onStopRun, so each run must end with onStopRun before the next starts.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.britevio.shared.jobs.Group;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;
import com.britevio.shared.utils.VersionComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class InventoryCleanUpJob extends ServerJob {

	public static final String NUMBER_OF_FILES = "NUMBER-OF-FILES";
	public static final String NUMBER = "Number";
	/**
	 * Static, so the count is shared by all instances; onStopRun sets it back to 0 after each run.
	 */
	public static int deletedFileCount = 0;
	public StringBuffer lastResult = new StringBuffer();

	/**
	 * Kept as text and parsed on every run in onGetData.
	 */
	private String numOfFiles = "";

	/**
	 * Filled by onGetData and emptied by onStopRun.
	 */
	protected ArrayList<String> m_agentIDs = new ArrayList<String>();

	public void setJobConfig(JobConfig config) throws InvalidConfig {
		super.setJobConfig(config);
		try {
			// Re-reads Number under the new configuration; any failure is rewrapped as
			// InvalidConfig with the original message.
			initVariables();
		} catch (Exception e) {
			throw new InvalidConfig(e.getMessage());
		}
	}

	public InventoryCleanUpJob(JobConfig config) throws Exception {
		super(config);
	}

	@Override
	public boolean onStartRun() {
		lastResult = new StringBuffer();
		return super.onStartRun();
	}

	@Override
	public boolean onStopRun() {
		m_agentIDs.clear();
		deletedFileCount = 0;
		RTLogger.print(1, ("Job finished: Inventory Clean Up " + "\n"));
		return super.onStopRun();
	}

	@Override
	public boolean onGetData() {
		// Appends to the list, so IDs from a previous run remain unless onStopRun cleared them.
		m_agentIDs.addAll(ServerEngine.getInstance().getAgentRepository().getAgentCards().keySet());

		String inventoryPath = ("srv/" + "inventory");
		File inventoryFolder = new File(inventoryPath);
		File[] listOfinventoryFiles = inventoryFolder.listFiles();
		ArrayList<File> inventoryFileNames = new ArrayList<File>();
		// listFiles() returns null when the folder does not exist
		if (listOfinventoryFiles == null || listOfinventoryFiles.length == 0) {
			lastResult.append("No file is present for deletion");
			// Returns before the base onGetData is called.
			return false;
		}

		for (String agentId : m_agentIDs) {

			// Matches by substring, so a file counts for an agent if the ID appears anywhere in
			// its name.
			inventoryFileNames = extractAgentRelatedFileName(listOfinventoryFiles, agentId);
			if (!inventoryFileNames.isEmpty()) {

				ArrayList<String> versions = new ArrayList<String>();
				for (File file : inventoryFileNames) {
					String v = versionOf(file);
					if (v != null) {
						versions.add(v);
					}
				}

				Collections.sort(versions, new VersionComparator());

				// With Number "2" and five versions, the versions at positions 2, 3 and 4 of the
				// sorted list are deleted, three files in all.
				for (int i = Integer.parseInt(numOfFiles); i < versions.size(); i++) {
					// With a version given, deleteFile removes only the first file whose version
					// part equals it.
					deleteFile(inventoryFileNames, agentId, versions.get(i), lastResult);
				}
			}
		}

		// Reuses the list to collect orphan files, those whose UUID prefix belongs to no current
		// agent.
		inventoryFileNames.clear();
		for (File file : listOfinventoryFiles) {
			try {
				// Names shorter than 36 characters throw here, and a prefix that is not a UUID
				// makes fromString throw; either way the catch skips the file.
				String id = file.getName().substring(0, 36);
				UUID.fromString(id);
				if (!m_agentIDs.contains(id)) {
					inventoryFileNames.add(file);
				}
			} catch (Throwable e) {
			}
		}

		// A null version makes deleteFile remove every file in the list.
		deleteFile(inventoryFileNames, null, null, lastResult);
		lastResult.append("The number of file deleted : " + deletedFileCount);
		return super.onGetData();
	}

	public void deleteFile(ArrayList<File> listOfinventoryFiles, String id, String version, StringBuffer lastResult) {
		if (null != listOfinventoryFiles) {
			for (File file : listOfinventoryFiles) {

				// When a version is given, the loop returns after the first match even if that
				// delete failed.
				if (null == version || version.equals(versionOf(file))) {
					if (!file.delete()) {
						lastResult.append(" Delete operation is failed for file :" + file.getName());
					} else {
						deletedFileCount++;
					}
					if (null != version) {
						return;
					}
				}

			}

		}
	}

	// Names are read as a 36 character agent UUID, one separator character, then the version.
	// For example, "<uuid>_2.1" yields "2.1". Names of 36 characters or fewer have no version (null).
	private static String versionOf(File file) {
		String name = file.getName();
		return name.length() > 36 ? name.substring(37) : null;
	}

	private ArrayList<File> extractAgentRelatedFileName(File[] listOfinventoryFiles, String agentId) {
		ArrayList<File> inventoryFileNames = new ArrayList<File>();
		for (int i = 0; i < listOfinventoryFiles.length; i++) {
			if (listOfinventoryFiles[i].isFile()) {
				String filename = listOfinventoryFiles[i].getName();

				if (filename.contains(agentId)) {
					inventoryFileNames.add(listOfinventoryFiles[i]);
				}
			}
		}
		return inventoryFileNames;
	}

	public String getLastRunResult() {
		return lastResult.toString();
	}

	/**
	 * Returns false after loading Number.
	 */
	public boolean onInit() throws Exception {
		initVariables();
		return false;
	}

	private void initVariables() throws Exception {
		JobConfig jc = super.getJobConfig();
		lastResult = new StringBuffer();
		Group specificJobConfig = jc.getConfig().getGroup(NUMBER_OF_FILES);
		TextAttribute num = (TextAttribute) specificJobConfig.getAttribute(NUMBER);

		if (num == null) {
			throw new InvalidConfig(NUMBER + " is null");
		}
		numOfFiles = num.getValue();
	}

}
