/*
 * Keeps the user interface profile as one shared XML document, m_doc, and mirrors it into static
 * maps and lists that the message browser views, the web browser tabs and the action favourites
 * read. load chooses a server file, the local profile.xml or its .bkp backup and parses it.
 * loadSettings then fills the maps from m_doc, and createTree builds a fixed navigation tree;
 * reload repeats these two steps on the current m_doc. In the other direction, createXML rebuilds
 * m_doc from the maps and from the live MessagesView tabs, and StoreJob writes m_doc to
 * profile.xml, either scheduled by storeAndReload or run directly by shutdown and by the
 * old-format converter. None of these calls write a server profile back, and while the shutdown
 * flag is set, load, reload and storeAndReload do nothing.
 */
package com.britevio.boom.gui.settings;

import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.EventBrowserProvider;
import com.britevio.boom.engine.EventFilter;
import com.britevio.boom.engine.EventFilterGroup;
import com.britevio.boom.engine.EventStorageUtils;
import com.britevio.boom.engine.IEventProvider;
import com.britevio.boom.engine.IEventsSummary;
import com.britevio.boom.engine.Repository;
import com.britevio.boom.engine.ServiceDashBoard;
import com.britevio.boom.gui.Activator;
import com.britevio.boom.gui.dialogs.ShowMessageBox;
import com.britevio.boom.gui.utils.FilterFactory;
import com.britevio.boom.gui.views.BrowserView;
import com.britevio.boom.gui.views.MessageBrowserTab;
import com.britevio.boom.gui.views.MessagesView;
import com.britevio.boom.gui.views.MessagesViewFolder;
import com.britevio.boom.gui.views.actions.ViewFilterAction;
import com.britevio.ctrl.sc.IRunnableExt;
import com.britevio.log.RTLogger;
import com.britevio.shared.Action;
import com.britevio.shared.SecureDocumentBuilderFactory;
import com.britevio.shared.XMLFactory;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.TreeObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IViewReference;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * All settings live in static fields, so getInstance and any direct construction share one
 * document and one set of maps. The public constructor reassigns those maps each time it runs, so
 * references handed out by the getters before a second construction no longer follow later loads.
 */
public class UISettings {

      /**
       * Lazily created by getInstance; nothing else in this class assigns it.
       */
      private static UISettings m_UISettings = null;

      /**
       * The three profile types held in m_profileType. While the type is NO_PROFILE, the IB_
       * permission getters ignore the maps and answer with permissive defaults.
       */
      public static String NO_PROFILE = "NO_PROFILE";
      public static String LOCAL_PROFILE = "LOCAL_PROFILE";
      public static String SERVER_PROFILE = "SERVER_PROFILE";

      /**
       * Set only by load: true when a server file was passed, false for the local path. createXML,
       * storeAndReload, shutdown and reset all return early while it is true, so the local
       * profile.xml is left untouched.
       */
      private static boolean m_useServerProfile = false;
      /**
       * createXML turns NO_PROFILE into LOCAL_PROFILE whenever it builds a document, so NO_PROFILE
       * persists only when load or loadSettings sets it after that step.
       */
      private static String m_profileType = NO_PROFILE;
      /**
       * Computed once when the class loads, and recomputed by checkConfigFilePath on every
       * getSettingsFile call. getBackupFile appends ".bkp" to whatever value this holds at that
       * moment.
       */
      public static String GUIConfigFile = Repository.getUserDirectory() + File.separator + "profile.xml";

      /**
       * The one document every part of the class works on. loadSettings reads it, StoreJob writes
       * it to disk, and load, createXML and checkIfOldVersion replace it.
       */
      private static Document m_doc = null;

      /**
       * Rebuilt by createTree after each successful parse; its shape does not depend on the
       * document's content.
       */
      private static GroupTreeObject m_tree = null;
      // ---------------------------------------------------------------------------
      // XML Tree Elements
      // ---------------------------------------------------------------------------

      public static String MSG_VIEW1 = "com.britevio.boom.gui.views.msgview";
      /**
       * View id in "primary:secondary" form. createXML finds this view through MSG_VIEW1 with the
       * secondary id "MsgView2", and createXML_IBUserTabs tags a view's tabs with this id when the
       * view has any secondary id.
       */
      public static String MSG_VIEW2 = "com.britevio.boom.gui.views.msgview:MsgView2";

      /**
       * Attribute names carried by each element under GENERAL_ATTRIBUTES; the element's own tag is
       * the attribute name.
       */
      public static String LABEL = "LABEL";
      public static String VALUE = "VALUE";
      public static String TYPE = "TYPE";

      /**
       * Lower-case sort directions stored in SORT_DIR, GLOBAL_SORT_DIR and after the "|" in
       * SORTING. Readers compare UP case-insensitively and treat any other non-empty value as
       * DOWN.
       */
      public static String DOWN = "down";
      public static String UP = "up";
      public static String TEXT = "TEXT";
      public static String VIEW = "VIEW";
      public static String VIEW_ID = "VIEW_ID";

      public static String TAB = "TAB";
      public static String SHOW_ACTIVE = "SHOW_ACTIVE";
      /**
       * Per-tab sort attributes written by createTabElement and createXML_IBUserTabs.
       * load_IBPredefinedTabs reads them only when neither SORTING nor DEFAULT_SORTING is present,
       * and it does not validate them.
       */
      public static String SORT_COL = "SORT_COL";
      public static String SORT_DIR = "SORT_DIR";

      /**
       * Element and attribute names of a column list. Both the global IB_COL_SETTINGS and each
       * tab's TBLCOLUMNS hold COLUMN children with NAME, POSITION, WIDTH and COLORING.
       */
      public static final String TBLCOLUMNS = "TBLCOLUMNS";
      public static final String COLUMN = "COLUMN";
      public static final String NAME = "NAME";
      public static final String POSITION = "POSITION";
      public static final String WIDTH = "WIDTH";
      public static final String COLORING = "COLORING";

      public static String CLOSABLE = "CLOSABLE";
      public static String MOVEABLE = "MOVEABLE";
      public static String FILTER_LIST = "FILTER_LIST";

      /**
       * A FILTER_LIST holds plain FILTER elements and SERVICE elements. A SERVICE holds group
       * elements carrying GROUP_NAME, and each group holds its filters.
       */
      public static String FILTER = "FILTER";
      public static String SERVICE = "SERVICE";
      public static String SERVICE_NAME = "SERVICE_NAME";
      public static String GROUP = "GROUP";
      public static String GROUP_NAME = "GROUP_NAME";
      public static String ACTIVE = "ACTIVE";

      public static final String _IB_GENERAL = "GENERAL";

      /**
       * Attributes of the IB_GLOBAL element. Each accepts an integer (0 means false, any other
       * integer means true) or a boolean word, as parsed in load_IBGeneral.
       */
      public static String IB_GLOBAL = "IB_GLOBAL";
      public static String CAN_MODIFY_FILTERS = "CAN_MODIFY_FILTERS";
      public static String CAN_MOVE_TABS = "CAN_MOVE_TABS";
      public static String CAN_SORT = "CAN_SORT";
      public static String CAN_SWITCH = "CAN_SWITCH";
      public static String SHOW_INDI_VIEW2 = "SHOW_INDI_VIEW2";

      public static String IB_COL_SETTINGS = "IB_COL_SETTINGS";

      public static String IB_COLOR_OPTIONS = "IB_COLOR_OPTIONS";
      public static String COLORS_INDI_BROWSER = "COLORS_INDI_BROWSER";
      public static String COLORS_OUT_BROWSER = "COLORS_OUT_BROWSER";
      public static String IB_COLOR_ACTIVE = "IB_COLOR_ACTIVE";
      public static String IB_COLOR_CLOSED = "IB_COLOR_CLOSED";
      public static String OB_COLOR_ACTIVE = "OB_COLOR_ACTIVE";
      public static String OB_COLOR_CLOSED = "OB_COLOR_CLOSED";

      public static String ADD_NEW_TABS = "ADD_NEW_TABS";
      public static String GLOBAL_SORT_COL = "GLOBAL_SORT_COL";
      public static String GLOBAL_SORT_DIR = "GLOBAL_SORT_DIR";

      public static String IB_PREDEFINED_FILTERS = "IB_PREDEFINED_FILTERS";

      /**
       * WB_PREDEFINED_TABS and _WB_PREDEFINED_TABS hold the same text. load_WBPredefinedTabs
       * stores under one and createXML_WebBrowser reads under the other, so both reach the same
       * map entry.
       */
      public static final String WB_INTEGRATED = "WB_INTEGRATED";
      public static final String WB_PREDEFINED_TABS = "WB_PREDEFINED_TABS";
      public static String URL = "URL";

      /**
       * ACTIONS and _ACTIONS hold the same text. It names both the top-level section and each
       * favourite entry inside FAVORITES, and each lookup tells them apart only by nesting.
       */
      public static final String ACTIONS = "ACTIONS";
      public static String SORTING = "SORTING";
      /**
       * The underscore-prefixed names are the document skeleton built by createDocument: SETTINGS
       * as root, then GENERAL_ATTRIBUTES, INDICATION_BROWSER, WEB_BROWSER and ACTIONS.
       */
      public static final String _SETTINGS = "SETTINGS";
      public static final String _GENERAL_ATTRIBUTES = "GENERAL_ATTRIBUTES";

      public static final String _INDICATION_BROWSER = "INDICATION_BROWSER";
      public static final String _IB_PREDEFINED_VIEWS = "PREDEFINED_VIEWS";
      public static final String _IB_PREDEFINED_TABS = "PREDEFINED_TABS";
      public static final String _IB_USER_TABS = "USER_TABS";

      public static final String _WEB_BROWSER = "WEB_BROWSER";
      public static final String _WB_PREDEFINED_TABS = "WB_PREDEFINED_TABS";
      public static final String _WB_USER_TABS = "WB_USER_TABS";

      public static final String _ACTIONS = "ACTIONS";
      public static final String _ACTION_FAVORITES = "FAVORITES";

      // ---------------------------------------------------------------------------
      // INTERNAL Object Elements
      // ---------------------------------------------------------------------------

      private static Map<String, GenAttribute> _GeneralAttributes = null;
      /**
       * Holds Boolean values under the CAN_/SHOW_ flag keys and String values under
       * GLOBAL_SORT_COL and GLOBAL_SORT_DIR. Readers convert values with "+ \"\"", so a missing
       * key reads as the text "null" and parses to false.
       */
      private static Map<String, Object> _IBGlobalSettings = null;

      /**
       * Keyed by column name. After load_IBGeneral, positions run 0..n-1 without gaps, and every
       * column in EventStorageUtils.defaultColumnWidth has an entry.
       */
      private static Map<String, TblColumn> _IBGlobalColSettings = null;
      /**
       * Keyed by the four *_COLOR_ACTIVE / *_COLOR_CLOSED constants.
       */
      private static Map<String, Color> _IBGlobalColors = null;

      /**
       * Keyed by view id; load_IBPredefinedViews accepts only MSG_VIEW1 and MSG_VIEW2.
       */
      private static Map<String, PredefinedView> _IBPredefinedViews = null;
      /**
       * Both tab lists keep document order, and createPredifinedIBTabs and createUserIBTabs open
       * tabs in that order.
       */
      private static List<PredefinedTab> _IBPredefinedTabs = null;
      private static List<PredefinedTab> _IBUserTabs = null;

      /**
       * Keyed by EventFilter.toString(), so two filters that render the same text keep only the
       * later one.
       */
      private static Map<String, EventFilter> _IBPredefinedGlobalFilters = null;

      /**
       * WB_INTEGRATED maps to a Boolean; the predefined-tabs key maps to a List of {index, url}
       * String pairs.
       */
      private static Map<String, Object> _WebBrowserSettings = null;
      /**
       * Action ids in document order, without duplicates or empty ids. createXML_Actions removes
       * ids the action repository no longer knows.
       */
      private static List<String> _ActionSettings = null;

      // ---------------------------------------------------------------------------
      // Members
      // ---------------------------------------------------------------------------

      private AtomicBoolean m_shutdown = new AtomicBoolean(false);

      /**
       * Set by reset after profile.xml is deleted. shutdown then skips writing so the deletion
       * stands.
       */
      private boolean m_resetSettings = false;

      /**
       * Double-checked creation under the class lock. The outer test skips locking once the
       * instance exists, and the inner test stops two racing threads from each building one.
       */
      public static UISettings getInstance() {
            if (m_UISettings == null) {
                  synchronized (UISettings.class) {
                        if (m_UISettings == null)
                              m_UISettings = new UISettings();
                  }
            }
            return m_UISettings;
      }

      /**
       * Each map gets a fresh, empty instance here. loadSettings later only clears and refills
       * these same instances, which is why the getters can return them directly.
       */
      public UISettings() {
            _GeneralAttributes = new HashMap<String, GenAttribute>();
            _IBGlobalSettings = new HashMap<String, Object>();
            _IBGlobalColSettings = new HashMap<String, TblColumn>();
            _IBGlobalColors = new HashMap<String, Color>();

            _IBPredefinedViews = new HashMap<String, PredefinedView>();
            _IBPredefinedTabs = new ArrayList<PredefinedTab>();
            _IBUserTabs = new ArrayList<PredefinedTab>();

            _IBPredefinedGlobalFilters = new HashMap<String, EventFilter>();

            _WebBrowserSettings = new HashMap<String, Object>();
            _ActionSettings = new ArrayList<String>();
      }

      /**
       * Re-parses the current m_doc without touching any file. With no document yet, or after
       * shutdown, it does nothing.
       */
      public void reload() {
            if (m_doc == null || m_shutdown.get())
                  return;
            loadSettings();
            createTree();
      }

