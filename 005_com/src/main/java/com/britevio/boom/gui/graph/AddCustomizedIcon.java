/*
 * Offers a menu action that lets the user pick an icon for a graph node from the images listed on
 * the local HTTP server's icon page. Running the action opens a non-blocking dialog and starts a
 * background thread that fetches the index page, walks its img tags, downloads each image, shrinks
 * it to 16x16 when larger, and appends it to a shared copy-on-write list. Each download schedules
 * a UI job that advances the progress bar and re-feeds the list to the table, because widgets may
 * only be touched on the UI thread. Choosing a row with OK or a double-click sets the image on the
 * graph node and the URL on the node, then closes the dialog. Refresh or F5 disposes the loaded
 * images and repeats the load, unless a load is still running.
 */
package com.britevio.boom.gui.graph;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.boom.engine.UIJobManager;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.shared.space.Node;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * Customized icon menu in Maps. Handles everything required to set images
 * retrieved automatically from the server.
 */

public class AddCustomizedIcon extends Action {
	// GraphNode / Graph / Nodes / Types
	GraphNode m_graphNode = null;
	Node m_node = null;
	Graph m_graph = null;
	String m_type = null;	

	/**
	 * Base that relative img src values are appended to in downloadImage; it ends with a slash, so
	 * "a.png" becomes ".../icons/a.png".
	 */
	static String home_folder = BMUI.HTTP_PROTOCOL + "://" + BMUI.localhost + ":" + BMUI.HTTP_PORT + "/srv/html/icons/";
	/**
	 * Index page fetched twice per load in doJob: once as raw lines for readStream, once parsed by
	 * the Swing HTML kit.
	 */
	static String start_webURL = BMUI.HTTP_PROTOCOL + "://" + BMUI.localhost + ":" + BMUI.HTTP_PORT + "/srv/html/icons/index.html";
	/**
	 * Static, so text that readStream appends here persists across loads and across instances of
	 * this action.
	 */
	static String HTMLstr = "";
	/**
	 * Captured when the action is built; the dialog is parented to whichever shell is active at
	 * that moment.
	 */
	Shell shell = Display.getDefault().getActiveShell();
	public List<String> availableImgList;
	int counter = 0;
	final String[] EXTENSIONS = new String[]{
			"gif",
			"png",
			"bmp",
			"ico",
			"jpeg"
	};
	File iconDir = null;
	/**
	 * Shared by the loader thread, which adds to it, and the UI thread, which renders, clears and
	 * disposes it; a copy-on-write list lets the table iterate while the loader appends.
	 */
	List<ServiceTreeIcon> serviceTreeIconList;
	
	IconDialog iconDialog;
	/**
	 * Holds the img tag count until the progress-bar job sets the maximum, then is reset to zero
	 * and reused as the running progress position.
	 */
	private int imgNum = 0;
	private TableViewer tableViewer = null;
	/**
	 * Last started loader thread; updateIconList checks it so that only one load runs at a time.
	 */
	private Thread loaderThread = null;
	/**
	 * Image the user picked; disposeIcons skips it so the graph node keeps a live image after the
	 * list is cleared.
	 */
	private Image chosenImg = null;
	
	
	    /**
	     * Reads the page line by line and, for each line containing "img", appends every
	     * double-quoted value to HTMLstr, one per line. For example, a line with src="a.png"
	     * alt="x" adds "a.png" and "x". Read errors are printed, and the reader is closed in
	     * finally.
	     */
	    private void readStream(InputStream in) {
	    	BufferedReader reader = null;
	    	String line = ""; 
	    	try {
	    		reader = new BufferedReader(new InputStreamReader(in));
	    		
	    		while ((line = reader.readLine()) != null) {
	    			if(line.contains("img")) {
	    				// The lazy .*? stops at the next quote, so each quoted pair is its own
	    				// match instead of one match spanning from the first quote to the last.
	    				Pattern linkPattern = Pattern.compile("\"(.*?)\"");
		    	        Matcher m = linkPattern.matcher(line);
		    	        while (m.find()) {
		    	            HTMLstr += m.group(1) + "\n";
		    	        }
	    			}
	    		}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// The reader is null only if building it threw, in which case there is nothing to
				// close.
				if(reader != null)
				try {
				reader.close(); 	
					} catch (IOException e) {
						e.printStackTrace();
				}
			}
	    
	      
     }  
	    
	    
	    
