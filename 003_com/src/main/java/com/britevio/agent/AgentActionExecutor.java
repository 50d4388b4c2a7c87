/*
 * Carries out remote requests on the agent in three kinds. It runs an IAction class loaded by
 * name, runs an operating-system command line, or handles one of many AGENT subcommands that read
 * or change agent state: logging, heartbeat, server, cluster nodes, policies, variables, monitor
 * series, message-storm settings and TLS certificates. Each kind has a stream variant and a
 * variant returning an AgentActionResponse tagged with server and operation id. The stream variant
 * writes the result code with writeInt and then the output with writeUTF. Handlers share state
 * through the AgentEngine singleton, Env and RTLogger, and most persist changes through storeProps
 * or the properties' save. Only the IAction and command-line paths are refused with code 3 when
 * actions are disabled; subcommands are not checked against that flag.
 */
package com.britevio.agent;

import com.britevio.ext.IAction;
import com.britevio.ext.ILookup;
import com.britevio.log.RTLogger;
import com.britevio.sa.BMClassLoader;
import com.britevio.sa.ExecResult;
import com.britevio.sa.ExecUtils;
import com.britevio.sa.Scheduler;
import com.britevio.sa.SchedulerTask;
import com.britevio.shared.AbstractPolicy;
import com.britevio.shared.MonitorSerie;
import com.britevio.shared.MsgPolicy;
import com.britevio.shared.Policy;
import com.britevio.shared.ServerInfo;
import com.britevio.shared.exceptions.JavaMonitorExeption;
import com.britevio.shared.io.SDataOutputStream;
import com.britevio.shared.os.SystemUtils;
import com.britevio.shared.utils.FileSyncUtils;
import com.britevio.shared.utils.StrUtils;
import com.dalsano.TlsUtils;
import com.dalsano.crt.CertificateManager;
import com.dalsano.crt.CertificateManagerInitializationException;
import com.dalsano.crt.KeyStoreClient;
import com.dalsano.crt.TrustStoreClient;
import com.dalsano.crt.hlp.BasicCertificateInfo;
import com.dalsano.crt.hlp.CertificateSerializationHelper;
import com.dalsano.netty.service.cmds.AgentActionResponse;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Holds no per-request state: each call builds its own AgentActionResponse and StringBuilder and
 * hands them to the handler it picks. All lasting state lives in AgentEngine, Env, RTLogger and
 * the policy repository, so the effects of a command outlive the executor instance.
 */
public class AgentActionExecutor {
    
    /**
     * Each AGENT_CMD value is compared against splitArray[1], the token after the command word.
     * Most are matched with equals, but SET_MSD_SETTINGS and GET_MSD_SETTINGS are matched with
     * startsWith, so a longer token that begins with one of them selects that branch too.
     */
    private static final String AGENT_CMD_GET_MSD_SETTINGS = "GET_MSD_SETTINGS";
    private static final String AGENT_CMD_OD2ACN_OFF        = "OD2ACN_OFF";
    private static final String AGENT_CMD_OD2ACN_ON         = "OD2ACN_ON";
    private static final String AGENT_CMD_DISABLE_ACTIONS   = "DISABLE_ACTIONS";
    private static final String AGENT_CMD_SETVAR            = "SETVAR";
    private static final String AGENT_CMD_GETVAR            = "GETVAR";
    private static final String AGENT_CMD_REMVAR            = "REMVAR";
    /**
     * Single letters printed in the POLICIES listing and appended to the level-2 log lines written
     * when a policy is enabled or disabled.
     */
    private static final String DISABLED                    = "D";
    private static final String ENABLED                     = "E";
    private static final String AGENT_CMD_STATUS            = "STATUS";
    private static final String AGENT_CMD_GET_IP            = "GET_IP";
    private static final String AGENT_CMD_SHARED_IP         = "SHARED_IP";
    private static final String AGENT_CMD_SET_HB_INTERVAL   = "SET_HB_INTERVAL";
    private static final String AGENT_CMD_SET_HB_CTIMEOUT   = "SET_HB_CTIMEOUT";
    private static final String AGENT_CMD_SET_HB_RTIMEOUT   = "SET_HB_RTIMEOUT";
    private static final String AGENT_CMD_FLUSH_CE          = "FLUSH_CE";
    private static final String AGENT_CMD_GET_ACTIVE_VALUES = "GET_ACTIVE_VALUES";
    private static final String AGENT_CMD_SET_LOGLEVEL      = "SET_LOGLEVEL";
    private static final String AGENT_CMD_SET_LOGLIMITS     = "SET_LOGLIMITS";
    private static final String AGENT_CMD_GET_LOGLEVEL      = "GET_LOGLEVEL";
    private static final String AGENT_CMD_SET_SERVER        = "SET_SERVER";
    private static final String AGENT_CMD_GET_VERSION       = "GET_VERSION";
    private static final String AGENT_CMD_GET_PID           = "GET_PID";
    private static final String AGENT_CMD_GET_ID            = "GET_ID";
    private static final String AGENT_CMD_DISABLE_POLICY    = "DISABLE_POLICY";
    private static final String AGENT_CMD_DISABLE_AGENT     = "DISABLE_AGENT";
    private static final String AGENT_CMD_ENABLE_POLICY     = "ENABLE_POLICY";
    private static final String AGENT_CMD_POLICIES          = "POLICIES";
    private static final String AGENT_CMD_ENABLE_AGENT      = "ENABLE_AGENT";
    private static final String AGENT_CMD_GET_DETAILS       = "GET_DETAILS";
    private static final String AGENT_CMD_EMULATE_JAVAMONCALL = "EMULATE_JAVAMONCALL";
    private static final String AGENT_CMD_SET_MODE7         = "SET_MODE7";
    private static final String AGENT_CMD_SET_MODE0         = "SET_MODE0";
    private static final String AGENT_CMD_GET_CLUSTERNODES  = "GET_CLUSTERNODES";
    private static final String AGENT_CMD_SET_CLUSTERNODES  = "SET_CLUSTERNODES"; 
    private static final String AGENT_CMD_SET_PLOG          = "SET_PLOG";
    private static final String AGENT_CMD_SET_MSD_SETTINGS  = "SET_MSD_SETTINGS";
    private static final String AGENT_CMD_GET_MONITOR_HISTORY = "GET_MONITOR_HISTORY";
    private static final String AGENT_CMD_GET_MAX_MONITORSERIES_SIZE = "GET_MAX_MSSIZE";
    private static final String AGENT_CMD_SET_MAX_MONITORSERIES_SIZE = "SET_MAX_MSSIZE";
    private static final String AGENT_CMD_CLEAR_MONITORSERIES = "CLEAR_MS";
    private static final String AGENT_CMD_SET_FTDIR = "SET_FTDIR";
    private static final String AGENT_CMD_STORE_SIGNED_CERT = "STORE_SIGNED_CERT";
    private static final String AGENT_CMD_UPDATE_CA_CERT = "UPDATE_CA_CERT";
    private static final String AGENT_CMD_GET_CERT_INFO = "GET_CERT_INFO";
    private static final String AGENT_CMD_STORE_TRUSTED_CERT = "STORE_TRUSTED_CERT";
    private static final String AGENT_CMD_PING_AGENT = "PING_AGENT";
    
    /**
     * File name, resolved against AgentEngine's DIR_CONF, that receives a copy of the connection
     * settings through ConnectionSettingsBackupHelper before TLS is switched on or off. It is
     * public, so other classes can read the same file.
     */
    public static final String CONNECTION_BACKUP_PROPS = "conn_bkp.props";
    
    /**
     * Captured when the executor is constructed; several methods below call
     * AgentEngine.getInstance() directly instead, and the static createRenewalKeyStore fetches its
     * own reference.
     */
    private AgentEngine agentEngine = AgentEngine.getInstance();
    
    /**
     * Expects commandArr as the action keyword, then the class name, then optional arguments. For
     * example, ["IAction", "my.Cls", "\"x", "y\"", "z"] is regrouped by parseParams2 so that the
     * quoted pair becomes one argument. The class then receives two arguments: the joined pair
     * with its quotes handled by removeQuotesStrict, and "z".
     */
    public void processJavaAction(SDataOutputStream out, String[] commandArr, int secondsToWait) throws IOException{
        if (commandArr.length > 1){
            List<String> arguments = parseParams2(commandArr);
            // The first remove drops the keyword token and the second takes the class name, so the
            // list passed on holds only the action's own arguments. Both removes rely on
            // parseParams2 having returned at least two entries.
            arguments.remove(0);
            String className = arguments.remove(0);
            AgentActionResponse resp = processJavaAction(null, null, className, arguments, secondsToWait);
            out.writeInt(resp.getResultCode());
            out.writeUTF(resp.getOutput());
        }else{
            // A lone keyword gets result code -1 and the expected syntax in place of any action
            // output.
            out.writeInt(-1);
            out.writeUTF(
                    "Wrong format.\n" + 
                    "Format:\n"+  
                    "IAction" +
                    " <full qualified java class path> [<param1> <param2>...]");
        }
    }
    
    /**
     * Result codes are 3 when actions are disabled in the agent properties, -2 when the class
     * cannot be found, and -3 when it has no public no-argument constructor or construction
     * throws. They are -4 when the object does not implement IAction, -5 when run throws, and 0 on
     * success. Each error output names the class so the caller can see which lookup failed.
     */
    public AgentActionResponse processJavaAction(String server, String operationId,
            String className, List<String> arguments, int secondsToWait){
        AgentActionResponse resp = new AgentActionResponse(server, operationId);
        // check if actions are allowed
        if (!AgentEngine.getInstance().getAgentProperties().isActionsEnabled()){
            return resp.setResultCode(3).setOutput("Actions is not allowed");
        }
        Class actionClass;
        try {
            // The class is resolved through BMClassLoader.findClass2 rather than Class.forName;
            // only a ClassNotFoundException from it reaches the -2 branch at the bottom.
            actionClass = BMClassLoader.findClass2(className);
            try {
                // menentukan constructor
                Constructor constr = actionClass.getConstructor();
                
                // membuat instance
                Object instance = constr.newInstance();
                // The instance is created before the IAction check, so constructor side effects
                // happen even for a class that then fails with -4.
                if (instance instanceof IAction){// bisa di panggil
                    try {// try running aksi ini
                        // The wait limit is handed to run unchanged; this method does not time the
                        // call itself and blocks until run returns. The argument list is copied
                        // into a fresh String array for the call.
                        String output = ((IAction)instance).run(
                                arguments.toArray(new String[]{}), secondsToWait);
                        resp.setResultCode(0);
                        // A null result is turned into the four-letter text null so the output is
                        // never null when written with writeUTF.
                        if (output == null) output="null";
                        resp.setOutput(output);
                    } catch (Throwable e) {
                        resp.setResultCode(-5);
                        resp.setOutput("Class " + className + " failed to execute action.\n" + 
                                "Exception:\n" + e.getMessage());
                    }
                }else{
                    resp.setResultCode(-4);
                    resp.setOutput("Class " + className + " has no implementation for IAction interface");
                }
            } catch (Exception e) {// ga bisa buat instance / constructor
                resp.setResultCode(-3);
                resp.setOutput("Class " + className + " instantiation failed: " + e.getMessage());
            }
        } catch (ClassNotFoundException e) {// ga bisa find class
            resp.setResultCode(-2);
            resp.setOutput("Class not found: " + className);
        }
        return resp;
    }
    
    /**
     * Delegates with no server or operation id and writes the two fields in the fixed order code
     * then text. The level-5 log names the first token, or a question mark when the array is
     * empty.
     */
    public void processAgentActions(SDataOutputStream out, String[] splitArray, int secondsToWait) throws IOException{
        AgentActionResponse resp = processAgentActions(null, null, splitArray, secondsToWait);
        out.writeInt(resp.getResultCode());
        out.writeUTF(resp.getOutput());
        RTLogger.print(5, "Action ok " + (splitArray != null && splitArray.length != 0 ? splitArray[0] : "?"));
    }
    
