package com.britevio.boom.gui.utils;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.dialogs.PolicyRenamingDialog;
import com.britevio.boom.gui.policies.PolicyManager;
import com.britevio.log.RTLogger;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;

/**
* Policy renaming table content and label provider
*/
public class PolicyRenamingValidation implements IStructuredContentProvider, ITableLabelProvider {
    /**
     * The table is filled directly through TableItems rather than through the content and label
     * provider methods, which therefore return nothing.
     */
    private TableViewer                             m_tableViewer   = null;
    private HashMap<String, GroupTreeObjectLast>    m_policies      = null;
    /**
     * m_policies_orig is only read, as the source of every preview; m_policies is re-keyed with
     * the previewed names and trimmed by the remove methods.
     */
    private HashMap<String, GroupTreeObjectLast>    m_policies_orig = null;
    private HashMap<String, GroupTreeObjectLast>    m_conflicts     = null;
    /**
     * getImageType maps an image back to its key, so each key must hold a distinct image.
     */
    public HashMap<String, Image>                   m_imageList     = new HashMap<String, Image>();

    public static String MON        = "mon";
    public static String MSG        = "msg";
    public static String MATCH_TRUE = "match_true";
    public static String MATCH_FALSE= "match_false";
    public static String INIT       = "INIT";
    public static String UPDATE     = "UPDATE";

    public PolicyRenamingValidation(TableViewer tableViewer, HashMap<String, GroupTreeObjectLast> policies_orig,
                                    HashMap<String, GroupTreeObjectLast> policies) {
        m_tableViewer   = tableViewer;
        m_policies_orig = policies_orig;
        m_policies      = policies;

        loadImages();
    }

    /**
    * Initialize table.
    */
    public void initTable() {
        refreshTable(INIT);
    }

    /**
    * Reset table.
    */
    public void resetTable() {
        refreshTable(INIT);
    }

    /**
    * Update table.
    */
    public void updateTable() {
        refreshTable(UPDATE);
    }

    /**
    * Refresh table by a given refresh type (either INIT or UPDATE).
    *
    * @param String type refresh type. Might be INIT or UPDATE.
    */
    public void refreshTable(String type) {
        // INIT shows each policy's own name; UPDATE shows the map key, which after a preview is
        // the new name.
        m_tableViewer.getTable().removeAll();

        Set keys = m_policies.keySet();
        Iterator iter = keys.iterator();
        while(iter.hasNext()) {
            String name = (String) iter.next();
            GroupTreeObjectLast gtol = m_policies.get(name);

            if (type.equals(INIT)) {
                appendLine(gtol.getName(), gtol.getPath(), gtol.getTreeObject().getType(), null);
            } else if (type.equals(UPDATE)) {
                appendLine(name, gtol.getPath(), gtol.getTreeObject().getType(), null);
            }
        }
    }

    /**
    * Preview renaming with either find/replace or simple pre-/suffixes and validate the new names.
    *
    * @param String first preview string
    * @param String second preview string
    * @param String type preview type
    * @return int number of conflicts
    */
    public int preview(String first, String second, String type) {
        // Old map key to new name, applied to m_policies once all rows are built.
        HashMap<String, String> renames = new HashMap<String, String>();
        // Reset conflicting names
        m_conflicts = new HashMap<String, GroupTreeObjectLast>();

        int     numOfConflicts  = 0;
        String  name = null;
        String  name_new = null;
        String  name_old = null;

        m_tableViewer.getTable().removeAll();

        Set keys = m_policies_orig.keySet();
        ArrayList list = new ArrayList();
        list.addAll(keys);

        // Sorted so the preview lists policies in a stable order of their original keys.
        Collections.sort(list);

        Iterator iter = list.listIterator();
        while(iter.hasNext()) {
            boolean validOk = false;
            name_old = (String) iter.next();
            GroupTreeObjectLast gtol = m_policies_orig.get(name_old);
            name = gtol.getName();

            if (type.equals(PolicyRenamingDialog.PREFIX_SUFFIX)) { // prefix + suffix
                name_new = first + name + second;
                validOk = validateName(name_new, gtol.getTreeObject().getType());
            } else if (type.equals(PolicyRenamingDialog.FIND_REPLACE)) { // literal find and replace
                // An empty search string leaves the name unchanged. Otherwise \Q..\E and
                // quoteReplacement make both strings literal, e.g. find "a.b", replace "$1" turns
                // "xa.by" into "x$1y".
                if (first.length() == 0) {
                    name_new = name; // ignore, do not replace
                } else if (name.contains(first)) {
                    name_new = name.replaceAll("\\Q" + first + "\\E", Matcher.quoteReplacement(second));
                } else {
                    name_new = name; // ignore, do not replace
                }
                validOk = validateName(name_new, gtol.getTreeObject().getType());
            }

            if (validOk) {
                appendLine(name_new, gtol.getPath(), gtol.getTreeObject().getType(), MATCH_TRUE);
            } else {
                appendLine(name_new, gtol.getPath(), gtol.getTreeObject().getType(), MATCH_FALSE);
                numOfConflicts++;
                // Keyed by the new name, so when several policies map to the same new name only
                // the last one is kept here, although each is counted.
                m_conflicts.put(name_new, gtol);
            }

            renames.put(name_old, name_new);
        }

        // Empty only when there are no original policies.
        if (!renames.isEmpty()) {
            // update the hashmap, which is later used for the renaming
            updateHashmap(renames);
        }

        return numOfConflicts;
    }

