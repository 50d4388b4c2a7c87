/*
 * Tree-node object for a check on a step. Depending on its type, it fetches each image or link URL
 * of the step over the network and stores a CheckResult on each one. doCheck picks the step's
 * image or link table and passes it to checkURLs. checkURLs resets and then accumulates the totals
 * sizeMB and timeSec, which the caller reads afterwards. The tables are keyed by Link or Image
 * objects.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.ITreeObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class Check implements ITreeObject {
	
	String m_name = null;
	String m_type = null;
	
	/**
	 * NOT_CHECKED is the text CheckResult.toString returns for a result that was never timed. The
	 * other constants are check types.
	 */
	public static final String NOT_CHECKED = "not checked";
	public static final String CHECK_IMAGES = "CHECK_IMAGES";
	public static final String CHECK_TEXT = "CHECK_TEXT";
	public static final String CHECK_LINKS = "CHECK_LINKS";
	
	/**
	 * These hold the totals from the latest checkURLs run, stored as bytes and milliseconds until
	 * the end of the run converts them. They are package-visible so CheckPageElementAction can
	 * show them.
	 */
	double sizeMB = 0.0;
	long timeSec = 0;
	
	public Check(String name, String type) {
		this.m_name = name;
		this.m_type = type;
	}
	
	
	public String getComparableName() {
		return m_name;
	}
	public String getName() {
		return m_name;
	}
	public Object getObject() {
		return this;
	}
	public String getType() {
		return m_type;
	}
	public void setName(String name) {
		m_name = name;
	}
	public void setObject(Object obj) {}
	public void setType(String type) {
		m_type = type;
	}
	
	
	/**
	 * Checks the images or links of the given step
	 * 
	 * @param step
	 * @return always true
	 */
	public boolean doCheck(Step step) {
		boolean isOK = true;
		
		// Only CHECK_IMAGES and CHECK_LINKS do any work; any other type, CHECK_TEXT included,
		// leaves the step untouched.
		if (CHECK_IMAGES.equals(this.m_type)) {
			Hashtable images =  step.getImages();
			checkURLs(images, step.getMainUrl());
		} else if (CHECK_LINKS.equals(m_type)) {
			Hashtable links =  step.getLinks();
			checkURLs(links, step.getMainUrl());
		}
		return isOK;
	}
	
	private void checkURLs(Map links, String mainURL) {
		
		// The totals are reset on every call, so they describe only the latest run.
		sizeMB = 0.0;
		timeSec = 0;
		
		Iterator it = links.keySet().iterator();
		URL url = null;
		while (it.hasNext()) {
			Link link = null;
			Image image = null;
			String urlStr = null;
			Object o = it.next();
			if (o instanceof Link) {
				link = (Link)o;
				urlStr = link.getUrl().trim();
			} else if (o instanceof Image) {
				image = (Image)o;
				urlStr = image.getUrl().trim();
			}
			CheckResult cr = new CheckResult();
			try {
				String resolvedUrlStr = urlStr;
				// Any URL not starting with "http" is resolved against mainURL as a relative
				// reference.
				if (urlStr.startsWith("http")==false)
					resolvedUrlStr = new URL(new URL(mainURL), urlStr).toString();
				String HTTPRESPONSE = null;
				url = new URL(resolvedUrlStr);
				
				URLConnection conn = null;
				InputStream inputStream = null;
				try {
					conn = url.openConnection();
					DualBrowser.trustAllHttpsCertificates(conn);
					// Timing starts just before connect, so it covers the connection, the headers
					// and the body read.
					long time = System.currentTimeMillis();
					conn.connect();
					Map headers = conn.getHeaderFields();
					// The null header key holds the HTTP status line. Concatenating it turns a
					// missing line into the text "null".
					HTTPRESPONSE = ""+headers.get(null);
					// read until end of input stream however up to about 2 MB
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					inputStream = conn.getInputStream();
					byte[] arr = new byte[16000];
					int len = -1;
					// The size test runs after each read, so buffering stops once 2,000,000 bytes
					// are reached. At most one 16,000-byte chunk goes past that limit, and size
					// counts only the buffered bytes.
					while ((len=inputStream.read(arr))!=-1 && bos.size()<2000000) 
						bos.write(arr, 0, len);
					bos.close();
					inputStream.close();
					cr.time = (int)(System.currentTimeMillis() - time);
					// Only this success path sets time to zero or more. On any failure time stays
					// -1, which keeps it out of timeSec.
					cr.monitorValue = 1;
					cr.httpStatus = HTTPRESPONSE;
					if (bos.size()>0)
						cr.size = bos.size();
				} catch (IOException e) {
					// An IOException, such as an HTTP error status raised by getInputStream,
					// records ERR002 together with whatever status line was already read.
					cr.httpStatus = HTTPRESPONSE;
					cr.error = "ERR002 " + e.getMessage();
				} finally {
					if (inputStream != null) {
						try { inputStream.close(); } catch (IOException ignored) {}
					}
					if (conn instanceof HttpURLConnection) {
						InputStream errorStream = ((HttpURLConnection)conn).getErrorStream();
						if (errorStream != null) {
							try { errorStream.close(); } catch (IOException ignored) {}
						}
					}
				}
			} catch (Throwable e) {
				// ERR001 covers failures outside the request itself, such as a malformed URL or a
				// missing URL string.
				cr.error = "ERR001 " + e.getMessage();
			}
			
			// A failed entry adds size 0 and no time.
			sizeMB += cr.size;
			if (cr.time >= 0)
				timeSec += cr.time;
			
			// The result is stored on the Link or Image key itself, and the table value for that
			// key is set to an empty string.
			if (o instanceof Link && link != null) {
				link.setResult(cr);

				links.put(link, "");
			}
			else if (o instanceof Image && image != null) {
				image.setResult(cr);
				links.put(image, "");
			}
		}
		
		// Example: three fetches of 524288 bytes taking 400, 700 and 1100 ms give sizeMB 1.5 and
		// timeSec 2, because integer division drops the remaining 200 ms.
		sizeMB = sizeMB / 1048576;
		timeSec = timeSec / 1000;
		
	}
	
	
	
	private String oid = null;
	public String getOID() {
		return oid;
	}
	public void setOID(String oid) {
		this.oid = oid;		
	}
	
}
