/*
 * Extends the agent card serialization with an "inventory" member that holds the agent's inventory
 * card as a JSON object.
 */
package com.britevio.server.jetty.json;

import com.britevio.server.AgentCard;
import com.britevio.shared.AgentInventoryCard;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;

public class AgentCardWithInventoryJson extends AgentCardJson {

    @Override
    public JsonElement serialize(final AgentCard ac, final Type typeOfSrc, final JsonSerializationContext context) {
        final JsonObject obj = (JsonObject) super.serialize(ac, typeOfSrc, context);

        final AgentInventoryCard aic = ac.getAgentInventoryCard();
        JsonElement je = null;

        // Null type and context are passed because AgentInventoryCardJson uses neither. Without an
        // inventory card, the member is written as JSON null.
        if (aic != null) {
            AgentInventoryCardJson gtojson = new AgentInventoryCardJson();
            //noinspection ConstantConditions
            je = gtojson.serialize(aic, null, null);
        }

        obj.add("inventory", je);
        return obj;
    }


}