	/**
	 * Constructor
	 * 
	 * @param graph
	 * @param parentG
	 * @param node
	 */
	public AddCustomizedIcon(Graph graph, GraphNode parentG, Node node) {
		super();
		setText("Set Icon");

		/* init variables */
		m_graph = graph;
		m_graphNode = parentG;
		m_node = node;
		// Fresh list per action instance; readStream does not fill it.
		availableImgList = new ArrayList<String>();
		iconDir = new File(Repository.getUserDirectory() + "/icons");
		serviceTreeIconList=new CopyOnWriteArrayList<ServiceTreeIcon>();
	}


	/**
	 * invoke when user click on the 'Set Icon' menu item
	 */
	@Override
	public void run() {
		// A disabled action does nothing, so no dialog or thread is created.
		if (!isEnabled()) {
			return;
		}
		iconDialog=new IconDialog(shell);
		// IconDialog turns off blocking, so open returns at once and the progress bar built in
		// createDialogArea already exists for the next two lines.
		iconDialog.open();
		iconDialog.progressBar.setSelection(0);
		iconDialog.progressBar.setEnabled(false);
		 // Loading runs off the UI thread so network I/O does not freeze the dialog; update is
		 // false because createDialogArea has already bound the list to the table.
		 final Thread tr = new Thread(new Runnable() {

			@Override
			public void run() {
				doJob(false);
			}
		},"loadIconDialog");
		 loaderThread = tr;
		 tr.start();
		 
	}
	
