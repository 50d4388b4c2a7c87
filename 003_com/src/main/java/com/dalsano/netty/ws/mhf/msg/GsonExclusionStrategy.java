package com.dalsano.netty.ws.mhf.msg;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

import java.util.HashSet;
import java.util.Set;

/**
 * Gson exclusion strategy to exclude base message class fields from serialization.
 */
public class GsonExclusionStrategy implements ExclusionStrategy {

    Set<String> baseMessageFieldsToExclude = new HashSet<>();

    public GsonExclusionStrategy () {
        // exclude the message base class properties from the message serialization
        baseMessageFieldsToExclude.add("messageTypeId");
        baseMessageFieldsToExclude.add("source");
        baseMessageFieldsToExclude.add("target");
        baseMessageFieldsToExclude.add("operationId");
        baseMessageFieldsToExclude.add("bytesPayload");
    }

    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        return  baseMessageFieldsToExclude.contains(fieldAttributes.getName());
    }

    @Override
    public boolean shouldSkipClass(Class<?> aClass) {
        return false;
    }
}
