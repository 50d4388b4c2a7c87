/*
 * Attribute whose value is a list of strings. In XML the list is a "value" element with one "item"
 * child per entry, in list order. parse appends each item's unescaped text to the list.
 */
package com.britevio.shared.jobs;

import com.britevio.shared.XMLFactory;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ListAttribute extends AbstractAttribute {

    public ListAttribute(final String name, final List<String> value, final String label ) {
        super(name, TYPE_LIST, value, label);
        // A null list is replaced by an empty ArrayList, so addItem and addList can use it without
        // a null check.
        if ( m_value == null ) {
            m_value = new ArrayList<String>();
        }
    }

    @Override
    public void addValueToXML(Node parent) {
        addList(parent, getValue());
    }

    public List<String> getValue() {
        return (List<String>)m_value;
    }

    /**
     * Any List is accepted and its element types are not checked; null becomes a new empty list.
     */
    public void setValue(final Object value)throws UnsupportedTypeException {
        if ( value == null ) {
            this.m_value = new ArrayList<String>();
        }
        else {
            if ( !(value instanceof List ) ) {
                throw new UnsupportedTypeException("Only List is supported for the ListAttribute");
            }
            
            this.m_value = (List<String>) value;
        }
    }
    
    public void addItem(final String item) {
        getValue().add(item);
    }    
    
    @Override
    public void parse(final Element parent) {
       super.parse(parent);
       // getElementsByTagName searches every descendant, not just direct children.
       NodeList nl = parent.getElementsByTagName(VALUE);
       // Zero or several value elements leave the list untouched.
       if ( nl.getLength() != 1 ) {
           return;
       }

       final Node value = nl.item(0);
       NodeList items = value.getChildNodes();
       for ( int i = 0; i < items.getLength(); i++ ) {
           final Node ii = items.item(i);
           if ( ii instanceof Element ) {
                // Items are appended, so entries already in the list stay ahead of the parsed
                // ones.
                addItem(XMLFactory.unescape(ii.getTextContent()));
           }
       }        
    }
    
    public static void addList(final Node parent, final List<String> values) {
        
        Element eList = parent.getOwnerDocument().createElement("value");
        parent.appendChild(eList);
        
        for ( int i = 0; i < values.size(); i++ ) {

            String value = values.get(i);
            final Element eValue = parent.getOwnerDocument().createElement("item");
            // A null entry is written as an empty item element.
            if ( value != null ) {
                eValue.setTextContent(value);
            }

            eList.appendChild(eValue);
        }
    }    
    
}
