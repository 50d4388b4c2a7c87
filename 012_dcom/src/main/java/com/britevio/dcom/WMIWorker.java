/*
 * Polls one Windows host over DCOM and turns WMI class instances into performance rows. run()
 * opens a session and a locator through getWmiLocator, connects to ROOT\CIMV2, then passes each
 * configured WMIClass to processClasses. processClasses enumerates every instance of that class,
 * builds a property map with getProps and convertToNativeType, lets the WMIClass turn the map into
 * metrics and submits them to the perf log. Failures are reported as warnings through the message
 * submitter. m_isFinished is false only while run() is active, and WinOSPerf checks it so that it
 * does not start the same worker twice at once.
 */
package com.britevio.dcom;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.jinterop.dcom.common.JIException;
import org.jinterop.dcom.common.JISystem;
import org.jinterop.dcom.core.IJIComObject;
import org.jinterop.dcom.core.JIArray;
import org.jinterop.dcom.core.JIComServer;
import org.jinterop.dcom.core.JIProgId;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.core.JIString;
import org.jinterop.dcom.core.JIVariant;
import org.jinterop.dcom.impls.JIObjectFactory;
import org.jinterop.dcom.impls.automation.IJIDispatch;
import org.jinterop.dcom.impls.automation.IJIEnumVariant;

public class WMIWorker implements Runnable {
	private final static String WMI_DEFAULT_NAMESPACE = "ROOT\\CIMV2";
	private final static int RETURN_IMMEDIATE=0x10;
	private final static int FORWARD_ONLY=0x20;
	String m_host = null;
	String m_user = null;
	String m_password = null;
	List<WMIClass> m_classes = null;
	IMonitorSubmitter m_monSubmitter = null;
	IPerfLog m_perfSubmitter = null;
	IMessage m_msgSubmitter = null;
	/**
	 * Assigned in getWmiLocator and destroyed in run's finally block, so one worker instance must
	 * not run on two threads at once.
	 */
	private JISession dcomSession;
	/**
	 * Starts as true so that the first runMonitor call starts this worker.
	 */
	public boolean m_isFinished = true;
	public WMIWorker(String host, String user, String pass, List<WMIClass> classes,
	IMonitorSubmitter monSubmitter, IPerfLog perfSubmitter,
	IMessage msgSubmitter)
	{
		m_host = host;
		m_user = user;
		m_password = pass;
		m_classes = classes;
		m_monSubmitter = monSubmitter;
		m_perfSubmitter = perfSubmitter;
		m_msgSubmitter = msgSubmitter;
		
		// Silences the DCOM library's own logging; a failure to turn off its built-in handler is
		// ignored.
		JISystem.getLogger().setLevel(Level.OFF) ;
		try
		{
			JISystem.setInBuiltLogHandler(false) ;
		} catch (Throwable t) {}
        JISystem.setAutoRegisteration(true);
	}
	public void run() {
		
		try
		{
			// Cleared before any remote call, so runMonitor sees the worker as busy for the whole
			// poll.
			m_isFinished = false;
			// Also creates dcomSession; the ConnectServer call below passes only host and
			// namespace, leaving the credential arguments optional and security flags at 0, so
			// authentication rests on that session.
			IJIDispatch wbemLocator = getWmiLocator(m_host, m_user, m_password);
			//call to ConnectServer
			JIVariant[] res = wbemLocator.callMethodA("ConnectServer", new Object[]{
	    					new JIString ( m_host ),
	    					new JIString ( WMI_DEFAULT_NAMESPACE),
	    					
	    					JIVariant.OPTIONAL_PARAM() , //user name
	    					JIVariant.OPTIONAL_PARAM() , //password
	    					JIVariant.OPTIONAL_PARAM() , //locale name
	    					JIVariant.OPTIONAL_PARAM(), //authority
	    					
	    					new Integer(0), //security flags
	    					JIVariant.OPTIONAL_PARAM()
	    					}
	    				);
			IJIDispatch wbemServices = toIDispatch(res[0]);
			// Each class gets its own try block, so a failing class yields one warning naming it
			// and the remaining classes are still queried.
			for(int i=0;i<m_classes.size();i++)
			{
				try
				{
					processClasses(wbemServices, m_classes.get(i));
				}
				catch (Exception e) 
				{
					m_msgSubmitter.sendMessage(null, "JRWIN_MPI", "MONITOR", m_host, 
							"Class: "+m_classes.get(i).getWmiClassName()+" Error: "+e.getMessage(),
							"warning",null);
				}
					
			}
		}
		catch (Throwable e) 
		{
			// Reached when login, locator creation or ConnectServer fails; one warning for the
			// host replaces all per-class work.
			m_msgSubmitter.sendMessage(null, "JRWIN_MPI", "MONITOR", m_host, 
					"Error: "+e.getMessage(),
					"warning",null);
		}
		finally
		{
			// Set before the session is destroyed; destroy errors are swallowed, including when
			// getWmiLocator failed before dcomSession was assigned.
			m_isFinished = true;
			try
			{				
				JISession.destroySession(dcomSession);				
			} catch (Throwable e) {}
		}
	}
	
