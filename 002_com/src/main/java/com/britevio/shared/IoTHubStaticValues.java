/*
 * Constants for message and property names: the first two are IoT Hub device connect and
 * disconnect event types, and the rest are command names, file-transfer stages and device property
 * keys.
 */
package com.britevio.shared;

public class IoTHubStaticValues {

	public static final String DEVICE_CONNECTED = "Microsoft.Devices.DeviceConnected";
	public static final String DEVICE_DISCONNECTED = "Microsoft.Devices.DeviceDisconnected";
	public static final String EXECUTE_COMMAND = "executeCommand";
	public static final String GET_AGENT_INFO = "getAgentInfo";
	public static final String ENABLE_AGENT = "ENABLE_AGENT";

	public static final String SEND_FILE = "sendFile";
	public static final String STARTING_SEND_FILE = "startingSendFile";
	public static final String ENDINGING_SEND_FILE = "endingSendFile";

	public static final String UUID = "UUID";
	public static final String HOST = "HOST";
	public static final String IP = "IP";
	public static final String LABEL = "LABEL";
	public static final String DESCRIPTION = "DESCRIPTION";

}
