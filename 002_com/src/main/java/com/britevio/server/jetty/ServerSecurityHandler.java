/*
 * Authenticates HTTP requests for the embedded Jetty server by replacing the default constraint
 * checks with a fixed policy. checkSecurity first lets through preflight OPTIONS requests, static
 * resources and a few open paths, and answers /validateSession itself. For other requests it
 * reuses an Authentication stored in the HTTP session or, failing that, tries HTTP Basic
 * credentials through basicAuthN. A successful Basic login goes through setAuthenticated, which
 * stores the identity built by getAuthentication in the session, so later requests on that session
 * skip the password check. The permission hooks shown all return true.
 */
package com.britevio.server.jetty;

import com.britevio.log.RTLogger;
import com.britevio.server.UserManager;
import com.britevio.shared.Cryptor;
import com.britevio.shared.UserRole;

import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.security.auth.Subject;

import org.eclipse.jetty.http.HttpCookie;
import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.RoleInfo;
import org.eclipse.jetty.security.SecurityHandler;
import org.eclipse.jetty.security.UserAuthentication;
import org.eclipse.jetty.server.Authentication;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.session.SessionHandler;

public class ServerSecurityHandler extends SecurityHandler {

    public static final String BASIC = "Basic";
    public static final String BASIC_PREFIX = "Basic ";
    public static final String BEARER = "Bearer";
    public static final String BEARER_PREFIX = "Bearer ";

    public static final String P_USER = "_user";

    public static final String AUTHORIZATION = "Authorization";
    public static final String ACCESS_TOKEN = "Access-Token";

    private static final String CLAIM_SUBJECT = "sub";
    private static final String CLAIM_PREFERRED_USERNAME = "preferred_username";

    /**
     * Principals keyed by string, shared between request threads and the cleanup task, which
     * removes entries once they are stale.
     */
    private final ConcurrentHashMap<String, UserPrincipal> cached = new ConcurrentHashMap<>();

    /**
     * Static, so one scheduler thread serves every instance, and each constructor call schedules
     * another sweep on it.
     */
    private static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

    public ServerSecurityHandler() {

        // periodically drop cached principals that expired more than 10 seconds ago
        scheduledExecutor.scheduleWithFixedDelay(() -> {
            // Runs first 10 s after construction, then 60 s after each run ends. An entry with
            // expiresAt 1,000,000 ms is removed by the first run after 1,010,000 ms, and one left
            // at the default 0 goes on the first run. Catching the exception keeps a failed run
            // from cancelling later ones, because a scheduled task that throws is not run again.
            try {
                cached.keySet().removeAll(cached.entrySet().stream()
                        .filter(en -> System.currentTimeMillis() > en.getValue().getExpiresAt() + 10000)
                        .map(Map.Entry::getKey).collect(Collectors.toSet()));
            }catch(Exception e) {
                RTLogger.print(5, "", e);
            }

        }, 10, 60, TimeUnit.SECONDS);
    }

    /**
     * Data constraints on the transport are never enforced.
     */
    @Override
    protected boolean checkUserDataPermissions(String pathInContext, Request request, Response response, RoleInfo constraintInfo) throws IOException {
        return true;
    }

    /**
     * Every identified user may reach every resource, and no role check happens here.
     */
    @Override
    protected boolean checkWebResourcePermissions(String pathInContext, Request request, Response response, Object constraintInfo, UserIdentity userIdentity) throws IOException {
        return true;
    }

    /**
     * Authentication is reported as mandatory for every request, with an empty RoleInfo, so only
     * checkSecurity decides which requests go through the security logic.
     */
    @Override
    protected boolean isAuthMandatory(Request baseRequest, Response baseResponse, Object constraintInfo) {
        return true;
    }

    @Override
    protected RoleInfo prepareConstraintInfo(String pathInContext, Request request) {
        return new RoleInfo();
    }

