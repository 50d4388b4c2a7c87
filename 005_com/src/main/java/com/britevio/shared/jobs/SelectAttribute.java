/*
 * Holds a job attribute of type "select": one chosen string plus the list of allowed choices.
 * addValueToXML writes the list as a "vlist" element of "item" children and the choice as "value",
 * and parse reads both back. setValue accepts only a string already in the list, so the list must
 * be filled before a selection is set that way.
 */
package com.britevio.shared.jobs;

import com.britevio.shared.XMLFactory;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SelectAttribute extends AbstractAttribute
{
    public static String VLIST = "vlist";
    
    public List<String> m_list = null;
    
    public SelectAttribute(String name, List<String> values, String selected, String label)
    {
        // The constructor does not check that selected is in values; only setValue enforces that.
        super(name, "select", selected, label);
        m_list = values;
        if ( m_list == null)
            m_list = new ArrayList<String>();
    }

    @Override
    public void addValueToXML(Node parent)
    {
        addList(parent, m_list);
        setAttr(parent, "value", (String)m_value);
    }
    
    /*
     * (non-Javadoc)
     * @see com.britevio.shared.jobs.AbstractAttribute#parse(org.w3c.dom.Element)
     */
    @Override
    public void parse(Element parent)
    {
        super.parse(parent);
        
        NodeList nl = parent.getElementsByTagName("value");
        if (nl.getLength() == 1)
        {
            Node value = nl.item(0);
            m_value = XMLFactory.unescape(value.getTextContent());
        }
        
        // As with "value", the list is read only when exactly one vlist element exists below
        // parent, and each element child becomes an item.
        nl = parent.getElementsByTagName(VLIST);
        if (nl.getLength() == 1)
        {
            Node value = nl.item(0);
            
            NodeList items = value.getChildNodes();
            for ( int i = 0; i < items.getLength(); i++)
            {
                Node ii = items.item(i);
                if ( ii instanceof Element)
                {
                    // Items are appended to whatever the list already holds, so parsing into an
                    // attribute built with choices can repeat them.
                    addItem(XMLFactory.unescape(ii.getTextContent()));
                }
            }
        }
    }
    
    public void addItem(String item)
    {
        getList().add(item);
    }

    @Override
    public String getValue()
    {
        return (String)m_value;
    }

    @Override
    public void setValue(Object value) throws UnsupportedTypeException
    {
        if ( !(value instanceof String))
            throw new UnsupportedTypeException("Only String is supported for the SelectAttribute");
        
        // Membership uses List.contains, which relies on equals, so case must match: with the list
        // ["a","b"], "b" is accepted and "B" throws.
        if ( m_list != null && m_list.contains(value))
            m_value = (String)value;
        else
            throw new UnsupportedTypeException("unknown selection value");
    }
    
    public void setList(List<String> values)
    {
        m_list = values;
    }
    
    public List<String> getList()
    {
        return m_list;
    }
    
    public static void addList(Node parent, List<String> values)
    {
        Element eList = parent.getOwnerDocument().createElement(VLIST);
        parent.appendChild(eList);
        
        for(int i = 0; i < values.size(); i++)
        {
            String value = values.get(i);
            
           
            Element eValue = parent.getOwnerDocument().createElement("item");
            // A null entry becomes an empty item element, so item positions match list positions.
            if ( value != null)
                eValue.setTextContent(value);
            eList.appendChild(eValue);
        }
    }
}
