/*
 * Produces the full JSON view of a forwarded event by taking the short form from SEventShortJson
 * and adding detail fields. It also pulls data held outside the event from the ServerEngine
 * singleton: help text from its policy repository and annotations from its events router, so the
 * engine must be set up before this runs. Custom attributes are filtered against the keys of the
 * static customAttributeNames map and written as an array of one-key objects.
 */
package com.britevio.server.jetty.json;

import com.britevio.server.ServerEngine;
import com.britevio.shared.Annotation;
import com.britevio.shared.SEventFwd;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SEventFwdJson extends SEventShortJson {


    // mapping of CA names
    public static Map<String, Object> customAttributeNames = new HashMap<String, Object>();
    static  {
        // Only the keys matter: the values stay null and the map acts as the set of allowed names
        // CA1 to CA15. Being public and static, it is shared by every instance and can be changed
        // from outside.
        customAttributeNames.put("CA1", null);
        customAttributeNames.put("CA2", null);
        customAttributeNames.put("CA3", null);
        customAttributeNames.put("CA4", null);
        customAttributeNames.put("CA5", null);
        customAttributeNames.put("CA6", null);
        customAttributeNames.put("CA7", null);
        customAttributeNames.put("CA8", null);
        customAttributeNames.put("CA9", null);
        customAttributeNames.put("CA10", null);
        customAttributeNames.put("CA11", null);
        customAttributeNames.put("CA12", null);
        customAttributeNames.put("CA13", null);
        customAttributeNames.put("CA14", null);
        customAttributeNames.put("CA15", null);
    }


    @Override
    public JsonElement serialize(SEventFwd src, Type typeOfSrc, JsonSerializationContext context) {
        // The base class builds the object, and the cast holds because SEventShortJson always
        // returns a JsonObject.
        JsonObject obj = (JsonObject) super.serialize(src, typeOfSrc, context);

        obj.addProperty("tfa", src.getTFA());
        obj.addProperty("vfa", src.getVFA());
        obj.addProperty("monitor", src.getMonitor());
        obj.addProperty("value", src.getValue());
        obj.addProperty("ftime", src.getFirstTime());
        obj.addProperty("policysource", src.getSource());
        obj.addProperty("owner", src.getT5());
        obj.addProperty("key", src.getKeyConfigured());
        obj.addProperty("closemask", src.getCloseMask());
        obj.addProperty("oaction", src.getOpAction());
        obj.addProperty("aaction", src.getAutoAction());
        obj.addProperty("aactionnode", src.getAutoActionNode());
        obj.addProperty("aactionflag", src.getAutoActionFlag());
        obj.addProperty("adviceid", src.getInstructionID());
        // Help text is looked up by instruction ID, and an unknown ID yields an empty advice
        // string rather than null.
        String helpText = ServerEngine.getInstance().getPolicyRepository().getHelps().get(src.getInstructionID());
        obj.addProperty("advice", (helpText == null ? "" : helpText));
        obj.addProperty("instruction_url", src.getT3());

        List<String> annot = ServerEngine.getInstance().getEventsRouter().getAnnotations(src.getID());
        boolean isAnnotation = true;

        // The flag is true with one or more annotations. No annotations leaves it false.
        if (annot.size() > 0) {
            isAnnotation = true;
        } else {
            isAnnotation = false;
        }

        obj.addProperty("annoflag", isAnnotation);

        JsonArray annotArr = new JsonArray(); 
        for (String anno : annot) {
            // Each stored annotation string is parsed back into time, status and text, and the
            // status is written under the key "flag".
            Annotation an = Annotation.parseString(anno);
            JsonObject anJs = new JsonObject();
            anJs.addProperty("time", an.getTime());
            anJs.addProperty("flag", an.getStatus());
            anJs.addProperty("text", an.getText());
            annotArr.add(anJs);
        }

        obj.add("annotations", annotArr);


        JsonArray caArr = new JsonArray(); 
        Iterator<Map.Entry<String, String>> it = src.m_CustomAttributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> en = it.next();
            // Keys must match exactly, so an event key "ca1" is skipped while "CA1" is written as
            // {"ca1": value}; null or empty values are dropped.
            if (customAttributeNames.containsKey(en.getKey()) && en.getKey() != null && en.getValue() != null && en.getValue().length() > 0) {
                JsonObject ca = new JsonObject();
                ca.addProperty(en.getKey().toLowerCase(), en.getValue());
                caArr.add(ca);
            }
        }

        obj.add("cas", caArr);

        return obj;
    }

}
