/*
 * Turns an agent card into a flat Gson JSON object. It copies the card's identity, connection and
 * permission fields. It adds per-category message counts and highest severities from the Cube's
 * status summary for that agent ID. Last, it adds extra key/value properties that come from
 * "@map:" lines in the description. Those entries are added at the end, and JsonObject replaces an
 * existing key, so a map line can override a standard field such as "label".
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

public class AgentCardJson implements JsonSerializer<AgentCard>
{
	/**
	 * Prefix that marks a description line to be turned into an extra JSON property.
	 */
	private static final String MAP = "@map:";

	public AgentCardJson( )
	{}

	@Override
	public JsonElement serialize( AgentCard ac, Type typeOfSrc, JsonSerializationContext JsonSerializationContext )
	{
		JsonObject o = new JsonObject();

		o.addProperty( "id", ac.getAgentID() );
		o.addProperty( "host", ac.getAgentHost() );
		o.addProperty( "ip", ac.getAgentIP() );
		// Only modes 0, 1 and 8 count as online; any other mode value yields "online": false.
		boolean isOnline = ( ac.getMode()==0 || ac.getMode()==1 || ac.getMode()==8 ) ;
		o.addProperty( "online", isOnline );
		int maxAV   = 0;
		int maxKPI  = 0;
		int maxOther= 0;
		int numAV   = 0;
		int numKPI  = 0;
		int numOther= 0;
		// When no summary exists for this agent, all six counters stay at zero, so the ind_* and
		// sev_* fields are still always present.
		AgentCardStatusSummary acs = Cube.getInstance().getAgentCardStatusSummary( ac.getAgentID() );
		if( acs!=null )
		{
			maxAV   = acs.getMaximumAV();
			maxKPI  = acs.getMaximumKPI();
			maxOther= acs.getMaximumOther();
			numAV   = acs.getNumberOfMessagesAV();
			numKPI  = acs.getNumberOfMessagesKPI();
			numOther= acs.getNumberOfMessagesOther();
		}

		String label = ac.getLabel();
		// Only an empty label falls back to the host name; a null label is passed through
		// unchanged.
		if( "".equals(label) )
		{
			label = ac.getAgentHost();
		}

		// Counts are summed but severities take the maximum, e.g. counts 2/3/0 give ind_total 5,
		// while maxima 1/4/2 give sev_total 4.
		int numtotal= numAV + numKPI + numOther;
		int maxtotal= Math.max(Math.max(maxAV,maxKPI),maxOther);

		o.addProperty( "ind_total"  , numtotal );
		o.addProperty( "ind_av"     , numAV );
		o.addProperty( "ind_kpi"    , numKPI );
		o.addProperty( "ind_other"  , numOther );

		o.addProperty( "sev_total"  , maxtotal );
		o.addProperty( "sev_av"     , maxAV );
		o.addProperty( "sev_kpi"    , maxKPI );
		o.addProperty( "sev_other"  , maxOther );

		o.addProperty( "descr", ac.getDescription() );
		o.addProperty( "label", label );
		o.addProperty( "port", ac.getAgentPort() );

		// "Unknown" survives only if getOSName itself throws; if it returns null, osName is
		// already null when contains throws, and null is what gets added.
		String osName = "Unknown";
		try
		{
			osName = ac.getOSName();
			// Keeps only the text after the last ')', trimmed, e.g. "abc (BS:1) Linux 5" becomes
			// "Linux 5".
			if(osName.contains("(BS:"))
			{
				osName = osName.substring(osName.lastIndexOf(')')+1).trim();
			}
		}
		catch(Throwable t)
		{}
		o.addProperty( "os", osName );
		o.addProperty( "outage", ac.getAgentOutage() );
		o.addProperty( BM.PRODUCT_lowercase + "srv", ac.getRelatedServer() );
		o.addProperty( "flags", ac.getAgentFlags() );

		o.addProperty( "lto", ac.getLastTimeOnline() );
		o.addProperty( "disabled", ac.isDisabled() );
		o.addProperty( "firewalled", ac.isFirewalled() );
		o.addProperty( "http", ac.isHttpAgent() );

		o.addProperty( "appr", ac.isApproved() );
		o.addProperty( "allowed_send", ac.isAgentAllowsToSend() );
		o.addProperty( "allowed_send_perf", ac.isAgentAllowsToSendPERF() );

		// Splitting on runs of CR/LF drops blank lines. A line "@map: rack = A1" gives key "rack "
		// and value " A1", because only the whole element is trimmed, not the parts around '='.
		String[] dlines = ac.getDescription().split("[\r\n]+");
		for( String line : dlines )
		{
			line = line.trim();
			if( line.startsWith(MAP) )
			{
				try
				{
					String mapElement = line.substring( MAP.length() ).trim();
					int eq = mapElement.indexOf('=');
					if( eq != -1 )
					{
						String key = mapElement.substring( 0, eq );
						String value = mapElement.substring( eq+1 );
						o.addProperty( key, value );
					}
				}
				catch(Throwable t)
				{
				}
			}
		}

		return o;

	}
}
