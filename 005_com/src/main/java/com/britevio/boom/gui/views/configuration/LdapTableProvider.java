package com.britevio.boom.gui.views.configuration;

import com.britevio.boom.engine.BMUI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * Table provider for the table in the ldap tab.
 */
public class LdapTableProvider implements IStructuredContentProvider, ITableLabelProvider
{

	/**
	 * Keyed by LDAP URL; each value holds its file name under LdapTab.FILE_NAME.
	 */
	private Map<String, Properties>	m_elements		= new TreeMap<String, Properties>();
	/**
	 * Holds file names, not URLs. The move methods assume it has as many entries as m_elements.
	 */
	private List<String>			m_order			= new ArrayList<String>();				// order of file names of the server
	private Map<String, String>		m_fileNameUrl	= new HashMap<String, String>();		// map with props file name as key

	public final static String		TOP				= "TOP";								// move item to the top of the list
	public final static String		UP				= "UP";
	public final static String		DOWN			= "DOWN";
	public final static String		BOTTOM			= "BOTTOM";								// move item to the bottom of the list

	public LdapTableProvider(Map<String, Properties> ldapCfg, List<String> order)
	{
		// The caller's map replaces the default TreeMap and is not copied.
		m_elements = ldapCfg;
		updateOrder(order);
		updateMetric();
	}

	@Override
	public Object[] getElements(Object ldapCfg)
	{
		if (ldapCfg != null && ldapCfg instanceof Map)
		{
			m_elements = (Map<String, Properties>) ldapCfg;
			// update metric
			updateMetric();
		}
		return getElementsWithCorrectOrder();
	}

	/**
	 * Returns the table elements in a way that there order corresponds to the order on the server.
	 * 
	 * @return Object[]
	 */
	public Object[] getElementsWithCorrectOrder()
	{
		// One slot per order entry. A file name with no matching properties leaves a null slot,
		// which the label methods render as blank.
		Object[] elements = new Object[m_order.size()];

		for (int i = 0; i < m_order.size(); i++)
		{
			String fileName = m_order.get(i);
			// getProps scans all elements linearly, so building the full array takes quadratic
			// time.
			Properties props = getProps(fileName);
			if (props != null)
			{
				elements[i] = props;
			}
		}
		return elements;
	}

	/**
	 * Sets the order of ldap configurations as defined on the server.
	 * 
	 * @param order
	 */
	public void updateOrder(List<String> order)
	{
		// The list is kept by reference, so later moves also change the caller's list.
		m_order = order;
	}

	/**
	 * Updates the internal fileName--> ldap-url map.
	 */
	public void updateMetric()
	{
		// Rebuilt from scratch so that removed configurations do not linger. If two configurations
		// share a file name, the last one iterated wins.
		m_fileNameUrl.clear();
		Iterator<String> it = m_elements.keySet().iterator();
		while (it.hasNext())
		{
			String url = it.next();
			Properties props = m_elements.get(url);
			String fileName = props.getProperty(LdapTab.FILE_NAME);
			m_fileNameUrl.put(fileName, url);
		}
	}

	/**
	 * Moves the element given in selIndex to the specified position defined in type.
	 * 
	 * @param type
	 *            the desired new position of the item, either TOP, UP, DOWN or BOTTOM
	 * @param selIndex
	 *            the selected index
	 * @return true, if the entry was moved. Otherwise, false
	 */
	public boolean move(String type, int selIndex)
	{
		// -1 means no row is selected.
		if (selIndex == -1)
		{
			return false;
		}

		boolean moved = false;
		if (TOP.equals(type))
		{
			moved = moveToTop(selIndex);
		}

		else if (UP.equals(type))
		{
			moved = moveUp(selIndex);
		}
		else if (DOWN.equals(type))
		{
			moved = moveDown(selIndex);
		}
		else if (BOTTOM.equals(type))
		{
			moved = moveToBottom(selIndex);
		}

		return moved;
	}

	/**
	 * Moves the entry to the top of the list.
	 * 
	 * @param selIndex
	 *            the selected index
	 * @return true, if the entry was moved. Otherwise, false
	 */
	private boolean moveToTop(int selIndex)
	{
		boolean moved = false;
		// Index 0 is already at the top.
		if (selIndex != 0)
		{
			if (selIndex > 0)
			{
				String fileName = m_order.remove(selIndex);
				if (fileName != null)
				{
					m_order.add(0, fileName);
					moved = true;
				}
			}
		}

		return moved;
	}

