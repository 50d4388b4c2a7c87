/*
 * Opens a web page either in the workbench's browser view or in an external browser from the
 * Eclipse browser support. The no-argument constructor always uses the view with an empty URL. The
 * URL constructor follows the user's external-browser setting. Failures on either path are logged
 * and shown in an error message box rather than thrown.
 */
package com.britevio.boom.gui.views.actions;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.settings.UISettings;
import com.britevio.boom.gui.views.BrowserView;
import com.britevio.log.RTLogger;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

public class OpenBrowserAction extends Action {

/**
 * Open Browser component
 */
	
	public String m_url = null;
	/**
	 * Set only by the no-argument constructor; when true, the user setting is ignored and the view
	 * is always used.
	 */
	public boolean m_forceUseInternal = false;
	
	public OpenBrowserAction() {
		super();
		this.setText("Browser");
		this.setId("showbrowser");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_BROWSER);
		m_url = "";
		m_forceUseInternal = true;
	}

	public OpenBrowserAction(String url) {
		super();
		this.setText( "Open Link" );
		this.setId("openlink");
		this.setImageDescriptor(BMUI.IMAGE_DESCR_BROWSER);
		m_url = url;
	}

	public void run() {
		// Keeps a direct call on a disabled action from opening anything.
		if (!isEnabled()) {
			return;
		}

		if (m_forceUseInternal || !UISettings.getInstance().isExternalWebBrowser()) {
			this.runInternal();
		} else {
			this.runInExternalBrowser();
		}
	}
	
	/**
	 * Using internal BrowserView
	 */
	private void runInternal() {
		try {
			IWorkbenchPage activePage = Activator.getDefault().getWorkbench()
					.getActiveWorkbenchWindow().getActivePage();
			activePage
					.showView("com.britevio.boom.gui.views.browserview");
			// A given URL opens in a new tab. Without one a blank tab opens only when the view
			// has none; otherwise the view is just shown.
			if (BrowserView.m_folder.getItems().length == 0 || (m_url != null && m_url.length() > 0)) {
				BrowserView.openBrowser(m_url, -1);
			}
		} catch (Throwable e1) {
			RTLogger.print(3, "cannot open BrowserView: "
					+ e1.getMessage());
			new ShowMessageBox("Error",
					"Error opening BrowserView :\n" + e1.getMessage(), SWT.ICON_ERROR);
		}
	}
	
	/**
	 * Using external eclipse browser
	 */
	public void runInExternalBrowser() {
		// Public and, unlike run, does not check isEnabled. The browser is created with m_url as
		// both name and tooltip before the URL is parsed, so a malformed URL is reported only
		// after creation, through the MalformedURLException branch.
		IWorkbenchBrowserSupport browserSupport = PlatformUI.getWorkbench()
				.getBrowserSupport();
		IWebBrowser browser;
		try {
			// open in external browser
			browser = browserSupport.createBrowser(
					IWorkbenchBrowserSupport.AS_EXTERNAL, "browser01", m_url,
					m_url);
			browser.openURL(new URL(m_url));
		} catch (PartInitException e) {
			RTLogger.print(5,
					"Error opening URL in Message Dialog", e);
			new ShowMessageBox("Error",
					"Error opening Instruction URL.\nCan't open external browser:\n"
							+ e.getMessage(), SWT.ICON_ERROR);
		} catch (MalformedURLException e1) {
			RTLogger.print(5,
					"Wrong URL to " + m_url + " in Message Dialog", e1);
			new ShowMessageBox("Error",
					"Malformed Instruction URL:\n" + m_url, SWT.ICON_ERROR);
		} catch (Throwable e) {			
			RTLogger.print(5, "Error opening Instruction URL", e);
			new ShowMessageBox("Error",
					"Error opening Instruction URL:\n" + e.getMessage(), SWT.ICON_ERROR);
		}
	}

}
