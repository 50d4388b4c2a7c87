/*
 * Starts the rich-client application: it logs start-up to the working directory, runs a login loop
 * until a Repository instance exists, and then switches the workspace location and the log
 * directory to the user's own directory before running the workbench. authenticate reads launcher
 * flags from the "eclipse.commands" system property into local values and static BMUI and
 * Repository fields, checks that the profile directory can be written, and repeats the login
 * dialog. The list of known host:port entries is kept in hostPort.cfg in the working directory;
 * loadHostPortList and saveHostPortList keep it with the most recently used entry first. stop
 * closes the workbench on its UI thread.
 */
package com.britevio.boom.gui;

import com.britevio.boom.authentication.LoginDialog3;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.GuiClient;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;
import com.britevio.shared.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;

/**
 * This class controls all aspects of the application's execution
 */
public class Application implements IApplication {

	// Defines the prefix for all boom client logs
	private static final String BOOM_CLIENT_LOG_PREFIX = "BoomClient_";

	/* (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#start(org.eclipse.equinox.app.IApplicationContext)
	 */
	public Object start(IApplicationContext context) {
		// Create the client's display directly, display its login dialog and when the user
		// is successfully authenticated, start the workbench
		Display display = PlatformUI.createDisplay();

		// Start-up logs go to the working directory with a "startup_" prefix until authenticate
		// moves them to the user directory; a default level-1 config is written only when no
		// config file exists yet.
		try {
			RTLogger.setDir( ".", BOOM_CLIENT_LOG_PREFIX + "startup_" );
			if(!RTLogger.getLogConfigFile().exists()) {
				RTLogger.setLevel(1);
				RTLogger.storeConfig(false);
			} else {
				RTLogger.reinit();
			}
			RTLogger.print( 1, "--- start ---" );

			// Authenticate user
			final boolean authenticated = authenticate(display);
			// Returning here still runs the finally block, so the splash is ended and the display
			// disposed.
			if (!authenticated) {
				RTLogger.print( 1, "exiting..." );
				return IApplication.EXIT_OK;
			}

			// Set the user's specific directory as application's home directory
			try {
				
				// The current instance location is released first because an Equinox Location
				// throws IllegalStateException when set while it already holds a value.
				Location instanceLocation = Platform.getInstanceLocation();
				instanceLocation.release();
				
				File dir = new File( Repository.getUserDirectory() );
				// getCanonicalPath can throw IOException, which is not caught here and goes to the
				// outer Throwable handler.
				URL url	= new URL("file", null, dir.getCanonicalPath());
				instanceLocation.set( url, false );
			} catch (final IllegalStateException e) {
				RTLogger.print( 1, "", e );
			} catch (final MalformedURLException e) {
				RTLogger.print( 1, "", e );
			}
			
			Repository.getInstance().fetchBrowserLabels();

            //Restore detach views
			IPreferenceStore defaultPreferenceStore = PlatformUI.getPreferenceStore();
            defaultPreferenceStore.setValue("ENABLE_DETACHED_VIEWS", true);

            new File( Repository.getUserDirectory() );

            RTLogger.print( 1, "starting workbench" );
			// Start workbench and restart when it exits with a restart or a relaunch command
			int rc = PlatformUI.createAndRunWorkbench(display, new ApplicationWorkbenchAdvisor());
			// Any of the three restart codes stops the GUI client before the platform is asked to
			// restart; every other code ends the application normally.
			if (rc == PlatformUI.RETURN_RESTART || rc == IApplication.EXIT_RELAUNCH.intValue() || rc == IApplication.EXIT_RESTART.intValue()) {
				GuiClient.getInstance().stopClient();
				return IApplication.EXIT_RESTART;
			}

			return IApplication.EXIT_OK;

		} catch( final Throwable e ) {
			// Exceptions from authenticate also end up here, such as a profile directory that is
			// missing or not writable, so the application exits with EXIT_OK rather than failing.
			e.printStackTrace();
			RTLogger.print( 1, "error", e );

			return IApplication.EXIT_OK;

		} finally {
			// Both clean-up steps have their own catch so that a failure ending the splash can't
			// stop the display from being disposed.
			try {
				Platform.endSplash();
			} catch( final Throwable e ) {
				// Just ignore
			}
			try {
				display.dispose();
			} catch( final Throwable e ) {
				// Just ignore
			}
		}
	}

