/*
 * Answers the server's built-in web pages from an already parsed request. serve decodes the path,
 * checks the user's rights for /perf and /indi, and picks a page builder by path prefix. Pages are
 * built as HTML, charts are PNG files made by PerfManager, and /srv/html and /deploy serve files
 * below fixed working-directory folders. Each builder returns a Response with status, MIME type
 * and a data stream for the caller to send. generateStaticAgents stands apart: it writes the agent
 * zip packages that /deploy later offers.
 */
package com.britevio.server.perf;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.britevio.server.ServerProperties;
import com.britevio.server.UserManager;
import com.britevio.server.ext.EventIterator;
import com.britevio.shared.BM;
import com.britevio.shared.SEventFwd;
import com.britevio.shared.utils.FileUtils;
import com.britevio.shared.utils.ZIP;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Serves the simple web pages of the server: /perf (performance classes, forms and charts),
 * /status, /indi (active indications), files under /srv/html and downloads under /deploy.
 */
public class NanoHTTPD {

    public static final String HTTP_OK = "200 OK";
    public static final String HTTP_FORBIDDEN = "403 Forbidden";
    public static final String HTTP_NOTFOUND = "404 Not Found";
    public static final String HTTP_BADREQUEST = "400 Bad Request";
    public static final String HTTP_INTERNALERROR = "500 Internal Server Error";
    public static final String MIME_HTML = "text/html";
    public static final String MIME_PLAINTEXT = "text/plain";
    public static final String MIME_DEFAULT_BINARY = "application/octet-stream";

    /**
     * These are relative paths, so they resolve against the process's working directory.
     */
    private static final String HTML_DIR = "srv" + File.separator + "html";
    private static final String DEPLOY_DIR = "srv" + File.separator + "deploy";

    public NanoHTTPD() {
    }

    /**
     * @param uri    request path
     * @param method GET or POST
     * @param header request headers; CONNECTED_USER holds the logged-in user
     * @param parms  parameters: a String per name, or a List of Strings for repeated names
     */
    public Response serve(String uri, String method, Properties header, Map parms) {
        // The user comes from the header set by the caller; without it, only pages needing no
        // right can be reached.
        String user = header.getProperty("CONNECTED_USER");
        try {
            // "+" is protected as %2B so it stays a plus, and a "%" not followed by two hex digits
            // becomes %25 so decoding does not throw; "/srv/html/a+b%zz" decodes to
            // "/srv/html/a+b%zz".
            uri = URLDecoder.decode(uri.replace("+", "%2B").replaceAll("%(?![0-9A-Fa-f]{2})", "%25"), StandardCharsets.UTF_8);
            // Prefixes are matched with startsWith, so "/performance" is handled as /perf too.
            if (uri.startsWith("/perf")) {
                if (!hasRight(1003, user)) {
                    return text(HTTP_FORBIDDEN, MIME_PLAINTEXT, "Access denied");
                }
                return servePerf(parms);
            } else if (uri.startsWith("/status")) {
                // The status page needs no right and no user.
                return serveStatus();
            } else if (uri.startsWith("/indi")) {
                if (!hasRight(1000, user)) {
                    return text(HTTP_FORBIDDEN, MIME_PLAINTEXT, "Access denied");
                }
                return serveIndications(user);
            } else if (uri.startsWith("/srv/html")) {
                // The rest of the path after the prefix is resolved in serveFile, which refuses
                // paths outside the base folder.
                return serveFile(HTML_DIR, uri.substring("/srv/html".length()));
            } else if (uri.startsWith("/deploy")) {
                return serveFile(DEPLOY_DIR, uri.substring("/deploy".length()));
            }
        } catch (Throwable t) {
            RTLogger.print(3, "HTTP error: " + uri, t);
            return text(HTTP_INTERNALERROR, MIME_PLAINTEXT, "Error: " + t.getMessage());
        }
        return text(HTTP_NOTFOUND, MIME_PLAINTEXT, "Not found: " + uri);
    }

    private static boolean hasRight(int item, String user) {
        // A right counts only when the level returned for the item is above 1; a null user never
        // has one.
        return user != null && 1 < UserManager.getInstance().getRights(item, user);
    }

