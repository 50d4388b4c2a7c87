package com.britevio.shared;

import com.britevio.ext.ILookup;
import com.britevio.log.RTLogger;
import com.britevio.shared.exceptions.ConfigException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 *
 * the condition instruction represents a single line (complex condition) within a set of conditions (Instruction).
 * This abstract superclass provides only the basic attributes and methods needed for ALL conditions regardless the source format.
 * Subclasses may override getProperties (to save attributes) and initFrom to parse them.
 *
 */
public abstract class AbstractCondition {

    // the "OTHER" string consists of a series of attributes (entry-value) separated by this separator,
    // a character sequence which shall be a safe separator but ideally doesn't appear in the tokens
    public static final String OTHER_SEPARATOR = "@@";
    // a "OTHER" String which represents MaskAll so that in some implementations you should not evaluate this special case
    public static final String OTHER_MASK_ALL = "<*>@@<*>@@<*>@@<*>@@<*>@@";
    /** an internal id for referencing sub conditions */
    public static final String CONDITION_ID ="CONDITION_ID";
    public static final String DESCRIPTION = "C_DESCRIPTION";
    public static final String HELPTEXT ="HELPTEXT";
    public static final String HELPTEXT_ID ="HELPTEXT_ID";

    public static final String SET_SEVERITY ="SET_SEVERITY";
    public static final String SET_APPLICATION ="SET_APPLICATION";
    public static final String SET_OBJECT ="SET_OBJECT";
    public static final String SET_TEXT ="SET_TEXT";
    public static final String SET_MSGGRP ="SET_MSGGRP";
    public static final String SET_GROUP ="SET_GROUP"; // read before SET_MSGGRP when parsing
    /** to set a node mask for the ci */
    public static final String SET_NODE ="SET_NODE";

    public static final String SEVERITY = "SEVERITY";
    public static final String APPLICATION ="APPLICATION";
    public static final String OBJECT ="OBJECT";
    public static final String TEXT ="TEXT";
    public static final String MSGGRP ="MSGGRP";
    public static final String NODE ="NODE";
    public static final String _THRESHOLD = "THRESHOLD";
    public static final String _RESET = "RESET";
    public static final String _DURACTION = "DURATION";
    public static final String _KEY = "KEY";
    public static final String _INGORE_RESET = "IGNORE_RESET";
    public static final String _RESEND = "RESEND"; // the resend timeout
    /** send first (immediately) and then aggregate msgs (for example use with RESEND) */
    public static final String SEND_FIRST ="SEND_FIRST";
    public static final String VFILTER = "VFILTER";
    /** the msgKey which overrides the default ID */
    public static final String MSGKEY = "MSGKEY";
    /** the ack-key */
    public static final String ACKKEY ="ACKKEY";
    /** a negation, it handles node and/or application negation */
    public static final String NEGATION = "NEGATION";
    // "SUPPRESS" attribute: specify a value for time (SUPP_TIME) or count (SUPP_COUNT) as suppressed counter for all incoming msgs with the same key
    /** Suppressed Time attribute */
    public static final String SUPP_TIME = "SUPP_TIME";
    /** Suppressed Counter attribute */
    public static final String SUPP_COUNT = "SUPP_COUNT";
    /** the autoaction, the string varies depending on the implementation (agent or operation server) */
    public static final String AUTOACTION = "AUTOACTION";
    /** the node mask for the autoaction (hostname of the managed node) */
    public static final String AUTOACTIONNODE = "AUTOACTION_NODE";
    /** the timeout of the autoaction (in seconds) */
    public static final String AUTOACTIONTIMEOUT= "AUTOACTION_TIMEOUT";
    /** should the autoaction run on duplicate? 0 = no, 1 = yes */
    public static final String AUTOACTIONONDUPLICATE= "AUTOACTION_ON_DUPLICATE";
    /** the operator action string, it follows the patterns like autoaction (implementation depended) */
    public static final String OPACTION = "OPACTION";
    public static final String MASK_ALL = "<*>"; // the mask that matches anything
    /** the action type, e.g. Send, Stop, ..., see ActionType */
    public static final String ACTIONTYPE = "ACTIONTYPE";
    /** typical action type is send */
    public static final String SEND = "SEND";
    /** typical action type is stop */
    public static final String STOP = "STOP";
    /** Insert into Events DB immediately if incoming Message was closed */
    public static final String INSERT_CLOSED = "INSERT_CLOSED";
    /** a Type A, meaning actually is a Degree */
    public static final String TYPE_A = "TYPE_A";
    /** a Type K, may be set by several expert rules */
    public static final String TYPE_K = "TYPE_K";
    /** deduplication */
    public static final String DEDUPL = "DEDUPL";
    /** Deduplication based on msg key only, dynamic changes are ignored */
    public static final String DEDUPL_KEYONLY = "DEDUPL_KEYONLY";
    /** the instruction action */
    public static final String INSTRUCTION_ACTION ="INSTRUCTION_ACTION";

