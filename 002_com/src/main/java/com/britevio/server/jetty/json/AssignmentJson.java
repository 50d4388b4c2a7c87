/*
 * Serializes an Assignment's ID, name and type, and turns its lock code into an action word.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.Assignment;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AssignmentJson implements JsonSerializer<Assignment> {

	public JsonElement serialize(Assignment src, Type typeOfSrc, JsonSerializationContext context)
	{

		JsonObject obj = new JsonObject();
		obj.addProperty("id",  src.getOID());
		obj.addProperty("name",  src.getName());
		obj.addProperty("type", src.getType());

		// Lock codes map as 1 to new, 2 to redeploy, 3 to undeploy and 4 to delete. Any other code
		// gives an empty action string.
		String state = "";
		switch(src.getLock()){
		case 4: state = "delete"; break;
		case 1: state = "new"; break;
		case 3: state = "undeploy"; break;
		case 2: state = "redeploy"; break;
		}

		obj.addProperty("action", state);
		return obj;
	}

}
