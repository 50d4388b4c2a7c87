/*
 * Routes every HTTP request reaching this Jetty handler to a back end chosen by URI prefix: login,
 * error and logout pages under the product path, a set of legacy paths served through NanoHTTPD,
 * agent communication, a /json/ API dispatched by exact path, and finally a direct handler that
 * falls back to static files. handle copies CORS headers and marks the request handled. It also
 * turns request headers into Properties and parameters into a map of single strings or lists, then
 * picks a branch. processJsonURLs identifies the user and collects id parameters. It then passes
 * each endpoint's inputs to a new MapAgentJSON or GrafanaJson, which writes the response, while
 * private helpers parse paging, date-time and filter parameters.
 */
package com.britevio.server.jetty;

import com.britevio.log.RTLogger;
import com.britevio.server.AgentCard;
import com.britevio.server.EventOperations;
import com.britevio.server.GUIWorker;
import com.britevio.server.ServerEngine;
import com.britevio.server.perf.NanoHTTPD;
import com.britevio.server.perf.Response;
import com.britevio.server.services.EventFilter;
import com.britevio.shared.BM;
import com.britevio.shared.utils.Statistics;
import com.britevio.shared.utils.StrUtils;
import com.google.gson.JsonArray;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.server.handler.ResourceHandler;

public class OldNanoHandler extends HandlerWrapper {
	/**
	 * Serves static files from srv/html, relative to the working directory, for requests that
	 * neither the explicit branches nor DirectHandler consume; directory listing is switched off
	 * in the constructor.
	 */
	ResourceHandler resource_handler = new ResourceHandler();

	public OldNanoHandler() {

		resource_handler.setDirectoriesListed(false);
		resource_handler.setResourceBase("srv/html");
	}

	/**
	 * The default content type and 200 status are set first, so branches that only print text keep
	 * them; the legacy branch overrides both from its Response.
	 */
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		try {
			// Echoes back any request header whose name starts with Access-Control; any failure
			// while copying is swallowed so it cannot stop the request.
			Enumeration<String> headerNamesEnum = request.getHeaderNames();
			while (headerNamesEnum.hasMoreElements()) {
				String headerName = headerNamesEnum.nextElement();
				if (headerName.startsWith("Access-Control")) {
					response.addHeader(headerName, request.getHeader(headerName));
				}
			}
		} catch (Throwable t) {
		}
		// Marked handled before dispatch; only the final static-file fallback resets it to false
		// so the ResourceHandler can take over.
		baseRequest.setHandled(true);

		// These fixed CORS headers come after the echo loop, so setHeader replaces any echoed
		// header of the same name.
		response.setHeader("Access-Control-Allow-Headers", "Content-Type, api_key, Authorization,X-Custom-Header");
		response.setHeader("Access-Control-Allow-Methods", "GET, POST, DELETE, PUT, OPTIONS");
		response.setHeader("Access-Control-Allow-origin", "*");

