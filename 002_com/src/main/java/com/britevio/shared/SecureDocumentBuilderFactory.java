/*
 * Creates DocumentBuilderFactory instances with DOCTYPE declarations rejected and secure
 * processing on. External entities, external DTD loading, XInclude and entity expansion are turned
 * off, and external DTD and schema access is limited by empty protocol lists. A feature or
 * attribute the parser rejects is logged and recorded in a shared set, and later calls skip it
 * instead of trying again.
 */
package com.britevio.shared;

import com.britevio.log.RTLogger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;

public class SecureDocumentBuilderFactory {

    private static final Logger logger = new RTLogger( SecureDocumentBuilderFactory.class );


    /**
     * Names that threw once, kept in synchronized sets because newInstance can run on several
     * threads at the same time.
     */
    private static final Set<String> failedAttributes = Collections.synchronizedSet(new HashSet<>());
    private static final Set<String> failedFeatures = Collections.synchronizedSet(new HashSet<>());

    private SecureDocumentBuilderFactory() {
    }


    /**
     * Each call returns a new factory. Failures of single settings are caught inside setFeature
     * and setAttribute, so the outer catch handles only the last two calls; the factory is still
     * returned with whatever was applied before the throw.
     */
    public static DocumentBuilderFactory newInstance() {
        final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        try {
            setFeature(dbf, "http://apache.org/xml/features/disallow-doctype-decl", true);
            setFeature(dbf, XMLConstants.FEATURE_SECURE_PROCESSING, true);
            setFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
            setFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
            setFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // An empty value lists no allowed protocols, so fetching an external DTD or schema is
            // refused.
            setAttribute(dbf, XMLConstants.ACCESS_EXTERNAL_DTD, "");
            setAttribute(dbf, XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");

            dbf.setXIncludeAware(false);
            dbf.setExpandEntityReferences(false);
        } catch (final Exception e) {
            logger.warn("XML DBF initialization warning", e);
        }
        return dbf;
    }


    /**
     * Applies the feature unless its name has failed before. The first failure is recorded and
     * logged, and that name is then skipped for all later factories.
     */
    private static void setFeature(final DocumentBuilderFactory dbf, final String name, final boolean flag) {
        try {
            if (!failedFeatures.contains(name)) {
                dbf.setFeature(name, flag);
            }
        } catch (final Exception e) {
            failedFeatures.add(name);
            logger.warn("XML DocumentBuilderFactory (warning) - can't set feature: {} : {}", name, e);
        }
    }

    /**
     * Same skip-and-record rule as setFeature, applied to attributes.
     */
    private static void setAttribute(final DocumentBuilderFactory dbf, final String name, final String value) {
        try {
            if (!failedAttributes.contains(name)) {
                dbf.setAttribute(name, value);
            }
        } catch (final Exception e) {
            failedAttributes.add(name);
            logger.warn("XML DocumentBuilderFactory (warning) - can't set attribute: {} = {} : {}", name, value, e);
        }
    }
}
