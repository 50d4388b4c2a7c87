/*
 * Holds state shared between tree views and their paste actions: one instance keeps a list of
 * items per kind of content, plus a stored selection and tree type. The policy tree paste action
 * reads one of the marker strings below from the SWT clipboard and then takes its items from the
 * matching list here. Getters hand out the live lists, setters replace the list reference without
 * copying, and the clear methods empty the current list in place, so every holder of that
 * reference sees it emptied.
 */
package com.britevio.boom.gui.views.dnd;

import com.britevio.shared.Condition;
import com.britevio.shared.MsgCondition;
import com.britevio.shared.utils.GroupTreeObject;

import java.util.ArrayList;
import java.util.List;

public class DNDShare
{
    /**
     * Created lazily by getInstance; the private constructor leaves no other way to build one.
     */
    private static DNDShare m_share   = null;
    
    /**
     * Selection and tree kind are stored exactly as passed, with no copying or checks.
     */
    private List<Object>           m_treeSelection = null;
    private String                 m_treeType      = null;
    
    /**
     * Content kinds and DND markers; each marker names an operation and a content kind, and the
     * paste action compares clipboard text against them with equals.
     */
    public static String POLICY = "POLICY";
    public static String ASN    = "ASN";
    public static String BINARY = "BINARY";
    public static String ACTION = "ACTION";
    public static String DND_COPY                     = "DND_COPY";
    public static String DND_CUT                      = "DND_CUT";
    public static String DND_COPY_POLICY              = "DND_COPY_POLICY";
    public static String DND_COPY_POLICY_FOLDER       = "DND_COPY_POLICY_FOLDER";
    public static String DND_CUT_POLICY               = "DND_CUT_POLICY";
    public static String DND_CUT_POLICY_FOLDER        = "DND_CUT_POLICY_FOLDER";
    public static String DND_COPY_ASN_LINKS           = "DND_COPY_ASN_LINKS";
    public static String DND_CUT_ASN_LINKS            = "DND_CUT_ASN_LINKS";
    public static String DND_COPY_ASN_FOLDER          = "DND_COPY_ASN_FOLDER";
    public static String DND_CUT_ASN_FOLDER           = "DND_CUT_ASN_FOLDER";
    public static String DND_COPY_BINARY              = "DND_COPY_BINARY";
    public static String DND_CUT_BINARY_FILE          = "DND_CUT_BINARY_FILE";
    public static String DND_COPY_ACTION              = "DND_COPY_ACTION";
    public static String DND_CUT_ACTION               = "DND_CUT_ACTION";
    public static String DND_COPY_MSG_CONDITION       = "DND_COPY_MSG_CONDITION";
    public static String DND_COPY_MSG_CONDITION_INTERN = "DND_COPY_MSG_CONDITION_INTERN";
    public static String DND_COPY_MON_CONDITION_INTERN = "DND_COPY_MON_CONDITION_INTERN";
    
    private DNDShare()
    {
                
    }
    
    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static DNDShare getInstance()
    {
        if(m_share == null)
        {
            m_share = new DNDShare();            
        }
        
        return m_share;
    }
    
    public void setTreeSelection(List<Object> selection)
    {
        m_treeSelection = selection;
    }

    public List<Object> getTreeSelection()
    {
        return m_treeSelection;
    }
    
    public void setTreeType(String type)
    {
        m_treeType = type;
    }
    
    public String getTreeType()
    {
        return m_treeType;        
    }

    // asn
    private List<GroupTreeObject> m_asnLink_list = new ArrayList<GroupTreeObject>();

    /**
     * Replaces the list reference; later changes to the passed list show through here.
     */
    public void setDNDAsnTreeObjects(List<GroupTreeObject> list)
    {
        m_asnLink_list = list;    
    }
    
    public List<GroupTreeObject> getDNDAsnTreeObjects()
    {
        return m_asnLink_list;
    }
    
    /**
     * Empties the current list in place, so a list passed to setDNDAsnTreeObjects is emptied too.
     */
    public void clearDNDAsnTreeObjects()
    {
        m_asnLink_list.clear();
    }

    // policy
    private List<GroupTreeObject> m_dndPolicyTreeObjects = new ArrayList<GroupTreeObject>();
    
    /**
     * The paste action fetches this list when it is built, so setting a new list afterwards does
     * not affect an action that already holds the old one.
     */
    public void setDNDPolicyTreeObjects(List<GroupTreeObject> dndObjects)
    {
        m_dndPolicyTreeObjects = dndObjects;
    }
    
    public List<GroupTreeObject> getDNDPolicyTreeObjects()
    {
        return m_dndPolicyTreeObjects;
    }
    
    /**
     * Clears in place, so a paste action holding the list from getDNDPolicyTreeObjects sees it
     * emptied too.
     */
    public void clearDNDPolicyTreeObjects()
    {
        m_dndPolicyTreeObjects.clear();
    }

    // binaries
    private List<GroupTreeObject> m_dndBinaryObjects = new ArrayList<GroupTreeObject>();
    
    /**
     * Same rules as for the policy list: the reference is replaced, and clearing empties it in
     * place.
     */
    public void setDNDBinaryObjects(List<GroupTreeObject> dndObjects)
    {
        m_dndBinaryObjects = dndObjects;
    }
    
    public List<GroupTreeObject> getDNDBinaryObjects()
    {
        return m_dndBinaryObjects;
    } 
    
    public void clearDNDBinaryObjects()
    {
        m_dndBinaryObjects.clear();
    }  

    // actions
    private List<GroupTreeObject> m_dndActionObjects = new ArrayList<GroupTreeObject>();
    
    /**
     * Action items follow the same replace-reference and clear-in-place rules.
     */
    public void setDNDActionTreeObjects(List<GroupTreeObject> dndObjects)
    {
        m_dndActionObjects = dndObjects;
    }
    
    public List<GroupTreeObject> getDNDActionTreeObjects()
    {
        return m_dndActionObjects;
    } 
    
    public void clearDNDActionTreeObjects()
    {
        m_dndActionObjects.clear();
    }    

    // message conditions
    private List<MsgCondition> m_dndMsgConditionsObjects = new ArrayList<MsgCondition>();
    
    /**
     * Holds MsgCondition values rather than tree nodes, under the same rules.
     */
    public void setDNDMsgConditionObjects(List<MsgCondition> dndObjects)
    {
        m_dndMsgConditionsObjects = dndObjects;
    }
    
    public List<MsgCondition> getDNDMsgConditionObjects()
    {
        return m_dndMsgConditionsObjects;
    } 
    
    public void clearDNDMsgConditionObjects()
    {
        m_dndMsgConditionsObjects.clear();
    }   
    
    // monitor conditions
    private List<Condition> m_dndMonConditionsObjects = new ArrayList<Condition>();
    
    /**
     * Holds Condition values, again under the same replace-reference and clear-in-place rules.
     */
    public void setDNDMonConditionObjects(List<Condition> dndObjects)
    {
        m_dndMonConditionsObjects = dndObjects;
    }
    
    public List<Condition> getDNDMonConditionObjects()
    {
        return m_dndMonConditionsObjects;
    } 
    
    public void clearDNDMonConditionObjects()
    {
        m_dndMonConditionsObjects.clear();
    }      
}
