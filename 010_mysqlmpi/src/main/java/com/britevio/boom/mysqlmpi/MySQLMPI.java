/*
 * Polls a local engine over a loopback TCP socket for one metric value and passes it to the
 * monitor submitter, or reports failures as messages. getInstance builds an instance from a
 * parameter array, and the setters attach the two submitters. Each runMonitor call first restarts
 * the engine if its heartbeat file is stale, then sends a getmon request. One static socket is
 * shared by every instance, and startMPI and call are static synchronized, so they serialize on
 * the class.
 */
package com.britevio.boom.mysqlmpi;

import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExt;
import com.britevio.ext.IMonitorSubmitter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class MySQLMPI implements IMonitorExt{
	public String m_monitor=null;
	public String m_metric=null;
	public String m_mpiDir=null;
	public long m_interval=300*1000;  //Default 5 min
	public String m_parameters="";
	public IMessage m_submitter=null;
	public IMonitorSubmitter m_monSubmitter=null;
	
	/**
	 * Shared by all instances; null means no live connection. call's catch blocks and startMPI
	 * reset it to null, which makes the next call reconnect.
	 */
	private static java.net.Socket m_socket=null;	

//creates the monitor instance
public static com.britevio.ext.IMonitor getInstance(String monitorName,String[] parameters){
	MySQLMPI monitor = new MySQLMPI();
	monitor.m_monitor=monitorName;
	monitor.m_metric=parameters[0].trim();
	monitor.m_mpiDir=parameters[1].trim();
	if(!monitor.m_mpiDir.endsWith("/")&&!monitor.m_mpiDir.endsWith("\\"))
		monitor.m_mpiDir+=File.separator;
	
	if(parameters.length>2) {
		for(int i=2;i<parameters.length;i++){
			monitor.m_parameters+=parameters[i];
			monitor.m_parameters+=" ";
		}	
		monitor.m_parameters=monitor.m_parameters.trim();
		return monitor;
		}
	return monitor;
	}

//executes the monitor
public String runMonitor() {
	//make sure we have the MPI running
	startMPI(m_mpiDir,m_submitter);	
	//then call getmon 
	call(m_mpiDir,m_metric,m_monitor,m_parameters,m_interval,m_submitter,m_monSubmitter);	
	// Results leave through the submitters, not through the return value.
	return null;
	}

//lowlevel communication
private static synchronized void call(String m_mpiDir,String m_metric,String m_monitor,String m_parameters,long m_interval,IMessage m_submitter,IMonitorSubmitter m_monSubmitter) {
	try {
		boolean isReconnected=false;
		if(m_socket==null||m_socket.isInputShutdown()||m_socket.isOutputShutdown()) {
			reconnect(m_mpiDir);
			isReconnected=true;
			}
		InputStream is=m_socket.getInputStream();
		OutputStream os=m_socket.getOutputStream();
		int ch=35;
		if(!isReconnected){
			// Drains at most 1024 leftover bytes so the next read sees only this request's answer.
			if(is.available()>0){
				byte[] buffer=new byte[1024];
				is.read(buffer);
				}
			}
		else
			ch=is.read();
		if (ch==35){
			String out="getmon "+m_metric+" "+m_monitor+" "+m_interval;
			if(m_parameters!=null)
				out+="@CRLF"+m_parameters;
			out+="\n";
    	os.write(out.getBytes());
    // Only one read of up to 1024 bytes is made. The value is the text after the last space: "m1
    // cpu 42.5#" becomes "m1 cpu 42.5" and submits 42.5. A non-numeric tail throws and lands in
    // the catch.
    byte[] buffer=new byte[1024];
    // The reply is "<monitor> <metric> <value>" or "ERROR ...", ended by '#'.
    String res=new String(buffer,0,is.read(buffer)).replace('#',' ').trim();
    if(res.startsWith("ERROR"))
    	m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI",m_metric,res,"warning",null);
    else
    	m_monSubmitter.submitMonitorValue(m_monitor,Double.parseDouble(res.substring(res.lastIndexOf(' ')+1)),m_metric,null);
		}
		else {
			//Socket is dead - let's re-try to connect.
		reconnect(m_mpiDir);
		// After a missing greeting, one fresh connection is tried. Its reply is read and dropped,
		// so this path submits no value.
		is=m_socket.getInputStream();
		os=m_socket.getOutputStream();
		ch=is.read();
		if (ch==35){
			String out="getmon "+m_metric+" "+m_monitor+" "+(System.currentTimeMillis()-m_interval);
			if(m_parameters!=null)
				out+="@CRLF"+m_parameters;
			out+="\n";
    	os.write(out.getBytes());
    byte[] buffer=new byte[1024];
    is.read(buffer);
			}			
		//Socket dead - that's enough - MPI is probably completely stopped?!
		}
	} catch (SocketException e){
	try {m_socket.close();} catch(Throwable t){};
	m_socket=null;
	m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI",m_metric,"Error calling MPI:"+e.getMessage(),"warning",null);
	} catch (Throwable e) {
		try {m_socket.close();} catch(Throwable t){};
		m_socket=null;
		m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI",m_metric,"Error calling MPI:"+e.getMessage(),"warning",null);
		}
	}

private static void reconnect(String m_mpiDir) throws FileNotFoundException, IOException, SocketException{
//reconnect there
if(m_socket!=null) try {m_socket.close();} catch(Throwable t) {};
//read tsport.cfg file to connect
File p =new File(m_mpiDir+"tsport.cfg");
FileInputStream fis=new FileInputStream(p);
byte[] arr=new byte[fis.available()];
fis.read(arr);
fis.close();//close the file
String port=new String(arr);
int portN=4611;
portN=Integer.parseInt(port);			
m_socket=new java.net.Socket();
m_socket.bind(null);		
m_socket.setSoTimeout(60*1000);//wait 1 min
m_socket.setSoLinger(true,1);
m_socket.setReuseAddress(true);
m_socket.connect(new InetSocketAddress("127.0.0.1",portN),10000);	
}

/**
 * The engine counts as down when hb.txt is missing or older than 20 seconds. It then drops the
 * socket and launches a start script from one level above the engine directory, trying .cmd before
 * .sh. It sleeps one minute while holding the class lock.
 */
protected static synchronized void startMPI(String m_mpiDir,IMessage m_submitter) {
	File hb=new File(m_mpiDir+"hb.txt");
	if(!hb.exists() || (System.currentTimeMillis()-hb.lastModified()>20000)){
	try {
	m_socket.close();} catch(Throwable t) { }
	m_socket=null;
	String startScriptExec=m_mpiDir+".."+File.separator+"mysqlmpi_start.cmd";
	File startScript=new File(startScriptExec);
	if(startScript.exists()) {
		try {
			m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI","Startup","Starting MPI","normal",null);
			// A '/' separator marks a Unix-like system, where the script runs directly instead of
			// through cmd.exe.
			String prefix="cmd.exe /C ";
			if(File.separator.equals("/"))
				prefix="";
			Process p = Runtime.getRuntime().exec(prefix+"mysqlmpi_start.cmd",null,startScript.getParentFile());
			if (p==null)
				m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI","Startup","Error Starting MPI","warning",null);
			Thread.sleep(60*1000); //wait 1 min to startup
			} catch (Throwable t){
				m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI","Startup","Error Starting MPI:"+t.getMessage(),"normal",null);
				}
		} else {
			startScriptExec=m_mpiDir+".."+File.separator+"mysqlmpi_start.sh";
			File shellStartScript=new File(startScriptExec);
			if(shellStartScript.exists()) {
					try {
						m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI","Startup","Starting MPI","normal",null);
						Process p = Runtime.getRuntime().exec("./mysqlmpi_start.sh",null,new File(m_mpiDir+".."+File.separator));
						if (p==null)
							m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI","Startup","Error Starting MPI","warning",null);
						Thread.sleep(60*1000); //wait 1 min to startup
						} catch (Throwable t){
							m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI","Startup","Error Starting MPI:"+t.getMessage(),"normal",null);
							}
				} else
						m_submitter.sendMessage(null,"MySQLMPI","MySQLMPI","Startup","No startup script found. Please start the MySQLMPI manually.","minor",null);
		}
	}
//else nothing
}

public void setMessageSubmitter(IMessage submitter) {
	m_submitter=submitter;	
	}

public void setMonitorSubmitter(com.britevio.ext.IMonitorSubmitter submitter) {
	m_monSubmitter=submitter;
	}

public void stop() {
	}

public void setInterval(long ms) {
	m_interval=ms;
	}

}