	/**
	 * Runs "Select * from <class>" and walks the result set; if even reading its Count fails, the
	 * class is reported as unavailable and the method returns without throwing.
	 */
	private  void processClasses(IJIDispatch wbemServices, WMIClass wmiClass) throws JIException
	{
		//call to ExecQuery
		JIVariant[] results = wbemServices.callMethodA("ExecQuery", new Object[]{
				new JIString ( "Select * from "+wmiClass.getWmiClassName() ),
    			JIVariant.OPTIONAL_PARAM() ,
    			JIVariant.OPTIONAL_PARAM() ,
    			JIVariant.OPTIONAL_PARAM() ,
    				}
    				);
		// Narrow the return Object to IJIDispatch
		
		IJIDispatch objectSet = (IJIDispatch)
		JIObjectFactory.narrowObject((results[0]).getObjectAsComObject());
		JIVariant cv;
		
		try
		{
			cv = objectSet.get("Count");
		}
		catch (Throwable e) 
		{
			m_msgSubmitter.sendMessage(null, "JRWIN_MPI", "MONITOR", m_host, 
					"Class \""+wmiClass.getWmiClassName()+
					"\" not available on the host: "+m_host,
					"warning",null
					);
			return;
		}
		int count = cv.getObjectAsInt();
		
		// Get a IEnumVariant reference from this IUnknown
		IJIComObject enumComObject = (objectSet
									.get("_NewEnum"))
									.getObjectAsComObject();
			
		// The enumerator comes from the set's _NewEnum object, queried for the interface that the
		// cast to IJIEnumVariant requires.
		IJIEnumVariant enumVariant = (IJIEnumVariant)JIObjectFactory
									.narrowObject(enumComObject
									.queryInterface("00020404-0000-0000-C000-000000000046"));
			
		IJIDispatch wbemObject_dispatch = null;

		// Count decides how many times next(1) is called, one instance per call; each returned
		// array is fully processed.
		for (int i = 0; i < count; i++)
		{
			// Get the next instance of the class
			final Object[] values = enumVariant.next(1);
			JIArray array = (JIArray)values[0];
			Object[] arrayObj = (Object[])array.getArrayInstance();
			
			for (int j = 0; j < arrayObj.length; j++)		
			{	
				wbemObject_dispatch = (IJIDispatch)
						JIObjectFactory.narrowObject((((JIVariant)arrayObj[j]).getObjectAsComObject()));
				//get Properties_ IJIDispatch object
				IJIComObject propsSetComObject = (wbemObject_dispatch.get("Properties_")).getObjectAsComObject();
				// Each instance's Properties_ collection is read into a name-to-value map before
				// handing it to the WMIClass.
				IJIDispatch propSet = (IJIDispatch) JIObjectFactory.narrowObject(propsSetComObject);
				Map props = getProps(propSet);
				ArrayList<IPerfMetric> perfs = wmiClass.processInstance(m_host, props);
				if (m_perfSubmitter != null && perfs != null)
				{
					// A row is submitted only if at least one metric of type "DOUBLE" holds a
					// value other than -1; for example, if every DOUBLE metric is -1, or no metric
					// has that type, the row is dropped.
					boolean isSubmit = false;
					for(int k=0;k<perfs.size();k++)
					{						
						if (perfs.get(k).getType() ==  "DOUBLE")
						{
							Double d = (Double)perfs.get(k).getValue();
							if (d.doubleValue() != -1) 
							{
								isSubmit = true;
								break;
							}
						}
					}
					if (isSubmit)
						m_perfSubmitter.submitPerfRow(wmiClass.getPerfClassName(), System.currentTimeMillis(), perfs);
				}
			}
		}
	}
	
