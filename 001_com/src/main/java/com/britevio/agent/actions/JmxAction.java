/*
 * Runs a one-shot JMX query described by option-style parameters and returns matching MBean
 * attributes as text, one "canonicalName:attribute -> value" line each. run parses options into
 * instance fields, connect stores the connector and MBeanServerConnection in fields, and
 * listMBeans or list pass each matched name to fetchMBean, which flattens arrays and composite
 * values before appending. A connection must exist before any listing method is called. Parsed
 * options and the environment map stay on the instance between runs.
 */
package com.britevio.agent.actions;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeType;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxAction extends AbstractAction
{

    /**
     * Set by -u. If it is still null after parsing, run returns the usage text without connecting.
     */
    private String m_url = null;

    private String m_user = null;

    private String m_password = null;

    /**
     * Default pattern that matches every MBean in every domain when -o is not given.
     */
    private String m_ObjectName = "*:*";

    /**
     * Set by -a, and paired with the -v mask below. A query filter is built only when both are
     * present.
     */
    private String m_attribute = null;

    private String m_valueMask = null;

    /**
     * Environment handed to the connector factory. It collects -D entries, the client name and
     * credentials, and is never cleared, so entries from earlier runs on the same instance remain.
     */
    private Map<String, Object> m_env = new HashMap<String, Object>();

    private JMXConnector m_jmxConnector = null;

    private MBeanServerConnection m_connection = null;

    public static AbstractAction getInstance(String monitor, String[] parameters)
    {
        JmxAction aa = new JmxAction();
        aa.m_parameters = parameters;
        aa.m_monitor = monitor;
        return aa;
    }

    /**
     * Credentials go in as a two-element user/password array under the standard remote-credentials
     * key, with a null password sent as an empty string. No credentials are added when user is
     * null. The connector and its connection replace any earlier ones held in the fields.
     */
    public void connect(String url, String user, String password)
            throws IOException, MalformedURLException
    {
        m_env.put("jmx.client.name", "boomJmxAction");
        if (user != null)
        {
            if (password == null)
                password = "";

            String up[] =
            { user, password };

            m_env.put("jmx.remote.credentials", up);
        }

        // Create an RMI connector client and
        // connect it to the RMI connector server
        //
        JMXServiceURL jmxURL = new JMXServiceURL(url);
        m_jmxConnector = JMXConnectorFactory.connect(jmxURL, m_env);

        // Get an MBeanServerConnection
        //
        m_connection = m_jmxConnector.getMBeanServerConnection();
    }

    /**
     * Any failure on close is ignored, including the case where no connector was ever created.
     */
    public void close()
    {
        try
        {
            m_jmxConnector.close();
        } catch (Throwable e)
        {
        }
    }

    /**
     * A null name passes a null ObjectName to the query, which the server treats as matching every
     * MBean. A malformed name throws before any query is made.
     */
    public StringBuffer list(String name) throws InstanceNotFoundException,
            IntrospectionException, ReflectionException, IOException, MalformedObjectNameException
    {
        QueryExp queryExp = null;
        ObjectName oname = null;
        if (name != null)
            oname = ObjectName.getInstance(name);

        return list(oname, queryExp);
    }

    public StringBuffer list(ObjectName objname, QueryExp query) throws InstanceNotFoundException,
            IntrospectionException, ReflectionException, IOException
    {
        StringBuffer sb = new StringBuffer();
        // Each MBean is fetched on its own. A failure is printed to standard error and the loop
        // continues, so one bad MBean does not end the listing.
        Set<ObjectName> names = m_connection.queryNames(objname, query);
        for (ObjectName name : names)
        {
            try
            {
                fetchMBean(sb, name);
            } catch (Throwable t)
            {
                System.err.println(name + " " + t.getMessage());
                t.printStackTrace();
            }
        }

        return sb;
    }

    /**
     * Reads every attribute named in the MBean's metadata with one bulk getAttributes call and
     * appends a line for each attribute returned. Errors from the metadata or bulk read propagate
     * to the caller. An error while formatting one attribute is swallowed, so only that line is
     * lost.
     */
    private void fetchMBean(StringBuffer sb, ObjectName name) throws InstanceNotFoundException,
            IntrospectionException, ReflectionException, IOException
    {
        MBeanInfo info = m_connection.getMBeanInfo(name);

        MBeanAttributeInfo[] attrs = info.getAttributes();
        String[] attrsNames = new String[attrs.length];
        for (int i = 0; i < attrs.length; i++)
        {
            attrsNames[i] = attrs[i].getName();
        }

        AttributeList list = m_connection.getAttributes(name, attrsNames);

        for (Iterator iterator = list.iterator(); iterator.hasNext();)
        {
            Attribute at = (Attribute) iterator.next();

            try
            {
                Object value = at.getValue();

                // Arrays become lists so that appending prints their elements rather than an array
                // identity string.
                if (value instanceof String[])
                {
                    String[] arr = (String[]) value;
                    value = Arrays.asList(arr);
                } else if (value instanceof CompositeData)
                {
                    // Composite values are flattened to key==value pairs, each followed by a
                    // space: keys a and b holding 1 and 2 give "a==1 b==2 ".
                    CompositeData cdata = (CompositeData) value;
                    CompositeType ct = cdata.getCompositeType();
                    Set<String> keys = ct.keySet();
                    Iterator<String> it = keys.iterator();
                    StringBuffer sbV = new StringBuffer();
                    while (it.hasNext())
                    {
                        String key = it.next();
                        Object val = cdata.get(key);
                        sbV.append(key).append("==").append(val).append(" ");
                    }
                    value = sbV.toString();
                } else if (value instanceof ObjectName[])
                {
                    ObjectName[] oN = (ObjectName[]) value;
                    value = Arrays.asList(oN);
                } else if (value instanceof String)
                {
                    String ca = (String) value;
                    // Strings that begin with an XML declaration are left out of the output
                    // entirely.
                    if (ca.startsWith("<?xml"))
                        continue;
                }

                sb.append(name.getCanonicalName()).append(":").append(at.getName()).append(" -> ")
                        .append(value).append("\n");

            } catch (Throwable e)
            {
            }

        }
    }

    /**
     * Each MBean is fetched into its own buffer and added to the result only after the bulk read
     * finishes, so a failed bulk read leaves no partial lines before the fallback writes its own.
     */
    public StringBuffer listMBeans(ObjectName objname, QueryExp query)
            throws InstanceNotFoundException, IntrospectionException, ReflectionException,
            IOException
    {
        StringBuffer sb = new StringBuffer();
        Set<ObjectInstance> names = m_connection.queryMBeans(objname, query);
        for (ObjectInstance obj : names)
        {
            try
            {
                StringBuffer nn = new StringBuffer();
                fetchMBean(nn, obj.getObjectName());
                sb.append(nn);

            } catch (Throwable e)
            {
                // The fallback asks for each attribute separately, so one unreadable attribute
                // does not hide the rest of that MBean.
                try
                {
                    // fall back to reading the attributes one by one
                    MBeanInfo info = m_connection.getMBeanInfo(obj.getObjectName());

                    MBeanAttributeInfo[] attrs = info.getAttributes();
                    for (int i = 0; i < attrs.length; i++)
                    {
                        try
                        {
                            Object value = m_connection.getAttribute(obj.getObjectName(), attrs[i]
                                    .getName());

                            // Same conversions as fetchMBean, applied to a single value.
                            if (value instanceof String[])
                            {
                                String[] arr = (String[]) value;
                                value = Arrays.asList(arr);
                            } else if (value instanceof CompositeData)
                            {
                                CompositeData cdata = (CompositeData) value;
                                CompositeType ct = cdata.getCompositeType();
                                Set<String> keys = ct.keySet();
                                Iterator<String> it = keys.iterator();
                                StringBuffer sbV = new StringBuffer();
                                while (it.hasNext())
                                {
                                    String key = it.next();
                                    Object val = cdata.get(key);
                                    sbV.append(key).append("==").append(val).append(" ");
                                }
                                value = sbV.toString();
                            } else if (value instanceof ObjectName[])
                            {
                                ObjectName[] oN = (ObjectName[]) value;
                                value = Arrays.asList(oN);
                            } else if (value instanceof String)
                            {
                                String ca = (String) value;
                                if (ca.startsWith("<?xml"))
                                    continue;
                            }

                            sb.append(obj.getObjectName().getCanonicalName()).append(":").append(
                                    attrs[i].getName()).append(" -> ").append(value).append("\n");

                        } catch (Throwable e1)
                        {

                            // Written in place of the value for any attribute whose individual
                            // read or formatting throws.
                            sb.append(obj.getObjectName().getCanonicalName()).append(":").append(
                                    attrs[i].getName()).append(" -> ").append("UNSERIALIZABLE")
                                    .append("\n");
                        }

                    }
                } catch (Throwable e1)
                {
                    // If even the metadata cannot be read, the MBean gets a single line with NULL
                    // and no attribute name.
                    sb.append(obj.getObjectName().getCanonicalName()).append(":").append(" -> ")
                            .append("NULL").append("\n");

                }

            }
        }

        return sb;
    }

    /**
     * Each of -u, -l, -p, -o, -a and -v takes the following parameter as its value. Parameters
     * that are not recognized are skipped. The connector is closed in finally on every path.
     */
    public String run(String[] parameters, int timeout)
    {
        if (parameters == null || parameters.length == 0)
            return usage();

        try
        {
            for (int i = 0; i < parameters.length; i++)
            {
                if (parameters[i].equals("-u"))
                {
                    i++;
                    m_url = parameters[i];
                } else if (parameters[i].equals("-l"))
                {
                    i++;
                    m_user = parameters[i];
                } else if (parameters[i].equals("-p"))
                {
                    i++;
                    m_password = parameters[i];
                } else if (parameters[i].equals("-o"))
                {
                    i++;
                    m_ObjectName = parameters[i];
                } else if (parameters[i].equals("-a"))
                {
                    i++;
                    m_attribute = parameters[i];
                } else if (parameters[i].equals("-v"))
                {
                    i++;
                    m_valueMask = parameters[i];
                } else if (parameters[i].startsWith("-D"))
                {
                    String rr = parameters[i].substring(2);
                    // A split limit of -1 keeps empty pieces. "-Dk=v" gives two parts, "-Dk="
                    // gives ["k", ""], and "-Dk" gives one part, stored with an empty value.
                    // "-Dk=a=b" gives three parts, so the branch below cuts at the first '=' to
                    // get name "k" and value "a=b".
                    String[] pv = rr.split("=", -1);
                    if (pv.length == 2)
                        m_env.put(pv[0], pv[1]);
                    else if (pv.length == 1)
                        m_env.put(rr, "");
                    else
                    {
                        // the value itself contains '='
                        String name = rr.substring(0, rr.indexOf('='));
                        String value = rr.substring(name.length() + 1);
                        m_env.put(name, value);
                    }

                }
            }

            if (m_url == null)
                return usage();

            connect(m_url, m_user, m_password);
            ObjectName objname = null;
            if (m_ObjectName != null)
                objname = new ObjectName(m_ObjectName);

            QueryExp query = null;
            // Query.match compares the attribute against the mask as a wildcard pattern using *
            // and ?.
            if (m_attribute != null && m_valueMask != null)
                query = Query.match(Query.attr(m_attribute), Query.value(m_valueMask));

            return listMBeans(objname, query).toString();

        } catch (Throwable e)
        {
            // Every failure, checked JMX and I/O exceptions included, is rethrown unchecked with
            // the original message and stack trace but no cause attached.
            RuntimeException re = new RuntimeException(e.getMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;

        } finally
        {
            // This also runs when usage was returned before connecting. The empty catch absorbs
            // the failure to close in that case.
            try
            {

                m_jmxConnector.close();
            } catch (Throwable e)
            {
            }
        }
    }

    /**
     * Returned when no parameters are given or no -u URL is found among them.
     */
    public String usage()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("Usage:\n");
        sb.append("IAction ").append(JmxAction.class.getCanonicalName()).append(" [options] -u <url>\n");
        sb.append(" where options:\n");
        sb.append("  -l <login>\n");
        sb.append("  -p <password>\n");
        sb.append("  -o <objecName>, like \"java.*:type=Memory\"\n");
        sb.append("  -a <attribute>\n");
        sb.append("  -v <valueMask>\n");
        sb.append("  -D<environment variables>\n");

        return sb.toString();
    }

    /**
     * Stand-alone check. It connects without credentials to a fixed endpoint, lists servlet MBeans
     * in domains beginning with jboss, and writes the text to JMX.out in the working directory
     * using the platform default encoding.
     */
    public static void main(String[] args)
    {
        JmxAction jmx1 = new JmxAction();

        try
        {
            // Create an RMI connector client and
            // connect it to the RMI connector server
            //
            jmx1.connect("service:jmx:rmi:///jndi/rmi://jmxhost.example:7777/jmxrmi", null, null);
            StringBuffer sb1 = jmx1.listMBeans(ObjectName.getInstance("jboss*:*,j2eeType=Servlet"),
                    null);

            System.out.println("******* JBOSS *******");
            FileOutputStream fos = new FileOutputStream("JMX.out");
            fos.write(sb1.toString().getBytes());
            fos.close();
        } catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

}
