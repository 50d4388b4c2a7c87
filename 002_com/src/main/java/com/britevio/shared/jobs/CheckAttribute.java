/*
 * Yes/no job attribute. Its value goes to XML as the text of a Boolean and is read back with
 * Boolean.valueOf; setValue accepts only Boolean.
 */
package com.britevio.shared.jobs;

import com.britevio.shared.XMLFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A yes/no attribute, shown as a check box.
 */
public class CheckAttribute extends AbstractAttribute
{
	public CheckAttribute(String name, boolean value, String label)
	{
		super(name, TYPE_CHECK, Boolean.valueOf(value), label);
	}
	@Override
	public void addValueToXML(Node parent)
	{
		setAttr(parent, VALUE, "" + m_value);
	}
	@Override
	public Boolean getValue()
	{
		return (Boolean)m_value;
	}
	@Override
	public void setValue(Object v) throws UnsupportedTypeException
	{
		if ( v instanceof Boolean )
			m_value=v;
		else
			throw new UnsupportedTypeException("Only Boolean is supported for the CheckAttribute");
	}
	@Override
	public void parse(Element eAttribute)
	{
		super.parse(eAttribute);
		NodeList nl = eAttribute.getElementsByTagName(VALUE);
		// Only a single VALUE element is read; none or several leave the current value.
		if ( nl.getLength() == 1 )
		{
			// Boolean.valueOf gives true only for "true", in any case; any other text gives false.
			m_value=Boolean.valueOf(XMLFactory.unescape(nl.item(0).getTextContent()).trim());
		}
	}
}
