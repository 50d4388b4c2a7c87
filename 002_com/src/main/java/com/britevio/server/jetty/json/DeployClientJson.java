/*
 * Converts a DeployClient into the JSON form of a DeploymentStatus, so the output layout is
 * whatever DeploymentStatus.getJson produces.
 */
package com.britevio.server.jetty.json;

import com.britevio.server.DeployClient;
import com.britevio.server.utils.DeployType;
import com.britevio.shared.DeploymentStatus;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;

public class DeployClientJson implements JsonSerializer<DeployClient> {
	
	public JsonElement serialize(DeployClient dc, Type typeOfSrc, JsonSerializationContext context)
	{
		
		final List<String> fileNames = new LinkedList<String>();
		
		// Undeploy jobs carry policy names rather than files, so the file names are derived:
		// monitor "cpu" becomes "cpu.mon.xml" and message policy "cpu" becomes "cpu.msg.xml".
		// Other jobs list their files' names without directories.
		if (DeployType.UNDEPLOY_POLICIES == dc.getType()){
			for(String monPolicy : dc.getMonitors()){
				fileNames.add(monPolicy + ".mon.xml");
			}
			for(String monPolicy : dc.getMessages()){
				fileNames.add(monPolicy + ".msg.xml");
			}			
		}else{
			for(File f : dc.getFiles()){
				fileNames.add(f.getName());
			}
		}
		
		final DeploymentStatus ds = new DeploymentStatus(dc.getID(), dc.getAgentCard().getAgentID(),
				dc.getInitTime(), dc.getExpireTime(), dc.getType().toString(),  dc.getState());
		ds.setFileNames(fileNames);
		return ds.getJson();
	}

}
