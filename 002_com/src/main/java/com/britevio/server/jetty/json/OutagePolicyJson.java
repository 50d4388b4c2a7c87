/*
 * Writes an OutagePolicy as a JSON object with upper-case keys. Numbers and flags become strings,
 * action codes become labels through ServerPolicyTemplate, and the first start of the time
 * interval becomes formatted text. Filters are passed to the Gson context, so whatever adapter is
 * registered for their type shapes that part.
 */
package com.britevio.server.jetty.json;

import com.britevio.shared.ext.OutagePolicy;
import com.britevio.shared.ext.ServerPolicyTemplate;
import com.britevio.shared.ext.TimeMask;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OutagePolicyJson  implements JsonSerializer<OutagePolicy>  {

    @Override
    public JsonElement serialize(OutagePolicy sp, Type typeOfSrc, JsonSerializationContext context) {
        // A new formatter on each call means no SimpleDateFormat state is shared between calls;
        // times use the JVM's default time zone with a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        JsonObject pr = new JsonObject();
        pr.addProperty("ID", sp.getID());
        pr.addProperty("NAME", sp.getName());
        pr.addProperty("EXPECTED_DURATION", "" + sp.getExpectedDuration());
        pr.addProperty("ENT", "" + sp.getIsEnableTime());
        pr.addProperty("IET", "" + sp.getIsEndTime());
        pr.addProperty("ACTION", ServerPolicyTemplate.getActionLabel(sp.getAction()));
        pr.addProperty("POSTACTION", ServerPolicyTemplate.getActionLabel(sp.getPostAction()));
        pr.addProperty("DESCRIPTION", sp.getDescription());
        pr.addProperty("ENABLED", "" + sp.isEnabled());
        pr.addProperty("ENABLEDBY", sp.getEnabledBy());
        pr.addProperty("OWNER", sp.getOwner());
        pr.addProperty("DISABLEDDBY",sp.getDisabledBy());
        if (sp.getTimeInterval() != null) {
            pr.addProperty("TI_FT", sdf.format(new Date(sp.getTimeInterval().getFirstStart())));
            pr.addProperty("TI_INTERVAL", "" + sp.getTimeInterval().getInterval()); 
            TimeMask timeMask = sp.getTimeInterval().getTimeMask();
            // The mask is written only when it has more than ten characters; a shorter or missing
            // mask leaves TI_MASK out.
            if (timeMask != null && timeMask.getMask() != null && timeMask.getMask().length() > 10) {
                pr.addProperty("TI_MASK", "" + timeMask.getMask());
            }
        }

        pr.add("FILTERS", context.serialize(sp.getFilters()));
        return pr;
    }

 }
