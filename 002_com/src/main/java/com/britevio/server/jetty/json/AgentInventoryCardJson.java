/*
 * Flattens the elements under the inventory tree's "ID" child into one JSON object of string
 * properties.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.AgentInventoryCard;
import com.britevio.shared.utils.GroupTreeObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class AgentInventoryCardJson implements JsonSerializer<AgentInventoryCard>
{
	public JsonElement serialize(AgentInventoryCard src, Type typeOfSrc, JsonSerializationContext context)
	{
		JsonObject obj = new JsonObject();

		// Each element's name becomes a key and its object becomes the value through string
		// concatenation. A null object therefore yields "null", and a repeated name keeps the last
		// value.
		List<GroupTreeObject> list = src.getTree().getChild("ID","").getElements();
		for (GroupTreeObject gto : list)
		{
			String name = gto.getName();
			String value = "" + gto.getTreeObject().getObject();

			obj.addProperty(name, value);
		}

		return obj;
	}
}