      public void load(File srvProfile) {
            if (m_shutdown.get())
                  return;
            // The default document is built and parsed first, so the maps hold defaults even when
            // no profile can be read. This runs before the flags below are set, so createXML still
            // sees the server flag from any earlier load.
            initDefault();

            Document doc = null;
            if (srvProfile == null) {
                  m_useServerProfile = false;
                  m_profileType = LOCAL_PROFILE;

                  // Local profile: profile.xml is used when it exists and is non-empty; otherwise
                  // the .bkp left by a failed shutdown write is tried.
                  srvProfile = getSettingsFile();
                  if (!srvProfile.exists() || srvProfile.length() == 0) {
                        if (getBackupFile().exists() && getBackupFile().length() > 0) {
                              srvProfile = getBackupFile();
                              doc = loadDocument(srvProfile);
                              if (doc == null) {
                                    RTLogger.print(5, "Failed to load backup user profile.");
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("Error processing User Profile, ").append(getSettingsFile().getPath() + " does not exist or empty\n").append(
                                              "Backup file: ").append(getBackupFile().getPath() + " can't be loaded!").append(
                                              "\nThe default Settings will be used!");
                                    new ShowMessageBox("User Profile", sb.toString(), SWT.ICON_WARNING);
                              }
                        } else {
                              // Neither file is usable, so doc stays null and the defaults from
                              // initDefault remain. The user is warned only when profile.xml
                              // exists but is empty; a missing file passes silently.
                              srvProfile = null;
                              if (getSettingsFile().exists() && getSettingsFile().length() == 0) {
                                    RTLogger.print(5, "Error processing UI Config file, file might be corrupt!");
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("Error processing User Profile, ").append(
                                              getSettingsFile().getPath() + " might be corrupt! ").append(
                                              "\nThe default Settings will be used!");
                                    new ShowMessageBox("User Profile", sb.toString(), SWT.ICON_WARNING);
                              }
                        }
                  } else {
                        // If profile.xml exists but cannot be parsed, the backup is tried without
                        // checking that it exists; loadDocument logs a missing file and returns
                        // null, which leads to the warning below.
                        doc = loadDocument(srvProfile);
                        if (doc == null) {
                              doc = loadDocument(getBackupFile());
                              if (doc == null) {
                                    RTLogger.print(5, "Failed to load backup user profile.");
                                    StringBuffer sb = new StringBuffer();
                                    sb.append("Error processing User Profile, ").append(
                                              getSettingsFile().getPath() + " might be corrupt!\n").append(
                                              "Backup file: ").append(getBackupFile().getPath() + " can't be loaded!").append(
                                              "\nThe default Settings will be used!");
                                    new ShowMessageBox("User Profile", sb.toString(), SWT.ICON_WARNING);
                              }
                        }
                  }
            } else {
                  // A server file is used as given, with no backup fallback, and a parse failure
                  // leaves the defaults in place.
                  m_useServerProfile = true;
                  m_profileType = SERVER_PROFILE;

                  doc = loadDocument(srvProfile);
                  if (doc == null) {
                        RTLogger.print(5, "Failed to load SERVER user profile. " + srvProfile.getPath());
                        StringBuffer sb = new StringBuffer();
                        sb.append("Error processing User Profile, ").append(
                                  srvProfile.getPath() + " might be corrupt!\n").append("\nThe default Settings will be used!");
                        new ShowMessageBox("User Profile", sb.toString(), SWT.ICON_WARNING);
                  }
            }

            // checkIfOldVersion must run before loadSettings because it may replace m_doc with a
            // converted document. On failure the maps keep the defaults from initDefault, but the
            // type becomes NO_PROFILE, so the IB_ getters answer permissively rather than from
            // those defaults.
            if (doc != null) {
                  m_doc = doc;
                  checkIfOldVersion();
                  loadSettings();
                  createTree();
            } else {
                  m_profileType = NO_PROFILE;
            }
      }

      /**
       * Recomputes the path first, so a change in Repository.getUserDirectory between calls is
       * picked up here.
       */
      public static File getSettingsFile() {
            checkConfigFilePath();
            return new File(GUIConfigFile);
      }

      /**
       * Detects an older-format profile by the presence of VIEW_LIST or TAB_LIST anywhere in the
       * document. If neither is present the document is left as loaded. Otherwise the profile is
       * converted and, unless it is a server profile, written back to profile.xml before load()
       * continues.
       */
      private void checkIfOldVersion() {
            Element top = null;
            try {
                  top = m_doc.getDocumentElement();
                  if (top == null)
                        return;
                  NodeList nl_1 = top.getElementsByTagName("VIEW_LIST");
                  NodeList nl_2 = top.getElementsByTagName("TAB_LIST");
                  if ((nl_1 == null || nl_1.getLength() <= 0) && (nl_2 == null || nl_2.getLength() <= 0))
                        return;
                  // TAB_LIST tabs are appended to _IBPredefinedTabs, which at this point holds
                  // what initDefault parsed from the default document. Only TAB_LIST content is
                  // migrated; a VIEW_LIST triggers conversion, but the new document carries
                  // default views.
                  try {
                        NodeList openTabsNL = top.getElementsByTagName("TAB_LIST");
                        for (int i = 0; i < openTabsNL.getLength(); i++) {
                              Element openTabsOB = (Element) openTabsNL.item(i);
                              load_IBPredefinedTabs(openTabsOB, _IB_PREDEFINED_TABS);
                        }
                        // The new document is a default skeleton, so every other old setting
                        // (general attributes, global flags, colours, web tabs) is replaced by
                        // defaults and only the collected tabs are carried over.
                        m_doc = createDocument(true, null, null);

                        Element userTabs = null;
                        Element ib = null;
                        // Both lookups normally find an existing element, because
                        // createXML_IndicationBrowser always appends an INDICATION_BROWSER with a
                        // (possibly empty) PREDEFINED_TABS element; the create branches cover a
                        // skeleton without them.
                        NodeList ibl = m_doc.getElementsByTagName(_INDICATION_BROWSER);
                        if (ibl == null || ibl.getLength() == 0) {
                              ib = m_doc.createElement(_INDICATION_BROWSER);
                              m_doc.appendChild(ib);
                        } else {
                              ib = (Element) ibl.item(0);
                        }

                        NodeList nl = m_doc.getElementsByTagName(_IB_PREDEFINED_TABS);
                        if (nl == null || nl.getLength() == 0) {
                              userTabs = m_doc.createElement(_IB_PREDEFINED_TABS);
                              ib.appendChild(userTabs);
                        } else {
                              userTabs = (Element) nl.item(0);
                        }

                        Element tabEl = null;

                        // Each collected tab, old ones included, is rendered with
                        // createTabElement, which writes SORT_COL/SORT_DIR instead of the older
                        // sorting attributes.
                        for (PredefinedTab tab : _IBPredefinedTabs) {
                              if (tab == null)
                                    continue;
                              tabEl = createTabElement(m_doc, tab);
                              userTabs.appendChild(tabEl);
                        }
                        // A local profile is written synchronously, so it is on disk before
                        // reload() clears the maps; a server profile is not written. reload()
                        // then re-reads the tabs from the new m_doc, so they survive the clearing.
                        if (!doesServerProfileExist())
                              new StoreJob("oldProfileConverter").run();
                        reload();
                  } catch (Throwable e) {
                        // Any failure during conversion falls back to a fresh default document and
                        // a reload.
                        RTLogger.print(3, "Error converting profile", e);
                        initDefault();
                  }
                  return;

            } catch (Exception e) {
                  return;
            }
      }

      private void loadSettings() {

            // Every map is cleared first, so a section missing from the document leaves its map
            // empty. General attributes are the exception: they fall back to defaults below.
            _GeneralAttributes.clear();

            _IBPredefinedTabs.clear();
            _IBUserTabs.clear();
            _IBPredefinedViews.clear();

            _IBGlobalSettings.clear();
            _IBGlobalColSettings.clear();
            _IBPredefinedGlobalFilters.clear();
            _IBGlobalColors.clear();

            _WebBrowserSettings.clear();
            _ActionSettings.clear();

            boolean success = true;

            try {
                  Element root = m_doc.getDocumentElement();
                  if (root == null)
                        success = false;
                  else {
                        NodeList nl = root.getChildNodes();
                        if (nl != null) {
                              // ---------------------
                              // For all BMUI Elements
                              // ---------------------
                              int length = nl.getLength();
                              // Tracks whether a GENERAL_ATTRIBUTES section was seen; without one,
                              // the defaults are loaded after the loop.
                              boolean genAttributes_proccessed = false;
                              for (int c1 = 0; c1 < length; c1++) {
                                    Node item = nl.item(c1);
                                    if (item != null && item instanceof Element) {
                                          Element element = (Element) item;
                                          String elemName = element.getNodeName();
                                          // Only direct children of the root are dispatched by
                                          // tag, and unknown tags are ignored. A section that
                                          // appears twice is processed twice, which appends its
                                          // tabs to the lists twice.
                                          if (elemName.equals(_GENERAL_ATTRIBUTES)) {
                                                NodeList nodes = element.getChildNodes();
                                                load_GeneralAttributes(nodes);
                                                genAttributes_proccessed = true;
                                          } else if (elemName.equals(_INDICATION_BROWSER)) {
                                                NodeList nodes = element.getChildNodes();

                                                for (int i = 0; i < nodes.getLength(); i++) {
                                                      Node node = nodes.item(i);
                                                      if (node != null && node instanceof Element) {
                                                            Element elem = (Element) node;
                                                            String name = elem.getNodeName();
                                                            if (name != null) {
                                                                  // Within INDICATION_BROWSER, children are handled in
                                                                  // document order. GENERAL must come before the tab
                                                                  // sections, because load_IBPredefinedTabs takes
                                                                  // column colouring from the global column settings
                                                                  // that GENERAL fills; createDocument writes them in
                                                                  // that order.
                                                                  if (name.equals(_IB_GENERAL))
                                                                        load_IBGeneral(elem);
                                                                  else if (name.equals(_IB_PREDEFINED_VIEWS))
                                                                        load_IBPredefinedViews(elem);
                                                                  else if (name.equals(_IB_PREDEFINED_TABS))
                                                                        load_IBPredefinedTabs(elem, _IB_PREDEFINED_TABS);
                                                                  else if (name.equals(_IB_USER_TABS))
                                                                        load_IBPredefinedTabs(elem, _IB_USER_TABS);
                                                            }
                                                      }
                                                }
                                          } else if (elemName.equals(_WEB_BROWSER)) {
                                                NodeList nodes = element.getChildNodes();

                                                for (int i = 0; i < nodes.getLength(); i++) {
                                                      Node node = nodes.item(i);
                                                      if (node != null && node instanceof Element) {
                                                            Element elem = (Element) node;
                                                            String name = elem.getNodeName();
                                                            if (name != null) {
                                                                  if (name.equals(WB_INTEGRATED)) {
                                                                        Element integrated = (Element) node;
                                                                        // ACTIVE must read "true" in any letter case to
                                                                        // count as integrated; a missing attribute gives "",
                                                                        // which is false, and isExternalWebBrowser then
                                                                        // reports an external browser.
                                                                        boolean isIntegrated = Boolean.valueOf(integrated.getAttribute(ACTIVE) + "").booleanValue();
                                                                        _WebBrowserSettings.put(WB_INTEGRATED, isIntegrated);
                                                                  } else if (name.equals(_WB_PREDEFINED_TABS))
                                                                        load_WBPredefinedTabs(elem, _WB_PREDEFINED_TABS);
                                                            }
                                                      }
                                                }
                                          } else if (elemName.equals(_ACTIONS)) {
                                                NodeList nodes = element.getChildNodes();
                                                for (int i = 0; i < nodes.getLength(); i++) {
                                                      Node node = nodes.item(i);
                                                      if (node != null && node instanceof Element) {
                                                            Element elem = (Element) node;
                                                            String favorites = elem.getNodeName();
                                                            if (favorites != null) {
                                                                  // Only the FAVORITES child of ACTIONS is read; any
                                                                  // other child is ignored.
                                                                  if (favorites.equals(_ACTION_FAVORITES))
                                                                        load_actionFvorites(elem);
                                                            }
                                                      }
                                                }

                                          }
                                    }
                              }
                              if (!genAttributes_proccessed)
                                    load_GeneralAttributes(null);
                        } else
                              success = false;
                  }
            } catch (Exception e) {
                  success = false;
            }

            // On an unreadable root or any exception, the user is told, the profile type drops to
            // NO_PROFILE, and defaults are rebuilt from a freshly built default document when one
            // can be built.
            if (!success) {
                  RTLogger.print(5, "Error processing UI Config file, file might be corrupt!");

                  StringBuffer sb = new StringBuffer();
                  sb.append("User Profile might be corrupt! ").append("\nThe default Settings will be used!");
                  new ShowMessageBox("User Profile", sb.toString(), SWT.ICON_INFORMATION);
                  m_profileType = NO_PROFILE;
                  // initial strings to default values ...
                  Document failedDoc = m_doc;
                  createXML(true);
                  if (m_doc != failedDoc)
                        reload();
            }
      }

      /**
       * With a section present, only the names it lists are loaded. An invalid entry is replaced
       * by that name's defaults when GenAttributeProps has them, and names missing from the
       * section are not added. With no section (null), every default attribute is loaded.
       */
      private void load_GeneralAttributes(NodeList nodeList) {
            if (nodeList != null) {
                  // Attributes found in the profile
                  for (int i = 0; i < nodeList.getLength(); i++) {
                        Node node = nodeList.item(i);
                        if (node != null && node instanceof Element) {
                              Element elem = (Element) node;

                              String attributeName = elem.getNodeName();
                              if (attributeName != null) {

                                    String label = elem.getAttribute(LABEL);
                                    String type = elem.getAttribute(TYPE);
                                    String value = elem.getAttribute(VALUE);

                                    GenAttribute genAttribute = new GenAttribute(label, type, value);
                                    // GenAttribute.isValid decides acceptance, so an entry with a
                                    // bad TYPE or VALUE never reaches the map directly.
                                    if (genAttribute.isValid()) {
                                          // valid attribute (from profile)
                                          _GeneralAttributes.put(attributeName, genAttribute);
                                    } else {
                                          if (GenAttributeProps.defaultValuesExist(attributeName)) {
                                                Map<String, String> map = GenAttributeProps.getDefaultValues(attributeName);
                                                genAttribute = new GenAttribute(map.get(LABEL), map.get(TYPE), map.get(VALUE));
                                                if (genAttribute.isValid())
                                                      _GeneralAttributes.put(attributeName, genAttribute);
                                          }
                                    }
                              }
                        }
                  }
            } else {
                  // NO Attributes are provided by the profile
                  Iterator<String> it = GenAttributeProps.m_general_attributes.keySet().iterator();

                  while (it.hasNext()) {
                        String name = it.next();
                        Map<String, String> map = GenAttributeProps.m_general_attributes.get(name);

                        GenAttribute genAttribute = new GenAttribute(map.get(LABEL), map.get(TYPE), map.get(VALUE));
                        if (genAttribute.isValid())
                              _GeneralAttributes.put(name, genAttribute);
                  }
            }
      }

