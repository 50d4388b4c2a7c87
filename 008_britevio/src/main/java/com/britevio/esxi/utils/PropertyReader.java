/*
 * Loads a Java properties file named on the command line from the spi folder under a working
 * directory, and logs its entries when debug logging is on.
 */
package com.britevio.esxi.utils;

import com.britevio.esxi.EsxiTop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyReader {
	
	public static Logger logger = LoggerFactory.getLogger(PropertyReader.class); 
	
	public static Properties getProperties(String path, String fileName){
		File file = new File(path, fileName);
		// Stays null when the file does not exist or cannot be opened. If loading fails partway
		// through, the partly filled object is still returned.
		Properties props = null;
		FileInputStream in = null; 
		
		if(file.exists()) {
			try {		
				in = new FileInputStream(file);
				props = new Properties();
				props.load(in);	
			} catch (FileNotFoundException e) {
				logger.warn("Property File not found", e); 
			} catch (IOException e) {
				logger.error("Error loading properties", e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						logger.error("Error closing stream", e);
					}
					in = null;
				}
			}
		}
		return  props;
	}
	
	public static Properties init(String[] args, String currentWorkDir) {
		// The long option property_file takes precedence over the short pf. With neither present,
		// init returns null without calling getProperties.
		String fileName = StringUtils.getArgValue("property_file", args);
		if( fileName == null ) {
			fileName = StringUtils.getArgValue("pf", args);
		}
		Properties props = null;
		if(fileName != null) { 
			// For a working directory /opt/tool and the file esx.properties, the file read is
			// /opt/tool/spi/esx.properties.
			props = PropertyReader.getProperties(currentWorkDir + "/spi/", fileName);
			if(props != null) {
				Set<Object> keys = props.keySet();
				
				if(EsxiTop.logger.isDebugEnabled()) {
					for(Object obj : keys) {
						EsxiTop.logger.debug(obj + "=" + props.get(obj));
					}
				}
			}
		}
		return props;
	}

}