    /**
     * This little utility will change older product IDs in the workbench configuration file to the new one.
     * @deprecated
     * @param mementoFile The workbench's configuration file
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     * @throws WorkbenchException
     */
    @Deprecated
    private void updateOldProductIDs(File mementoFile) throws FileNotFoundException, UnsupportedEncodingException, WorkbenchException {

    	// Reads the whole file as UTF-8 into memory and rewrites it only if at least one line held
    	// the old prefix; every line, including the last, is ended with System.lineSeparator().
    	final StringBuilder sb = new StringBuilder();
    	final FileInputStream input = new FileInputStream(mementoFile);
    	final BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
    	boolean isOldFormat = false;
		try {
			for (String line = null; (line = reader.readLine()) != null; ) {
				// Check for product IDs using old convention
				if (line.contains("com.britevio.boom")) {
					// The flag only records a match; the text is replaced on every line whether or
					// not it matched, so the buffer always holds the updated content.
					isOldFormat = true;
				}
				// For example, "com.britevio.boom.gui" becomes "com.britevio.gui".
				sb.append(line.replace("com.britevio.boom", "com.britevio")).append(System.lineSeparator());
			}
		} catch (final Throwable e) {
			// Just ignore
		}
		try {
			reader.close();
			input.close();
		} catch (final Throwable e) {
			// Just ignore
		}

		// If there are product IDs using old convention, update them to the most recent one
		if (isOldFormat) {
	    	// Opening the stream truncates the file, so the buffered text is the only copy of the
	    	// content from this point on.
	    	final FileOutputStream stream = new FileOutputStream(mementoFile);
			final OutputStreamWriter osw = new OutputStreamWriter(stream, "utf-8");
			try {
				osw.write(sb.toString());
			} catch (final Throwable e) {
				try {
					osw.close();
				} catch (final Throwable e1) {
					// Just ignore
				}
				return;
			}
			try {
				osw.close();
			} catch (final Throwable e) {
				// Just ignore
			}
		}
    }

