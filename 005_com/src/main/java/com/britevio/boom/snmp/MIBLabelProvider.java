package com.britevio.boom.snmp;

import com.britevio.boom.gui.utils.IColorer;
import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

/**
 * The label provider generates the tree labels for the different type of objects in the MIB browser
 * This implenetation will check the respecive membres inside the MibTreeObject to verify whether the
 * element is a trap, notification or a regular MIB object
 */
public class MIBLabelProvider extends LabelProvider implements IColorProvider {

    private IColorer m_colorer = null;

    public MIBLabelProvider(IColorer colorer) {
        this.m_colorer = colorer;
    }

    /**
     * Generate the different labels for each icon based on the type of the element
     * @param obj the obj which will be displayed into a label with the given icon
     * @return the icon which will be displayed together with the <code>obj</code>
     */
    @Override
    public Image getImage(Object obj) {
        // The folder icon is the default, and it is also used for any object that is not a
        // GroupTreeObject.
        Image res = MIBBrowser.m_folder;
        if (obj instanceof GroupTreeObject) {
            GroupTreeObject gto = (GroupTreeObject) obj;
            MibTreeObject mto = null;
            if (gto instanceof MibTreeObject) {
                mto = (MibTreeObject) gto;
                // An inaccessible group gets the crossed folder icon, unless the checks below pick
                // a trap, notification or leaf icon.
                if (!mto.isAccesible()) {
                    res = MIBBrowser.m_folder_x;
                }
            }

            // first check for notifications & traps
            if (gto.getTreeObject().getType() == MibTreeObject.NOTIFICATION_TYPE) {
                res = MIBBrowser.m_elNotification;
            } else if (gto.getTreeObject().getType() == MibTreeObject.TRAP_TYPE) {
                res = MIBBrowser.m_elTrap;
            } else if (gto.getElements().size() == 0) {
                res = MIBBrowser.m_el;
                if (gto instanceof MibTreeObject) {
                    // mto is set here, because the same instanceof test assigned it above.
                    if (!mto.isAccesible()) {
                        res = MIBBrowser.m_el_x;
                    } else if (mto.isWriteOnly()) {
                        res = MIBBrowser.m_el_wo;
                    }
                }
            }
        }
        return res;
    }

    /**
     * generates the label for the object in the tree. This is basically the name and the OID of the element
     * @param obj the element, which will be displayed in the tree
     * @return the text string to be displayed in the Tree
     */
    @Override
    public String getText(Object obj) {
        String res = "***";
        if (obj instanceof GroupTreeObject) {
            GroupTreeObject gto = (GroupTreeObject) obj;
            Object treeObject = gto.getTreeObject();
            if (treeObject instanceof MibTreeObject) {
                MibTreeObject mib = (MibTreeObject) treeObject;
                res = mib.getLabel();
            } else {
                res = gto.getName();
            }
        } else {
            // Other objects are shown by their string form, so a null element shows as "null".
            res = obj + "";
        }
        return res;
    }

    @Override
    public void dispose() {
    }

    @Override
    public Color getBackground(Object element) {
        // Without a colorer both colors are null, and the viewer then uses its default colors.
        if(m_colorer != null) {
            return m_colorer.getBackground(element);
        }
        return null;
    }

    @Override
    public Color getForeground(Object element) {
        if(m_colorer != null) {
            return m_colorer.getForeground(element);
        }
        return null;
    }
}
