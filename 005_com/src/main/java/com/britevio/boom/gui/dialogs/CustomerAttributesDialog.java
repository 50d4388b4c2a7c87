/*
 * Builds a window with 15 editable name/value rows from a list of "name=value" strings, checks
 * each edit, and on Save writes the rows back and hands the list to the details object that opened
 * it. The constructor builds every widget through createDialogArea, and open must then be called
 * to size and show the shell. Edits reach modifyText, which colours bad rows and switches the Save
 * button on or off. Button clicks reach widgetSelected, which calls save or close. Because the
 * caller's list reference is kept, save changes that list in place.
 */
package com.britevio.boom.gui.dialogs;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.utils.GUIDisplayElements;
import com.britevio.boom.gui.views.FilterCondDetails;
import com.britevio.boom.gui.views.MonitorCondDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * This dialog is shown, when the user press the button in the Monitor and FilterConditionDetails Panel.
 */

public class CustomerAttributesDialog implements   ShellListener, ModifyListener, SelectionListener
{
    // the shell of this dialog
    private Shell m_shell = null;

    /**
     * When true, every name and value field is disabled right after it is created.
     */
    private boolean m_isReadOnly = false;
    
    /**
     * Receives the saved list in save; only MonitorCondDetails and FilterCondDetails instances are
     * notified, and any other object is ignored.
     */
    private Object m_condDetails = null;

    private GUIDisplayElements m_gui;

    private ScrolledComposite m_sc = null;

    private Composite m_mainComp = null;
    
    private Button m_cancel_btn = null;
    private Button m_save_btn = null;
    
    private static String SAVE = "SAVE";
    private static String CANCEL = "CANCEL";
    
    /**
     * Set by shellClosed and read through isDisposed, so it marks that a close happened rather
     * than reading the widget's disposal state.
     */
    private boolean m_disposed = false;
    
    /**
     * Must hold at least 15 entries when the dialog is built, since createDialogArea reads indices
     * 0 to 14; after save it holds one entry per row, an empty string for each incomplete row.
     */
    public List<String> m_customAttributes = new ArrayList<String>(15);
    
    /**
     * One two-element list per row, with the name field at index 0 and the value field at index 1;
     * CA number i+1 is stored at index i.
     */
    public  List<List<Text>> m_guiElementList = new ArrayList<List<Text>>();
    
    public CustomerAttributesDialog(List<String> customAttributes, boolean isReadOnly, Object condDetails)
    {
        // The caller's list is stored, not copied, so save clears and refills the very list the
        // caller passed in.
        m_customAttributes = customAttributes;
        m_isReadOnly = isReadOnly;
        m_condDetails = condDetails;
        // create a new shell
        m_shell = new Shell(Display.getCurrent().getActiveShell(), 1137);
       
        m_shell.addShellListener(this);
         
        m_shell.setLayout(new GridLayout(1, false));
              
        // Builds the scrolled rows and the button bar into the shell; the shell is only shown
        // later by open.
        createDialogArea(m_shell);
        m_shell.setText(" Custom Attributes");
        m_shell.setImage(BMUI.IMAGE_PRODUCT);
    }