    /**
     * This methods opens an authentication dialog and wait for the user to authenticate successfully
     * @param display Here, this is just necessary for displaying the authentication dialog and closing it when authentication has succeeded
     * @return <code>true</code> once the authentication succeeded
     */
    private boolean authenticate( final Display display ) {
		// error stays null on the first pass, so the first dialog opens without an error message.
		String error = null;
		boolean isFirst = true;
		String user = null;
		String password = null;
		String host = null;
		int port = BMUI.port;
		boolean isAutoLogin = false;
		LoginDialog3 loginDialog3 = null;

		// Launcher arguments arrive in one newline-separated string; each flag is compared
		// ignoring case and its value is the next element.
		String eclipseArgs=System.getProperty("eclipse.commands");

		String loglevel = "5";
		String logdir = null;
		String userProfileDirectory = "";
		boolean showTitle = false;

		if (eclipseArgs != null) {
			final String[] arr=eclipseArgs.split("\n");
			try {
				for(int i=0; i<arr.length; i++) {
					if (arr[i].equalsIgnoreCase("-BOOMGUI_LOGLEVEL") || arr[i].equalsIgnoreCase("-BOOM_LOGLEVEL")) {
						// If a value flag is the last element, arr[i+1] throws, the outer catch
						// logs it, and the flags after it are not parsed.
						loglevel = arr[i+1];
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_HOST")) {
						host = arr[i+1];
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_PORT")) {
						final String portStr = arr[i+1];
						try {
							// A port that is not numeric leaves the BMUI.port default in place.
							port = Integer.parseInt(portStr);
						}
						catch (final NumberFormatException ex) {
						}
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_USER")) {
						user = arr[i+1];
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_PASS")) {
						password = arr[i+1];
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_LOGDIR")) {
						logdir = arr[i+1];
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_PROFILE_DIR")) {
						// A trailing slash is added before environment variables are resolved,
						// e.g. " C:\prof " becomes "C:\prof/".
						userProfileDirectory = arr[i+1].trim();
						if(!userProfileDirectory.endsWith("/") && !userProfileDirectory.endsWith("\\") ) {
							userProfileDirectory += '/';
						}

						userProfileDirectory = FileUtils.resolveEnvVars( userProfileDirectory );
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_HSMA")) {
						try {
							BMUI.HOTSPOT_MAX_AVAILABILITY_HANDLES = Integer.parseInt(arr[i+1]);
						}
						catch (final Throwable e) {
							// do nothing
						}
					} 
					else if (arr[i].equalsIgnoreCase("-BOOM_HSMK")) {
						try {
							BMUI.HOTSPOT_MAX_KPI_HANDLES = Integer.parseInt(arr[i+1]);
						}
						catch (final Throwable e) {
							// do nothing
						}
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_LBAR")) {
						try {
							// Only the value "ON", in any case, turns the bar on; any other value
							// turns it off.
							BMUI.m_LoadIndiStatusBarShow = "ON".equalsIgnoreCase(arr[i+1]);
						}
						catch (final Throwable e) {
							// do nothing
						}
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_SOCKET_SLEEP")) {
						try {
							BMUI.m_delayGuiClient = Integer.parseInt(arr[i+1]);
						}
						catch (final Throwable e) {
							// do nothing
						}
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_MRT")) {
						try {
							BMUI.m_minRefreshTime = Integer.parseInt(arr[i+1]);
						}
						catch (final Throwable e) {
							// do nothing
						}
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_TITLE")) {
						// These three flags take no value, so the element after them is not
						// consumed and is checked as a flag in turn.
						showTitle = true;
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_IGNORE_CLOSED_INDICATIONS")) {
						BMUI.m_ignoreClosedIndications = true;
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_IGNORE_ALL_INDICATIONS")) {
						BMUI.m_ignoreAllIndications = true;
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_AUTOLOGIN")) {
						try {
							// Boolean.parseBoolean yields true only for "true" in any case, so any
							// other value turns auto-login off.
							isAutoLogin = Boolean.parseBoolean(arr[i+1]);
						}
						catch (final Throwable e) {
							// do nothing
						}
					}
					else if (arr[i].equalsIgnoreCase("-BOOM_TLS")) {
						try {
							BMUI.m_activateTls = Boolean.parseBoolean(arr[i+1]);
						}
						catch (final Throwable e) {
							// do nothing
						}
					}
				}
			}
			catch (final Throwable e) {
				RTLogger.print(1, "", e);
			}
		}

		// Check if the user profile directory exists
		if( userProfileDirectory.length() > 0 ) {
			final File profileDir = new File( userProfileDirectory );
			if( !profileDir.exists() ) {
				// Missing parent directories are created too; a failed mkdirs is only logged
				// because the check below throws anyway.
				final boolean ok = profileDir.mkdirs();
				if( !ok ) {
					RTLogger.print(1, "Creation of Profile directory failed:\n" + userProfileDirectory );
				}
			}
			
			if( !profileDir.exists() || !profileDir.isDirectory() ) {
				// Notify that the directory does not exist as a message dialog and throw an exception
				@SuppressWarnings("static-access")
				final ShowMessageBox msgDialog =
					new ShowMessageBox( "Error", "Profile directory not found:\n" + userProfileDirectory, SWT.ICON_ERROR );
				throw new RuntimeException( "Profile directory not found:\n" + userProfileDirectory );
			}
			
			// Check if the directory is writeable
			final File f = new File( profileDir, System.currentTimeMillis() + ".tmp" );
			try {
				boolean cc = f.createNewFile();
				if (!cc) {
					throw new RuntimeException("can't create temp file");
				}
			} catch (final Throwable e) {
				// Notify that the directory is write protected as a error dialog and throw an exception
				@SuppressWarnings("static-access")
				final ShowMessageBox errorDialog =
					new ShowMessageBox( "Error", "Profile directory write protected?\n" + userProfileDirectory, SWT.ICON_ERROR );
				throw new RuntimeException( "Profile directory write protected?\n" + userProfileDirectory );
			} finally {
				try {
					// The temp file is deleted whether or not creation or the check failed.
					f.delete();
				} catch( final Throwable e ) {
					// Just ignore
				}
			}
			
		} else {
			// Fall back to the current directory as profile directory
			userProfileDirectory = ".";
			final File profileDir = new File( userProfileDirectory );
			
			// Check if the directory is writeable
			final File f = new File( profileDir, System.currentTimeMillis() + ".tmp" );
			try {
				boolean cc = f.createNewFile();
				if (!cc) {
					throw new RuntimeException("can't create temp file");
				}
			} catch( final Throwable e ) {
				// Notify that the directory is write protected as a error dialog and throw an exception
				@SuppressWarnings("static-access")
				final ShowMessageBox errorDialog =
					new ShowMessageBox( "Error", "Profile directory write protected?\n" + userProfileDirectory, SWT.ICON_ERROR );
				throw new RuntimeException( "Profile directory write protected?\n" + userProfileDirectory );
			} finally {
				try {
					f.delete();
				} catch( final Throwable e ) {
					// Just ignore
				}
			}
		}

		List<String> hostPortList = loadHostPortList();
		// A host from the command line moves to the head of the list, e.g. host "srv" with port
		// 4000 removes any "srv:4000" entry and inserts it at index 0.
		if(host!=null && host.length()>0) {
			final StringBuffer sb=new StringBuffer();
			sb.append(host).append(":").append(port);

			if(hostPortList.contains(sb.toString())) {
				hostPortList.remove(sb.toString());
			}
			hostPortList.add(0, sb.toString());
		}
		
		// The dialog repeats until Repository.getInstance() is non-null; each pass after the first
		// shows Repository.m_error when it is set, else "Connection failed".
		while(Repository.getInstance()==null) {

			if (isFirst)
				isFirst = false;
			else {
				error = "Connection failed";

				if (Repository.m_error != null)
					error = Repository.m_error;
			}

			// A new dialog is built on each pass, seeded with the host, port, user and password of
			// the last attempt.
			loginDialog3 = new LoginDialog3(display, error, host, port, user, password, showTitle);
			
			if(isAutoLogin) {
				// Auto-login is used only on the first pass; clearing the flag means a failed
				// auto-login attempt falls back to the interactive dialog.
				isAutoLogin = false;
				Repository.m_user = user;
				Repository.m_pass = Cryptor.encrypt2(password);
				BMUI.localhost = host;
				BMUI.port = port;
			} else {
				loginDialog3.createContents(hostPortList);
				user = loginDialog3.getUsername();
				Repository.m_user = loginDialog3.getUsername();
				// A cancelled or empty dialog leaves null values, which become empty strings
				// before the password is encrypted.
				if (Repository.m_user == null)
					Repository.m_user = "";
				password=loginDialog3.getPassword();
				if (password == null)
					password = "";
				Repository.m_pass = Cryptor.encrypt2(password);
				String hostT = loginDialog3.getHost();
				// An empty host from the dialog keeps the previous BMUI.localhost, while the port
				// is always taken from the dialog.
				if(hostT!=null && hostT.length()>0) {
					BMUI.localhost=hostT;
					host = hostT;
				}
				BMUI.port=loginDialog3.getPort();
				port = BMUI.port;
			}

			Repository.setUserDirectory(userProfileDirectory, Repository.m_user, BMUI.localhost);
		}
		
		try {
			// If the loop never ran, loginDialog3 is null and the resulting exception is
			// swallowed, so the host list is neither saved nor the shell disposed.
			hostPortList=loginDialog3.getHostPortList();
	
			// String.valueOf turns a null BMUI.localhost into "null", so the entry is still built,
			// e.g. "srv" and 4000 give "srv:4000".
			String current_hostPort = new StringBuilder(String.valueOf(BMUI.localhost)).append(":").append(BMUI.port).toString();
			if(!hostPortList.contains(current_hostPort))
				hostPortList.add(current_hostPort);
			
			saveHostPortList(hostPortList, current_hostPort);
			loginDialog3.m_shell.dispose();
		} catch (final Throwable e) {
			// Just ignore
		}

		// -BOOM_LOGDIR takes precedence over the user directory set during login; the path is made
		// absolute before logs are switched to it.
		final String logFileDir = logdir!=null ? logdir : Repository.getUserDirectory();
		final String absLogFileDir = Paths.get( logFileDir ).toAbsolutePath().toString();
		RTLogger.setDir( absLogFileDir, BOOM_CLIENT_LOG_PREFIX );
		try{
			if( loglevel!=null ) {
				// A log level that isn't numeric is ignored and the current level stays.
				RTLogger.setLevel( Integer.parseInt( loglevel ) );
			}
		} catch( final Throwable e ) {
			// Just ignore
		}
		
		RTLogger.print( 1, "switching logs to user specific in directory: " + absLogFileDir );
		RTLogger.storeConfig( true );
		
		// Load the UI profile sent by the server
		UISettings.getInstance().load( Repository.m_UIProfileFromSever );
        
        return true;
	}

