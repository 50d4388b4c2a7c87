/*
 * Holds a string-to-string map as a job attribute of type "map" and converts it to and from DOM
 * XML. addValueToXML writes two editability flags plus a "value" element with one "row" per entry,
 * each row holding "key" and "val" children. parse reads the flags and rows back and adds the rows
 * into the current map. When no map is given, an insertion-ordered LinkedHashMap is used, so rows
 * are written in insertion order.
 */
package com.britevio.shared.jobs;

import com.britevio.shared.XMLFactory;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapAttribute extends AbstractAttribute
{
    /**
     * Element names that parse matches case-insensitively and that addMap passes to setAttr.
     */
    public final static String KEY_EDITABLE = "editable.key";
    public final static String VALUE_EDITABLE = "editable.value";
    public final static String KEY_VALIDATION= null;
    public final static String VALUE_VALIDATION= null;
    
    /**
     * Both flags default to true and keep that value when parse finds no matching element.
     */
    public boolean m_keyEditable = true;
    public boolean m_valueEditable = true;
    
    public MapAttribute(String name, Map<String,String> value, String label)
    {
        super(name, "map", value, label);
        // A null map is replaced so that getValue and parse can put entries without a null check.
        if (value == null)
        {
            m_value = new LinkedHashMap<String,String>();
        }
    }
    
    @Override
    public void addValueToXML(Node parent)
    {
        addMap(parent, this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, String> getValue()
    {
        return (Map<String,String>) m_value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setValue(Object value) throws UnsupportedTypeException
    {
        // null also fails instanceof, so setValue(null) throws; a map that passes is kept as
        // given, not copied.
        if ( !(value instanceof Map))
            throw new UnsupportedTypeException("Only Map is supported for the MapAttribute");
        m_value = (Map<String, String>)value;
    }

    public boolean isKeyEditable()
    {
        return m_keyEditable;
    }

    public void setKeyEditable(boolean keyEditable)
    {
        m_keyEditable = keyEditable;
    }

    public boolean isValueEditable()
    {
        return m_valueEditable;
    }

    public void setValueEditable(boolean valueEditable)
    {
        m_valueEditable = valueEditable;
    }

    /*
     * (non-Javadoc)
     * @see com.britevio.shared.jobs.AbstractAttribute#parse(org.w3c.dom.Element)
     */
    @Override
    public void parse(Element parent)
    {
        super.parse(parent);
        
        // Only the direct children of parent are scanned for the two flags.
        NodeList childNodes = parent.getChildNodes();
        for ( int i = 0; i < childNodes.getLength(); i++)
        {
            Node n = childNodes.item(i);
            if ( n instanceof Element)
            {
                if ( KEY_EDITABLE.equalsIgnoreCase(n.getNodeName()))
                {
                    try
                    {
                        // parseBoolean gives true only for "true" in any case, so "yes" or an
                        // empty element sets the flag to false.
                        m_keyEditable = Boolean.parseBoolean(n.getTextContent());
                    }
                    catch(Throwable t)
                    {
                        
                    }
                }
                else if ( VALUE_EDITABLE.equalsIgnoreCase(n.getNodeName()))
                {
                    try
                    {
                        m_valueEditable = Boolean.parseBoolean(n.getTextContent());
                    }
                    catch(Throwable t)
                    {
                        
                    }
                }
            }
        }
        
        
        // getElementsByTagName searches all descendants, so rows are read only when exactly one
        // "value" element exists anywhere below parent.
        NodeList nl = parent.getElementsByTagName("value");
        if (nl.getLength() == 1)
        {
            Node value = nl.item(0);
            
            NodeList rows = value.getChildNodes();
            for ( int i = 0; i < rows.getLength(); i++)
            {
                Node row = rows.item(i);
                if ( row instanceof Element)
                {
                    // Each element child of "value" is a row, and its key and val are used only
                    // when exactly one of each is found. A row without a single key is skipped,
                    // and one without a single val stores null. Parsed rows are added to the
                    // entries already in the map, and a repeated key replaces the earlier value.
                    String key=null, val=null;
                    Element elrow = (Element)row;
                    NodeList temp = elrow.getElementsByTagName("key");
                    if ( temp.getLength() == 1)
                        key = XMLFactory.unescape(temp.item(0).getTextContent());
                    
                    temp = elrow.getElementsByTagName("val");
                    if ( temp.getLength() == 1)
                        val = XMLFactory.unescape(temp.item(0).getTextContent());
                    
                    if (key != null)
                        getValue().put(key, val);
                }
            }
        }
    }

    public static void addMap(Node parent, MapAttribute ma)
    {
        Map<String, String> values = ma.getValue();
        
        // The flags are written as "true" or "false" text, which parse reads back with
        // Boolean.parseBoolean.
        setAttr(parent, KEY_EDITABLE, ""+ma.m_keyEditable);
        setAttr(parent, VALUE_EDITABLE, ""+ma.m_valueEditable);
        
        Element eList = parent.getOwnerDocument().createElement("value");
        parent.appendChild(eList);
        
        Iterator<Map.Entry<String, String>> it = values.entrySet().iterator();
        while( it.hasNext())
        {
            Element row = parent.getOwnerDocument().createElement("row");
            eList.appendChild(row);
            
            Map.Entry<String, String> val = it.next();
            
            Element eKey = row.getOwnerDocument().createElement("key");
            eKey.setTextContent(val.getKey());
            row.appendChild(eKey);
            
            Element eValue = row.getOwnerDocument().createElement("val");
            String v = val.getValue();
            // A null value still gets an empty val element, so every row keeps both children.
            if ( v != null)
                eValue.setTextContent(v);
            row.appendChild(eValue);
        }
    }
}
