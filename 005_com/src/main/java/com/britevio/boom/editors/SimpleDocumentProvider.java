/*
 * Backs the text editor with a local file reached through an IPathEditorInput. On create, the
 * whole file is read into a Document, and then a FastPartitioner built on SimplePartitionScanner
 * is attached. On save, the text is written over the existing file. If the path holds a "packages"
 * directory, the file is then uploaded through ServerClient.putFile. When the editor's element
 * info is disposed, a file under a backslash-separated "tmp\srv\packages" path is deleted from
 * disk. Other inputs cannot be read or saved and are reported as not modifiable.
 */
package com.britevio.boom.editors;

import com.britevio.boom.engine.ServerClient;
import com.britevio.log.RTLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.operation.IRunnableContext;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPathEditorInput;
import org.eclipse.ui.texteditor.AbstractDocumentProvider;

/**
 * This class is a Document Provider.
 * A document provider creates and manages the interaction
 * between the content and the UI.
 */
public class SimpleDocumentProvider extends AbstractDocumentProvider {
	
	/* (non Javadoc)
     * Method declared on AbstractDocumentProvider
     */
	protected IDocument createDocument(Object element) throws CoreException {
		
		// Input that is not an IEditorInput gets no document.
		if (element instanceof IEditorInput){
			
            // Simplest approach, create a new Document object
			IDocument document= new Document();
			
            if (document != null){
				// A partitioner is attached only when the reading step reports success. A non-path
				// input therefore yields an empty document without partitions.
				boolean ok= setDocumentContent(document, (IEditorInput) element);
				if (ok)
					setupDocument(document);
			}
			return document;
		}
		return null;
	}
	
    private boolean setDocumentContent(IDocument document, IEditorInput input) throws CoreException {
        Reader reader;
		try {
			if (input instanceof IPathEditorInput) {
				reader = new FileReader(((IPathEditorInput)input).getPath().toFile());
			} else {
				return false;
			}
		} catch (FileNotFoundException ex) {
			// A missing file counts as success, so the editor opens an empty, partitioned
			// document.
			return true; // ignore
		}
		try {
			setDocumentContent(document, reader);
		} catch (IOException ex) {
			// A read failure is wrapped in a CoreException with ERROR severity, so the editor
			// reports that it could not open the file.
			IStatus s= new Status(IStatus.ERROR, "com.britevio.boom.editors", IStatus.OK, "error reading file", ex);
			throw new CoreException(s);
		}
		return true;
	}

   /**
    * Reads 512-char chunks until read returns -1. A 1200-char file is read as 512, 512 and 176
    * chars. Closing the BufferedReader in the finally block also closes the given reader, even
    * when reading fails.
    */
   private void setDocumentContent(IDocument document, Reader reader) throws IOException {
		Reader in= new BufferedReader(reader);
		try {
			StringBuffer buffer= new StringBuffer(512);
			char[] readBuffer= new char[512];
			int n= in.read(readBuffer);
			while (n > 0) {
				buffer.append(readBuffer, 0, n);
				n= in.read(readBuffer);
			}
			// The full text is set in one call, replacing any prior content.
			document.set(buffer.toString());
			
		} finally {
			in.close();
		}
	}
    
    /**
     * Connects a partitioner based on the SimplePartitionScanner
     * to the document.
     * 
     * @param document created in setDocumentContent
     */
    protected void setupDocument(IDocument document) {
        if (document != null) {
        	/* Initialize the document scanner */
        	SimplePartitionScanner scanner = new SimplePartitionScanner();
    		IDocumentPartitioner partitioner =
    			new FastPartitioner(scanner,
    				SimplePartitionScanner.PARTITION_TYPES);					
    		// The partitioner scans the document's current content when connected. That is why
    		// content is set before this method runs.
    		partitioner.connect(document);
    		document.setDocumentPartitioner(partitioner);
        }
		
	}
    
	/* (non Javadoc)
	 * Method declared on AbstractDocumentProvider
	 */
	protected IAnnotationModel createAnnotationModel(Object element) throws CoreException {
		// Without an annotation model, the editor shows no markers or annotations.
		return null;
	}	

