/*
 * Gson serializer that writes an Annotation's time, status and text as a JSON object.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.Annotation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AnnotationJson implements JsonSerializer<Annotation> {

	@Override
	public JsonElement serialize(Annotation src, Type typeOfSrc, JsonSerializationContext context) {

		JsonObject obj = new JsonObject();

		// A new formatter for each call avoids sharing SimpleDateFormat, which is not thread-safe.
		// The time is shown in the JVM's default time zone, and the output carries no zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		obj.addProperty("time", sdf.format(new Date(src.getTime())));
		obj.addProperty("type", src.getStatus());
		obj.addProperty("text", src.getText());

		return obj;
	}

}
