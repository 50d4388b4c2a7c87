/*
 * Serializes a PatternB as its pattern text alone, a bare JSON string rather than an object, so
 * readers get the value without unwrapping a field.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.PatternB;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class PatternBJson implements JsonSerializer<PatternB> {
    
    
    @Override
    public JsonElement serialize(PatternB src, Type typeOfSrc, JsonSerializationContext context) {
        // A patternB object is serialized into a string
        return new JsonPrimitive(src.getOvPattern());
    }

}
