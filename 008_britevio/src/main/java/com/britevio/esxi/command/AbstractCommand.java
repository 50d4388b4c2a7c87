/*
 * Base for commands. The constructor rejects a config without a ServiceInstance, and setOptions
 * keeps the previous options map when it is given null.
 */
package com.britevio.esxi.command;

import com.britevio.esxi.exception.EsxiTopException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public abstract class AbstractCommand implements Command {

	public DateFormat SAMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	protected CommandConfig m_config;
	/**
	 * Stays null until setOptions receives a non-null map.
	 */
	protected HashMap<Object, Object> m_options = null;
	
	public AbstractCommand(CommandConfig config) throws EsxiTopException
	{
		if (config.getServiceInstance() == null)
		{
			throw new EsxiTopException("ServiceInstance not set for monitor");
		}
		
		m_config = config;
	}

	@Override
	public void setOptions(HashMap<Object, Object> opts) {
		if(opts!=null)
			m_options=opts;
	}
	



}