	/**
	 * tries to get list of image urls from server then fills the dialog
	 */
	@SuppressWarnings("static-access")
	public void doJob(boolean update){
		// The first connection doubles as a reachability check: any Throwable here closes the
		// dialog through a UI job and returns before any parsing.
		try {
			URL url = new URL(start_webURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			AddCustomizedIcon.trustAllHttpsCertificates(con);
			readStream(con.getInputStream());

		} catch (final Throwable e) {
				UIJob error = new UIJob("Error") {

					@Override
					public IStatus runInUIThread(IProgressMonitor arg0) {
						iconDialog.close();
						new ShowMessageBox(
								"Error",
								"Error getting icons from the server\n"+ e.getMessage(), 1);
						return null;
					}
				};
				UIJobManager.getInstance().schedule(error);
			return;
		}

		// A second fetch of the same page is parsed into an HTMLDocument so img tags can be walked
		// together with their attributes.
		try {
			URL url = new URL(start_webURL);
            URLConnection connection = url.openConnection();
            trustAllHttpsCertificates(connection);
            InputStream is = connection.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            
            BufferedReader br = new BufferedReader(isr);

            HTMLEditorKit htmlKit =  new HTMLEditorKit();
            HTMLDocument htmlDoc = (HTMLDocument) 
            htmlKit.createDefaultDocument();

            
            // Closing in finally releases the stream even when parsing throws.
            try { htmlKit.read(br, htmlDoc, 0); } finally { br.close(); }
            int count = 0;
            // progress bar
			     HTMLDocument.Iterator countIterator = htmlDoc.getIterator(HTML.Tag.IMG);
			     while (countIterator.isValid()) {
			        count++;
			        countIterator.next();
			     }
			     imgNum = count;
			     count = 0;
            // After setting the maximum, this job resets imgNum to zero, so the per-image jobs
            // below count up from 0 in the same field.
            UIJob uiJobImgNum = new UIJob("progressBar initialization") {
				@Override
				public IStatus runInUIThread(IProgressMonitor arg0) {
					if (iconDialog.progressBar.isDisposed())
						return null;
					iconDialog.progressBar.setMinimum(0);
					iconDialog.progressBar.setMaximum(imgNum);
					imgNum=0;
					return null;
				}
			};
			UIJobManager.getInstance().schedule(uiJobImgNum);
				
			            
           
		     // The second pass downloads each tag's src; tags without src are skipped but still
		     // advance the iterator.
		     HTMLDocument.Iterator imgIterator = htmlDoc.getIterator(HTML.Tag.IMG);
		     while (imgIterator.isValid()) {
		        AttributeSet attributes = imgIterator.getAttributes();
		        String imgSrc = (String)attributes.getAttribute(HTML.Attribute.SRC);
		     
		        if (imgSrc != null) {      
		        	try {
		        		downloadImage(home_folder, imgSrc);
		        		//icon dialog
		        		UIJob uiJob = new UIJob("DUpdateIcons") {
							@Override
							public IStatus runInUIThread(IProgressMonitor arg0) {
								if (iconDialog.progressBar.isDisposed())
									return null;
								// Post-increment, so the first finished image shows 0 and the
								// second shows 1; the ready job below moves the bar to its
								// maximum.
								iconDialog.progressBar.setSelection(imgNum++);
								// Handing the same list in again makes the viewer re-read it and
								// show rows added since the previous job.
								tableViewer.setInput(serviceTreeIconList);
								tableViewer.getTable().setEnabled(true);
								iconDialog.refresh();
								return null;
							}
						};
						UIJobManager.getInstance().schedule(uiJob);
		        		
		        	} catch(Throwable e) {
		        		//when the image can't be loaded not to show.
		        	}
		        }
		        imgIterator.next();
		     }
		     
		     // Scheduled after the loop; when called from a refresh, the table is refreshed once
		     // more so the last downloaded rows appear.
		     UIJob readyJob = new UIJob("List is Ready") {
				@Override
				public IStatus runInUIThread(IProgressMonitor arg0) {
					if (iconDialog.progressBar.isDisposed())
						return null;
					if(update)
						tableViewer.refresh();
					iconDialog.progressBar.setSelection(iconDialog.progressBar.getMaximum());
					iconDialog.statusLbl.setText("Ready");
					return null;
				}
			};
			UIJobManager.getInstance().schedule(readyJob);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			showLoadError(e1);
		} catch (IOException | GeneralSecurityException e1) {
			e1.printStackTrace();
			showLoadError(e1);
		} catch (BadLocationException e1) {
			e1.printStackTrace();
			showLoadError(e1);
		}
	}

	/**
	 * The close and the message box are wrapped in a UI job because doJob calls this from the
	 * loader thread.
	 */
	private void showLoadError(final Exception e) {
		UIJob error = new UIJob("Error") {
			@Override
			public IStatus runInUIThread(IProgressMonitor arg0) {
				iconDialog.close();
				new ShowMessageBox("Error", "Error getting icons from the server\n" + e.getMessage(), 1);
				return null;
			}
		};
		UIJobManager.getInstance().schedule(error);
	}
	
	
/**
 * Method to download image from web
 */

public Image downloadImage(String url, String imgSrc) throws IOException{
	Image img = null;
		try {
			if(imgSrc != null) {
				if(!imgSrc.startsWith("http")) {
					url += imgSrc;
				} else {
					url = imgSrc;
				}
			}
			URL imageUrl = new URL(url);
			URLConnection imageCon = imageUrl.openConnection();
			trustAllHttpsCertificates(imageCon);
			try (InputStream in = imageCon.getInputStream()) {
				img = ImageDescriptor.createFromImageData(new ImageData(in)).createImage();
			}
			
			// A 12x12 image keeps its size, while 32x16 and even 16x16 go through resize because
			// one side is above 15.
			if(img.getImageData().height > 15 || img.getImageData().width > 15){
				img=resize(img, 16, 16);
			}
			if(serviceTreeIconList!= null ){
				ServiceTreeIcon serviceTreeIcon=new ServiceTreeIcon(url,img);
				serviceTreeIconList.add(serviceTreeIcon);
			}
			
		} catch (Throwable e) {}
		return img;
	
  }
/**
 * used in resizing the image
 * @param image
 * @param width
 * @param height
 * @return
 */
private Image resize(Image image, int width, int height) {
    // Draws the whole source, stretched to the given size with antialiasing and high
    // interpolation, onto a new image, so aspect ratio is not kept (32x16 becomes 16x16). The
    // source is disposed, so callers must use only the returned image.
    Image scaled = new Image(Display.getDefault(), width, height);
    GC gc = new GC(scaled);
    gc.setAntialias(SWT.ON);
    gc.setInterpolation(SWT.HIGH);
    gc.drawImage(image, 0, 0, 
    image.getBounds().width, image.getBounds().height, 0, 0, width, height);
    gc.dispose();
    image.dispose(); // don't forget about me!
    return scaled;
}

/**
 * Frees each image in the list except keep and any already disposed; the list itself is left
 * unchanged, so callers clear it separately.
 */
private void disposeIcons(List<ServiceTreeIcon> icons, Image keep) {
    for (ServiceTreeIcon sti : icons) {
        Image img = sti.getImg();
        if (img != null && img != keep && !img.isDisposed())
            img.dispose();
    }
}
	
	/**
	 * Lets this one connection accept the server's certificate and host name; the JVM's
	 * defaults for other connections stay as they are.
	 */
	private static void trustAllHttpsCertificates(URLConnection con) throws GeneralSecurityException {
		  // Plain HTTP connections are returned untouched; only HTTPS connections get the socket
		  // factory and verifier below.
		  if (!(con instanceof javax.net.ssl.HttpsURLConnection))
		   return;
		  System.setProperty("java.protocol.handler.pkgs", "com.sun.net.ssl.internal.www.protocol");
		  Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
		  final javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[1];
		   
		  // Trust manager whose check methods return without throwing, so any certificate chain
		  // passes.
		  javax.net.ssl.TrustManager tm = new javax.net.ssl.X509TrustManager() {
		  public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		   return null;
		  }
		  public boolean isServerTrusted(java.security.cert.X509Certificate[] certs) {
		   return true;
		  }
		  public boolean isClientTrusted(java.security.cert.X509Certificate[] certs) {
		   return true;
		  }
		  public void checkServerTrusted(
		      java.security.cert.X509Certificate[] certs, String authType)
		    throws java.security.cert.CertificateException {
		   return;
		  }
		  public void checkClientTrusted(
		      java.security.cert.X509Certificate[] certs, String authType)
		    throws java.security.cert.CertificateException {
		   return;
		  }
		 };
		   
		   
		  trustAllCerts[0] = tm; 
		  // A new SSL context is built on every call, with no key managers, and set on this
		  // connection only through its socket factory.
		  javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("SSL");
		  sc.init(new javax.net.ssl.X509KeyManager[0], trustAllCerts, new java.security.SecureRandom());
		  ((javax.net.ssl.HttpsURLConnection) con).setSSLSocketFactory(sc.getSocketFactory());
		   
		  // Verifier that returns true for any host name.
		  javax.net.ssl.HostnameVerifier hv =
		  new javax.net.ssl.HostnameVerifier () {
		   public boolean verify(String hostname,
		       javax.net.ssl.SSLSession session) { return true; }
		   public boolean verify(String urlHostname,
		       String certHostname) { return true; }
		  };
		   
		  ((javax.net.ssl.HttpsURLConnection) con).setHostnameVerifier(hv);

		   
		 }

