/*
 * Supplies the tree's node labels: strings are shown as they are, GroupTreeObject nodes by their
 * name, and anything else through toString.
 */
package com.britevio.boom.gui.settings;

import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class TreeLabelProvider extends LabelProvider
  {
	  @Override
	  public String getText(Object obj)
	    {
	 	  if (obj instanceof String)
	    	{
	          return (String)obj;
	    	}
	 	  else if (obj instanceof GroupTreeObject)
	 		{
	 		  GroupTreeObject gto = (GroupTreeObject) obj;
	 		  return gto.getName();
	 		}
	      return obj.toString();
	    }
	 
	  @Override
	  public Image getImage(Object obj)
	    {
	      // Returning null shows no image beside any node.
	      return null;
	    }
	  
  	  @Override
  	  public void dispose()
  	    {
    	  }
    
      public Color getBackground(Object element) 
        {
	      return null;
        }
    
      public Color getForeground(Object element) 
        {
          return null;
        }
  }