    /**
     * splitArray[0] is the command word, splitArray[1] selects the subcommand, and later tokens
     * are its parameters. The chain is tried top to bottom, so for prefix matches such as
     * GETHASH=, SETID=, REDIRECT= and RESTART= the argument travels inside the same token after
     * the first equals sign. A subcommand that matches nothing, or an array with only one token,
     * yields result code 1 with the usage text.
     */
    public AgentActionResponse processAgentActions(String server, String operationId, 
            String[] splitArray, int secondsToWait) throws IOException{
        AgentActionResponse resp = new AgentActionResponse(server, operationId);
        StringBuilder sb = new StringBuilder();
        // Fetched once up front and passed into the handlers that need them, so every branch in
        // this call works with the same scheduler and repository objects.
        Scheduler scheduler = agentEngine.getScheduler();
        PolicyRepository policyRepository = agentEngine.getPolicyRepository();
        if (splitArray.length > 1){
            String cmd = splitArray[1];
            // Logs the full token list at level 4 before dispatch, including any certificate text
            // or variable values sent as parameters.
            RTLogger.print(4, 
                    "IAAction cmd: " + Arrays.asList(splitArray));
            if (cmd.equals(AGENT_CMD_GET_VERSION)){
                resp.setOutput(agentEngine.getAgentVersion());
            } else
            if (cmd.equals(AGENT_CMD_GET_PID)){
                resp.setOutput(AgentEngine.PID);
            } else
            if (cmd.equals(AGENT_CMD_GET_ID)){
                resp.setOutput(agentEngine.getAgentID());
            } else
            if (cmd.equals(AGENT_CMD_SET_LOGLEVEL)){
                // Only the single token after SET_LOGLEVEL is passed; the handler parses it as an
                // integer.
                cmdSetLogLevel(resp, sb, splitArray[2]);
            } else
            if (cmd.equals(AGENT_CMD_SET_LOGLIMITS)){
                cmdSetLogLimits(resp, sb, splitArray);
            } else
            if (cmd.equals(AGENT_CMD_GET_LOGLEVEL)){
                cmdGetLogLevel(resp);
            } else
            if (cmd.equals(AGENT_CMD_SET_SERVER)){
                cmdSetServer(resp, sb, splitArray);
            } else
            if (cmd.equals(AGENT_CMD_GET_CLUSTERNODES)){
                resp.setOutput(printClusterNodes("Current cluster nodes:"));
            } else
            if (cmd.equals(AGENT_CMD_SET_CLUSTERNODES)){
                cmdSetClusterNodes(resp, sb, splitArray);
            } else
            if (cmd.equals(AGENT_CMD_SET_HB_INTERVAL)){
                cmdSetHbInterval(resp, sb, splitArray, scheduler);
            } else
            if (cmd.equals(AGENT_CMD_SET_HB_CTIMEOUT)){
                cmdSetHbCTimeout(resp, sb, splitArray);
            } else
            if (cmd.equals(AGENT_CMD_SET_HB_RTIMEOUT)){
                cmdSetHbRTimeout(resp, sb, splitArray);
            } else
            if (cmd.equals(AGENT_CMD_FLUSH_CE)){
                // Resets the active statuses kept by the calc engine; no parameters are read.
                agentEngine.getCalcEngine().flashActiveStatuses();
                resp.setOutput("Flush calc engine: OK");
            } else
            if (cmd.equals(AGENT_CMD_GET_ACTIVE_VALUES)){
                cmdGetActiveValues(resp, sb);
            } else
            if (cmd.equals(AGENT_CMD_GET_MONITOR_HISTORY)){
                cmdGetMonitorHistory(resp, splitArray);
            } else
            if (cmd.equals(AGENT_CMD_DISABLE_POLICY)){
                cmdDisablePolicy(resp, sb, splitArray, policyRepository);
            } else
            if (cmd.equals(AGENT_CMD_ENABLE_POLICY)){
                cmdEnablePolicy(resp, sb, splitArray, policyRepository);
            } else
            if (cmd.equals(AGENT_CMD_POLICIES)){
                cmdPolicies(resp, sb, policyRepository);
            } else
            if (cmd.equals(AGENT_CMD_DISABLE_AGENT)){
                agentEngine.setDisabled(true);
                resp.setOutput("Agent disabled");
            } else
            if (cmd.equals(AGENT_CMD_ENABLE_AGENT)){
                agentEngine.setDisabled(false);
                resp.setOutput("Agent enabled");
            } else
            if (cmd.equals(AGENT_CMD_SHARED_IP)){
                cmdSetSharedIP(resp, splitArray);
            } else
            if (cmd.equals(AGENT_CMD_GET_DETAILS)){
                // inventory appends the agent details straight into the shared builder, which then
                // becomes the output.
                AgentEngine.inventory(sb, true);
                resp.setOutput(sb.toString());
            } else
            if (cmd.equals(AGENT_CMD_EMULATE_JAVAMONCALL)){
                cmdEmulateJavaMonCall(secondsToWait, resp, splitArray);
            } else
            if (cmd.equals(AGENT_CMD_SET_MODE7)){
                // Mode 7 is the passive mode named in the usage text. The mode is stored first,
                // then the send and heartbeat tasks are removed from the scheduler by name so the
                // agent stops reaching out on its own. Any comm type containing WEBSOCKET also has
                // its endpoint send task stopped.
                agentEngine.setMode(7);
                agentEngine.storeProps();
                scheduler.removeTask(agentEngine.sendTask.getName());
                scheduler.removeTask(agentEngine.m_hb.getName());
                if(agentEngine.getAgentProperties().getCommType().contains("WEBSOCKET")) {
                    agentEngine.getNettyEndpoint().stopSendTaskNetty();
                }
                resp.setOutput("Agent is now set to MODE=7");
            } else
            if (cmd.equals(AGENT_CMD_SET_MODE0)){
                // Reverses SET_MODE7: stores mode 0, rebuilds the heartbeat and send tasks, and
                // restarts the endpoint send task for WEBSOCKET comm types. The mode is persisted
                // before the tasks start.
                agentEngine.setMode(0);
                agentEngine.storeProps();
                agentEngine.initHB();
                agentEngine.startSendTask();
                if(agentEngine.getAgentProperties().getCommType().contains("WEBSOCKET")) {
                    agentEngine.getNettyEndpoint().startSendTaskNetty();
                }
                resp.setOutput("Agent is now set to MODE=0");
            } else
            if (cmd.equals(AGENT_CMD_GET_IP)){
                resp.setOutput(agentEngine.getAgentIP());
            } else
            if (cmd.equals(AGENT_CMD_STATUS)){
                cmdGetStatus(resp, sb, policyRepository);
            } else
            if (cmd.equals(AGENT_CMD_SET_PLOG)){
                cmdSetPLog(resp, sb, splitArray, policyRepository);
            } else
            if (cmd.equals(AGENT_CMD_SETVAR)){
                // The whole token array is handed to processVariables, so only tokens containing
                // an equals sign become variables. For ["AGENT", "SETVAR", "a=1"], only a=1 is
                // added; the false return caused by the first two tokens is not used. The output
                // is the full variable listing.
                processVariables(splitArray);
                resp.setOutput(Env.getInstance().toString());
            } else
            if (cmd.equals(AGENT_CMD_GETVAR)){
                cmdGetVar(resp, splitArray);
            } else 
            if (cmd.equals(AGENT_CMD_DISABLE_ACTIONS)){
                // The flag is persisted, so from now on processJavaAction and processExecAction
                // return code 3 until the property is turned back on.
                agentEngine.getAgentProperties().setActionsEnabled(false); 
                agentEngine.storeProps(); 
                resp.setOutput("Remote actions disabled");
            } else 
            if (cmd.equals(AGENT_CMD_REMVAR)){
                cmdRemoveVar(resp, splitArray);
            } else 
            if (cmd.startsWith(AGENT_CMD_SET_MSD_SETTINGS)){
                cmdSetMSD(resp, sb, splitArray);
            } else 
            if (cmd.startsWith(AGENT_CMD_GET_MSD_SETTINGS)){

                sb.append ("Maximum message per minute: ").append(
                        agentEngine.getAgentProperties().getMsdMaxPerMin()).append('\n');
                sb.append ("Blocking period (minutes): ").append(
                        agentEngine.getAgentProperties().getMsdBlockMin()).append('\n');
                resp.setOutput(sb.toString());
            } else 
            if (cmd.startsWith("@@@ID")){
                // Builds an internal test message whose message key and ack key are both hostname,
                // then a fixed application name, then INVENTORY, joined by colons. It carries a
                // 30-second auto-action timeout and the fixed uuid set below. The output echoes
                // that uuid and the message's original text.
                Message m = new Message("BOOM_AGENT", "TEST", "TEST", System.currentTimeMillis());
                m.setOptional(1, "BOOM_AGENT", AgentEngine.getInstance().getAgentHostname());
                m.p8_messageKey = AgentEngine.getInstance().getAgentHostname() + ":" + "BOOM_AGENT" + ":" + "INVENTORY";
                m.p9_ackKey = AgentEngine.getInstance().getAgentHostname() + ":" + "BOOM_AGENT" + ":" + "INVENTORY";
                m.p11_2_autoActionTimeout = 30;
                m.m_internalMsg = true;
                m.p00_uuid = "00000000-0000-0000-0000-100000000000";
                AgentEngine.getInstance().getMsgSubmitter().submitInternal(m);

                resp.setOutput(m.p00_uuid + " " + m.m_orig_text);
            } else 
            if (cmd.equals(AGENT_CMD_OD2ACN_ON)) {
                // The setting is written to the properties file and logged at level 1 before the
                // reply is built; OD2ACN_OFF below does the same with false.
                agentEngine.getAgentProperties().setOfferDataToAnyClusterNode(true);
                agentEngine.getAgentProperties().save();
                RTLogger.print(1, "OFFER_DATA_TO_ANY_CLUSTER_NODE" + "=TRUE");
                resp.setOutput("OFFER_DATA_TO_ANY_CLUSTER_NODE" + "=TRUE stored and activated");
            } else
            if (cmd.equals(AGENT_CMD_OD2ACN_OFF)) {
                agentEngine.getAgentProperties().setOfferDataToAnyClusterNode(false);
                agentEngine.getAgentProperties().save();
                RTLogger.print(1, "OFFER_DATA_TO_ANY_CLUSTER_NODE" + "=FALSE");
                resp.setOutput("OFFER_DATA_TO_ANY_CLUSTER_NODE" + "=FALSE stored and activated");
            } else 
            if (cmd.equals("CLEAR_MON_BUFFER")) {
                // Each CLEAR_*_BUFFER branch empties the m_queue of one outgoing queue directly,
                // discarding every entry it currently holds; the reply is always OK.
                AgentEngine.getInstance().getMonitorQueue().m_queue.clear();
                resp.setOutput("OK");
            } else
            if (cmd.equals("CLEAR_MSG_BUFFER")) {
                AgentEngine.getInstance().getMessageQueue().m_queue.clear();
                resp.setOutput("OK");
            } else
            if (cmd.equals("CLEAR_FA_BUFFER")) {
                AgentEngine.getInstance().getFAQueue().m_queue.clear();
                resp.setOutput("OK");
            } else
            if (cmd.equals("CLEAR_PERF_BUFFER")) {
                AgentEngine.getInstance().getPerfQueue().m_queue.clear();
                resp.setOutput("OK");
            } else
            if (cmd.equals("TRIGGER_POLICY_NOW")){
                // Policy names start at splitArray[2]; each found task is started at once on its
                // own thread.
                cmdTriggerPolicyNow(resp, sb, splitArray);
            } else
            if (cmd.startsWith("GETHASH=")){
                cmdGetHash(cmd, resp);
            } else 
            if (cmd.equals("GET_LOOKUP_SERVICES")){
                cmdLookupService(resp, sb);
            } else 
            if (cmd.equals("GET_LOOKUP_SERVICE_DATA")){
                cmdLookupServiceData(resp, sb, splitArray);
            } else if (cmd.equals(AGENT_CMD_GET_MAX_MONITORSERIES_SIZE)) {
                sb.append("MaxMsSize=").append(agentEngine.getAgentProperties().getMaxMonitorSeriesSize());
                resp.setOutput(sb.toString());
            } else if (cmd.equals(AGENT_CMD_SET_MAX_MONITORSERIES_SIZE)) {
                cmdSetMaxMonitorSeriesSize(resp, sb, splitArray);
            } else if (cmd.equals(AGENT_CMD_CLEAR_MONITORSERIES)) {
                agentEngine.getCalcEngine().clearMonitorSeries();
                sb.append("done");
                resp.setOutput(sb.toString());
            } else if (cmd.equals(AGENT_CMD_SET_FTDIR)) {
                cmdSetFtDir(resp, splitArray[2]);
            } else if (cmd.equals(AGENT_CMD_STORE_SIGNED_CERT)) {
                if (AgentEngine.getInstance().getAgentProperties().isTlsActivated()) {
                    sb.append(storeSignedCertificate(splitArray[2]));
                } else {
                    sb.append("TLS is deactivated");
                }
                resp.setOutput(sb.toString());
            } else if (cmd.equals(AGENT_CMD_UPDATE_CA_CERT)) {
                if (AgentEngine.getInstance().getAgentProperties().isTlsActivated()) {
                    String certificate = splitArray[2];
                    // Strips one pair of surrounding double quotes. Requiring length above 2
                    // leaves a bare pair of quotes, or a single quote character, as it is, so the
                    // substring never goes negative.
                    if (certificate.length() > 2 && certificate.startsWith("\"") && certificate.endsWith("\"")) {
                        // "ca-certificate" => ca-certificate
                        certificate = certificate.substring(1, certificate.length() - 1);
                    }
                    // Any result other than done sets code 1 while still returning the error text
                    // as output.
                    String result = updateCACertificate(certificate);
                    if (!"done".equals(result)) {
                        resp.setResultCode(1);
                    }
                    sb.append(result);
                } else {
                    sb.append("TLS is deactivated");
                }
                resp.setOutput(sb.toString());
            } else if (cmd.equals(AGENT_CMD_GET_CERT_INFO)) {
                sb.append(getCertificateInfo());
                resp.setOutput(sb.toString());
            } else if (cmd.equals(AGENT_CMD_STORE_TRUSTED_CERT)) {
                if (AgentEngine.getInstance().getAgentProperties().isTlsActivated()) {
                    String certificate = splitArray[2];
                    if (certificate.length() > 2 && certificate.startsWith("\"") && certificate.endsWith("\"")) {
                        // "trusted-certificate" => trusted-certificate
                        certificate = certificate.substring(1, certificate.length() - 1);
                    }
                    // storeTrustedCert adds the certificate under a new alias rather than treating
                    // it as a CA update, so the renewal key store is never created on this path.
                    String result = storeTrustedCert(certificate);
                    if (!"done".equals(result)) {
                        resp.setResultCode(1);
                    }
                    sb.append(result);
                } else {
                    sb.append("TLS deactivated");
                }
                resp.setOutput(sb.toString());
            } else if (cmd.equals(AGENT_CMD_PING_AGENT)) {
                resp.setOutput("PONG");
            } else if (cmd.equals("ENABLE_AGENT_TLS")) {
                sb.append(processEnableTLS(splitArray));
                resp.setOutput(sb.toString());
            } else if (cmd.equals("DISABLE_AGENT_TLS")) {
                // Only the exact comm type WEBSOCKET is refused here. Otherwise splitArray[2]
                // names the connection type to fall back to, and the current settings are backed
                // up first.
                if (AgentEngine.getInstance().getAgentProperties().getCommType().equals("WEBSOCKET")) {
                    sb.append("ERROR: Current communication type WEBSOCKET cannot be changed");
                } else if (AgentEngine.getInstance().getAgentProperties().isTlsActivated()) {
                    sb.append(processDisableAgentTLS(splitArray[2]));
                } else {
                    sb.append("TLS is already deactivated");
                }
                resp.setOutput(sb.toString());
            }else if(cmd.startsWith("SETID=")) {
                String id = cmd.substring(cmd.indexOf('=') + 1);
                agentEngine.setID(id);
                RTLogger.print(1,"Server sent new ID: " + id);
                agentEngine.getScheduledExecutor().execute(agentEngine.getNettyEndpoint()::restart);
            }else if(cmd.startsWith("REDIRECT=")) {
                try {
                    String json = cmd.substring(cmd.indexOf('=') + 1);
                    ServerInfo srvInfo = new GsonBuilder().create().fromJson(json, ServerInfo.class);
                    RTLogger.print(1,"Server sent redirect: " + json);
                    agentEngine.getScheduledExecutor().execute(() -> {
                        agentEngine.setSlaveServerHost(srvInfo);
                    });
                } catch (Exception e) {
                    resp.setResultCode(1)
                            .setOutput(e.getMessage() == null ? e.getClass().toString() : e.getMessage());
                }
            } else if(cmd.startsWith("RESTART=")) {
                try {
                    String message = cmd.substring(cmd.indexOf('=') + 1);
                    RTLogger.print(1,"Server sent restart request: " + message);
                    agentEngine.restart();
                } catch (Exception e) {
                    resp.setResultCode(1)
                            .setOutput(e.getMessage() == null ? e.getClass().toString() : e.getMessage());
                }
            }
            else {
                // Unknown subcommands are logged at level 3 with the token in braces so
                // surrounding spaces stay visible.
                RTLogger.print(3,
                        "Unknown Agent command: {" + cmd +"}");
                resp.setResultCode(1).setOutput(echoUsage());
            }
        }else {
            resp.setResultCode(1).setOutput(echoUsage());
        }
        return resp;
    }

