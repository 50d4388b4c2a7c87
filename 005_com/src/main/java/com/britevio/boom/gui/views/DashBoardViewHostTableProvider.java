/*
 * Supplies a JFace table of hosts with its rows, cell text, colors, fonts and sort order, all from
 * one map of host name to an integer type code. The rows are the map's keys. Column 0 shows the
 * name and column 1 shows the type as text. The label, color and sort methods all look up the same
 * shared map, which getElements replaces whenever the viewer's input is a Map. compare sorts by
 * the column name and direction given in the constructor or setConfig.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class DashBoardViewHostTableProvider extends ViewerSorter implements IStructuredContentProvider, ITableLabelProvider, ITableColorProvider, ITableFontProvider
{
  /**
   * Type code per host name: 0 shows as "host" and 1 as "agent"; the constructor replaces this
   * default empty TreeMap.
   */
  private   Map<String, Integer>    m_hosts       = new TreeMap<String, Integer>();
  /**
   * Must be non-null once sorting runs, because compare calls equals on it; names other than
   * "Hosts" or "Type" give 0, so the order is left unchanged.
   */
  private   String                  m_column      = null;
  private   int                     m_dir         = SWT.UP;

  public DashBoardViewHostTableProvider(Map<String,Integer> hosts, String column, int direction)
  {
    m_hosts    = hosts;
    m_column   = column;
    m_dir      = direction;
  }

  public void setHosts(Map<String,Integer> hosts)
  {
    m_hosts = hosts;   
  }
  

  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java.lang.Object)
   */
  @Override
  @SuppressWarnings("unchecked")
  public Object[] getElements(Object inputElement) 
  {
    // A Map input replaces the stored map, so later label, color and sort lookups read the
    // viewer's current input; any other input returns the keys of the map already held.
    if (inputElement != null && inputElement instanceof Map)
    {
      m_hosts = (Map<String, Integer>) inputElement;
    }
    return m_hosts.keySet().toArray();
  }

  @Override
  public Image getColumnImage(Object element, int columnIndex)
  {
    return null;
  }

  @Override
  public String getColumnText(Object element, int columnIndex)
  {
    String result = null;   
    String host = (String) element;

    switch (columnIndex)
    {
      case 0:
        result = host;
        break;
      case 1:
      {
        // The element must be a key of m_hosts, because unboxing the null returned for a missing
        // key throws.
        int type = m_hosts.get(host).intValue();
        result = getTypeStr(type);
        break;
      }
      default:
    }      
    return result;
  }
  
  public String getTypeStr(int type)
  {
    String typeStr = null;
    
    // Codes other than 0 and 1 yield null, so the cell gets no text.
    switch (type)
    {
      case 0:
        typeStr = "host";
        break;
      case 1:
        typeStr = "agent";
        break;
      default:
        break;
    }
    return typeStr;
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.IStructuredContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
   */
  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
  {  
  }

  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.IStructuredContentProvider#dispose()
   */
  @Override
  public void dispose()
  {    
  }
  
  @Override
  public void addListener(ILabelProviderListener listener)
  {
  }

  @Override
  public boolean isLabelProperty(Object element, String property)
  { 
    return false;
  }

  @Override
  public void removeListener(ILabelProviderListener listener)
  {
  }

  @Override
  public Color getBackground(Object element, int columnIndex)
  {
    Color color = BMUI.color_white;
    // Applies to every column of the row; any code other than 1 keeps the white background.
    int type = m_hosts.get((String) element).intValue();

    switch (type)
    { 
      case 1: // Agent
        color = BMUI.color_light_yellow;
        break;
      default:
    }
    
    return color;
  }

  @Override
  public Color getForeground(Object element, int columnIndex)
  {
    // A null return leaves the viewer's default foreground for all columns except column 1.
    Color color = null;

    switch (columnIndex)
    {
      case 1:
      {
        color = BMUI.color_darkGrey2;
        break;
      }
      default:      
    }
    return color;
  }

  @Override
  public Font getFont(Object element, int columnIndex)
  {
    Font font = null;
    
    switch (columnIndex)
    {
      case 1:
      {
        font =  BMUI.font_arial8_italic;
        break;
      }
      default:      
    } 
    return font;
  }
  
  /**
   * @param column
   * @param direction
   */
  public void setConfig(String column, int direction)
  {
    // Only stores the new sort settings; they take effect at the next compare call.
    m_column = column;
    m_dir = direction;
  }
  
  /* (non-Javadoc)
   * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
   */
  @Override
  public int compare(Viewer viewer, Object e1, Object e2)
  { 
    int returnValue = 0;
    
    String e1Str = (String)e1;
    String e2Str = (String)e2;
    
    if (m_column.equals("Hosts"))
    {
      // Ignores case, so "alpha" sorts before "Beta".
      returnValue = e1Str.compareToIgnoreCase(e2Str);      
    }
    else if (m_column.equals("Type"))
    {
      int type1 = m_hosts.get(e1Str).intValue();
      int type2 = m_hosts.get(e2Str).intValue();
      
      // With codes 0 and 1, host against agent gives 0 - 1 = -1, so hosts come first when
      // ascending.
      returnValue = (type1 - type2);
    }
    
    // Descending order
    if (m_dir == SWT.DOWN)
    {
      // SWT.DOWN negates the result, so host against agent becomes 1 and agents are listed first.
      returnValue = returnValue * -1;
    }
    
    return returnValue;
  }

}
