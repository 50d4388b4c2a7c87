/*
 * Gson serializer that flattens an AgentCard into one JSON object for clients. It combines values
 * read from the card with per-agent message counts and highest severities taken from the Cube
 * status summary. Last, "@map:" lines in the card's description add string properties or replace
 * existing ones.
 */
package com.britevio.server.jetty.json;

import com.britevio.server.AgentCard;
import com.britevio.server.cube.AgentCardStatusSummary;
import com.britevio.server.cube.Cube;
import com.britevio.shared.BM;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class AgentCardJson implements JsonSerializer<AgentCard>  {


	private static final String MAP = "@map:" ;

	@Override
	public JsonElement serialize(AgentCard ac, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty("id",  ac.getAgentID());

        obj.addProperty("host", ac.getAgentHost() == null ? "" : ac.getAgentHost() );
        obj.addProperty("ip", ac.getAgentIP() == null ? "" : ac.getAgentIP() );
        // Modes 0, 1 and 8 count as online, and any other mode gives false.
        final boolean isOnline = ac.getMode() == 0 ||
								ac.getMode() == 1 ||
								ac.getMode() == 8 ;
		obj.addProperty("online", isOnline );

		// All counts and severities stay 0 when the Cube has no summary for this agent.
		int maxAV = 0, maxKPI = 0, maxOther = 0, numAV = 0, numKPI = 0, numOther = 0;
		AgentCardStatusSummary acs = Cube.getInstance().getAgentCardStatusSummary(ac.getAgentID());
		if(acs != null){
			maxAV = acs.getMaximumAV();
			maxKPI = acs.getMaximumKPI();
			maxOther = acs.getMaximumOther();

			numAV = acs.getNumberOfMessagesAV();
			numKPI = acs.getNumberOfMessagesKPI();
			numOther = acs.getNumberOfMessagesOther();
		}

		String label = ac.getLabel();

		// Only an empty label falls back to the host name; a null label stays null.
		if("".equals(label)) label = ac.getAgentHost();

        // Totals add up the counts but take the highest severity: counts 2, 3 and 0 give ind_total
        // 5, and severities 4, 2 and 1 give sev_total 4.
        int numtotal = numAV + numKPI + numOther;
	    int maxtotal = Math.max(Math.max(maxAV, maxKPI), maxOther);
		obj.addProperty("ind_total", numtotal);
		obj.addProperty("ind_av", numAV);
		obj.addProperty("ind_kpi", numKPI);
		obj.addProperty("ind_other", numOther);

		obj.addProperty("sev_total", maxtotal);
		obj.addProperty("sev_av", maxAV);
		obj.addProperty("sev_kpi", maxKPI);
		obj.addProperty("sev_other", maxOther);

		obj.addProperty("descr", ac.getDescription());
        obj.addProperty("label", label);

        obj.addProperty("port", ac.getAgentPort());
        String osName = "Unknown";
        // For names containing "(BS:", only the text after the last closing parenthesis is kept,
        // so "X (BS:1) Y" becomes "Y". Any error leaves the value reached so far.
        try{
			if (ac.getOSName() != null) osName = ac.getOSName();
			if (osName.contains("(BS:")){
				osName = osName.substring(osName.lastIndexOf(')')+1).trim();
			}
		}catch(Throwable e){}
		obj.addProperty("os", osName);
		obj.addProperty("outage", ac.getAgentOutage());

		obj.addProperty(BM.PRODUCT_lowercase+"srv", ac.getRelatedServer());
		obj.addProperty("flags", ac.getAgentFlags());
		obj.addProperty("lto", ac.getLastTimeOnline());

		obj.addProperty("disabled", ac.isDisabled());
		obj.addProperty("firewalled", ac.isFirewalled());
		obj.addProperty("http", ac.isHttpAgent());
		obj.addProperty("appr", ac.isApproved());
		obj.addProperty("allowed_send", ac.isAgentAllowsToSend());
		obj.addProperty("allowed_send_perf", ac.isAgentAllowsToSendPERF());

		// Each description line of the form "@map:key=value" adds a string property, so "@map:
		// region=eu" adds region "eu". The key is not trimmed, and a key equal to an earlier
		// property replaces that property. Lines without '=' are ignored.
		String[] dlines = ac.getDescription().split("[\r\n]+");

		for (String line : dlines) {
			line = line.trim();
			if (line.startsWith(MAP)) {

				try {
					final String mapElement = line.substring(MAP.length()).trim();
					final int eq = mapElement.indexOf('=');
					if (eq != -1) {
						final String key = mapElement.substring(0, eq);
						final String value = mapElement.substring(eq + 1);
						obj.addProperty(key, value);
					}
				}catch(Throwable e){}
			}
		}


		return obj;
	}

}