    /** The id of this condition, by default a random UUID */
    protected String condition_id =null;
    /** The description of the rule */
    protected String description = null;
    /** the following members represent the characteristics of the rule and the default filter */
    protected String object ="";
    /** the value which replaces the original node */
    protected String set_node = "".intern();
    /** the value which replaces the original object */
    protected String set_object ="".intern();
    /** the value which replaces the original application */
    protected String set_application = "".intern();
    /** the value which replaces the original msggrp */
    protected String set_msggrp = "".intern();
    /** the value which replaces the original text */
    protected String set_text = null;
    /** the helptext */
    protected String helptext =null;
    /** the helptext_id */
    protected String helptext_id =null;
    /** the closing mask of this rule */
    protected String ackkey =null;
    /** the message key (identifier) of this rule */
    protected String msgkey =null;
    // Mapping of the Default Message Type encoding to INTEGER Values
    /** the message type a - meaning the degree */
    protected int type_a = 0;
    /** the message type k */
    protected int type_k = 0;
    /** deduplication flag, if set all duplicates are ignored */
    protected boolean m_dedupl =true;
    /** Use only the msg key for deduplication */
    protected boolean m_dedupl_keyOnly =false;
    /** Insert the msg into the events DB if incoming msg was closed */
    protected int m_insertClosed =0;
    /**  the (optional) autoaction command string */
    protected String autoAction =null;
    /**  the node mask on which the autoAction is executed */
    protected String autoAction_Node = "";
    /**
     * from attrib AUTOACTION_TIMEOUT - the autoaction timeout in seconds. Defaults to 2 minutes (=120 seconds)
     */
    protected int autoActionTimeout =120;
    /** from attrib AUTOACTION_ON_DUPLICATE - execute the autoaction also upon receiving incoming duplicate msgs, defaults to 0 = false */
    protected int autoActionOnDuplicate = 0;
    /** the (optional) operator action string */
    protected String opAction =null;
    /**  the (optional) instruction action string */
    protected String instructionAction =null;
    /**  the actiontype */
    protected String actionType =null;
    /** the parsed Pattern Filter for the object text */
    protected PatternB m_filter_obj = null;
    /**
     * An array of optional Custom Attributes, they start with index = 0 so you have to subtract 1 if you like to access them by original name
     * When ever you read the CCI's they are to be saved and if not set explicitly then they will be initialized with "" (the empty string).
     * That will make sure that these attributes are always there.
     * There is a maximum of 15 CCI attribute names possible
     * NOTE: creation of rules from scratch will not contain any prefilled/default attributes so you have to check
     * whether its a valid string or not.
     */
    protected ArrayList<String> m_customAttributes = new ArrayList<>(15);

    /**
     * Every fresh instance gets its own random condition id and help text id. The custom attribute
     * list stays empty until initCAs or initFrom fills it.
     */
    public AbstractCondition()
    {
        this.condition_id = UUID.randomUUID().toString();
        msgkey = "".intern();
        ackkey = "".intern();
        opAction = "".intern();
        autoAction = "".intern();
        autoAction_Node = "".intern();
        autoActionTimeout = 120;
        helptext = "".intern();
        helptext_id = UUID.randomUUID().toString();
        object = "<*>".intern();
        set_application="".intern();
        set_msggrp="".intern();
        set_object ="".intern();

        set_node = "".intern();
    }
    /**
     * Returns the live list, not a copy; changes through it affect this condition.
     */
    public ArrayList<String> getCustomAttributes() {
        return m_customAttributes;
    }

    /**
     * Appends 15 empty strings, so call it only on an empty list to keep exactly 15 entries.
     */
    protected void initCAs()
    {
        for (int i=0; i < 15; i++) {
            m_customAttributes.add( "".intern() );
        }
    }

    public abstract String getAsSourceString(String spaces);