      private void load_IBGeneral(Element element) {
            // The four colours are seeded from BMUI first, so a document without IB_COLOR_OPTIONS,
            // or with unparsable colours, still yields a full colour map.
            _IBGlobalColors.put(IB_COLOR_ACTIVE, BMUI.indiBrowserBkgrActive);
            _IBGlobalColors.put(IB_COLOR_CLOSED, BMUI.indiBrowserBkgrClose);
            _IBGlobalColors.put(OB_COLOR_ACTIVE, BMUI.outageBkgrActive);
            _IBGlobalColors.put(OB_COLOR_CLOSED, BMUI.outageBkgrClose);

            NodeList nodeList = element.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                  Node node = nodeList.item(i);
                  if (node != null) {
                        String nodeName = nodeList.item(i).getNodeName();
                        if (node instanceof Element) {
                              if (nodeName.equals(IB_GLOBAL)) {
                                    Element global = (Element) node;

                                    // Each flag parses as an integer first: "0" gives false and
                                    // any other integer keeps true. Non-numbers go through
                                    // Boolean.parseBoolean, so "TRUE" gives true, while "yes" or a
                                    // missing attribute ("" in DOM) gives false, not the initial
                                    // true.
                                    boolean canMove = true;
                                    boolean canSwitchActiveClosed = true;
                                    boolean canSortTable = true;
                                    boolean canModifyFilters = true;
                                    boolean showIndiView2 = true;
                                    // check if canModifyFilters is NOT STRING
                                    try {
                                          int canModifyFilters_int = Integer.parseInt(global.getAttribute(CAN_MODIFY_FILTERS));
                                          if (canModifyFilters_int == 0)
                                                canModifyFilters = false;
                                    } catch (Throwable t) {
                                          canModifyFilters = Boolean.parseBoolean(global.getAttribute(CAN_MODIFY_FILTERS));
                                    }

                                    // check if canMove is NOT STRING
                                    try {
                                          int canMove_int = Integer.parseInt(global.getAttribute(CAN_MOVE_TABS));
                                          if (canMove_int == 0)
                                                canMove = false;
                                    } catch (Throwable t) {
                                          canMove = Boolean.parseBoolean(global.getAttribute(CAN_MOVE_TABS));
                                    }

                                    // check if canSortTable is NOT STRING
                                    try {
                                          int canSortTable_int = Integer.parseInt(global.getAttribute(CAN_SORT));
                                          if (canSortTable_int == 0)
                                                canSortTable = false;
                                    } catch (Throwable t) {
                                          canSortTable = Boolean.parseBoolean(global.getAttribute(CAN_SORT));
                                    }

                                    // check if canSwitchActiveClosed is NOT STRING
                                    try {
                                          int canSwitchActiveClosed_int = Integer.parseInt(global.getAttribute(CAN_SWITCH));
                                          if (canSwitchActiveClosed_int == 0)
                                                canSwitchActiveClosed = false;
                                    } catch (Throwable t) {
                                          canSwitchActiveClosed = Boolean.parseBoolean(global.getAttribute(CAN_SWITCH));
                                    }

                                    try {
                                          int showIndiView2_int = Integer.parseInt(global.getAttribute(SHOW_INDI_VIEW2));
                                          if (showIndiView2_int == 0)
                                                showIndiView2 = false;
                                    } catch (Throwable t) {
                                          showIndiView2 = Boolean.parseBoolean(global.getAttribute(SHOW_INDI_VIEW2));
                                    }

                                    String sortCol = getDefaultSortCol();
                                    String sortDir = getDefaultSortDir();
                                    // SORTING holds "column|direction", for example "SrvTime|up",
                                    // which gives column SrvTime and direction UP. The column is
                                    // taken only if EventStorageUtils.defaultColumnWidth knows it,
                                    // and any other non-empty direction becomes DOWN. Without
                                    // SORTING, the separate global attributes are checked by
                                    // validateSortCol and validateSortDir.
                                    if (global.hasAttribute(SORTING)) {
                                          String[] sort = global.getAttribute(SORTING).split("\\|");
                                          if (sort.length == 2) {
                                                if (sort[0] != null && sort[0].length() > 0 && EventStorageUtils.defaultColumnWidth.containsKey(sort[0]))
                                                      sortCol = sort[0];
                                                if (sort[1] != null && sort[1].length() > 0) {
                                                      if (sort[1].equalsIgnoreCase(UP))
                                                            sortDir = UP;
                                                      else
                                                            sortDir = DOWN;
                                                }
                                          }
                                    } else {
                                          sortCol = validateSortCol(global.getAttribute(GLOBAL_SORT_COL));
                                          sortDir = validateSortDir(global.getAttribute(GLOBAL_SORT_DIR));
                                    }

                                    _IBGlobalSettings.put(CAN_MOVE_TABS, canMove);
                                    _IBGlobalSettings.put(CAN_SORT, canSortTable);
                                    _IBGlobalSettings.put(CAN_SWITCH, canSwitchActiveClosed);
                                    _IBGlobalSettings.put(CAN_MODIFY_FILTERS, canModifyFilters);
                                    _IBGlobalSettings.put(SHOW_INDI_VIEW2, showIndiView2);

                                    _IBGlobalSettings.put(GLOBAL_SORT_COL, sortCol);
                                    _IBGlobalSettings.put(GLOBAL_SORT_DIR, sortDir);
                              } else if (nodeName.equals(IB_COL_SETTINGS)) {
                                    // Valid columns are collected keyed by their stored position,
                                    // so two columns with the same position keep only the later
                                    // one.
                                    Map<Integer, TblColumn> validColumns = new HashMap<Integer, TblColumn>();

                                    Element colOrder = (Element) node;
                                    NodeList columns = colOrder.getChildNodes();
                                    for (int count = 0; count < columns.getLength(); count++) {
                                          String nName = columns.item(count).getNodeName();
                                          if (nName.equals(COLUMN)) {
                                                Element col = (Element) columns.item(count);
                                                String colName = col.getAttribute(NAME);
                                                if (EventStorageUtils.defaultColumnWidth.containsKey(colName)) {
                                                      String position = col.getAttribute(POSITION);
                                                      // An unparsable POSITION counts as 0 and an
                                                      // unparsable WIDTH as 20.
                                                      int p = 0;
                                                      try {
                                                            p = Integer.valueOf(position);
                                                      } catch (NumberFormatException e) {
                                                      }

                                                      String width = col.getAttribute(WIDTH);
                                                      int w = 20;
                                                      try {
                                                            w = Integer.valueOf(width);
                                                      } catch (NumberFormatException e) {
                                                      }

                                                      String coloring = col.getAttribute(COLORING);
                                                      boolean bgColorActive = false;
                                                      try {
                                                            bgColorActive = Boolean.parseBoolean(coloring);
                                                      } catch (Exception e) {
                                                      }

                                                      TblColumn tblColumn = new TblColumn(colName, p, w, bgColorActive);
                                                      validColumns.put(p, tblColumn);
                                                }
                                          }
                                    }

                                    // sort columns by column positions defined in user profile
                                    List<Integer> sortedList = new ArrayList<Integer>();
                                    sortedList.addAll(validColumns.keySet());
                                    Collections.sort(sortedList);

                                    // reorganize columns positions (in order to have no gaps in the column position) !
                                    for (int pos = 0; pos < sortedList.size(); pos++) {
                                          TblColumn tblColumn = validColumns.get(sortedList.get(pos));
                                          tblColumn.setPosition(pos);
                                          _IBGlobalColSettings.put(tblColumn.getName(), tblColumn);
                                    }

                                    // Known columns the profile omits are appended after the
                                    // stored ones, at the next free position, with their default
                                    // width and colouring off; their relative order follows the
                                    // key order of defaultColumnWidth.
                                    Iterator<String> it = EventStorageUtils.defaultColumnWidth.keySet().iterator();
                                    while (it.hasNext()) {
                                          String colName = it.next();
                                          if (!_IBGlobalColSettings.containsKey(colName)) {
                                                int w = EventStorageUtils.defaultColumnWidth.get(colName);
                                                TblColumn tblColumn = new TblColumn(colName, _IBGlobalColSettings.size(), w, false);
                                                _IBGlobalColSettings.put(tblColumn.getName(), tblColumn);
                                          }
                                    }
                              } else if (nodeName.equals(IB_PREDEFINED_FILTERS)) {
                                    Element filterList = (Element) node;
                                    NodeList filters = filterList.getChildNodes();

                                    for (int count = 0; count < filters.getLength(); count++) {
                                          String type = filters.item(count).getNodeName();

                                          if (type.equals(FILTER)) {
                                                // MODE, AVAILABILITY and KPI go through
                                                // Integer.valueOf, so a missing or non-numeric value
                                                // throws and the whole filter is silently skipped.
                                                try {
                                                      Element elem = (Element) filters.item(count);

                                                      String label = elem.getAttribute(FilterFactory.LABEL);
                                                      String isActive = elem.getAttribute(ACTIVE);

                                                      String columnName = elem.getAttribute(FilterFactory.COLUMN_NAME);
                                                      String condIsNot = elem.getAttribute(FilterFactory.ISNOT);
                                                      String pattern = elem.getAttribute(FilterFactory.PATTERN);
                                                      String caseSensitive = elem.getAttribute(FilterFactory.CASE_SENSITIVE);
                                                      String mode = elem.getAttribute(FilterFactory.MODE);
                                                      String isLocked = elem.getAttribute(FilterFactory.IS_LOCKED);
                                                      String typeA = elem.getAttribute(FilterFactory.AVAILABILITY);
                                                      String typeK = elem.getAttribute(FilterFactory.KPI);

                                                      EventFilter ef = new EventFilter(label, columnName, pattern, Boolean.valueOf(caseSensitive).booleanValue(),
                                                                  Integer.valueOf(mode).intValue(), null, Boolean.valueOf(isLocked).booleanValue(), Integer
                                                                              .valueOf(typeA).intValue(), Integer.valueOf(typeK).intValue());

                                                      ef.m_isNOT = Boolean.valueOf(condIsNot);
                                                      ef.m_isActive = Boolean.valueOf(isActive);

                                                      _IBPredefinedGlobalFilters.put(ef.toString(), ef);
                                                } catch (Throwable t) {
                                                }
                                          }
                                    }
                              } else if (nodeName.equals(IB_COLOR_OPTIONS)) {
                                    // Each colour is parsed from its attribute and falls back to
                                    // the BMUI colour for that slot when parseColor returns null.
                                    Element colorOptions = (Element) node;
                                    NodeList options = colorOptions.getChildNodes();
                                    for (int count = 0; count < options.getLength(); count++) {
                                          String type = options.item(count).getNodeName();
                                          if (type.equals(COLORS_INDI_BROWSER)) {
                                                Element elem = (Element) options.item(count);
                                                Color bgActive = parseColor(elem.getAttribute(IB_COLOR_ACTIVE));
                                                if (bgActive == null)
                                                      bgActive = BMUI.indiBrowserBkgrActive;
                                                Color bgClosed = parseColor(elem.getAttribute(IB_COLOR_CLOSED));
                                                if (bgClosed == null)
                                                      bgClosed = BMUI.indiBrowserBkgrClose;

                                                _IBGlobalColors.put(IB_COLOR_ACTIVE, bgActive);
                                                _IBGlobalColors.put(IB_COLOR_CLOSED, bgClosed);
                                          } else if (type.equals(COLORS_OUT_BROWSER)) {
                                                Element elem = (Element) options.item(count);
                                                Color bgActive = parseColor(elem.getAttribute(OB_COLOR_ACTIVE));
                                                if (bgActive == null)
                                                      bgActive = BMUI.outageBkgrActive;
                                                Color bgClosed = parseColor(elem.getAttribute(OB_COLOR_CLOSED));
                                                if (bgClosed == null)
                                                      bgClosed = BMUI.outageBkgrClose;

                                                _IBGlobalColors.put(OB_COLOR_ACTIVE, bgActive);
                                                _IBGlobalColors.put(OB_COLOR_CLOSED, bgClosed);
                                          }
                                    }
                              }
                        }
                  }
            }
      }

      /**
       * Only VIEW elements whose VIEW_ID is MSG_VIEW1 or MSG_VIEW2 are kept. The three flags use
       * the same integer-or-boolean parsing as load_IBGeneral, so a missing attribute reads as
       * false.
       */
      private void load_IBPredefinedViews(Element element) {
            NodeList viewList = element.getChildNodes();
            for (int i = 0; i < viewList.getLength(); i++) {
                  String nodeName = viewList.item(i).getNodeName();
                  if (nodeName.equals(VIEW)) {
                        Node n = viewList.item(i);
                        if (n instanceof Element) {
                              Element elem = (Element) n;
                              String viewID = elem.getAttribute(VIEW_ID);

                              if (viewID.equals(MSG_VIEW1) || viewID.equals(MSG_VIEW2)) {
                                    boolean addTabs = true;
                                    try {
                                          int addTabs_int = Integer.parseInt(elem.getAttribute(ADD_NEW_TABS));
                                          if (addTabs_int == 0)
                                                addTabs = false;
                                    } catch (NumberFormatException nfe) {
                                          addTabs = Boolean.parseBoolean(elem.getAttribute(ADD_NEW_TABS));
                                    }

                                    boolean closable = true;
                                    try {
                                          int closable_int = Integer.parseInt(elem.getAttribute(CLOSABLE));
                                          if (closable_int == 0)
                                                closable = false;
                                    } catch (NumberFormatException nfe) {
                                          closable = Boolean.parseBoolean(elem.getAttribute(CLOSABLE));
                                    }

                                    boolean moveable = true;
                                    try {
                                          int moveable_int = Integer.parseInt(elem.getAttribute(MOVEABLE));
                                          if (moveable_int == 0)
                                                moveable = false;
                                    } catch (NumberFormatException nfe) {
                                          moveable = Boolean.parseBoolean(elem.getAttribute(MOVEABLE));
                                    }

                                    PredefinedView view = new PredefinedView(viewID, closable, moveable, addTabs);
                                    _IBPredefinedViews.put(viewID, view);
                              }
                        }
                  }
            }

            // Whichever of the two message views the section lacks is added as not closable,
            // moveable and allowed to add tabs, so both always appear once this method has run.
            if (!_IBPredefinedViews.containsKey(MSG_VIEW1)) {
                  PredefinedView view = new PredefinedView(MSG_VIEW1, false, true, true);
                  _IBPredefinedViews.put(MSG_VIEW1, view);
            }
            if (!_IBPredefinedViews.containsKey(MSG_VIEW2)) {
                  PredefinedView view = new PredefinedView(MSG_VIEW2, false, true, true);
                  _IBPredefinedViews.put(MSG_VIEW2, view);
            }
      }

      private void load_WBPredefinedTabs(Element element, String type) {
            List<String> list = new ArrayList<String>();
            List<String[]> predTab = new ArrayList<String[]>();

            // Tabs pass through strings of the form "position#####url" only so they can be sorted
            // by position before the positions are replaced.
            String separator = "#####";
            NodeList tabList = element.getChildNodes();
            for (int i = 0; i < tabList.getLength(); i++) {
                  Object o = tabList.item(i);
                  if (o instanceof Element) {
                        Element node = (Element) o;
                        String nodeName = node.getNodeName();
                        if (nodeName.equals(TAB)) {
                              String url = node.getAttribute(URL);
                              String position = node.getAttribute(POSITION);

                              int p = 0;
                              try {
                                    p = Integer.valueOf(position);
                              } catch (NumberFormatException e) {
                              }

                              // A tab is kept only when both URL and POSITION are non-empty. A
                              // non-numeric POSITION is still kept and sorts as position 0, since
                              // the text, not p, decides emptiness.
                              if (url != null && url.length() > 0 && position != null && position.length() > 0) {
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(p).append(separator).append(url);
                                    list.add(sb.toString());
                              }
                        }
                  }
            }

            // Entries of the form "position#####url" are sorted by their numeric position, so
            // position 2 comes before position 10. Stored positions are then discarded and
            // replaced by the sorted index 0, 1, 2, ...
            Collections.sort(list, new Comparator<String>() {
                  @Override
                  public int compare(String a, String b) {
                        // Each key is the text before the first '#', which is the numeric
                        // position, because a number contains no '#'.
                        return Integer.valueOf(a.substring(0, a.indexOf('#'))).compareTo(Integer.valueOf(b.substring(0, b.indexOf('#'))));
                  }
            });

            for (int i = 0; i < list.size(); i++) {
                  String elem = list.get(i);
                  String[] split = elem.split(separator);
                  String url = split[1];
                  // Each stored pair is {sorted index, url}, so stored positions 2 and 10 become
                  // "0" and "1".
                  predTab.add(new String[] { i + "", url });
            }

            // Both branches store under the given type; any other type value stores nothing.
            if (type.equals(_WB_PREDEFINED_TABS))
                  _WebBrowserSettings.put(type, predTab);
            else if (type.equals(_WB_USER_TABS))
                  _WebBrowserSettings.put(type, predTab);
      }

      private void load_IBPredefinedTabs(Element element, String type) {
            NodeList tabList = element.getChildNodes();

            for (int i = 0; i < tabList.getLength(); i++) {
                  Object o = tabList.item(i);
                  if (o instanceof Element) {
                        Element node1 = (Element) o;
                        String nodeName = node1.getNodeName();
                        // The older tag INDICATION_TAB and the older attribute TAB_NAME are also
                        // accepted, so profiles written in the older format load as tabs.
                        if (nodeName.equals(TAB) || nodeName.equals("INDICATION_TAB")) {
                              String viewID = node1.getAttribute(VIEW_ID);

                              String name = node1.getAttribute(NAME);
                              if (name == null || name.length() == 0) {
                                    String oldname = node1.getAttribute("TAB_NAME");
                                    if (oldname != null && oldname.length() > 0)
                                          name = oldname;
                              }

                              boolean showActive = Boolean.parseBoolean(node1.getAttribute(SHOW_ACTIVE));

                              // CLOSABLE defaults to true when absent, unlike SHOW_ACTIVE, which
                              // reads as false when absent.
                              boolean isClosable = Boolean.TRUE;
                              String closable = node1.getAttribute(CLOSABLE);
                              if (closable != null && closable.length() > 0)
                                    isClosable = Boolean.parseBoolean(closable);

                              String sortCol = getDefaultSortCol();
                              String sortDir = getDefaultSortDir();
                              // DEFAULT_SORTING overrides SORTING when both are present; the value
                              // has the same "column|direction" form and is checked as in
                              // load_IBGeneral. Otherwise SORT_COL and SORT_DIR are taken as
                              // stored, and a missing SORT_DIR later sorts DOWN.
                              if (node1.hasAttribute(SORTING) || node1.hasAttribute("DEFAULT_SORTING")) {
                                    String[] sort = node1.getAttribute(SORTING).split("\\|");
                                    if (node1.hasAttribute("DEFAULT_SORTING"))
                                          sort = node1.getAttribute("DEFAULT_SORTING").split("\\|");

                                    if (sort.length == 2) {
                                          if (sort[0] != null && sort[0].length() > 0 && EventStorageUtils.defaultColumnWidth.containsKey(sort[0]))
                                                sortCol = sort[0];
                                          if (sort[1] != null && sort[1].length() > 0) {
                                                if (sort[1].equalsIgnoreCase(UP))
                                                      sortDir = UP;
                                                else
                                                      sortDir = DOWN;
                                          }
                                    }
                              } else {
                                    sortCol = node1.getAttribute(SORT_COL);
                                    sortDir = node1.getAttribute(SORT_DIR);
                              }

                              // TYPE defaults to 0; processIB_predefinedTab switches to the
                              // alternate event provider only for 1.
                              int typeInt = 0;
                              try {
                                    typeInt = Integer.parseInt(node1.getAttribute(TYPE));
                              } catch (NumberFormatException e) {
                              }

                              PredefinedTab predTab = new PredefinedTab(viewID, name, typeInt, showActive, isClosable, sortDir, sortCol);
                              NodeList nodeList = node1.getChildNodes();
                              for (int ii = 0; ii < nodeList.getLength(); ii++) {
                                    Node node = nodeList.item(ii);
                                    if (node instanceof Element) {
                                          Element elem = (Element) node;
                                          if (elem.getNodeName().equals(TBLCOLUMNS)) {
                                                Element colList = (Element) node;
                                                NodeList columns = colList.getChildNodes();
                                                for (int count = 0; count < columns.getLength(); count++) {
                                                      String nName = columns.item(count).getNodeName();
                                                      if (nName.equals(COLUMN)) {
                                                            Element col = (Element) columns.item(count);
                                                            String colName = col.getAttribute(NAME);

                                                            int position = 0;
                                                            try {
                                                                  position = Integer.valueOf(col.getAttribute(POSITION));
                                                            } catch (NumberFormatException e) {
                                                            }

                                                            int width = 20;
                                                            try {
                                                                  width = Integer.valueOf(col.getAttribute(WIDTH));
                                                            } catch (NumberFormatException e) {
                                                            }

                                                            // Column colouring comes from the global column
                                                            // settings, not from the column's own COLORING
                                                            // attribute, so it reflects whatever GENERAL section
                                                            // was loaded before this tab.
                                                            boolean coloringActive = IB_isBGColoringActive(colName);

                                                            TblColumn tblColumn = new TblColumn(colName, position, width, coloringActive);
                                                            predTab.addColumn(tblColumn);
                                                      }
                                                }
                                          } else if (elem.getNodeName().equals(FILTER_LIST)) {
                                                Element filterList = (Element) node;
                                                NodeList nList = filterList.getChildNodes();

                                                for (int iii = 0; iii < nList.getLength(); iii++) {
                                                      Node n = nList.item(iii);
                                                      if (n instanceof Element) {
                                                            Element el = (Element) n;
                                                            if (el.getNodeName().equals(FILTER)) {
                                                                  Element filter = (Element) n;
                                                                  int availability = 0;
                                                                  try {
                                                                        availability = Integer.parseInt(filter.getAttribute(FilterFactory.AVAILABILITY));
                                                                  } catch (NumberFormatException e) {
                                                                  }

                                                                  int KPIs = 0;
                                                                  try {
                                                                        KPIs = Integer.parseInt(filter.getAttribute(FilterFactory.KPI));
                                                                  } catch (NumberFormatException e) {
                                                                  }

                                                                  int mode = 0;
                                                                  try {
                                                                        mode = Integer.parseInt(filter.getAttribute(FilterFactory.MODE));
                                                                  } catch (NumberFormatException e) {
                                                                  }

                                                                  // ACTIVE and SHOW_ACTIVE default to true when
                                                                  // absent; the numeric fields default to 0 when
                                                                  // missing or not numeric.
                                                                  boolean isFilterEnabled = true;
                                                                  if (filter.hasAttribute(ACTIVE))
                                                                        isFilterEnabled = Boolean.parseBoolean(filter.getAttribute(ACTIVE));

                                                                  boolean isShowActiveBrowser = true;
                                                                  if (filter.hasAttribute(SHOW_ACTIVE))
                                                                        isShowActiveBrowser = Boolean.parseBoolean(filter.getAttribute(SHOW_ACTIVE));

                                                                  TblFilter tblFilter = new TblFilter(filter.getAttribute(FilterFactory.LABEL), filter
                                                                              .getAttribute(FilterFactory.FILTER_NAME), filter.getAttribute(FilterFactory.COLUMN_NAME),
                                                                              isFilterEnabled, Boolean.parseBoolean(filter.getAttribute(FilterFactory.IS_LOCKED)),
                                                                              isShowActiveBrowser, availability, KPIs, Boolean.parseBoolean(filter
                                                                                          .getAttribute(FilterFactory.ISNOT)), Boolean.parseBoolean(filter
                                                                                          .getAttribute(FilterFactory.CASE_SENSITIVE)), mode, filter.getAttribute(FilterFactory.PATTERN));

                                                                  predTab.addFilter(tblFilter);
                                                            } else if (el.getNodeName().equals(SERVICE)) {
                                                                  Element srvElem = (Element) n;
                                                                  String srvName = srvElem.getAttribute(SERVICE_NAME);

                                                                  // Every element child of SERVICE is read as a group,
                                                                  // and every element child of a group as a filter,
                                                                  // whatever its tag.
                                                                  ServiceDashBoard service = new ServiceDashBoard(srvName, Repository.getEventProvider());
                                                                  service.setMode(2);
                                                                  NodeList groupList = srvElem.getChildNodes();
                                                                  for (int z = 0; z < groupList.getLength(); z++) {
                                                                        Node n1 = groupList.item(z);
                                                                        if (n1 instanceof Element) {
                                                                              Element grpElem = (Element) n1;
                                                                              String grpName = grpElem.getAttribute(GROUP_NAME);

                                                                              EventFilterGroup efg = new EventFilterGroup(grpName);

                                                                              NodeList srvFilterList = grpElem.getChildNodes();
                                                                              for (int zz = 0; zz < srvFilterList.getLength(); zz++) {
                                                                                    Node n2 = srvFilterList.item(zz);
                                                                                    if (n2 instanceof Element) {
                                                                                          Element filter = (Element) n2;

                                                                                          int availability = 0;
                                                                                          try {
                                                                                                availability = Integer.parseInt(filter.getAttribute(FilterFactory.AVAILABILITY));
                                                                                          } catch (NumberFormatException e) {
                                                                                          }

                                                                                          int KPIs = 0;
                                                                                          try {
                                                                                                KPIs = Integer.parseInt(filter.getAttribute(FilterFactory.KPI));
                                                                                          } catch (NumberFormatException e) {
                                                                                          }

                                                                                          int mode = 0;
                                                                                          try {
                                                                                                mode = Integer.parseInt(filter.getAttribute(FilterFactory.MODE));
                                                                                          } catch (NumberFormatException e) {
                                                                                          }

                                                                                          EventFilter ef = new EventFilter(
                                                                                                      filter.getAttribute(FilterFactory.LABEL),
                                                                                                      filter.getAttribute(FilterFactory.COLUMN_NAME),
                                                                                                      filter.getAttribute(FilterFactory.PATTERN), Boolean.parseBoolean(filter
                                                                                                                  .getAttribute(FilterFactory.CASE_SENSITIVE)), mode, null, Boolean
                                                                                                                  .parseBoolean(filter.getAttribute(FilterFactory.IS_LOCKED)), availability, KPIs, Boolean
                                                                                                                  .parseBoolean(filter.getAttribute(FilterFactory.ISNOT)));

                                                                                          efg.addFilter(ef);
                                                                                    }
                                                                              }
                                                                              service.addFilters(efg);
                                                                        }
                                                                  }
                                                                  predTab.addService(service);
                                                            }
                                                      }
                                                }
                                          }
                                    }
                              }

                              // Whether the tab is predefined or user-made depends only on the
                              // section it came from; any other type value drops the tab.
                              if (type.equals(_IB_PREDEFINED_TABS))
                                    _IBPredefinedTabs.add(predTab);
                              else if (type.equals(_IB_USER_TABS))
                                    _IBUserTabs.add(predTab);
                        }
                  }
            }
      }

      private void load_actionFvorites(Element favorites) {
            NodeList nodeList = favorites.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                  String actionTag = nodeList.item(i).getNodeName();
                  if (actionTag.equals(ACTIONS)) {
                        Node n = nodeList.item(i);
                        if (n instanceof Element) {
                              Element node = ((Element) n);
                              String id = node.getAttribute("ID");

                              // Empty ids and repeats are skipped, so each id appears once, at its
                              // first position.
                              if (!id.isEmpty() && !_ActionSettings.contains(id))
                                    _ActionSettings.add(id);
                        }
                  }
            }
      }

      public void createPredefinedAndUserWBTabs(BrowserView browserView, CTabFolder folder) {
            if (m_doc == null)
                  return;
            // Opens one browser per stored predefined tab, in sorted order; the stored index is
            // passed as the position, or -1 if it is not a number.
            List<String[]> predList = (List<String[]>) _WebBrowserSettings.get(_WB_PREDEFINED_TABS);
            List<String[]> tabList = new ArrayList<String[]>();
            if (predList != null && predList.size() > 0)
                  tabList.addAll(predList);
            if (tabList != null) {

                  for (int i = 0; i < tabList.size(); i++) {
                        String[] tab = tabList.get(i);
                        String url = tab[1];
                        int pos = -1;
                        try {
                              pos = Integer.valueOf(tab[0]);
                        } catch (NumberFormatException e) {
                        }

                        BrowserView.openBrowser(url, pos);
                  }
            }
      }

      /**
       * Opens, in list order, only the predefined tabs whose view id matches the given view;
       * nothing happens before a document exists.
       */
      public void createPredifinedIBTabs(MessagesView msgView, MessagesViewFolder folder, String viewID) {
            if (m_doc == null)
                  return;

            String currViewID = viewID;
            for (int i = 0; i < _IBPredefinedTabs.size(); i++) {
                  PredefinedTab tab = _IBPredefinedTabs.get(i);
                  if (currViewID.equals(tab.getViewID()))
                        processIB_predefinedTab(msgView, folder, tab, MessageBrowserTab.PREDEFINED_TAB, IB_canModifyFilters());
            }
      }

      /**
       * Same as createPredifinedIBTabs, but over the user tabs, marked as USER_TAB.
       */
      public void createUserIBTabs(MessagesView msgView, MessagesViewFolder folder, String viewID) {
            if (m_doc == null)
                  return;

            String currViewID = viewID;
            for (int i = 0; i < _IBUserTabs.size(); i++) {
                  PredefinedTab tab = _IBUserTabs.get(i);
                  if (currViewID.equals(tab.getViewID()))
                        processIB_predefinedTab(msgView, folder, tab, MessageBrowserTab.USER_TAB, IB_canModifyFilters());
            }
      }

      private void processIB_predefinedTab(MessagesView msgView, MessagesViewFolder folder, PredefinedTab tab, String tabType, boolean globalCanModifyFilters) {
            boolean showActive = tab.getShowActive();
            // The stored tab's name is overwritten with the suffixed one, so later writes of this
            // tab carry the suffix; validateTabName strips any old suffix first, so the suffix
            // never repeats.
            String tabName = validateTabName(tab.getName(), showActive);
            tab.setName(tabName);
            // A non-closable tab gets SWT.NONE. createXML_IBUserTabs reads this back, counting a
            // tab as closable only when its style equals SWT.CLOSE.
            int tabStyle = SWT.CLOSE;
            if (!tab.getClosable())
                  tabStyle = SWT.NONE;

            // Get correct Event Provider and distinguish between
            // incoming and outgoing BrowserViews ...
            IEventProvider eProvider = Repository.getEventProvider();
            IEventsSummary eSummary = Repository.getEventsSummary();
            if (1 == tab.getType().intValue()) {
                  eProvider = Repository.getOuEventProvider();
                  eSummary = Repository.getOuEventsSummary();
            }

            MessageBrowserTab mtb = null;
            // For a tab with services, only the first service in map order is used. The tab is
            // labelled with the service name and shows active events regardless of the stored
            // flag, and the service is locked and added as the tab's filter.
            if (tab.getSerivces().size() > 0) {
                  ServiceDashBoard service = null;
                  Map<String, ServiceDashBoard> services = tab.getSerivces();
                  Iterator<ServiceDashBoard> it = services.values().iterator();
                  if (it.hasNext())
                        service = it.next();
                  mtb = new MessageBrowserTab(msgView.getSite(), folder, tabStyle, folder.getItemCount(), service.getName(), true, new EventBrowserProvider(eProvider),
                              eSummary, tabType, tab);
                  service.m_isLocked = true;
                  if (service.m_tv == null)
                        service.m_tv = mtb.tableViewer;
                  ViewFilterAction.addFilter(mtb, mtb.tableViewer, service);
            } else
                  mtb = new MessageBrowserTab(msgView.getSite(), folder, tabStyle, folder.getItemCount(), tabName, showActive, new EventBrowserProvider(eProvider),
                              eSummary, tabType, tab);

            // Columns and sorting are applied before the filters; both steps read only the stored
            // PredefinedTab.
            processIB_predefinedTab_ColSettings(tab, mtb);
            processIB_predefinedTab_Filters(tab, mtb, globalCanModifyFilters);
      }

      private void processIB_predefinedTab_ColSettings(PredefinedTab tab, MessageBrowserTab mbt) {
            // sorting
            String sortCol = tab.getSortCol();
            // Any stored direction other than "up" in any case, including an empty one, sorts
            // SWT.DOWN.
            int sortDir = SWT.DOWN;
            if (tab.getSortDir().equalsIgnoreCase(UP))
                  sortDir = SWT.UP;

            mbt.getEventSorter().setConfig(sortCol, sortDir);
            ViewFilterAction.addSorter(mbt.tableViewer, mbt.getEventSorter());

            try {
                  Table mtb_table = mbt.tableViewer.getTable();

                  int createdColumns = mtb_table.getColumnCount();
                  Map<String, TblColumn> predefinedCols = tab.getColumns();
                  int predefinedColumns = predefinedCols.size();

                  // A column count mismatch, such as 12 stored columns against 13 in the table,
                  // skips widths and order but keeps the sorting set above.
                  if (predefinedColumns != createdColumns) {
                        RTLogger.print(3, "Cannot load predefined Tabs because the number of columns is not correct in the user profile file!");
                        return;
                  }

                  // Sets column width !!!
                  int[] currColOrder = mtb_table.getColumnOrder();
                  // Widths are applied by walking the current display order. Each creation index
                  // is mapped to a name, and the TableColumn is found by its stored default name.
                  for (int pos = 0; pos < currColOrder.length; pos++) {
                        int colIndex_orig = currColOrder[pos];
                        String colName = EventStorageUtils.getColumnNameByID(colIndex_orig);
                        TableColumn column = getIB_ColByName(mtb_table, colName);
                        Integer width = predefinedCols.get(colName).getWidth();
                        column.setWidth(width);
                  }

                  // Reorder the columns !!!
                  Map<Integer, String> incomingOrder = new LinkedHashMap<Integer, String>();
                  Iterator<TblColumn> it = predefinedCols.values().iterator();
                  while (it.hasNext()) {
                        TblColumn col = it.next();
                        incomingOrder.put(col.getPosition(), col.getName());
                  }

                  // Sort new column position...
                  Set<Integer> set = incomingOrder.keySet();
                  List<Integer> incomingOrder_sorted = new ArrayList<Integer>();
                  incomingOrder_sorted.addAll(set);
                  Collections.sort(incomingOrder_sorted);

                  // The array lists creation indices in the new display order, the form
                  // Table.setColumnOrder takes. For example, positions 0 for "SrvTime" and 1 for
                  // "Text", with column ids 4 and 2, give [4, 2].
                  int[] newColumnOderByID = new int[incomingOrder_sorted.size()];
                  for (int ii = 0; ii < incomingOrder_sorted.size(); ii++) {
                        int newPos = incomingOrder_sorted.get(ii);
                        String colName = incomingOrder.get(newPos);
                        int colID = EventStorageUtils.getColumnPosition(colName);
                        newColumnOderByID[ii] = colID;
                  }
                  mbt.tableViewer.getTable().setColumnOrder(newColumnOderByID);

            } catch (Throwable t) {
            }
      }

      private void processIB_predefinedTab_Filters(PredefinedTab tab, MessageBrowserTab mtb, boolean globalCanModifyFilters) {
            try {
                  EventFilter ef = null;
                  Map<String, TblFilter> filters = tab.getFilters();
                  Iterator<TblFilter> it = filters.values().iterator();
                  while (it.hasNext()) {
                        TblFilter filter = it.next();
                        // Each stored filter becomes a live EventFilter bound to this tab's viewer
                        // and keeps its own active flag.
                        ef = new EventFilter(filter.getLabel(), filter.getColumnName(), filter.getPattern(), filter.caseSensitive(), filter.getMode(), mtb.tableViewer, filter.isLocked(), filter.getAvailability(), filter.getKPIs(), filter.isNot());
                        ef.m_isActive = filter.isActive();
                        // When the global CAN_MODIFY_FILTERS flag is off, every filter is locked,
                        // whatever was stored.
                        if (!globalCanModifyFilters)
                              ef.m_isLocked = true;
                        ViewFilterAction.addFilter(mtb, mtb.tableViewer, ef);
                  }
            } catch (NumberFormatException e) {
            }
      }

      public void setShutdown(boolean active) {
            m_shutdown.set(active);
      }

      /**
       * Builds the default document and parses it. When createXML builds nothing, reload re-parses
       * the previous document instead.
       */
      public void initDefault() {
            createXML(true);
            reload();
      }

      /**
       * Captures the live views into m_doc, schedules the file write after 1000 (none while a
       * server profile is in use), and re-parses m_doc at once. The maps reflect the new state
       * before the file is written.
       */
      public void storeAndReload() {
            if (!m_shutdown.get()) {
                  createXML(false);
                  if (!doesServerProfileExist())
                        writeXmlJob(1000);
                  reload();
            }
      }

      public void shutdown() {
            setShutdown(true);

            // Nothing is written for a server profile.
            if (doesServerProfileExist())
                  return;

            if (!m_resetSettings) {

                  // The current profile.xml is first renamed to the backup. If the write below
                  // fails, the backup stays on disk and the next load, finding profile.xml missing
                  // or empty, reads it instead.
                  backupSettings();
                  // createXML returns early while the workbench reports closing or starting. In
                  // those cases m_doc stays the last loaded or built document, and that is what
                  // StoreJob writes.
                  createXML(false);
                  StoreJob sj = new StoreJob("busS1");
                  // run() executes in this thread, so m_isOK is final here and the backup is
                  // deleted only after a successful write.
                  sj.run();
                  if (sj.m_isOK)
                        deleteBackup();
            } else
                  deleteBackup();
      }

      /**
       * Only replaces m_doc; nothing reaches disk until a StoreJob runs. saveDefault builds the
       * default document, otherwise the current maps and the open views are captured.
       */
      public void createXML(boolean saveDefault) {
            if (doesServerProfileExist())
                  return;

            try {
                  // An exception while asking the workbench is ignored and building continues.
                  if (Activator.getDefault().getWorkbench().isClosing() || Activator.getDefault().getWorkbench().isStarting())
                        return;
            } catch (Exception e) {
            }

            MessagesView msgView1 = MessagesView.getInstance();
            MessagesView msgView2 = null;

            IViewReference viewRef = null;
            try {
                  // The second message view is found as MSG_VIEW1 with secondary id "MsgView2"; if
                  // it is missing or the lookup fails, msgView2 stays null and contributes no user
                  // tabs.
                  viewRef = Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage().findViewReference(MSG_VIEW1, "MsgView2");
                  if (viewRef != null)
                        msgView2 = (MessagesView) viewRef.getView(false);
            } catch (Throwable e) {
            }

            try {
                  Document doc = createDocument(saveDefault, msgView1, msgView2);
                  m_doc = doc;
                  // Building a document counts as having a local profile, which also switches the
                  // IB_ getters from their permissive answers to the map values.
                  if (m_profileType.equals(NO_PROFILE))
                        m_profileType = LOCAL_PROFILE;
            } catch (ParserConfigurationException e) {
                  RTLogger.print(5, "Cannot store GUI settings: error creating org.w3c.dom.Document", e);
            }
      }

      /**
       * The section order matters: loadSettings needs GENERAL to come before the tab sections
       * inside INDICATION_BROWSER.
       */
      private Document createDocument(boolean saveDefault, MessagesView msgView1, MessagesView msgView2) throws ParserConfigurationException {
            Document doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

            // root tag
            Element settings = doc.createElement(_SETTINGS);
            Element gen = doc.createElement(_GENERAL_ATTRIBUTES);
            Element ib = doc.createElement(_INDICATION_BROWSER);
            Element wb = doc.createElement(_WEB_BROWSER);
            Element actions = doc.createElement(_ACTIONS);

            createXML_GeneralAttributes(doc, gen, saveDefault);
            createXML_IndicationBrowser(doc, ib, msgView1, msgView2, saveDefault);
            createXML_WebBrowser(doc, wb, saveDefault);
            createXML_Actions(doc, actions, saveDefault);

            settings.appendChild(gen);
            settings.appendChild(ib);
            settings.appendChild(wb);
            settings.appendChild(actions);

            doc.appendChild(settings);
            return doc;
      }

      private void createXML_GeneralAttributes(Document doc, Element gen, boolean saveDefault) {
            // Defaults are written for saveDefault or when nothing was loaded; otherwise every
            // loaded attribute is written back as is.
            if (saveDefault || _GeneralAttributes == null || _GeneralAttributes.size() == 0) {
                  // store default attributes and values
                  Iterator<String> it = GenAttributeProps.m_general_attributes.keySet().iterator();
                  while (it.hasNext()) {
                        String name = it.next();
                        Map<String, String> defaultValues = GenAttributeProps.m_general_attributes.get(name);

                        Element attribute = doc.createElement(name);
                        attribute.setAttribute(LABEL, defaultValues.get(LABEL));
                        attribute.setAttribute(TYPE, defaultValues.get(TYPE));
                        attribute.setAttribute(VALUE, defaultValues.get(VALUE));
                        gen.appendChild(attribute);
                  }
            } else {
                  // store existing attributes and values
                  Iterator<String> it = _GeneralAttributes.keySet().iterator();
                  while (it.hasNext()) {
                        String name = it.next();
                        GenAttribute genAttribute = _GeneralAttributes.get(name);
                        if (genAttribute != null) {
                              Element attribute = doc.createElement(name);
                              attribute.setAttribute(LABEL, genAttribute.getLabel());
                              attribute.setAttribute(TYPE, genAttribute.getType());
                              attribute.setAttribute(VALUE, genAttribute.getValue());
                              gen.appendChild(attribute);
                        }
                  }
            }
      }

      private void createXML_IndicationBrowser(Document doc, Element ib, MessagesView msgView1, MessagesView msgView2, boolean saveDefault) {
            Element general = doc.createElement(_IB_GENERAL);
            createXML_IBGENERAL(doc, general, saveDefault);

            Element predefinedViews = doc.createElement(_IB_PREDEFINED_VIEWS);
            createXML_IBPredefinedViews(doc, predefinedViews, saveDefault);

            Element predefinedTabs = doc.createElement(_IB_PREDEFINED_TABS);
            createXML_IBPredefinedTabs(doc, predefinedTabs, saveDefault);

            Element userTabs = doc.createElement(_IB_USER_TABS);
            // Both views write into the one USER_TABS element; each tab's VIEW_ID decides which
            // view reopens it.
            createXML_IBUserTabs(doc, userTabs, msgView1, saveDefault);
            createXML_IBUserTabs(doc, userTabs, msgView2, saveDefault);

            ib.appendChild(general);
            ib.appendChild(predefinedViews);
            // Both elements are always created, so both are always appended; in a default document
            // PREDEFINED_TABS is simply empty, which checkIfOldVersion relies on.
            if (predefinedTabs != null)
                  ib.appendChild(predefinedTabs);
            if (userTabs != null)
                  ib.appendChild(userTabs);
      }

      private void createXML_WebBrowser(Document doc, Element wb, boolean saveDefault) {
            // A missing entry reads as the text "null" and is written as "false".
            boolean isActive = Boolean.valueOf(_WebBrowserSettings.get(WB_INTEGRATED) + "").booleanValue();

            Element integrated = doc.createElement(WB_INTEGRATED);
            integrated.setAttribute(ACTIVE, isActive ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

            wb.appendChild(integrated);
            List<String> tmp = new ArrayList<String>();
            String[] tab;

            Element WB_PredefinedTabs_ELEM = doc.createElement(WB_PREDEFINED_TABS);
            List<String[]> predtabs = (List<String[]>) _WebBrowserSettings.get(WB_PREDEFINED_TABS);
            // Tab entries are written only outside saveDefault, yet the section element is still
            // appended, empty, whenever stored tabs exist.
            if (!saveDefault && predtabs != null && predtabs.size() > 0) {
                  for (int i = 0; i < predtabs.size(); i++) {
                        tab = predtabs.get(i);
                        tmp.add(tab[1]);

                        Element tab_ELEM = doc.createElement(TAB);
                        tab_ELEM.setAttribute(URL, tab[1]);
                        tab_ELEM.setAttribute(POSITION, tab[0]);
                        WB_PredefinedTabs_ELEM.appendChild(tab_ELEM);
                  }
            }
            if (predtabs != null && predtabs.size() > 0)
                  wb.appendChild(WB_PredefinedTabs_ELEM);
      }

      private void createXML_Actions(Document doc, Element actions, boolean saveDefault) {
            Element favorites = doc.createElement(_ACTION_FAVORITES);

            // Ids the action repository no longer resolves are removed from the shared
            // _ActionSettings list itself, not only left out of the document.
            Iterator<String> it = _ActionSettings.iterator();
            while (it.hasNext()) {
                  String id = it.next();
                  Action action = ActionSettings.getActionFromRepo(id);
                  if (action == null) {
                        it.remove();
                        continue;
                  }
                  Element elem =  doc.createElement(ACTIONS);
                  elem.setAttribute("ID", action.m_ID);
                  favorites.appendChild(elem);
            }
            actions.appendChild(favorites);
      }

      private void createXML_IBGENERAL(Document doc, Element general, boolean saveDefault) {
            Element global = doc.createElement(IB_GLOBAL);
            // Defaults are written when saveDefault is set or when nothing was loaded; otherwise
            // the stored values are converted back to text, and a missing flag writes "false".
            if (saveDefault || _IBGlobalSettings == null || _IBGlobalSettings.size() == 0) {
                  global.setAttribute(CAN_MOVE_TABS, Boolean.TRUE.toString());
                  global.setAttribute(CAN_SWITCH, Boolean.TRUE.toString());
                  global.setAttribute(CAN_SORT, Boolean.TRUE.toString());
                  global.setAttribute(CAN_MODIFY_FILTERS, Boolean.TRUE.toString());
                  global.setAttribute(SHOW_INDI_VIEW2, Boolean.TRUE.toString());

                  global.setAttribute(GLOBAL_SORT_COL, getDefaultSortCol());
                  global.setAttribute(GLOBAL_SORT_DIR, getDefaultSortDir());
            } else {
                  global.setAttribute(CAN_MOVE_TABS, Boolean.parseBoolean(_IBGlobalSettings.get(CAN_MOVE_TABS) + "") + "");
                  global.setAttribute(CAN_SWITCH, Boolean.parseBoolean(_IBGlobalSettings.get(CAN_SWITCH) + "") + "");
                  global.setAttribute(CAN_SORT, Boolean.parseBoolean(_IBGlobalSettings.get(CAN_SORT) + "") + "");
                  global.setAttribute(CAN_MODIFY_FILTERS, Boolean.parseBoolean(_IBGlobalSettings.get(CAN_MODIFY_FILTERS) + "") + "");
                  global.setAttribute(SHOW_INDI_VIEW2, Boolean.parseBoolean(_IBGlobalSettings.get(SHOW_INDI_VIEW2) + "") + "");

                  global.setAttribute(GLOBAL_SORT_COL, _IBGlobalSettings.get(GLOBAL_SORT_COL) + "");
                  global.setAttribute(GLOBAL_SORT_DIR, _IBGlobalSettings.get(GLOBAL_SORT_DIR) + "");
            }
            general.appendChild(global);

            // *** COLUMN SETTINGS *** //
            Element columnSettings = doc.createElement(IB_COL_SETTINGS);
            // The loaded global columns are written back with their compacted positions; with
            // saveDefault or none loaded, the default column layout is written.
            if (!saveDefault && _IBGlobalColSettings != null && _IBGlobalColSettings.size() > 0) {
                  Iterator<String> it1 = _IBGlobalColSettings.keySet().iterator();
                  while (it1.hasNext()) {
                        String colName = it1.next();
                        TblColumn column = _IBGlobalColSettings.get(colName);

                        Element col = doc.createElement(COLUMN);
                        col.setAttribute(NAME, column.getName());
                        col.setAttribute(POSITION, column.getPosition() + "");
                        col.setAttribute(WIDTH, column.getWidth() + "");
                        col.setAttribute(COLORING, column.isColoringActive() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                        columnSettings.appendChild(col);
                  }
            } else {
                  createXML_DefaultColumnSettings(doc, columnSettings);
            }
            general.appendChild(columnSettings);

            // *** GLOBAL FILTER LIST *** //
            Element filterList = doc.createElement(IB_PREDEFINED_FILTERS);
            // Global filters are written only outside saveDefault, and always as unlocked.
            if (!saveDefault && _IBPredefinedGlobalFilters != null && _IBPredefinedGlobalFilters.size() > 0) {
                  Iterator<String> it = _IBPredefinedGlobalFilters.keySet().iterator();
                  while (it.hasNext()) {
                        String filterName = it.next();
                        EventFilter ef = _IBPredefinedGlobalFilters.get(filterName);

                        Element filter = doc.createElement(FILTER);

                        filter.setAttribute(ACTIVE, ef.m_isActive + "");
                        filter.setAttribute(FilterFactory.LABEL, ef.getLabel());
                        filter.setAttribute(FilterFactory.FILTER_NAME, ef.toString());
                        filter.setAttribute(FilterFactory.COLUMN_NAME, ef.m_column + "");
                        filter.setAttribute(FilterFactory.ISNOT, ef.m_isNOT ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                        filter.setAttribute(FilterFactory.PATTERN, ef.m_pattern + "");
                        filter.setAttribute(FilterFactory.CASE_SENSITIVE, ef.m_caseSensitive ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                        filter.setAttribute(FilterFactory.MODE, ef.m_mode + "");
                        filter.setAttribute(FilterFactory.IS_LOCKED, Boolean.FALSE.toString());
                        filter.setAttribute(FilterFactory.AVAILABILITY, ef.m_Availability + "");
                        filter.setAttribute(FilterFactory.KPI, ef.m_KPIs + "");
                        filterList.appendChild(filter);
                  }
            }
            general.appendChild(filterList);

            // *** COLOR OPTIONS *** //
            Element colorOptions = doc.createElement(IB_COLOR_OPTIONS);
            // Colours are written as Color.toString() text, the "Color {r, g, b}" form that
            // parseColor accepts, with BMUI colours filling any missing slot.
            if (!saveDefault && _IBGlobalColors != null && _IBGlobalColors.size() > 0) {
                  Color ibColorActive, ibColorClosed, obColorActive, obColorClosed;
                  ibColorActive = _IBGlobalColors.get(IB_COLOR_ACTIVE);
                  if (ibColorActive == null)
                        ibColorActive = BMUI.indiBrowserBkgrActive;
                  ibColorClosed = _IBGlobalColors.get(IB_COLOR_CLOSED);
                  if (ibColorClosed == null)
                        ibColorClosed = BMUI.indiBrowserBkgrClose;
                  obColorActive = _IBGlobalColors.get(OB_COLOR_ACTIVE);
                  if (obColorActive == null)
                        obColorActive = BMUI.outageBkgrActive;
                  obColorClosed = _IBGlobalColors.get(OB_COLOR_CLOSED);
                  if (obColorClosed == null)
                        obColorClosed = BMUI.outageBkgrClose;

                  Element indi_browser = doc.createElement(COLORS_INDI_BROWSER);
                  indi_browser.setAttribute(IB_COLOR_ACTIVE, ibColorActive.toString());
                  indi_browser.setAttribute(IB_COLOR_CLOSED, ibColorClosed.toString());
                  Element outage_browser = doc.createElement(COLORS_OUT_BROWSER);
                  outage_browser.setAttribute(OB_COLOR_ACTIVE, obColorActive.toString());
                  outage_browser.setAttribute(OB_COLOR_CLOSED, obColorClosed.toString());

                  colorOptions.appendChild(indi_browser);
                  colorOptions.appendChild(outage_browser);
            } else {
                  // initial values
                  String activeBkgr = "Color {255, 255, 255}";
                  String closedBkgr = "Color {228, 228, 228}";
                  String outage_activeBkgr = "Color {219, 218, 200}";
                  String outage_closedBkgr = "Color {192, 200, 192}";

                  try {
                        activeBkgr = BMUI.indiBrowserBkgrActive.toString();
                        outage_closedBkgr = BMUI.outageBkgrClose.toString();
                        closedBkgr = BMUI.indiBrowserBkgrClose.toString();
                        outage_activeBkgr = BMUI.outageBkgrActive.toString();

                  } catch (Throwable e) {
                  }
                  Element indi_browser = doc.createElement(COLORS_INDI_BROWSER);
                  indi_browser.setAttribute(IB_COLOR_ACTIVE, activeBkgr);
                  indi_browser.setAttribute(IB_COLOR_CLOSED, closedBkgr);
                  Element outage_browser = doc.createElement(COLORS_OUT_BROWSER);
                  outage_browser.setAttribute(OB_COLOR_ACTIVE, outage_activeBkgr);
                  outage_browser.setAttribute(OB_COLOR_CLOSED, outage_closedBkgr);
                  colorOptions.appendChild(indi_browser);
                  colorOptions.appendChild(outage_browser);
            }
            general.appendChild(colorOptions);
      }

      private void createXML_DefaultColumnSettings(Document doc, Element parentElement) {
            int totalNumOfVisibleCols = EventStorageUtils.defaultColumnOrder.length;
            // Inverts the name-to-id map into id order. The TreeMap keeps ids ascending, so the
            // output lists columns by id.
            Map<Integer, String> reverseMap = new TreeMap<Integer, String>();
            Iterator<Map.Entry<String, Integer>> it0 = EventStorageUtils.m_columnMap.entrySet().iterator();
            while (it0.hasNext()) {
                  Map.Entry<String, Integer> en = it0.next();
                  // When two names share an id, the later one moves to the first free id at or
                  // above the map size. For example, with 10 names and two at id 3, the second
                  // goes to id 10.
                  if (reverseMap.containsKey(en.getValue())) {
                        int pos = EventStorageUtils.m_columnMap.size();
                        while (reverseMap.containsKey(pos))
                              pos = pos + 1;
                        reverseMap.put(pos, en.getKey());
                  } else
                        reverseMap.put(en.getValue(), en.getKey());
            }

            Iterator<Map.Entry<Integer, String>> it = reverseMap.entrySet().iterator();
            while (it.hasNext()) {
                  Map.Entry<Integer, String> en = it.next();
                  Integer columnID = en.getKey();
                  String colName = en.getValue();
                  // Ids greater than the length of defaultColumnOrder are skipped, while an id
                  // equal to that length is still written.
                  if (columnID > totalNumOfVisibleCols)
                        continue;
                  // A column with no default width keeps 80, because unboxing the null lookup
                  // throws and the catch leaves width unchanged.
                  int width = 80;
                  try {
                        width = EventStorageUtils.defaultColumnWidth.get(colName);
                  } catch (Exception e) {
                  }

                  Element col = doc.createElement(COLUMN);
                  col.setAttribute(NAME, colName);
                  col.setAttribute(POSITION, "" + columnID);
                  col.setAttribute(WIDTH, width + "");
                  col.setAttribute(COLORING, Boolean.FALSE.toString());
                  parentElement.appendChild(col);
            }
      }

      private void createXML_IBPredefinedViews(Document doc, Element viewList, boolean saveDefault) {
            boolean proccessedView1 = false;
            boolean proccessedView2 = false;

            if (!saveDefault && _IBPredefinedViews != null && _IBPredefinedViews.size() > 0) {
                  Iterator<String> it = _IBPredefinedViews.keySet().iterator();
                  while (it.hasNext()) {
                        String viewID = it.next();
                        PredefinedView view = _IBPredefinedViews.get(viewID);
                        if (view == null)
                              continue;

                        // make sure that view1/view2 are never closable !!!
                        if (viewID.equals(MSG_VIEW1) || viewID.equals(MSG_VIEW2))
                              view.setClosable(false);

                        Element defaultView = doc.createElement(VIEW);
                        defaultView.setAttribute(VIEW_ID, viewID);
                        defaultView.setAttribute(CLOSABLE, view.isClosable() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                        defaultView.setAttribute(MOVEABLE, view.isMoveable() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                        defaultView.setAttribute(ADD_NEW_TABS, view.canAddTabs() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                        viewList.appendChild(defaultView);

                        if (viewID.equals(MSG_VIEW1))
                              proccessedView1 = true;
                        else if (viewID.equals(MSG_VIEW2))
                              proccessedView2 = true;
                  }
            }

            // Any message view not written above is added with the same defaults
            // load_IBPredefinedViews uses.
            if (!proccessedView1) {
                  Element defaultView1 = doc.createElement(VIEW);
                  defaultView1.setAttribute(VIEW_ID, MSG_VIEW1);
                  defaultView1.setAttribute(CLOSABLE, Boolean.FALSE.toString());
                  defaultView1.setAttribute(MOVEABLE, Boolean.TRUE.toString());
                  defaultView1.setAttribute(ADD_NEW_TABS, Boolean.TRUE.toString());
                  viewList.appendChild(defaultView1);
            }
            if (!proccessedView2) {
                  Element defaultView2 = doc.createElement(VIEW);
                  defaultView2.setAttribute(VIEW_ID, MSG_VIEW2);
                  defaultView2.setAttribute(CLOSABLE, Boolean.FALSE.toString());
                  defaultView2.setAttribute(MOVEABLE, Boolean.TRUE.toString());
                  defaultView2.setAttribute(ADD_NEW_TABS, Boolean.TRUE.toString());
                  viewList.appendChild(defaultView2);

            }
      }

      private Element createXML_IBPredefinedTabs(Document doc, Element tabList, boolean saveDefault) {
            // With saveDefault, no tabs are appended, though the caller still adds the empty
            // element.
            if (saveDefault)
                  return null;

            if (_IBPredefinedTabs != null && _IBPredefinedTabs.size() > 0)
                  for (int i = 0; i < _IBPredefinedTabs.size(); i++) {
                        PredefinedTab predefinedTab = _IBPredefinedTabs.get(i);
                        if (predefinedTab != null) {
                              Element tab = createTabElement(doc, predefinedTab);
                              tabList.appendChild(tab);
                        }
                  }
            else
                  return tabList;

            return tabList;
      }

      /**
       * Renders one stored tab with its sort attributes, filters and columns. A tab with no stored
       * columns gets the default column layout instead, so every written tab has a TBLCOLUMNS
       * list.
       */
      protected Element createTabElement(Document doc, PredefinedTab predefinedTab) {
            // TAB ELEMENT
            Element tab = doc.createElement(TAB);
            tab.setAttribute(NAME, predefinedTab.getName());
            tab.setAttribute(VIEW_ID, predefinedTab.getViewID());
            tab.setAttribute(SHOW_ACTIVE, predefinedTab.getShowActive() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            tab.setAttribute(CLOSABLE, predefinedTab.getClosable() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            tab.setAttribute(SORT_COL, predefinedTab.getSortCol());
            tab.setAttribute(SORT_DIR, predefinedTab.getSortDir());
            tab.setAttribute(TYPE, predefinedTab.getType() + "");

            // FILTERS
            Element filterList = doc.createElement(FILTER_LIST);

            Map<String, TblFilter> filters = predefinedTab.getFilters();
            Iterator<String> it1 = filters.keySet().iterator();
            while (it1.hasNext()) {
                  String fName = it1.next();
                  TblFilter filter = filters.get(fName);
                  createXML_IBFilter(doc, filterList, filter);
            }
            tab.appendChild(filterList);

            // COLUMN SETTINGS
            Element table_elem = doc.createElement(TBLCOLUMNS);
            Map<String, TblColumn> columns = predefinedTab.getColumns();
            if (columns != null && columns.size() > 0) {
                  Iterator<String> it2 = columns.keySet().iterator();
                  while (it2.hasNext()) {
                        String colName = it2.next();
                        TblColumn col = columns.get(colName);
                        createXML_IBColumns(doc, table_elem, col);
                  }
            } else
                  createXML_DefaultColumnSettings(doc, table_elem);

            tab.appendChild(table_elem);
            return tab;
      }

      private Element createXML_IBUserTabs(Document doc, Element userTab, MessagesView msgView, boolean saveDefault) {
            // Only live views are captured, and never with saveDefault; a view whose folder is not
            // created yet contributes nothing.
            if (msgView == null || msgView.m_folder == null || saveDefault)
                  return null;

            boolean activeProcessed = false;
            boolean closedProcessed = false;

            String msgViewID = MSG_VIEW1;
            if (msgView.getSecondaryID() != null)
                  msgViewID = MSG_VIEW2;

            CTabItem items[] = msgView.m_folder.getItems();
            for (int i = 0; i < items.length; i++) {
                  if (items[i] instanceof MessageBrowserTab) {
                        MessageBrowserTab mbt = (MessageBrowserTab) items[i];
                        // The first "[Active]" tab of the first view and the first "[Closed]" tab
                        // of the second view are skipped, as are predefined tabs. Only the first
                        // such default tab is skipped, so a second tab with that title is saved.
                        if (msgViewID.equals(MSG_VIEW1) && !activeProcessed && isDefaultTab(mbt, msgViewID)) {
                              activeProcessed = true;
                              continue;
                        } else if (msgViewID.equals(MSG_VIEW2) && !closedProcessed && isDefaultTab(mbt, msgViewID)) {
                              closedProcessed = true;
                              continue;
                        } else if (mbt.isPredefinedTab())
                              continue;

                        try {
                              String sortCol = getDefaultSortCol();
                              String sortDir = getDefaultSortDir();
                              // The sorter's current state has the same "column|direction" form;
                              // anything else keeps the default sort.
                              String currSorting = mbt.getEventSorter().getCurrentSorting();
                              String[] sort = currSorting.split("\\|");
                              if (sort.length == 2) {
                                    sortCol = sort[0];
                                    sortDir = sort[1];
                              }

                              // TAB ELEMENT
                              Element tab = doc.createElement(TAB);
                              tab.setAttribute(NAME, mbt.getText());
                              tab.setAttribute(VIEW_ID, msgViewID);
                              tab.setAttribute(SHOW_ACTIVE, mbt.getEventProvider().isShowActive() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                              tab.setAttribute(CLOSABLE, mbt.getStyle() == SWT.CLOSE ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                              tab.setAttribute(SORT_COL, sortCol);
                              tab.setAttribute(SORT_DIR, sortDir);
                              tab.setAttribute(TYPE, mbt.getEventProvider().getType() + "");

                              // FILTERS
                              Iterator<EventFilter> filterIT = ViewFilterAction.getActiveFiltersIterator(mbt.tableViewer);
                              // Only the filters that ViewFilterAction reports as active are
                              // saved; without an iterator, the tab is written with no
                              // FILTER_LIST.
                              if (filterIT != null) {
                                    Element filterList = doc.createElement(FILTER_LIST);
                                    while (filterIT.hasNext()) {
                                          EventFilter ef = filterIT.next();
                                          createXML_IBFilter(doc, filterList, ef);
                                    }
                                    tab.appendChild(filterList);
                              }

                              // COLUMN SETTINGS
                              Element table_elem = doc.createElement(TBLCOLUMNS);
                              Table table = mbt.tableViewer.getTable();
                              int[] currColOrder = table.getColumnOrder();
                              // Columns are written in display order with that order as their
                              // position, so a reload restores the current layout.
                              for (int pos = 0; pos < currColOrder.length; pos++) {
                                    int colIndex_orig = currColOrder[pos];
                                    String colName = EventStorageUtils.getColumnNameByID(colIndex_orig);
                                    TableColumn column = getIB_ColByName(table, colName);
                                    createXML_IBColumns(doc, table_elem, column, pos);
                              }
                              tab.appendChild(table_elem);
                              // The tab is appended only after every part is built, so a failure
                              // anywhere above leaves no partial tab; the exception is logged and
                              // the next tab is processed.
                              userTab.appendChild(tab);
                        } catch (Throwable e) {
                              RTLogger.print(2, "", e);
                        }
                  }
            }
            return userTab;
      }

      /**
       * Matches on the stored default column name kept in the column's data, not on header text;
       * returns null when no column carries that name.
       */
      public TableColumn getIB_ColByName(Table table, String colName) {
            TableColumn[] columns = table.getColumns();
            for (int i = 0; i < columns.length; i++) {
                  TableColumn col = columns[i];
                  String colDefaultName = (String) col.getData(MessageBrowserTab.COL_DEFAULT_NAME);
                  if (colDefaultName != null && colDefaultName.equals(colName))
                        return col;
            }
            return null;
      }

      private void createXML_IBFilter(Document doc, Element filterList, EventFilter ef) {
            // A ServiceDashBoard is written as a SERVICE with its groups, and those filters are
            // stored as locked; a plain filter is always stored as unlocked.
            if (ef instanceof ServiceDashBoard) {
                  Element service = doc.createElement(SERVICE);
                  service.setAttribute(SERVICE_NAME, ef.toString());
                  ServiceDashBoard sdb = (ServiceDashBoard) ef;

                  Iterator<EventFilterGroup> it = sdb.getFilters().values().iterator();
                  while (it.hasNext()) {
                        EventFilterGroup efg = it.next();

                        Element group = doc.createElement(GROUP);
                        group.setAttribute(GROUP_NAME, efg.getName());

                        List<EventFilter> filters = efg.getFilters();
                        for (int i = 0; i < filters.size(); i++) {
                              EventFilter f = filters.get(i);
                              Element filter = doc.createElement(FILTER);

                              filter.setAttribute(FilterFactory.LABEL, f.getLabel());
                              filter.setAttribute(FilterFactory.FILTER_NAME, f.toString());
                              filter.setAttribute(FilterFactory.COLUMN_NAME, f.m_column + "");
                              filter.setAttribute(FilterFactory.ISNOT, f.m_isNOT ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                              filter.setAttribute(FilterFactory.PATTERN, f.m_pattern);
                              filter.setAttribute(FilterFactory.CASE_SENSITIVE, f.m_caseSensitive ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                              filter.setAttribute(FilterFactory.MODE, f.m_mode + "");
                              filter.setAttribute(FilterFactory.AVAILABILITY, f.m_Availability + "");
                              filter.setAttribute(FilterFactory.KPI, f.m_KPIs + "");
                              filter.setAttribute(FilterFactory.IS_LOCKED, Boolean.TRUE.toString());
                              filter.setAttribute(ACTIVE, f.m_isActive ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

                              group.appendChild(filter);
                        }
                        service.appendChild(group);
                  }
                  filterList.appendChild(service);
            } else {
                  Element filter = doc.createElement(FILTER);

                  filter.setAttribute(FilterFactory.LABEL, ef.getLabel());
                  filter.setAttribute(FilterFactory.FILTER_NAME, ef.toString());
                  filter.setAttribute(FilterFactory.COLUMN_NAME, ef.m_column + "");
                  filter.setAttribute(FilterFactory.ISNOT, ef.m_isNOT ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                  filter.setAttribute(FilterFactory.PATTERN, ef.m_pattern);
                  filter.setAttribute(FilterFactory.CASE_SENSITIVE, ef.m_caseSensitive ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
                  filter.setAttribute(FilterFactory.MODE, ef.m_mode + "");
                  filter.setAttribute(FilterFactory.AVAILABILITY, ef.m_Availability + "");
                  filter.setAttribute(FilterFactory.KPI, ef.m_KPIs + "");
                  filter.setAttribute(FilterFactory.IS_LOCKED, Boolean.FALSE.toString());
                  filter.setAttribute(ACTIVE, ef.m_isActive ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

                  filterList.appendChild(filter);
            }
      }

      /**
       * Writes a stored tab filter; IS_LOCKED is always written as false, while the active flag is
       * kept.
       */
      private void createXML_IBFilter(Document doc, Element filterList, TblFilter tf) {
            Element filter = doc.createElement(FILTER);

            filter.setAttribute(FilterFactory.LABEL, tf.getLabel());
            filter.setAttribute(FilterFactory.FILTER_NAME, tf.getFilterName());
            filter.setAttribute(FilterFactory.COLUMN_NAME, tf.getColumnName());
            filter.setAttribute(FilterFactory.ISNOT, tf.isNot() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            filter.setAttribute(FilterFactory.PATTERN, tf.getPattern());
            filter.setAttribute(FilterFactory.CASE_SENSITIVE, tf.caseSensitive() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            filter.setAttribute(FilterFactory.MODE, tf.getMode() + "");
            filter.setAttribute(FilterFactory.AVAILABILITY, tf.getAvailability() + "");
            filter.setAttribute(FilterFactory.KPI, tf.getKPIs() + "");
            filter.setAttribute(FilterFactory.IS_LOCKED, Boolean.FALSE.toString());
            filter.setAttribute(ACTIVE, tf.isActive() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());

            filterList.appendChild(filter);
      }

      /**
       * A column that could not be found (null) is skipped, leaving fewer columns, so on reload
       * processIB_predefinedTab_ColSettings sees a count mismatch and keeps default widths and
       * order.
       */
      private void createXML_IBColumns(Document doc, Element tblColumnList, TableColumn column, int position) {
            if (column == null)
                  return;

            String colName = (String) column.getData(MessageBrowserTab.COL_DEFAULT_NAME);
            Element tblcol = doc.createElement(COLUMN);
            tblcol.setAttribute(NAME, colName);
            tblcol.setAttribute(POSITION, position + "");
            tblcol.setAttribute(WIDTH, column.getWidth() + "");

            // colName must have an entry in the global column settings; otherwise col is null, and
            // the exception reaches createXML_IBUserTabs, which logs it and skips the whole tab.
            TblColumn col = _IBGlobalColSettings.get(colName);
            boolean isColoringActive = col.isColoringActive();
            tblcol.setAttribute(COLORING, isColoringActive ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            tblColumnList.appendChild(tblcol);
      }

      /**
       * Writes a stored column exactly as held, position included.
       */
      private void createXML_IBColumns(Document doc, Element tblColumnList, TblColumn column) {
            if (column == null)
                  return;

            Element tblcol = doc.createElement(COLUMN);
            tblcol.setAttribute(NAME, column.getName());
            tblcol.setAttribute(POSITION, column.getPosition() + "");
            tblcol.setAttribute(WIDTH, column.getWidth() + "");
            tblcol.setAttribute(COLORING, column.isColoringActive() ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
            tblColumnList.appendChild(tblcol);
      }

      /**
       * A disposed tab is never treated as a default tab.
       */
      private boolean isDefaultTab(MessageBrowserTab mbt, String viewID) {
            boolean isDefault = false;
            if (mbt != null && !mbt.isDisposed())
                  if (viewID.equals(MSG_VIEW1) && mbt.getText().equals("[Active]"))
                        isDefault = true;
                  else if (viewID.equals(MSG_VIEW2) && mbt.getText().equals("[Closed]"))
                        isDefault = true;
            return isDefault;
      }

      /**
       * Every job has the id "busS1" and equals any other StoreJob with that id, including the one
       * shutdown runs. The job writes m_doc as it is when it runs, not when it was scheduled. A
       * delay of 0 schedules without one.
       */
      private boolean writeXmlJob(long ms) {
            StoreJob sj = new StoreJob("busS1");
            if (ms == 0)
                  Repository.getJobManager().schedule(sj);
            else
                  Repository.getJobManager().schedule(sj, ms);
            return true;
      }

      /**
       * Returns null on a missing file, bad XML, a read error or a parser setup error, each
       * logged, and the stream is closed in every case.
       */
      private Document loadDocument(File file) {
            Document doc = null;
            FileInputStream fis = null;
            try {
                  fis = new FileInputStream(file);
                  doc = SecureDocumentBuilderFactory.newInstance().newDocumentBuilder().parse(fis);
            } catch (FileNotFoundException e) {
                  RTLogger.print(1, "Error loading file " + file.getPath());
            } catch (SAXException e) {
                  RTLogger.print(1, "SAX Error " + file.getPath());
            } catch (IOException e) {
                  RTLogger.print(1, "IO Error " + file.getPath());
            } catch (ParserConfigurationException e) {
                  RTLogger.print(1, "Error parsing xml " + file.getPath());
            } finally {
                  if (fis != null) {
                        try {
                              fis.close();
                        } catch (Throwable t) {
                        }
                  }
            }
            return doc;
      }

      /**
       * Any "[Active]" or "[Closed]" text anywhere in the name is removed, then the suffix
       * matching showActive is appended; "Errors[Active]" with showActive false becomes
       * "Errors[Closed]".
       */
      private String validateTabName(String name, boolean showActive) {
            name = name.replace("[Active]", "");
            name = name.replace("[Closed]", "");
            if (showActive)
                  name = name + "[Active]";
            else
                  name = name + "[Closed]";

            return name;
      }

      /**
       * Accepts Color.toString() text such as "Color {12, 34, 56}", or bare "12,34,56". It returns
       * null for blank input, a part count other than three, non-numeric parts, or values the
       * Color constructor rejects.
       */
      private Color parseColor(String color_str) {
            if (color_str == null || color_str.trim().length() == 0)
                  return null;
            String colorSTR = null;
            color_str = color_str.trim();
            if (color_str.startsWith("Color {") && color_str.endsWith("}"))
                  colorSTR = color_str.substring(7, color_str.length() - 1);
            else
                  colorSTR = color_str;
            String[] split = colorSTR.split(",");
            if (split.length == 3) {
                  int red = -1;
                  int green = -1;
                  int blue = -1;
                  try {
                        red = Integer.parseInt(split[0].trim());
                        green = Integer.parseInt(split[1].trim());
                        blue = Integer.parseInt(split[2].trim());
                  } catch (NumberFormatException nfe) {
                        return null;
                  }

                  try {
                        return new Color(Display.getCurrent(), red, green, blue);
                  } catch (IllegalArgumentException e) {
                        return null;
                  }
            }
            return null;
      }

      /**
       * Deletes profile.xml and, only if the delete succeeds, marks the settings as reset so
       * shutdown does not write it back; the in-memory maps are left as they are.
       */
      public void reset() {
            if (doesServerProfileExist())
                  return;

            RTLogger.print(4, "Reset UI Settings");
            try {
                  File file = getSettingsFile();
                  if (file.exists()) {
                        boolean success = file.delete();
                        if (success) {
                              RTLogger.print(4, "deleted user profile: " + UISettings.GUIConfigFile);

                              m_resetSettings = true;
                        } else
                              RTLogger.print(4, "Cannot delete user profile: " + UISettings.GUIConfigFile);

                  }
            } catch (Exception e) {
                  RTLogger.print(5, "Cannot delete user profile " + UISettings.GUIConfigFile, e);
            }
      }

      public boolean doesServerProfileExist() {
            return m_useServerProfile;
      }

      public String getProfileType() {
            return m_profileType;
      }

      /**
       * With NO_PROFILE the permission getters below return their permissive answer; otherwise a
       * missing flag in the map reads as false.
       */
      public boolean IB_showIndicationView2() {
            if (m_profileType.equals(NO_PROFILE))
                  return true;
            return Boolean.parseBoolean(_IBGlobalSettings.get(SHOW_INDI_VIEW2) + "");
      }

      public boolean IB_canMoveTab() {
            if (m_profileType.equals(NO_PROFILE))
                  return true;
            return Boolean.parseBoolean(_IBGlobalSettings.get(CAN_MOVE_TABS) + "");
      }

      public boolean IB_canSwitchTable() {
            if (m_profileType.equals(NO_PROFILE))
                  return true;
            return Boolean.parseBoolean(_IBGlobalSettings.get(CAN_SWITCH) + "");
      }

      public boolean IB_canSortTable() {
            if (m_profileType.equals(NO_PROFILE))
                  return true;
            return Boolean.parseBoolean(_IBGlobalSettings.get(CAN_SORT) + "");
      }

      public boolean IB_canModifyFilters() {
            if (m_profileType.equals(NO_PROFILE))
                  return true;
            return Boolean.parseBoolean(_IBGlobalSettings.get(CAN_MODIFY_FILTERS) + "");
      }

      /**
       * Unlike the other view checks, this one answers false with NO_PROFILE. Once a
       * PREDEFINED_VIEWS section has been loaded, both message views are always configured.
       */
      public boolean IB_isViewConfigured(String viewID) {
            if (m_profileType.equals(NO_PROFILE))
                  return false;
            if (viewID != null && viewID.length() > 0 && _IBPredefinedViews != null)
                  if (_IBPredefinedViews.containsKey(viewID))
                        return true;
            return false;
      }

      /**
       * A view with no entry may be closed, moved and given new tabs; only a stored entry can
       * forbid these.
       */
      public boolean IB_canCloseView(String viewID) {
            if (m_profileType.equals(NO_PROFILE))
                  return true;
            if (viewID != null && viewID.length() > 0 && _IBPredefinedViews != null) {
                  PredefinedView view = _IBPredefinedViews.get(viewID);
                  if (view != null)
                        return view.isClosable();
            }
            return true;
      }

      public boolean IB_canMoveView(String viewID) {
            if (m_profileType.equals(NO_PROFILE))
                  return true;
            if (viewID != null && viewID.length() > 0 && _IBPredefinedViews != null) {
                  PredefinedView view = _IBPredefinedViews.get(viewID);
                  if (view != null)
                        return view.isMoveable();
            }
            return true;
      }

      public boolean IB_canAddNewTab(String viewID) {
            if (m_profileType.equals(NO_PROFILE))
                  return true;
            if (viewID != null && viewID.length() > 0 && _IBPredefinedViews != null) {
                  PredefinedView view = _IBPredefinedViews.get(viewID);
                  if (view != null)
                        return view.canAddTabs();
            }
            return true;
      }

      public String getDefaultSortCol() {
            return "SrvTime";
      }

      public String getDefaultSortDir() {
            return DOWN;
      }

      /**
       * Returns false when the column has no global entry.
       */
      public boolean IB_isBGColoringActive(String colName) {
            boolean isBGColorActive = false;
            if (_IBGlobalColSettings == null)
                  return false;
            Iterator<String> it = _IBGlobalColSettings.keySet().iterator();
            while (it.hasNext()) {
                  String name = it.next();
                  if (name.equals(colName)) {
                        TblColumn col = _IBGlobalColSettings.get(name);
                        isBGColorActive = col.isColoringActive();
                  }
            }
            return isBGColorActive;
      }

      /**
       * The getters here return the shared instances, which loadSettings clears and refills in
       * place, so a caller's reference follows later reloads and changes made through it show up
       * in the next createXML.
       */
      public Map<String, TblColumn> getIB_GlobalColSettings() {
            return _IBGlobalColSettings;
      }

      /**
       * Type 0 selects the indication browser colours and type 1 the outage colours. Stored
       * colours win, then the BMUI defaults, and any other type returns null.
       */
      public Color getIB_BackgroundColors(int type, boolean displayActive) {
            Color color = null;
            if (_IBGlobalColors != null && !_IBGlobalColors.isEmpty()) {
                  if (type == 0) { // IncIncident
                        if (displayActive)
                              color = _IBGlobalColors.get(IB_COLOR_ACTIVE);
                        else
                              color = _IBGlobalColors.get(IB_COLOR_CLOSED);
                  } else if (type == 1) { // Outage
                        if (displayActive)
                              color = _IBGlobalColors.get(OB_COLOR_ACTIVE);
                        else
                              color = _IBGlobalColors.get(OB_COLOR_CLOSED);
                  }
                  if (color != null)
                        return color;
            }

            // set default values
            if (type == 0) { // IncIncident
                  if (displayActive)
                        color = BMUI.indiBrowserBkgrActive;
                  else
                        color = BMUI.indiBrowserBkgrClose;
            } else if (type == 1) { // Outage
                  if (displayActive)
                        color = BMUI.outageBkgrActive;
                  else
                        color = BMUI.outageBkgrClose;
            }

            if (color != null)
                  return color;
            return color;
      }

      /**
       * Builds a new map on every call: default widths first, then overridden by stored widths,
       * but only for columns that have a default, so unknown stored names are ignored.
       */
      public Map<String, Integer> getIB_GlobalColWidth() {
            Map<String, Integer> colWidthGLOBAL = new HashMap<String, Integer>();
            Iterator<String> it1 = EventStorageUtils.defaultColumnWidth.keySet().iterator();
            while (it1.hasNext()) {
                  String name = it1.next();
                  colWidthGLOBAL.put(name, EventStorageUtils.defaultColumnWidth.get(name));
            }

            if (_IBGlobalColSettings != null) {
                  Iterator<String> it = _IBGlobalColSettings.keySet().iterator();
                  while (it.hasNext()) {
                        String colName = it.next();
                        TblColumn col = _IBGlobalColSettings.get(colName);
                        if (col != null && colWidthGLOBAL.containsKey(colName))
                              colWidthGLOBAL.put(colName, col.getWidth());
                  }
                  return colWidthGLOBAL;
            }
            return colWidthGLOBAL;
      }

      /**
       * Turns the stored global positions into creation indices in ascending position order.
       * Returns null when the map is missing or when any stored name has no column id; duplicate
       * positions collapse to one entry.
       */
      public int[] getIB_GlobalColOrder() {
            int columnOrder[] = (int[]) null;
            if (_IBGlobalColSettings != null) {
                  try {
                        Map<Integer, String> incoming = new LinkedHashMap<Integer, String>();
                        Iterator<String> it = _IBGlobalColSettings.keySet().iterator();
                        while (it.hasNext()) {
                              String colName = it.next();
                              TblColumn col = _IBGlobalColSettings.get(colName);
                              if (col != null)
                                    incoming.put(col.getPosition(), colName);
                        }

                        // Sort stored columns_pos !!!
                        Set<Integer> set = incoming.keySet();
                        List<Integer> incomingOrder_sorted = new ArrayList<Integer>();
                        incomingOrder_sorted.addAll(set);
                        Collections.sort(incomingOrder_sorted);

                        columnOrder = new int[incomingOrder_sorted.size()];
                        for (int i = 0; i < incomingOrder_sorted.size(); i++) {
                              int pos = incomingOrder_sorted.get(i);
                              String colName = incoming.get(pos);
                              int colID = EventStorageUtils.getColumnPosition(colName);
                              if (colID > -1)
                                    columnOrder[i] = colID;
                              else
                                    throw new Exception("Stored order is not compatible with current version");
                        }

                        return columnOrder;
                  } catch (Exception e) {
                        return null;
                  }
            }
            return columnOrder;
      }

      public Map<String, Object> getIB_GlobalSettings() {
            return _IBGlobalSettings;
      }

      public Map<String, Color> getIB_Colors() {
            return _IBGlobalColors;
      }

      public Map<String, PredefinedView> getIB_PredefinedViews() {
            return _IBPredefinedViews;
      }

      public List<PredefinedTab> getIB_PredefinedTabs() {
            return _IBPredefinedTabs;
      }

      public Map<String, EventFilter> getIB_PredefinedGlobalFilters() {
            return _IBPredefinedGlobalFilters;
      }

      public Map<String, GenAttribute> getGenAttributes() {
            return _GeneralAttributes;
      }

      public Map<String, Object> getWebBrowserSettings() {
            return _WebBrowserSettings;
      }

      public List<String> getActionSettings() {
            return _ActionSettings;
      }

      /**
       * A missing WB_INTEGRATED entry counts as not integrated, so the external browser is
       * reported.
       */
      public boolean isExternalWebBrowser() {
            boolean wbIntegrated = Boolean.parseBoolean(_WebBrowserSettings.get(WB_INTEGRATED) + "");
            return !wbIntegrated;
      }

      /**
       * Returns the text "null" when no global sort has been loaded.
       */
      public String getIB_GlobalSortDir() {
            return _IBGlobalSettings.get(GLOBAL_SORT_DIR) + "";
      }

      public String getIB_GlobalSortCol() {
            return _IBGlobalSettings.get(GLOBAL_SORT_COL) + "";
      }

      /**
       * The new tab is written into m_doc and then re-parsed from it. If createXML builds nothing
       * (server profile, or the workbench closing or starting), reload re-reads the previous
       * document and the tab is no longer in the list.
       */
      public void addIBPredefinedTabs(PredefinedTab predTab) {
            _IBPredefinedTabs.add(predTab);
            storeAndReload();
      }

      /**
       * Unknown names fall back to "Time", which differs from getDefaultSortCol.
       */
      private String validateSortCol(String colName) {
            if (!EventStorageUtils.m_columnMap.containsKey(colName))
                  colName = "Time";
            return colName;
      }

      /**
       * Only exact lower-case "up" or "down" are kept; anything else becomes DOWN.
       */
      private String validateSortDir(String sortDir) {
            if (!sortDir.equals(UP) && !sortDir.equals(DOWN))
                  sortDir = DOWN;
            return sortDir;
      }

      /**
       * The tree has the same shape after every load. Each node carries the section tag it stands
       * for, and only the four top-level nodes are added with addElement.
       */
      private void createTree() {
            m_tree = new GroupTreeObject(new TreeObject("root", null, null));
            GroupTreeObject gen = new GroupTreeObject(new TreeObject("1. General Attributes", null, _GENERAL_ATTRIBUTES));
            GroupTreeObject ib = new GroupTreeObject(new TreeObject("2. Indication Browser", null, _IB_GENERAL));
            GroupTreeObject predefViews = new GroupTreeObject(new TreeObject("Predefined Views", null, _IB_PREDEFINED_VIEWS));
            GroupTreeObject predefTabs = new GroupTreeObject(new TreeObject("Predefined Tabs", null, _IB_PREDEFINED_TABS));

            ib.addElementNoSorting(predefViews);
            ib.addElementNoSorting(predefTabs);

            GroupTreeObject wb = new GroupTreeObject(new TreeObject("3. Web Browser", null, WB_INTEGRATED));
            GroupTreeObject wb_predefTabs = new GroupTreeObject(new TreeObject("Browser Tabs", null, _WB_PREDEFINED_TABS));
            wb.addElementNoSorting(wb_predefTabs);

            GroupTreeObject actions = new GroupTreeObject(new TreeObject("4. Actions", null, _ACTIONS));

            m_tree.addElement(gen);
            m_tree.addElement(ib);
            m_tree.addElement(wb);
            m_tree.addElement(actions);
      }

      public GroupTreeObject getTree() {
            return m_tree;
      }

      /**
       * Called before each settings-file lookup.
       */
      private static void checkConfigFilePath() {
            GUIConfigFile = Repository.getUserDirectory() + File.separator + "profile.xml";
      }

      /**
       * Returns false when an old backup cannot be removed or when profile.xml is empty; an empty
       * profile.xml is deleted. When there is no profile.xml, nothing needs backing up and it
       * returns true. Otherwise the result is whether the rename succeeded.
       */
      public static boolean backupSettings() {
            boolean isbkpOK = false;
            File file = getBackupFile();
            if (file.exists())
                  file.delete();

            if (file.exists())
                  isbkpOK = false;
            else {
                  File fileOrig = getSettingsFile();
                  if (fileOrig.exists())
                        if (fileOrig.length() > 0)
                              isbkpOK = fileOrig.renameTo(file);
                        else {
                              fileOrig.delete();
                              isbkpOK = false;
                        }
                  else
                        isbkpOK = true;
            }
            return isbkpOK;
      }

      /**
       * Returns true when no backup exists; otherwise returns whether it could be deleted.
       */
      public static boolean deleteBackup() {
            File file = getBackupFile();
            if (file.exists())
                  return file.delete();
            return true;
      }

      public static File getBackupFile() {
            return new File(UISettings.GUIConfigFile + ".bkp");
      }

      /**
       * Writes the shared m_doc to the settings file; m_isOK tells a caller that ran it directly
       * whether the write succeeded.
       */
      public static class StoreJob implements IRunnableExt {
            public boolean m_isOK = false;
            public AtomicBoolean m_finished = new AtomicBoolean(false);
            String m_id = "";

            public StoreJob(String id) {
                  m_id = id;
            }

            @Override
            public void run() {
                  // The class-wide lock makes every StoreJob write one at a time, so a scheduled
                  // write and the shutdown write never interleave on the same file.
                  synchronized (StoreJob.class) {
                        try {

                              File file = getSettingsFile();
                              try {
                                    XMLFactory.writeXml(m_doc, file);
                                    m_isOK = true;
                                    RTLogger.print(5, "UISettings stored");
                              } catch (Throwable t) {
                                    RTLogger.print(2, "Error writing profile: " + file.getAbsolutePath(), t);
                              }
                        } finally {
                              // Marked finished whether or not the write succeeded.
                              m_finished.set(true);
                        }
                  }
            }

            @Override
            public boolean isFinished() {
                  return m_finished.get();
            }

            @Override
            public void start() {
                  Thread tr = new Thread(this);
                  tr.setName(m_id);
                  tr.start();
            }

            @Override
            public boolean equals(Object obj) {
                  // Jobs compare equal by id alone, consistent with hashCode below.
                  if (obj != null && obj instanceof StoreJob) {
                        String id2 = ((StoreJob) obj).m_id;
                        return this.m_id.equals(id2);
                  }
                  return false;
            }

            @Override
            public int hashCode() {
                  return this.m_id == null ? 0 : m_id.hashCode();
            }
      }
}
