/**
 * Declares the boom.server module, with the library and platform modules it reads (Gson, mail,
 * JDBC, SSH, Jetty, charts, desktop and management APIs) and the packages it offers to other
 * modules.
 */
module boom.server {
	requires com.google.gson;
	requires org.apache.commons.mail;
	requires java.desktop;
	requires java.management;
	requires java.sql;
	requires jakarta.mail;
	requires jsch;
	requires ojdbc10;
	requires org.eclipse.jetty.http;
	requires org.eclipse.jetty.security;
	requires org.eclipse.jetty.server;
	requires org.eclipse.jetty.servlet;
	requires org.eclipse.jetty.util;
	requires org.jfree.jfreechart;
	requires jetty.servlet.api;
	
	// Exported packages can be compiled against and their public types used from other modules.
	exports com.britevio.ctrl.sc;
	exports com.britevio.ctrl.sc.auth;
	exports com.britevio.ctrl.sc.in;
	exports com.britevio.shared;
	exports com.britevio.shared.ext;
	exports com.britevio.shared.io;
	exports com.britevio.shared.utils;
	exports com.dalsano;
	exports com.dalsano.server;
	exports com.britevio.server.utils;
	exports com.britevio.server;
	exports com.britevio.server.notify;
	
	// opens also allows reflective access to non-public members at run time, which exports alone
	// does not grant.
	opens com.britevio.ctrl.sc;
	opens com.britevio.ctrl.sc.auth;
	opens com.britevio.ctrl.sc.in;
	opens com.britevio.shared;
	opens com.britevio.shared.ext;
	opens com.britevio.shared.io;
	opens com.britevio.shared.utils;
	opens com.dalsano;
	opens com.dalsano.server;
	opens com.britevio.server.utils;
	opens com.britevio.server;
	opens com.britevio.server.notify;
}
