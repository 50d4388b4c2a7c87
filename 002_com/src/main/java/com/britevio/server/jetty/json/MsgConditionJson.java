/*
 * Flattens one MsgCondition into a single flat Gson object, mapping each getter to a short
 * lowercase key such as "adviceid" or "sethost". No nesting is produced, and MsgPolicyJson calls
 * this once for each condition of a policy.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.MsgCondition;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class MsgConditionJson implements JsonSerializer<MsgCondition>  {


    @Override
    public JsonElement serialize(MsgCondition src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();

        // Gson's addProperty writes JsonNull for a null String or boxed value, so absent getter
        // results still appear as keys with null.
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
        obj.addProperty("object", src.getObjectFilter());
        obj.addProperty("setapplication", src.getSetApplication());
        obj.addProperty("setgroup", src.getSetGroup());
        obj.addProperty("setobject", src.getSetObject());
        obj.addProperty("sethost", src.getSetNode());
        obj.addProperty("setseverity", src.getSetSeverity());



        obj.addProperty("ctype", src.getActionType());
        obj.addProperty("opaction", src.getOpAction());
        obj.addProperty("aaaction", src.getAutoAction());
        obj.addProperty("aaactionnode", src.getAutoAction_Node());
        obj.addProperty("aaactionondupl", src.getAutoActionOnDuplicate());
        obj.addProperty("aaactiontimeout", src.getAutoActionTimeout());
        obj.addProperty("settext", src.getSetText());



        // Custom attributes are numbered by list position starting at zero, so ["x", "", "z"]
        // yields ca0 and ca2 with no ca1; the list itself must not be null.
        List<String> cas = src.getCustomAttributes();
        for (int i=0; i<cas.size(); i++) {
            if (cas.get(i) != null && cas.get(i).length() > 0) {
                obj.addProperty("ca"+i, cas.get(i));
            }
        }

        return obj;
    }

}
