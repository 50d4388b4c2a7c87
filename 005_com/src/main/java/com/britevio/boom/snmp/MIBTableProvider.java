package com.britevio.boom.snmp;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;

/**
 * Content and labels of the table of loaded MIB modules: one row per module name.
 */
public class MIBTableProvider implements IStructuredContentProvider, ITableLabelProvider {

    private TableViewer m_tableViewer;
    private boolean m_displayImage;
    private List<String> m_mibNames;

    /**
     * @param viewer the table showing the modules
     * @param displayImage whether each row gets the MIB folder icon
     * @param mibNames the module names, in the order shown
     */
    public MIBTableProvider(TableViewer viewer, boolean displayImage, List<String> mibNames) {
        m_tableViewer = viewer;
        m_displayImage = displayImage;
        m_mibNames = mibNames;
    }

    @Override
    public Object[] getElements(Object inputElement) {
        return m_mibNames.toArray();
    }

    @Override
    public Image getColumnImage(Object element, int columnIndex) {
        return (m_displayImage && columnIndex == 0) ? MIBBrowser.m_folder : null;
    }

    @Override
    public String getColumnText(Object element, int columnIndex) {
        return columnIndex == 0 ? element.toString() : null;
    }

    /**
     * Checks the rows of the originally selected modules and records them in the changed
     * selection.
     * @param selectedOrig the modules selected before
     * @param selectedChanged the selection being edited; the checked modules are added
     */
    public void setTableSelection(List<String> selectedOrig, List<String> selectedChanged) {
        TableItem[] items = m_tableViewer.getTable().getItems();
        for (int i = 0; i < items.length; i++) {
            String name = items[i].getText(0);
            if (selectedOrig.contains(name)) {
                items[i].setChecked(true);
                if (!selectedChanged.contains(name))
                    selectedChanged.add(name);
            }
        }
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
    }
}
