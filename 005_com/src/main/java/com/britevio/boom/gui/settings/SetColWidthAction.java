/*
 * An Action that sets one width on every selected row of a table of column definitions. The
 * constructor takes a copy of the selection and the owner object. It disables the action unless a
 * shell, a non-empty selection and an owner of type IndicationBrowserSettings or DialogEditTablePT
 * are all given. run opens the nested InputDialog, which is prefilled when exactly one row is
 * selected. It then writes the entered width into each row's TblColumn and asks the owner to
 * refresh those items.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class SetColWidthAction extends Action
  {
    class InputDialog extends StatusDialog
      {
        private Composite m_comp = null;
        /**
         * Starts as the width passed in, where -1 means unknown and is shown as an empty field;
         * modifyText overwrites it with each entry that parses.
         */
        private int       m_width = -1;
        
        public InputDialog(Shell shell, int width) 
          { 
            super(shell);
            
            setShellStyle(getShellStyle());
            setTitle(" Column Width");
            
            m_width = width;
          }

        protected Control createDialogArea(Composite parent) 
          {
        	GUIDisplayElements gui = new GUIDisplayElements();
        	
        	m_comp = new Composite(parent, SWT.NONE);
        	GridLayout gl = new GridLayout(2, false); gl.marginTop = 5; gl.marginLeft = 5; gl.marginRight = 5;
        	m_comp.setLayout(gl); 
        	m_comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        	
        	Text t = gui.addInputFieldSingle(m_comp, null, "Column Width: ", 
        			                         (m_width < 0) ? "" : ""+m_width,
        			                         1, 1, SWT.NONE, 0, 80, null);
        	t.addModifyListener(new ModifyListener() 
  		                          {
                                    @Override
                                    public void modifyText(ModifyEvent e) 
                                      {
                                        // A failed parse leaves -1, so blank or non-numeric text,
                                        // and also a typed -1, turns the field red and disables
                                        // OK; any other number, negatives included, enables OK and
                                        // becomes the width.
                                        int value = -1;
                                        
                                        Text field = (Text)e.getSource();
                                        String text = field.getText().trim();
                                          
                                  	    try { value = Integer.parseInt(text); } catch (NumberFormatException e1) { }
                                  	
                                  	    if (value == -1)
                                  	      {
                                  		    field.setBackground(BMUI.color_critical);
                                  		    getButton(IDialogConstants.OK_ID).setEnabled(false);
                                  	      }
                                  	    else
                                  	      {
                                  	        field.setBackground(BMUI.defaultBackground); 
                                  	        getButton(IDialogConstants.OK_ID).setEnabled(true); 
                                  	        m_width = value;
                                  	      }
                                      }
  			                          });
            
            return parent;
          }

          @Override
          protected Control createButtonBar(Composite parent) 
            {
              Composite comp = (Composite)super.createButtonBar(parent);
              return comp;
            }
          
          @Override
          protected void createButtonsForButtonBar(Composite parent) 
            {
        	  createButton(parent, IDialogConstants.OK_ID, "OK", true);
        	  // OK starts out disabled, so the dialog cannot be confirmed until the field is
        	  // edited to a number.
        	  getButton(IDialogConstants.OK_ID).setEnabled(false);
              createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
            }

          protected void buttonPressed(int buttonId) 
            {
              if (buttonId == IDialogConstants.OK_ID) 
                {
                  // okPressed sets the return code to OK and closes the dialog, and run checks
                  // that code as the result of open.
                  super.okPressed();
                } 
              else if (buttonId == IDialogConstants.CANCEL_ID) 
                {
                  super.cancelPressed();
                }
            }
          
          public int getWidth() { return m_width; }
      }
    
    private Shell m_parentShell = null;
    private Table m_table = null;
    private IndicationBrowserSettings m_IBSettings = null;
    private DialogEditTablePT m_dialogEditPT = null;
    
    private TableItem[] m_items = null;
    
    public SetColWidthAction(Shell parentShell, Table table, Object object)
      {
        super("setcolwidthforselected");
        setId("setcolwidthforselected");
        setText("Set Column Width");

      	m_parentShell = parentShell;
      	m_table = table;
      	
      	if ((m_parentShell == null) ||
      		(m_table == null) || (m_table.getSelectionCount() <= 0) ||
      		(object == null))
      	  {
      		setEnabled(false);
      		return;
      	  }

      	// The selection is copied once here, so run works on these items even if the table's
      	// selection changes later.
      	m_items = m_table.getSelection();
      	
      	if (object instanceof IndicationBrowserSettings)
      	  {
      		m_IBSettings = (IndicationBrowserSettings)object;
      	  }
      	else if (object instanceof DialogEditTablePT)
      	  {
      		m_dialogEditPT = (DialogEditTablePT)object;
      	  }
      	else
      	  {
      		setEnabled(false);
      		return;
      	  }
      }
    
    @Override
    public void run()
      {
    	// This check also covers the constructor's early returns, which leave m_items or both
    	// owners unset.
    	if (isEnabled() == false)
    	  {
    		return;
    	  }
    	
    	// get current column width
    	int colWidth = -1;
    	
    	// The field is prefilled only for a single selected row, from that item's text in table
    	// column 2; text that is not a number keeps -1 and leaves the field empty.
    	if (m_items.length == 1)
      	  {
    	    try { colWidth = Integer.parseInt(m_items[0].getText(2)); } catch (NumberFormatException e) {}
      	  }
    	
    	InputDialog dialog = new InputDialog(Display.getCurrent().getActiveShell(), colWidth);
  	    int res = dialog.open();
  	    if (res == Dialog.OK)
  	      {
  		    int width = dialog.getWidth();
  		    // A confirmed negative width, e.g. -5, changes nothing.
  		    if (width < 0)
  		      {
  			    return;
  		      }	
  	        
  		    for (int i=0; i<m_items.length; i++)
  	          {
  	        	TableItem ti = m_items[i];
  	        	
  	        	// Each selected item must carry its TblColumn under
  	        	// IndicationBrowserSettings.OBJECT, whichever owner is used.
  	        	TblColumn col = (TblColumn)ti.getData(IndicationBrowserSettings.OBJECT);
  	        	col.setWidth(width);
  	          }
  	        
  	        // The columns are updated first, then exactly one owner refreshes the items;
  	        // m_IBSettings would take precedence, but the constructor sets only one of the two.
  	        if (m_IBSettings != null)
  	          {
  	        	m_IBSettings.updateTableItem(m_table, m_items);
  	          }
  	        else if (m_dialogEditPT != null)  	          
  	          {
  	        	m_dialogEditPT.updateTableItem(m_table, m_items);
  	          }
  	      }
      }
  }
