/*
 * Writes the compact JSON form of an SEventFwd as a flat object of identity, timing, placement and
 * deduplication fields. SEventFwdJson starts from this object and adds its detail fields, so any
 * key added here also appears in the full form.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.SEventFwd;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class SEventShortJson implements JsonSerializer<SEventFwd>  {

	@Override
	public JsonElement serialize(SEventFwd src, Type typeOfSrc, JsonSerializationContext context) {
		JsonObject obj = new JsonObject();

		obj.addProperty("id", src.getID());
		// Severity goes out in its integer form, not as a label.
		obj.addProperty("severity", src.getSeverityInt());
		obj.addProperty("duplicates", src.getDuplicates());
		obj.addProperty("time", src.getTime());
		obj.addProperty("host", src.getNode());
		obj.addProperty("application", src.getApplication());
		obj.addProperty("group", src.getGroup());
		obj.addProperty("object", src.getObject());
		obj.addProperty("text", src.getText());
		obj.addProperty("agent", src.getAgentNode());
		obj.addProperty("stime", src.getSTime());
		obj.addProperty("agentid", src.getT1());
        obj.addProperty("typea", src.getTypeA());
        obj.addProperty("typek", src.getTypeK());
        obj.addProperty("dd", src.getDeduplication());
        obj.addProperty("ddko", src.getDeDuplicationKeyOnly());
        obj.addProperty("state", src.getState());


		return obj;
	}

}
