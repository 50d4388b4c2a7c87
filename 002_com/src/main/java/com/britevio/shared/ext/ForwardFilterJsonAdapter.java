/*
 * Gson adapter that writes a forward filter as a flat JSON object of its string properties and
 * reads it back. write emits each property as a name/string pair. read gathers the pairs into
 * Properties and hands them to ForwardFilter.getInstance, which builds the matching filter; a
 * runtime failure there is logged as a warning and gives null.
 */
package com.britevio.shared.ext;

import com.britevio.log.LoggerMain;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;

/**
 * Writes a forward filter as the object of its properties and reads it back through
 * ForwardFilter.getInstance, which picks the filter class from the ATTRIBUTE.
 */
public class ForwardFilterJsonAdapter extends TypeAdapter<ForwardFilter> {

	private static final Logger logger = LoggerMain.getLogger(ForwardFilterJsonAdapter.class);

	@Override
	public void write(JsonWriter jsonWriter, ForwardFilter filter) throws IOException {
		if(filter == null) {
			jsonWriter.nullValue();
			return;
		}
		jsonWriter.beginObject();
		for(Map.Entry<Object,Object> en : filter.getProperties().entrySet()) {
			// Keys and values are cast to String, so the filter's properties must hold only
			// strings.
			jsonWriter.name((String)en.getKey());
			jsonWriter.value((String)en.getValue());
		}
		jsonWriter.endObject();
	}

	@Override
	public ForwardFilter read(JsonReader in) throws IOException {
		if(in.peek() == JsonToken.NULL) {
			in.nextNull();
			return null;
		}
		Properties p = new Properties();
		in.beginObject();
		while (in.hasNext()) {
			String name = in.nextName();
			// A JSON null member is left out, so getInstance sees that key as absent.
			if(in.peek() == JsonToken.NULL) {
				in.nextNull();
			} else {
				p.setProperty(name, in.nextString());
			}
		}
		in.endObject();
		try {
			return ForwardFilter.getInstance(p);
		} catch (RuntimeException e) {
			logger.warn("ForwardFilter deserialization error", e);
			return null;
		}
	}
}