    /**
    * Update Hash map with renamed items
    *
    * @param HashMap renames
    */
    public void updateHashmap(HashMap<String, String> renames) {
        String name_old = null;
        String name_new = null;
        HashMap<String, GroupTreeObjectLast> renamed = new HashMap<String, GroupTreeObjectLast>();

        Set keys = renames.keySet();
        Iterator iter = keys.iterator();
        while(iter.hasNext()) {
            name_old= (String) iter.next();
            name_new = renames.get(name_old);

            // An entry is moved only when the names differ ignoring case, so a change in letter
            // case alone keeps the old key. Each entry is found by its original policy, and
            // policies no longer held in m_policies are skipped.
            GroupTreeObjectLast gtol = m_policies_orig.get(name_old);
            if (gtol != null && m_policies.values().remove(gtol)) {
                // Remove element under its current key and add it with the new name
                if (!name_old.equalsIgnoreCase(name_new)) {
                    renamed.put(name_new, gtol);
                } else {
                    renamed.put(name_old, gtol);
                }
            }
        }
        m_policies.putAll(renamed);
    }

    /**
    * Validate renamed name
    *
    * @param String name
    * @param String type (either mon or msg)
    * @return boolean true if validation was sucessfully. Otherwise false.
    */
    public boolean validateName(String name, String type) {
        boolean isValid = false;

        // Empty names are rejected before the policy tree is searched.
        if (name.length() < 1) {
            return false;
        }

        GroupTreeObject policyRoot = PolicyManager.getInstance().getPolicyTree();
        GroupTreeObjectLast gtol = policyRoot.findElement(name, type);

        // Valid only if no policy of the same type already has this name in the tree.
        if (gtol == null) {
            isValid = true;
        }

        // Names starting with '.' are not allowed
        if (name.startsWith(".")) {
            return false;
        }

        return isValid;
    }

    /**
    * Append a line to the renaming validation table.
    *
    * @param String name
    * @param String path (tree path)
    * @param String type (either mon or msg)
    * @param String image (either match_true or match_false)
    */
    public void appendLine(String name, String path, String type, String image) {
        TableItem item = new TableItem(m_tableViewer.getTable(), SWT.NONE);

        // Column layout: 0 status image, 1 type image, 2 name, 3 tree path without the root.
        item.setText(new String[] { "", "", name, getDisplayPath(path) });

        if (image != null) {
            item.setImage(0, getImage(image));
        }

        if (type != null) {
            item.setImage(1, getImage((type)));
        }
    }

    /**
    * Remove root path from tree path
    *
    * @param String treePath path that belongs the node inside the policy tree
    * @return String stripped treePath, without the root node
    */
    public String getDisplayPath(String treePath) {
        String path = null;
        // "/root/" is 6 characters, so "/root/a/b" becomes "a/b"; any other path gives null.
        if (treePath.startsWith("/root/")) {
            path = treePath.substring(6);
        }
        return path;
    }

