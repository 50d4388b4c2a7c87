/*
 * Builds the JSON form of a Policy with the same header keys as MsgPolicyJson, except that "type"
 * and "reset" take the place of "calltype". A "conditions" array follows with one ConditionJson
 * result per condition, in list order.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.Condition;
import com.britevio.shared.Conditions;
import com.britevio.shared.Policy;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.List;

public class PolicyJson implements JsonSerializer<Policy> {

    @Override
    public JsonElement serialize(Policy src, Type typeOfSrc, JsonSerializationContext context) {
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
        obj.addProperty("type", src.getType());
        obj.addProperty("monprog", src.getMonprog());
        obj.addProperty("reset", src.isReset());


        // Both getConditions() and its list must be non-null; a policy with no conditions gets an
        // empty array.
        Conditions conditions = src.getConditions();
        List<Condition> conditionList = conditions.getConditionList();
        JsonArray carr = new JsonArray();
        for (Condition c : conditionList) {
            // Each condition gets a new ConditionJson, which receives the type and context passed
            // in for the policy, not a type of its own.
            carr.add(new ConditionJson().serialize(c, typeOfSrc, context));
        }
        obj.add("conditions", carr);


        return obj;
    }

}
