/*
 * Exports the assignment tree under a given root as an XML file chosen by the user. run places the
 * root's children under an Assignments node inside a new root node and converts that structure to
 * a DOM through ExportXMLTree. It then asks for a save path, writes the document with XMLFactory
 * and reports success, or any RuntimeException, in a message box.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.w3c.dom.Document;

public class ExportTreeAction extends Action {

    private GroupTreeObject m_root = null;
	
    public ExportTreeAction(GroupTreeObject root) {

        super("ExportTree");

        setText("Export Tree");
        setId("export_tree");
        setImageDescriptor(BMUI.IMAGE_DESCR_EXPORT);

        m_root = root;

        setEnabled(true);
    }

    @Override
	public void run()
    {
        try {
            ExportXMLTree xt = new ExportXMLTree();

            // The DOM is built before the file dialog opens, so a conversion error is reported
            // before the user is asked for a path.
            GroupTreeObject topElement = new GroupTreeObject(new TreeObject("Assignments", null, null));
            topElement.addElements(m_root.getElements());

            GroupTreeObject newRoot = new GroupTreeObject(new TreeObject("root", null, null));
            newRoot.addElement(topElement);

            Document doc = xt.getXML(newRoot);

            FileDialog fd = new FileDialog(Display.getCurrent().getActiveShell(), SWT.SAVE | SWT.SINGLE);
            fd.setFilterExtensions(new String[] { "*.xml" });
            // A cancelled dialog returns null and ends the export with no file written and no
            // message.
            String filePath = fd.open();
            if (filePath == null) {
                return;
            }
            XMLFactory.writeXml(doc, filePath);

            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_INFORMATION);
            mb.setText("OK");
            mb.setMessage("Assignment tree exported to:\n" + filePath);
            mb.open();
        } catch (RuntimeException e) {
            MessageBox mb = new MessageBox(Display.getCurrent().getActiveShell(), SWT.ICON_ERROR);
            mb.setText("Error");
            mb.setMessage("Assignment tree failed to export.\n" + e.getMessage());
            mb.open();
        }
    }

}
