/*
 * A TableViewer whose constructors pass straight to the superclass and whose setBusy override is
 * declared public, so code outside the viewer can mark it busy.
 */
package com.britevio.boom.gui.views;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;

public class BTableViewer extends TableViewer {

    public BTableViewer(Composite parent, int style) {
        super(parent, style);
    }

    public BTableViewer(Composite parent) {
        super(parent);
    }

    public BTableViewer(Table table) {
        super(table);
    }

    public void setBusy(boolean busy){
        super.setBusy(busy);
    }
}
