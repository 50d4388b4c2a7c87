package com.britevio.shared.jobs;

import java.io.File;

/**
 * Holds the settings for one SFTP connection. getConnectionType decides whether the connection
 * uses a user and password or key files. When a check fails, it records the reason in
 * errorMessage, which is read afterwards through getErrorMessage. It may also fill in the public
 * key path, so the method changes the object it checks.
 */
public class SftpHostConfig {
	public static final String WRONG_CONFIG = "WRONG_CONFIG";
	public static final String USER_PASS_CONNECTION = "USER_PASS";
	public static final String PUBLIC_KEY_CONNECTION = "PUBLIC_KEY";
	private String host = null;
	/**
	 * The no-argument constructor keeps port 22 and dir "."; host and user stay null, so
	 * getConnectionType reports WRONG_CONFIG until they are set.
	 */
	private int port = 22;
	private String user = null;
	private String pass = null;	
	private String dir = ".";
	private String sftpPrivateKey = null;
	private String sftpPublicKey =  null;
	private String sftpPrivateKeyPass = null;	
	/**
	 * Set only on failure; a later successful check leaves the old message in place.
	 */
	private String errorMessage = "";

	public SftpHostConfig() {
	}

	public SftpHostConfig(String host, int port, String user, String pass,
			String dir) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.pass = pass;
		this.dir = dir;
	}

	/**
	 * Returns the proper connection if the User/Pass or if the 
	 * Public/Private key is set. 
	 * @return the connection type, or WRONG_CONFIG
	 */
	public String getConnectionType()
	{
		// Host, user and dir are required for either connection type.
		if (host==null || user == null || dir== null || host.length()==0 || user.length() == 0 || dir.length() == 0) { 
		     errorMessage = "Missing SFTP parameters.";
		     return WRONG_CONFIG; 
		}
		
		// A non-empty password takes precedence over any key settings.
		if ( this.host != null && this.user != null && this.pass != null
				&& !this.host.isEmpty() && !this.user.isEmpty() && !this.pass.isEmpty()) {
			return USER_PASS_CONNECTION;
		}
		else if ( this.sftpPrivateKey != null && this.sftpPrivateKey.length() > 0) {
			boolean pubKeyExist = false;
			boolean keyExist = doesFileExist(sftpPrivateKey);
			if (keyExist) {
				// Without a public key path, the private key path plus ".pub" is stored and
				// checked: "/keys/id_rsa" leads to "/keys/id_rsa.pub".
				if (sftpPublicKey == null || sftpPublicKey.length() == 0) sftpPublicKey = sftpPrivateKey + ".pub";
				pubKeyExist = doesFileExist(sftpPublicKey);
				if (pubKeyExist) {
					return PUBLIC_KEY_CONNECTION;
				} else {
					errorMessage = "SFTP Public key " + sftpPublicKey + " does not exist!";
					return WRONG_CONFIG;
				}
			}
			else {
				errorMessage = "SFTP key " + sftpPrivateKey + " does not exist!";
				return WRONG_CONFIG;
			}
		}
		else {
			errorMessage = "Missing SFTP Private/Public Keys in XML File. ";
			return WRONG_CONFIG;
		}		
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String sftpHost) {
		this.host = sftpHost;
	}


	public int getPort() {
		return port;
	}
	public void setPort(int sftpPort) {
		this.port = sftpPort;
	}
	
	public String getUser() {
		return user;
	}
	
	public void setUser(String sftpUser) {
		this.user = sftpUser;
	}

	public String getPass() {
		return pass;
	}
	
	public void setPass(String sftpPass) {
		this.pass = sftpPass;
	}
	
	public String getDir() {
		return dir;
	}
	
	public void setDir(String sftpDir) {
		this.dir = sftpDir;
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

	private boolean doesFileExist(String name) {
		boolean exist = false;
		// java.io.File resolves a relative name against the process working directory.
		File file = new File(name);
		if ( file != null && file.exists() ) {
			exist = true;
		}
 		return exist;	
	}

	@Override
	public String toString() {
		// The password and key fields are left out of this text.
		return "Config Host : " + host + " port : " + port + " user " + user
				+ " target directory " + dir;
	}
}
