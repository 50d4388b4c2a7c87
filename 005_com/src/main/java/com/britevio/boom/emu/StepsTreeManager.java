/*
 * Turns tree nodes wrapped in GroupTreeObject into display labels for a JFace tree viewer. getText
 * reads the wrapped object's type string and builds a prefixed label for steps and forms, a bare
 * name for check nodes, or a "name -> url" label for links and images. No images or colors are
 * supplied.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.GroupTreeObject;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;

public class StepsTreeManager  extends LabelProvider implements IColorProvider
{

	/**
	 * No icon is shown for any node.
	 */
	public org.eclipse.swt.graphics.Image getImage(Object element) 
	{
		return null;
	}

	/**
	 * A null element or a wrapper with no tree object gives an empty label, and so does any type
	 * not matched below. The element must be a GroupTreeObject or the cast fails.
	 */
	public String getText(Object element) 
	{
		String text = "";

		if(element == null) {
			return text;
		}

		GroupTreeObject gto = (GroupTreeObject) element;

		if(gto.getTreeObject() == null) {
			return text;
		}

		String type = gto.getTreeObject().getType();

		if(type.equals(Step.STEP) ) {
			Step step = (Step) gto.getTreeObject();
			String stepName = step.getName();
			// The literal text "null", in any case, is treated like a missing name, so the node
			// shows no label rather than "Page: null".
			if(stepName == null || stepName.equalsIgnoreCase("null") ) {
				text = "";
			} else {
				text = new StringBuilder("Page: ").append(stepName).toString();
			}
		} else if(type.equals(Step.FORM) ) {
			Step step = (Step) gto.getTreeObject();
			String formName = step.getName();
			if(formName == null || formName.equalsIgnoreCase("null") ) {
				text = "";
			} else {
				text = new StringBuilder("Form: ").append(formName).toString();
			}
		} else if(type.equals("CHECK_LINKS") ) {
			Check check = (Check) gto.getTreeObject();
			String linkName = check.getName();
			if( linkName == null || linkName.equalsIgnoreCase("null") ) {
				text = "";
			} else {
				text = new StringBuilder().append(linkName).toString();
			}
		} else if(type.equals("CHECK_IMAGES") ) {
			Check check = (Check) gto.getTreeObject();
			String imageName = check.getName();
			if( imageName == null || imageName.equalsIgnoreCase("null") ) {
				text = "";
			} else {
				text = new StringBuilder().append(imageName).toString();
			}
		} else if(type.equals("CHECK_TEXT")) {
			// Text checks always get an empty label.
			text = new StringBuilder().toString();
		} else if(type.equals(Link.TYPE_LINK)) {
			Link link = (Link) gto.getTreeObject();
			String linkName = link.getName();
			String url = link.getUrl();

			if(linkName == null || linkName.equalsIgnoreCase("null") ) 
			{
				linkName = "";
			}

			if(url == null || url.equalsIgnoreCase("null") ) 
			{
				url = "";
			}
            
			// The link name holds an img tag, so the label uses the attribute value after the
			// first '=' up to the next space, '>' or end. For example, "<IMG src=a.png>" has '='
			// at 8, no later space and '>' at 14, giving "a.png".
			if(linkName.startsWith("<IMG") || linkName.startsWith("<img")) {
			    int start = linkName.indexOf("=");
			    int end = linkName.indexOf(" ", start);
			    if(end < 0) {
			        end = linkName.indexOf(">", start);
			    }
			    if(end < 0) {
			        end = linkName.length();
			    }
			    String sub = linkName.substring(start + 1, end);

			    // Unquoted values are wrapped in double quotes, so "a.png" becomes "Image link
			    // \"a.png\" -> url".
			    if(!sub.startsWith("\"") && !sub.startsWith("'"))
			    {
			        sub = new StringBuilder("\"").append(sub).append("\"").toString();
			    }
			    
			    text = new StringBuilder("Image link ").append(sub.trim()).append(" -> ").append(url).toString();
			} else {
			    text = new StringBuilder("\"").append(linkName).append("\" -> ").append(url).toString();
			}
		} else if(type.equals(Image.TYPE_IMAGE)) {
			Image image = (Image) gto.getTreeObject();
			String imageName = image.getName();
			String url = image.getUrl();

			if(imageName == null || imageName.equalsIgnoreCase("null") ) 
			{
				imageName = "";
			}

			if(url == null || url.equalsIgnoreCase("null") ) 
			{
				url = "";
			}
			text = new StringBuilder("\"").append(imageName).append("\" -> ").append(url).toString();
		}

		// Trimming matters for nodes whose name or url was blanked, leaving no stray spaces.
		return text.trim();
	}

	/**
	 * Null lets the viewer use its default colors, as getForeground also does.
	 */
	@Override
	public Color getBackground(Object element) 
	{
		return null;
	}

	@Override
	public Color getForeground(Object element) 
	{
		return null;
	}
}
