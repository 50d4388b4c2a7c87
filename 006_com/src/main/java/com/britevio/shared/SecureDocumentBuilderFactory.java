/*
 * Builds DocumentBuilderFactory instances with DOCTYPE, external entities, external DTD and schema
 * access, XInclude and entity expansion switched off. Each feature or attribute the parser rejects
 * is recorded in a static set and is not tried again on later calls, which avoids a repeated
 * warning per instance.
 */
package com.britevio.shared;

import com.britevio.log.RTLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;

/**
 * Creates DocumentBuilderFactory instances with DOCTYPE declarations and
 * external entity, DTD and schema access disabled.
 */
public class SecureDocumentBuilderFactory
{
	private static final Logger logger = new RTLogger(SecureDocumentBuilderFactory.class);
	/**
	 * Shared by all threads calling newInstance, hence synchronized sets.
	 */
	private static final Set<String> failedAttributes = Collections.synchronizedSet(new HashSet<>());
	private static final Set<String> failedFeatures = Collections.synchronizedSet(new HashSet<>());

	private SecureDocumentBuilderFactory()
	{
	}

	public static DocumentBuilderFactory newInstance()
	{
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			setFeature(dbf, "http://apache.org/xml/features/disallow-doctype-decl", true);
			setFeature(dbf, XMLConstants.FEATURE_SECURE_PROCESSING, true);
			setFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
			setFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
			setFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// An empty string is the JAXP value that permits no protocol for fetching external
			// DTDs or schemas.
			setAttribute(dbf, XMLConstants.ACCESS_EXTERNAL_DTD, "");
			setAttribute(dbf, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			// These two calls are not covered by the per-name skip lists; if they throw, the outer
			// catch logs it and the factory is still returned.
			dbf.setXIncludeAware(false);
			dbf.setExpandEntityReferences(false);
		}
		catch (Exception e)
		{
			logger.warn("XML DBF initialization warning", e);
		}
		return dbf;
	}

	private static void setFeature(DocumentBuilderFactory dbf, String name, boolean flag)
	{
		try
		{
			// A name that failed before is skipped; a new failure is recorded and only logged, so
			// the caller still gets a usable factory.
			if (!failedFeatures.contains(name))
			{
				dbf.setFeature(name, flag);
			}
		}
		catch (Exception e) //NOSONAR
		{
			failedFeatures.add(name);
			logger.warn("XML DocumentBuilderFactory (warning) - can't set feature: {} : {}", name, e);
		}
	}

	private static void setAttribute(DocumentBuilderFactory dbf, String name, String value)
	{
		try
		{
			if (!failedAttributes.contains(name))
			{
				dbf.setAttribute(name, value);
			}
		}
		catch (Exception e) //NOSONAR
		{
			failedAttributes.add(name);
			logger.warn("XML DocumentBuilderFactory (warning) - can't set attribute: {} = {} : {}", name, value, e);
		}
	}
}
