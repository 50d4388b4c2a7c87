package com.dalsano.netty.service.events;

import java.util.Map;

/**
 * A holder with public fields. Most are boxed and start null, meaning unset. State defaults to
 * '-'. The three dedupl flags are primitives defaulting to true, false and true, so they always
 * carry a value. Custom and temporary attribute maps stay null rather than empty until assigned.
 */
public class BoomEventAgt {

	//event state - contains: < or > or + or - character
	public char state = '-';

	//UUID--nullable
	public String uuid = null;

	//time of event generation
	//nullable
	public Long time = null;

	//program name
	//nullable
	public String application = null;

	//Resource name
	//nullable
	public String object = null;

	//severity (0 - none,1 - warning, 2 - minor, 3 - major, 4 - critical)
	//nullable
	public Integer severity = null;

	//alert text
	//nullable
	public String text = null;

	//instruction ID
	//nullable
	public String instrId = null;

	//instruction action
	//nullable
	public String instrAction = null;

	//tendency/programm group
	//nullable
	public String group = null;

	//key for alert deduplication,
	//nullable
	public String key = null;

	//instructions for autoclosing
	//nullable
	public String closeMask = null;

	//monitored/source node name
	//nullable
	public String node = null;

	//automatic action
	//nullable
	public String autoAction = null;

	//nullable
	public String autoActionNode = null;

	//timeout for autoaction
	//nullable
	public Integer autoActionTimeoutSec = null;

	//automatic action flags
	//nullable
	public Integer autoActionOnDuplicate = null;

	//source, Monitored Node
	//nullable
	public String source = null;

	//Command to Execute
	//nullable
	public String opAction = null;

	//Source type:
	// type Application=0, type ITScenario=0x300, type ITMeasure=0x301, type MESSAGE=2304
	//nullable
	public Integer typeA = null;

	//BoomMonitor type
	//BT_ServerBOOM=0×0000,BT_ActivDirLdap=0×0001,BT_Apache=0×0002, BT_Oracle=0×0003,BT_SQLServer=0×0004,BT_BW=0×0005,BT_IIS=0×0006,
	//BT_Exchange=0×0007,BT_Websphere=0×0008,BT_PortalServ=0×0009,BT_Soap=0×000a,BT_Ada=0×000b, BT_Mysql_Postgresql=0×000c,BT_Custom=0×000d,
	//BT_OS=0×000e,BT_Web=0×000f,BT_DomPing=0×0010,BT_ADS=0×0012,BT_IISADS=0×0013,BT_HWraid=0×0017,BT_AnyMoniType=0xffff
	//nullable
	public Integer typeK = null;

	//alert aggregation, suppress duplicates
	public boolean dedupl = true;

	//suppress duplicates based on key only
	public boolean deduplKeyOnly = false;

	//suppress duplicates within the agent only
	public boolean deduplAgentOnly = true;

	//custom attributes
	//nullable
	public Map<String,String> customAttributes = null;

	//temporary attributes
	//nullable
	public Map<String,String> tmpAttributes = null;

	//nullable
	public Double value = null;

	/**
	 * Starts null like the nullable fields above.
	 */
	public String monitor = null;
}
