package com.britevio.boom.snmp;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.ITreeObject;

import java.util.ArrayList;
import java.util.List;

import net.percederberg.mibble.Mib;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.snmp4j.smi.VariableBinding;

/**
 * Convert SNMP values into a table, which is good to display on a GUI
 */
public class SNMPTableProvider implements IStructuredContentProvider, ITableLabelProvider {

    MIBBrowser m_mibbrowser = null;

    // this list will contain the values, which will be displayed inside the table
    List<VariableBinding> m_data = new ArrayList<VariableBinding>();
    // TODO: currently we leave listeners alone
    List<ILabelProviderListener> m_listeners = new ArrayList<ILabelProviderListener>();

    /**
     * create the provider and store the caller
     * @param caller the MIB Browser which called the SNMPTableProvider
     */
    public SNMPTableProvider(MIBBrowser caller) {
        m_mibbrowser = caller;
    }

    @Override
    public void dispose() {
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    public void addListener(ILabelProviderListener listener) {
        m_listeners.add(listener);
    }

    @Override
    public boolean isLabelProperty(Object element, String property) {
        return true;
    }

    @Override
    public void removeListener(ILabelProviderListener listener) {
        m_listeners.remove(listener);
    }

   /**
    * Returns the bindings as a new array, and setData replaces the content.
    */
   @Override
   public Object[] getElements(Object inputElement) {
       return m_data.toArray();
   }

   @Override
   public Image getColumnImage(Object element, int columnIndex) {
       return null; 
   }

    /**
     * Columns 0 and 3 show the symbolic name, with column 0 also getting the MIB module prefix.
     * Column 1 shows the raw OID and column 2 the value. Any other index returns null.
     */
    @Override
    public String getColumnText(Object element, int columnIndex) {
        VariableBinding vb = (VariableBinding)element;
        String res = null;
        switch (columnIndex) {
            case 0:
            case 3: {
                String oid = vb.getOid().toString();
                if (oid.startsWith(".")) {
                    oid = oid.substring(1);
                }
                // Turns "1.3.6" into the tree path "/root/1/3/6" for lookup in MIBBrowser.m_root.
                String path = "/root/"+oid.replace('.','/');
                GroupTreeObject gto = MIBBrowser.m_root.searchPath(path);
                if (gto != null) {
                    // we found a correct value and have to decide, whether it is in the focus of this mib
                    MibTreeObject mto = (MibTreeObject)gto.getTreeObject();
                    String part1 = mto.getFullLabel();
                    if (columnIndex == 0)
                        part1 = resolveMibModule(gto, mto, part1);
                    return part1;
                }  
                
                // walk up the path until a known node is found
                String path2 = path;
                // Drops one segment at a time until a known ancestor is found. This needs at least
                // "/root" to resolve.
                while (gto == null) {
                    path2 = path2.substring(0, path2.lastIndexOf('/'));
                    gto = MIBBrowser.m_root.searchPath(path2);
                }
                // Only the root matched, so no symbolic name is known and the plain OID is shown.
                if (gto.getParent() == null) {
                    return oid;
                }
                try {
                    MibTreeObject mto = (MibTreeObject)gto.getTreeObject();
                    String part1 = mto.getFullLabel();
                    // The part that was not matched becomes the instance suffix: path
                    // "/root/1/3/6/0" with known "/root/1/3/6" gives ".0" after the label.
                    String part2 = path.replace(path2,"");
                    part2 = part2.replace('/','.');
                    if (columnIndex == 0)
                        part1 = resolveMibModule(gto, mto, part1);
                    return part1+part2;
                } catch (Throwable e) {
                    return oid;
                }
            }
            case 1:
                return vb.getOid().toString();
            case 2:
                return vb.getVariable().toString();
        }
        return res;
    }
    
    /**
     * Replaces the full label of the topmost ancestor in the same module with "MODULE:", so
     * "a.b.c.d" with that ancestor at "a.b.c" becomes "MODULE:.d". Modules are compared by
     * identity. There is no replacement when the walk ends on an ancestor that is still in the
     * module.
     */
    private String resolveMibModule(GroupTreeObject gto, MibTreeObject mto, String part1) {
        // find the topmost ancestor that belongs to the same MIB module
        Mib module = mto.getMIB();
        MibTreeObject rootInModule = mto;
        while (gto.getParent() != null) {
            ITreeObject obj = gto.getParent().getTreeObject();
            if (!(obj instanceof MibTreeObject))
                break;
            mto = (MibTreeObject) obj;
            if (mto.getMIB() == module) {
                rootInModule = mto;
            } else {
                break;
            }
            gto = gto.getParent();
        }
        if (rootInModule != mto) {
            String rootFullLabel = rootInModule.getFullLabel();
            part1 = part1.replace(rootFullLabel, rootInModule.getMIB().getName()+":");
        }
        
        return part1;
    }
    
    /**
     * fill the data, which will be displayed by this provider
     * @param data the varbind list, which contains all SNMP data, which should be shown
     */
    public void setData(List<VariableBinding> data) {
        m_data.clear();
        m_data.addAll(data);
        data.clear();
        data = null;
    }
}