	public static List<String> loadHostPortList(){
		// Lines are read from hostPort.cfg in the working directory; blank lines and exact
		// duplicates are skipped, e.g. "a:1", "", "a:1", "b:2" gives [a:1, b:2].
		List<String> hostPortList=new LinkedList<String>();
		File hostPortProps=new File("hostPort.cfg");
		if (hostPortProps.exists()) {


			FileReader fr=null;
			BufferedReader br=null;
			try {
				if (hostPortProps.canRead()){
					fr=new FileReader(hostPortProps);
					br=new BufferedReader(fr);
					boolean eof=false;					
					while (!eof) {
						String line=br.readLine();
						if (line==null){
							eof=true;
						}
						else {
							if (line.trim().length()>0) {
								// The duplicate check uses the untrimmed line, so entries that
								// differ only by spaces are both kept.
								if(!hostPortList.contains(line)){
									hostPortList.add(line);
								}
							}
						}
					}
				}
				else {
					// An unreadable file yields an empty list, not the default entry.
					RTLogger.print(4,"cannot read file "+hostPortProps);
				}
			}
			catch (final Exception e) {
				System.err.println("Error: " + e.getMessage());
			}
			finally {
				try {
					// br or fr may still be null here if opening failed, which these catches
					// absorb.
					br.close();
				} catch (final Throwable e) {
					// Just ignore
				}
				try {
					fr.close();
				} catch (final Throwable e) {
					// Just ignore
				}
			}

		} else {
			try {
				// With no file yet, the list is seeded with the current BMUI.localhost:port and
				// written out right away.
				final String hostPortDefault = new StringBuilder(String.valueOf(BMUI.localhost)).append(":").append(BMUI.port).toString();
				hostPortList.add(hostPortDefault);
				hostPortProps.createNewFile();
				saveHostPortList(hostPortList, hostPortDefault);
			} catch (final IOException e) {
				RTLogger.print(4,"cannot create file "+hostPortProps.getName());
			}
		}
		return hostPortList;
	}
	