	protected void doSaveDocument(IProgressMonitor monitor, Object element, IDocument document, boolean overwrite) throws CoreException {
		if (element instanceof IPathEditorInput) {
			IPathEditorInput pei = (IPathEditorInput) element;
			IPath path = pei.getPath();
			File file = path.toFile();
			Writer w;
			try {
					// Saving never creates a file. If the file is missing, the save fails with a
					// CoreException.
					if (!file.exists()){
	                    IStatus s= new Status(IStatus.ERROR, "com.britevio.boom.editors", IStatus.OK, "error creating file", null);
	                    throw new CoreException(s);
					}
				if (!file.canWrite()) {
                    IStatus s= new Status(IStatus.ERROR, "com.britevio.boom.editors", IStatus.OK, "file is read-only", null);
                    throw new CoreException(s);					
				}
				
				// FileWriter truncates the file before the new text is written.
				w= new FileWriter(file);
				writeDocumentContent(document, w, monitor);
				String[] s;
				// Syncronize file with server
				if(file.getPath().contains(File.separator+"packages")){
					s = file.getPath().split("packages");				
					String srvPath = "srv/packages"+s[s.length-1].replaceAll("\\\\", "/");	
					
					ServerClient sc = ServerClient.putFile(srvPath,file.getPath());
					sc.runInUIThread(null);								
					if(sc.isSuccess()){
						RTLogger.print(5,"file sent to server: "+file.getPath());
					}else{
						RTLogger.print(5,"Error sending file to server: "+file.getPath());
					}				
				}
			} catch (IOException e) {
                IStatus s= new Status(IStatus.ERROR, "com.britevio.boom.editors", IStatus.OK, "error when saving file", e);
                throw new CoreException(s);
			}
		}
   }
	
    /**
     * The writer is closed afterwards in every case, so it cannot be reused.
     */
    protected void writeDocumentContent(IDocument document, Writer writer, IProgressMonitor monitor) throws IOException {
		Writer out= new BufferedWriter(writer);
		try {
			out.write(document.get());
		} finally {
			out.close();
		}
	}
    
	protected IRunnableContext getOperationRunner(IProgressMonitor monitor) {
		return null;
	}    
	
	/**
	 * A file that does not exist yet counts as modifiable. Only an existing file without write
	 * permission is read-only.
	 */
	public boolean isModifiable(Object element) {
		if (element instanceof IPathEditorInput) {
			IPathEditorInput pei = (IPathEditorInput) element;
			File file = pei.getPath().toFile();
			if (!file.canWrite() && file.exists())
				return false;
			return true;
		} else
			return false;
	}    
    
    public boolean isReadOnly(Object element) {
    	return !isModifiable(element);
    }
    
	/**
	 * Returning true means the editor never asks for a state check before the first edit.
	 */
	public boolean isStateValidated(Object element) {
		return true;
	}
	
	@Override
	protected void disposeElementInfo(Object element, ElementInfo info) {
		// The superclass disposes the element info before the file may be removed.
		super.disposeElementInfo(element, info);
		File file = ((PathEditorInput)element).getPath().toFile();
		// Check if we have to delete a file from local tmp directory
		String[] s = file.getPath().split("tmp\\\\srv\\\\packages");
		// delete tmp file only if removed from srv/packages not from workspace packages
		if(s[0].length()<file.getPath().length()){
			if(file.delete())
				RTLogger.print(5,"Close and delete tmp file: "+file.getPath());
			else
				RTLogger.print(5,"Cannot delete tmp file: "+file.getPath());			
		}
	}
	
	/**
	 * These overrides only pass through to AbstractDocumentProvider and add no behaviour.
	 */
	@Override
	public void aboutToChange(Object element) {
		super.aboutToChange(element);
	}

	@Override
	public boolean canSaveDocument(Object element) {
		return super.canSaveDocument(element);
	}

	@Override
	public void changed(Object element) {
		super.changed(element);
	}

	@Override
	protected boolean invalidatesState(Object element, boolean wasReadOnly) {
		return super.invalidatesState(element, wasReadOnly);
	}

	@Override
	public void validateState(Object element, Object computationContext)
			throws CoreException {
		super.validateState(element, computationContext);
	}
}
