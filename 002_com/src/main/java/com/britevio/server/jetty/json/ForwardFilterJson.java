/*
 * Writes a ForwardFilter's properties as string members of a JSON object.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.ext.ForwardFilter;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.Properties;

public class ForwardFilterJson implements JsonSerializer<ForwardFilter> {

	public JsonElement serialize(final ForwardFilter src, final Type typeOfSrc, final JsonSerializationContext context)
	{

		final JsonObject obj = new JsonObject();
		final Properties p = src.getProperties();
	    // Keys and values are cast to String, so a non-string entry throws ClassCastException.
	    // entrySet does not cover default properties, and the order of members is unspecified.
	    for (Map.Entry<Object, Object> en : p.entrySet()){
				obj.addProperty((String) en.getKey(), (String) en.getValue());
	    }
		return obj;
	}

}
