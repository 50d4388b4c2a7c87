/*
 * Acts as both content provider and label provider for a table of a step's links and images.
 * getElements rebuilds the list from the step given to setStep on every call; without a step it
 * returns the last list built, which starts empty. getColumnText maps each row to four columns.
 * getInstance lazily creates one shared instance, but the constructor is public, so separate
 * instances can also be made.
 */
package com.britevio.boom.emu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;

public class PageElementManager  implements IStructuredContentProvider, ITableLabelProvider {

	private static PageElementManager pageElementManager 		= null;
	
	private ArrayList m_elements								= null;

	private Step m_step											= null;
	
	public static PageElementManager getInstance() {
		if (pageElementManager == null) {
			synchronized (PageElementManager.class) {
				if (pageElementManager == null) {
					pageElementManager = new PageElementManager();
				}
			}
		}
		
		return pageElementManager;
	}
	
	public PageElementManager() {
		m_elements = new ArrayList();
	}
	
	
	public void setStep(Step step) {
		m_step = step;
	}


	public Object[] getElements(Object inputElement) {
		// rebuild the element list from the current step
		if(m_step != null) {
			// Guarded here because processStep dereferences m_step without checking it.
			processStep();
		}
		
		return m_elements.toArray();
	}
	
	
	
	
	/**
	 * The keys of the link and image maps are the elements themselves; any key of another type
	 * makes the cast throw ClassCastException. Links always come before images.
	 */
	public void processStep() {
		m_elements = new ArrayList();
		
		// add the links LINK
		Map links = m_step.getLinks();
		Iterator it1 = links.keySet().iterator();
		while(it1.hasNext()) {
			Link link = (Link) it1.next();
			
			m_elements.add(link);
		}
		
		// add the images IMG
		Map images = m_step.getImages();
		Iterator it2 = images.keySet().iterator();
		while(it2.hasNext()) {
			Image image = (Image) it2.next();
			
			m_elements.add(image);
		}
	}
	
	
	
	
	

	/**
	 * Fully qualified because the unqualified name Image resolves to this package's page-image
	 * class.
	 */
	public org.eclipse.swt.graphics.Image getColumnImage(Object element, int columnIndex) {
		return null;
	}
	
	
	
	public String getColumnText(Object element, int columnIndex) {
		String text = "";
		
		String type = "";
		String name = "";
		String url = "";
		// Any element that is neither a link nor an image keeps empty strings in columns 0 to 2,
		// and this default's text in column 3.
		CheckResult result = new CheckResult();
		
		if (element instanceof Link) {
			Link link = (Link) element;
			
			type = "Link";
			name = link.getName() + " -> " + link.getUrl();
			
			url = link.getUrl();
			result = link.getResult();
		}
		if (element instanceof Image) {
			Image image = (Image) element;
			
			type = "Image";
			name = image.getName() + " -> " + image.getUrl();
			
			url = image.getUrl();
			result = image.getResult();
		}
		
		// Example: a link named "Home" with URL "/index" shows "Link", "Home -> /index", "/index"
		// and its result text; a null result prints as "null", and any column past 3 is empty.
		switch (columnIndex) {
			case 0: {
				text = type;
				break;
			}
			case 1: {
				text = name;
				break;
			}
			case 2: {
				text = url;
				break;
			}
			case 3: {
				text = result +"";
				break;
			}
			default: {	
				break;
			}
		}
		
		return text;
	}
	

	public void addListener(ILabelProviderListener listener) {
		
	}
	
	
	public boolean isLabelProperty(Object element, String property) {
		return false;
	}

	
	public void removeListener(ILabelProviderListener listener) {
		
	}

	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		
	}

	
	public void dispose() {

		
	}

	
	

}