	/**
	 * JFace dialog holding the icon table, buttons and progress bar; as an inner class it shares
	 * tableViewer, the icon list and chosenImg with the enclosing action.
	 */
	public class IconDialog extends Dialog{

		
		private Button OKbtn;
		private Button cancelBtn;
		private Button updateBtn;
		private Composite m_iconDialogComp;
		/**
		 * Private, but the enclosing class's UI jobs read these two fields, which Java allows for
		 * an inner class.
		 */
		private ProgressBar progressBar;
		private org.eclipse.swt.widgets.Label statusLbl; 
		private int counter=0;

		
		protected IconDialog(Shell parentShell) {
			super(parentShell);
			setShellStyle( SWT.RESIZE | SWT.BORDER | SWT.CLOSE | SWT.MIN | SWT.MAX |SWT.TITLE);
			// A non-blocking open lets run() go on to start the loader thread as soon as the shell
			// appears.
			this.setBlockOnOpen(false);
			this.m_iconDialogComp = parentShell;
		}
		
		public void refresh(){
			progressBar.update();
			tableViewer.refresh();
		}
		
		/**
		 * Returning null keeps Dialog's standard button bar empty; createBtns builds Refresh, OK
		 * and Cancel inside the dialog area instead.
		 */
		protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
			return null;
			
		}		
		
		
		@Override 
		protected Control createDialogArea(Composite parent){
			
			// The table allows multiple selection, but OK and double-click use only the first
			// selected row.
			final Table iconTable=new Table(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
			iconTable.setHeaderVisible(true);
		    iconTable.setLayout(new GridLayout());
		    iconTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		    
		    tableViewer= new TableViewer(iconTable);
		    // Closing the dialog by any path frees every loaded image except the chosen one and
		    // empties the list, so the next dialog starts without stale entries.
		    iconTable.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					disposeIcons(serviceTreeIconList, chosenImg);
					serviceTreeIconList.clear();
				}
			});
		    
		   
		    // column 1 : No.
		    final TableViewerColumn col1 = new TableViewerColumn(tableViewer, SWT.LEFT);
		    col1.getColumn().setText("No.");
		    col1.getColumn().setWidth(60);
		    col1.setLabelProvider(new CellLabelProvider(){

				@Override
				public void update(ViewerCell cell) {
					// The row number is the item's position plus one, so it follows the table's
					// current order.
					int i=iconTable.indexOf((TableItem) cell.getItem())+1;
					cell.setText(""+i);
				}
		    });
		    
		    // column 2 : URL
		    TableViewerColumn col2 = new TableViewerColumn(tableViewer, SWT.LEFT);
		    col2.getColumn().setText("URL");
		    col2.getColumn().setWidth(400);
		    // Each row shows the full image URL as text, with the downloaded image as its icon.
		    col2.setLabelProvider(new ColumnLabelProvider() {
		    	@Override
		        public String getText(Object element) {
		             ServiceTreeIcon sti=(ServiceTreeIcon)element;
		             return sti.getURL();
		        }
		        @Override
				public Image getImage(Object element) {
		        	ServiceTreeIcon sti=(ServiceTreeIcon)element;
		             return  sti.getImg();
				}
		    });
		    
		    // Any selection enables OK, which starts disabled; OKbtn is created in createBtns,
		    // which runs before a selection can happen.
		    tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					OKbtn.setEnabled(true);
				}

			});
		    tableViewer.addDoubleClickListener(new IDoubleClickListener() {

				@Override
				public void doubleClick(DoubleClickEvent arg0) {
					 TableItem[] table = tableViewer.getTable().getSelection();
					 if (table.length >0){
						 ServiceTreeIcon sti=(ServiceTreeIcon)table[0].getData();
						 // Remembered so that disposal on refresh or close leaves this image alive
						 // for the graph node.
						 chosenImg = sti.getImg();
						 m_graphNode.setImage(sti.getImg());
			             m_node.setImgURL(sti.getURL());
						 okPressed();
					 }
				}
		    });
			// ArrayContentProvider turns the list into rows; the loader's UI jobs later pass the
			// same list object in again.
			tableViewer.setContentProvider(new ArrayContentProvider());
			tableViewer.setInput(serviceTreeIconList);		     	
			
			
			createBtns(parent);
			
			Composite container=createProgressBarAndLbl(parent);
			// F5 on the table triggers the same reload as the Refresh button.
			iconTable.addKeyListener(new KeyListener() {
				@Override
				public void keyReleased(KeyEvent e) {
					if(e.keyCode==SWT.F5){
						updateIconList();
					}
				}
				@Override
				public void keyPressed(KeyEvent e) {}
			});
			return container;
		}
		
		private void createBtns(Composite parent){
			Composite container = new Composite(parent, SWT.BORDER);
		    final GridData containerGridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		    container.setLayoutData(containerGridData);
		    // Three columns: Refresh on the left, an empty label that grabs the spare width, and
		    // the OK/Cancel group pushed to the right edge.
		    container.setLayout(new GridLayout(3, false));
		    
		    updateBtn = new Button(container, SWT.PUSH);
		    updateBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		    updateBtn.setText("Refresh");
		    updateBtn.setToolTipText("F5");
		    updateBtn.setImage(BMUI.IMAGE_BROWSER_REFRESH);
		    
		    updateBtn.addSelectionListener(new SelectionListener() {			
				@Override
				public void widgetSelected(SelectionEvent e) {
					updateIconList();
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
		    
		    final org.eclipse.swt.widgets.Label lbl= new org.eclipse.swt.widgets.Label(container, SWT.NONE);
		    lbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false));
		    
		    final Composite okCancelComp= new Composite(container, SWT.NONE);
		    final GridData okcancelCompGridData = new GridData(SWT.RIGHT,SWT.CENTER, false, false);
		    okCancelComp.setLayoutData(okcancelCompGridData);
		    GridLayout gl=new GridLayout(2, true);
		    gl.marginHeight=0;
		    gl.marginWidth=0;
		    gl.verticalSpacing=0;
		    okCancelComp.setLayout(gl);
			OKbtn = new Button(okCancelComp, SWT.PUSH);
			OKbtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
			OKbtn.setText("OK");
			// Stays disabled until the table reports a selection.
			OKbtn.setEnabled(false);
			OKbtn.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				@Override
				public void widgetSelected(SelectionEvent e) {
					TableItem[] table = tableViewer.getTable().getSelection();
					 if (table.length > 0){
						 ServiceTreeIcon sti=(ServiceTreeIcon) table[0].getData();
						 chosenImg = sti.getImg();
						 m_graphNode.setImage(sti.getImg());
			             m_node.setImgURL(sti.getURL());
						 okPressed();
					 }
				}
			});
			
			cancelBtn = new Button(okCancelComp, SWT.PUSH);
			cancelBtn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));	
			cancelBtn.setText("Cancel");
			cancelBtn.addSelectionListener(new SelectionAdapter(){

				@Override
				public void widgetSelected(SelectionEvent e) {
					cancelPressed(); // close current dialog box
				}
			});
		}
		
		private Composite createProgressBarAndLbl(Composite parent){
			
			Composite container = new Composite(parent, SWT.NULL);
		    final GridData containerGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		    container.setLayoutData(containerGridData);
		    final GridLayout gl=new GridLayout(1, false);
		    gl.marginHeight=0;
		    gl.verticalSpacing=0;
		    container.setLayout(gl);
		    
		    statusLbl = new org.eclipse.swt.widgets.Label(container, SWT.NONE);
		    statusLbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		    statusLbl.setText("Please wait while the table is loading...");
		    statusLbl.addDisposeListener(new DisposeListener() {
				
				@Override
				public void widgetDisposed(DisposeEvent arg0) {
				}
			});
		    progressBar = new ProgressBar(container, SWT.SMOOTH);
		    progressBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		    // The grid layout sets the bar's bounds when it lays out the container, so these fixed
		    // values hold only until then.
		    progressBar.setBounds(170, 450, 380, 10);
		    progressBar.setVisible(true);
			return container;
		}
		
		@Override
		protected void configureShell(Shell newShell) {
	        super.configureShell(newShell);
	        newShell.setText("Select icon"); 
	    }
		protected Point getInitialSize() {
			// Opens at 400x400 pixels; the table scrolls sideways because its two columns together
			// are wider than that.
			return new Point(400,400);
		}
		
		 protected boolean isResizable() {  
		        return true;  
		    }
		 
		 /**
		  * Returns at once if the widgets are gone or a loader thread is still alive, so at most
		  * one loader fills the list. Otherwise it empties the table, disposes the old images
		  * except the chosen one, and runs doJob(true) on a new thread.
		  */
		 private void updateIconList(){
				if(statusLbl.isDisposed() || progressBar.isDisposed() || tableViewer==null ||serviceTreeIconList==null) 
					return;
				if (loaderThread != null && loaderThread.isAlive())
					return;
				statusLbl.setText("Updating the list...");
				progressBar.setSelection(0);
				tableViewer.getTable().setEnabled(false);

				// The list is copied before clearing, so the old images can still be reached and
				// disposed once the viewer no longer shows them.
				tableViewer.remove(serviceTreeIconList);
				List<ServiceTreeIcon> oldIcons = new ArrayList<ServiceTreeIcon>(serviceTreeIconList);
				serviceTreeIconList.clear();
				tableViewer.refresh();
				// Disposal comes after the refresh, so the table no longer references these images
				// when they are freed.
				disposeIcons(oldIcons, chosenImg);
				Thread updateThread=new Thread(new Runnable() {

					@Override
					public void run() {
						doJob(true);	
					}
				},"updateIconList");
				// Stored before start, so a second refresh right away sees a live thread and
				// returns.
				loaderThread = updateThread;
				updateThread.start();
				
			}
	}
}
