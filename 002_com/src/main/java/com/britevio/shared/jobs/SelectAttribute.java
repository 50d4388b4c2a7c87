/*
 * Models a choice attribute: a list of allowed strings plus the current value, which setValue
 * accepts only when the list contains it. addValueToXML writes the list through addList as a vlist
 * element of item children and then the value, and parse reads the same shape back, appending each
 * item to the current list.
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
	public static String VLIST="vlist";
	public List<String>m_list=null;
	public SelectAttribute(String name, List<String> list, String value, String descr)
	{
		super(name, "select", value, descr);
		m_list=list;
		// A null list becomes an empty one, so addItem and addList can use m_list without a null
		// check; setValue then rejects every value until items are added.
		if ( m_list == null )
			m_list=new ArrayList<String>();
	}
	@Override
	public void addValueToXML(Node parent) 
	{
		addList(parent, m_list);
		setAttr(parent, "value", (String)m_value);
	}

	@Override
	public void parse(Element eAttribute) 
	{
		super.parse(eAttribute);
		NodeList nl = eAttribute.getElementsByTagName("value");
		// getElementsByTagName searches all descendants; with zero or several value elements the
		// current value is kept.
		if (  nl.getLength() == 1 )
		{
			Node item = nl.item(0); 
			String val = XMLFactory.unescape(item.getTextContent());
			m_value=val;
		}
		
		nl = eAttribute.getElementsByTagName(VLIST);
		if ( nl.getLength() == 1 )
		{
			Node vlist = nl.item(0);
			NodeList items= vlist.getChildNodes();
			for(int i=0; i<items.getLength();i++)
			{
				Node item = items.item(i);
				if ( item instanceof Element )
				{				
				 // Only element children count, so whitespace text nodes between items are
				 // skipped; items are appended to the existing list, so entries given to the
				 // constructor stay as well.
				 addItem(XMLFactory.unescape(item.getTextContent()));
				}
			}
		}
	}
	
	public void addItem(String val)
	{
		getList().add(val);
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
		{
			if ( m_list != null && m_list.contains(v) )
			{
				m_value=(String)v;
			}
			else
				throw new UnsupportedTypeException("unknown selection value");

		}
		else
			throw new UnsupportedTypeException("Only String is supported for the SelectAttribute");
	}
	public void setList(List<String> list)
	{
		m_list=list;
	}
	public List<String> getList()
	{
		return m_list;
	}
	public static void addList(Node parent,List<String> list)
	{
		Element eList = parent.getOwnerDocument().createElement(VLIST);
		parent.appendChild(eList);
		for( int i=0; i<list.size(); i++)
		{
			String val = list.get(i);
			Element eValue = parent.getOwnerDocument().createElement("item");
			// A null entry is written as an empty item element.
			if ( val != null )
				eValue.setTextContent(val);
			eList.appendChild(eValue);
		}
	}
}