	/**
	 * Builds a map from property Name to converted Value; a property that fails to read is
	 * skipped, duplicate names keep the last value, and a JIException while setting up the
	 * enumeration returns whatever was gathered so far, possibly empty.
	 */
	public Map<String, Object> getProps(IJIDispatch propSet)
	{
		HashMap<String, Object> props = new HashMap<String, Object>();
		
		try
		{
			IJIComObject enumComObject = (propSet.get("_NewEnum")).getObjectAsComObject();
			IJIEnumVariant enumVariant = (IJIEnumVariant) JIObjectFactory.narrowObject(enumComObject.queryInterface("00020404-0000-0000-C000-000000000046"));
			JIVariant cv = propSet.get("Count");
			int count = cv.getObjectAsInt();
			IJIDispatch wbemProperty_dispatch = null;
			for (int i = 0; i < count; i++)
			{
				Object[] values = enumVariant.next(1);
				JIArray array = (JIArray)values[0];
				Object[] arrayObj = (Object[])array.getArrayInstance();
				
				for (int j = 0; j < arrayObj.length; j++)		
				{	
					try
					{
					wbemProperty_dispatch = (IJIDispatch) JIObjectFactory.narrowObject((((JIVariant)arrayObj[j]).getObjectAsComObject()));
					//get Property Name
					JIVariant nameV = wbemProperty_dispatch.get("Name");
					String  name = nameV.getObjectAsString2();
					//get Property Value
					JIVariant valueV = wbemProperty_dispatch.get("Value");
					//convert to java 
					Object value = convertToNativeType(valueV);
					props.put(name, value);
					}
					catch (Throwable e) {}
				}
			}
		}
		catch (JIException e)
		{
		}
		return props;
	}
	
	private IJIDispatch getWmiLocator(String host, String user, String password) throws Exception
    	{
    		//create a working WMI connection....  
    		//if login information has something of the form foo\bar.... then assume foo is the domain
    		//and bar is the user, otherwise the host is used as the domain.
    		String domain=host;
    		
    		
    		final int sepIndex = user.indexOf('\\');
    		
    		if(sepIndex!=-1)
    		{
    			domain=user.substring(0,sepIndex);
    			user=user.substring(sepIndex+1);
    		}
    			
		dcomSession = JISession.createSession(domain, user, password);
		dcomSession.useSessionSecurity(true);
		JIComServer wbemLocatorComObj = new JIComServer(JIProgId.valueOf("WbemScripting.SWbemLocator"), host, dcomSession);
		return (IJIDispatch) JIObjectFactory.narrowObject(
	    							wbemLocatorComObj.createInstance()
	    							.queryInterface("00020400-0000-0000-c000-000000000046")
	    					  );
	
    		}     
    	
	
	private IJIDispatch toIDispatch(final JIVariant comObjectAsVariant) throws JIException
	{ 
		// Narrows a variant holding a COM object to a dispatch interface, as for the ConnectServer
		// result.
		return (IJIDispatch) JIObjectFactory.narrowObject(comObjectAsVariant.getObjectAsComObject());
	}
	/**
	 * Arrays become an ArrayList, each element converted recursively. VT_NULL becomes null,
	 * VT_DECIMAL a float and VT_UI1 its unwrapped value; VT_DISPATCH and all unlisted types fall
	 * through to the library's raw object.
	 */
	private static Object convertToNativeType(final JIVariant type) throws JIException
	{
		
		if(type.isArray())
		{
			ArrayList<Object> objs = new ArrayList<Object>();
			final Object[] array = (Object[])type.getObjectAsArray().getArrayInstance();
			
			for(Object element :  array)
			{
				objs.add(convertToNativeType((JIVariant)element));
			}
			return objs;
		}
		
		switch (type.getType())
		{
			case JIVariant.VT_NULL:
				return null;
			case JIVariant.VT_I2:
				return (type).getObjectAsShort();
			case JIVariant.VT_BSTR:
				JIString bstr =  (type).getObjectAsString();
				return bstr.getString();
			case JIVariant.VT_I4:
				return (type).getObjectAsInt();
			case JIVariant.VT_DECIMAL:
				return (type).getObjectAsFloat();
			case JIVariant.VT_DATE:
				return (type).getObjectAsDate();
			case JIVariant.VT_BOOL:
				return (type).getObjectAsBoolean();
			case JIVariant.VT_UI1:
				return (type).getObjectAsUnsigned().getValue();
			case JIVariant.VT_DISPATCH:
			default:
				return (type).getObject();
		}
	}
}
