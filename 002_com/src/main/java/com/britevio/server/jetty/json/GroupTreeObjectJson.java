/*
 * Turns a GroupTreeObject tree into nested Gson JSON objects. Each node gets its name and type,
 * then optional fields from its attached tree object, a link when it is a GroupTreeObjectLast, an
 * attributes array, and an elements array built by calling serialize on each child. Empty strings
 * and empty maps are left out rather than written as empty values.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.Action;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;
import com.britevio.shared.utils.ITreeObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;

public class GroupTreeObjectJson implements JsonSerializer<GroupTreeObject>  {

    @Override
    public JsonElement serialize(GroupTreeObject src, Type typeOfSrc, JsonSerializationContext context) { 
        JsonObject obj = new JsonObject();
        // Any Throwable raised while building is printed, and the object filled up to that point
        // is returned, so the caller never sees the failure.
        try {
            

            obj.addProperty("name", src.getName());
            obj.addProperty("type", src.getType());

            if (src.getTreeObject() != null) {
                ITreeObject ito = src.getTreeObject();
                if (ito.getOID() != null && ito.getOID().length() > 0) {
                    obj.addProperty("oid", ito.getOID());
                }


                if (ito.getObject() != null) {
                    // Only a non-empty String goes out as "obj" and an Action as a nested "act"
                    // object; any other payload type is dropped with no field written.
                    if (ito.getObject() instanceof String) {
                        String val = (String) ito.getObject();
                        if (val.length() > 0) {
                            obj.addProperty("obj", val.toString());
                        }
                    } else if (ito.getObject() instanceof Action) {
                        Action a = (Action) ito.getObject();
                        // ActionJson is called directly with null type and context, so the Action
                        // bypasses whatever adapters the Gson context holds.
                        JsonElement acrJ = new ActionJson().serialize(a, null, null);
                        obj.add("act", acrJ);
                    }
                }
            }


            if (src instanceof GroupTreeObjectLast) {
                GroupTreeObjectLast gtol = (GroupTreeObjectLast) src;
                if (gtol.getLinkedPath() != null && gtol.getLinkedPath().length() > 0) {
                    obj.addProperty("link", gtol.getLinkedPath());
                }
            }

            Map<String, String> attributes = src.getAttributes();
            if (attributes != null && attributes.size() > 0) {
                JsonArray attrArr = new JsonArray();

                // Each entry becomes its own one-key object, so {a=1, b=2} is written as
                // [{"a":"1"},{"b":"2"}] in the map's iteration order.
                Iterator<Map.Entry<String, String>> it = attributes.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, String> en = it.next();
                    JsonObject atJ = new JsonObject();
                    atJ.addProperty(en.getKey(), en.getValue());
                    attrArr.add(atJ);
                }

                obj.add("attributes", attrArr);
            }


            if (src.hasElements()) {
                JsonArray chiildren = new JsonArray();

                for (GroupTreeObject gto : src.getElements()) {
                    // Recursion calls this method directly, passing the shared context but no
                    // type.
                    JsonElement child = serialize(gto, null, context);

                    if (child != null) {
                        chiildren.add(child);
                    }
                }
                obj.add("elements", chiildren);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return obj;
    }
}