    /**
     * if a separate message key is given for the ECS key
     * @return this boolean indicates that this instruction overrides the internal and default ECS id
     */
    public boolean isOverrideKey() {
        // An empty key counts as not set, the same as null; the other isOverride methods follow
        // the same rule.
        return msgkey != null && msgkey.length() > 0;
    }
    /**
     * an extra string for checking the close message for attributes which otherwise cannot be closed
     * @return true if a close mask is present
     */
    public boolean isOverrideCloseMask() {
        return ackkey != null && ackkey.length() > 0;
    }
    /**
     * set overrides for the SET_* fields
     */
    public boolean isOverrideNode()
    {
        return set_node != null && set_node.length() > 0;
    }
    public boolean isOverrideObject()
    {
        return set_object != null && set_object.length() > 0;
    }
    public boolean isOverrideApplication()
    {
        return set_application != null && set_application.length() > 0;
    }
    public boolean isOverrideGroup()
    {
        return set_msggrp != null && set_msggrp.length() > 0;
    }

    public boolean isOverrideText()
    {
        return set_text !=null && set_text.length() > 0;
    }


    public void initCustomAttributes( Properties prop ) {

        for (int i=0; i<15; i++) {
            String ca = prop.getProperty("CA" + (i+1));
            // An entry is kept only if splitting on '=' yields more than one part: "k=v" and "=v"
            // are kept, while "k=", "kv" and missing keys become "". This appends rather than
            // replaces, so calling it on a filled list makes it longer than 15.
            if (ca == null || ca.length()==0 || ca.split("=").length == 1  )
                 m_customAttributes.add("".intern());
            else
            {

                m_customAttributes.add(ca.intern());
            }

        }
    }

    public void putCustomAttributes( Properties prop ) {

        for (int i=0; i< 15; i++) {
            // Needs at least 15 entries. A freshly constructed condition has an empty list, so
            // call initCAs or initFrom first or this throws IndexOutOfBoundsException. Only the
            // first 15 entries are written, whatever the list length.
            String ca = m_customAttributes.get(i);
            if ( ca ==null || ca.length() == 0 || ca.split("=").length == 1  )
                prop.setProperty( "CA"+ (i+1), "");
            else
                prop.setProperty( "CA"+ (i+1), ca);
        }
    }


    public Properties getProperties()
    {
        Properties p = new Properties();
        // Properties rejects null values with a NullPointerException. The constructor leaves
        // description and actionType null, so set them or call initFrom before this.
        p.setProperty(DESCRIPTION, description);
        p.setProperty(CONDITION_ID, condition_id);
        p.setProperty(HELPTEXT, helptext);
        p.setProperty(HELPTEXT_ID, helptext_id);
        p.setProperty(ACTIONTYPE, actionType);
        p.setProperty(AUTOACTION, autoAction);
        p.setProperty(AUTOACTIONNODE, autoAction_Node);
        p.setProperty(AUTOACTIONTIMEOUT, ""+autoActionTimeout);
        // Written only when non-zero, so an absent key reads back as the default 0 in initFrom.
        if (autoActionOnDuplicate !=0)
            p.setProperty(AUTOACTIONONDUPLICATE, ""+autoActionOnDuplicate);
        p.setProperty(OPACTION, opAction);
        p.setProperty(TYPE_A, "" + type_a);
        p.setProperty(TYPE_K, "" + type_k);
        if (instructionAction!=null && instructionAction.length()>0) {
            p.setProperty(INSTRUCTION_ACTION, instructionAction);
        }
        p.setProperty(DEDUPL, "" + m_dedupl);
        // Written only when true; initFrom treats a missing key as "leave unchanged".
        if (m_dedupl_keyOnly)  p.setProperty(DEDUPL_KEYONLY, "true");
        p.setProperty(INSERT_CLOSED, ""+m_insertClosed);
        p.setProperty(OBJECT, object);
        p.setProperty(ACKKEY, ackkey);
        p.setProperty(SET_NODE,set_node==null?"":set_node);
        p.setProperty(SET_OBJECT, set_object == null ? "" : set_object);
        p.setProperty(SET_APPLICATION, set_application == null ? "" : set_application);
       return p;
    }


