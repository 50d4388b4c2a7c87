/*
 * Builds and starts the single embedded Jetty server of the process and ties its login to the
 * server's user manager. start picks the SSL keystore and builds one connector on the given port.
 * It nests the handlers as context, sessions, security and content, so each request passes session
 * lookup and form login before reaching content. The static fields hold the running server, which
 * makes later start calls return at once, and the SSL factory so other code can reach it.
 * UserManagerLoginService answers Jetty's login and validation calls from UserManager.
 */
package com.britevio.server.jetty;

import com.britevio.log.RTLogger;
import com.britevio.server.ServerEngine;
import com.britevio.server.ServerProperties;
import com.britevio.server.UserManager;
import com.britevio.shared.BM;
import com.britevio.shared.Cryptor;
import com.britevio.shared.UserRole;
import com.dalsano.crt.CertificateManager;
import com.dalsano.crt.hlp.KeyStoreUtils;

import jakarta.servlet.ServletRequest;

import javax.security.auth.Subject;

import org.eclipse.jetty.security.DefaultUserIdentity;
import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.FormAuthenticator;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.UserIdentity;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.session.SessionHandler;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * The HTTP(S) server: one context "/" with sessions, then ServerSecurityHandler (form login at /boom/login.html, or
 * basic authentication), then OldNanoHandler with srv/html as static content. HTTPS is used when
 * a keystore is configured: SSL_KEYSTORE/EnSSL_PASSWORD, else the server keystore
 * KS_FILE/KS_PASS_ENCODED.
 */
public class JettyMain {

    /** SSL settings of the HTTPS connector, null for plain HTTP; reloaded when the keystore changes. */
    public static SslContextFactory.Server sslContextFactory = null;

    /**
     * Set only after server.start() succeeds, so a start that throws can be retried.
     */
    private static Server m_server = null;

    public static synchronized void start(int port) throws Exception {
        // Together with the synchronized method, this check makes a second call on any port do
        // nothing while a server exists.
        if (m_server != null) {
            return;
        }
        ServerProperties props = ServerEngine.getInstance().getServerProps();
        Server server = new Server();
        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setSendServerVersion(false);

        // A dedicated SSL keystore is used only when both its path and its password are set;
        // otherwise both are replaced by the server keystore values.
        String ksFile = props.getSslKeystore();
        String ksPass = props.getSslPassEncoded();
        String alias = null;
        if (ksFile == null || ksPass == null) {
            ksFile = props.getKsFile();
            ksPass = props.getKsPassEncoded();
            // The fixed certificate alias applies only to the server keystore; for a dedicated
            // keystore the choice is left to Jetty.
            alias = CertificateManager.SERVER_CERT_ALIAS;
        }
        ServerConnector connector;
        if (ksFile != null && ksPass != null) {
            SslContextFactory.Server ssl = new SslContextFactory.Server();
            ssl.setKeyStorePath(ksFile);
            ssl.setKeyStoreType(KeyStoreUtils.getKeyStoreType(ksFile));
            // The configured password is stored encrypted and is decrypted only when handed to the
            // factory.
            ssl.setKeyStorePassword(Cryptor.decrypt(ksPass));
            if (alias != null) {
                ssl.setCertAlias(alias);
            }
            // clients reach the server by any of its names or addresses, not only those in the
            // certificate
            httpConfig.addCustomizer(new SecureRequestCustomizer(false));
            connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(httpConfig));
            // Assigned before the server starts, so it is already set even if start later throws.
            sslContextFactory = ssl;
        } else {
            connector = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        }
        connector.setPort(port);
        // Without a listen IP the connector binds to all interfaces.
        if (props.getListenIP() != null) {
            connector.setHost(props.getListenIP());
        }
        server.addConnector(connector);

        OldNanoHandler nano = new OldNanoHandler();
        // managed as child, so the static content handler is started with the server
        nano.setHandler(nano.resource_handler);
        ServerSecurityHandler security = new ServerSecurityHandler();
        security.setLoginService(new UserManagerLoginService());
        // The login and error pages lie under the product's path; the final false makes Jetty
        // redirect to them instead of dispatching internally.
        security.setAuthenticator(new FormAuthenticator("/" + BM.PRODUCT_lowercase + "/login.html", "/" + BM.PRODUCT_lowercase + "/error.html", false));
        security.setHandler(nano);
        SessionHandler sessions = new SessionHandler();
        sessions.setHandler(security);
        ContextHandler context = new ContextHandler("/");
        context.setHandler(sessions);
        server.setHandler(context);
        server.start();
        m_server = server;
        RTLogger.print(1, "HTTP server started. Port: " + port + (sslContextFactory != null ? " (https)" : " (http)"));
    }

    /**
     * Checks the form login against the server's users, like a GUI login.
     */
    private static class UserManagerLoginService implements LoginService {
        private IdentityService m_identityService = null;

        @Override
        public String getName() {
            return BM.PRODUCT_lowercase;
        }

        @Override
        public UserIdentity login(String username, Object credentials, ServletRequest request) {
            // A missing name or password counts as a failed login; Jetty reads a null identity as
            // rejection.
            if (username == null || credentials == null) {
                return null;
            }
            // Names are compared in lower case, so "Admin" and "admin" are the same account, and
            // the password is encrypted with encrypt2 before it is checked.
            String login = username.toLowerCase();
            UserRole ur = UserManager.getInstance().checkUser(login, Cryptor.encrypt2(credentials.toString()));
            if (ur == null) {
                return null;
            }
            // The principal carries the role, and the role's name is the only role given to Jetty.
            return new DefaultUserIdentity(new Subject(), new UserPrincipal(login).setRole(ur), new String[]{ur.getName()});
        }

        @Override
        public boolean validate(UserIdentity user) {
            // A logged-in identity stays valid only while the user still exists in UserManager.
            return UserManager.getInstance().getUser(user.getUserPrincipal().getName()) != null;
        }

        @Override
        public IdentityService getIdentityService() {
            return m_identityService;
        }

        @Override
        public void setIdentityService(IdentityService service) {
            m_identityService = service;
        }

        /**
         * Logging out keeps no state here.
         */
        @Override
        public void logout(UserIdentity user) {
        }
    }
}
