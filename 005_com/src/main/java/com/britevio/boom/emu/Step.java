package com.britevio.boom.emu;

import com.britevio.shared.utils.ITreeObject;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One request of a web transaction: a page (STEP) or a form on a page (FORM) with its method and
 * parameters. Parsing the received page fills its links and images (for the checks) and returns
 * the forms of the page as new FORM steps.
 */
public class Step implements ITreeObject {

	public static final String STEP = "STEP";
	public static final String FORM = "FORM";

	private static final Pattern LINK = Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>");
	private static final Pattern IMG = Pattern.compile("(?is)<img\\b([^>]*)>");
	private static final Pattern FORM_TAG = Pattern.compile("(?is)<form\\b([^>]*)>(.*?)</form>");
	private static final Pattern INPUT = Pattern.compile("(?is)<input\\b([^>]*)>");
	private static final Pattern SELECT = Pattern.compile("(?is)<select\\b([^>]*)>(.*?)</select>");
	private static final Pattern OPTION = Pattern.compile("(?is)<option\\b([^>]*)>([^<]*)");
	private static final Pattern TEXTAREA = Pattern.compile("(?is)<textarea\\b([^>]*)>(.*?)</textarea>");
	private static final Pattern ATTRIBUTE = Pattern.compile("(?is)([a-z_:][-a-z0-9_:.]*)\\s*(?:=\\s*(\"[^\"]*\"|'[^']*'|[^\\s\"'>]+))?");

	/** Page URL, or "form" plus its number on the page (and its name) for a form. */
	String m_name = null;
	/** GET or POST */
	String m_method = "GET";
	/** The page as received, null before it was fetched. */
	String m_page = null;
	/** HTTP status of the last response, 0 before. */
	int m_httpResponse = 0;

	private String m_type = null;
	private URL m_url = null;
	private String m_cookies = null;
	private boolean m_manual = false;
	private boolean m_redirect = false;
	private Hashtable<Link, String> m_links = new Hashtable<Link, String>();
	private Hashtable<Image, String> m_images = new Hashtable<Image, String>();
	/** Form fields and their values; null when the step sends none. */
	private Hashtable<String, Collection<String>> m_parameters = null;
	/** The values to choose from, for select lists, check boxes and radio buttons. */
	private Hashtable<String, Collection<String>> m_parametersCollections = new Hashtable<String, Collection<String>>();
	private String oid = null;

	/**
	 * @param parentUrl the URL a relative url is resolved against, may be null
	 * @param url the URL of the page or the form action
	 * @param type STEP or FORM
	 * @throws IgnoreLink for URLs that can't be requested (empty, anchors, javascript:, mailto:, malformed)
	 */
	public Step(String parentUrl, String url, String type) throws IgnoreLink {
		m_type = type;
		m_url = resolve(parentUrl, url);
		m_name = m_url.toString();
	}

	private static URL resolve(String parentUrl, String url) throws IgnoreLink {
		if (url == null)
			throw new IgnoreLink("no URL");
		url = url.trim().replace("&amp;", "&");
		String lower = url.toLowerCase();
		if (url.length() == 0 || url.startsWith("#") || lower.startsWith("javascript:") || lower.startsWith("mailto:"))
			throw new IgnoreLink("not a page: " + url);
		try {
			return parentUrl == null ? new URL(url) : new URL(new URL(parentUrl), url);
		} catch (MalformedURLException e) {
			throw new IgnoreLink(e.getMessage());
		}
	}

	/**
	 * Takes the links and images of the received page and returns its forms as FORM steps.
	 */
	public List<Step> parse(String page) {
		m_page = page;
		m_links.clear();
		m_images.clear();
		String base = getURLString();

		Matcher m = LINK.matcher(page);
		while (m.find()) {
			String href = attributes(m.group(1)).get("href");
			try {
				String url = resolve(base, href).toString();
				String name = m.group(2).replaceAll("(?s)<[^>]*>", "").trim();
				m_links.put(new Link(name.length() > 0 ? name : url, url, null), "");
			} catch (IgnoreLink e) {
				// anchors, scripts and mail links are not checked
			}
		}
		m = IMG.matcher(page);
		while (m.find()) {
			try {
				String url = resolve(base, attributes(m.group(1)).get("src")).toString();
				m_images.put(new Image(url, url, null), "");
			} catch (IgnoreLink e) {
				// image without usable source
			}
		}

		List<Step> forms = new ArrayList<Step>();
		m = FORM_TAG.matcher(page);
		for (int i = 1; m.find(); i++) {
			Hashtable<String, String> attr = attributes(m.group(1));
			String action = attr.get("action");
			try {
				Step form = new Step(base, action == null || action.trim().length() == 0 ? base : action, FORM);
				form.m_name = "form" + i + (attr.get("name") != null ? " " + attr.get("name") : "");
				if (attr.get("method") != null)
					form.m_method = attr.get("method").trim().toUpperCase();
				form.parseFields(m.group(2));
				forms.add(form);
			} catch (IgnoreLink e) {
				// form posted by a script
			}
		}
		return forms;
	}

