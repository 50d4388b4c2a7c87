/*
 * Gson serializer that writes a performance class field as an object holding only its name and
 * type, e.g. {"name": ..., "type": ...}; any other data of the field is left out.
 */
package com.britevio.server.jetty.json;

import com.britevio.sa.perf.DDFField;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * serializes a column of a performance class: its name and type
 */
public class DDFFieldJson implements JsonSerializer<DDFField> {

	@Override
	public JsonElement serialize(DDFField src, Type typeOfSrc, JsonSerializationContext context) {

		JsonObject obj = new JsonObject();
		obj.addProperty("name", src.getName());
		obj.addProperty("type", src.getType());

		return obj;
	}

}