    /**
     * Checks run in order: a WEBSOCKET comm type is refused, the CA certificate is unquoted, the
     * port token is read, and an already active TLS setup is refused. Only then does
     * processEnableAgentTLS change anything. Both splitArray[2] and splitArray[3] must be present.
     */
    private String processEnableTLS(String[] splitArray) {
        StringBuilder sb = new StringBuilder();
        if (AgentEngine.getInstance().getAgentProperties().getCommType().equals("WEBSOCKET")) {
            sb.append("ERROR: Current communication type WEBSOCKET cannot be changed");
        } else {
            String certificate = splitArray[2];
            if (certificate.length() > 2 && certificate.startsWith("\"") && certificate.endsWith("\"")) {
                // "ca-certificate" => ca-certificate
                certificate = certificate.substring(1, certificate.length() - 1);
            }

            String tlsPort = splitArray[3];

            if (AgentEngine.getInstance().getAgentProperties().isTlsActivated()) {
                sb.append("TLS is already activated");
            } else {
                sb.append(processEnableAgentTLS(certificate, tlsPort));
            }
        }

        return sb.toString();
    }

    /**
     * Sequence: parse the port, back up the connection settings, remember the old comm type, then
     * write and save the TLS properties. Next it initialises the certificate manager, imports the
     * CA into the trust store, announces the change, restarts the listener and schedules a
     * connection check. It returns done on success or an error text otherwise.
     */
    private String processEnableAgentTLS(String caCertificate, String tlsPort) {
        AProperties agentProperties = AgentEngine.getInstance().getAgentProperties();
        Integer agentTlsPort;
        try {
            agentTlsPort = Integer.valueOf(tlsPort);
        } catch (NumberFormatException e) {
            // A bad port stops the switch before the backup or any property is touched.
            RTLogger.print(1, "Could not parse tlsPort in order to enable TLS, tlsPort: " + tlsPort, e);
            return "Error parsing tls port";
        }

        // The backup is taken before any property changes, so it holds the settings that were
        // active without TLS.
        Path backupFile = Paths.get(AgentEngine.getInstance().DIR_CONF, CONNECTION_BACKUP_PROPS);
        try {
            ConnectionSettingsBackupHelper.backup(backupFile);
        } catch (IOException e) {
            RTLogger.print(1, "Could not backup connection settings", e);
            return "Could not backup connection settings " + e.getMessage();
        }
        // Captured before setCommType overwrites it, because both rollback paths below need the
        // previous type.
        String originalCommType = agentProperties.getCommType();
        agentProperties.setAgentTlsPort(agentTlsPort);
        // Both stores are PKCS#12 files under conf, and the same encoded password value is written
        // for each.
        agentProperties.setTsFile("conf/truststore.p12");
        agentProperties.setTsPassEncoded("////+wAAABAyuYmqjIHWMWODdXEl8/bD");
        agentProperties.setKsFile("conf/keystore.p12");
        agentProperties.setKsPassEncoded("////+wAAABAyuYmqjIHWMWODdXEl8/bD");
        agentProperties.setCommType("TLS");
        // The properties are saved before the certificate manager starts, so a failure after this
        // point must rewrite them through processDisableAgentTLS.
        agentProperties.save();

        try {
            agentEngine.initCertificateManager();
        } catch (CertificateManagerInitializationException e) {
            RTLogger.print(1, "Could not initialize certificate manager. Rollback to " + originalCommType, e);
            // The rollback passes false so the backup taken above, which still holds the pre-TLS
            // settings, is not overwritten by the TLS settings just saved.
            processDisableAgentTLS(originalCommType, false);
            return "Could not initialize certificate manager. " + e.getMessage();
        }

        try {
            // The PEM text is converted to bytes with the platform default charset. The trust
            // store is written to disk only after the import succeeds.
            agentEngine.getCertManager().getTsClient()
                    .importTrustedCACertificate(caCertificate.getBytes());
            agentEngine.getCertManager().getTsClient().saveKeyStore();
            AgentCertStateIndicationHelper.sendCACertificateImported();
        } catch (CertificateException | IOException | KeyStoreException | NoSuchAlgorithmException e) {
            RTLogger.print(1, "Could not import trusted certificate in order to activate TLS. Rollback to " + originalCommType, e);
            processDisableAgentTLS(originalCommType, false);
            return "Could not import trusted certificate. " + e.getMessage();
        }

        // The indication goes out before the listener restarts, while the current connection
        // settings are still in effect.
        sendIndicationConnectivitySettingsAreBeingChanged();

        RTLogger.print(1, "Restarting Agent due to TLS activation.");
        // The server socket is shut down and the agent started again so the new comm type and
        // stores take effect; the check task is scheduled afterwards.
        AgentEngine.getInstance().shutdownServerSocket();
        AgentEngine.getInstance().startAgent();
        AgentEngine.getInstance().scheduleConnectionCheckAfterTLSSwitchTask();
        return "done";
    }

    /**
     * Command path for DISABLE_AGENT_TLS: always backs up the current settings first.
     */
    private String processDisableAgentTLS(String connectionType) {
        return processDisableAgentTLS(connectionType, true);
    }

    /**
     * Only SOCKET, HTTPS and HTTP are accepted, case-insensitively, and the type is stored as
     * given. The backup, when requested, is written before this check, so a rejected type still
     * refreshes the backup file. On success the key and trust store settings are cleared and
     * saved, and the agent is restarted.
     */
    private String processDisableAgentTLS(String connectionType, boolean backupSettings) {
        StringBuilder result = new StringBuilder();
        AProperties agentProperties = AgentEngine.getInstance().getAgentProperties();

        Path backupFile = Paths.get(AgentEngine.getInstance().DIR_CONF, CONNECTION_BACKUP_PROPS);
        try {
            if (backupSettings) {
                ConnectionSettingsBackupHelper.backup(backupFile);
            }
        } catch (IOException e) {
            RTLogger.print(1, "Could not backup connection settings", e);
            result.append("Could not backup connection settings " + e.getMessage());
            return result.toString();
        }
        // supported types <=> communication client factory classes
        if (!"SOCKET".equalsIgnoreCase(connectionType) && !"HTTPS".equalsIgnoreCase(connectionType)
        && !"HTTP".equalsIgnoreCase(connectionType)) {
            result.append("Unsupported connection type " + connectionType);
            return result.toString();
        }
        agentProperties.setCommType(connectionType);
        /*only properties related to TLS*/
        String ksFilePath = agentProperties.getKsFile();
        String tsFilePath = agentProperties.getTsFile();
        agentProperties.setKsFile(null);
        agentProperties.setKsPassEncoded(null);
        agentProperties.setTsFile(null);
        agentProperties.setTsPassEncoded(null);
        agentProperties.save();

        //todo schedule delete files?
        List<Path> filesToDelete = new ArrayList<Path>();
        filesToDelete.add(Paths.get(ksFilePath));
        filesToDelete.add(Paths.get(tsFilePath));
        filesToDelete.add(Paths.get(ksFilePath).toAbsolutePath().getParent().resolve("agent.csr"));

        // As with enabling, the indication is sent before the listener is restarted.
        sendIndicationConnectivitySettingsAreBeingChanged();

        RTLogger.print(1, "Restarting Agent due to TLS activation.");
        AgentEngine.getInstance().shutdownServerSocket();
        AgentEngine.getInstance().startAgent();
        AgentEngine.getInstance().scheduleConnectionCheckAfterTLSSwitchTask();
        // The reply reports the port after the restart, for example done. AgentPort=5000 when the
        // agent listens on 5000.
        return "done. " +  "AgentPort" + "=" + AgentEngine.getInstance().getAgentPort();
    }

