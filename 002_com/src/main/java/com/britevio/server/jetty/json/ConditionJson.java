/*
 * Gson serializer that copies a Condition's settings one by one into a flat JSON object, and adds
 * its custom attributes as numbered keys.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.Condition;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class ConditionJson implements JsonSerializer<Condition> {

    @Override
    public JsonElement serialize(final Condition src, final Type typeOfSrc, final JsonSerializationContext context) {

        final JsonObject obj = new JsonObject();

        // Several keys differ from the getters that feed them: "name" holds the description,
        // "advice" the help text, "av" and "kpi" the A and K type values, "sethost" the node set
        // by the condition, and "ctype" the action type. The other keys mostly follow their getter
        // names. Null string values are written as JSON null.
        obj.addProperty("id", src.getConditionId());
        obj.addProperty("name", src.getDescription());
        obj.addProperty("advice", src.getHelptext());
        obj.addProperty("adviceid", src.getHelptextId());
        obj.addProperty("instruction", src.getInstructionAction());
        obj.addProperty("av", src.getTypeA());
        obj.addProperty("kpi", src.getTypeK());
        obj.addProperty("dedupl", src.isDedupl());
        obj.addProperty("dedupl_keyonly", src.isDeduplKeyOnly());
        obj.addProperty("insertasclosed", src.getInsertClosed());
        obj.addProperty("key", src.getKey());
        obj.addProperty("closemask", src.getCloseMask());
        obj.addProperty("threshold", src.getThreshold());
        obj.addProperty("reset", src.getReset());
        obj.addProperty("object", src.getObjectFilter());
        obj.addProperty("ignorereset", src.isIgnoreReset());
        obj.addProperty("setapplication", src.getSetApplication());
        obj.addProperty("setgroup", src.getSetGroup());
        obj.addProperty("setobject", src.getSetObject());
        obj.addProperty("sethost", src.getSetNode());
        obj.addProperty("silentcount", src.getSilenceCount());
        obj.addProperty("setseverity", src.getSetSeverity());
        obj.addProperty("ctype", src.getActionType());
        obj.addProperty("opaction", src.getOpAction());
        obj.addProperty("aaaction", src.getAutoAction());
        obj.addProperty("aaactionnode", src.getAutoAction_Node());
        obj.addProperty("aaactionondupl", src.getAutoActionOnDuplicate());
        obj.addProperty("aaactiontimeout", src.getAutoActionTimeout());
        obj.addProperty("settext", src.getSetText());
        // Custom attributes are numbered from zero in list order, so ["x", "y"] gives ca0 "x" and
        // ca1 "y". An empty list adds no keys, and the list must not be null.
        final List<String> cas = src.getCustomAttributes();
        for (int i = 0; i < cas.size(); i++) {
            obj.addProperty("ca"+i, cas.get(i));
        }

        return obj;
    }

}
