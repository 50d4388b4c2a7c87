/*
 * Feeds rows and labels to a JFace table of user rights for one role, showing either the general
 * items (IDs below 8000) or the action items (IDs 8000 to 9998). createTableObjects fills two
 * name-keyed maps from the role's rights, then adds every known user item in range that has no row
 * yet. The actual map is edited by update and shown through getElements and the label methods. The
 * orig map keeps separate copies for undo. getRights turns the actual rows back into UserRight
 * objects.
 */
package com.britevio.boom.authentication;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.UItem;
import com.britevio.shared.UserRight;
import com.britevio.shared.UserRole;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class TableContentProvider implements IStructuredContentProvider, ITableLabelProvider 
{
    /**
     * Holds UserRoleTab.GENERAL_TABLE or ACTION_TABLE; it picks which ID range createTableObjects
     * keeps.
     */
    private String m_type = null;
    public UserRole m_role = null;
    private UserRoleTab m_tab = null;
    public List <UserRight> m_rights = null;
    /**
     * TreeMaps so rows come out sorted by name; the orig map holds its own objects so toggling
     * actual rows leaves the baseline untouched.
     */
    private Map <String, TableItemObject> m_elements_actual = new TreeMap<String, TableItemObject>();
    private Map <String, TableItemObject> m_elements_orig = new TreeMap<String, TableItemObject>();

    public final static String COL_NAME = "Name";
    public final static String COL_DISABLED = "Disabled";
    public final static String COL_GUEST = "Guest";
    public final static String COL_OWNER = "Owner";
    public final static String COL_DESCRIPTION = "Description";

    /**
     * Column name to index; getColumnPosition and getText translate names through it, and
     * getColumnImage and getLabel use the same indexes.
     */
    static public HashMap <String,Integer> m_columnMap = new HashMap <String,Integer>(20,0.9f);
    static
    {
    	m_columnMap.put(COL_NAME, 0);
    	m_columnMap.put(COL_DISABLED, 1);
    	m_columnMap.put(COL_GUEST, 2);
    	m_columnMap.put(COL_OWNER, 3);
    	m_columnMap.put(COL_DESCRIPTION, 4);
    }
    
    public TableContentProvider(UserRoleTab tab, UserRole role, String type)
    {
    	m_tab = tab;
    	m_type = type;
    	m_role = role;
    	m_rights = role.getRights();
    	
    	createTableObjects();
    }

    public void createTableObjects()
    {
    	// Used only as a receiver for createNewTableItem below.
    	TableItemObject item = new TableItemObject();
    	UserRight m = null;
	
    	// When the role has no rights, the user-item pass below is skipped as well, so both maps
    	// stay empty.
    	if (m_rights == null || m_rights.size() == 0)
    	{
    	}
    	else
    	{
    	    Iterator <UserRight> it = m_rights.iterator();
    	    while (it.hasNext())
    	    {
    	    	m = it.next();
    		
    		int itemID = m.getItemID();
		    	if (m_type.equals(UserRoleTab.GENERAL_TABLE))
		    	{
		        	if (itemID <8000)
		        	{
		        		TableItemObject newItem = TableItemObject.createTableItem(m);
		        		// A right that createTableItem cannot turn into a row is skipped.
		        		if (newItem == null) continue;
			    	    		
		        		m_elements_actual.put(newItem.getName(), newItem);
		        		// A second object built from the same right, so the baseline is not the
		        		// instance that update will toggle.
		        		TableItemObject itemOrig = TableItemObject.createTableItem(m);
			        	m_elements_orig.put(newItem.getName(), itemOrig);
			        	
			        	// The right with ID 1007 also passes its level to the tab.
			        	if (itemID == 1007)
			        	{
			        	    m_tab.setGlobalActionRights(m.getLevel());
			        	}
		        	}
		    	}
		    	else if (m_type.equals(UserRoleTab.ACTION_TABLE))
	    		{
		        	// Keeps IDs 8000 to 9998; an ID of 9999 or more shows in neither table.
		        	if (itemID >7999 && itemID <9999)
		        	{
		        		TableItemObject newItem = TableItemObject.createTableItem(m);
		        		if (newItem == null) continue;
		        		
		        		m_elements_actual.put(newItem.getName(), newItem);
		        	    TableItemObject itemOrig = TableItemObject.createTableItem(m);
		        		m_elements_orig.put(newItem.getName(), itemOrig);
		        	}
	    		}
	    	}

    	    Iterator <UItem> it2 = Repository.getInstance().getUserManager().getUItems().iterator();
    	    while (it2.hasNext())
    	    {
    	    	UItem uitem = it2.next();
    	    	
    	    	int itemID = uitem.id;
    	    	boolean isInRange = false;
    		    if (m_type.equals(UserRoleTab.GENERAL_TABLE))
    		    {
    	        	if (itemID <8000)
    	        	{
    	        		isInRange = true;
    	        	}
    		    }
    		    else if (m_type.equals(UserRoleTab.ACTION_TABLE))
        		{
        	        if (itemID >7999 && itemID <9999)
    	            {
        	    	    isInRange = true;
        	        }
        		}
    		    
        		// Rows are keyed by name, so a user item whose name already came from the role's
        		// rights is not added twice.
        		if (isInRange && !m_elements_actual.containsKey(uitem.name + ""))
        		{
        			TableItemObject newItem = item.createNewTableItem(m_role.getID(), uitem.id + "", uitem.name, uitem.description);
    	    		m_elements_actual.put(newItem.getName(), newItem);
    	    		TableItemObject itemOrig = item.createNewTableItem(m_role.getID(), uitem.id + "", uitem.name, uitem.description);
	        		m_elements_orig.put(newItem.getName(), itemOrig);
        		}
    	    }
    	}
    }

    /**
     * Rebuilds every actual row as a fresh copy of its baseline, copying the three flags, so later
     * toggles again leave the baseline untouched.
     */
    public void undo(TableViewer viewer)
    {
	m_elements_actual.clear();

	Iterator <TableItemObject> it = m_elements_orig.values().iterator();
	while(it.hasNext())
	{
	    TableItemObject ti_orig = it.next();

	    TableItemObject ti_new = ti_orig.createNewTableItem(ti_orig.getRoleID(), ti_orig.getItemID(), ti_orig.getName(), ti_orig.getDescription());
	    
	    ti_new.setDisabled(ti_orig.isDisabled());
	    ti_new.setGuestRights(ti_orig.isGuest());
	    ti_new.setOwnerRights(ti_orig.isOwner());

	    m_elements_actual.put(ti_new.getName(), ti_new);
	}
    }

    public void update(TableItemObject item, int columnIndex, TableViewer viewer)
    {
	// Only columns 1 to 3 toggle a flag; clicks on Name (0) and Description (4) change nothing.
	if (columnIndex>0 && columnIndex<4)
	{
	    //do not allow changing 'Name' column
	    m_elements_actual.remove(item.getName());
	    
	    switch (columnIndex)
	    {
	    	case 1:
	    		item.setDisabled(!item.isDisabled());
	    		break;
	    	case 2:
	    		item.setGuestRights(!item.isGuest());
	    		break;
	    	case 3:
	    		item.setOwnerRights(!item.isOwner());
	    		break;
	        default:
	        	break;
		}
	    m_elements_actual.put(item.getName(), item);
	    // Redraws the labels so the toggled column's check image follows the new flag.
	    viewer.refresh(true, false);
	}
    }

    /**
     * Level is 2 for guest, else 3 for owner, else 1, so a row with both flags set gives 2; the
     * disabled flag plays no part, and rows whose item ID is not numeric are dropped.
     */
    public List <UserRight> getRights()
    {
	List <UserRight> list = new ArrayList <UserRight>();
	
	String key = null;
	TableItemObject obj = null;
	
	Iterator <String> iter = m_elements_actual.keySet().iterator();
	while(iter.hasNext())
	{
	    key = iter.next();
	    obj = m_elements_actual.get(key);
	    
	    try
	    {
		int level = 1;
		if (obj.isGuest())
		{
		    level = 2;
		}
		else if (obj.isOwner())
		{
		    level = 3;
		}

		int itemID = Integer.parseInt(obj.getItemID());
		UserRight ur = new UserRight(obj.getRoleID(), itemID, level);		

		list.add(ur);
	    }catch (NumberFormatException e1){}
	    
	}
	return list;
    }

    /**
     * Returns -1 for a name not in m_columnMap.
     */
    public static int getColumnPosition(String columnName)
    {
	Integer i = m_columnMap.get(columnName);
	if (i != null)
	{
	    return i.intValue();
	}
	
	return -1;
    }

    /**
     * Unlike getColumnPosition, an unknown column name throws here.
     */
    public static String getText(TableItemObject obj, String columnName)
    {
        String res = "";
        Integer intObj = m_columnMap.get(columnName);
        if (intObj == null)
        {
                throw new RuntimeException("Column " + columnName + " unsupported");
        }
        int columnNumber = intObj.intValue();
        res = getLabel(obj, columnNumber);
        return res;
    }

    /**
     * Only Name and Description have text; the flag columns return "" and are drawn by
     * getColumnImage.
     */
    public static String getLabel(TableItemObject obj, int columnNumber)
    {
        String res = "";
        switch (columnNumber)
        {
                case 0:
                {
                        res = obj.getName();
                        break;
                }
                case 4:
                {
                        res = obj.getDescription();
                        break;
                }
        }
        return res;
    }

    /**
     * Breaks text into lines shorter than width, cutting at a space where it can. With width 10,
     * "hello world again" first gives sub1 "hello wor"; its last space is at 5, so "hello" is cut
     * off. " world again" then cuts at 6 to give "world", and "again" is short enough to end the
     * loop, giving "hello\nworld\nagain".
     */
    public String getMultilineText(String text, int width)
    {
	StringBuffer multiLineText  = new StringBuffer();
	
	//no width limit, or string is itself shorter than the width, then return
	if (width == -1 || text.length()<width) return text;
	//replace all new-line chars
	text = text.replace("\n", " ");
	
	while (text.length()>=width)
	{
		
		String sub1 = text.substring(0,width-1);
		String sub2 = text.substring(width-1, text.length());
		
		//if ends with whitespace or starts with whitespace
		if (sub1.endsWith(" ") || sub2.startsWith(" "))
		{
			multiLineText.append("\n").append(sub1.trim());
			if (sub2.trim().length() < width)
			{
			    multiLineText.append("\n").append(sub2.trim());
			    break;
			}
			else 
			{
			    text =  sub2;
			    continue;
			}
		}
		
		//cut the last word 
		int li = sub1.lastIndexOf(" ");
		// No usable space in sub1 (none, or only at index 0), so the cut falls hard at width - 1.
		if (li <= 0) li = width-1;
		sub1 = text.substring(0,li);
		sub2 = text.substring(li, text.length());
		
		multiLineText.append("\n").append(sub1.trim());
		if (sub2.trim().length() < width)
		{
		    multiLineText.append("\n").append(sub2.trim());
		    break;
		}
		else 
		{
		    text =  sub2;
		    continue;
		}
	}
	
	// Each line is written with a leading newline, so the first one is removed.
	if (multiLineText.charAt(0) == '\n')
	{
		multiLineText.delete(0, 1);
	}
	return multiLineText.toString();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#dispose()
     */
    public void dispose() 
    {
	
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
     */
    public Object[] getElements(Object inputElement) 
    {

	// Rows come out in name order from the TreeMap.
	return m_elements_actual.values().toArray();
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
    {
	
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
     */
    public Image getColumnImage(Object element, int columnIndex) 
    {
	TableItemObject item = (TableItemObject)element;
	// Columns 1 to 3 start unchecked and switch to checked when their flag is set; Name and any
	// unknown column get no image.
	Image image = BMUI.IMAGE_COMBO_UNCHECKED;

	switch (columnIndex)
	{
		case 0:
		{
			image = null;
			break;
		}
		case 1:
		{
			if (item.isDisabled())
			{
				image = BMUI.IMAGE_COMBO_CHECKED;
			}
			break;
		}
		case 2:
		{
			if (item.isGuest())
			{
				image = BMUI.IMAGE_COMBO_CHECKED;
			}
			break;
		}
		case 3:
		{
			if (item.isOwner())
			{
				image = BMUI.IMAGE_COMBO_CHECKED;
			}
			    
			break;
		}
		default:
			image = null;
	}

	return image;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
     */
    public String getColumnText(Object element, int columnIndex) 
    {
		TableItemObject obj = (TableItemObject)element;
		return getLabel(obj, columnIndex);
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.BaseLabelProvider#addListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    public void addListener(ILabelProviderListener listener) 
    {

    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.BaseLabelProvider#isLabelProperty(java.lang.Object, java.lang.String)
     */
    public boolean isLabelProperty(Object element, String property) 
    {
	return false;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.BaseLabelProvider#removeListener(org.eclipse.jface.viewers.ILabelProviderListener)
     */
    public void removeListener(ILabelProviderListener listener) 
    {

    }
}