    private static Response text(String status, String mime, String txt) {
        Response r = new Response();
        r.status = status;
        r.mimeType = mime;
        r.data = new ByteArrayInputStream(txt.getBytes(StandardCharsets.UTF_8));
        return r;
    }

    /**
     * Repeated names arrive as a List; the first value is used, and an empty List counts as
     * absent.
     */
    private static String param(Map parms, String name) {
        Object o = parms.get(name);
        if (o instanceof List) {
            List l = (List) o;
            return l.isEmpty() ? null : (String) l.get(0);
        }
        return (String) o;
    }

    /**
     * No class: list of classes. A class without field: the form of that class. Class and field:
     * the chart as PNG, for the "interval" (ms up to now) or "from"/"to" (yyyy-MM-dd HH:mm:ss or ms,
     * default the last 24 hours). Other parameters filter key fields; "excludes" names key fields
     * left out of the series.
     */
    private Response servePerf(Map parms) throws IOException {
        PerfManager pm = new PerfManager();
        String cl = param(parms, PerfManager.CLASS);
        String field = param(parms, PerfManager.FIELD);
        if (cl == null) {
            return text(HTTP_OK, MIME_HTML, "<html><body>" + pm.getClassesListHTML() + "</body></html>");
        }
        if (field == null) {
            return text(HTTP_OK, MIME_HTML, pm.getClassHTML_v2("&", cl));
        }
        // The default window is the last 24 hours, 86400000 ms back from now.
        long to = System.currentTimeMillis();
        long from = to - 86400000L;
        String interval = param(parms, PerfManager.INTERVAL);
        // An interval overrides from and to, so interval=3600000 charts the last hour; a
        // non-number throws and becomes a 500 page.
        if (interval != null) {
            from = to - Long.parseLong(interval.trim());
        } else {
            Long f = parseTime(param(parms, PerfManager.FROM));
            Long t = parseTime(param(parms, PerfManager.TO));
            // Unparseable times give null and leave the default in place.
            if (f != null) from = f;
            if (t != null) to = t;
        }
        List<String> excludes = new ArrayList<>();
        Object ex = parms.get(PerfManager.EXCLUDES);
        if (ex instanceof List) {
            excludes.addAll((List<String>) ex);
        } else if (ex != null) {
            excludes.add((String) ex);
        }
        // Copied so the caller's map stays unchanged; removing the control names leaves only key
        // field filters.
        Map filters = new HashMap(parms);
        for (String name : Arrays.asList(PerfManager.CLASS, PerfManager.FIELD, PerfManager.INTERVAL, PerfManager.FROM, PerfManager.TO, PerfManager.EXCLUDES)) {
            filters.remove(name);
        }
        File png = pm.getChart(cl, field, from, to, filters, excludes);
        if (png == null) {
            return text(HTTP_INTERNALERROR, MIME_PLAINTEXT, "Chart could not be created for " + cl + "." + field);
        }
        Response r = new Response();
        r.mimeType = "image/png";
        r.data = new FileInputStream(png);
        // The chart file is handed on as toDeleteAfterProcessing along with its open stream.
        r.toDeleteAfterProcessing = png;
        return r;
    }

