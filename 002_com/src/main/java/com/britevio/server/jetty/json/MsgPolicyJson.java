/*
 * Builds the JSON form of a MsgPolicy: its header settings as flat properties, then a "conditions"
 * array holding one MsgConditionJson object per condition, in list order.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.MsgCondition;
import com.britevio.shared.MsgConditions;
import com.britevio.shared.MsgPolicy;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class MsgPolicyJson implements JsonSerializer<MsgPolicy> {

    @Override
    public JsonElement serialize(MsgPolicy src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("name", src.getName());
        obj.addProperty("pluginname", src.getSpiName());
        obj.addProperty("version", src.getVersion());
        obj.addProperty("syntax", src.getSyntax());
        obj.addProperty("description", src.getDescription());
        obj.addProperty("enableif", src.getEnabledIfCond());
        obj.addProperty("disableschedule", src.getDeactivationTimes());
        obj.addProperty("setapplication", src.getSetApplication());
        obj.addProperty("setgroup", src.getSetGroup());
        obj.addProperty("key", src.getKey());
        obj.addProperty("closemask", src.getCloseMask());
        obj.addProperty("interval", src.getIntervalStr());
        obj.addProperty("calltype", src.getCallType());
        obj.addProperty("monprog", src.getMonprog());

        // The policy must carry a conditions holder with a non-null list; an empty list still
        // writes an empty "conditions" array.
        MsgConditions conditions = src.getConditions();
        List<MsgCondition> conditionList = conditions.getConditionList();
        JsonArray carr = new JsonArray();
        for (MsgCondition c : conditionList) {
            // A new MsgConditionJson is made per condition and handed the policy's type and
            // context unchanged; that serializer reads neither of them.
            carr.add(new MsgConditionJson().serialize(c, typeOfSrc, context));
        }
        obj.add("conditions", carr);

        return obj;
    }

}
