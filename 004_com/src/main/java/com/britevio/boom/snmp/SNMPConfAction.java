/*
 * Runs a text command against the SNMP trap receivers held in SNMPTrapd's instance map, which is
 * keyed by owner policy. "-status" builds a report listing each instance's local engine ID,
 * processed-trap count and the users in its USM user table. "-reloadUSMFile" makes every instance
 * reload SNMPTrapd.USM_FILE. Any other command, or an empty parameter array, returns "Invalid
 * parameters".
 */
package com.britevio.boom.snmp;

import com.britevio.ext.IAction;

import java.util.List;
import java.util.Map;

import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.OctetString;

/**
 * Class: SNMPConfAction                                                                                                                                                                                                                                               <br>
 * Package: com.britevio.boom.snmp                                                                                                                                                                                                                                        <br>
 * SNMP policy configuration adaptor  <br>
 * Avaible parameters: <br/>
 * -status :<br/>
 *           get the running instances <br/>
 * 
 */
public class SNMPConfAction implements IAction
{

    public String run( String[] parameters, int timeout )
    {
        String result = "Invalid parameters";

        {
            // An empty array skips every branch and returns the default text; only the first
            // parameter picks the command.
            if ( parameters.length > 0 )
            {
                // Only "-status" ignores case; the other commands must match exactly.
                if ( "-status".equalsIgnoreCase( parameters[0] ) )
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append( "Running instances:\n" );
                    Map<String, SNMPTrapd> x = SNMPTrapd.getInstances();
                    for ( Map.Entry<String, SNMPTrapd> en : x.entrySet() )
                    {
                        sb.append( "Owner policy: " ).append( en.getKey()+ "\n" );
                        sb.append( "Local ID: " ).append( en.getValue().getLocalEngineID()+ "\n" );
                        sb.append( "Traps Count: " ).append( en.getValue().getProcessesTrapsCount() + "\n" );
                        sb.append( "Known Users: "+ "\n" );

                        // Each entry in this instance's USM user table becomes one indented report
                        // line.
                        List<UsmUserEntry> list = en.getValue().getSsmp().getUSM().getUserTable().getUserEntries();

                        for ( UsmUserEntry uu : list )
                        {
                            UsmUser usmUser = uu.getUsmUser();

                            String engineID = "";
                            OctetString engineID_octet = uu.getEngineID();
                            if (engineID_octet != null)
                            {
                                // The colon separators are stripped from the hex form, so
                                // "80:00:1f" becomes "80001f". An entry with a null engine ID
                                // shows an empty string.
                                engineID = engineID_octet.toHexString().replace(":", "");
                            }

                            String user = usmUser.getSecurityName().toString();
                            String authType = SNMPTrapd.getType(usmUser.getAuthenticationProtocol());
                            String privType = SNMPTrapd.getType(uu.getUsmUser().getPrivacyProtocol());

                            sb.append("   ");
                            sb.append( "engineID: \"" ).append( engineID ).append( "\", " );
                            sb.append( "userName: \"" ).append( user ).append( "\", " );
                            sb.append( "authType: \"" ).append( authType ).append( "\", " );
                            sb.append( "privType: \"" ).append( privType ).append( "\"" );
                            sb.append("\n");
                        }
                    }
                    result = sb.toString();
                    // The report is returned at once, so the default text is never returned for
                    // "-status".
                    return result;
                }
                else if ( "-addUser".equals( parameters[0] ) )
                {
                    // not supported
                }
                else if ( "-removeUser".equals( parameters[0] ))
                {
                    // not supported
                }
                else if ( "-reloadUSMFile".equals( parameters[0] ))
                {
                    Map<String, SNMPTrapd> x = SNMPTrapd.getInstances();
                    for ( Map.Entry<String, SNMPTrapd> en : x.entrySet() )
                    {
                        // Every running instance reloads the same shared file. The result text is
                        // not changed here, so the caller still gets "Invalid parameters" after a
                        // reload.
                        en.getValue().loadUSMFile(SNMPTrapd.USM_FILE);
                    }
                }
            }
        }
        // This is reached by unknown commands, by "-addUser" and "-removeUser", which do nothing,
        // and by "-reloadUSMFile".
        return result;
    }
}