    /**
    * Remove selected lines and the elements from the policy HashMap.
    */
    public void removeLines() {
        if (m_tableViewer.getTable().getSelectionCount() > 0) {
            TableItem items[] = m_tableViewer.getTable().getSelection();

            for (int inx=0; inx < items.length; inx++) {
                TableItem ti = items[inx];
                // Column 2 holds the name, which matches the m_policies keys after an UPDATE
                // refresh or a preview.
                String name = ti.getText(2); // either MON_ or MSG_
                if (m_policies.containsKey(name)) {
                    m_policies.remove(name);
                }
            }

            // Map entries are removed first because the selected rows supply the names.
            int indices[] = m_tableViewer.getTable().getSelectionIndices();
            m_tableViewer.getTable().remove(indices);
        }
    }

    /**
    * Remove all detected conflicts and the elements from the policy HashMap.
    */
    public void removeConflicts() {
        Image image = null;
        String  type = null;
        String name = null;

        TableItem items[] = m_tableViewer.getTable().getItems();

        for (int inx=0; inx < items.length; inx++) {
            TableItem ti = items[inx];

            // A conflict is recognised only by the MATCH_FALSE image in column 0, so after
            // clearStatus no row counts as a conflict.
            image = ti.getImage(0);
            type = getImageType(image); // note: come up with a better method name

            name = ti.getText(2); // either MON_ or MSG_

            if ((type != null) && (type.equalsIgnoreCase(MATCH_FALSE)) &&
                (m_policies.containsKey(name))) {
                m_policies.remove(name);
            }
        }

        // Redisplays m_policies under its keys, i.e. the new names.
        updateTable(); // Rebuild the table from the remaining policies
    }

    /**
    * Clear status images (either OK or NOT_OK) in column 1 of the table.
    */
    public void clearStatus() {
        TableItem items[] = m_tableViewer.getTable().getItems();
        for (int inx=0; inx < items.length; inx++) {
            items[inx].setImage(0, null);
        }
    }

    @Override
    public void dispose() { }

    @Override
    public void inputChanged(Viewer viewer, Object oldObject, Object newObject) { }

    @Override
    public void addListener(ILabelProviderListener listener) { }

    @Override
    public boolean isLabelProperty(Object element, String key) {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) { }

    @Override
    public Object[] getElements(Object parent) {
        return null;
    }

    @Override
    public Image getColumnImage(Object element, int column) {
        return null;
    }

    @Override
    public String getColumnText(Object element, int column) {
        return null;
    }

    public HashMap<String, GroupTreeObjectLast> getConflicts() {
        // Null until the first preview; each preview replaces it.
        return m_conflicts;
    }

    /**
    * Load images.
    */
    public void loadImages() {
        // Load images
        try {
            m_imageList.put(MATCH_TRUE,     BMUI.IMAGE_ACCEPT_GREEN);
            m_imageList.put(MATCH_FALSE,    BMUI.IMAGE_CANCEL_ROUND);
            m_imageList.put(MON,            BMUI.IMAGE_MON);
            m_imageList.put(MSG,            BMUI.IMAGE_MSG);
        } catch (RuntimeException e) {
            RTLogger.print(5, "Error loading image", e);
        }
    }

    /**
    * Returns image for specified type, either MON, MSG, MATCH_TRUE or MATCH_FALSE.
    *
    * @param String type specifies the name of the image that should be returned
    * @return Image image for the specified type
    */
    public Image getImage(String type) {
        return m_imageList.get(type);
    }

    /**
    * Returns image type for specified image, either MON, MSG, MATCH_TRUE or MATCH_FALSE.
    *
    * @param Image image for which the image name should be returned
    * @return String name/type of the given image
    */
    public String getImageType(Image image) {
        // Returns null when the image is null or not one of the loaded images.
        String type = null;
        if (m_imageList.containsValue(image)) {
            Set keys = m_imageList.keySet();
            Iterator iter = keys.iterator();
            while(iter.hasNext()) {
                type = (String) iter.next();
                Image img = m_imageList.get(type);
                if (img.equals(image)) {
                    return type;
                }
            }
        }
        return type;
    }
}
