package com.britevio.esxi.connection;

import com.britevio.esxi.types.CLIOpts;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.cli.CommandLine;

/**
 * This class encapsulates the connection attributes needed to EsxiTop connection.
 *
 */
public class ConnectionAttributes {

	/**
	 * Every value comes from the parsed command line; an absent option reads as null.
	 */
	private CommandLine m_opts;

	public ConnectionAttributes(CommandLine opts) {
		m_opts = opts;
	}

	/**
	 * @return username
	 */
	public String getUser() {
		return getString(CLIOpts.USERNAME);
	}

	/**
	* @param decrypt currently ignored
	* @return return password
	*/
	public String getPassword(boolean decrypt) {
		return getString(CLIOpts.PASSWORD);	
	}

	/**
	 * Returns url
	 * @return url
	 * @throws MalformedURLException
	 */
	public URL getURL() throws MalformedURLException{
		return new URL(getString(CLIOpts.URL));
	}
	
	
	/**
	 * Returns url as String
	 * @return url
	 */
	public String getUrlStr(){
		return getString(CLIOpts.URL);
	}

	/**
	 * Returns ignore cert param
	 * @return ignore cert
	 */
	public boolean isIgnorecert() {
		return getBoolean(CLIOpts.IGNORECERT);
	}
	
	public String getHostname() {
		return getString(CLIOpts.HOSTNAME);
	}	
	
	/**
	 * Returns entity name
	 * @return entity name
	 */
	public String getEntityName() {
		return getString(CLIOpts.ENTITY_NAME);
	}
	
	public String getEntityType() {
		return getString(CLIOpts.ENTITY_TYPE);
	}

	private String getString(CLIOpts optName){
		return m_opts.getOptionValue(optName.getValue());
	}
	
	/**
	 * A flag counts as true when the option is present at all; any value given with it is not
	 * read.
	 */
	private boolean getBoolean(CLIOpts optName){
		return m_opts.hasOption(optName.getValue());
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The password is always shown as a fixed mask, so this text can go into logs without
		// revealing it.
		return String.format("Connection with url=%s user=%s password=%s ignorecert=%b", getUrlStr(), getUser(), "****", isIgnorecert());
	}

	
	
}