		// Preflight requests end here with an empty 200 body carrying the CORS headers above.
		if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
			response.setStatus(HttpServletResponse.SC_OK);
			response.getWriter().flush();
			return;

		} else {
			// A new NanoHTTPD per request, used both for the login template and for serving the
			// legacy paths.
			NanoHTTPD nn = new NanoHTTPD();

			Enumeration<String> he = request.getHeaderNames();

			// For a header sent more than once, getHeader returns only its first value, so only
			// that value reaches the Properties.
			Properties headers = new Properties();
			while (he.hasMoreElements()) {
				String name = he.nextElement();
				String header = request.getHeader(name);
				if (header != null)
					headers.setProperty(name, header);
			}
			Map params = request.getParameterMap();

			// Translation
			Map nanoCompat = new HashMap();

			// Parameters with one value become a String and those with several become a
			// List<String>; a zero-length array adds nothing. Example: ?a=1&b=2&b=3 gives {a="1",
			// b=["2","3"]}.
			for (Iterator<Map.Entry<String, String[]>> it = params.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, String[]> en = it.next();

				String name = en.getKey();
				String[] val = en.getValue();

				if (val.length == 1) {
					nanoCompat.put(name, val[0]);
				} else if (val.length > 1) {
					List<String> varr = new ArrayList<String>(val.length);
					for (int i = 0; i < val.length; i++)
						varr.add(val[i]);
					nanoCompat.put(name, varr);
				}
			}
			// getRequestURI excludes the query string, so every prefix test below sees only the
			// path.
			String requestURI = request.getRequestURI();
			
			// Paths under the product prefix other than the three handled here get the default
			// empty 200 response.
			if (requestURI.startsWith("/"+BM.PRODUCT_lowercase+"/")) {
				if (requestURI.startsWith("/"+BM.PRODUCT_lowercase+"/login.html")) {
					// The check below treats the NOTFOUND marker as meaning the template could not
					// be loaded, and then prints a minimal built-in form instead.
					String loginPage = nn.loadTemplate("login.html", "NOTFOUND");
					if (loginPage.indexOf("NOTFOUND") == -1) {
						Map<String, String> map = new HashMap<>();
						map.put("BOOM_SERVER", ServerEngine.getInstance().getServerProps().getHostname());
						map.put("BOOM_SERVER", ServerEngine.getInstance().getServerProps().getHostname());

						// The placeholders point the form at the servlet container's
						// form-authentication endpoint and its standard field names.
						map.put("FORMACTION", "/j_security_check");
						map.put("FORMUSER", "j_username");
						map.put("FORMPASS", "j_password");
						loginPage = nn.replaceAll(loginPage, map);
						response.getWriter().print(loginPage);

					} else {
						response.getWriter().print(
								"<html><body><form method=POST action=/j_security_check> username: <input name=j_username type=text /><br> password: <input name=j_password type=password /><br> <input type=submit name=submit /></form></body></html>");
					}

				} else if (requestURI.startsWith("/"+BM.PRODUCT_lowercase+"/error.html")) {
					response.getWriter().write("Invalid login/password");

				}else if (requestURI.startsWith("/"+BM.PRODUCT_lowercase+"/logout")) {
					// The session is dropped before the redirect, so the next request to the root
					// starts unauthenticated.
					request.getSession().invalidate();
					response.sendRedirect("/");
				}

			} else if ((requestURI.startsWith("/status") || requestURI.startsWith("/indi")
					|| requestURI.startsWith("/srv/html") || requestURI.startsWith("/deploy")
					|| requestURI.startsWith("/perf")
			)) {

				// Adds CONNECTED_USER for the legacy server when the principal has a non-empty
				// name; a non-Jetty request or a missing principal throws, is caught, and the
				// request continues without that header.
				try {
					if (request instanceof Request) {
						Request rr = (Request) request;

						UserPrincipal bup = (UserPrincipal) rr.getUserPrincipal();

						String user = bup.getName();

						if (user != null)
							if (user.length() > 0)
								headers.setProperty("CONNECTED_USER", user);

					}
				} catch (Throwable t) {
				}
				Response rnano = null;

				// The monitoring path is answered here with plain-text statistics instead of going
				// through NanoHTTPD.
				if (requestURI.startsWith("/srv/html/mon")) {
					rnano = new Response();
					rnano.mimeType = "text";
					rnano.status = "200 OK";
					String res = monitorStatResponse();
					ByteArrayInputStream bis = new ByteArrayInputStream(res.getBytes());
					rnano.data = bis;
				} else {

					rnano = nn.serve(requestURI, request.getMethod(), headers, nanoCompat);

				}

				int status = 200;
				try {
					// The status code is the first whitespace-separated token of the status line,
					// e.g. "404 Not Found" gives 404; an unparsable line keeps 200.
					status = Integer.parseInt(rnano.status.split("\\s+")[0]);
				} catch (Throwable t) {
				}

				try {
					response.setStatus(status);
					response.setContentType(rnano.mimeType);
					// available() is used as the content length; for the ByteArrayInputStream
					// built above it equals the full byte count.
					response.setContentLength(rnano.data.available());

					// Copies the body in 4096-byte chunks until read returns -1.
					byte[] arr = new byte[4096];
					int count = -1;
					while ((count = rnano.data.read(arr)) != -1) {
						response.getOutputStream().write(arr, 0, count);
					}
				} finally {
					try {
						// Closing errors are ignored so the temp-file cleanup below still runs.
						rnano.data.close();
						response.getOutputStream().close();
					} catch (Throwable t) {
					}
					// clean up tmp file
					try {
						if (rnano != null) {
							if (rnano.toDeleteAfterProcessing != null) {
								// The request thread sleeps one second before deleting the
								// temporary file; any exception during cleanup is only logged at
								// level 4 with the file name.
								Thread.sleep(1000);
								rnano.toDeleteAfterProcessing.delete();
							}
						}
					} catch (Throwable t) {
						if (rnano != null)
							if (rnano.toDeleteAfterProcessing != null)
								RTLogger.print(4,
										"Failed to cleanup tmp file" + rnano.toDeleteAfterProcessing.getName());
					}
				}
			} else if (requestURI.startsWith("/comm/agent")) {
				// A new agent handler per request receives the flattened headers together with the
				// raw request and response.
				AgentCommunicationHandler ach = new AgentCommunicationHandler();
				ach.handle(requestURI, headers, request, response);
			} else if (requestURI.startsWith("/json/")) {
				try {
					// UnknownJsonURL adds nothing further, so the client gets the default empty
					// 200. Any other error is logged and returned as a 500 carrying the message,
					// or the exception class name when the message is null.
					processJsonURLs(requestURI, request, headers, response);

				} catch (UnknownJsonURL e) {
					// already logged, nothing is sent back
				} catch (Throwable t) {
					RTLogger.print(3, "JETTY", t);
					response.sendError(500, t.getMessage() == null ? t.getClass().getName() : t.getMessage());
				}
			}

			else if (requestURI.equals("/logout")) {
				request.getSession().invalidate();
				response.sendRedirect("/");
			} else {
				DirectHandler dh = new DirectHandler();
				// user stays null when the request is not a Jetty Request or has no principal, and
				// DirectHandler receives that null.
				String user=null;
				try {
					if (request instanceof Request) {
						Request rr = (Request) request;
	
						UserPrincipal bup = (UserPrincipal) rr.getUserPrincipal();
	
						user = bup.getName();
					}
				}catch (Throwable t) {
					
				}
				// When DirectHandler reports the request as not handled, the flag is reset and
				// static files are tried.
				if (!dh.handle(user, requestURI, request, response)) {

					baseRequest.setHandled(false);

					resource_handler.handle(target, baseRequest, request, response);
				}

			}

		}
	}

	/**
	 * user, id and ids are filled only for Jetty Request objects; otherwise every endpoint
	 * receives null for them.
	 */
	public void processJsonURLs(String requestURI, HttpServletRequest request, Properties headers,
			HttpServletResponse response) throws Exception {

		StrUtils su = new StrUtils();

		String id = null;

		String user = null;

		List<String> ids = null;
		if (request instanceof Request) {
			// With HTTP user auth disabled, every caller is treated as admin. Otherwise a missing
			// principal name aborts with an exception that handle turns into a 500.
			if (!ServerEngine.getInstance().getServerProps().isDisableHttpUserAuth()) {
				Request rr = (Request) request;

				UserPrincipal bup = (UserPrincipal) rr.getUserPrincipal();
				if (bup != null) {
					user = su.removeQuotesStrict(bup.getName());
				}
				if (user == null) {
					throw new RuntimeException("User is not identified");
				}
			}else {
				user="admin";
			}

			headers.setProperty("CONNECTED_USER", user);

			// Accepts both repeated id=... and the id[]=... array form; each value has its quotes
			// stripped into ids.
			String[] idsArr = request.getParameterValues("id");
			if (idsArr == null || idsArr.length == 0) {
				// try another syntax
				idsArr = request.getParameterValues("id[]");
			}
			if (idsArr != null && idsArr.length > 0) {
				ids = new ArrayList<String>(idsArr.length);

				for (String iid : idsArr) {
					ids.add(su.removeQuotesStrict(iid));
				}
			}
			
			
			// id comes only from the first value of the plain id parameter, even when several were
			// sent, and is copied into headers when non-null.
			id = request.getParameter("id");
			id = su.removeQuotesStrict(id);

			if (id != null)
				headers.setProperty("id", id);
		}

		// Endpoints are matched case-insensitively on the whole path. draw is passed back to the
		// paging processor and defaults to 0 when missing or not numeric.
		if (requestURI.equalsIgnoreCase("/json/agent_list")) {
			int start = getStart(request);
			int pageSize = getPageSize(request);
			int draw = 0;
			try {
				draw = Integer.parseInt(request.getParameter("draw"));
			} catch (Throwable t2) {
			}

			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetAgents(response, user, start, pageSize, draw, extractStringFilter(request), false);

		} else if (requestURI.equalsIgnoreCase("/json/agent_list_real")) {
			int start = getStart(request);
			int pageSize = getPageSize(request);
			int draw = 0;
			try {
				draw = Integer.parseInt(request.getParameter("draw"));
			} catch (Throwable t2) {
			}

			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetAgents(response, user, start, pageSize, draw, extractStringFilter(request), true);

		} else if (requestURI.equalsIgnoreCase("/json/agent")) {
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetAgent(response, user, ids);

		} else if (requestURI.equalsIgnoreCase("/json/indi_list")) {
			// indi_list passes true and fullindi_list passes false as the fourth argument, with
			// identical paging and filters.
			int start = getStart(request);
			int pageSize = getPageSize(request);
			MapAgentJSON processor = new MapAgentJSON();
			int draw = 0;
			try {
				draw = Integer.parseInt(request.getParameter("draw"));
			} catch (Throwable t2) {
			}

			processor.processGetActiveIndi4Agent(response, user, extractFilters(request), true, start, pageSize, draw);

		} else if (requestURI.equalsIgnoreCase("/json/fullindi_list")) {
			int start = getStart(request);
			int pageSize = getPageSize(request);
			int draw = 0;
			try {
				draw = Integer.parseInt(request.getParameter("draw"));
			} catch (Throwable t2) {
			}

			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetActiveIndi4Agent(response, user, extractFilters(request), false, start, pageSize,
					draw);

		} else if (requestURI.equalsIgnoreCase("/json/indi")) {
			MapAgentJSON processor = new MapAgentJSON();

			processor.processFullIndication(response, user, ids);

		} else if (requestURI.equalsIgnoreCase("/json/cl_indi_list")) {
			// The closed-indication lists mirror the active ones, again differing only in the
			// true/false flag.
			int start = getStart(request);
			int pageSize = getPageSize(request);
			int draw = 0;
			try {
				draw = Integer.parseInt(request.getParameter("draw"));
			} catch (Throwable t2) {
			}

			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetClosedIndi4Agent(response, user, extractFilters(request), true, start, pageSize, draw);

		} else if (requestURI.equalsIgnoreCase("/json/cl_fullindi_list")) {
			int start = getStart(request);
			int pageSize = getPageSize(request);
			int draw = 0;
			try {
				draw = Integer.parseInt(request.getParameter("draw"));
			} catch (Throwable t2) {
			}

			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetClosedIndi4Agent(response, user, extractFilters(request), false, start, pageSize, draw);

		} else if (requestURI.equalsIgnoreCase("/json/closeindi")) {
			// closeindi and archiveindi act on the whole ids list, not on the single id.
			MapAgentJSON processor = new MapAgentJSON();

			processor.processCloseIndications(response, user, ids);

		} else if (requestURI.equalsIgnoreCase("/json/archiveindi")) {
			MapAgentJSON processor = new MapAgentJSON();

			processor.processArchiveIndications(response, user, ids);

		} else if (requestURI.equalsIgnoreCase("/json/ngtree")) {
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetNodeGroupTree(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/pgtree")) {
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetPolicyGroupTree(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/agtree")) {
			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetAsnGroupTree(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/bgtree")) {
			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetBinGroupTree(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/actree")) {
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetActions(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/anno")) {
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetAnnotations(response, ids);

		} else if (requestURI.equalsIgnoreCase("/json/help")) {
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetHelp(response, ids);

		} else if (requestURI.equalsIgnoreCase("/json/perfclasses")) {
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetPerfClasses(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/perfclass")) {

			// class is required; a missing value becomes an exception and hence a 500 in handle.
			String cl = su.removeQuotesStrict(request.getParameter("class"));
			if (cl == null)
				throw new RuntimeException("Missed required parameter: 'class'");
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetPerfClass(response, user, cl);

		} else if (requestURI.equalsIgnoreCase("/json/perfagt")) {

			// Relies on the single id gathered above, so a request using only id[] fails here.
			if (id == null)
				throw new RuntimeException("Missed required parameter: 'id'");
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetPerfAgt(response, user, id);

		} else if (requestURI.equalsIgnoreCase("/json/perfdata")) {
			String cl = su.removeQuotesStrict(request.getParameter("class"));
			if (cl == null)
				throw new RuntimeException("Missed required parameter: 'class'");
			String metric = su.removeQuotesStrict(request.getParameter("metric"));
			if (metric == null)
				throw new RuntimeException("Missed required parameter: 'metric'");

			// If interval parses, it defines a window ending now: interval=3600000 gives to=now
			// and from=now-3600000 ms. Otherwise from and to are parsed separately, and either may
			// end up null.
			String interv = su.removeQuotesStrict(request.getParameter("interval"));

			Long ival = parseDateTime(interv);

			Long fromLong = null;
			Long toLong = null;

			if (ival == null) {
				String from = su.removeQuotesStrict(request.getParameter("from"));
				fromLong = parseDateTime(from);

				String to = su.removeQuotesStrict(request.getParameter("to"));
				toLong = parseDateTime(to);
			} else {
				toLong = System.currentTimeMillis();
				fromLong = toLong - ival.longValue();
			}

			// objects is a comma list of key or key=value pairs, split on the first '=' and
			// trimmed, kept in input order. Example: "cpu=0, disk ,mem=" gives {cpu="0",
			// disk=null, mem=null}, and an empty key is dropped.
			String objectsStr = su.removeQuotesStrict(request.getParameter("objects"));

			Map<String, String> objects = new LinkedHashMap<String, String>();

			if (objectsStr != null && objectsStr.trim().length() > 0) {
				String[] arr = objectsStr.split("[,]");
				for (String s : arr) {
					if (s != null && s.length() > 0) {
						String[] ov = s.split("=", 2);
						if (ov != null) {
							if (ov[0] != null && ov[0].trim().length() > 0) {
								if (ov.length == 2 && ov[1] != null && ov[1].trim().length() > 0) {// with value
									objects.put(ov[0].trim(), ov[1].trim());
								} else {// key only
									objects.put(ov[0].trim(), null);
								}
							}

						}
					}
				}

			}

			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetPerfData(response, user, id, cl, metric, objects, fromLong, toLong);

		}
		

		else if (requestURI.equalsIgnoreCase("/json/monhist")) {
			// monitor, object and id are all required; monitor and object are passed raw, without
			// quote stripping.
			String mon = request.getParameter("monitor");
			if (mon == null)
				throw new RuntimeException("Missed required parameter: 'monitor'");

			String obj = request.getParameter("object");
			if (obj == null)
				throw new RuntimeException("Missed required parameter: 'object'");

			if (id == null)
				throw new RuntimeException("Missed required parameter: 'id'");

			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetMonitorHistory(response, user, id, mon, obj);

		} else if (requestURI.equalsIgnoreCase("/json/allmonhist")) {

			// The all-monitors variant uses the ids list instead of single monitor and object
			// values.
			MapAgentJSON processor = new MapAgentJSON();

			processor.processGetMonitorHistory(response, user, ids);

		} 
		
		else if (requestURI.equalsIgnoreCase("/json/heatappgrp")) {


			MapAgentJSON processor = new MapAgentJSON();

			processor.getHeatMapAppGrp(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/heathostgrp")) {

			MapAgentJSON processor = new MapAgentJSON();

			processor.getHeatMapHostGrp(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/heathostapp")) {

			MapAgentJSON processor = new MapAgentJSON();

			processor.getHeatMapHostApp(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/sd1")) {

			// The service dashboard always receives a null filter.
			MapAgentJSON processor = new MapAgentJSON();

			// TODO: parse filter!
			processor.processServiceDashboard(response, user, null);

		} else if (requestURI.equalsIgnoreCase("/json/stats")) {

			MapAgentJSON processor = new MapAgentJSON();

			processor.processStats(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/topagt")) {

			// count defaults to 5 when missing or not numeric.
			int top = 5;
			try {
				top = Integer.parseInt(request.getParameter("count"));
			} catch (Throwable t) {
			}

			MapAgentJSON processor = new MapAgentJSON();

			processor.processTopAgents(response, user, top);
		} else if (requestURI.equalsIgnoreCase("/json/assigned")) {

			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetAssigned(response, user, ids);

		} else if (requestURI.equalsIgnoreCase("/json/policies")) {

			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetPolicies(response, user, ids);

		} else if (requestURI.equalsIgnoreCase("/json/dc")) {

			MapAgentJSON processor = new MapAgentJSON();
			processor.processGetRunningDeployments(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/canceldc")) {

			// Cancels only the deployments listed in ids; canceldcall below cancels all of them.
			MapAgentJSON processor = new MapAgentJSON();
			processor.processCancelRunningDeployments(response, user, ids);

		} else if (requestURI.equalsIgnoreCase("/json/canceldcall")) {

			MapAgentJSON processor = new MapAgentJSON();
			processor.processCancelAllRunningDeployments(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/forgetfinisheddc")) {

			MapAgentJSON processor = new MapAgentJSON();
			processor.processForgetFinishedDeployments(response, user);

		} else if (requestURI.equalsIgnoreCase("/json/agent/getattribute")) {

			MapAgentJSON processor = new MapAgentJSON();
			// name, and value for setattribute, are read raw; the agent is chosen by the single
			// id.
			processor.getAgentAttribute(response, id, request.getParameter("name"), user);

		} else if (requestURI.equalsIgnoreCase("/json/agent/setattribute")) {

			MapAgentJSON processor = new MapAgentJSON();
			processor.setAgentAttribute(response, id, request.getParameter("name"), request.getParameter("value"),
					user);

		}else if (requestURI.equalsIgnoreCase("/json/grafana/services")) {
			
			GrafanaJson grafanaJson = new GrafanaJson();
			
			// Passes a null third argument, so no filter reaches the service listing.
			grafanaJson.getServices(response, user, null);

		}else if (requestURI.equalsIgnoreCase("/json/perfdata/gf")) {
			// Results for every target extracted from the request body are gathered into one
			// JsonArray and sent as a single JSON response.
			JsonArray main = new JsonArray();
			MapAgentJSON processor = new MapAgentJSON();
			GrafanaJson grafanaJson = new GrafanaJson();
			List<Map<String,String>> targetList=new ArrayList<>();
			grafanaJson.extractTarget(request, targetList);
			
			
			for (Map<String, String> targetMap : targetList) {
				String agentId=targetMap.get("id");
				agentId=agentId.isEmpty()?null:agentId;

				// metrics and perfClass are required per target; a missing one aborts the whole
				// request, even if earlier targets already produced data.
				String metric = targetMap.get("metrics");
				if (metric == null)
					throw new RuntimeException("Missed required parameter: 'metric'");

				String cl = targetMap.get("perfClass");
				if (cl == null)
					throw new RuntimeException("Missed required parameter: 'class'");

				String objectsStr = targetMap.get("objects");

				Long fromLong = null;
				Long toLong = null;
				// Each target has its own time window; unparsable or missing bounds become null.
				String from = targetMap.get("from");
				fromLong = parseDateTime(from);

				
				String to = targetMap.get("to");
				toLong = parseDateTime(to);

				
				Map<String, String> objects = new LinkedHashMap<String, String>();

				// Same key/value parsing of objects as the /json/perfdata branch.
				if (objectsStr != null && objectsStr.trim().length() > 0) {
					String[] arr = objectsStr.split("[,]");
					for (String s : arr) {
						if (s != null && s.length() > 0) {
							String[] ov = s.split("=", 2);
							if (ov != null) {
								if (ov[0] != null && ov[0].trim().length() > 0) {
									if (ov.length == 2 && ov[1] != null && ov[1].trim().length() > 0) {// with value
										objects.put(ov[0].trim(), ov[1].trim());
									} else {// key only
										objects.put(ov[0].trim(), null);
									}
								}

							}
						}
					}

				}

				if (main.isJsonNull()) {
					main=grafanaJson.processGetPerfData(user, agentId, cl, metric, objects, fromLong, toLong);
				}else {
					main.addAll(grafanaJson.processGetPerfData(user, agentId, cl, metric, objects, fromLong, toLong));
				}
			}
			
			
			// The response is sent only after all targets have been processed.
			processor.sendJSONResponse(response, main.toString());
		}else  if (requestURI.equalsIgnoreCase("/json/s")) {

			MapAgentJSON processor = new MapAgentJSON();

			// Returns a fixed OK reply.
			processor.getOK(response);
		} else {
			// Unmatched paths are logged at level 3 and reported to handle through UnknownJsonURL.
			RTLogger.print(3, "JETTY unknown request: " + requestURI);
			throw new UnknownJsonURL("Command not found: " + requestURI);
		}

	}

	/**
	 * Thrown only for unmatched /json/ paths; handle catches it apart from other errors so that no
	 * error body is written.
	 */
	public class UnknownJsonURL extends Exception {

		private static final long serialVersionUID = 1L;

		public UnknownJsonURL() {
			super();
		}

		public UnknownJsonURL(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
			super(message, cause, enableSuppression, writableStackTrace);
		}

		public UnknownJsonURL(String message, Throwable cause) {
			super(message, cause);
		}

		public UnknownJsonURL(String message) {
			super(message);
		}

		public UnknownJsonURL(Throwable cause) {
			super(cause);
		}

	}

	/**
	 * psize takes precedence; length is read only when psize is missing, unparsable or literally
	 * -1. Example: length=25 alone gives 25, and -1 is returned when neither parses.
	 */
	private int getPageSize(HttpServletRequest request) {

		int pageSize = -1;
		StrUtils su = new StrUtils();
		try {
			pageSize = Integer.parseInt(su.removeQuotesStrict(request.getParameter("psize")));
		} catch (Throwable t2) {
		}
		if (pageSize == -1)
			try {
				pageSize = Integer.parseInt(su.removeQuotesStrict(request.getParameter("length")));
			} catch (Throwable t2) {
			}
		return pageSize;
	}

	/**
	 * Falls back to 0 when start is missing or not an integer.
	 */
	private int getStart(HttpServletRequest request) {
		int start = 0;
		StrUtils su = new StrUtils();
		try {
			start = Integer.parseInt(su.removeQuotesStrict(request.getParameter("start")));
		} catch (Throwable t2) {
		}
		return start;
	}

	/**
	 * Numeric text is read as epoch milliseconds; otherwise the yyyy-MM-dd HH:mm:ss pattern in the
	 * server's default time zone is tried. Null or unparsable input yields null.
	 */
	private Long parseDateTime(String from) {
		Long time = null;
		// A new formatter per call keeps concurrent requests from sharing one, since
		// SimpleDateFormat is not thread-safe.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		try {
			// attempt to treat it like a timestamp
			time = Long.parseLong(from);
		} catch (Throwable t) {
			// not a number; attempt to parse a string
			try {
				time = sdf1.parse(from).getTime();
			} catch (Throwable t1) {
				// ignore exception
			}
		}

		return time;
	}

	/**
	 * Builds the plain-text body for the monitoring path as name=value lines, followed by two
	 * top-10 sections.
	 */
	private String monitorStatResponse() {

		long free = Runtime.getRuntime().freeMemory();
		long max = Runtime.getRuntime().maxMemory();
		long total = Runtime.getRuntime().totalMemory();

		// Counts heap the JVM has not yet claimed as free too. Example: max 1024 MB, total 512 MB
		// and free 100 MB give 100+512=612 MB, so FreeMemPct = 100*612/1024 = 59.765625.
		long freeMem = free + (max - total);

		EventOperations eo = ServerEngine.getInstance().getEventsRouter().getEventOperations();

		StringBuffer output = new StringBuffer();
		output.append("Active=").append(eo.getActiveMessagesCount()).append('\n');
		output.append("Closed=").append(eo.getClosedMessagesCount()).append('\n');
		output.append("TotalMem=").append(total).append('\n');
		output.append("MaxMem=").append(max).append('\n');
		output.append("FreeMem=").append(freeMem).append('\n');
		output.append("FreeMemPct=").append(100d * freeMem / max).append('\n');
		output.append("ConnectedUsers=").append(GUIWorker.m_users.size()).append('\n');

		// Statistics is fed both active-and-inserted-as-closed events and closed events, so the
		// top-10 counts cover active and closed indications together.
		Statistics st = new Statistics(ServerEngine.getInstance().getAgentRepository(),
				ServerEngine.getInstance().getPolicyRepository());

		st.addStatistic(ServerEngine.getInstance().getEventsRouter().getEventOperations()
				.getActiveAndInsertedAsClosedIterator());
		st.addStatistic(ServerEngine.getInstance().getEventsRouter().getEventOperations().getClosedIterator());

		output.append("\n#Top 10 Agents (Count of Active+Closed indications)\n");
		output.append(st.topAgentsToText(10)).append('\n');

		output.append("\n#Top 10 Policies (Count of Active+Closed indications)\n");
		output.append(st.topPoliciesToText(10)).append('\n');

		return output.toString();

	}

	/**
	 * The embedded ResourceHandler is started together with this wrapper so that it is running
	 * before the static-file fallback calls it.
	 */
	@Override
	protected void doStart() throws Exception {
		super.doStart();
		resource_handler.doStart();
	}

	/**
	 * Returns the first non-null value among fi, search.value and search[value], taking only the
	 * first value of each; it is null when none is present.
	 */
	public String extractStringFilter(HttpServletRequest request) {
		String filter = null;
		filter = request.getParameter("fi");
		if (filter == null)
			filter = request.getParameter("search.value");
		if (filter == null)
			filter = request.getParameter("search[value]");

		return filter;
	}

	/**
	 * Collects filters from three parameter groups, each value going through parse. Absent groups
	 * add nothing because parse ignores null and any value without '-'.
	 */
	public List<EventFilter> extractFilters(HttpServletRequest request) {
		List<EventFilter> filters = new LinkedList<EventFilter>();

		String[] fiArr = request.getParameterValues("fi");
		// fi[] is consulted only when plain fi has no values; search.value[] and search[] are
		// tried the same way below.
		if (fiArr == null || fiArr.length == 0) {
			// try another syntax
			fiArr = request.getParameterValues("fi[]");
		}
		if (fiArr != null && fiArr.length > 0) {

			for (String fi : fiArr) {
				parse(filters, fi);
			}

		} else {
			String fi = request.getParameter("fi");
			parse(filters, fi);
		}

		String[] searchArr = request.getParameterValues("search.value");
		if (searchArr == null || searchArr.length == 0) {
			// try another syntax
			searchArr = request.getParameterValues("search.value[]");
		}
		if (searchArr == null || searchArr.length == 0) {
			// try another syntax
			searchArr = request.getParameterValues("search[]");
		}
		if (searchArr != null && searchArr.length > 0) {

			for (String fi : searchArr) {
				parse(filters, fi);
			}

		} else {
			String fi = request.getParameter("search.value");
			parse(filters, fi);
		}

		String[] searchArr2 = request.getParameterValues("search[value]");
		if (searchArr2 != null && searchArr2.length > 0) {

			for (String fi : searchArr2) {
				parse(filters, fi);
			}

		} else {
			String fi = request.getParameter("search[value]");
			parse(filters, fi);
		}
		return filters;
	}

	/**
	 * Expects name-mode-pattern and splits on at most the first two dashes, so the pattern itself
	 * may contain '-'. Example: "Host-0-a-b" gives name Host, mode 0, pattern "a-b". Null or
	 * dash-free input is silently ignored.
	 */
	public void parse(List<EventFilter> filters, String fi) {// Name-2-Value

		if (fi == null || fi.indexOf('-') == -1)
			// nothing to parse
			return;

		StrUtils su = new StrUtils();

		// Quotes are stripped from the whole string before splitting and again from each part.
		String filterString = su.removeQuotesStrict(fi);
		String[] elements = filterString.split("\\-", 3);

		// A value with only one dash, such as "a-b", splits into two parts and is rejected.
		if (elements.length != 3)
			throw new RuntimeException("Invalid filter: " + fi);

		for (int i = 0; i < elements.length; i++) {
			elements[i] = su.removeQuotesStrict(elements[i]);
		}

		// Any failure in this block, including a non-numeric mode or a failed EventFilter
		// construction, is rethrown as "Invalid filter" with the original input.
		try {
			EventFilter ef = new EventFilter("", elements[0], elements[2], false, Integer.parseInt(elements[1]), false,
					0, 0);

			if (ef.m_columnInt < 0)
				throw new RuntimeException("Invalid filter: " + fi);

			// filter by agent id: replace with a host/IP filter for agents without a port
			if (ef.m_columnInt == 35) {
				AgentCard ac = ServerEngine.getInstance().getAgentRepository().getAgentCardByID(ef.m_pattern);

				// For an agent with port 0, the filter is replaced by a Host filter keeping the
				// original mode. Its pattern is the agent's host and IP joined as host|ip, or just
				// whichever of them is non-empty.
				if (ac != null)
					if (ac.getAgentPort() == 0) {

						StringBuilder sb = new StringBuilder();
						String hosts = ac.getAgentHost();
						if (hosts != null && hosts.length() > 0)
							sb.append(hosts);

						String ip = ac.getAgentIP();
						if (ip != null && ip.length() > 0) {
							if (sb.length() > 0)
								sb.append('|');
							sb.append(ip);
						}

						ef = new EventFilter("", "Host", sb.toString(), false, ef.m_mode, false, 0, 0);
					}

			}

			filters.add(ef);

		} catch (Throwable exe) {
			throw new RuntimeException("Invalid filter: " + fi);
		}

	}

}
