package com.britevio.server.jetty;

import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.util.MultiMap;

/**
 * A request that does not come over HTTP: a JSON call sent through the GUI socket by a logged-in
 * user. It carries the user and the parameters only.
 */
public class InternalHttpRequest extends Request {

    private final UserPrincipal m_user;
    private MultiMap<String> m_parameters = new MultiMap<>();

    public InternalHttpRequest(String user) {
        super(null, null);
        m_user = new UserPrincipal(user);
    }

    public void setParameters(MultiMap<String> parameters) {
        m_parameters = parameters;
    }

    @Override
    public Principal getUserPrincipal() {
        return m_user;
    }

    @Override
    public String getParameter(String name) {
        return m_parameters.getValue(name, 0);
    }

    @Override
    public String[] getParameterValues(String name) {
        List<String> values = m_parameters.getValues(name);
        return values == null ? null : values.toArray(new String[0]);
    }

    @Override
    public Map<String, String[]> getParameterMap() {
        return m_parameters.toStringArrayMap();
    }

    @Override
    public Enumeration<String> getParameterNames() {
        return Collections.enumeration(m_parameters.keySet());
    }
}
