package com.britevio.boom.gui.views;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Event;

/**
 * Content and label provider for a two-column table, holding each filter entry as one
 * "name=pattern" string in display order.
 */
public
class
CondVFilterTableProvider                   implements IStructuredContentProvider
                                                    , ITableLabelProvider
{
 private TableViewer            m_tableViewer = null;

 private LinkedList<String>      m_elements = new LinkedList<String>();

 public static String           SPACE        = " ";
 public static String           EQUAL        = "=";

 /********************************************************************
   Constructor.
 */
 public
 CondVFilterTableProvider              (TableViewer      tableViewer
                                       ,String           condVFilter)
 {
  super();
  m_tableViewer = tableViewer;

  if (condVFilter != null && condVFilter.length() > 0)
   {
    init(condVFilter);
   }

 } // CondVFilterTableProvider

 public void
 init                                  (String condVFilter)
 {
  m_elements.clear();

  StringBuffer sb = null;

  if(condVFilter == null || condVFilter.length() == 0)
  {
	  return;
  }

  /**
   * Filter has the following format:
   * variable-list [SPACE] pattern-list
   *
   * variable-list is a list of $x variables separated by the CLUB character (UNICODE 2663).
   *
   * pattern-list is a list of search patterns separated by the CLUB character (UNICODE 2663).
   *
   * I.e. variable-list and pattern-list have the same number of elements.
   */
  int splitPoint = condVFilter.indexOf(SPACE);
  String [] split = null;

  // Make sure, that there is a variable-list and a pattern-list.
  if(splitPoint != -1)
  {
	  // Only the first space splits the filter, so the pattern-list may contain spaces but the
	  // variable-list may not.
	  String vars = condVFilter.substring(0, splitPoint) ;
	  String patterns = condVFilter.substring(splitPoint + 1);
	  split = new String [] {vars, patterns};
  } else
  {
	  // No space: the whole filter is the variable-list and the pattern-list is empty.
	  split = new String [] {condVFilter, ""};
  }

  // The club character is not a regex metacharacter, so this splits literally; String.split drops
  // trailing empty fields, so the two counts can differ.
  String variables[] = split[0].split("\u2663");
  String pattern []  = split[1].split("\u2663");

  // output can be different in case of invalid filters
  // so take the larger one.
  int max = Math.max(variables.length, pattern.length);

  // The shorter side is padded with empty strings, e.g. "a♣b x" gives "a=x" and "b=".
  for(int i=0; i<max; i++)
  {
	  String var = "";
	  String pat = "";
	  if(variables.length > i)
	  {
		  var = variables[i];
	  }
	  if(pattern.length > i)
	  {
		  pat = pattern[i];
	  }
	  sb = new StringBuffer();
	  sb.append(var).append(EQUAL).append(pat);
	  m_elements.add(sb.toString());
  }

 } // init

 public Object[]
 getElements                           (Object object)
 {
  return m_elements.toArray();

 } // getElements

 public String
 getElement(int index)
 {
	 if(index < m_elements.size())
	 {
		 return m_elements.get(index);
	 }
	 return null;
 }

 /********************************************************************
   The first element contains the name, the second one contains the pattern.
   If a value is missed, it will be substituted by an empty string ("").
 */
 private String[]
 getNameAndPattern                     (String oneLine)
 {
  int       posEQ;

  posEQ = oneLine.indexOf('=');

  String[] array = {"", ""};

  if (oneLine == null)
   {
    return (array);
   }

  // The name ends at the first '=', so a pattern may itself contain '='; without '=' the whole
  // line is the name and the pattern is empty.
  if (posEQ != -1)
   {
    array[0] = oneLine.substring(0, posEQ);
    array[1] = oneLine.substring(posEQ+1);
   }
  else
   {
    array[0] = oneLine;
   }

  return (array);

 } // getNameAndPattern

 public void
 addElement                            (String element)
 {
  m_elements.add(element);

 } // addElement

 public void
 removeElement                         ()
 {
  // Removing from the highest index down keeps the lower indices still to be removed pointing at
  // the same rows.
  int []    selIndices = m_tableViewer.getTable().getSelectionIndices();
  // Go through here in reverse order in order to avoid that the indices get confused.
  for (int i = selIndices.length-1; i >= 0; i--)
  {
	  int selIndex = selIndices[i];
	  // Indices at or beyond the list size are skipped.
	  if(m_elements.size() > selIndex)
	  {
		  m_elements.remove(selIndex);
	  }
  }

 } // removeElement

 public void
 updateElement                         (int selIndex, String elementOld, String elementNew)
 {
	 String selection = null;

	 try
	 {
		 // A negative or too large index throws here and falls back to looking up elementOld; if
		 // that fails too, elementNew is appended.
		 selection = m_elements.get(selIndex);
	 } 
	 catch(IndexOutOfBoundsException e)
	 {
		 if(m_elements.contains(elementOld))
		 {
			 selIndex = m_elements.indexOf(elementOld);
			 selection = elementOld;
		 }
	 }

	 if (selection == null || selIndex == -1)
	 {
		 m_elements.add(elementNew);
		 return;
	 }

	 m_elements.remove(selIndex);
	 // The new entry is put back at the old position so the row order in the table is kept.
	 m_elements.add(selIndex, elementNew);

 } // updateElement

 public int
 getNumberOfElements                   ()
 {
  return m_elements.size();
 } // getNumberOfElements

 /********************************************************************
   Returns the variable-list and the pattern-list, separated by a space.
 */
 public String
 getVFilterAsInPolicy                  ()
 {
	 
  StringBuffer	filter = new StringBuffer();
  StringBuffer  sbVariables = new StringBuffer();
  StringBuffer  sbPattern = new StringBuffer();  

  int	count = 0;
  Iterator<String> it = m_elements.iterator();
  while(it.hasNext())
  {
	  String s = it.next();
      String [] split = getNameAndPattern(s);
      // getNameAndPattern always returns two entries, so every element is written.
      if(split.length == 2)
      {
          // Separators go before every element but the first, so both lists keep the same number
          // of fields.
          if(count > 0)
          {
              sbVariables.append('\u2663');
              sbPattern.append('\u2663');          	  
          }
          
          sbVariables.append(split[0]);
          sbPattern.append(split[1]);

      }                    
	  ++count;
  }
  
  filter
      .append(sbVariables.toString())
      .append(SPACE)
      .append(sbPattern.toString());
  // Inverse of init: ["a=x", "b=y"] gives "a♣b x♣y"; with no elements only the space remains and
  // trim returns "".
  return (filter.toString().trim());

} // getVFilterAsInPolicy

 
 
 public List<String>
 getVFilter                            ()
 {
  // The internal list itself is returned, so callers' changes alter the table content.
  return m_elements;

 } // getVFilter

 public void
 dispose                               ()
 {
 } // dispose

 protected void 

 measure								(Event event, Object element)
 {
 } // measure

 protected void 

 paint								(Event event, Object element)
 {
 } // paint

 public boolean
 isLabelProperty                       (Object element, String property)
 {
  return (false);

 } // isLabelProperty

 public Image
 getColumnImage                        (Object element, int columnIndex)
 {
  return (null);

 } // getColumnImage

 public String
 getColumnText                         (Object element, int columnIndex)
 {
  // Column 0 shows the name, column 1 the pattern; any other column gets null.
  if (element instanceof String)
   {
    String     elem = (String) element;
    String []  split;

    split = getNameAndPattern(elem);
    
    if (split.length > columnIndex)
     return (split[columnIndex]);
   }

  return (null);

 } // getColumnText

 public void
 addListener                           (ILabelProviderListener listener)
 {
 } // addListener

 public void
 removeListener                        (ILabelProviderListener listener)
 {
 } // removeListener

 public void
 inputChanged                          (Viewer viewer, Object oldInput, Object newInput)
 {
 } // inputChanged

} // class CondVFilterTableProvider
