/*
 * Acts as both the content provider and the styled label provider of a JFace table whose rows are
 * either lists of strings or object arrays. getElements turns the input into a row array. update
 * fills each cell with its row's column value, truncated to 160 characters, and for the
 * server-jobs overview table puts a start or transparent icon in column 2. getToolTipText builds
 * an HTML table from the first nine entries of an array row, and the remaining tooltip methods set
 * its shift, delay and display time.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;

import java.util.List;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

public class SimpleTableProvider extends StyledCellLabelProvider implements IStructuredContentProvider
{
 
    private Object m_input = null;

    private String m_tableType = null;
    
    public static String TYPE = "TYPE";

    public SimpleTableProvider (TableViewer tableViwer)
    {
        // The table type is read once from the viewer's TYPE data, so it must be set on the viewer
        // before this provider is constructed; otherwise it stays null.
        this.m_tableType = (String) tableViwer.getData(TYPE);
    }
    
	@Override
	public void update(ViewerCell cell) 
	{
		int columnIndex = cell.getColumnIndex();
		Object element = cell.getElement();
		
		String result = "";
		if (element instanceof List<?>) {
			// List rows must hold strings, and the column index selects the entry directly.
			result = (String) ((List<?>)element).get(columnIndex);
		} else if (element instanceof Object[]) {
			Object[] arr = (Object[])element;
			Object val = null;
			// An index past the array's end is swallowed, which leaves the cell empty instead of
			// failing the whole row.
			try {val = arr[columnIndex];} catch (Throwable t){}
			
			// Null entries and the literal text "null" both show as an empty cell.
			if (val != null && "null".equals(val) == false)
				result = val.toString();
		}
		
		Image image = null;
        // SJOBS
        if ("SJOBS_OVERVIEW_TABLE" == m_tableType)
        {
            switch (columnIndex)
            {
                case 2:
                {
                    // Column 2 holds the active flag as text: "true" shows the start icon and any
                    // other value shows the transparent icon.
                    if ("true".equals(((String[])element)[columnIndex]))
                    {
                        image = BMUI.IMAGE_START_16x16;
                    }
                    else
                    {
                        image = BMUI.IMAGE_TRANSPARENT_16x16;
                    }
                    break;
                }
            }
        }
        
        // For example, a 200-character value is cut to its first 160 characters plus "...", 163 in
        // total.
        if (result.length() > 160) 
        {
            result = result.substring(0, 160) + "...";
        }
        
		cell.setText(result);
		cell.setImage(image);
	}   
	  
  @Override
  public boolean isLabelProperty(Object element, String property) 
  { 
    // Returning true makes any property change relabel the element.
    return true; 
  }   
  
  
  @Override
  public void inputChanged(Viewer viewer, Object oldInput, Object newInput) 
  {
	  m_input = newInput;
  }
  
  
  public Object[] getElements(Object inputElement) 
  {
	  if (inputElement instanceof List<?>) {
		  return ((List<?>)inputElement).toArray();
	  } else if (inputElement instanceof Object[]) {
		  return (Object[])inputElement;
	  }
	  // Input that is neither a list nor an array yields null, not an empty array.
	  return null;
  }

  /**
   * Creates the HTML tool tip text.
   * 
   */
  @SuppressWarnings("nls")
  public String getToolTipText(Object element) 
  {
    StringBuffer htmlStr = new StringBuffer();
    htmlStr.append("<html>").append("<head>").append("  <style type=\"text/css\">")
        .append("     td{font-family: Arial; font-size: 8pt;}").append("  </style>")
        .append("</head>").append("<body bgcolor='#FFFFE1'>");

    
   
        // Only array rows get a table: index 0 becomes the bold heading and indexes 1 to 8 fill
        // the labelled rows, so the row must hold at least nine entries. Any other element yields
        // an empty body.
        if (element instanceof Object[])
        {
            Object[] arr = (Object[])element;
            
            htmlStr.append("<table class='main' border='0' cellspacing='0' cellpadding='0'>")
            
            .append("  <tr valign='top'>")
            .append("    <td colspan='2'><b>").append(arr[0]).append("</b></td>")
            
            .append("  </tr><tr valign='top'>")
            .append("    <td><b>Interval:</b></td>")
                .append("<td>").append(arr[1]).append("</td>")
            .append("  </tr><tr valign='top'>")
            .append("    <td><b>Active:</b></td>")
                .append("<td>").append(arr[2]).append("</td>")
            .append("  </tr><tr valign='top'>")
            .append("    <td><b>Status:</b></td>")
                .append("<td>").append(arr[3]).append("</td>")
             .append("  </tr><tr valign='top'>")
            .append("    <td><b>Last Run:</b></td>")
                .append("<td>").append(arr[4]).append("</td>")  
            .append("  </tr><tr valign='top'>")
            .append("    <td><b>Time:</b></td>")
                .append("<td>").append(arr[5]).append("</td>") 
            .append("  </tr><tr valign='top'>")
            .append("    <td><b>Last Result:&nbsp;&nbsp;</b></td>")
                .append("<td>").append(arr[6]).append("</td>")
            .append("  </tr><tr valign='top'>")
            .append("    <td><b>Next Run:</b></td>")
                .append("<td>").append(arr[7]).append("</td>")
            .append("  </tr><tr valign='top'>")
            .append("    <td><b>Description:</b></td>")
                .append("<td>").append(arr[8]).append("</td>")    
            .append("  </tr>");
            
            htmlStr.append("</table>");
            
        }
                       

    htmlStr.append("</body></html>");
    
    return htmlStr.toString();
  }

  public Point getToolTipShift(Object object) 
  {
    return new Point(3, 3);
  }


  public int getToolTipDisplayDelayTime(Object object) 
  {
    return 50;
  }


  public int getToolTipTimeDisplayed(Object object) 
  {
    return 9999999;
  }


  public boolean useNativeToolTip(Object object) 
  {
    return false;
  }
}
