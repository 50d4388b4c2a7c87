package com.britevio.boom.snmp;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import net.percederberg.mibble.Mib;
import net.percederberg.mibble.MibImport;
import net.percederberg.mibble.MibSymbol;
import net.percederberg.mibble.MibValueSymbol;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

/**
 * This filter is applied to the treeview of the MIB browser and will remove all elements
 * which are not part of the selected MIB files. Elements imported by the selected MIB files
 * are kept as well.
 */
public class MIBTreeFilter extends ViewerFilter {
    /**
     * Holds the nodes to be shown. It stays empty when no MIB names are given, and an empty view
     * turns filtering off.
     */
    GroupTreeObject m_filteredView = new GroupTreeObject(new TreeObject("root","",null));

    /**
     * Fills the view in two passes over the same names: first the value symbols each MIB imports,
     * then each MIB's own value symbols. Every name must already be loaded in
     * MIBBrowser.m_mibLoader, because the result of getMib is used without a null check.
     */
    public MIBTreeFilter(Collection<String> mibnames) {
        if (mibnames != null) {
            List<MibValueSymbol> selectedPlusDependency = new ArrayList<MibValueSymbol>();
            // first search all imported elements
            Iterator<String> itS = mibnames.iterator();
            while (itS.hasNext()) {
                String name = itS.next();
                Mib mib = MIBBrowser.m_mibLoader.getMib(name);
                Collection<MibImport> col = mib.getAllImports();
                Iterator<MibImport> it = col.iterator();
                while (it.hasNext()) {
                    MibImport imp = it.next();
                    Collection<String> names = imp.getAllSymbolNames();
                    Iterator<String> it2 = names.iterator();
                    while (it2.hasNext()) {
                        MibSymbol ms = imp.findSymbol(it2.next(), true);
                        // Only value symbols can be placed in the OID tree, so other imported
                        // symbol kinds are skipped.
                        if (ms != null && ms instanceof MibValueSymbol) {
                            selectedPlusDependency.add((MibValueSymbol) ms);
                            addNode((MibValueSymbol) ms, m_filteredView);
                        }
                    }
                }
            }
            // now add the rest to the filtered view
            Iterator<String> itM = mibnames.iterator();
            while (itM.hasNext()) {
                String name = itM.next();
                Mib mib = MIBBrowser.m_mibLoader.getMib(name);
                Iterator it = mib.getAllSymbols().iterator();
                while (it.hasNext()) {
                    Object obj = it.next();
                    if (obj instanceof MibValueSymbol) {
                        addNode((MibValueSymbol) obj, m_filteredView);
                    }
                }
            }
        }
    }

    /**
     * this method will select only those elements inside the filteredView
     * 
     * @param viewer unused
     * @param parent unused
     * @param element the node which will be checked against the selection
     * @return <code>true</code> if the node is part of the filtered view, <code>false</code> if not
     */
    @Override
    public boolean select(Viewer viewer, Object parent, Object element) {
        // With an empty filtered view every element is shown, for example when the filter was
        // built with null names.
        if (m_filteredView.getElements().size() == 0)
            return true;

        // check wether the element is part of filterdView
        GroupTreeObject gto = (GroupTreeObject) element;
        // An element is kept only if a node with the same path and type exists in the filtered
        // tree.
        if (m_filteredView.searchPath(gto.getPath(), gto.getType()) == null) {
            return false;
        }
        return true;
    }

    // -------------------------------------------------------
    // Helper functions
    // -------------------------------------------------------

    private GroupTreeObject addNode(MibValueSymbol oid, GroupTreeObject root) {
        return MIBBrowser.addNode(oid, root);
    }
}