    /**
     * init the base class attributes from the min required prm set.
     * @param prop the properties to parse
     */
    public void initFrom(Properties prop)
    {
        // Uses get rather than getProperty, so a default table inside prop is not consulted for
        // the id. Without an id a new UUID is drawn, so reloading the same properties yields a
        // condition that is not equal to the earlier one.
        condition_id= (String) prop.get(CONDITION_ID);
        if (condition_id==null)
            condition_id = UUID.randomUUID().toString();

        description =  prop.getProperty(DESCRIPTION, "");

        // Only object and the ACKKEY and HELPTEXT values are trimmed.
        object = prop.getProperty(OBJECT,"".intern()).trim();

        // Empty text and a bare "*" are both normalised to MASK_ALL. Example: "a|b" becomes
        // "[a|b]", "[a|b]" stays as is.
        if (object != null && object.length() != 0 && !"*".equals(object)) {
            object =object.intern();
            // wrap a pattern containing an unescaped pipe in brackets if not already bracketed
            if (checkPipe(object))
            {
                object = "["+ object +"]";
                object = object.intern();
            }
        }  else object = "<*>".intern(); // empty object means match any

        // On a parse failure only a log line is written, and m_filter_obj keeps its previous
        // value: null for a fresh instance.
        try {
            // parse the object filter pattern
            m_filter_obj  = PatternB.getPattern( object );
        } catch (ConfigException e) {
            RTLogger.print(1, "condition id: "+condition_id +" has unparsable Object regexp: "+ object);

        }
        ackkey =  prop.getProperty(ACKKEY, "").trim().intern();
        helptext =  prop.getProperty(HELPTEXT, "").trim().intern();
        helptext_id =  prop.getProperty(HELPTEXT_ID, "").trim().intern();

        // the msg key of this rule if given
        msgkey = prop.getProperty(_KEY);
        if (msgkey == null) msgkey = prop.getProperty(MSGKEY, "");
        msgkey =  msgkey.intern();

        set_application =  prop.getProperty(SET_APPLICATION, "").intern();
        set_object =  prop.getProperty(SET_OBJECT, "").intern();
        // SET_GROUP takes precedence over SET_MSGGRP. Unlike the other SET_* fields this value is
        // not interned, and no SET_* value is trimmed.
        String setGroup = prop.getProperty(SET_GROUP);
        if (setGroup == null)  setGroup = prop.getProperty(SET_MSGGRP, "");
        set_msggrp = setGroup;

        set_node =  prop.getProperty(SET_NODE, "").intern();

        opAction =  prop.getProperty(OPACTION, "").intern();
        // A missing ACTIONTYPE means SEND.
        actionType = prop.getProperty(ACTIONTYPE, SEND).intern();

        // Mapping of the Default Message Type encoding to INTEGER Values
        String typeA = prop.getProperty(TYPE_A);
        // An unparsable value keeps whatever type_a held before; the same holds for the other
        // integer attributes below.
        if (typeA != null) {
            try {
                type_a = Integer.parseInt(typeA);
            } catch (NumberFormatException ignore) {
                RTLogger.print(5, "typeA is not integer. CondID: "+condition_id);
            }
        }
        String typeK = prop.getProperty("TYPE_K");
        if (typeK != null) {
            try {
                type_k = Integer.parseInt(typeK);
            } catch (NumberFormatException ignore) {
                RTLogger.print(5, "typeK is not integer. CondID: "+condition_id);
            }
        }

        // this determines wether the message should be deduplicated in some way
        String dedupl = prop.getProperty(DEDUPL);
        // Only the text "false", in any case, clears the flag. Any other value leaves it as it
        // was, so a flag cleared by an earlier initFrom on the same instance is never set back to
        // true here.
        if (dedupl != null) {
            if (dedupl.equalsIgnoreCase("FALSE")) {
                m_dedupl = false;
            }
        }
        dedupl = prop.getProperty(DEDUPL_KEYONLY);
        if (dedupl != null) {
            if (dedupl.equalsIgnoreCase("true")) {
                m_dedupl_keyOnly = true;
            }
        }

        instructionAction =  prop.getProperty(INSTRUCTION_ACTION, "").intern();

        // the autoaction command string if given
        autoAction = prop.getProperty(AUTOACTION, "");
        autoAction = autoAction.intern();

        autoAction_Node = prop.getProperty(AUTOACTIONNODE, "").intern();
        String aaTimeout = prop.getProperty(AUTOACTIONTIMEOUT);
        if (aaTimeout != null) {
            try {
                // The value is not range checked, so zero or negative timeouts are stored as
                // given.
                autoActionTimeout = Integer.parseInt(aaTimeout);
            } catch (NumberFormatException ignore) {
                RTLogger.print(5, "AutoActionTimeout is not integer. CondID: "+condition_id);
            }
        }

        // the autoaction on duplicate if given
        String aaOnDupl = prop.getProperty(AUTOACTIONONDUPLICATE);
        if (aaOnDupl != null) {
            try {
                autoActionOnDuplicate = Integer.parseInt(aaOnDupl);
            } catch (NumberFormatException ignore) {
                RTLogger.print(5, "AUTOACTION_ON_DUPLICATE is not integer. CondID: "+condition_id);
            }
        }

        // the insertClosed flag
        String insClosed = prop.getProperty(INSERT_CLOSED);
        // Any failure, not just a NumberFormatException, is swallowed without a log entry and
        // leaves the previous value.
        if (insClosed != null) {
            try {
                m_insertClosed = Integer.parseInt(insClosed);
            } catch( Throwable ignore){}
        }

        // Appends 15 entries, so calling initFrom a second time on the same instance grows the
        // list to 30. putCustomAttributes still reads only the first 15.
        initCustomAttributes( prop );
    }