	public static void saveHostPortList(List<String> hostPortList, String current_hostPort){
		File hostPortProps=new File("hostPort.cfg");
		if(hostPortProps.exists()){
			try{
				// The file is deleted and recreated, so its content is replaced rather than
				// appended to.
				hostPortProps.delete();
			} catch(final Exception e){
				RTLogger.print(4,"cannot delete file "+hostPortProps.getName());
				return;
			}
		}
		try {
			hostPortProps.createNewFile();
		} catch (final IOException e) {
			RTLogger.print(4,"cannot create file "+hostPortProps.getName());
			return;
		}
		BufferedWriter out=null;
		try {
			out = new BufferedWriter(new FileWriter(hostPortProps));
			// The current entry is written first and skipped in the loop, e.g. list [a:1, b:2,
			// c:3] with current b:2 is saved as b:2, a:1, c:3.
			out.write(current_hostPort+"\n");
		
			String hostPort;
			Iterator<String> it=hostPortList.iterator();
			while(it.hasNext()){
				hostPort=it.next();
				if(!hostPort.equals(current_hostPort))
					out.write(hostPort+"\n");
			}
			out.close();
		}
		catch (final IOException e) {
			RTLogger.print(4,"cannot write file "+hostPortProps.getName(), e);
		}
		finally {
			try {
				// The writer may already be closed, or null if opening failed; both cases land in
				// the ignored catch.
				out.close();
			} catch (final Throwable e) {
				// Just ignore
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.equinox.app.IApplication#stop()
	 */
	public void stop() {
		// Closing is run through syncExec because workbench.close() must happen on the display's
		// UI thread; the dispose check avoids closing after the display has gone.
		final IWorkbench workbench = PlatformUI.getWorkbench();
		if (workbench == null)
			return;
		final Display display = workbench.getDisplay();
		display.syncExec(new Runnable() {
			public void run() {
				if (!display.isDisposed())
					workbench.close();
			}
		});
	}
}
