/*
 * Base data record shared by messages and monitor values. Public fields carry identity, time,
 * target, severity, keys, actions and deduplication switches, while an options map and custom
 * attributes hold extra text. genUUID gives the record a random id and the agent host and seeds
 * the options with the environment's variables. setSource stores source and policy name and
 * resolves up to fifteen custom attribute definitions against the record itself.
 */
package com.britevio.agent;

import com.britevio.agent.utils.SupportedVariables;
import com.britevio.shared.IODataStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public abstract class MMObject implements IODataStream {

 public String  p00_uuid                     = null;
 public long    p1_time                      = -1;
 public String  p2_application               = "";
 public String  p3_object                    = "";
 public int     p4_severity                  = 0;
 public String  p6_instructionID             = "";
 public String  p7_msg_grp                   = "";
 public String  p8_messageKey                = "";
 public String  p9_ackKey                    = "";
 public String  p10_node                     = "";
 public String  p11_autoAction               = "";
 public String  p11_1_autoActionNode         = "";
 public int     p11_2_autoActionTimeout      = 120;
 public int     px_autoActionOnDuplicate     = 0;
 protected String p12_source                 = "";
 public String  p13_opAction                 = "";
 public int     p21_typeA                    = 0;
 public int     p22_typeK                    = 0;
 public boolean p23_deduplication            = true;
 public boolean p23_deduplicationKeyOnly     = false;
 public boolean p23_deduplicationAgentOnly   = false;

 public String  p30_state                    = "-";

 // Text fields
 protected Map<String, String> m_options         = new TreeMap<String, String>();

 public String  p5_msg_text                  = null;

 /**
  * Custom attributes keyed "CA1" to "CA15", filled by setSource.
  */
 public Map<String, String> m_CAs               = new HashMap<String, String>(7, 0.9f);
 
 public String p2_policyName                   = null;
 
 /**
  * Generates UUID.
  */
 protected void genUUID() {
    this.p00_uuid = UUID.randomUUID().toString();
    this.p10_node = AgentEngine.getInstance().getAgentHostname();
    // Environment variables are merged into the options, so later putOptions calls with the same
    // key replace them.
    m_options.putAll(Env.getInstance().getVariables());
 }

    /**
     * Puts some options.
     * @param key String
     * @param value String
     */
 public void putOptions(String key, String value) {
   m_options.put(key, value);
 }

    /**
     * Puts all given options.
     * @param keyValues Map
     */
    public void putOptions(Map<String,String> keyValues)
    {
            m_options.putAll(keyValues);
    }

    /**
     * Returns options as map key-value.
     * @return
     */
    public Map<String,String> getOptions()
    {
            // Returns the map itself, so changes made by the caller appear in this record.
            return(m_options);
    }

    /**
     * Stores custom attributes.
     * @param source
     * @param customAttributes
     */
    public void setSource(String source, ArrayList<String> customAttributes, String policyName) {
       p12_source = source;
       p2_policyName = policyName;

       SupportedVariables sv = new SupportedVariables();
       // The list must hold at least 15 entries; entry i is stored under "CA"+(i+1), so index 0
       // becomes CA1.
       for (int i = 0; i < 15; i++){
          String caDef = customAttributes.get(i);
          if ((caDef == null) || (caDef.length() == 0)) continue;
          // Definitions without "=" or with nothing after it are skipped: "CA=" splits into one
          // part, while "=x" splits into two and is kept.
          if (caDef.split("=").length == 1) continue;
          String value = "";
          // A Message is resolved as a Message; any other subclass is cast to MonitorValue.
          if (this instanceof Message){
            value = sv.replaceAll(caDef, (Message)this);
          }else{
            value = sv.replaceAll(caDef, (MonitorValue)this);
          }
          m_CAs.put("CA"+(i+1), value);
       }
    }

    /**
     * returns custom attributes
     * @return java.util.Map
     */
    public Map<String,String> getCustomAttributes() {
       return m_options;
    }

    /**
     * sets typeA
     * @param typeA int
     */
    public void setTypeA(int typeA) {
        p21_typeA = typeA;
    }

    /**
     * sets typeK
     * @param typeK int
     */
    public void setTypeK(int typeK) {
        p22_typeK = typeK;
    }

    /**
     * sets deduplication
     * @param dedupl boolean
     */
    public void setDedupl(boolean dedupl) {
        p23_deduplication = dedupl;
    }
    
    public String getNode(){
       return p10_node;
    }


}
