package com.britevio.boom.editors;

import com.britevio.boom.editors.xml.XMLEditor;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServerClient;
import com.britevio.log.RTLogger;
import com.britevio.shared.UserRight;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;

/**
 * class open a file
 */
public class OpenFileAction extends Action implements IPartListener{

	/** window **/
	private IWorkbenchWindow m_window;
	/** reference to the editor **/
	private IEditorPart m_editor=null;
	
	/** flag stored with each opened file in the list of open files **/
	private boolean m_deleteFile=false;
	
	/** hashmap currently opend files **/
	public static HashMap<String,Boolean> m_openFileList = new HashMap<String,Boolean>();
	
	/** list elements to open file/files from explorer **/
	private List<GroupTreeObjectLast> m_elements = new ArrayList<GroupTreeObjectLast>();
	/** opens a file using a fileDialog **/
	private boolean m_openUserFile=false;
	/** 
	 * constructor creates default file open
	 * 
	 * @param window
	 */
	public OpenFileAction(IWorkbenchWindow window)
	{
		// Only this constructor sets m_openUserFile, so run() asks for the file with a dialog
		// instead of using tree elements.
		super("Open File ...");
		try{
		setId("com.britevio.boom.gui.openFile");
		setActionDefinitionId("com.britevio.boom.gui.openFile");
		setText("Open File ...");
		setImageDescriptor(BMUI.IMAGE_DESCR_OPEN_FILE);
		m_window = window;
		m_openUserFile=true;
		}catch(RuntimeException e){
			RTLogger.print(5,e+"");
		}
	}
	/**
	 * constructor creates OpenFileAction from a package tree file element
	 * 
	 * @param window
	 * @param gtol
	 */
	public OpenFileAction(IWorkbenchWindow window,GroupTreeObjectLast gtol){
		super("Open File");
		try {
			
			setId("com.britevio.boom.gui.openFile");
			setActionDefinitionId("com.britevio.boom.gui.openFile");
			m_window = window;
			
			// Rights below 3 only change the label to read only; this constructor does not disable
			// the action for them.
			if(Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER){
				setText("Open File (read only)");
			}else{
				setText("Edit File");
			}
			// Only nodes of type file are kept; anything else leaves the action disabled, so run()
			// opens nothing.
			if (gtol!=null && gtol.getType().equals(BMUI.type_file))
				m_elements.add(gtol);
			else
				setEnabled(false);
			
		} catch (RuntimeException e) {
			RTLogger.print(5,e+"");
		}
	}
	/**
	 * constructor creates OpenFileAction from a multiselection in package tree explorer
	 *  
	 * @param window
	 * @param ssel
	 */
	public OpenFileAction(IWorkbenchWindow window,StructuredSelection ssel){
		super("Open File");
		setText("Open File");
		setId("com.britevio.boom.gui.openFile");
		setActionDefinitionId("com.britevio.boom.gui.openFile");
		m_window = window;
		
		
		if(Repository.getInstance().getRights(UserRight.RIGHT_BINARIES) < UserRight.OWNER){
			setText("Open File (read only)");
		}else{
			setText("Edit File");
		}
		
		if(ssel!=null){
			if(!ssel.isEmpty()){
				 Iterator iter = ssel.iterator();
				 while(iter.hasNext()){
					Object o = iter.next();
					if(o instanceof GroupTreeObjectLast){
						GroupTreeObjectLast gtol = (GroupTreeObjectLast)o;
						if(gtol.getType().equals(BMUI.type_file))
							m_elements.add(gtol);
					}
				 }
			}
		}
		
		// An empty selection disables the action; more than one file pluralises the label, e.g.
		// "Edit File" becomes "Edit Files".
		if(m_elements.size()==0)
			setEnabled(false);
		else
			if(m_elements.size()>1)
				setText(getText()+"s");
	}
	/**
	 * run method to do that action that is triggert by main menu or by context menus in tree
	 */
	public void run() {			
		try {			
			// open a user File
			if (m_openUserFile) {
				File file = queryFile();			
				// dialog cancelled
				if (file != null) {
					String path = file.getPath(); // Get user filePath	
					// format path
					path = path.replace("\\", "/");
					// open File
					openFile(file,path);
				}
			} 
			// open package Tree File
			else if(m_elements!=null && m_elements.size()>0){
				for(int i=0;i<m_elements.size();i++){
					GroupTreeObjectLast gtol = m_elements.get(i);					
					String path = gtol.getPath();		
					// clear path
					path = path.replace("/root/Packages", "");
					// Positional request: relative path, tree object type, then the local temp
					// directory.
					String[] name_type_dir = new String[3];
					name_type_dir[0]=path;
					name_type_dir[1]=gtol.getTreeObject().getType();
					name_type_dir[2]=Repository.getUserTmpDirectory();
					
					ServerClient sc = ServerClient.getFile(name_type_dir);
					sc.runInUIThread(null);
					// A failed download is skipped without a message and the loop goes on with the
					// next element.
					if(sc.isSuccess()){
						File file=(File)sc.getResultObject();
						// The canonical path with slashes is used both as the editor input
						// location and as the key in m_openFileList.
						String path2=file.getCanonicalPath();		
						path2 = path2.replace("\\", "/");
						openFile(file,path2);	
					}
					
				}		
			}		
			
		} catch (RuntimeException e) {
			// unknown
			RTLogger.print(5,e+"");
		} 
		catch (IOException e) {
			RTLogger.print(5,e+"");
		}
	}
	