    /**
     * Sent under the agent's own hostname with the level string normal and an empty attribute map.
     */
    private void sendIndicationConnectivitySettingsAreBeingChanged() {
        AgentEngine.getInstance()
                .sendMessage(AgentEngine.getInstance().getAgentHostname(), "BOOM_AGENT", "BOOM_AGENT", "Agent_Conn_Settings",
                        "Boom agent connectivity config change is being applied", "normal", new HashMap<>());
    }

    /**
     * Lists every entry of the key store and then of the trust store. Each entry is rendered by
     * CertificateSerializationHelper and followed by a dashed line, and entries are joined with
     * newlines. Any exception while reading either store replaces the rest of the listing with its
     * message.
     */
    private String getCertificateInfo() {
        StringBuilder builder = new StringBuilder();
        if (AgentEngine.getInstance().getAgentProperties().isTlsActivated()) {
            try {
                List<BasicCertificateInfo> ksInfoList = AgentEngine.getInstance().getCertManager().getKsClient()
                        .getCertificatesInfo();
                List<BasicCertificateInfo> tsInfoList = AgentEngine.getInstance().getCertManager().getTsClient()
                        .getCertificatesInfo();
                builder.append("========== Key Store ==========\n");
                String ksInfo = ksInfoList.stream()
                        .map(info -> CertificateSerializationHelper.certificateInfoToString(info)
                                + "\n------------------------------\n")
                        .collect(Collectors.joining("\n"));
                builder.append(ksInfo).append('\n');
                builder.append("========== Trust Store ==========\n");
                String tsInfo = tsInfoList.stream()
                        .map(info -> CertificateSerializationHelper.certificateInfoToString(info)
                                + "\n------------------------------\n")
                        .collect(Collectors.joining("\n"));
                builder.append(tsInfo).append('\n');
            } catch (Exception e) {
                builder.append("Could not get certificate info. " + e.getMessage());
            }

        } else {
            builder.append("TLS is deactivated");
        }
        return builder.toString();
    }

    /**
     * Imports the CA and, when something new was imported, saves the trust store and sends an
     * indication. A renewal key store is then created when a CA was imported, or when the agent
     * chain has more than one certificate and its last one is not signed by the latest CA. A chain
     * of length one is never checked. Any exception becomes the returned text, using the class
     * name when the message is null.
     */
    private String updateCACertificate(String certificate) {
        String result;
        try {
            CertificateManager certManager = AgentEngine.getInstance().getCertManager();
            TrustStoreClient tsClient = certManager.getTsClient();
            boolean imported = tsClient.importTrustedCACertificate(certificate.getBytes());
            if (imported) {
                RTLogger.print(1, "At least one CA certificate has been imported");
                tsClient.saveKeyStore();
                AgentCertStateIndicationHelper.sendCACertificateImported();
            } else {
                RTLogger.print(1, "Skipped import of the CA certificate, since already imported");
            }

            /*create renewal keyStore if a CA certificate was imported or the own certificate
            * is not signed by the latest CA certificate*/
            Certificate[] certificateChain = certManager.getKsClient().getKeyStore().getCertificateChain("agent");
            if (imported || (certificateChain.length > 1 && !TlsUtils
                    .isCertificateSignedBy(certificateChain[certificateChain.length - 1], tsClient.getLatestCACertificate()))) {
                createRenewalKeyStore();
            }

            result = "done";
        } catch (Exception e) {
            result = e.getMessage() == null ? e.getClass().toString() : e.getMessage();
        }
        return result;
    }
    //create renewal key store if one does not exist; can either be success or exception thrown
    public static synchronized void createRenewalKeyStore() throws Exception {
        AgentEngine agentEngine = AgentEngine.getInstance();
        AProperties agentProperties = agentEngine.getAgentProperties();
        Path newKsFile = agentEngine.getCertManager().getRenewalKeyStore().getKeyStorePath();
        if (!Files.exists(agentEngine.getCertManager().getRenewalKeyStore().getKeyStorePath())) {
            CertificateManager tmpCertManager = new CertificateManager();
            tmpCertManager.initAgentKeyStore("agent", agentEngine.getAgentHostname(),
                    newKsFile.toAbsolutePath().toString(), agentProperties.getKsPassEncoded(), agentProperties.getAllIPs(),
                    agentProperties.getAllHostnames());
            byte[] certificateRequest = tmpCertManager.getKsClient()
                    .createAgentCertificateRequest("agent", agentProperties.getAllIPs(), agentProperties.getAllHostnames());
            // The request lands next to the active key store, resolved through its absolute parent
            // directory, not next to the renewal store.
            Files.write(Paths.get(agentProperties.getKsFile()).toAbsolutePath().getParent().resolve("agent.csr"), certificateRequest);
        }
    }


    /**
     * Adds the certificate under an alias made of cert_ and the current epoch milliseconds, then
     * saves the trust store and sends an indication. Any exception becomes the returned text.
     */
    private String storeTrustedCert(String certificate) {
        String result;
        try {
            CertificateManager certManager = AgentEngine.getInstance().getCertManager();
            TrustStoreClient tsClient = certManager.getTsClient();
            tsClient.importCertificate("cert_" + System.currentTimeMillis(), certificate.getBytes());
            tsClient.saveKeyStore();
            AgentCertStateIndicationHelper.sendTrustedCertificateImported();
            result = "done";
        } catch (Exception e) {
            result = e.getMessage() == null ? e.getClass().toString() : e.getMessage();
        }
        return result;
    }

