/*
 * Loads and saves server policies as XML files kept in one policy directory. A policy file holds a
 * SEPARATOR value and exactly one SERVER_POLICY element whose CDATA carries separator-delimited
 * key/value properties. It also holds a FILTERS group, plus an NGFILTERS group for the extended
 * type, whose FILTER elements each carry one filter's properties in CDATA. Reading goes from
 * stream to DOM to Properties, then into createServerPolicy or createServerPolicyMSP, which fill
 * the mutable Init subclasses. Writing runs the other way through getMainProperties, createXML and
 * XMLFactory.writeXml into the file chosen by getFile, and both directions share the key
 * constants.
 */
package com.britevio.shared.ext;

import com.britevio.log.RTLogger;
import com.britevio.shared.SecureDocumentBuilderFactory;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.exceptions.ConfigException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServerPolicyFactory {
    // FILTER
    public static final String FILTER = "FILTER";
    /**
     * Tag of the element that groups ordinary filters; parseFilters searches by it and createXML
     * writes it. The keys from ID through TI_MASK are property names inside the SERVER_POLICY
     * CDATA, used by both the reader and the writer.
     */
    public static final String FILTERS = "FILTERS";
    public static final String ID = "ID";
    public static final String NAME = "NAME";
    public static final String EXPECTED_DURATION = "EXPECTED_DURATION";
    /**
     * Read into setIsEndTime and written from getIsEndTime, so IET and ENT must stay paired with
     * those accessors rather than with their letters.
     */
    public static final String IET = "IET";
    public static final String ENT = "ENT";
    public static final String ACTION = "ACTION";
    public static final String POSTACTION = "POSTACTION";
    public static final String DESCRIPTION = "DESCRIPTION";
    public static final String OWNER = "OWNER";
    public static final String ENABLED = "ENABLED";
    public static final String ENABLEDBY = "ENABLEDBY";
    public static final String DISABLEDDBY = "DISABLEDDBY";
    /**
     * The three TI_ keys together rebuild a TimeInterval; TI_FT decides whether the interval is
     * read at all, as traced in createServerPolicy.
     */
    public static final String TI_FT = "TI_FT";
    public static final String TI_INTERVAL = "TI_INTERVAL";
    public static final String TI_MASK = "TI_MASK";

    // MSP main params
    public static final String SERVER_POLICY = "SERVER_POLICY";

    /**
     * Keys from here to IS_OVERWRITE_KPI appear only in the extended form, which
     * createServerPolicyMSP reads and getMainPropertiesMSP writes.
     */
    public static final String SET_HOST = "SET_HOST";
    public static final String SET_APPLICATION = "SET_APPLICATION";
    public static final String SET_GROUP = "SET_GROUP";
    public static final String SET_OBJECT = "SET_OBJECT";
    public static final String SET_SEVERITY = "SET_SEVERITY";
    public static final String SET_TEXT = "SET_TEXT";
    public static final String INSERT_AS_CLOSED = "INSERT_AS_CLOSED";
    /**
     * Prefix for numbered keys; the reader checks only CA1 through CA15, for example "CA3", and
     * ignores any higher number.
     */
    public static final String CA = "CA";

    /**
     * Await settings: three of these are parsed as booleans, while AWAIT_INTERVAL and
     * AWAIT_SET_TEXT are kept as raw strings.
     */
    public static final String AWAIT = "AWAIT";
    public static final String AWAIT_DROP_ORIGINAL = "AWAIT_DROP_ORIGINAL";
    public static final String AWAIT_ACKNOWLEDE = "AWAIT_ACKNOWLEDE";
    public static final String AWAIT_INTERVAL = "AWAIT_INTERVAL";
    public static final String AWAIT_SET_TEXT = "AWAIT_SET_TEXT";
    public static final String AWAIT_INSERT_AS_CLOSED = "AWAIT_INSERT_AS_CLOSED";

    public static final String SET_KEY = "SET_KEY";
    public static final String SET_CLOSE_MASK = "SET_CLOSE_MASK";

    /**
     * Tag of the second filter group, which only the extended form reads and writes; its children
     * still use the FILTER tag.
     */
    public static final String NGFILTERS = "NGFILTERS";

    public static final String SET_AA = "SET_AA";
    public static final String SET_AA_NODE = "SET_AA_NODE";

    public static final String DEDUPL = "DEDUPL";
    public static final String DEDUPL_KEYONLY = "DEDUPL_KEYONLY";

    public static final String IS_OVERWRITE_DEDUPL = "IS_OVERWRITE_DEDUPL";
    public static final String IS_OVERWRITE_KPI = "IS_OVERWRITE_KPI";


    /**
     * Relative default path, resolved against the working directory; the constructor keeps it when
     * passed null.
     */
    protected String directory = "srv/srv_policies";
    /**
     * Parent folder for every file that getFile builds.
     */
    protected File dir;

    /**
     * Fixes the storage folder at construction, so later saves can assume it exists. A null
     * argument keeps the default path. A missing folder is created together with its parents, and
     * failing that throws. A plain file already sitting at that path also throws, because nothing
     * could be written inside it.
     */
    public ServerPolicyFactory(String directory) throws Exception {
        super();
        if (directory != null) {
            this.directory = directory;
        }
        this.dir = new File(this.directory);
        if (!this.dir.exists()) {
            if (!this.dir.mkdirs()) {
                throw new Exception("Can't create required directory: " + this.directory);
            }
        }
        if (!this.dir.isDirectory()) {
            throw new Exception("Missed required directory: " + this.directory + ". Conflict file with the same found.");
        }
    }

    public String getDirectory() {
        return directory;
    }

    public File getDir() {
        return dir;
    }

    /**
     * File wrapper for the plain reader. A missing or unreadable file gives null without any log
     * entry. A parse or validation failure is logged at levels 1 and 2 and also gives null, so
     * callers must treat null as "skip this file". The stream is closed by try-with-resources on
     * every path.
     */
    public OutagePolicy initServerPolicy(File file) {
        if (file.exists() && file.canRead()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                return initServerPolicy(fileInputStream);
            } catch (Exception e) {
                RTLogger.print(1, "Failed processing file: " + file.getName() + " " + e.getMessage());
                RTLogger.print(2, "", e);
            }
        }
        return null;
    }

    /**
     * Same wrapper for the extended reader, with the same null-on-failure contract.
     */
    public ExtendedServerPolicy initServerPolicyMSP(File file) {
        if (file.exists() && file.canRead()) {
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                return initServerPolicyMSP(fileInputStream);
            } catch (Exception e) {
                RTLogger.print(1, "Failed processing file: " + file.getName() + " " + e.getMessage());
                RTLogger.print(2, "", e);
            }
        }
        return null;
    }

    /**
     * Parses one plain policy, throwing ConfigException unless the document holds exactly one
     * SERVER_POLICY element with a CDATA child. Both zero and two such elements are rejected.
     */
    public OutagePolicy initServerPolicy(InputStream io) throws SAXException, ParserConfigurationException, IOException {
        Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(io);
        // Separator and version come from the document itself, so files written with another
        // separator still parse.
        String separator = XMLFactory.getSeparator(doc);
        int version = XMLFactory.getVersion(doc);

        NodeList nlist = doc.getElementsByTagName(ServerPolicyFactory.SERVER_POLICY);
        if (nlist.getLength() != 1)
            throw new ConfigException("Invalid " + ServerPolicyFactory.SERVER_POLICY);
        Node item = nlist.item(0);
        Node cdata = XMLFactory.searchCDATA(item);
        if (cdata == null) {
            throw new ConfigException("Error: NO CDATA section found for:" + item.getNodeName());
        }

        // Only the main CDATA is trimmed before splitting; the filter CDATA in parseFilters is
        // passed through untrimmed.
        String data = cdata.getNodeValue().trim();
        Properties mainProperties = XMLFactory.extractProperties(separator, data);
        // VERSION is added after extraction, so the document's version replaces any VERSION key
        // inside the CDATA.
        mainProperties.setProperty("VERSION", "" + version);
        List<ForwardFilter> ff = parseFilters(FILTERS, doc, separator);
        return createServerPolicy(mainProperties, ff);
    }

    /**
     * Extended reader: the same validation as the plain one, but it also collects the NGFILTERS
     * group. Each group is searched separately, so a filter never lands in both lists.
     */
    public ExtendedServerPolicy initServerPolicyMSP(InputStream io) throws SAXException, ParserConfigurationException, IOException {
        Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(io);
        String separator = XMLFactory.getSeparator(doc);
        int version = XMLFactory.getVersion(doc);

        NodeList nlist = doc.getElementsByTagName(ServerPolicyFactory.SERVER_POLICY);
        if (nlist.getLength() != 1)
            throw new ConfigException("Invalid " + ServerPolicyFactory.SERVER_POLICY);
        Node item = nlist.item(0);
        Node cdata = XMLFactory.searchCDATA(item);
        if (cdata == null) {
            throw new ConfigException("Error: NO CDATA section found for:" + item.getNodeName());
        }
        String data = cdata.getNodeValue().trim();
        Properties mainProperties = XMLFactory.extractProperties(separator, data);
        mainProperties.setProperty("VERSION", "" + version);
        List<ForwardFilter> ff = parseFilters(FILTERS, doc, separator);
        List<ForwardFilter> ng_ff = parseFilters(NGFILTERS, doc, separator);
        return createServerPolicyMSP(mainProperties, ff, ng_ff);
    }

    /**
     * Builds the policy from properties. Only ID and NAME are mandatory, and each throws
     * ParserConfigurationException when absent. Every other field is optional: when a value is
     * missing or malformed, its setter is skipped and the policy keeps its constructor default.
     * The filters are attached unchanged at the end.
     */
    public OutagePolicy createServerPolicy(Properties mainAttributes, List<ForwardFilter> filters) throws ParserConfigurationException {
        String uuid = mainAttributes.getProperty(ServerPolicyFactory.ID);
        if (uuid == null)
            throw new ParserConfigurationException("Empty " + ServerPolicyFactory.ID);

        String name = mainAttributes.getProperty(ServerPolicyFactory.NAME);
        if (name == null) {
            throw new ParserConfigurationException("Empty " + ServerPolicyFactory.NAME);
        }
        InitServerPolicy sp = new InitServerPolicy(uuid, name);

        // A missing key gives Long.parseLong(null), which throws NumberFormatException. It is
        // caught and logged at debug level, so "abc" and an absent value are handled the same way.
        String value = mainAttributes.getProperty(ServerPolicyFactory.EXPECTED_DURATION);
        try {
            sp.setExpectedDuration(Long.parseLong(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }

        value = mainAttributes.getProperty(ServerPolicyFactory.ENT);
        try {
            sp.setIsEnableTime(Long.parseLong(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.IET);
        try {
            sp.setIsEndTime(Long.parseLong(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.ACTION);
        try {
            sp.setAction(Integer.parseInt(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.POSTACTION);
        try {
            sp.setPostAction(Integer.parseInt(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.DESCRIPTION);
        if (value != null) {
            sp.setDescription(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.ENABLED);
        // Boolean.parseBoolean yields true only for "true" in any case, so "yes" or "1" disable
        // the policy.
        if (value != null) {
            sp.setEnabled(Boolean.parseBoolean(value));
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.OWNER);
        if (value != null) {
            sp.setOwner(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.ENABLEDBY);
        if (value != null) {
            sp.setEnabledBy(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.DISABLEDDBY);
        if (value != null) {
            sp.setDisabledBy(value);
        }

        String ti_firstTime = mainAttributes.getProperty(ServerPolicyFactory.TI_FT);
        String ti_interval = mainAttributes.getProperty(ServerPolicyFactory.TI_INTERVAL);
        String ti_mask = mainAttributes.getProperty(ServerPolicyFactory.TI_MASK);
        // The interval is built only when TI_FT exists. With TI_FT "1000" and TI_INTERVAL missing,
        // parseLong(null) throws and is caught as a Throwable. Only a level-3 line is logged and
        // the policy is left without an interval.
        if (ti_firstTime != null) {
            try {
                TimeMask tm = null;
                // A mask of 10 characters or fewer is treated as absent, so the interval runs with
                // a null TimeMask; the writer applies the same length test.
                if (ti_mask != null && ti_mask.length() > 10) {
                    tm = new TimeMask(ti_mask);
                }
                TimeInterval ti = new TimeInterval(Long.parseLong(ti_firstTime), Long.parseLong(ti_interval), tm);
                sp.setTimeInterval(ti);
            } catch (Throwable e) {
                RTLogger.print(3, "TimeInterval error parsing: " + sp + " tm " + ti_mask);
            }
        }


        sp.setFilters(filters);
        return sp;
    }

    /**
     * Extended builder: it repeats the plain field handling and then applies the extended keys.
     * String keys are copied as given, and boolean keys use parseBoolean. Absent keys leave the
     * defaults in place. Both filter lists are attached, the node group list last.
     */
    public ExtendedServerPolicy createServerPolicyMSP(Properties mainAttributes, List<ForwardFilter> filters, List<ForwardFilter> ng_filters) throws ParserConfigurationException {
        String uuid = mainAttributes.getProperty(ServerPolicyFactory.ID);
        if (uuid == null)
            throw new ParserConfigurationException("Empty " + ServerPolicyFactory.ID);

        String name = mainAttributes.getProperty(ServerPolicyFactory.NAME);
        if (name == null) {
            throw new ParserConfigurationException("Empty " + ServerPolicyFactory.NAME);
        }
        InitExtendedServerPolicy sp = new InitExtendedServerPolicy(uuid, name);

        String value = mainAttributes.getProperty(ServerPolicyFactory.EXPECTED_DURATION);
        try {
            sp.setExpectedDuration(Long.parseLong(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }

        value = mainAttributes.getProperty(ServerPolicyFactory.ENT);
        try {
            sp.setIsEnableTime(Long.parseLong(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.IET);
        try {
            sp.setIsEndTime(Long.parseLong(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.ACTION);
        try {
            sp.setAction(Integer.parseInt(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.POSTACTION);
        try {
            sp.setPostAction(Integer.parseInt(value));
        } catch (Exception e) {
            RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.DESCRIPTION);
        if (value != null) {
            sp.setDescription(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.ENABLED);
        if (value != null) {
            sp.setEnabled(Boolean.parseBoolean(value));
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.OWNER);
        if (value != null) {
            sp.setOwner(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.ENABLEDBY);
        if (value != null) {
            sp.setEnabledBy(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.DISABLEDDBY);
        if (value != null) {
            sp.setDisabledBy(value);
        }

        String ti_firstTime = mainAttributes.getProperty(ServerPolicyFactory.TI_FT);
        String ti_interval = mainAttributes.getProperty(ServerPolicyFactory.TI_INTERVAL);
        String ti_mask = mainAttributes.getProperty(ServerPolicyFactory.TI_MASK);
        // Same TimeInterval rule as the plain builder: TI_FT gates it, a short mask is dropped,
        // and any failure is logged at level 3 without being rethrown.
        if (ti_firstTime != null) {
            try {
                TimeMask tm = null;
                if (ti_mask != null && ti_mask.length() > 10) {
                    tm = new TimeMask(ti_mask);
                }
                TimeInterval ti = new TimeInterval(Long.parseLong(ti_firstTime), Long.parseLong(ti_interval), tm);
                sp.setTimeInterval(ti);
            } catch (Throwable e) {
                RTLogger.print(3, "TimeInterval error parsing: " + sp + " tm " + ti_mask);
            }
        }

        sp.setFilters(filters);

        value = mainAttributes.getProperty(ServerPolicyFactory.SET_HOST);
        if (value != null) {
            sp.setSetHost(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.SET_APPLICATION);
        if (value != null) {
            sp.setSetApplication(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.SET_GROUP);
        if (value != null) {
            sp.setSetGroup(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.SET_OBJECT);
        if (value != null) {
            sp.setSetObject(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.SET_SEVERITY);
        if (value != null) {
            sp.setSetSeverity(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.SET_TEXT);
        if (value != null) {
            sp.setSetText(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.INSERT_AS_CLOSED);
        if (value != null) {
            try {
                sp.setInsertAsClosed(Boolean.parseBoolean(value));
            } catch (Exception e) {
                RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
            }
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.AWAIT);
        if (value != null) {
            try {
                sp.setAwait(Boolean.parseBoolean(value));
            } catch (Exception e) {
                RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
            }
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.AWAIT_DROP_ORIGINAL);
        if (value != null) {
            try {
                sp.setAwaitDropOriginal(Boolean.parseBoolean(value));
            } catch (Exception e) {
                RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
            }
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.AWAIT_ACKNOWLEDE);
        if (value != null) {
                sp.setAwaitAcknowledge(Boolean.parseBoolean(value));
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.AWAIT_INSERT_AS_CLOSED);
        if (value != null) {
            sp.setAwaitInsertAsClosed(Boolean.parseBoolean(value));
        }
        // The await interval is stored as the raw string, and its format is left to
        // ExtendedServerPolicy.
        value = mainAttributes.getProperty(ServerPolicyFactory.AWAIT_INTERVAL);
        if (value != null) {
            sp.setAwaitInterval(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.AWAIT_SET_TEXT);
        if (value != null) {
            sp.setAwaitSetText(value);
        }

        value = mainAttributes.getProperty(ServerPolicyFactory.SET_KEY);
        if (value != null) {
            sp.setSetKey(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.SET_CLOSE_MASK);
        if (value != null) {
            sp.setSetCloseMask(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.SET_AA);
        if (value != null) {
            sp.setSetAutoAction(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.SET_AA_NODE);
        if (value != null) {
            sp.setSetAutoActionNode(value);
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.DEDUPL);
        if (value != null) {
            try {
                sp.setDeduplicate(Boolean.parseBoolean(value));
            } catch (Exception e) {
                RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
            }
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.DEDUPL_KEYONLY);
        if (value != null) {
            try {
                sp.setDeduplicateKeyOnly(Boolean.parseBoolean(value));
            } catch (Exception e) {
                RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
            }
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.IS_OVERWRITE_DEDUPL);
        if (value != null) {
            try {
                sp.setOverwriteDeDuplication(Boolean.parseBoolean(value));
            } catch (Exception e) {
                RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
            }
        }
        value = mainAttributes.getProperty(ServerPolicyFactory.IS_OVERWRITE_KPI);
        if (value != null) {
            try {
                sp.setOverwriteAV_KPI(Boolean.parseBoolean(value));
            } catch (Exception e) {
                RTLogger.getStaticLogger().debug("error parsing : {}", value, e);
            }
        }
        // Probes CA1 through CA15 in order and passes each hit to addCAs under its full key. For
        // example, CA2 and CA7 present give exactly two entries.
        for (int i = 1; i <= 15; i++) {
            value = mainAttributes.getProperty(ServerPolicyFactory.CA + i);
            if (value != null) {
                sp.addCAs(ServerPolicyFactory.CA + i, value);
            }
        }

        sp.setNodeGroupFilters(ng_filters);
        return sp;
    }

    /**
     * Overwrites the policy's file in the configured directory with freshly built XML. The file
     * name depends on the runtime type, as getFile shows.
     */
    public void saveServerPolicy(OutagePolicy sp) {
        File file = this.getFile(sp);
        Document doc = createXML(sp);
        XMLFactory.writeXml(doc, file);
    }

    /**
     * Extended counterpart of saveServerPolicy. Overload resolution picks
     * createXML(ExtendedServerPolicy) here, so the NGFILTERS group is written.
     */
    public void saveExtendedServerPolicy(ExtendedServerPolicy sp) {
        File file = this.getFile(sp);
        Document doc = createXML(sp);
        XMLFactory.writeXml(doc, file);
    }

    /**
     * Chooses the file suffix by runtime type. ExtendedServerPolicy is tested first because it can
     * be passed where OutagePolicy is expected, and reordering the tests would give it ".sp.xml".
     * For ID "p1" an extended policy maps to dir/p1.mp.xml. A type matching none of the three
     * gives null.
     */
    public File getFile(ServerPolicyTemplate sp) {
        File file = null;
        if (sp instanceof ExtendedServerPolicy) {
            file = new File(this.getDir(), sp.getID() + ".mp.xml");
        } else if (sp instanceof OutagePolicy) {
            file = new File(this.getDir(), sp.getID() + ".sp.xml");
        } else if (sp instanceof AgentOutagePolicy) {
            file = new File(this.getDir(), sp.getID() + ".ap.xml");
        }
        return file;
    }

    /**
     * Builds the plain XML in memory: the SP root, then SEPARATOR, SERVER_POLICY, and FILTERS with
     * one FILTER per filter in list order. Root is attached to the document last. A failure is
     * therefore logged and returns either null or a document with no root element, never a
     * half-filled root.
     */
    public Document createXML(OutagePolicy sp) {
        Document doc = null;
        try {
            doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("SP");
            Element separator = doc.createElement("SEPARATOR");
            // The separator written here is passed again to each getCDATA call, so the declared
            // separator matches the one used to join the properties.
            separator.setTextContent("\u25ba");
            root.appendChild(separator);

            Element spMain = XMLFactory.getCDATA(doc, SERVER_POLICY, getMainProperties(sp), "\u25ba");
            root.appendChild(spMain);
            Element ffSubRoot = doc.createElement(FILTERS);
            root.appendChild(ffSubRoot);
            List<ForwardFilter> arr = sp.getFilters();
            for (ForwardFilter forwardFilter : arr) {
                Element cel = XMLFactory.getCDATA(doc, FILTER, forwardFilter.getProperties(), "\u25ba");
                ffSubRoot.appendChild(cel);
            }
            root.appendChild(ffSubRoot);
            doc.appendChild(root);
        } catch (Throwable e) {
            RTLogger.print(1, "Failed creation of ServerPolicy xml: " + e.getMessage());
            RTLogger.print(2, "", e);
        }
        return doc;
    }

    /**
     * Extended XML: the same layout as the plain form plus an NGFILTERS element, whose children
     * are also tagged FILTER. Unlike the plain version this one catches Exception rather than
     * Throwable, so Errors propagate to the caller.
     */
    public Document createXML(ExtendedServerPolicy mp) {
        Document doc = null;
        try {
            doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("SP");
            Element separator = doc.createElement("SEPARATOR");
            separator.setTextContent("\u25ba");
            root.appendChild(separator);

            Element spMain = XMLFactory.getCDATA(doc, SERVER_POLICY, getMainPropertiesMSP(mp), "\u25ba");
            root.appendChild(spMain);
            Element ffSubRoot = doc.createElement(FILTERS);
            List<ForwardFilter> arr = mp.getFilters();
            for (ForwardFilter forwardFilter : arr) {
                Element cel = XMLFactory.getCDATA(doc, FILTER, forwardFilter.getProperties(), "\u25ba");
                ffSubRoot.appendChild(cel);
            }
            root.appendChild(ffSubRoot);
            Element ngffSubRoot = doc.createElement(NGFILTERS);
            List<ForwardFilter> ng_arr = mp.getNodeGroupFilters();
            for (ForwardFilter forwardFilter : ng_arr) {
                Element cel = XMLFactory.getCDATA(doc, FILTER, forwardFilter.getProperties(), "\u25ba");
                ngffSubRoot.appendChild(cel);
            }
            root.appendChild(ngffSubRoot);
            doc.appendChild(root);
        } catch (Exception e) {
            RTLogger.print(1, "Failed creation of ServerPolicy xml: " + e.getMessage());
            RTLogger.print(2, "", e);
        }
        return doc;
    }

    /**
     * Flattens the plain fields into the key/value form that createServerPolicy reads back.
     * Numbers and booleans become strings through concatenation. Properties rejects null values,
     * so the description, owner and enabledBy/disabledBy getters must return non-null for
     * createXML to succeed.
     */
    protected Properties getMainProperties(OutagePolicy sp) {
        Properties pr = new Properties();
        pr.setProperty(ServerPolicyFactory.ID, sp.getID());
        pr.setProperty(ServerPolicyFactory.NAME, sp.getName());
        pr.setProperty(ServerPolicyFactory.EXPECTED_DURATION, "" + sp.getExpectedDuration());
        pr.setProperty(ServerPolicyFactory.ENT, "" + sp.getIsEnableTime());
        pr.setProperty(ServerPolicyFactory.IET, "" + sp.getIsEndTime());
        pr.setProperty(ServerPolicyFactory.ACTION, "" + sp.getAction());
        pr.setProperty(ServerPolicyFactory.POSTACTION, "" + sp.getPostAction());
        pr.setProperty(ServerPolicyFactory.DESCRIPTION, sp.getDescription());
        pr.setProperty(ServerPolicyFactory.ENABLED, "" + sp.isEnabled());
        pr.setProperty(ServerPolicyFactory.ENABLEDBY, sp.getEnabledBy());
        pr.setProperty(ServerPolicyFactory.OWNER, sp.getOwner());
        pr.setProperty(ServerPolicyFactory.DISABLEDDBY, sp.getDisabledBy());

        // The TI keys are written only when an interval exists, and the mask only when it is
        // longer than 10 characters. A reload then rebuilds the same interval, with the mask or
        // without it.
        if (sp.getTimeInterval() != null) {
            pr.setProperty(ServerPolicyFactory.TI_FT, "" + sp.getTimeInterval().getFirstStart());
            pr.setProperty(ServerPolicyFactory.TI_INTERVAL, "" + sp.getTimeInterval().getInterval());
            TimeMask timeMask = sp.getTimeInterval().getTimeMask();
            if (timeMask != null && timeMask.getMask() != null && timeMask.getMask().length() > 10) {
                pr.setProperty(ServerPolicyFactory.TI_MASK, "" + timeMask.getMask());
            }
        }
        return pr;
    }

    /**
     * Starts from the plain key set and adds the extended keys on top. As in getMainProperties,
     * every string getter used here must return non-null or the build fails inside createXML.
     */
    protected Properties getMainPropertiesMSP(ExtendedServerPolicy mp) {
        Properties pr = this.getMainProperties(mp);
        pr.setProperty(ServerPolicyFactory.OWNER, mp.getOwner());

        pr.setProperty(ServerPolicyFactory.SET_HOST, mp.getSetHost());
        pr.setProperty(ServerPolicyFactory.SET_APPLICATION, mp.getSetApplication());
        pr.setProperty(ServerPolicyFactory.SET_GROUP, mp.getSetGroup());
        pr.setProperty(ServerPolicyFactory.SET_OBJECT, mp.getSetObject());
        pr.setProperty(ServerPolicyFactory.SET_TEXT, mp.getSetText());
        pr.setProperty(ServerPolicyFactory.SET_SEVERITY, mp.getSetSeverity());
        pr.setProperty(ServerPolicyFactory.INSERT_AS_CLOSED, "" + mp.isInsertAsClosed());

        pr.setProperty(ServerPolicyFactory.AWAIT, "" + mp.isAwait());
        pr.setProperty(ServerPolicyFactory.AWAIT_DROP_ORIGINAL, "" + mp.isAwaitDropOriginal());
        pr.setProperty(ServerPolicyFactory.AWAIT_ACKNOWLEDE, "" + mp.isAwaitAcknowlede());
        pr.setProperty(ServerPolicyFactory.AWAIT_INTERVAL, mp.getAwaitInterval());
        pr.setProperty(ServerPolicyFactory.AWAIT_SET_TEXT, mp.getAwaitSetText());
        pr.setProperty(ServerPolicyFactory.AWAIT_INSERT_AS_CLOSED, "" + mp.isAwaitInsertAsClosed());

        pr.setProperty(ServerPolicyFactory.SET_KEY, mp.getSetKey());
        pr.setProperty(ServerPolicyFactory.SET_CLOSE_MASK, mp.getSetCloseMask());
        pr.setProperty(ServerPolicyFactory.SET_AA, mp.getSetAutoAction());
        pr.setProperty(ServerPolicyFactory.SET_AA_NODE, mp.getSetAutoActionNode());

        pr.setProperty(ServerPolicyFactory.DEDUPL, "" + mp.isDeduplicate());
        pr.setProperty(ServerPolicyFactory.DEDUPL_KEYONLY, "" + mp.isDeduplicateKeyOnly());
        pr.setProperty(ServerPolicyFactory.IS_OVERWRITE_DEDUPL, "" + mp.isOverwriteDeDuplication());
        pr.setProperty(ServerPolicyFactory.IS_OVERWRITE_KPI, "" + mp.isOverwriteAV_KPI());

        // CA entries are written under their own map keys. Only keys named CA1 through CA15 are
        // picked up again by createServerPolicyMSP.
        Map<String, String> cas = mp.getCAs();
        if (cas != null && cas.size() > 0) {
            for (Map.Entry<String, String> en : cas.entrySet()) {
                pr.setProperty(en.getKey(), en.getValue());
            }
        }
        return pr;
    }


    /**
     * Collects the filters under the first element with the given group tag, or returns an empty
     * list when there is none. Callers therefore always get a list, never null.
     */
    public List<ForwardFilter> parseFilters(String groupTagName, Document doc, String separator) throws ParserConfigurationException {
        // where the  filters will be stored
        ArrayList<ForwardFilter> listOfCondition = new ArrayList<>(0);

        NodeList nlist = doc.getElementsByTagName(groupTagName);
        if (nlist.getLength() > 0) {
            Node item = nlist.item(0);

            // The group is deep-copied into a fresh document so that the FILTER search below sees
            // only this group. Searching the original document would also return the FILTER
            // children of the other group.
            Document docMonitor = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            Node newMon = docMonitor.importNode(item, true);
            docMonitor.appendChild(newMon);

            // extract all FILTER nodes
            NodeList condList = docMonitor.getElementsByTagName(FILTER);
            listOfCondition.ensureCapacity(condList.getLength());

            for (int k = 0; k < condList.getLength(); k++) {
                Node cdataCond = XMLFactory.searchCDATA(condList.item(k));

                // Each filter's CDATA is split with the same separator as the main properties.
                String ddata = cdataCond.getNodeValue();
                Properties cprops = XMLFactory.extractProperties(separator, ddata);

                // store properties and other info for later use
                try {
                    // A filter that ForwardFilter.getInstance rejects with a RuntimeException is
                    // logged at level 3 and skipped, so the remaining filters still load. Order
                    // follows the document order.
                    listOfCondition.add(ForwardFilter.getInstance(cprops));
                } catch (RuntimeException e) {
                    RTLogger.print(3, "Forward Filter init failed.", e);
                }
            }
        }
        return listOfCondition;
    }

    /**
     * Mutable subclass used only while building a policy from stored properties. It exposes
     * setters for the enabled flag and for who enabled or disabled the policy.
     */
    public static class InitServerPolicy extends OutagePolicy {

        public InitServerPolicy(String uuid, String name) {
            super(uuid, name);
        }

        public void setEnabledBy(String enabledBy) {
            this.m_enabledBy = enabledBy;
        }

        public void setDisabledBy(String disabledBy) {
            this.m_disabledBy = disabledBy;
        }

        public void setEnabled(boolean state) {
            m_enabled.set(state);
        }

    }

    /**
     * Extended counterpart of InitServerPolicy, giving createServerPolicyMSP the same write access
     * to the enabled state and the enabledBy/disabledBy fields.
     */
    public static class InitExtendedServerPolicy extends ExtendedServerPolicy {

        public InitExtendedServerPolicy(String uuid, String name) {
            super(uuid, name);
        }

        public void setEnabledBy(String enabledBy) {
            this.m_enabledBy = enabledBy;
        }

        public void setDisabledBy(String disabledBy) {
            this.m_disabledBy = disabledBy;
        }

        public void setEnabled(boolean state) {
            m_enabled.set(state);
        }

    }

}
