/*
 * Builds one context-menu edit action for a StyledText, Text, CCombo or ImageCombo, with
 * actionType 1 to 7 selecting Cut, Copy, Paste, Delete, Select All, Undo or Redo. The constructor
 * decides text, id, workbench images, accelerator and enablement from the widget kind, its
 * selection, editability, the current clipboard text and the caller's flag. run then applies the
 * same actionType to whichever widget field is set. Any other object leaves every widget field
 * null and the type at -1, so the action has no text and run does nothing. Delete on text fields
 * is done by cutting and then restoring the clipboard's earlier text.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.utils.ImageCombo;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.RTFTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchWindow;

public class AddDefaultContentMenuAction extends Action {
    
    private static final String REDO        = "Redo";
    private static final String UNDO        = "Undo";
    private static final String SELECT_ALL  = "Select All";
    private static final String DELETE      = "Delete";
    private static final String PASTE       = "Paste";
    private static final String COPY        = "Copy";
    private static final String CUT         = "Cut";
    
    /**
     * At most one of the four widget fields is set, chosen by the instanceof order in the
     * constructor; run tests them in its own order, which is fine because only one is non-null.
     */
    private StyledText m_field_styled = null;
    
    private Text m_field = null;
    
    private CCombo m_combo = null;
    
    private ImageCombo m_iCombo = null;
    
    /**
     * 1 Cut, 2 Copy, 3 Paste, 4 Delete, 5 Select All, 6 Undo, 7 Redo; it stays -1 for unsupported
     * widgets, and any other value yields an action with no text or id.
     */
    private int m_actionType = -1;

    /**
     * The setEnabled argument can only disable the action, never enable it; Copy and Select All
     * ignore it entirely.
     */
    public AddDefaultContentMenuAction(Object o, int actionType, boolean setEnabled) {
        super("CopyPasteAction");
        if (o instanceof StyledText) {
            m_field_styled = (StyledText)o;
        } else if (o instanceof Text) {
            m_field = (Text)o;
        } else if (o instanceof CCombo) {
            m_combo = (CCombo)o;
        } else if (o instanceof ImageCombo) {
            m_iCombo = (ImageCombo)o;
        } else {
            return; // no action needed...
        }
        m_actionType = actionType;
        String actionText = null;
        String actionId = null;
        int actionAccelerator = -1;
        String constantImageDescriptorString = null;
        String constantDisabledImageDescriptorString = null;
        // shared images
        ISharedImages sharedImages = null;
        // Any failure while reaching the workbench is swallowed and leaves sharedImages null, and
        // then neither images nor the accelerator are set.
        try {
            IWorkbenchWindow window = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow();
            sharedImages = window.getWorkbench().getSharedImages();
        } catch (Exception e) {}         
        // create the action to run..
        switch (m_actionType) {
            // Text fields need a non-empty selection as well as the caller's flag, whereas an
            // editable CCombo stays enabled regardless of selection or flag; an ImageCombo is
            // always disabled.
            case 1: { // Cut
                actionText = CUT;
                actionId = CUT;
                constantImageDescriptorString = ISharedImages.IMG_TOOL_CUT;
                constantDisabledImageDescriptorString = ISharedImages.IMG_TOOL_CUT_DISABLED;
                actionAccelerator = SWT.CTRL | 'X';
                if (m_field != null) {
                    if (!setEnabled
                    || (m_field.getSelectionCount() < 1) ) {
                        setEnabled(false);
                    }
                } else if (m_field_styled != null) {
                    if (!setEnabled
                    || (m_field_styled.getSelectionCount() < 1) ) {
                        setEnabled(false);
                    }                    
                } else if (m_combo != null) {
                    if (!m_combo.getEditable()) {
                        setEnabled(false);
                    }                    
                } else if (m_iCombo != null) {
                    setEnabled(false);
                } else {
                    // unknown.. never happens
                }
                break;
            }
            case 2: {// Copy
                actionText = COPY;
                actionId = COPY;
                constantImageDescriptorString = ISharedImages.IMG_TOOL_COPY;
                constantDisabledImageDescriptorString = ISharedImages.IMG_TOOL_COPY_DISABLED;
                actionAccelerator = SWT.CTRL | 'C';
                if (m_field != null) {
                    if (m_field.getSelectionCount() < 1) {
                        setEnabled(false);
                    }
                } else if (m_field_styled != null) {
                    if (m_field_styled.getSelectionCount() < 1) {
                        setEnabled(false);
                    }                     
                } else if (m_combo != null) {
                    // CCombo reports its selection as start and end offsets, so equal values such
                    // as (3,3) mean nothing is selected.
                    Point pt = m_combo.getSelection();
                    if (pt.x == pt.y) {
                        setEnabled(false);
                    }  
                } else if (m_iCombo != null) {
                    setEnabled(false);
                } else {
                    // unknown.. never happens
                }
                break;
            }
            case 3: { // Paste
                actionText = PASTE;
                actionId = PASTE;
                constantImageDescriptorString = ISharedImages.IMG_TOOL_PASTE;
                constantDisabledImageDescriptorString = ISharedImages.IMG_TOOL_PASTE_DISABLED;
                actionAccelerator = SWT.CTRL | 'V';
                Display display = Display.getCurrent();
                // The clipboard is read once, while the menu is built, and disposed straight away;
                // Paste is enabled only if it held text at that moment.
                Clipboard clipboard = new Clipboard(display);
                String contents = (String) clipboard.getContents(TextTransfer.getInstance());
                clipboard.dispose();
                if ( (m_field != null)
                || (m_field_styled != null) ) {
                    if (!setEnabled
                    || (contents == null) ) {
                        setEnabled(false);
                    }
                } else if (m_combo != null) {
                    if (!m_combo.getEditable()
                    || !setEnabled
                    || (contents == null) ) {
                        setEnabled(false);
                    }                    
                } else if (m_iCombo != null) {
                    setEnabled(false);
                } else {
                    // unknown.. never happens
                }
                break;
            }
            // Delete gets images but no accelerator.
            case 4: { // Delete
                actionText = DELETE;
                actionId = DELETE;
                constantImageDescriptorString = ISharedImages.IMG_TOOL_DELETE;
                constantDisabledImageDescriptorString = ISharedImages.IMG_TOOL_DELETE_DISABLED;
                if (m_field_styled != null) {
                    if (!setEnabled
                    || (m_field_styled.getSelectionCount() < 1) ) {
                        setEnabled(false);
                    }                    
                } else if (m_field != null) {
                    if (!setEnabled
                    || (m_field.getSelectionCount() < 1) ) {
                        setEnabled(false);
                    }                    
                } else if (m_combo != null) {
                    if (!m_combo.getEditable()) {
                        setEnabled(false);
                    }                    
                } else if (m_iCombo != null) {
                    setEnabled(false);
                } else {
                    // unknown.. never happens
                }
                break;
            }
            // Text is trimmed first, so a field holding only whitespace disables Select All; both
            // combo kinds are always disabled, and no images or accelerator are set.
            case 5: { // Select All
                actionText = SELECT_ALL;
                actionId = SELECT_ALL;
                if (m_field_styled != null) {
                    if (m_field_styled.getText().trim().length() < 1) {
                        setEnabled(false);
                    }
                } else if (m_field != null) {
                    if (m_field.getText().trim().length() < 1) {
                        setEnabled(false);
                    } 
                } else if (m_combo != null) {
                    setEnabled(false);
                } else if (m_iCombo != null) {
                    setEnabled(false);
                } else {
                    // unknown.. never happens
                }
                break;
            }
            case 6: { // Undo
                actionText = UNDO;
                actionId = UNDO;
                constantImageDescriptorString = ISharedImages.IMG_TOOL_UNDO;
                constantDisabledImageDescriptorString = ISharedImages.IMG_TOOL_UNDO_DISABLED;
                actionAccelerator = SWT.CTRL | 'Z';
                // Only a text field with the caller's flag true keeps Undo enabled.
                if ( (m_field != null)
                || (m_field_styled != null) ) {
                    if (!setEnabled) {
                        setEnabled(false);
                    }                    
                } else if (m_combo != null) {
                    setEnabled(false);
                } else if (m_iCombo != null) {
                    setEnabled(false);
                } else {
                    // unknown.. never happens
                }
                break;
            }
            case 7: { // Redo
                actionText = REDO;
                actionId = REDO;
                constantImageDescriptorString = ISharedImages.IMG_TOOL_REDO;
                constantDisabledImageDescriptorString = ISharedImages.IMG_TOOL_REDO_DISABLED;
                actionAccelerator = SWT.CTRL | 'Y';
                if ( (m_field != null)
                || (m_field_styled != null) ) {
                    if (!setEnabled) {
                        setEnabled(false);
                    }                    
                } else if (m_combo != null) {
                    setEnabled(false);
                } else if (m_iCombo != null) {
                    setEnabled(false);
                } else {
                    // unknown.. never happens              
                }
                break;
            }
            default: {
            }
        }
        // For an unknown actionType, text, id, images and accelerator all stay unset.
        if (actionText != null) {
            setText(actionText);
        }
        if (actionId != null) {
            setId(actionId);
        }
        // images and accelerator only when the workbench images are available
        if (sharedImages != null) {
            if (constantImageDescriptorString != null) {
                setImageDescriptor(sharedImages.getImageDescriptor(constantImageDescriptorString));
            }        
            if (constantDisabledImageDescriptorString != null) {
                setDisabledImageDescriptor(sharedImages.getImageDescriptor(constantDisabledImageDescriptorString));
            }
            if (actionAccelerator != -1) {
                setAccelerator(actionAccelerator);
            }
        }
    }

    /**
     * Dispatches on the type fixed at construction. Cut and Paste do nothing for an ImageCombo,
     * while Copy does reach an ImageCombo even though the constructor disabled it.
     */
    public void run() {
        switch (m_actionType) {
            case 1: { // Cut
                if (m_field_styled != null) {
                    m_field_styled.cut();
                } else if (m_field != null) {
                    m_field.cut();
                } else if (m_combo != null) {
                    m_combo.cut();
                }
                break;
            }
            case 2: {// Copy
                if (m_field_styled != null) {
                    m_field_styled.copy();
                } else if (m_field != null) {
                    m_field.copy();
                } else if (m_combo != null) {
                    m_combo.copy();
                } else if (m_iCombo != null) {
                    m_iCombo.copy();
                } else {
                    // unknown... never
                }
                break;
            }
            case 3: { // Paste
                 if (m_field_styled != null) {
                    m_field_styled.paste();
                 } else if (m_field != null) {
                     m_field.paste();
                } else if (m_combo != null) {
                    m_combo.paste();
                }
                break;
            }
            // The clipboard text is saved first, because cut replaces the clipboard with the
            // deleted selection. The saved text is then put back as plain text and as RTF. If the
            // clipboard held no text, it is left cleared, so the deleted text does not stay on it.
            case 4: { // Delete
                if (m_field != null
                || m_field_styled != null) {
                    // backup clipboard contents
                    Clipboard clipboard = new Clipboard(Display.getCurrent());
                    // text
                    String textData = (String)clipboard.getContents(TextTransfer.getInstance());
                    if (m_field_styled != null) {
                        m_field_styled.cut();
                    } else { // m_field
                        m_field.cut(); // CUT = DELETE (replacement)
                    }
                    // clear clipboard before setting it again
                    clipboard.clearContents();
                    // put old contents back into clipboard
                    if (textData != null) {
                        // Backslashes are escaped before braces so that the backslashes added for
                        // braces are not doubled; e.g. "a{b}" becomes "{\rtf1\b\i a\{b\}}".
                        String rtfData = new StringBuilder("{\\rtf1\\b\\i ").append(textData.replace("\\", "\\\\").replace("{", "\\{").replace("}", "\\}")).append("}").toString();
                        TextTransfer textTransfer = TextTransfer.getInstance();
                        RTFTransfer rtfTransfer = RTFTransfer.getInstance();
                        Transfer[] transfers = new Transfer[] { textTransfer, rtfTransfer };
                        Object[] data = new Object[] { textData, rtfData };
                        clipboard.setContents(data, transfers);
                    }
                    clipboard.dispose();
                } else if (m_combo != null) {
                    // On a CCombo, Delete clears the whole text regardless of the selection.
                    m_combo.setText("");
                }
                break;
            }
            case 5: { // Select All
                if (m_field_styled != null) {
                    m_field_styled.selectAll();
                } else if (m_field != null) {
                    m_field.selectAll();
                } else if (m_combo != null) {
                }
                break;
            }
            default: {
                // Undo and Redo are not handled
            }
        }
    }
}