    /**
     * read the variables, by executing the lookup calls of entries named "lookup(service, var1, var2, ...)"
     * and adding the looked up values as the named variables.
     * @param variables
     * @param env
     * @return the variables map, expanded by the looked up values
     */
    public static Map<String, String> lookup( Map<String, String> variables, IEnv env) {

        // Without any lookup service the map is returned unchanged. The map passed in is modified
        // in place and also returned.
        if ( env != null && env.getLookupServices() != null && env.getLookupServices().size() > 0 ) {

            try {
                // Results are collected separately and merged after the loop, because putting into
                // variables while iterating its entrySet would throw
                // ConcurrentModificationException.
                Map<String, String> lookupVariables = new HashMap<String, String>(2);
                for ( Map.Entry<String, String> en : variables.entrySet() ) {
                    // Key format "lookup(service, var1, var2, ...)". The entry's value is handed
                    // to the service, and the n-th result is stored under the n-th variable name.
                    // Example: "lookup(svc, a, b)" with one result "x" yields a="x", b="null" (the
                    // literal string).
                    if ( en.getKey().startsWith("lookup(") && en.getKey().endsWith(")")) {
                        final String fBody = en.getKey().substring("lookup(".length(), en.getKey().length() - 1);
                        // Whitespace around the commas is dropped by the split pattern.
                        String[] splitArr = fBody.split("\\s*,\\s*");
                        ILookup lookup = env.getLookupService( splitArr[0] );
                        // Unknown services and null results are skipped silently.
                        if ( lookup != null ) {
                            try {
                                Collection<String> values = lookup.lookup( en.getValue() );
                                if ( values != null ) {
                                    String[] valuesArr = values.toArray(new String[0]);
                                    for ( int i = 1; i < splitArr.length; i++ ) {
                                        int ii = i-1;
                                        lookupVariables.put(splitArr[i], ii < valuesArr.length?valuesArr[ii]:"null");
                                    }
                                }

                            } catch ( Exception ex ) {
                                RTLogger.print(5, "", ex);
                            }
                        }
                    }
                }
                // append this list of changed values to variables
                variables.putAll(lookupVariables);
            } catch (Throwable e) {
                RTLogger.print(5, "", e);
            }
        }
        return variables;
    }

    public int getInsertClosed() {
        return m_insertClosed;
    }

    /**
     * Identity is the condition id alone, within the same concrete class. A null id throws
     * NullPointerException here and in hashCode.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbstractCondition that = (AbstractCondition) o;
        return condition_id.equals(that.condition_id);
    }

    public int hashCode() {
        return condition_id.hashCode();
    }

     @Override
    public String toString() {
        return condition_id;
    }

    /**
     * Returns true only for an unescaped pipe in text that lacks either square bracket. A text
     * holding both '[' and ']' counts as already bracketed and always yields false. Scanning
     * starts two characters before the first pipe so a backslash in front of it is seen; a
     * backslash escapes exactly the next character. Example: "a|b" gives true, "a\|b" gives false.
     */
    public boolean checkPipe(String text) {
        if (text == null) return false;
        if (text.contains("[") && text.contains("]")) return false;
        int cp = text.indexOf('|');
        if (cp != -1) {
            boolean isBslActive = false;
            for (int i = Math.max(0, cp - 2); i < text.length(); i++) {
                if (!isBslActive) {
                    if (text.charAt(i) == '|') return true;
                    isBslActive = text.charAt(i) == '\\';
                } else {
                    isBslActive = false;
                }
            }
        }
        return false;
    }

