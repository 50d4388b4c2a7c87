/*
 * Holds a list of group tree objects and shows each one in a JFace table with a type icon and a
 * name. init adds groups found by path, and addNodeGroups and removeNodeGroup change the list.
 * getElements, getImage and getText then feed the viewer from that list. getInstance hands out one
 * shared instance, so the list stays in place from one use of the shared provider to the next.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

public class NodeGroupDialogTableProvider implements ILabelProvider, IStructuredContentProvider {
	
	/**
	 * Created lazily by getInstance; the public constructor can still create separate instances
	 * with their own lists.
	 */
	private static NodeGroupDialogTableProvider m_instance = null;
	private ArrayList<GroupTreeObject> m_nodeGroups = null;
	private static String COLOR_GREY = "COLOR_GREY";
	
	public static NodeGroupDialogTableProvider getInstance(){
		if ( m_instance == null ){
			m_instance = new NodeGroupDialogTableProvider();
		}
		return m_instance;
	}
	
	static{
		// Registers the grey under its key in the global JFace colour registry once, when the
		// class is loaded.
		JFaceResources.getColorRegistry().put(COLOR_GREY, BMUI.color_darkGrey2.getRGB(			));
	}
	
	public NodeGroupDialogTableProvider() {
		super();
        m_nodeGroups = new ArrayList<GroupTreeObject>();
	}
	
	public void init( GroupTreeObject root, String[] currentNodeGroups ){
		// Appends to what is already held and does not clear it first; a path that searchPath
		// cannot resolve as a folder is skipped.
		for ( int i = 0; i < currentNodeGroups.length; i++ ){
			GroupTreeObject gto = root.searchPath(currentNodeGroups[i], BMUI.type_folder);
			if ( gto != null )
				m_nodeGroups.add( gto );
		}
	}
	
	public void addNodeGroups( List<GroupTreeObject> list ){
		for ( int i = 0; i < list.size(); i++ ){
			GroupTreeObject gto = list.get(i);
			// Null entries and groups already present (by equals) are skipped, so repeated adds do
			// not create duplicate rows.
			if ( gto != null && ! m_nodeGroups.contains( gto ) )
				m_nodeGroups.add( gto );
		}
	}
	
	public void removeNodeGroup( ArrayList<GroupTreeObject> list ) {
		for ( int i = 0; i < list.size(); i++ ){
			GroupTreeObject gto = list.get(i);
			if ( gto != null && m_nodeGroups.contains( gto ) )
				m_nodeGroups.remove( gto );			
		}
	}
	
	public ArrayList<GroupTreeObject> getNodeGroups(){
		// Returns the live list, so a caller's changes show up in the table after the next
		// refresh.
		return m_nodeGroups;
	}
	
	public Object[] getElements(Object inputElement){
		return m_nodeGroups.toArray();
	}
	
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput){
		
	}

	@Override
	public Image getImage( Object element ) {
		Image image = null; 
		// Checked first, so a GroupTreeObjectLast gets no image even if it is also a
		// GroupTreeObject.
		if ( element instanceof GroupTreeObjectLast )
			return null;
		
		if ( element instanceof GroupTreeObject ) {
			GroupTreeObject gto = (GroupTreeObject)element;
			image = BMUI.IMAGE_MAP.get( gto.getType());
			// Types with no entry in the image map fall back to the default folder icon.
			if ( image == null )
				image = BMUI.IMAGE_FOLDER_DEFAULT;
		}
		
		return image;
	}
	
	@Override
	public void addListener( ILabelProviderListener listener ) {
		
	}
	
	@Override
	public void dispose() {
		
	}
	
	@Override
	public boolean isLabelProperty( Object element, String property ) {
		return false;
	}
	
	@Override
	public void removeListener( ILabelProviderListener listener ) {
		
	}

	@Override
	public String getText( Object element ) {
		
		String text = "";
		if ( element instanceof GroupTreeObject ) {
			GroupTreeObject gto = (GroupTreeObject)element;
			
			// Shows the name of the wrapped tree object; elements that are not group tree objects
			// show an empty string.
			text = gto.getTreeObject().getName();
		}
		
		return text;
	}
}