	/**
	 * Reads the input, select and textarea fields of a form.
	 */
	private void parseFields(String form) {
		Hashtable<String, Collection<String>> params = new Hashtable<String, Collection<String>>();
		Matcher m = INPUT.matcher(form);
		while (m.find()) {
			Hashtable<String, String> attr = attributes(m.group(1));
			String name = attr.get("name");
			String type = attr.containsKey("type") ? attr.get("type").toLowerCase() : "text";
			if (name == null || type.matches("submit|reset|button|image|file"))
				continue;
			String value = attr.containsKey("value") ? attr.get("value") : "";
			if (!params.containsKey(name))
				params.put(name, new ArrayList<String>());
			if (type.equals("checkbox") || type.equals("radio")) {
				if (!m_parametersCollections.containsKey(name))
					m_parametersCollections.put(name, new ArrayList<String>());
				m_parametersCollections.get(name).add(value);
				if (attr.containsKey("checked"))
					params.get(name).add(value);
			} else {
				params.get(name).add(value);
			}
		}
		m = SELECT.matcher(form);
		while (m.find()) {
			String name = attributes(m.group(1)).get("name");
			if (name == null)
				continue;
			List<String> options = new ArrayList<String>();
			List<String> selected = new ArrayList<String>();
			Matcher o = OPTION.matcher(m.group(2));
			while (o.find()) {
				Hashtable<String, String> attr = attributes(o.group(1));
				String value = attr.containsKey("value") ? attr.get("value") : o.group(2).trim();
				options.add(value);
				if (attr.containsKey("selected"))
					selected.add(value);
			}
			if (selected.isEmpty() && !options.isEmpty())
				selected.add(options.get(0));
			m_parametersCollections.put(name, options);
			params.put(name, selected);
		}
		m = TEXTAREA.matcher(form);
		while (m.find()) {
			String name = attributes(m.group(1)).get("name");
			if (name != null) {
				List<String> text = new ArrayList<String>();
				text.add(m.group(2));
				params.put(name, text);
			}
		}
		m_parameters = params.isEmpty() ? null : params;
	}

	/**
	 * The attributes of a tag (names in lower case, values without quotes).
	 */
	private static Hashtable<String, String> attributes(String tag) {
		Hashtable<String, String> attr = new Hashtable<String, String>();
		Matcher m = ATTRIBUTE.matcher(tag);
		while (m.find()) {
			String value = m.group(2) == null ? "" : m.group(2);
			if (value.startsWith("\"") || value.startsWith("'"))
				value = value.substring(1, value.length() - 1);
			attr.put(m.group(1).toLowerCase(), value.replace("&amp;", "&"));
		}
		return attr;
	}

	/**
	 * The parameters URL-encoded as name=value&amp;name=value...; empty without parameters.
	 */
	public String getParametersString() {
		StringBuilder sb = new StringBuilder();
		if (m_parameters == null)
			return "";
		try {
			for (Enumeration<String> e = m_parameters.keys(); e.hasMoreElements();) {
				String key = e.nextElement();
				for (String value : m_parameters.get(key)) {
					if (sb.length() > 0)
						sb.append('&');
					sb.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always there
		}
		return sb.toString();
	}

	/**
	 * The URL to request; a GET form gets its parameters as query.
	 */
	public String getURLString() {
		String url = m_url.toString();
		if (m_parameters != null && !isPOST()) {
			int q = url.indexOf('?');
			url = (q < 0 ? url : url.substring(0, q)) + "?" + getParametersString();
		}
		return url;
	}

	/**
	 * Protocol, host and port of the URL (no trailing slash), to put before absolute paths.
	 */
	public String getMainUrl() {
		return m_url.getProtocol() + "://" + m_url.getHost() + (m_url.getPort() != -1 ? ":" + m_url.getPort() : "");
	}

	/**
	 * Takes the URL the response came from; a malformed one is ignored.
	 */
	public void setURL(String url) {
		try {
			m_url = new URL(url);
		} catch (MalformedURLException e) {
			// keep the requested URL
		}
	}

	public boolean isPOST() {
		return "POST".equalsIgnoreCase(m_method);
	}

	public Hashtable<String, Collection<String>> getParameters() {
		return m_parameters;
	}

	public Hashtable<String, Collection<String>> getParametersCollections() {
		return m_parametersCollections;
	}

	public Hashtable<Link, String> getLinks() {
		return m_links;
	}

	public Hashtable<Image, String> getImages() {
		return m_images;
	}

	/**
	 * The page as received, empty before it was fetched (the browser starts with it).
	 */
	public String getPage() {
		return m_page == null ? "" : m_page;
	}

	public String getHTMLSource() {
		return m_page == null ? "" : m_page;
	}

	public String getCookies() {
		return m_cookies;
	}

	public void setCookies(String cookies) {
		m_cookies = cookies;
	}

	public void setHttpResponse(int code) {
		m_httpResponse = code;
	}

	/**
	 * Marks a page that redirected to another one; toString says so.
	 */
	public void setRedirect(boolean redirect) {
		m_redirect = redirect;
	}

	public boolean isManual() {
		return m_manual;
	}

	/**
	 * A manual step was added by the user (and may be deleted).
	 */
	public void setManual(boolean manual) {
		m_manual = manual;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getComparableName() {
		return getName();
	}

	public String getType() {
		return m_type;
	}

	public void setType(String type) {
		m_type = type;
	}

	/**
	 * getObject returns the step itself, and setObject ignores its argument.
	 */
	public Object getObject() {
		return this;
	}

	public void setObject(Object object) {
	}

	public String getOID() {
		return oid;
	}

	public void setOID(String oid) {
		this.oid = oid;
	}

	public String toString() {
		return m_redirect ? m_name + " (redirect)" : m_name;
	}
}