    private static Long parseTime(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            // Plain numbers are taken as ms first; only when that fails is the date pattern tried,
            // in the JVM's default time zone.
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.trim()).getTime();
            } catch (Exception e1) {
                return null;
            }
        }
    }

    /**
     * The server status, merged into srv/html/status.html ([KEY] placeholders) or, without that
     * template, as a table.
     */
    private Response serveStatus() {
        Map<String, String> status = new TreeMap<>(ServerEngine.getInstance().getStatus());
        // loadTemplate's default page holds the marker only when the file is missing, which
        // selects the fallback table; an unreadable file gives "" and so an empty page.
        String page = loadTemplate("status.html", "NOTFOUND");
        if (page.contains("NOTFOUND")) {
            StringBuilder sb = new StringBuilder("<html><body><h3>Server status</h3><table border=0>");
            for (Map.Entry<String, String> en : status.entrySet()) {
                // Keys and values are escaped, and the TreeMap orders the rows by key.
                sb.append("<tr><td>").append(escape(en.getKey())).append("</td><td>").append(escape(en.getValue())).append("</td></tr>\n");
            }
            page = sb.append("</table></body></html>").toString();
        } else {
            page = replaceAll(page, status);
        }
        return text(HTTP_OK, MIME_HTML, page);
    }

    /**
     * Active indications the user may see, newest first.
     */
    private Response serveIndications(String user) {
        List<SEventFwd> list = new ArrayList<>();
        Iterator<SEventFwd> it = new EventIterator(ServerEngine.getInstance().getEventsRouter().getEventOperations().getActiveIndications(false).iterator(),
                ServerEngine.getInstance().getForwardManager(), user);
        while (it.hasNext()) {
            list.add(it.next());
        }
        // Sorted by time descending so the newest indication comes first.
        list.sort((a, b) -> Long.compare(b.getTime(), a.getTime()));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder sb = new StringBuilder("<html><body><h3>Active Indications (").append(list.size()).append(")</h3><table border=1 cellspacing=0>");
        sb.append("<tr><th>Severity</th><th>Time</th><th>Node</th><th>Application</th><th>Group</th><th>Object</th><th>Text</th></tr>\n");
        for (SEventFwd e : list) {
            sb.append("<tr><td>").append(escape(e.getSeverity()))
                    .append("</td><td>").append(sdf.format(new Date(e.getTime())))
                    .append("</td><td>").append(escape(e.getNode()))
                    .append("</td><td>").append(escape(e.getApplication()))
                    .append("</td><td>").append(escape(e.getGroup()))
                    .append("</td><td>").append(escape(e.getObject()))
                    .append("</td><td>").append(escape(e.getText()))
                    .append("</td></tr>\n");
        }
        return text(HTTP_OK, MIME_HTML, sb.append("</table></body></html>").toString());
    }

    /**
     * A file below the base directory, or the list of files of a directory. Paths leaving the base
     * directory are refused.
     */
    private Response serveFile(String baseDir, String path) throws IOException {
        // Both paths are made canonical, resolving ".." and links, before the containment check.
        File base = new File(baseDir).getCanonicalFile();
        File f = new File(base, path).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling folder such as "html2" does
        // not count as inside "html".
        if (!f.toPath().startsWith(base.toPath()) || !f.exists()) {
            return text(HTTP_NOTFOUND, MIME_PLAINTEXT, "Not found: " + path);
        }
        if (f.isDirectory()) {
            String prefix = "/" + base.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            // The listing's URL prefix is rebuilt from the base: the base itself gives
            // "/srv/html/", and a subfolder docs gives "/srv/html/docs/".
            prefix = (baseDir.equals(DEPLOY_DIR) ? "/deploy" : "/srv/html") + (prefix.equals("/") ? "" : prefix) + "/";
            StringBuilder sb = new StringBuilder("<html><body><h3>").append(escape(prefix)).append("</h3>");
            String[] names = f.list();
            // list() returns null on an I/O error, and the listing is then empty.
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    sb.append("<a href=\"").append(prefix).append(escape(name)).append("\">").append(escape(name)).append("</a><br>\n");
                }
            }
            return text(HTTP_OK, MIME_HTML, sb.append("</body></html>").toString());
        }
        Response r = new Response();
        // The type is guessed from the file name only; unknown extensions get
        // application/octet-stream.
        String mime = URLConnection.guessContentTypeFromName(f.getName());
        r.mimeType = mime == null ? MIME_DEFAULT_BINARY : mime;
        r.data = new FileInputStream(f);
        return r;
    }

    // escape a value for use in HTML text and double-quoted attributes
    static String escape(String s) {
        if (s == null) return "";
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Reads a template from srv/html. A missing file gives a page holding only defaultKey; a read
     * error gives an empty string.
     */
    public String loadTemplate(String templateName, String defaultKey) {
        String html = "";
        File template = new File(HTML_DIR, templateName);
        if (template.exists()) {
            try {
                html = FileUtils.readFile(template);
            } catch (Throwable e) {
                RTLogger.print(3, "Can't read template: " + templateName, e);
            }
        } else {
            // The default page wraps defaultKey so callers can detect a missing file by looking
            // for it.
            html = "<html><body>" + defaultKey + "</body></html>";
        }
        return html;
    }

    /**
     * Replaces each "[KEY]" literally by its value; a null value becomes empty text.
     */
    public String replaceAll(String template, Map<String, String> params) {
        for (Map.Entry<String, String> en : params.entrySet()) {
            String value = en.getValue() == null ? "" : en.getValue();
            // A plain text replace, not a regex, so keys and values with special characters are
            // used as they are, and every occurrence is replaced.
            template = template.replace("[" + en.getKey() + "]", value);
        }
        return template;
    }

    /**
     * Builds the agent packages offered under /deploy: the agent jar of srv/deploy/agent with a
     * conf/agent.conf pointing at this server, plus the files of srv/deploy/static. A SOCKET package
     * is always built; a TLS package also when the agent truststore exists.
     */
    public static String generateStaticAgents() {
        ServerProperties props = ServerEngine.getInstance().getServerProps();
        File agentJar = new File(DEPLOY_DIR + File.separator + "agent", BM.PRODUCT_lowercase + "_agent.jar");
        // Without the agent jar no package is built, and this message is the whole result.
        if (!agentJar.isFile()) {
            return "Agent file not found: " + agentJar.getPath();
        }
        StringBuilder res = new StringBuilder();
        File agtTrustStore = props.getAgentTsFile() == null ? null : new File(props.getAgentTsFile());
        List<String> commTypes = new ArrayList<>(Collections.singletonList("SOCKET"));
        // The TLS package is added only when a truststore path is set and names an existing file.
        if (agtTrustStore != null && agtTrustStore.isFile()) {
            commTypes.add("TLS");
        }
        for (String commType : commTypes) {
            File confDir = null;
            try {
                // Each communication type gets its own temporary folder for its config, removed in
                // finally whether or not the zip was built.
                confDir = Files.createTempDirectory("static_agent").toFile();
                File conf = new File(confDir, BM.CONFFILE);
                Properties p = new Properties();
                p.setProperty("MAIN_SERVER_NAME", props.getHostname());
                p.setProperty("MAIN_SERVER_IP", props.getIP());
                p.setProperty("MAIN_SERVER_PORT", "" + props.getServerPort());
                p.setProperty("AGENT_PORT", "" + props.getAgentPort());
                p.setProperty("COMM_TYPE", commType);
                if ("TLS".equals(commType)) {
                    // The config names the truststore by its file name under conf; the truststore
                    // itself is passed to zipAgent only for TLS.
                    p.setProperty("TS_FILE", "conf" + File.separator + agtTrustStore.getName());
                    if (props.getAgentTsPassEncoded() != null) {
                        p.setProperty("TS_PASS_ENCODED", props.getAgentTsPassEncoded());
                    }
                }
                try (FileOutputStream fos = new FileOutputStream(conf)) {
                    p.store(fos, "");
                }
                // One zip per type in srv/deploy, e.g. a TLS build writes the name ending in
                // "_agent_tls.zip".
                File zip = new File(DEPLOY_DIR, BM.PRODUCT_lowercase + "_agent_" + commType.toLowerCase() + ".zip");
                new ZIP().zipAgent(DEPLOY_DIR + File.separator + "static", zip.getPath(), agentJar, conf,
                        "TLS".equals(commType) ? agtTrustStore : null);
                res.append("Created /deploy/").append(zip.getName()).append('\n');
            } catch (Exception e) {
                RTLogger.print(1, "Error generating static agent package " + commType, e);
                res.append("Failed ").append(commType).append(": ").append(e.getMessage()).append('\n');
            } finally {
                if (confDir != null) {
                    try {
                        FileUtils.deleteDirectoryRecursive(confDir.getPath());
                    } catch (IOException e) {
                        RTLogger.print(5, "Error deleting " + confDir, e);
                    }
                }
            }
        }
        // The result has one line per type, either "Created /deploy/..." or "Failed TYPE:
        // message".
        return res.toString();
    }
}
