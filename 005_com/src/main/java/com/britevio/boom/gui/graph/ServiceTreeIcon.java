/*
 * Pairs an SWT Image with the string passed as fileName, which getURL returns; both can be
 * replaced through the setters.
 */
package com.britevio.boom.gui.graph;

import org.eclipse.swt.graphics.Image;

public class ServiceTreeIcon {

	private String m_URL;
	private Image m_img;
	
	public ServiceTreeIcon(String fileName, Image img){
		setURL(fileName);
		setImg(img);
	}

	public String getURL() {
		return m_URL;
	}

	public void setURL(String m_fileName) {
		this.m_URL = m_fileName;
	}

	public Image getImg() {
		return m_img;
	}

	public void setImg(Image m_img) {
		this.m_img = m_img;
	}
}
