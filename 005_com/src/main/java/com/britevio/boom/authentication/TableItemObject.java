/*
 * Turns one role-to-item right into a row of 0/1 flags for a rights table. createTableItem builds
 * a row from a UserRight, gets the item's name and description from the repository's user manager,
 * and maps the right's numeric level to one of three flags. createNewTableItem builds a row with
 * all flags cleared. The setters keep at most one flag set, and the is-methods read the flags back
 * as booleans.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.Repository;
import com.britevio.log.RTLogger;
import com.britevio.shared.UItem;
import com.britevio.shared.UserRight;

public class TableItemObject
{
    private String m_roleID = "-1";
    private String m_itemID = "-1";
    private String m_itemName = null;
    private String m_description = null;
    private int m_disabled = 0;
    private int m_guest = 0;
    private int m_owner = 0;
    
    public static final String ROLE_ID = "ROLE_ID";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String ITEM_NAME = "NAME";
    public static final String DISABLED = "DISABLED";
    public static final String GUEST = "GUEST";
    public static final String OWNER = "OWNER";
    public static final String DESCRIPTION = "DESCRIPTION";
    
    public static TableItemObject createTableItem(UserRight right)
    {
       TableItemObject item = new TableItemObject();
        
        item.m_roleID = right.getRoleID();
        item.m_itemID = right.getItemID() + "";
                        
        UItem itemObj = Repository.getInstance().getUserManager().getUItem(right.getItemID());
        // Returns null when the user manager has no item for the right's item id, so callers must
        // check the result before using it.
        if(itemObj == null)
            return null;
        
        item.m_itemName = itemObj.name;
        item.m_description = itemObj.description;
        
        // level: 1 = disabled, 2 = guest, 3 = owner
        switch(right.getLevel())
        {
            case 1:
                item.m_disabled = 1;
                break;
            case 2:
                item.m_guest = 1;
                break;
            case 3:
                item.m_owner = 1;
                break;
            // Any level outside 1 to 3, for example 0, is shown as disabled and logged at level 4
            // with the item name.
            default:
                item.m_disabled = 1;
                RTLogger.print(4, "No rights are assigned to item " + item.m_itemName);        
        }
        
        return item;
    }
    
    /**
     * Needs an instance and does no lookup: name and description are taken as given, and all three
     * flags start at 0, so the row reads as neither disabled, guest nor owner.
     */
    public TableItemObject createNewTableItem(String roleID, String itemID, String name, String description)
    {
        TableItemObject item = new TableItemObject();
        item.m_roleID = roleID;
        item.m_itemID = itemID;
        item.m_itemName = name;
        item.m_description = description;
        
        // set the default right
        item.m_disabled = 0;   
        item.m_guest = 0;
        item.m_owner = 0;
    
        return item;
    }
     
    public String getName()
    {
        return this.m_itemName;
    }

    /**
     * Passing true sets this flag and clears the other two; passing false changes nothing, so a
     * flag is only cleared by setting another one.
     */
    public void setDisabled(boolean disabled)
    {
        if(disabled)
        {
            this.m_disabled = 1;
            this.m_guest = 0;
            this.m_owner = 0;
        }
    }
    
    /**
     * Same rule as setDisabled: true makes guest the only set flag, and false is ignored.
     */
    public void setGuestRights(boolean guest)
    {
        if(guest)
        {
            this.m_guest = 1;
            this.m_owner = 0;
            this.m_disabled = 0;
        }
    }
    
    /**
     * Same rule as setDisabled: true makes owner the only set flag, and false is ignored.
     */
    public void setOwnerRights(boolean owner)
    {
        if(owner)
        {
            this.m_owner = 1;
            this.m_guest = 0;
            this.m_disabled = 0;
        }
    }
    
    public boolean isGuest()
    {
        boolean result = false;
        
        if (this.m_guest == 1)
            result = true;
          
        return result;
    }
    
    public boolean isOwner()
    {
        boolean result = false;
        
        if (this.m_owner == 1)
            result = true;
          
        return result;
    }
    
    public boolean isDisabled()
    {
        boolean result = false;
        
        if (this.m_disabled == 1)
            result = true;
          
        return result;
    }
    
    public String getItemID()
    {
        return this.m_itemID;
    }
    
    public String getRoleID()
    {
        return this.m_roleID;
    }
    
    public String getDescription()
    {
        return this.m_description;
    }
}
