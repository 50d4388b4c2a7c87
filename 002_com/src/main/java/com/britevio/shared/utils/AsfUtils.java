package com.britevio.shared.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Agent specific files (.asf) hold a JSON array of objects, each meant for the agent named in its
 * "agentID" field; "*", an empty or a missing agentID means every agent.
 */
public class AsfUtils {

	private static final String AGENT_ID = "agentID";
	private static final String ANY_AGENT = "*";

	/**
	 * Returns the JSON array of the entries of f meant for agentID, or null if f does not hold a
	 * JSON array of objects.
	 */
	public static String getAgentSpecificJson(File f, String agentID) throws IOException {
		JsonArray result = new JsonArray();
		try (FileReader fr = new FileReader(f)) {
			JsonElement root = JsonParser.parseReader(fr);
			if (!root.isJsonArray()) {
				return null;
			}
			for (JsonElement el : root.getAsJsonArray()) {
				JsonObject obj = el.getAsJsonObject();
				JsonElement id = obj.get(AGENT_ID);
				String entryAgentID = id == null || id.isJsonNull() ? "" : id.getAsString();
				if (entryAgentID.isEmpty() || ANY_AGENT.equals(entryAgentID) || entryAgentID.equals(agentID)) {
					result.add(obj);
				}
			}
		} catch (JsonParseException | IllegalStateException e) {
			return null;
		}
		return result.toString();
	}

	/**
	 * Digest (as FileSyncUtils.getDigest gives it) of the file as deployed to agentID, or null if
	 * f is not agent specific.
	 */
	public static String getDigest(File f, String agentID) throws Exception {
		String data = getAgentSpecificJson(f, agentID);
		if (data == null) {
			return null;
		}
		return FileSyncUtils.getDigest(f.getName(), data);
	}
}