    /**
     * Returning false tells the base SecurityHandler to skip its security processing for the
     * request, while returning the base result keeps that processing.
     */
    @Override
    protected boolean checkSecurity(Request request) {


        // CORS preflight requests carry no credentials, so they pass unchecked.
        if ("OPTIONS".equalsIgnoreCase(request.getMethod()))
            return false;


        // Joins the servlet path and the path info: servlet path "/srv" and path info "/html/a.js"
        // give "/srv/html/a.js", which matches an open prefix below.
        final String pathInfo = request.getServletPath() + (request.getPathInfo() != null? request.getPathInfo() : "");
        if (pathInfo.endsWith(".ico") || pathInfo.equals("/") || pathInfo.startsWith("/index.htm") || pathInfo.startsWith("/srv/html/")
                || pathInfo.startsWith("/deploy") || pathInfo.startsWith("/docs/") || pathInfo.startsWith("/comm/agent"))
            return false;


        // Answers here instead of passing the request on: status 0 with HTTP 200 when the session
        // holds an identity, 1 with 406 otherwise. getSession() creates a session when none
        // exists, so a first call gets 406. The content length uses the character count, which
        // matches the byte count for this ASCII body.
        if (pathInfo.equals("/validateSession")){
            String answer = "{ \"status\" : ";
            if (request.getSession().getAttribute("org.eclipse.jetty.security.UserIdentity") != null){
                request.getResponse().setStatus(200);
                answer += "0 }";
            }else{
                request.getResponse().setStatus(406); // session expired
                answer += "1 }";
            }
            try {
                request.getResponse().setContentType("application/json");
                request.getResponse().setContentLength(answer.length());
                request.getResponse().getOutputStream().write(answer.getBytes(), 0, answer.length());
                request.setHandled(true);
            } catch (IOException e) {
                RTLogger.print(4, "", e);
            }
            // The request is already marked handled, so returning false keeps the security layer
            // from processing it further.
            return false;
        }


        // getSession(false) creates no session. The branch runs when there is no session or when
        // the session handler still counts the session as valid.
        final HttpSession session = request.getSession(false);
        if (session == null || request.getSessionHandler().isValid(session)){


            final Authentication authentication = session == null? null :
                    (Authentication) session.getAttribute("org.eclipse.jetty.security.UserIdentity");

            // A stored identity is reused without reading the Authorization header again, and only
            // requests without one try Basic credentials.
            if (authentication != null){
                request.setAuthentication(authentication);
            }else{
                if (basicAuthN(request)) RTLogger.print(3, " user session authn - ok. %s", session);
            }

            return super.checkSecurity(request);
        }

        // An invalid session is only logged, and the request goes to the base check without any
        // identity restored.
        RTLogger.print(5, " -- chkSc request: {} session: {}", request, session);


        return super.checkSecurity(request);
    }


    /**
     * Returns true only when the Authorization header holds Basic credentials that UserManager
     * accepts. Malformed Base64, or a decoded value without a colon, returns false without any
     * lookup.
     */
    protected boolean basicAuthN(Request request){

        boolean isAuthenticated = false;

        final String basicAuth = request.getHeader(AUTHORIZATION);
        if(basicAuth != null && basicAuth.startsWith(BASIC_PREFIX)){
            final String binHexStr = basicAuth.substring(BASIC_PREFIX.length());
            final String up;
            try {
                up = new String(Base64.getDecoder().decode(binHexStr));
            } catch (IllegalArgumentException e) {
                return false;
            }
            // Splits at the first colon only, so "Alice:a:b" gives the user "alice" after
            // lowercasing and the password "a:b".
            final String[] upArr = up.split(":", 2);
            if (upArr.length < 2) return false;
            final String user = upArr[0].toLowerCase();
            final String pass = upArr[1];
            // The password goes through Cryptor.encrypt2 first, so checkUser receives the
            // transformed form, not the clear text.
            final UserRole ur = UserManager.getInstance().checkUser(user, Cryptor.encrypt2("" + pass));

            if (ur != null){
                setAuthenticated(request, BASIC, user, ur);
                isAuthenticated = true;
            }
        }
        return isAuthenticated;
    }


    /**
     * Binds an identity to the session and to the current request. getSession() creates a session
     * if needed. When the session already holds an Authentication, that identity is kept and the
     * user and role passed in are ignored.
     */
    protected void setAuthenticated(Request request, final String authMethod, final String user, final UserRole ur){

        final SessionHandler sessionHandler = request.getSessionHandler();
        HttpSession session = request.getSession();

        if(session.isNew()){

            final UserAuthentication authentication = getAuthentication(authMethod, user, ur);
            RTLogger.print(2, "user: {} newSession: {}", user, session.getId());
            session.setAttribute("org.eclipse.jetty.security.UserIdentity", authentication);

            request.setAuthentication(authentication);

        }else{

            final Object auth = session.getAttribute("org.eclipse.jetty.security.UserIdentity");
            if(auth instanceof Authentication){
                request.setAuthentication((Authentication) auth);
            }else{
                final UserAuthentication authentication = getAuthentication(authMethod, user, ur);
                session.setAttribute("org.eclipse.jetty.security.UserIdentity", authentication);
                request.setAuthentication(authentication);
            }
        }

        // access with secure=true records the access on the session and may return a cookie to
        // refresh, which is added to the response only when returned.
        final HttpCookie cookie = sessionHandler.access(session,true);
        if (cookie != null)  request.getResponse().addCookie(cookie);

    }

    /**
     * Builds a Jetty identity with the UserRole name as its only role, an empty Subject, and a
     * UserPrincipal whose role, external ID and expiry stay unset.
     */
    protected UserAuthentication getAuthentication(final String authMethod, final String user, final UserRole ur){

        final UserPrincipal principal = new UserPrincipal(user);
        final Subject subj = new Subject();
        final DefaultUserIdentity userIdentity = new DefaultUserIdentity(subj, principal, new String[]{ur.getName()});
        return new UserAuthentication(authMethod, userIdentity);
    }



    public static final String _USER = "_user";
    public static final String _PASS = "_pass";

}
