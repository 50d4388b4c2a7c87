/*
 * Holds a password attribute whose value is kept in m_value in the form returned by
 * Cryptor.encrypt2, and getValue hands it out through Cryptor.decrypt. The constructor and
 * setValue encrypt non-empty strings, parse stores the unescaped XML text as it is, and
 * addValueToXML writes the stored form.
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
		// Null or empty values are never passed to encrypt2.
		if ( value != null && value.length() > 0)
			m_value=Cryptor.encrypt2(value);
	}
	@Override
	public void addValueToXML(Node parent)
	{
		setAttr(parent, "value", (String)m_value);
	}
	@Override
	public String getValue()
	{
		String v = (String)m_value;
		// A null or empty stored value is returned without calling decrypt.
		if ( v != null && v.length() != 0 )
		{
			v=Cryptor.decrypt(v);
		}
		return v;
	}
	@Override
	public void setValue(Object v) throws UnsupportedTypeException
	{
		if ( v instanceof String )
		{			
			String s = (String)v;
			// Only non-empty strings go through encrypt2, as in the constructor, so an empty
			// string is stored unchanged.
			if ( s != null && s.length() > 0)
				s=Cryptor.encrypt2(s);
			m_value=s;
		}
		else
			throw new UnsupportedTypeException("Only String is supported for the PasswordAttribute");
	}
	@Override
	public void parse(Element eAttribute)
	{
		super.parse(eAttribute);
		NodeList nl = eAttribute.getElementsByTagName("value");
		if ( nl.getLength() == 1 )
		{
			Node vNode = nl.item(0);
			String val = XMLFactory.unescape(vNode.getTextContent());
			// Stored without encrypt2, so the XML text is taken to be already in the stored form
			// that getValue decrypts.
			m_value=val;
		}
	}
}
