/*
 * A Gson type adapter that wraps each TAbstractElement in a JSON object with two strings:
 * objectClass, the runtime class name, and objectJson, the element serialized by a plain Gson
 * instance. Reading reverses this. It loads the named class without initializing it, accepts it
 * only if it is a TAbstractElement subtype, then parses the inner string into that class. A null
 * element is written as two empty strings and reads back as null.
 */
package com.dalsano.netty.service.tl;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TAbstractElementTypeAdapter  extends TypeAdapter<TAbstractElement> {

	private static final Logger LOGGER = LoggerFactory.getLogger(TAbstractElementTypeAdapter.class);

	
	protected Gson gson; 
	
	public TAbstractElementTypeAdapter() {
		super();
		gson = new Gson();
    }
	
	
	@Override
	public void write(JsonWriter writer, TAbstractElement obj)
	throws IOException
	{
	    writer.beginObject();
	    writer.name("objectClass");
	    if(obj != null){
	       writer.value(obj.getClass().getName());
	    }else{
	       writer.value("");
	    }
	        
	    writer.name("objectJson");
	    if(obj != null){
	       // Passing the runtime class rather than the declared type puts the subclass fields into
	       // the inner JSON.
	       writer.value(gson.toJson(obj, obj.getClass()));
	    }else{
	       writer.value("");
	    }
	    writer.endObject();
	   
	    
	}

	@Override
	public TAbstractElement read(JsonReader reader) throws IOException {
		 
	    TAbstractElement obj = null;
	        
	    reader.beginObject();
	    String fieldName = null;
	    Class clazz = null;
	    // Fields are handled in the order they arrive, so objectClass must come before objectJson.
	    // In the other order clazz is still null when the JSON arrives, and the result is null:
	    // {"objectJson":"{}","objectClass":"X"} reads as null.
	    while (reader.hasNext()) {
	        JsonToken token = reader.peek();
	        
	        if (token.equals(JsonToken.NAME)) {
	            // read the property name
	            fieldName = reader.nextName();
	        }
	                        
	        if ("objectClass".equals(fieldName)) {
	            String className = reader.nextString();
	            // An empty name, an unknown class, or a class that is not a TAbstractElement
	            // leaves clazz null. The last two are logged as warnings, and the read then
	            // returns null.
	            if(className != null && !className.isEmpty()){
	            	try {
						// load without initializing; only element types may be instantiated
						Class<?> loaded = Class.forName(className, false, TAbstractElementTypeAdapter.class.getClassLoader());
						if (TAbstractElement.class.isAssignableFrom(loaded)) {
							clazz = loaded;
						} else {
							LOGGER.warn("Class {} is not a TAbstractElement", className);
						}
					} catch (ClassNotFoundException e) {
						LOGGER.warn("Class not found exception", e);
					}
	            }
	            
	            continue;
	        }
	        
	        if ("objectJson".equals(fieldName)) {
	            String json = reader.nextString();
	            if(json != null && !json.isEmpty() && clazz != null){
	            	 obj = (TAbstractElement) gson.fromJson(json, clazz);
	            }
	           
	            continue;
	        }
	        	
	                       
	        // Any other field's value is skipped so that reading can go on to the end of the
	        // object.
	        reader.skipValue();
	    }
	    reader.endObject();
	       
	    return obj;
	}
	

}
