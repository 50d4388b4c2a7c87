/*
 * Keeps a password job attribute of type "password" in encrypted form using Cryptor, and getValue
 * decrypts it on every read. The XML written by addValueToXML and read by parse carries the stored
 * form, so parse keeps that text without encrypting it again.
 */
package com.britevio.shared.jobs;

import com.britevio.shared.Cryptor;
import com.britevio.shared.XMLFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PasswordAttribute extends AbstractAttribute
{
    public PasswordAttribute(String name, String value, String label)
    {
        super(name, "password", value, label);
        
        //the password is kept encrypted
        if ( value != null && value.length() > 0) 
            m_value = Cryptor.encrypt2(value);
    }
 
    @Override
    public void addValueToXML(Node parent)
    {
        setAttr(parent, "value", (String)m_value);
    }

    @Override
    public String getValue()
    {
        String value2 = (String)m_value;
        // Null and empty values are returned unchanged, because the constructor and setValue skip
        // encryption for them.
        if ( value2 == null || value2.length() == 0)
            return value2;
        
        return Cryptor.decrypt(value2);
    }

    @Override
    public void setValue(Object value) throws UnsupportedTypeException
    {
        // null fails instanceof, so setValue(null) throws rather than clearing the password.
        if ( !(value instanceof String))
            throw new UnsupportedTypeException("Only String is supported for the PasswordAttribute");
       
        String value2 = (String)value;
        if ( value2 != null && value2.length() > 0) 
            value2 = Cryptor.encrypt2(value2);
        
        m_value = value2;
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
            // The text is already in stored form, so it goes straight into m_value.
            m_value = XMLFactory.unescape(value.getTextContent());
        }
    }
}
