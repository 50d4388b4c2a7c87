/*
 * Holds SFTP connection settings, and getConnectionType decides whether they describe a password
 * login, a key-pair login or an unusable setup, leaving the reason in errorMessage in the last
 * case. The key-pair check looks on the local file system for both key files and may fill in the
 * public key path itself.
 */
package com.britevio.shared.jobs;

import java.io.File;

public class SftpHostConfig 
{
	public static final String WRONG_CONFIG="WRONG_CONFIG";
	public static final String USER_PASS_CONNECTION="USER_PASS";
	public static final String PUBLIC_KEY_CONNECTION="PUBLIC_KEY";
	
	private String host=null;
	/**
	 * Port 22 and directory "." stay unless the full constructor or the setters replace them.
	 */
	private int port=22;
	private String user=null;
	private String pass=null;
	private String dir=".";
	private String sftpPrivateKey=null;
	private String sftpPublicKey=null;
	private String sftpPrivateKeyPass=null;
	private String errorMessage = "";

	
	public SftpHostConfig(){
		
	}
	public SftpHostConfig( String sftpHost,int sftpPort,String sftphUser, String sftpPass,String sftpDir){
		host=sftpHost;
		port = sftpPort;
		user =sftphUser;
		pass =sftpPass;
		dir=sftpDir;
	}
	
	/**
	 * Success paths leave errorMessage untouched, so after a failed call followed by a good one it
	 * still holds the earlier text; it describes the result only after WRONG_CONFIG.
	 */
	public String getConnectionType(){
		if (host==null || user==null || dir==null ||
				host.length()==0 || user.length()==0 || dir.length()==0){
			errorMessage="Missing SFTP parameters.";
			return WRONG_CONFIG;
		}
		
		// A non-empty password wins: the keys are not checked when host, user and password are all
		// set.
		if (host!=null && user!=null && pass!=null && !host.isEmpty() && !user.isEmpty() && !pass.isEmpty()){
			return  USER_PASS_CONNECTION;
		}else if (sftpPrivateKey!=null && sftpPrivateKey.length()>0){
			boolean pubKeyExist=false;
			boolean keyExist = doesFileExist(sftpPrivateKey);
			if (keyExist){
				// Without an explicit public key the path is derived from the private one and kept
				// in the field, so /home/u/.ssh/id_rsa gives /home/u/.ssh/id_rsa.pub, which
				// getSftpPublicKey then returns.
				if(sftpPublicKey==null || sftpPublicKey.length()==0){
					sftpPublicKey=sftpPrivateKey+".pub";
				}
				pubKeyExist = doesFileExist(sftpPublicKey);
				if (pubKeyExist){
					return PUBLIC_KEY_CONNECTION;
				}else{						
					errorMessage = "SFTP Public key "+sftpPublicKey+" does not exist!";					
					return  WRONG_CONFIG;
				}				
			}else{
				errorMessage = "SFTP key "+sftpPrivateKey+" does not exist!";
				return WRONG_CONFIG;
			}
		}else{
			errorMessage="Missing SFTP Private/Public Keys in XML File. ";
			return WRONG_CONFIG;
		}					
	}
	
	public String getHost(){
		return host;
	}
	
	public void setHost(String sftpHost){
		host = sftpHost;
	}
	
	public int getPort(){
		return port;
	}
	
	public void setPort(int sftpPort){
		port = sftpPort;
	}
	
	public String getUser(){
		return user;
	}
	
	public void setUser(String sftpUser){
		user = sftpUser;
	}
	
	public String getPass(){
		return pass;
	}
	
	public void setPass(String sftpPass){
		pass = sftpPass;
	}
	public String getDir(){
		return dir;
	}
	
	public void setDir(String sftpDir){
		dir = sftpDir;
	}
	
	public String getSftpPrivateKey() {
		return sftpPrivateKey;
	}
	public void setSftpPrivateKey(String sftpPrivateKey) {
		this.sftpPrivateKey = sftpPrivateKey;
	}
	public String getSftpPublicKey() {
		return sftpPublicKey;
	}
	public void setSftpPublicKey(String sftpPublicKey) {
		this.sftpPublicKey = sftpPublicKey;
	}
	public String getSftpPrivateKeyPass() {
		return sftpPrivateKeyPass;
	}
	public void setSftpPrivateKeyPass(String sftpPrivateKeyPass) {
		this.sftpPrivateKeyPass = sftpPrivateKeyPass;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	private boolean doesFileExist(String fileName){
		boolean exist = false;
		File f = new File(fileName);
		// File.exists is true for directories as well as for regular files.
		if ( f != null && f.exists())
			exist=true;
		return exist;
	}
	
	@Override
	public String toString(){
		return "Config Host : "+host+
				" port : "+port+
				" user "+user+
				" target directory "+dir;
	}
}
