/*
 * Serves as both content and label provider for a table that lists a policy's class map, one row
 * per pattern-to-CFI entry. Rows are cached in a list that is filled from the policy at
 * construction and refilled on every getElements call. addRow, setRow and deleteRow change only
 * this cache, and applyCacheToPolicy writes it back into the constructor's policy. update fills
 * four columns and paints a cell light red when its value fails validation.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.CFI;
import com.britevio.shared.PatternB;
import com.britevio.shared.Policy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Event;

public class MonPerfSubmitProvider extends OwnerDrawLabelProvider 
								     implements IStructuredContentProvider {
	
	private final Policy policy;		
	/**
	 * Row order follows the class map's iteration order, and it defines the positions used by
	 * getPerfMappingRow, setRow and deleteRow.
	 */
	private List<PerfMappingRow> rows = new ArrayList<PerfMappingRow>();
	
	public static class PerfMappingRow {
		public final PatternB pattern;
		public final CFI cfi;
		
		public PerfMappingRow(PatternB pattern, CFI cfi) {
			this.pattern = pattern;
			this.cfi = cfi;
		}
	}
	
	public MonPerfSubmitProvider(Policy policy) {
		this.policy = policy;
		getMapping(this.policy);		
	}
	
	private void getMapping(Policy pol) {
		Map<PatternB, CFI> map = pol.getClassMap();
		// A null map leaves the cache as it was.
		if(map == null)
			return;
		for(Map.Entry<PatternB, CFI> en : map.entrySet()) {
			rows.add(new PerfMappingRow(en.getKey(), en.getValue()));
		}
	}

	public Object[] getElements(Object object) {
		// Rebuilding here discards any cached edits that applyCacheToPolicy has not yet written
		// back. An input that is not a Policy yields an empty array.
		rows.clear();
		
		if(object instanceof Policy) {
			Policy policy = (Policy)object;
			getMapping(policy);			
		}
		
		return rows.toArray();				
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {		
	}
	
	/**
	 * Columns are 0 class name, 1 field, 2 interval as originally written, and 3 pattern. Setting
	 * the background to null restores the default after a cell was previously marked invalid. A
	 * null pattern leaves the text null and marks the cell red.
	 */
	public void update(ViewerCell cell) {
		String value = null;		
		if(cell.getElement() instanceof PerfMappingRow) {
			PerfMappingRow row = (PerfMappingRow)cell.getElement();
			int colIndex = cell.getColumnIndex();
			switch(colIndex) {
			case 0:  value = row.cfi.m_class; 
				     if(!row.cfi.isValidClassName()) 
				    	 cell.setBackground(BMUI.color_light_red);
				     else
				    	 cell.setBackground(null);
				     break;
			case 1:  value = row.cfi.m_filed;
					 if(!row.cfi.isValidColumn()) 
						 cell.setBackground(BMUI.color_light_red);
				     else
				    	 cell.setBackground(null);
					 break;
			case 2:  value = row.cfi.m_intervalOrigStr;
					 if(!row.cfi.isValidInterval()) 
						 cell.setBackground(BMUI.color_light_red);
				     else
				    	 cell.setBackground(null);
					 break;
			case 3:  if(row.pattern == null)
						 cell.setBackground(BMUI.color_light_red);
					 else
					 {
					     value = row.pattern.getOvPattern();
					     cell.setBackground(null);
					 }	
					 break;
			default: value = "unknown column index: " + colIndex;
			}	
			
			cell.setText(value);
		}
	}

	public void dispose() {			
	}
	
	protected void measure(Event event, Object element) {			
	}
	
	protected void paint(Event event, Object element) {			
	}

	public PerfMappingRow getPerfMappingRow(int position) {
		return rows.get(position);
	}

	public PerfMappingRow deleteRow(int rowNumber) {
		return rows.remove(rowNumber);		
	}

	public void addRow(PerfMappingRow row) {
		rows.add(row);		
	}

	public void setRow(int position, PerfMappingRow row) {
		rows.set(position, row);		
	}
	
	/**
	 * Replaces the whole map with the cached rows. Map.put keeps only the last row for a repeated
	 * pattern, so two rows with the same pattern end up as one entry.
	 */
	public void applyCacheToPolicy() {
		policy.getClassMap().clear();
		for(PerfMappingRow row : rows) {
			policy.getClassMap().put(row.pattern, row.cfi);
		}
	}
}
