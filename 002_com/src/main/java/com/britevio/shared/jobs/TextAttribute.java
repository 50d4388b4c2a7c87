/*
 * Plain text attribute: setValue accepts any String and stores it unchanged, addValueToXML writes
 * it through setAttr, and parse reads it back, unescaped, from a single value element.
 */
package com.britevio.shared.jobs;

import com.britevio.shared.XMLFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TextAttribute extends AbstractAttribute 
{
	public TextAttribute(String name, String value, String descr)
	{
		super(name, "text", value, descr);
	}
	@Override
	public void addValueToXML(Node parent) 
	{
		setAttr(parent, "value", (String)m_value);
	}
	@Override
	public String getValue() 
	{
		return (String)m_value;
	}
	@Override
	public void setValue(Object v) throws UnsupportedTypeException 
	{
		if ( v instanceof String )
			m_value=v;
		else
			throw new UnsupportedTypeException("Only String is supported for the TextAttribute");
	}
	
	@Override
	public void parse(Element eAttribute)
	{
		super.parse(eAttribute);
		NodeList nl = eAttribute.getElementsByTagName("value");
		// Zero or several value elements anywhere under the attribute leave the current value
		// unchanged.
		if ( nl.getLength() == 1 )
		{
			Node vNode = nl.item(0);
			String val = XMLFactory.unescape(vNode.getTextContent());
			m_value=val;
		}
	}
}
