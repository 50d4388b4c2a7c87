/*
 * Gson serializer that turns an Action into a flat JSON object, copying its fields under short
 * keys.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.Action;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class ActionJson implements JsonSerializer<Action> {

	@Override
	public JsonElement serialize(Action src, Type typeOfSrc, JsonSerializationContext context) {

		// Keys differ from the field names: the server action goes under "srv", the timeout under
		// "timeout_sec" and the optional parameters under "opts". A null value is written as JSON
		// null.
		JsonObject obj = new JsonObject();
		obj.addProperty("id", src.m_ID);
		obj.addProperty("call", src.m_call);
		obj.addProperty("calltype", src.m_calltype);
		obj.addProperty("srv", src.m_serverAction);
		obj.addProperty("timeout_sec", src.m_timeoutSeconds);
		obj.addProperty("opts", src.m_optional_parameters);
		obj.addProperty("descr", src.m_description);
		obj.addProperty("help", src.m_help);

		return obj;
	}

}
