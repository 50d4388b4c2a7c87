/*
 * Hosts an embedded browser on the local status page, with home, refresh, back and forward buttons
 * above it. createPartControl first checks the user's rights for VIEW_ID. Below UserRight.GUEST it
 * shows a notice and schedules the view to close. Otherwise it builds the toolbar and the browser.
 * The location listener keeps a static history (urls plus index); the back and forward handlers
 * move through it, and refreshBF mirrors it in the buttons. Every request carries the Basic
 * authorization header from getBasicAuthHeader, and a redirect to the login page is answered by
 * posting the stored credentials to j_security_check.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.UIJob;
import com.britevio.shared.Cryptor;
import com.britevio.shared.UserRight;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTError;
import org.eclipse.swt.browser.AuthenticationEvent;
import org.eclipse.swt.browser.AuthenticationListener;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.part.ViewPart;

public class PerfView extends ViewPart
{
    /**
     * Built in createPartControl from BMUI's protocol, host and port plus the /status/ path; null
     * until the first view is created.
     */
    public static String     HOME    = null;

    public final static int  VIEW_ID = 1003;
    public final static String  ID      = "com.britevio.boom.gui.views.perfview";

    /**
     * The browser and the history are static, so every PerfView instance shares them, and each
     * createPartControl call resets urls, titles and index; index is the position in urls of the
     * entry currently shown.
     */
    static Browser           m_br;
    static List<String>      urls    = new ArrayList<String>();
    static List<String>      titles  = new ArrayList<String>();
    static int               index   = 0;

    private ToolItem         back;
    private ToolItem         forward;
    
    /**
     * Each constructor call records its instance here, so getInstance returns the most recently
     * constructed view, or null before any.
     */
    private static PerfView m_instance = null;

    public PerfView()
    {
        m_instance = this;
    }
    
  public static PerfView getInstance()
  {
    return m_instance;
  }
    

    @Override
    public void createPartControl(Composite parent)
    {
	HOME = BMUI.HTTP_PROTOCOL + "://" + BMUI.localhost + ":" + BMUI.HTTP_PORT + "/status/";
	urls.clear();
	titles.clear();
	urls.add(HOME);
	index = 0;
	titles.add("Home");
	// Below guest rights the view gets only a notice and a Close button. It is also hidden by a
	// UIJob scheduled on the repository's job manager, and the method returns before any browser
	// exists.
	if (Repository.getInstance().getRights(VIEW_ID) < UserRight.GUEST)
	{
	  parent.setLayout(new GridLayout(2, false));
	  Label m_label = new Label(parent, SWT.NONE);
	  m_label.setText(" Insufficient rights.");
	  m_label.setForeground(BMUI.color_critical);
	  Button m_BTN = new Button(parent, SWT.PUSH);
	  m_BTN.setText("Close");
	  m_BTN.addSelectionListener(new SelectionListener()
	  {
	    @Override
      public void widgetDefaultSelected(SelectionEvent e) {}

      @Override
      public void widgetSelected(SelectionEvent e)
      {
        PerfView.this.getSite().getPage().hideView(PerfView.this.getSite().getPage().findView(PerfView.ID));
      }
	  });
	  UIJob job = new UIJob("Close View" + ID)
	  {
	    @Override
	    public IStatus runInUIThread(IProgressMonitor monitor)
	    {
	      PerfView.this.getSite().getPage().hideView(PerfView.this.getSite().getPage().findView(PerfView.ID));
	      return Status.OK_STATUS;
	    }
	  };
	  Repository.getUIJobManager().schedule(job);
	  return;
	}
	try
	{
	    GridData data = new GridData(GridData.FILL_HORIZONTAL);
	    parent.setLayoutData(data);
	    parent.setLayout(new GridLayout(1, false));
	    ToolBar bar = new ToolBar(parent, SWT.NONE);
	    bar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL | GridData.HORIZONTAL_ALIGN_END));
	    ToolItem toolItem = new ToolItem(bar, SWT.PUSH);
	    toolItem.setText("home");
	    toolItem.setEnabled(true);
	    ToolItem refresh = new ToolItem(bar, SWT.PUSH);
	    refresh.setText("refresh");
	    refresh.setEnabled(true);

	    this.back = new ToolItem(bar, SWT.PUSH);
	    this.back.setText("back");
	    this.back.setEnabled(false);
	    this.forward = new ToolItem(bar, SWT.PUSH);
	    this.forward.setText("forward");
	    this.forward.setEnabled(false);

	    // Back and forward let the browser move first and then shift index by one, so the changing
	    // listener finds the new location already at index and does not record it again.
	    back.addListener(SWT.Selection, new Listener()
	    {
		@Override
		public void handleEvent(Event event)
		{
		    m_br.back();
		    index--;
		    refreshBF();
		}
	    });
	    forward.addListener(SWT.Selection, new Listener()
	    {
		@Override
		public void handleEvent(Event event)
		{
		    m_br.forward();
		    index++;
		    refreshBF();
		}
	    });
	    // Home appends HOME at the end and points index at it before loading, so changing treats
	    // it as the current entry; entries after the old index stay in the list.
	    toolItem.addListener(SWT.Selection, new Listener()
	    {
		@Override
		public void handleEvent(Event event)
		{
		    urls.add(HOME);
		    index = urls.size() - 1;
		    m_br.setUrl(urls.get(index), null, new String[]{PerfView.getBasicAuthHeader()});
		}
	    });
	    refresh.addListener(SWT.Selection, new Listener()
	    {
		@Override
		public void handleEvent(Event event)
		{
		    m_br.refresh();
		}
	    });

	    // The browser is tried with the default engine first and with SWT.MOZILLA only if that
	    // throws. If both fail, the toolbar is replaced by an error message that shows HOME for an
	    // external browser, and the second error is rethrown; the outer catch swallows it when it
	    // is an SWTError.
	    try
	    {
		m_br = new Browser(parent, 64);
	    } catch (Error miss)
	    {
		try
		{
		    m_br = new Browser(parent, SWT.MOZILLA | 64);
		} catch (Error miss2)
		{
		    bar.dispose();
		    parent.setLayout(new GridLayout(2, false));
		    Label m_label = new Label(parent, SWT.NONE);
		    m_label.setImage(BMUI.IMAGE_CANCEL_ROUND);
		    m_label = new Label(parent, SWT.NONE);
		    m_label.setText("Browser initialization failed.");
		    m_label.setForeground(BMUI.color_critical);
		    m_label = new Label(parent, SWT.NONE);
		    Text t = new Text(parent, SWT.NONE);
        t.setText("Please use external browser: " + HOME);
		    t.setEditable(false);
		    throw miss2;
		}
	    }

	    m_br.setLayoutData(new GridData(GridData.FILL_BOTH));
	    // Answers server authentication challenges with Repository.m_user and the value
	    // Cryptor.decrypt returns for Repository.m_pass.
	    m_br.addAuthenticationListener(new AuthenticationListener()
	    {
		@Override
		public void authenticate(AuthenticationEvent event)
		{
		    event.user = Repository.m_user;
		    event.password = Cryptor.decrypt(Repository.m_pass);
		}
	    });

	    m_br.setUrl(urls.get(index), null, new String[]{PerfView.getBasicAuthHeader()});
	    
	    // changing drops the entries after index, appends each new location, moves index onto it
	    // and updates the back and forward buttons. The location already at index (back, forward,
	    // home) is not added again.
	    m_br.addLocationListener(new LocationListener()
	    {
		@Override
		public void changing(LocationEvent event)
		{
		    if (index < urls.size() && urls.get(index).equals(event.location)) return;
		    // Example: urls [HOME, A, B] with index 0 after going back twice, then opening C,
		    // drops A and B and gives [HOME, C] with index 1, so back is enabled and forward is
		    // not.
		    PerfView.urls.subList(index + 1, urls.size()).clear();
		    urls.add(event.location);
		    index++;
		    refreshBF();
		}

		@Override
		public void changed(LocationEvent event)
		{
		    String loc     = event.location;
		    // redirected to the login page: log in automatically with the stored credentials
		    if (loc.contains("/login.html;jsessionid="))
		    {
		      // For a location ending in ";jsessionid=XYZ", the part after the last ';' becomes
		      // the query of j_security_check, and the form-encoded user and password are posted
		      // there. If encoding throws, postData stays null and HOME is loaded with only the
		      // header.
		      int    idx     = loc.lastIndexOf(';');
		      String session = loc.substring(idx + 1);
		      String url     = PerfView.HOME;
		      String postData = null;
		      try
			{
			  postData = "j_username=" + URLEncoder.encode(Repository.m_user, "UTF-8")  +"&" +
			      "j_password=" + URLEncoder.encode(Cryptor.decrypt(Repository.m_pass), "UTF-8");
			  url = BMUI.HTTP_PROTOCOL + "://"  + BMUI.localhost + ":" + BMUI.HTTP_PORT + "/j_security_check?" +
			      session;
			}
		  catch (UnsupportedEncodingException e){} //swallow
	      if (postData != null)
	      {
	        m_br.setUrl(url, postData, new String[]{PerfView.getBasicAuthHeader(), "Content-Type: application/x-www-form-urlencoded"});
	      }
	      else
	      {
	        m_br.setUrl(url, null, new String[]{PerfView.getBasicAuthHeader()});
	      }
		    }else if (loc.endsWith("/login.html"))
		    {
		      // A login page without a session id removes the last history entry, steps index back
		      // one and reloads that removed URL with the authorization header.
		      String previousURL = urls.remove(urls.size() - 1);
		      index--;
		      event.doit = false;
            m_br.setUrl(previousURL, null, new String[]{PerfView.getBasicAuthHeader()});
		    }
		    else
		    {
			loc.toCharArray();
		    }
		}
	    });
	    this.setTitleImage(BMUI.IMAGE_CHART);

	} catch (SWTError err)
	{
	}
    }

    /**
     * Returns "Authorization: Basic " plus the Base64 of user:password in the platform default
     * charset; user admin with password secret gives "Authorization: Basic YWRtaW46c2VjcmV0".
     */
    public static String getBasicAuthHeader()
    {
      String user = Repository.m_user + ":" + Cryptor.decrypt(Repository.m_pass);
      return "Authorization: Basic " + Base64.encode(user.getBytes());
    }
    
    @Override
    public void setFocus()
    {
    }

    /**
     * Back is enabled when an entry exists before index, and forward when one exists after it;
     * with three entries, index 1 enables both and index 2 only back.
     */
    private void refreshBF()
    {
	if (index > 0)
	{
	    this.back.setEnabled(true);
	} else
	{
	    this.back.setEnabled(false);
	}

	if (index < urls.size() - 1)
	{
	    this.forward.setEnabled(true);
	} else
	{
	    this.forward.setEnabled(false);
	}
    }
    
    /**
     * Replaces the page with the given HTML in the shared browser, which exists only after
     * createPartControl has created it.
     */
    public void setHTML(String html)
    {
      m_br.setText(html);
    }
    
}
