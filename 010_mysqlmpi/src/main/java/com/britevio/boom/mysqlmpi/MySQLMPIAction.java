/*
 * Sends one command line to the local engine and returns its raw reply as text, or an error
 * string. run builds the command from parameters[1..] and reads the port from tsport.cfg via
 * getPort. It waits for the '#' greeting, writes the command and collects output until a trailing
 * '#' with nothing more available, then sends "exit". "-licreq" is answered locally, using the
 * host name from getHostname.
 */
package com.britevio.boom.mysqlmpi;

import com.britevio.ext.IAction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnknownHostException;

public class MySQLMPIAction implements IAction{
//executes the action
public String run(String[] parameters,int timeout) {
	if (parameters==null||parameters.length<2)
		return "MySQLMPIAction [Error] invalid parameters. Expected:\n<MySQL MPI directory>\n<Action>\n[<params>]";
	if(parameters[1].equalsIgnoreCase("-licreq")){
		StringBuffer sb = new StringBuffer();
		sb.append("SPI for MySQL DB v2.00").append("\n");
		sb.append("hostname=").append(getHostname());
		return sb.toString();
	}
	StringBuffer action = new StringBuffer();
	
	/*add the parameters*/
	for (int i=1;i<parameters.length;i++){
		// Arguments containing a space are wrapped in double quotes so they stay one token:
		// {"dir","status","a b"} sends status "a b".
		if (parameters[i].indexOf(' ')!=-1)
			action.append('"').append(parameters[i]).append('"');
		else
			action.append(parameters[i]);
		if (i<parameters.length-1)
			action.append(' ');
		}
	action.append("\n");
	
	/*create connect to the engine*/
	String mpiDir=parameters[0];
	if(!mpiDir.endsWith("/")&&!mpiDir.endsWith("\\"))
		mpiDir+=File.separator;
	//read tsport.cfg file to connect
	File p =new File(mpiDir+"tsport.cfg");
	int portN=4611;
	if (p.exists()) {	
		try{
			portN=getPort(p);
			}catch (Throwable t){
				return "MySQLMPIAction [Error] Cant't read port from the file tsport.cfg";
				}		
		java.net.Socket socket = null;
		try{	
			StringBuffer out = new StringBuffer();
			socket = new java.net.Socket("127.0.0.1",portN);
			// setSoTimeout takes milliseconds, so timeout is given in seconds; 0 makes reads wait
			// without limit.
			socket.setSoTimeout(timeout*1000);//timeout in seconds
			socket.setSoLinger(true,1);
			InputStream is=socket.getInputStream();
			OutputStream os=socket.getOutputStream();
			int ch=is.read();
			if (ch==35){			
				os.write(action.toString().getBytes());
				int r=-1;
				byte[] arr=new byte[1024];
				// Chunks are appended until the text ends with '#' and no further bytes are
				// waiting. A '#' at a chunk end with more data pending does not stop the loop.
				while((r=is.read(arr))!=-1){
					String s=new String(arr,0,r);
					out.append(s);
					if(out.toString().endsWith("#"))//this is the END
						if(is.available()==0)
							break;
					}

				// The greeting read here after "exit" is discarded before the streams and socket
				// are closed.
				os.write("exit\n".getBytes());
				is.read(arr);//read the #			
				
				try	{os.close();} catch (Throwable t){};
				try	{is.close();} catch (Throwable t){};
				try	{socket.close();} catch (Throwable t){};
				return out.toString();
			}
			else
				return "MySQLMPIAction [Error] Cant't connect to the Engine";							
		}catch(UnknownHostException e){
			return "MySQLMPIAction [Error] Cant't connect to the Engine";			
		}catch (IOException e){
			return  "MySQLMPIAction [Error] Cant't connect to the Engine";			
		}
		finally{
			if (socket!=null) try {socket.close();} catch (Throwable t){}
		}
	} else
		return "MySQLMPIAction [Error] Engine is not running or wrong directory specified";	
}

private int getPort(File p) throws FileNotFoundException, IOException {
	FileInputStream fis=new FileInputStream(p);
	byte[] arr=new byte[fis.available()];
	fis.read(arr);
	fis.close();//close the file		
	String port=new String(arr);
	return Integer.parseInt(port);
	}

/**
 * Tries the canonical name first, falls back to the plain host name, and returns "ERROR GETTING
 * HOSTNAME" if both lookups fail.
 */
public String getHostname() {
	String m_hostname = "ERROR GETTING HOSTNAME";
	try {
		m_hostname = java.net.InetAddress.getLocalHost().getCanonicalHostName();
		} catch (java.net.UnknownHostException e) {
			try {
				m_hostname = java.net.InetAddress.getLocalHost().getHostName();
				} catch (java.net.UnknownHostException ex) {
				}
			}
	return m_hostname;
	}

}