    protected Control createDialogArea(Composite parent)
    {
        m_gui = new GUIDisplayElements();
        
        // the scrollable root composite
        m_sc = new ScrolledComposite(parent, SWT.H_SCROLL | SWT.V_SCROLL);
        m_sc.setAlwaysShowScrollBars(false);
        m_sc.setExpandHorizontal(true);
        m_sc.setExpandVertical(true);
        m_sc.setLayout(new GridLayout(1, false));
        m_sc.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true));

        // Moves the origin 8 pixels per step: the wheel count is divided by 3 and rounded up, so a
        // count of 3 gives one step up (y minus 8), a count of -3 gives one step down (y plus 8),
        // and a count of -1 rounds to 0 and moves nothing.
        m_sc.addListener(SWT.MouseWheel, new Listener()
        {
            public void handleEvent(Event event)
            {
                ScrolledComposite sc = (ScrolledComposite) event.widget;
                int wheelCount = event.count;
                wheelCount = (int) Math.ceil(wheelCount/3f);
                while (wheelCount < 0)
                {
                    sc.setOrigin(sc.getOrigin().x, sc.getOrigin().y + 8);
                    wheelCount++;
                }
                while (wheelCount > 0)
                {
                    sc.setOrigin(sc.getOrigin().x, sc.getOrigin().y - 8);
                    wheelCount--;
                }           
            }
        });
        
        m_mainComp = new Composite(m_sc, SWT.NONE);

        GridLayout gl = new GridLayout(3, false);
        gl.marginWidth = 20;
        gl.marginHeight = 10;
        m_mainComp.setLayout(gl);
        m_mainComp.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, true));
        
        m_gui.addTextField(m_mainComp, null, "", 1, 1, 1, 1, null); // initial empty space
        m_gui.addTextField(m_mainComp, null, " Attribute Name", 1, 1, 1, 1, null);
        m_gui.addTextField(m_mainComp, null, " Attribute Value", 1, 1, 1, 1, null);

        List<Text> list = null;

        Text t_Name = null; 
        Text t_Value = null; 
        String name = "";
        String value = "";
        
        m_guiElementList.clear();
        // Always exactly 15 rows whatever the list size; a shorter list makes get throw
        // IndexOutOfBoundsException, which leaves the constructor.
        for (int i = 0; i < 15; i++)
        {
            list = new ArrayList<Text>();
            
            name = "";
            value = "";
         
            // separate name and value here.
            String attr = m_customAttributes.get(i);   
            // Splits at the first '=' only, so "a=b=c" gives name "a" and value "b=c"; an entry
            // without '=', an empty one included, leaves both fields empty.
            int index = attr.indexOf('=');
            if (index != -1)
            {
                name = attr.substring(0, index);
                value = attr.substring(index+1);      
            }
            
            // The 1-based number in the names CAN and CAV matches the row lookup in modifyText,
            // which subtracts one from the trailing digits of a field's data.
            t_Name  = m_gui.addInputFieldSingle( m_mainComp, "CAN" + (i+1), 
                    "CA " + (i+1) + ": ", name, 1, 1, 1, 1, 140, this);
            
            t_Value  = m_gui.addInputFieldSingle( m_mainComp, "CAV" + (i+1), null, value, 1, 1, 1, 1, 180, this);

            if (m_isReadOnly == true)
            {
                m_gui.enableField(t_Name, false);
                m_gui.enableField(t_Value, false);
            }       
                
            list.add(t_Name);
            list.add(t_Value);
            
            m_guiElementList.add(list);
        }
        
        {
            // Created on the shell, not inside the scrolled area, so Save and Cancel stay visible
            // while the rows scroll.
            Composite btn_comp = new Composite(parent, SWT.NONE);
            gl = new GridLayout(2, true);
            gl.marginHeight = 10;
            gl.marginWidth = 10;
            btn_comp.setLayout(gl);
            btn_comp.setLayoutData( new GridData(SWT.RIGHT, SWT.TOP, false, false));
            
            m_save_btn = m_gui.addButton(btn_comp, SAVE, " Save ", false, this);
            m_save_btn.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, false));
            
            m_cancel_btn = m_gui.addButton(btn_comp, CANCEL, " Cancel ", true, this);
            m_cancel_btn.setLayoutData( new GridData(SWT.FILL, SWT.FILL, true, false));
            
        }
                
        // Content and minimum size are set only after all 15 rows exist, so the minimum covers
        // every row and scrollbars appear when the shell is smaller.
        m_sc.setContent(m_mainComp);
        // Set the minimum size
        m_sc.setMinSize(m_mainComp.computeSize(SWT.DEFAULT, SWT.DEFAULT, true));
        return m_sc;
    }


    /**
     * Save the changes
     */
    private void save()
    {
        List<Text> elems = null;
        
        String t_name = null;
        String t_value = null;
        
        // Clearing first and then adding exactly one entry per row keeps each position equal to
        // its CA number minus one.
        m_customAttributes.clear();
        
        for (int i = 0; i < m_guiElementList.size(); i++)
        {
            elems = m_guiElementList.get(i);
            
            t_name = elems.get(0).getText().trim();
            t_value = elems.get(1).getText().trim();
            
            // A row counts only when both trimmed parts are non-empty; a name with an empty value,
            // for example, is stored as an empty string.
            if (t_name.length() != 0 && t_value.length() != 0)
            {
                String val = t_name + "=" + t_value;
                
                // Caps the stored entry at 1024 characters; a 1030-character entry that was loaded
                // and never edited is cut to its first 1024 characters, because modifyText only
                // checks a row after it is edited.
                if (val.length() > 1024) val = val.substring(0, 1024);
                
                m_customAttributes.add(val);
            }
            else
            {
                m_customAttributes.add("");
                
            }
        }
        
       // The filled list goes to whichever details view opened the dialog, and close runs in every
       // case.
       if (m_condDetails instanceof MonitorCondDetails)
       {
           ((MonitorCondDetails)m_condDetails).updateCustomAttributes(m_customAttributes);
       }
       else if (m_condDetails instanceof FilterCondDetails)
       {
           ((FilterCondDetails)m_condDetails).updateCustomAttributes(m_customAttributes);
       }
        close();
    }

    /**
     * Open this dialog
     */
    public void open()
    {
        // Sizes the shell to its computed contents before showing it; open returns at once without
        // waiting for the user.
        m_shell.pack();
        m_shell.open();
    }

    /**
     * close this dialog
     */
    public void close()
    {
        m_shell.close();
    }

    /**
     * The text in one of the CA fields was changed.
     */
    @Override
    public void modifyText(ModifyEvent e)
    {
        // Any exception is swallowed and leaves the colours and the Save button as they were, for
        // example data that is not a string or a number beyond the 15 rows.
        if (e.getSource() instanceof Text)
        {
            try
            {
                Text t = (Text)e.getSource();
                String fname = (String)t.getData();
                // The row comes from the trailing digits of the field's data string: "CAV12"
                // matches with group "12", so index 11 is used.
                Pattern p = Pattern.compile(".*?(\\d+)");
                Matcher m = p.matcher(fname);
                if (m.matches() == true)
                {
                   // get the number of the CA
                    int canumber = Integer.parseInt(m.group(1));

                    List<Text> elems = m_guiElementList.get(canumber - 1);
                        
                    Text t_name = elems.get(0);
                    Text t_value = elems.get(1);
                        
                    // An '=' in the name is rejected first because the rows are split at the first
                    // '=', so a name "a=b" would read back as name "a" with "b" added in front of
                    // the value.
                    if (t_name.getText().indexOf('=') != - 1)
                    {
                        t_name.setBackground(BMUI.color_light_red);
                        t_name.setToolTipText("The '=' character is not allowed for Attribute Name!");
                        // Save is disabled without looking at other rows; only a later valid edit
                        // turns it back on through allRowsValid.
                        m_gui.enableField(m_save_btn, false);
                    }
                    else
                    {
                        // The length is measured as it will be stored: trimmed name, '=', trimmed
                        // value, so a 1000-character name with a 24-character value gives 1025 and
                        // is rejected.
                        String caTotalText = t_name.getText().trim() + '=' + t_value.getText().trim();
                        if (caTotalText.length() > 1024)
                         {
                                // this CA-Value is too long
                                t_name.setBackground(BMUI.color_light_red);
                                t_name.setToolTipText("CA is too long.");
                                t_value.setBackground(BMUI.color_light_red);
                                t_value.setToolTipText("CA is too long.");
                                m_gui.enableField(m_save_btn, false);                             
                         }
                         else
                         {
                                // this CA-Value is okay
                                t_name.setBackground(null); 
                                t_name.setToolTipText(null);
                                t_value.setBackground(null);
                                t_value.setToolTipText(null);
                                // Clearing this row is not enough to enable Save, since another
                                // row may still be invalid, so every row is checked again.
                                m_gui.enableField(m_save_btn, allRowsValid());
                         }
                    }
                }
            }
            catch (Throwable e2)
            {
            }
        }
        
    }

    /**
     * Applies the same two checks as modifyText to every row; empty rows pass, since "=" alone has
     * length 1.
     */
    private boolean allRowsValid()
    {
        for (List<Text> elems : m_guiElementList)
        {
            String n = elems.get(0).getText().trim();
            String v = elems.get(1).getText().trim();
            if (n.indexOf('=') != -1 || (n + '=' + v).length() > 1024) return false;
        }
        return true;
    }

    public void widgetDefaultSelected(SelectionEvent e)
    {
        ;    
    }

    @Override
    public void widgetSelected(SelectionEvent e)
    {
        // Buttons are told apart by their data string, compared with SAVE and CANCEL; any other
        // button is ignored.
        Object o = e.getSource();
        if (o instanceof Button)
        {
            Button btn = (Button) o;
            String name = (String)btn.getData();
            // save or cancel button is pressed
            if (name.equals(SAVE))
            {
                save();
            }
            else if (name.equals(CANCEL))
            {
                close();
            }
        }
    }
    
    /*
     * The Shell events
     */
    public void shellActivated(ShellEvent e)
    {
        // Raises this shell to the top of the drawing order each time it is activated.
        m_shell.moveAbove(null);
    }

    public void shellClosed(ShellEvent e)
    {
        // Only records the close; nothing resets the flag, so isDisposed stays true afterwards.
        m_disposed = true;
    }

    public void shellDeactivated(ShellEvent e)
    {
        ;
    }

    public void shellDeiconified(ShellEvent e)
    {
        ;
    }

    public void shellIconified(ShellEvent e)
    {
        ;
    }

    /**
     * @return Returns the m_disposed.
     */
    public boolean isDisposed()
    {
        return m_disposed;
    }
}