    /**
     * With a renewal store present, the signed chain is imported into it. If that import happens,
     * the current key store is moved to the backup path, the renewal store takes its place and is
     * reloaded, and a connection check is scheduled. Without a renewal store the chain goes
     * straight into the current key store and done is returned whether or not importCert imported
     * it. Afterwards, WEBSOCKET_ONLY and WEBSOCKET_TLS_ONLY agents restart their endpoint
     * asynchronously.
     */
    private String storeSignedCertificate(String certificateWithChain) {
        String result;
        try {
            CertificateManager certManager = AgentEngine.getInstance().getCertManager();
            KeyStoreClient renewalKeyStore = certManager.getRenewalKeyStore();
            if (renewalKeyStore.exists()) {
                RTLogger.print(1, "Renewal keystore found " + renewalKeyStore.getKeyStorePath());
                renewalKeyStore.loadKeyStore();
                // importCert returns false when the renewal store's agent certificate is no longer
                // self-signed, which leads to the message below instead of a swap.
                if (importCert(certificateWithChain, "agent",renewalKeyStore)) {
                    Path keyStorePath = certManager.getKsClient().getKeyStorePath();
                    Path bkpKeyStorePath = certManager.getBackedUpKeyStore().getKeyStorePath();
                    try {// moving key store as a backup
                        RTLogger.print(1, "Starting backup original keystore " + "mv " + keyStorePath + " " + bkpKeyStorePath);
                        // ATOMIC_MOVE fails with an IOException when the file system cannot move
                        // atomically. That lands in the outer catch, before anything has moved.
                        Files.move(keyStorePath, bkpKeyStorePath, StandardCopyOption.ATOMIC_MOVE);
                        try {
                            RTLogger.print(1, "Replacing original keystore " + "mv " + renewalKeyStore.getKeyStorePath() + " " + keyStorePath);
                            // REPLACE_EXISTING is needed in case a key store file reappeared at
                            // the original path after the backup move.
                            Files.move(renewalKeyStore.getKeyStorePath(), keyStorePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                            certManager.getKsClient().loadKeyStore();
                            //schedule connection check
                            //todo hardcoded 3min
                            AgentEngine.getInstance().getScheduledExecutor().schedule(new ConnectionCheckAfterKSSwitchTask(60 * 1000L), 3, TimeUnit.MINUTES);
                            result = "Successfully switched key stores";
                            RTLogger.print(1, result);
                            AgentCertStateIndicationHelper.sendAgentCertificateUpdate("normal", "Successfully updated agent certificate.");
                        } catch (IOException e) {
                            //some error but hopefully recoverable
                            try {
                                // Moves the backup back to the original path and reloads it, so
                                // the agent keeps its previous certificate.
                                Files.move(bkpKeyStorePath, keyStorePath, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                                certManager.getKsClient().loadKeyStore();
                                result = "ERROR: Could not switch key stores continue using the existing one.";
                                AgentCertStateIndicationHelper.sendAgentCertificateUpdate("major", "Could not switch key stores continue using the existing one");
                            } catch (IOException e1) {
                                // continue using the last loaded store
                                result = "ERROR: Could not switch key stores continue, could not restore keystore backup.";
                                // Both moves failed; the key store loaded in memory before the
                                // switch stays in use, and a critical indication is sent.
                                AgentCertStateIndicationHelper.sendAgentCertificateUpdate("critical", "Failed to restore the keystore from backup.");
                                RTLogger.print(1, "Failed to restore the keystore from backup ", e1);
                            }
                        }
                    } catch (IOException e) {
                        // failed to backup current key store do nothing in this case to avoid losing current key store after 2nd move() fails
                        RTLogger.print(1, "Switch of key stores has failed continue using the existing one.", e);
                        result = "Switch of key stores has failed continue using the existing one.";
                        AgentCertStateIndicationHelper.sendAgentCertificateUpdate("major", "Could not switch key stores continue using the existing one");
                    }
                } else {
                    result = "didn't import certificate since renewal_keystore contains signed cert.";
                    RTLogger.print(1, result);
                }
            } else {
                //didn't have to create renewal store before
                importCert(certificateWithChain, "agent", certManager.getKsClient());
                result = "done";
            }
            //in websocket agent might get restarted here
            if ("WEBSOCKET_ONLY".equals(agentEngine.getAgentProperties().getCommType())
                    || "WEBSOCKET_TLS_ONLY".equals(agentEngine.getAgentProperties().getCommType())) {
                agentEngine.getScheduledExecutor().execute(
                        agentEngine.getNettyEndpoint()::restart);
            }
        } catch (Exception e) {
            // The full certificate text is written to the log together with the exception.
            RTLogger.print(1, "Could not import signed certificate " + certificateWithChain, e);
            result ="Could not import signed certificate "+ e.getMessage();
            AgentCertStateIndicationHelper.sendAgentCertificateUpdate("major", result);
        }
        return result;
    }

    /**
     * Replaces the entry under the alias only while that entry is self-signed. It then saves the
     * store, sends a normal indication and returns true. Otherwise it sends a warning indication
     * and returns false without touching the store.
     */
    private boolean importCert(String certificateWithChain, String alias, KeyStoreClient ksClient) throws KeyStoreException, CertificateException, IOException, UnrecoverableEntryException, NoSuchAlgorithmException {
        boolean imported = false;
        if (ksClient.isSelfSignedCertificate(alias)) {
            ksClient.importPrivateKeyCertificate(alias, certificateWithChain.getBytes());
            ksClient.saveKeyStore();
            AgentCertStateIndicationHelper.sendAgentCertificateUpdate("normal", "Successfully imported agent certificate.");
            RTLogger.print(1, "Signed agent certificate successfully imported " + ksClient.getKeyStorePath().getFileName().toString());
            imported = true;
        } else {
            AgentCertStateIndicationHelper.sendAgentCertificateUpdate("warning", "Skipped agent certificate import, since certificate in keystore not self signed.");
            RTLogger.print(1, "Skipped agent certificate import, since certificate in keystore not self signed. " + ksClient.getKeyStorePath().getFileName().toString());
        }
        return imported;
    }

    /**
     * Runs the given command line and writes result code and output to the stream.
     */
    public void processExecAction(SDataOutputStream out, String command, int secondsToWait) throws IOException{
        AgentActionResponse resp = processExecAction(null, null, command, secondsToWait);
        out.writeInt(resp.getResultCode());
        out.writeUTF(resp.getOutput());
    }
    
    /**
     * Gated by the actions flag like processJavaAction. The first token of the command, found by
     * processQuoted, has its path separators adapted: outside OS 1, backslashes become forward
     * slashes, and on OS 1 forward slashes become backslashes. For example, bin\run.sh -x becomes
     * bin/run.sh -x on a non-Windows system. The command then runs through ExecUtils.exec2 and the
     * two output streams are merged into the reply.
     */
    public AgentActionResponse processExecAction(String server, String operationId, 
            String command, int secondsToWait) throws IOException{
        AgentActionResponse resp = new AgentActionResponse(server, operationId);
        // check if actions are allowed
        if (!AgentEngine.getInstance().getAgentProperties().isActionsEnabled()){
            return resp.setResultCode(3).setOutput("Actions is not allowed");
        }
        
        StringBuilder sb = new StringBuilder();
        StrUtils strUtils = new StrUtils();
        String[] commandArr = strUtils.processQuoted(command);
        String firstCmd = commandArr[0];
        if (firstCmd.indexOf('\\') != -1){
            if (SystemUtils.OS == 1) {
                // on windows -> exe normal, on lin/bsd -> exe must have fwslash
            } else {
                // replace backslashes with fwslash
                String newFirst = firstCmd.replace('\\', '/');
                // Pattern.quote and quoteReplacement keep backslashes and dollar signs in the path
                // literal; only the first occurrence in the whole command string is replaced.
                command = command.replaceFirst(Pattern.quote(firstCmd), Matcher.quoteReplacement(newFirst));
            }
        }
        if (firstCmd.indexOf('/') != -1) {
            if (SystemUtils.OS == 1) {
                // replace fwslash with backslashes
                String newFirst = firstCmd.replace('/', '\\');
                command = command.replaceFirst(Pattern.quote(firstCmd), Matcher.quoteReplacement(newFirst));
            }
        }
        
        // FILE_SPI_DIR and the wait limit go to exec2 unchanged, and the process result code is
        // copied as is into the response.
        ExecResult er=ExecUtils.exec2(command, 
            agentEngine.FILE_SPI_DIR, secondsToWait);
        resp.setResultCode(er.resultCode);
        // On a non-zero code the error lines come first, then a blank line and the standard
        // output, if any. On success the order is reversed. In both lists empty lines are dropped
        // except the last one. For example, error lines "", "boom", "" produce boom followed by
        // two newlines.
        if (er.resultCode != 0){
            // if error
            for (int i = 0; i < er.m_errorMessages.size(); i++){
                String msg = er.m_errorMessages.get(i);
                if (msg.length() != 0 || i == er.m_errorMessages.size() - 1){
                    sb.append(msg).append('\n');
                }
            }
            if (er.m_outMessages.size() > 0){
                sb.append('\n');
                for (int i = 0; i < er.m_outMessages.size(); i++){
                    String msg = er.m_outMessages.get(i);
                    if (msg.length() != 0 || i == er.m_outMessages.size() - 1){
                        sb.append(msg).append('\n');
                    }
                }
            }
            resp.setOutput(sb.toString());
        }else{
            for (int i = 0; i < er.m_outMessages.size(); i++){
                String msg = er.m_outMessages.get(i);
                if (msg.length() != 0 || i == er.m_outMessages.size() - 1){
                    sb.append(msg).append('\n');
                }
            }
            for (int i = 0; i < er.m_errorMessages.size(); i++){
                String msg = er.m_errorMessages.get(i);
                if (msg.length() != 0 || i == er.m_errorMessages.size() - 1){
                    sb.append(msg).append('\n');
                }
            }
            resp.setOutput(sb.toString());
        } 
        // The whole merged output is logged at level 3 together with the result code.
        RTLogger.print(3, 
                "Action done. RC=" + er.resultCode + " >>>" + sb);
        
        return resp;
    }

    private void cmdGetLogLevel(AgentActionResponse resp){
        resp.setOutput("current loglevel = " + RTLogger.getCurrentLevel());
    }

    /**
     * Parses the level, applies it, writes the logger configuration and then the agent properties.
     * Any failure, including a non-numeric level, gives code 1 with the usage text as output.
     */
    private void cmdSetLogLevel(AgentActionResponse resp, StringBuilder sb, String s){
        try {
            int level = Integer.parseInt(s);
            RTLogger.setLevel(level);
            RTLogger.storeConfig();
            sb.append("LOGLEVEL now set to " + level);
            resp.setOutput("LOGLEVEL now set to " + level);
            agentEngine.storeProps();
        }catch (Throwable e) {
            sb.append(AGENT_CMD_SET_LOGLEVEL).append(" command failed.\n");
            resp.setResultCode(1);
            resp.setOutput(echoUsage());
        }
    }

    /**
     * splitArray[2] is the file count and splitArray[3] a size parsed by RTLogger.parseMaxSize.
     * The size is applied before the count. The reply shows the size divided by 1048576 with
     * integer division, so 10485760 appears as 10MB. A short array or a bad number gives code 1
     * and the usage text.
     */
    private void cmdSetLogLimits(AgentActionResponse resp, StringBuilder sb, String[] splitArray){
        try {
            int count = Integer.parseInt(splitArray[2]);
            long size = RTLogger.parseMaxSize(splitArray[3]);
            RTLogger.setMaxSize(size);
            RTLogger.setMaxCount(count);
            RTLogger.storeConfig();
            sb.append("LOGCOUNT now set to ").append(RTLogger.getMaxFileCount()).append('\n');
            sb.append("LOGSIZE now set to ").append(RTLogger.getMaxSize() / (1024 * 1024)).append("MB");
            resp.setOutput(sb.toString());
            agentEngine.storeProps();
        } catch (Throwable e){
            sb.append(AGENT_CMD_SET_LOGLIMITS).append(" command failed.\n");
            resp.setResultCode(1);
            resp.setOutput(echoUsage());
        }
    }
    
    /**
     * With no value, or any token count other than three, the flag defaults to true.
     * Boolean.parseBoolean returns true only for true in any case and false for anything else
     * without throwing, so SHARED_IP yes sets false.
     */
    private void cmdSetSharedIP(AgentActionResponse resp, String[] splitArray) {
        boolean isSharedIP=true;
        if (splitArray.length == 3){
            try {
                isSharedIP = Boolean.parseBoolean(splitArray[2].toLowerCase());
            }catch (Throwable e) {
                // invalid value, keep default
            }
        }
        agentEngine.setSharedIP(isSharedIP);
        resp.setOutput(AGENT_CMD_SHARED_IP + " has been set to " + isSharedIP);
    }
    
    /**
     * An accepted but empty value is stored as the current directory, a single dot. An invalid
     * value leaves the properties unchanged and returns code 1.
     */
    private void cmdSetFtDir(AgentActionResponse resp, String newFtDir) {
        //check if path is valid then update it in AP
        String ftDir = newFtDir;
        if (AProperties.isValidPath(ftDir)) {
            if (ftDir.isEmpty()){
                ftDir=".";
            }
            agentEngine.getAgentProperties().setFtDir(ftDir);
            agentEngine.getAgentProperties().save();
            resp.setOutput("FT_DIR updated to " + ftDir);
        } else {
            resp.setOutput("Given value : '"+ftDir+"' is not valid").setResultCode(1);
        }
    }

    /**
     * Exactly one parameter is accepted. The new size is saved to the properties and applied to
     * the calc engine, and the reply reads the stored value back.
     */
    private void cmdSetMaxMonitorSeriesSize(AgentActionResponse resp, StringBuilder sb, String[] splitArray) {
        if (splitArray.length != 3) {
            resp.setResultCode(1).setOutput("Invalid parameter");
            return;
        } else {
            String maxMsSize = splitArray[2].toLowerCase();
            try {
                int inmaxMsSize = Integer.parseInt(maxMsSize);
                agentEngine.getAgentProperties().setMaxMonitorSeriesSize(inmaxMsSize);
                agentEngine.getAgentProperties().save();
                agentEngine.getCalcEngine().setMaxMonitorSeriesSize(inmaxMsSize);
                sb.append("MaxMsSize=").append(agentEngine.getAgentProperties().getMaxMonitorSeriesSize());
                resp.setOutput(sb.toString());
                return;
            } catch (NumberFormatException e) {
                resp.setResultCode(1).setOutput("Invalid parameter. Integer expected.");
                return;
            }
        }
    }

    /**
     * The service name is splitArray[2]. Values are copied into a TreeMap so keys print in sorted
     * order, one key : [values] line each. An unknown name is reported in the output with code
     * unchanged, while any exception gives code 1 with its message.
     */
    private void cmdLookupServiceData(AgentActionResponse resp, StringBuilder sb, String[] splitArray) {
        try{
            if (splitArray.length < 3)
                throw new RuntimeException("Please specify lookup service name");

            ILookup ls = ((Env)Env.getInstance()).getLookupService(splitArray[2]);
            if (ls != null){
                sb.append(ls.getInfo()).append('\n');
                Map<String, List<String>> values = new TreeMap<>(ls.getValues());
                for (Map.Entry<String, List<String>> en : values.entrySet())
                    sb.append(en.getKey()).append(" : ").append(en.getValue()).append('\n');
            }else
                sb.append("Lookup service not found: " + splitArray[2]).append('\n');

            resp.setOutput(sb.toString());
        }catch (Throwable e){
            resp.setResultCode(1).setOutput(e.getMessage());
        }
    }

    /**
     * Prints each lookup service name from Env on its own line; an exception gives code 1 with its
     * message.
     */
    private void cmdLookupService(AgentActionResponse resp, StringBuilder sb) {
        try{
            List<String> services = ((Env)Env.getInstance()).getLookupServices();
            for(String service : services)
                sb.append(service).append('\n');

            resp.setOutput(sb.toString());
        }catch (Throwable e){
            resp.setResultCode(1).setOutput(e.getMessage());
        }
    }

    /**
     * Only the first equals sign splits the token, so GETHASH=/data/a=b.txt hashes the file
     * /data/a=b.txt. FileSyncUtils.getDigest produces the report text.
     */
    private void cmdGetHash(String command, AgentActionResponse resp) {
        String file = command.substring(command.indexOf('=') + 1);
        File fcheck = new File(file);
        try {
            String report = FileSyncUtils.getDigest(fcheck);
            resp.setOutput(report);
        } catch (Throwable e) {
            resp.setResultCode(1).setOutput(e.getMessage());
        }
    }

    /**
     * Each named task runs on a new thread at once, next to any run the scheduler makes, and this
     * method does not wait for it. Each name gets its own runs now or not found line.
     */
    private void cmdTriggerPolicyNow(AgentActionResponse resp, StringBuilder sb, String[] splitArray) {
        for (int i=2;i<splitArray.length;i++){
            String policyName = splitArray[i];
            SchedulerTask st = AgentEngine.getInstance().getScheduler().getTask(policyName);
            if (st != null){
                Thread tr = new Thread(st);
                tr.start();
                sb.append("Policy ").append(policyName).append(" runs now.\n");
            }else{
                sb.append("Policy ").append(policyName).append(" not found!\n");
            }
        }
        resp.setOutput(sb.toString());
    }

    /**
     * Defaults are -1, -1 and 0, and a missing or non-numeric token keeps its default. The command
     * is rejected only when both the first two values are -1. So SET_MSD_SETTINGS 20 stores 20
     * messages per minute, a block period of -1 and quarantine 0, then reconfigures the message
     * storm filter with the same three values.
     */
    private void cmdSetMSD(AgentActionResponse resp, StringBuilder sb, String[] splitArray) {
        int msd_mpm=-1,msd_bp=-1,msd_qp=0;
        try{msd_mpm=Integer.parseInt(splitArray[2]);}catch (Throwable e) {}
        try{msd_bp=Integer.parseInt(splitArray[3]);}catch (Throwable e) {}
        try{msd_qp=Integer.parseInt(splitArray[4]);}catch (Throwable e) {}
        if (msd_mpm == -1 && msd_bp == -1) {
            resp.setResultCode(1).setOutput(
                    "Invalid parameters. expected <max_messages_per_minute> <block_time_minutes>");
        } else {
            agentEngine.getAgentProperties().setMsgMaxPerMin(msd_mpm);
            agentEngine.getAgentProperties().setMsdBlockMin(msd_bp);
            agentEngine.getAgentProperties().setMsdQuarantineMin(msd_qp);

            agentEngine.storeProps();
            agentEngine.getMessageStormFilter().configureDefaults(msd_mpm, msd_bp, msd_qp);
            sb.append ("Maximum message per minute: ").append(
                    agentEngine.getAgentProperties().getMsdMaxPerMin()).append('\n');
            sb.append ("Blocking period (minutes): ").append(
                    agentEngine.getAgentProperties().getMsdBlockMin()).append('\n');
            resp.setOutput(sb.toString());
        }
    }

    /**
     * Each name from splitArray[2] on is unquoted and removed from the variable map only when
     * getVariable finds it; every name gets its own removed or not found line.
     */
    private void cmdRemoveVar(AgentActionResponse resp, String[] splitArray) {
        StringBuilder sbs = new StringBuilder();
        for (int i = 2; i < splitArray.length; i++) {
            String varName = new StrUtils().removeQuotesStrict(splitArray[i]);
            if (Env.getInstance().getVariable(varName) != null) {
                Env.getInstance().getVariables().remove(varName);
                sbs.append("var '").append(varName).append("' removed\n");
            } else {
                sbs.append("var '").append(varName).append("' not found\n");
            }
        }
        resp.setOutput(sbs.toString());
    }

    /**
     * With a name, returns its value plus a newline, or VARIABLE_NOT_DEFINED when unset. With no
     * name, returns the whole Env listing, so the initial not defined text is always replaced.
     */
    private void cmdGetVar(AgentActionResponse resp, String[] splitArray) {
        String value = "not defined";
        if (splitArray.length > 2) {
            String varname = new StrUtils().removeQuotesStrict(splitArray[2]);
            value = Env.getInstance().getVariable(varname);
            if (value == null) {
                value = "VARIABLE_NOT_DEFINED\n";
            } else {
                value += '\n';
            }
        } else {
            value = Env.getInstance().toString();
        }
        resp.setOutput(value);
    }

    /**
     * ON, in any case, enables logging, and any other word disables it. With ON, tokens 3 and 4
     * are count and size and policy names start at 5; otherwise names start at 3. The ON check
     * only demands that one of the two is positive. For example, ON 3 0 p1 sets p1's count to 3,
     * leaves its size, enables it and stores p1.
     */
    private void cmdSetPLog(AgentActionResponse resp, StringBuilder sb, String[] splitArray,
            PolicyRepository policyRepository) {
        if (splitArray.length >= 4) {
            try {
                String onoff = splitArray[2];
                boolean enabled = "ON".equalsIgnoreCase(onoff);
                int start = 3;
                int count = 0;
                int size = 0;
                if (enabled) {
                    String logcount = splitArray[start++];
                    String logsize = splitArray[start++];
                    count = Integer.parseInt(logcount);
                    size = Integer.parseInt(logsize);
                    if (!(count > 0 || size > 0)) {
                        throw new RuntimeException("LOGCOUNT and LOGSIZE values must be > 0");
                    }
                }

                //extract policyName arguments
                Pattern numb = Pattern.compile("\\d+");
                // Purely numeric tokens are skipped, so OFF 5 10 polA ignores the numbers and
                // turns off logging for polA. Only message policies are looked up.
                for (int i = start; i < splitArray.length; i++) {
                    String msgPolicyName = splitArray[i];
                    if (!numb.matcher(msgPolicyName).matches()) {
                        MsgPolicy mp = policyRepository.getMsgPolicy(msgPolicyName);
                        if (mp != null) {
                            // Count and size are written only when positive, so OFF, which leaves
                            // both at 0, keeps a policy's previous limits.
                            if (count > 0) {
                                mp.setPlogLogcount(count);
                            }
                            if (size > 0) {
                                mp.setPlogLogsize(size);
                            }
                            mp.setPlogEnabled(enabled);
                            policyRepository.storePolicy(mp);
                            sb.append("Indication Policy ").append(msgPolicyName).append(" set PLOG=").append(onoff)
                                    .append('\n');
                        } else {
                            sb.append("Indication Policy ").append(msgPolicyName).append(" not found").append('\n');
                        }
                    }
                }
                resp.setOutput(sb.toString());
            } catch (Throwable e) {
                resp.setResultCode(1).setOutput("Invalid parameters: " + e.getMessage());
            }
        } else {
            resp.setResultCode(1).setOutput("Invalid parameters");
        }
    }

    /**
     * Builds a multi-line key: value report of version, identity, server connection, proxy,
     * memory, logging, OS, Java, queue sizes and indication counters. Sections wrapped in empty
     * catches are simply left out if they throw. The rest of the report is built regardless.
     */
    private void cmdGetStatus(AgentActionResponse resp, StringBuilder sb, PolicyRepository policyRepository) {
        DecimalFormat df = new DecimalFormat("#.##");
        String status = "no";
        // Without a send task the pending-updates check decides the Buffering line; with one, its
        // isBuffering flag does.
        if (agentEngine.sendTask == null) {
            status = agentEngine.pendingUpdates()?"yes":"no";
        } else if (agentEngine.sendTask.isBuffering){
            status="yes";
        }
        sb.append("Version: ").append(agentEngine.getAgentVersion()).append('\n');
        sb.append("Started: ").append(AgentHealth.getStartTime()).append('\n');
        sb.append("PID: ").append(AgentEngine.PID).append('\n');
        sb.append("ID: ").append(agentEngine.getAgentID()).append('\n');
        sb.append("Enabled: ").append(!agentEngine.getDisabled()).append('\n');
        sb.append("FixedHostname: ").append(agentEngine.isFixedHostnameUsed()).append('\n');
        sb.append("Hostname: ").append(agentEngine.getAgentHostname()).append('\n');
        sb.append("FixedIP: ").append(agentEngine.isFixedIPUsed()).append('\n');
        sb.append("IP: ").append(agentEngine.getAgentIP()).append('\n');
        sb.append("Port: ").append(agentEngine.getAgentPort()).append('\n');
        sb.append("ServerStatus: ");

        // Modes 0 to 8 map to a server status text; any other mode leaves the label empty before
        // the newline.
        switch (agentEngine.getMode()) {
            case 0:
                sb.append("Connecting to the server");
                break;
            case 1:
                sb.append("Server online");
                break;
            case 2:
            case 3:
                sb.append("Server offline");
                break;
            case 4:
            case 5:
            case 6:
                sb.append("Server probably firewalled");
                break;
            case 7:
                sb.append("Waiting connection from the server");
                break;
            case 8:
                sb.append("Server connected");
                break;
        }
        sb.append('\n');
        sb.append("ServerHostname: ").append(agentEngine.getServers().getCurrentServer().getHost())
                .append('\n');
        sb.append("ServerIP: ").append(agentEngine.getServers().getCurrentServer().getPublicIP())
                .append('\n');
        sb.append("ServerPort: ").append(agentEngine.getServers().getCurrentServer().getPort())
                .append('\n');

        sb.append("Proxy: ");
        if (agentEngine.getAgentProperties().getProxyHost() != null) {
            sb.append(agentEngine.getAgentProperties().getProxyType()).append(' ').append(agentEngine.getAgentProperties().getProxyHost())
            .append(':').append(agentEngine.getAgentProperties().getProxyPort()).append('\n');
        } else {
            sb.append("none\n");
        }
        sb.append("CommType: ").append(agentEngine.getAgentProperties().getCommType()).append('\n');
        sb.append("ClusterNodes: ").append(agentEngine.getClusterNodes()).append('\n');
        sb.append("Buffering: ").append(status).append('\n');
        sb.append("Buffers limit: ").append(agentEngine.getMonitorQueue().m_max_messages).append('\n');
        try {
            if (agentEngine.m_hb == null) {
                sb.append("HB interval: ").append(" not running\n");
            } else {
                // The heartbeat interval is held in milliseconds and printed in whole seconds.
                sb.append("HB interval: ")
                        .append(agentEngine.m_hb.getInterval() / 1000).append(" sec\n");
            }
        } catch (Throwable e) {
        }

        Runtime runtime = Runtime.getRuntime();
        sb.append("IsLowMemory: ").append(AgentHealth.isLowMemory() ? "yes" : "no").append('\n');
        sb.append("FreeMemory: ").append(runtime.freeMemory()).append('\n');
        sb.append("MaxMemory: ").append(runtime.maxMemory()).append('\n');
        sb.append("TotalMemory: ").append(runtime.totalMemory()).append('\n');
        // Free memory counts the heap not yet reserved plus the free part of the reserved heap.
        // With a max of 1024 MB, a total of 256 MB and 56 MB free, it gives 768 + 56 = 824 MB. The
        // percentage below is then 824 * 100 / 1024, about 80.47.
        long totalFreeMem = ( runtime.maxMemory() - runtime.totalMemory() ) + runtime.freeMemory();
        double tfmmb = (double)totalFreeMem / (1024 * 1024);
        sb.append("TotalFreeMemoryMB: ").append(df.format(tfmmb)).append('\n');
        double tfmpct = (100 * tfmmb) / ((runtime.maxMemory() / (double)(1024*1024)));
        sb.append("TotalFreeMemoryPct: ").append(df.format(tfmpct)).append('\n');
        // Counts monitor policies and message policies together.
        sb.append("Policies: ").append(policyRepository.m_knownMonitors.size()
                + policyRepository.m_knownMsgPolicies.size()).append('\n');
        sb.append("MaxLogCount: ").append(RTLogger.getMaxFileCount()).append('\n');
        sb.append("MaxLogSize: ").append(RTLogger.getMaxSizeMB()).append("MB\n");
        sb.append("Logfile: ").append(RTLogger.getCurrentFileName()).append('\n');
        sb.append("Loglevel: ").append(RTLogger.getCurrentLevel()).append('\n');
        sb.append("OS.LABEL=").append(AgentEngine.getInstance().getAgentOS()).append('\n');
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        sb.append("OS.NAME=").append(os.getName()).append('\n');
        sb.append("OS.VERSION=").append(os.getVersion()).append('\n');
        sb.append("OS.ARCH=").append(os.getArch()).append('\n');

        RuntimeMXBean runtimeBean = ManagementFactory.getRuntimeMXBean();
        sb.append("JAVA.HOME=").append(System.getProperty("java.home")).append('\n');
        sb.append("JAVA.VMNAME=").append(runtimeBean.getVmName()).append('\n');
        sb.append("JAVA.VMVENDOR=").append(runtimeBean.getVmVendor()).append('\n');
        sb.append("JAVA.VMVER=").append(runtimeBean.getVmVersion()).append('\n');
        try {
            sb.append("Locale=").append(Locale.getDefault()).append('\n');
        } catch (Throwable e) {
        }
        try {
            sb.append("TimeZoneID=").append(TimeZone.getDefault().getID()).append('\n');
        } catch (Throwable e) {
        }

        sb.append("##################################################\n");
        sb.append("PreProcessingMonQueueSize=").append(AgentHealth.getInQueueSizeAll_Mon()).append('\n');
        sb.append("TotalReceivedMonitorValues=").append(AgentHealth.getMonitorValuesCount()).append('\n');
        long delta = System.currentTimeMillis() - agentEngine.m_startTime;
        // After the first hour the rate is total divided by elapsed milliseconds times 3600000, so
        // 7200 values in two hours give 3600. Within the first hour the raw total is shown
        // instead. The indication rate below follows the same rule.
        double riphV = (double) AgentHealth.getMonitorValuesCount() / delta;
        if (delta > 1000L * 60 * 60) {
            riphV *= (60*60*1000);
        } else {
            riphV = AgentHealth.getMonitorValuesCount();
        }
        sb.append("ReceivedMonValuesPerHourRatio=").append(df.format(riphV)).append('\n');
        sb.append("TotalNewMonitorValues=").append(AgentHealth.getTotalNewMonitorValues()).append('\n');
        sb.append("PreProcessingIndiQueueSize=").append(AgentHealth.getInQueueSizeAll()).append('\n');
        sb.append("TotalReceivedIndications=").append(AgentHealth.getTotalIn()).append('\n');
        double riph = (double) AgentHealth.getTotalIn() / delta;
        if (delta > 1000L * 60 * 60) {
            riph *= (60*60*1000);
        } else {
            riph = AgentHealth.getTotalIn();
        }
        sb.append("ReceivedIndicationsPerHourRatio=").append(df.format(riph)).append('\n');
        sb.append("TotalMatchedIndications=").append(AgentHealth.getTotalMatched()).append('\n');
        sb.append("RI_SnmpTraps=").append(AgentHealth.getSnmpTrapsCount()).append('\n');
        // One line per policy counter, in the map's own iteration order.
        Map<String, AtomicLong> mapCounters = AgentHealth.getPolicyCounts();
        Iterator<Map.Entry<String, AtomicLong>> it = mapCounters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, AtomicLong> entry = it.next();
            sb.append("RI_4Policy:").append(entry.getKey()).append("=").append(entry
                    .getValue()).append('\n');
        }
        sb.append("RI_Other=").append(AgentHealth.getNonPolicySpecificIndis()).append('\n');
        sb.append("MonOutQueueSize=").append(agentEngine.getMonitorQueue().size()).append('\n');
        sb.append("IndiOutQueueSize=").append(agentEngine.getMessageQueue().size()).append('\n');
        sb.append("PerfOutQueueSize=").append(agentEngine.getPerfQueue().size()).append('\n');

        resp.setOutput(sb.toString());
        // The level is checked before logging so the print call is skipped below level 4.
        if (RTLogger.getCurrentLevel() >= 4) {
            try {
                RTLogger.print(4, "STATUS printed.");
            } catch (Throwable e) {
            }
        }
    }
    
    /**
     * The policy name is splitArray[2]. A monitor policy with call type JAVA is tried first, then
     * a message policy with the same call type. Either one is wrapped in a NullMonSubmitter, run
     * for at most secondsToWait, and the submitter's output is returned. A monitor failure reports
     * Invalid parameters, a message-policy failure reports the exception text, and any other
     * policy gives Policy not found.
     */
    private void cmdEmulateJavaMonCall(int secondsToWait, AgentActionResponse resp, String[] splitArray) {
        if (splitArray.length > 2){
            String monitorName = splitArray[2];
            Policy pol = agentEngine.getPolicyRepository().getPolicy(monitorName);
            if (pol != null && pol.getCallType().equals("JAVA")){
                try {
                    NullMonSubmitter jmt = new NullMonSubmitter(pol);
                    emulateRun(secondsToWait, jmt);
                    resp.setOutput(jmt.getOutput());
                } catch (JavaMonitorExeption e) {
                    resp.setResultCode(1).setOutput("Invalid parameters");
                }
            }else{
                MsgPolicy mp = agentEngine.getPolicyRepository().getMsgPolicy(monitorName);
                if (mp != null && mp.getCallType().equals("JAVA")){
                    try {
                        NullMonSubmitter jmt = new NullMonSubmitter(mp);
                        emulateRun(secondsToWait, jmt);
                        resp.setOutput(jmt.getOutput());
                    } catch (JavaMonitorExeption e) {
                        resp.setResultCode(1).setOutput(e.getMessage());
                    }
                }else{
                    resp.setResultCode(1).setOutput("Policy not found: " + monitorName);
                }
            }
        }else{
            resp.setResultCode(1).setOutput("Invalid parameters");
        }
    }
    
    /**
     * Lists monitor policies and then message policies, each group sorted by name. A
     * four-character prefix shows the runtime enabled state as E or D, then D during a
     * deactivation time, then P when policy logging is on (monitors always show a dash), then the
     * configured enabled flag. A monitor line might read E--E cpu (3) followed by its type.
     */
    private void cmdPolicies(AgentActionResponse resp, StringBuilder sb, PolicyRepository policyRepository) {
        List<String> assignedMonitors = new ArrayList<String>(policyRepository.getAssignedMonitors());
        Collections.sort(assignedMonitors);
        for (Iterator<String> it = assignedMonitors.iterator(); it.hasNext();) {
            String name = it.next();
            // The name comes from the repository's assigned list and is dereferenced without a
            // null check.
            AbstractPolicy p = policyRepository.getPolicy(name);
            sb.append(p.isEnabledCheckRuntime(Env.getInstance())? ENABLED : DISABLED);
            sb.append(p.isDeactivationTime(System.currentTimeMillis())? 'D' : '-');
            sb.append('-');
            sb.append(p.isEnabled()? ENABLED : DISABLED);
            sb.append(' ').append(p.getName()).append(" (").
                    append(p.getVersion()).append(')');
            sb.append(' ').append(p.getPolicyType());
            sb.append('\n');
        }
        
        List<String> assignedMessages = new ArrayList<String>(policyRepository.getAssignedMessages());
        Collections.sort(assignedMessages);
        for (Iterator<String> it = assignedMessages.iterator(); it.hasNext();) {
            String name = it.next();
            MsgPolicy p = policyRepository.getMsgPolicy(name);
            sb.append(p.isEnabledCheckRuntime(Env.getInstance())? ENABLED : DISABLED);
            sb.append(p.isDeactivationTime(System.currentTimeMillis())? 'D' : '-');
            sb.append(p.isPlogEnabled()? 'P' : '-');
            sb.append(p.isEnabled()? ENABLED : DISABLED);
            sb.append(' ').append(p.getName()).append(" (").
                    append(p.getVersion()).append(')');
            sb.append(' ').append(p.getPolicyType());
            sb.append('\n');
        }

        resp.setOutput(sb.toString());
    }

    /**
     * A lone star expands to all assigned message and monitor policy names. Two empty placeholders
     * keep the loop's start index of 2 valid for the rebuilt array. Each name is tried as a
     * Policy, then as a MsgPolicy, enabled, stored and logged. Unknown names are listed on a
     * second line, and no names at all give code -1 with the syntax.
     */
    private void cmdEnablePolicy(AgentActionResponse resp, StringBuilder sb, String[] splitArray,
            PolicyRepository pr){
        if (splitArray.length > 2){
            sb.append("Policies enabled: ");
            if (splitArray.length == 3 && splitArray[2].equals("*")){
                List<String> all = new LinkedList<String>();
                all.add("");
                all.add("");
                all.addAll(pr.getAssignedMessages());
                all.addAll(pr.getAssignedMonitors());
                splitArray = all.toArray(new String[]{});
            }
            StringBuffer notfound = new StringBuffer();
            notfound.append("Policies not found: ");
            boolean somePolNotFound=false;
            for (int i = 2; i < splitArray.length; i++){
                String policyName = splitArray[i].trim();
                Policy p = pr.getPolicy(policyName);
                if (p != null){
                    sb.append(policyName).append(' ');
                    p.setEnabled(true);
                    pr.storePolicy(p);
                    RTLogger.print(2, policyName + " " + ENABLED);
                }else{
                    MsgPolicy mp = pr.getMsgPolicy(policyName);
                    if (mp != null){
                        sb.append(policyName).append(' ');
                        mp.setEnabled(true);
                        pr.storePolicy(mp);
                        RTLogger.print(2, policyName + " " + ENABLED);
                    }else{
                        somePolNotFound=true;
                        notfound.append(policyName).append(' ');
                    }
                }
            }
            if (somePolNotFound) sb.append('\n').append(notfound);
            resp.setOutput(sb.toString());
        }else{
            resp.setResultCode(-1);
            resp.setOutput("Syntax: AGENT " + AGENT_CMD_ENABLE_POLICY + 
                    " <policy1> <policy2> ...");
        }
        
    }
    
    /**
     * Same lookup order and reporting as enabling, but without star expansion: every name must be
     * given explicitly.
     */
    private void cmdDisablePolicy(AgentActionResponse resp, StringBuilder sb, String[] splitArray,
            PolicyRepository pr){
        if (splitArray.length > 2){
            StringBuffer notfound = new StringBuffer();
            notfound.append("Policies not found: ");
            boolean somePolNotFound=false;
            sb.append("Policies disabled: ");
            for (int i = 2; i < splitArray.length; i++){
                String policyName = splitArray[i].trim();
                Policy p = pr.getPolicy(policyName);
                if (p != null){
                    sb.append(policyName).append(' ');
                    p.setEnabled(false);
                    pr.storePolicy(p);
                    RTLogger.print(2, policyName + " " + DISABLED);
                }else{
                    MsgPolicy mp = pr.getMsgPolicy(policyName);
                    if (mp != null){
                        sb.append(policyName).append(' ');
                        mp.setEnabled(false);
                        pr.storePolicy(mp);
                        RTLogger.print(2, policyName + " " + DISABLED);
                    }else{
                        somePolNotFound=true;
                        notfound.append(policyName).append(' ');
                    }
                }
            }
            if (somePolNotFound) sb.append('\n').append(notfound);
            resp.setOutput(sb.toString());
        }else{
            resp.setResultCode(-1);
            resp.setOutput("Syntax: AGENT " + AGENT_CMD_DISABLE_POLICY + 
                    " <policy1> <policy2> ...");
        }
    }
    
    /**
     * Every extra token is a key prefix, and a series is included when its key starts with any of
     * them; with no tokens every series is included. Each match contributes its toJson form, and
     * the array is serialized by Gson in the map's iteration order.
     */
    private void cmdGetMonitorHistory(AgentActionResponse resp, String[] splitArray) {
        Set<String> filters = new HashSet<String>();
        if (splitArray.length > 2){
            for (int i = 2; i < splitArray.length; i++){
                filters.add(splitArray[i]);
            }
        }
        JsonArray array = new JsonArray();
        for (Map.Entry<String, MonitorSerie> en : 
            agentEngine.getCalcEngine().monitorSeries.entrySet()){
            boolean foundMatch = false;
            if (filters.size() > 0){
                for (String filter : filters) {
                    if (en.getKey().startsWith(filter)){
                        foundMatch = true;
                        break;
                    }
                }
                
            } else {
                foundMatch = true;
            }
            if (foundMatch){
                array.add(en.getValue().toJson());
            }
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();
        resp.setOutput(gson.toJson(array));
    }
    
    /**
     * Works on a sorted copy of the keys. Each series is then fetched from monitorSeries, and a
     * key without a series there is skipped. The header line tells an empty set of monitors apart
     * from a populated one.
     */
    private void cmdGetActiveValues(AgentActionResponse resp, StringBuilder sb) {
        List<String> keys = new ArrayList<String>(agentEngine
                .getCalcEngine().getMonitorSeries().keySet());
        Collections.sort(keys);
        if (keys.size() > 0) {
            sb.append("# Monitor values:\n");
        }else{
            sb.append("# No monitors deployed.");
        }
        for (String key : keys) {
            MonitorSerie serie = agentEngine.getCalcEngine().monitorSeries.get(key);
            if (serie != null) {
                sb.append(key).append('=').append(serie.getLatestValueAsString()).append('\n');
            }
        }
        resp.setOutput(sb.toString());
    }
    
    /**
     * Exactly one parameter, in milliseconds. The reply is set before the property is stored, and
     * a failure in storing replaces it with code 1 and the usage text.
     */
    private void cmdSetHbRTimeout(AgentActionResponse resp, StringBuilder sb, String[] splitArray) {
        try{
            if (splitArray.length != 3){
                throw new RuntimeException("Invalid parameters");
            }
            String interval = splitArray[2].toLowerCase();
            int number = Integer.parseInt(interval);
            sb.append("Agent HB Read timeout is now: " + number + " ms.");
            resp.setOutput(sb.toString());
            agentEngine.getAgentProperties().setHbReadTimeoutMs(number);
            agentEngine.storeProps();
        }catch (Throwable e) {
            sb.append(AGENT_CMD_SET_HB_CTIMEOUT).append(" command failed.\n").append(e.getMessage());
            resp.setResultCode(1);
            resp.setOutput(echoUsage());
        }
        
    }

    /**
     * Same checks and order as the read-timeout handler; the value is stored as the heartbeat
     * connect timeout in milliseconds.
     */
    private void cmdSetHbCTimeout(AgentActionResponse resp, StringBuilder sb, String[] splitArray) {
        try{
            if (splitArray.length != 3){
                throw new RuntimeException("Invalid parameters");
            }
            String interval = splitArray[2].toLowerCase();
            int number = Integer.parseInt(interval);
            sb.append("Agent HB Connect timeout is now: " + number + " ms.");
            resp.setOutput(sb.toString());
            agentEngine.getAgentProperties().setHbConnectTimeoutMs(number);
            agentEngine.storeProps();
        }catch (Throwable e) {
            sb.append(AGENT_CMD_SET_HB_CTIMEOUT).append(" command failed.\n").append(e.getMessage());
            resp.setResultCode(1);
            resp.setOutput(echoUsage());
        }
    }

    /**
     * The interval is in seconds. It is stored first, then the current heartbeat task is removed
     * from the scheduler by name, and initHB builds it again. When no heartbeat exists there is
     * nothing to remove and initHB still runs.
     */
    private void cmdSetHbInterval(AgentActionResponse resp, StringBuilder sb, String[] splitArray, 
            Scheduler scheduler) {
        try{
            if (splitArray.length != 3){
                throw new RuntimeException("Invalid parameters");
            }
            String interval = splitArray[2].toLowerCase();
            int number = Integer.parseInt(interval);
            sb.append("Agent is switching HB to the new interval: " + number + " sec.");
            resp.setOutput(sb.toString());
            agentEngine.getAgentProperties().setHbInterval(number);
            agentEngine.storeProps();
            if (agentEngine.m_hb != null) {
                scheduler.removeTask(agentEngine.m_hb.getName());
            }
            agentEngine.initHB();
        }catch (Throwable e) {
            sb.append(AGENT_CMD_SET_HB_INTERVAL).append(" command failed.\n").append(e.getMessage());
            resp.setResultCode(1);
            resp.setOutput(echoUsage());
        }
    }

    /**
     * Exactly one parameter is required; otherwise code 2 is returned. The existing list is
     * cleared, the quoted value is split on commas with surrounding spaces, and empty pieces are
     * dropped. For example, "a, b,,c" becomes a, b and c before the properties are stored.
     */
    private void cmdSetClusterNodes(AgentActionResponse resp, StringBuilder sb, String[] splitArray) throws IOException {
        if (splitArray.length != 3) {
            sb.append("one parameter expected: \"<comma separated list of hostnames or IPs>\"");
            resp.setOutput(sb.toString());
            resp.setResultCode(2);
        } else {
            agentEngine.getAgentProperties().getClusterNodes().clear();
            String clusterNodes = new StrUtils().removeQuotesStrict(splitArray[2]);
            String[] nodes = clusterNodes.split("\\s*,\\s*");
            for (int i=0;i<nodes.length;i++) {
                if (nodes[i].length() > 0) {
                    agentEngine.getAgentProperties().getClusterNodes().add(nodes[i]);
                }
            }
            agentEngine.storeProps();
            resp.setOutput(printClusterNodes("New cluster nodes:"));
        }
    }

    //failover
    private void cmdSetServer(AgentActionResponse resp, StringBuilder sb, String[] splitArray) {
        // Switches the main server. The host is lowercased and stored, and the previous current
        // host is kept as the old main server. The mode resets to 0 unless it is 7 or above. The
        // properties are stored, then heartbeat and send tasks restart, and the accepted host list
        // gains loopback, the agent's own name and IP, and the current server's host and public
        // IP.
        try{
            if (splitArray.length != 3){
                throw new RuntimeException("Invalid parameters");
            }
            String newServer = splitArray[2].toLowerCase();
            sb.append("Agent is switching to the new server: " + newServer);
            String oldServer = agentEngine.getServers().getCurrentServer().getHost();
            // If either setter throws a RuntimeException, the main server host is put back to the
            // old value before the exception continues to the outer catch.
            try {
                agentEngine.getAgentProperties().setMainServerHost(newServer);
                agentEngine.getAgentProperties().setOldMainServer(oldServer);
            }catch (RuntimeException e) {
                // restore old setting in case an exception is thrown
                agentEngine.getAgentProperties().setMainServerHost(oldServer);
                // re-throw exception
                throw e;
            }
            resp.setOutput(sb.toString());

            if (agentEngine.getMode() < 7) {
                // reset to initial mode unless the agent is passive
                agentEngine.getAgentProperties().setMode(0);
            }

            agentEngine.storeProps();

            agentEngine.initHB();
            agentEngine.startSendTask();
            agentEngine.getAgent().addValidHost("127.0.0.1");
            agentEngine.getAgent().addValidHost(agentEngine.getAgentHostname().toLowerCase());
            agentEngine.getAgent().addValidHost(agentEngine.getAgentIP().toLowerCase());
            // new server
            agentEngine.getAgent().addValidHost(agentEngine.getServers().getCurrentServer().getHost().toLowerCase());
            agentEngine.getAgent().addValidHost(agentEngine.getServers().getCurrentServer().getPublicIP().toLowerCase());
            RTLogger.print(2, 
                    "Accepted hosts: " + agentEngine.getAgent().getAcceptedHosts());
        }catch (Throwable e) {
            sb.append(AGENT_CMD_SET_SERVER).append(" command failed.\n").append(e.getMessage());
            resp.setResultCode(1);
            resp.setOutput(echoUsage());
        }
    }

    /**
     * Each token is trimmed and split at its first equals sign, so x=a=b gives name x and value
     * a=b. Both sides are unquoted before the pair goes into Env. A token without an equals sign,
     * or a failure while unquoting, makes the result false, but later tokens are still processed.
     */
    private boolean processVariables(String[] lines){
        boolean isOK = true;
        StrUtils su = new StrUtils();
        for (int i = 0; i < lines.length; i++){
            String line = lines[i].trim();// name=value
            int ch = line.indexOf('=');

            if (ch != -1){// name=value
                try{
                    String name = line.substring(0, ch);
                    name = su.removeQuotesStrict(name);
                    String value = line.substring(ch + 1);
                    value = su.removeQuotesStrict(value);
                    // add variable to the env
                    Env.getInstance().addVariable(name, value);
                }catch (Throwable e) {
                    isOK = false;
                }
            }else{
                isOK = false;
            }
        }
        return isOK;
    }
    
    /**
     * Rebuilds arguments that were broken apart at spaces inside double quotes. A token that
     * starts with a quote but does not end with an unescaped one opens or extends a group. A later
     * token ending with an unescaped quote closes the group, which is unquoted by
     * removeQuotesStrict and added as one element. Tokens outside a group are unquoted and added
     * alone. An unclosed group is flushed at the end.
     */
    public static List<String> parseParams2(String[] splitArray) {
        List<String> pa = new ArrayList<String>();
        StringBuilder cs = new StringBuilder();
        StrUtils strUtils = new StrUtils();
        for (int i = 0; i < splitArray.length; i++) {
            // start *
            if (splitArray[i].startsWith("\"") && 
                        (!splitArray[i].endsWith("\"") || splitArray[i].endsWith("\\\""))) {
                if (cs.length() > 0) cs.append(' ');
                cs.append(splitArray[i]);
            } else // end *
            if (splitArray[i].endsWith("\"") && !splitArray[i].endsWith("\\\"") &&
                        (splitArray[i].length() == 0 || splitArray[i].charAt(0) != '\"')) {
                if (cs.length() == 0) {
                    // A closing-quote token with no open group is added exactly as received,
                    // without removeQuotesStrict.
                    pa.add(splitArray[i]);
                } else {
                    if (cs.length() > 0) cs.append(' ');
                    cs.append(splitArray[i]);
                    pa.add(strUtils.removeQuotesStrict(cs));
                    cs = new StringBuilder();
                }
            } else {
                // muss noch nicht ihr ziel erreicht haben
                if (cs.length() > 0) {
                    cs.append(' ').append(splitArray[i]);
                    // Inside an open group, a token that both starts and ends with an unescaped
                    // quote also closes the group.
                    if (splitArray[i].endsWith("\"") && !splitArray[i].endsWith("\\\"")) {
                        pa.add(strUtils.removeQuotesStrict(cs));
                        cs = new StringBuilder();
                    }
                } else {
                    pa.add(strUtils.removeQuotesStrict(splitArray[i]));
                }
            }
        }
        if (cs.length() > 0){
            pa.add(strUtils.removeQuotesStrict(cs));
        }
        return pa;
    }
    /**
     * The list's toString brackets are removed, so [a, b] prints as a, b under the given header
     * line; an empty list prints a fixed note instead.
     */
    private String printClusterNodes(String firstLine) throws IOException {
        String clusterNodes = "no cluster nodes specified.";
        if (agentEngine.getAgentProperties().getClusterNodes().size() > 0) {
            clusterNodes = agentEngine.getAgentProperties().getClusterNodes().toString();
            clusterNodes = clusterNodes.replaceAll("[\\[\\]]", "");
        }
        return firstLine + "\n" + clusterNodes;
    }

    /**
     * Starts the submitter on a thread named EmuRun and checks once a second until it finishes or
     * secondsToWait whole seconds have passed. A task still running then is stopped. With a limit
     * of zero or less the loop never runs, and a task that has not yet finished is stopped at
     * once.
     */
    private void emulateRun(int secondsToWait, NullMonSubmitter jmt) {
        Thread tr = new Thread(jmt, "EmuRun");
        long start = System.currentTimeMillis();
        tr.start();
        while (secondsToWait > (System.currentTimeMillis() - start) / 1000){
            try{Thread.sleep(1000);}catch (Throwable e) {/*nichts*/}
            if (!jmt.isRunning()) break;
        }
        if (jmt.isRunning()) jmt.stopTask();
    }
    /**
     * Built fresh on each call and returned as the output whenever a subcommand is unknown or a
     * handler rejects its parameters.
     */
    private String echoUsage(){
        StringBuilder sb = new StringBuilder()
            .append("Usage: AGENT <command> [<parameters>]\n")
            .append("\tcommands:\n")
            .append("\t\t").append(AGENT_CMD_STATUS).
                append(" - runtime status of the agent.\n")
            .append("\t\t").append(AGENT_CMD_GET_VERSION).
                append(" - version of the agent.\n")
            .append("\t\t").append(AGENT_CMD_GET_PID).
                append(" - current PID of the agent.\n")
            .append("\t\t").append(AGENT_CMD_GET_ID).
                append(" - ID of the agent.\n")
            .append("\t\t").append(AGENT_CMD_SET_LOGLEVEL).
                append(" <level> - set log level of the agent.\n")
            .append("\t\t").append(AGENT_CMD_GET_LOGLEVEL).
                append(" - current log level of the agent.\n")
            .append("\t\t").append(AGENT_CMD_SET_LOGLIMITS).
                append(" <maxFileCount> <maxSizeInMB> - set log limits.\n")
            .append("\t\t").append(AGENT_CMD_GET_IP).
                append(" - IP of the agent.\n")
            .append("\t\t").append(AGENT_CMD_GET_CLUSTERNODES).
                append(" - cluster node names and IPs of the agent.\n")
            .append("\t\t").append(AGENT_CMD_SET_CLUSTERNODES).
                append(" <name1>,<ip1>,<name2>,<ip2>,... - sets cluster node names and IPs of the agent.\n")
            .append("\t\t").append(AGENT_CMD_FLUSH_CE).
                append(" - resets calculation engine of the agent.\n")
            .append("\t\t").append(AGENT_CMD_GET_DETAILS).
                append(" - inventory of the agent.\n")
            .append("\t\t").append(AGENT_CMD_POLICIES).
                append(" - list and status of the policies deployed on the agent.\n")
            .append("\t\t").append(AGENT_CMD_DISABLE_POLICY).
                append(" <policyName1> <policyName2> ... - disables given policies.\n")
            .append("\t\t").append(AGENT_CMD_ENABLE_POLICY).
                append(" <policyName1> <policyName2> ... - enables given policies.\n")
            .append("\t\t").append(AGENT_CMD_ENABLE_AGENT).
                append(" - enables the agent.\n")
            .append("\t\t").append(AGENT_CMD_DISABLE_AGENT).
                append(" - disables the agent.\n")
            .append("\t\t").append(AGENT_CMD_SET_HB_INTERVAL).
                append(" <sec> - sets interval of the agent's heartbeats.\n")
            .append("\t\t").append(AGENT_CMD_SET_HB_CTIMEOUT).
                append(" <milliseconds> - sets connect timeout of the agent's heartbeats.\n")
            .append("\t\t").append(AGENT_CMD_SET_HB_RTIMEOUT).
                append(" <milliseconds> - sets read timeout of the agent's heartbeats.\n")
            .append("\t\t").append(AGENT_CMD_SET_MODE0).
                append(" - sets active mode of the agent.\n")
            .append("\t\t").append(AGENT_CMD_SET_MODE7).
                append(" - sets passive mode of the agent.\n")
            .append("\t\t").append(AGENT_CMD_SHARED_IP).
                append(" <true|false> - informs the agent to use AgentID for communication with the server.\n")
            .append("\t\t").append(AGENT_CMD_SETVAR).
                append(" <varName>=<value> - sets Agent's global variable.\n")
            .append("\t\t").append(AGENT_CMD_REMVAR).
                append(" <varName> - removes Agent's global variable.\n")
            .append("\t\t").append(AGENT_CMD_SET_PLOG).
                append(" <ON|OFF> <LOGCOUNT> <LOGSIZE> <polName1> [<polName2> ...] - " + 
                        "activates Policy specific logging. Does not work for Monitor policies.\n")
            .append("\t\t").append(AGENT_CMD_OD2ACN_OFF).
                append(" - Disallows to poll data from any of the Cluster nodes if " + 
                        "the Agent can't communicate with Main server.\n")
            .append("\t\t").append(AGENT_CMD_OD2ACN_ON).
                append(" - Allows to poll data from any of the Cluster nodes if " + 
                        "the Agent can't communicate with Main server.\n");

        return sb.toString();
    }
}
