/*
 * Holds the state of one deployment: its id, target acid, init and expire times, type, numeric
 * state and file names. It converts that state to and from a Gson JsonObject whose keys are the
 * constants below. The six-argument constructor or initFromJson fills the fields, and getJson
 * writes them back out. Since both directions use the same keys, initFromJson reads exactly what
 * getJson produces.
 */
package com.britevio.shared;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one running deployment to an agent or node group (acid), as the server lists it in
 * JSON for the console and for the master server.
 */
public class DeploymentStatus {

	/**
	 * Both getJson and initFromJson use these keys, so renaming one changes the JSON format that
	 * both sides expect.
	 */
	public static final String ID = "id";
	public static final String ACID = "acid";
	public static final String INIT_TIME = "init_time";
	public static final String EXPIRE_TIME = "expire_time";
	public static final String TYPE = "type";
	public static final String STATE = "state";
	public static final String FILES = "files";

	private String m_id = null;
	private String m_acid = null;
	private long m_initTime = 0;
	private long m_expireTime = 0;
	private String m_type = "";
	private int m_state = 0;
	/**
	 * Starts as an empty list rather than null, so a status built by the six-argument constructor
	 * writes an empty FILES array.
	 */
	private List<String> m_fileNames = new ArrayList<String>();

	/**
	 * An empty status, to be filled by initFromJson.
	 */
	public DeploymentStatus() {
	}

	public DeploymentStatus(String id, String acid, long initTime, long expireTime, String type, int state) {
		m_id = id;
		m_acid = acid;
		m_initTime = initTime;
		m_expireTime = expireTime;
		m_type = type;
		m_state = state;
	}

	public String getID() {
		return m_id;
	}

	public String getAcid() {
		return m_acid;
	}

	public long getInitTime() {
		return m_initTime;
	}

	public long getExpireTime() {
		return m_expireTime;
	}

	public String getType() {
		return m_type;
	}

	public int getState() {
		return m_state;
	}

	/**
	 * Returns the held list itself, so changes the caller makes show up in later getJson output.
	 */
	public List<String> getFileNames() {
		return m_fileNames;
	}

	/**
	 * Keeps the given list itself; a null list would make the loop in getJson throw.
	 */
	public void setFileNames(List<String> fileNames) {
		m_fileNames = fileNames;
	}

	public JsonObject getJson() {
		JsonObject obj = new JsonObject();
		obj.addProperty(ID, m_id);
		obj.addProperty(ACID, m_acid);
		obj.addProperty(INIT_TIME, m_initTime);
		obj.addProperty(EXPIRE_TIME, m_expireTime);
		obj.addProperty(TYPE, m_type);
		obj.addProperty(STATE, m_state);
		JsonArray files = new JsonArray();
		for (String f : m_fileNames) {
			files.add(f);
		}
		obj.add(FILES, files);
		return obj;
	}

	/**
	 * Reads what getJson writes; a missing or malformed entry throws.
	 */
	public void initFromJson(JsonObject obj) {
		m_id = obj.get(ID).getAsString();
		m_acid = obj.get(ACID).getAsString();
		m_initTime = obj.get(INIT_TIME).getAsLong();
		m_expireTime = obj.get(EXPIRE_TIME).getAsLong();
		m_type = obj.get(TYPE).getAsString();
		m_state = obj.get(STATE).getAsInt();
		// Fills a fresh list and assigns it only after every entry has been read, so a malformed
		// file entry keeps the old file list even though the earlier fields have already been
		// overwritten.
		List<String> files = new ArrayList<String>();
		for (JsonElement el : obj.getAsJsonArray(FILES)) {
			files.add(el.getAsString());
		}
		m_fileNames = files;
	}
}