	/**
	 * open a file in an editor
	 * 
	 * @param file: can be with full canonical path
	 * @param path: name (just a name or with full canonical path)
	 */
	public void openFile(File file, String path){
		if(file!=null && path!=null){
			IEditorInput input = createEditorInput(file,path);		
			String editorId = getEditorId(file);	
						
			final IWorkbenchPage page = m_window.getActivePage();					  	
			// register partListener for editor when y close
		    page.getWorkbenchWindow().getPartService().addPartListener(this);
			
			try {
		
				m_editor=page.openEditor(input,editorId);
				
				page.activate(m_editor);
				
				// add file to list of open files
				if(!m_openFileList.containsKey(path))
					m_openFileList.put(path, m_deleteFile);			
			} catch (PartInitException e) {
				RTLogger.print(4,"",e);
			}		
		}else{
			RTLogger.print(3,"file==null || path==null. path="+path);
		}
	}
	
	/**
	 * open a file dialog
	 * @return selected file
	 */
	private File queryFile() {
		FileDialog dialog = new FileDialog(m_window.getShell(), SWT.OPEN);
		dialog.setText("Open File");
		String path = dialog.open(); // Open user dialog
		// An empty path is treated the same as a cancelled dialog.
		if (path != null && path.length() > 0) {
			return new File(path);
		}
		return null;
	}
	
	/**
	 * return editor ID specfied by file type
	 * 
	 * @param file
	 * @return ID string
	 */
	private String getEditorId(File file) {
		String id = null;
		// get file extention
		if ( getFileExtention(file).equalsIgnoreCase(BMUI.file_extension_xml)) {
			id = XMLEditor.getID();
			RTLogger.print(5,"Open file in XML Editor file: "+file.getPath());
		} else {
			id = SimpleEditor.getID();
			RTLogger.print(5,"Open file in Standard Editor file: "+file.getPath());
		}
		return id;
	}
	
	/**
	 * create file input editor
	 * the path represents the absolute path of
	 * the file from local os 
	 * 
	 * @param file
	 * @param string
	 * @return IEditorInput - is a path input (open from file system)
	 */
	private IEditorInput createEditorInput(File file, String name) {
		// Only the name string becomes the location; the file argument is not used here.
		IPath location = new Path(name);
		return new PathEditorInput(location);
	}
	
	/**
	 * returns the file extention with leading dot (e.g. .xml)
	 * 
	 * @param file
	 * @return
	 */
	private String getFileExtention(File file){
		// Takes the text after the last dot, e.g. "a.tar.xml" gives ".xml"; "Makefile" gives
		// ".Makefile" and "a." gives ".a", because split drops trailing empty parts.
		String[] results =file.getName().split("\\.");		
		return "."+results[results.length-1];
	}
	
	/**
	 * remove the closed editor's file from the list of open files
	 * and hide the editor area when no file is left open
	 */
	public void partClosed(IWorkbenchPart part) {		
		if(part instanceof IEditorPart){
						
			// Lookup is by editor title, so only entries whose key equals that title are ever
			// removed.
			String path = part.getTitle();
			// the editor this action opened last is closed, so stop listening until the next open
			if(part == m_editor)
				m_window.getPartService().removePartListener(this);
			if(m_openFileList.containsKey(path)){
				m_openFileList.remove(path);
				// make editor not visible again
				if(m_openFileList.size()==0){
					try{
					m_window.getActivePage().setEditorAreaVisible(false);
					} catch (Throwable e){		
					}					
				}
			}					
		}
	
	}
	@Override
	public void partActivated(IWorkbenchPart part) {}

	@Override
	public void partBroughtToTop(IWorkbenchPart part) {}

	@Override
	public void partDeactivated(IWorkbenchPart part) {}

	@Override
	public void partOpened(IWorkbenchPart part) {}

}