	/**
	 * Moves the entry one row above.
	 * 
	 * @param selIndex
	 *            the selected index
	 * @return true, if the entry was moved. Otherwise, false
	 */
	private boolean moveUp(int selIndex)
	{
		boolean moved = false;
		if (selIndex != 0)
		{
			if (selIndex > 0)
			{
				String fileName = m_order.remove(selIndex);
				// Remove and re-insert one slot earlier, e.g. [a, b, c] with index 2 gives [a, c,
				// b].
				m_order.add(selIndex - 1, fileName);
				moved = true;
			}
		}
		return moved;
	}

	/**
	 * Moves the entry one row below.
	 * 
	 * @param selIndex
	 *            the selected index
	 * @return true, if the entry was moved. Otherwise, false
	 */
	private boolean moveDown(int selIndex)
	{
		boolean moved = false;
		// The bound uses m_elements' size, which is correct only while it matches m_order's
		// length.
		int total = m_elements.size();
		if (selIndex != total - 1)
		{
			if (selIndex > -1)
			{
				String fileName = m_order.remove(selIndex);
				if (fileName != null)
				{
					m_order.add(selIndex + 1, fileName);
					moved = true;
				}
			}
		}

		return moved;
	}

	/**
	 * Moves the entry to the last position.
	 * 
	 * @param selIndex
	 *            the selected index
	 * @return true, if the entry was moved. Otherwise, false
	 */
	private boolean moveToBottom(int selIndex)
	{
		if (selIndex != m_elements.size() - 1)
		{
			int count = m_elements.size();
			if (selIndex < count - 1)
			{
				String fileName = m_order.remove(selIndex);
				if (fileName != null)
				{
					// After the removal the list holds count - 1 entries, so inserting at count -
					// 1 appends, e.g. [a, b, c] with index 0 gives [b, c, a].
					m_order.add(count - 1, fileName);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the internal server order of ldap configurations. The list contains the ldap-url entries as they were
	 * added to the table.
	 * 
	 * @return List<String>
	 */
	public List<String> getOrder()
	{
		List<String> newOrder = new ArrayList<String>();
		for (int i = 0; i < m_order.size(); i++)
		{
			String fileName = m_order.get(i);
			Properties props = getProps(fileName);
			// get url
			try
			{
				// A file name without properties makes props null; the resulting exception skips
				// that entry, so the list can be shorter than m_order.
				String url = props.getProperty(LdapSubTab.LDAP_URL);
				newOrder.add(url);
			}
			catch (Exception e)
			{
				// nothing
			}
		}
		return newOrder;
	}

	/**
	 * Returns the properties that correspond to the specified filename.
	 * 
	 * @param fileName
	 * @return Properties
	 */
	private Properties getProps(String fileName)
	{
		if (m_elements != null)
		{
			Iterator<String> it = m_elements.keySet().iterator();
			while (it.hasNext())
			{
				String url = it.next();
				Properties props = m_elements.get(url);
				if (props != null)
				{
					if (fileName.equals(props.getProperty(LdapTab.FILE_NAME)))
					{
						return props;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void dispose()
	{
		// nothing
	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		// nothing
	}

	@Override
	public void addListener(ILabelProviderListener listener)
	{
		// nothing
	}

	@Override
	public boolean isLabelProperty(Object element, String property)
	{
		return false;
	}

	@Override
	public void removeListener(ILabelProviderListener listener)
	{
		// nothing

	}

	@Override
	public Image getColumnImage(Object element, int columnIndex)
	{
		if (element == null)
			return null;

		Properties p = (Properties) element;
		Image image = null;
		switch (columnIndex)
		{

			case 0:
				// Column 0 shows only an icon: green when the flag is "true" (any case), otherwise
				// the cancel icon.
				Boolean isEnabled = new Boolean(p.getProperty(LdapSubTab.LDAP_ENABLED));
				if (isEnabled)
				{
					image = BMUI.IMAGE_ACCEPT_GREEN;
				}
				else
				{
					image = BMUI.IMAGE_CANCEL_ROUND;
				}
				break;
		}

		return image;
	}

	@Override
	public String getColumnText(Object element, int colIndex)
	{
		if (element == null)
			return "";
		Properties p = (Properties) element;
		String res = "";
		switch (colIndex)
		{
			case 0: // enabled
					// nothing, images are set

				break;
			case 1: // file name
				// Column 1 is the file name and column 2 the URL; column 0 has no text.
				res = p.getProperty(LdapTab.FILE_NAME);
				break;
			case 2: // ldap url
				res = p.getProperty(LdapSubTab.LDAP_URL);
				break;
		}

		return res;
	}

}