    public String getObjectFilter() {
        return object;
    }

    /**
     * The pattern in m_filter_obj is not rebuilt here; set it separately with
     * setObjectFilterPattern so both stay consistent.
     */
    public void setObjectFilter(String object) {
        this.object = object;
    }

    public String getSetNode() {
        return set_node;
    }

    public void setSetNode(String setNode) {
        this.set_node = setNode;
    }

    public String getSetObject() {
        return set_object;
    }

    public void setSetObject(String setObject) {
        this.set_object = setObject;
    }

    public String getSetApplication() {
        return set_application;
    }

    public void setSetApplication(String setApplication) {
        this.set_application = setApplication;
    }

    public String getSetGroup() {
        return set_msggrp;
    }

    public void setSetGroup(String setMsggrp) {
        this.set_msggrp = setMsggrp;
    }

    public String getSetText() {
        return set_text;
    }

    public void setSetText(String setText) {
        this.set_text = setText;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getConditionId() {
        return condition_id;
    }

    /**
     * equals and hashCode depend on the id, so changing it while the condition sits in a
     * hash-based collection makes it unreachable there.
     */
    public void setConditionId(String conditionId) {
        this.condition_id = conditionId;
    }

    public int getTypeA() {
        return type_a;
    }

    public void setTypeA(int typeA) {
        this.type_a = typeA;
    }

    public int getTypeK() {
        return type_k;
    }

    public void setTypeK(int typeK) {
        this.type_k = typeK;
    }

    public String getHelptext() {
        return helptext;
    }

    public void setHelptext(String helptext) {
        this.helptext = helptext;
    }

    public String getHelptextId() {
        return helptext_id;
    }

    public void setHelptextId(String helptextId) {
        this.helptext_id = helptextId;
    }

    public String getKey() {
        return msgkey;
    }

    public void setKey(String msgkey) {
        this.msgkey = msgkey;
    }

    public String getCloseMask() {
        return ackkey;
    }

    public void setCloseMask(String ackkey) {
        this.ackkey = ackkey;
    }

    public boolean isDedupl() {
        return m_dedupl;
    }

    public void setDedupl(boolean dedupl) {
        this.m_dedupl = dedupl;
    }

    public boolean isDeduplKeyOnly() {
        return m_dedupl_keyOnly;
    }

    public void setDeduplKeyOnly(boolean deduplKeyOnly) {
        this.m_dedupl_keyOnly = deduplKeyOnly;
    }

    public String getAutoAction() {
        return autoAction;
    }

    public void setAutoAction(String autoAction) {
        this.autoAction = autoAction;
    }

    public String getAutoAction_Node() {
        return autoAction_Node;
    }

    public void setAutoAction_Node(String autoActionNode) {
        this.autoAction_Node = autoActionNode;
    }

    public int getAutoActionTimeout() {
        return autoActionTimeout;
    }

    public void setAutoActionTimeout(int autoActionTimeout) {
        this.autoActionTimeout = autoActionTimeout;
    }

    public int getAutoActionOnDuplicate() {
        return autoActionOnDuplicate;
    }

    public void setAutoActionOnDuplicate(int autoActionOnDuplicate) {
        this.autoActionOnDuplicate = autoActionOnDuplicate;
    }

    public String getOpAction() {
        return opAction;
    }

    public void setOpAction(String opAction) {
        this.opAction = opAction;
    }

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getInstructionAction() {
        return instructionAction;
    }

    public void setInstructionAction(String instructionAction) {
        this.instructionAction = instructionAction;
    }

    public PatternB getObjectFilterPattern() {
        return m_filter_obj;
    }

    public void setObjectFilterPattern(PatternB filterObj) {
        this.m_filter_obj = filterObj;
    }

    public void setInsertClosed(int insertClosed) {
        this.m_insertClosed = insertClosed;
    }

    /**
     * Keeps the given list itself. putCustomAttributes later needs it to hold at least 15 entries.
     */
    public void setCustomAttributes(ArrayList<String> customAttributes) {
        m_customAttributes = customAttributes;
    }
}
