/*
 * Central holder of the GUI's shared look: it maps severity numbers to colors, icons, box images
 * and image descriptors, and holds all the colors, fonts, date formats, type keys, file extensions
 * and images that other classes read directly. Everything is created once, when the class is first
 * used, on the SWT default display, and static initializers run from top to bottom. That order
 * matters: the font block must follow the null-initialized font fields, each Image must follow its
 * descriptor, and IMAGE_MAP must follow every image it stores. getFormToolkit then lazily builds
 * one shared FormToolkit on top of these colors. The mutable flags and limits at the end are plain
 * public statics that any code may read or overwrite.
 */
package com.britevio.boom.engine;

import com.britevio.boom.gui.Activator;
import com.britevio.shared.BM;
import com.britevio.shared.Severity;
import com.britevio.shared.notify.NovelConfig;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * This class includes any static methods and helpers, e.g. for getting icons,
 * colors and fonts of the GUI.
 */

public class BMUI {

  /**
   * Closed and/ or insert as closed from user
   */
  public static final String ACKNOWLEDGED = "[Closed]"; //$NON-NLS-1$

  /**
   * Status is active
   */
  public static final String ACTIVE = "[Active]"; //$NON-NLS-1$

  /**
   * Held as a String and not final, so any code may replace it at runtime. It is separate from the
   * Integer port further down, which comes from BM.CLIENT_PORT, and nothing in this class links
   * the two values.
   */
  public static String HTTP_PORT = "8888"; // $NON-NLS-1$
  /**
   * Only the scheme name, without "://". Code that builds an address from HTTP_PROTOCOL, a host
   * and HTTP_PORT has to add the separators itself.
   */
  public static String HTTP_PROTOCOL = "http"; // $NON-NLS-1$

  /**
   * Current Version of the GUI
   */
  public static String GUI_VERSION = "5.10.0";

  /**
   * An int kept beside the GUI_VERSION string. Both are public and non-final, and nothing here
   * derives one from the other, so a version change has to edit both fields.
   */
  public static int GUI_VERSION_INT = 510000;

  /**
   * The appropriate ImageDescriptor is loaded in the static part of this class
   */
  public static final ImageDescriptor IMAGE_DESCRIPTOR_ACCEPT_GREEN = Activator.getImageDescriptor("/icons/accept_green.png"); //$NON-NLS-1$

  /**
   * The appropriate ImageDescriptor is loaded in the static part of this class
   */
  public static final ImageDescriptor IMAGE_DESCRIPTOR_PATTERN_VALIDATION = Activator.getImageDescriptor("/icons/accept_green_16x16.png"); //$NON-NLS-1$

  // green icon and subproject visualisation
  public static final ImageDescriptor IMAGE_DESCRIPTOR_PATTERN_VALIDATION_SP = Activator.getImageDescriptor("/icons/accept_green_16x16sp.png"); //$NON-NLS-1$


  /**
   * The same like an icon for a msg
   */
  public static final String IMAGE_MSG_STR = "IMAGE_MSG" ;
  /**
   * The same like an icon for a mon
   */
  public static final String IMAGE_MON_STR = "IMAGE_MON" ;
  /**
   * The same like an icon for a cut msg
   */
  public static final String IMAGE_MSG_CUT_STR = "IMAGE_MSG_CUT" ;
  /**
   * The same like an icon for a cut mon
   */
  public static final String IMAGE_MON_CUT_STR = "IMAGE_MON_CUT" ;
  /**
   * The same like an icon for a nag
   */
  public static final String IMAGE_NAG_STR = "IMAGE_NAG" ;
  /**
   * The same like an icon for a linked msg
   */
  public static final String IMAGE_MSG_LNK_STR = "IMAGE_MSG_LNK" ;
  /**
   * The same like an icon for a linked mon
   */
  public static final String IMAGE_MON_LNK_STR = "IMAGE_MON_LNK" ;
  /**
   * The same like an icon for a cut linked msg
   */
  public static final String IMAGE_MSG_LNK_CUT_STR = "IMAGE_MSG_LNK_CUT" ;
  /**
   * The same like an icon for a cut linked mon
   */
  public static final String IMAGE_MON_LNK_CUT_STR = "IMAGE_MON_LNK_CUT" ;
  /**
   * The same like an icon for a broken linked msg
   */
  public static final String IMAGE_MSG_LNK_BROKEN_STR = "IMAGE_MSG_LNK__BROKEN" ;
  /**
   * The same like an icon for a broken linked mon
   */
  public static final String IMAGE_MON_LNK_BROKEN_STR = "IMAGE_MON_LNK_BROKEN" ;
  /**
   * The same like an icon for a linked nag
   */
  public static final String IMAGE_NAG_LNK_STR = "IMAGE_NAG_LNK" ;
  /**
   * The same like an icon for a user which is not active
   */
  public static final String IMAGE_USER_NOTACTIVE_STR = "IMAGE_USER_NOTACTIVE" ;
  /**
   * The same like an icon for a user which is on
   */
  public static final String IMAGE_USER_ON_STR = "IMAGE_USER_ON" ;
  /**
   * The same like an icon for a user which is off
   */
  public static final String IMAGE_USER_OFF_STR = "IMAGE_USER_OFF" ;
  /**
   * The same like an icon for an LDAP user which is not active
   */
  public static final String IMAGE_USER_NOTACTIVE_LDAP_STR = "IMAGE_USER_NOTACTIVE_LDAP" ;
  /**
   * The same like an icon for an LDAP user which is on
   */
  public static final String IMAGE_USER_ON_LDAP_STR = "IMAGE_USER_ON_LDAP" ;
  /**
   * The same like an icon for an LDAP user which is off
   */
  public static final String IMAGE_USER_OFF_LDAP_STR = "IMAGE_USER_OFF_LDAP" ;
  /**
   * The same like an icon for a pc overview
   */
  public static final String IMAGE_PC_OVERVIEW_STR = "IMAGE_PC_OVERVIEW" ;
  /**
   * The same like an icon for a pc
   */
  public static final String IMAGE_PC_STR = "IMAGE_PC" ;
  /**
   * The same like an icon for unknown severity
   */
  public static final String IMAGE_UNKNOWN_STR = "IMAGE_UNKNOWN" ;
  /**
   * The same like an icon for unknown severity full
   */
  public static final String IMAGE_UNKNOWN_F_STR = "IMAGE_UNKNOWN_F" ;
  /**
   * The same like an icon for a normal pc
   */
  public static final String IMAGE_PC_NORM_STR = "IMAGE_PC_NORM" ;
  /**
   * The same like an icon for a critical pc
   */
  public static final String IMAGE_PC_CRIT_STR = "IMAGE_PC_CRIT" ;
  /**
   * The same like an icon for a pc with firewall
   */
  public static final String IMAGE_PC_FW_STR = "IMAGE_PC_FW" ;
  /**
   * The same like an icon for a pc with firewall and ok
   */
  public static final String IMAGE_PC_FWOK_STR = "IMAGE_PC_FWOK" ;
  /**
   * The same like an icon for a pc with firewall and off
   */
  public static final String IMAGE_PC_FWOFF_STR = "IMAGE_PC_FWOFF" ;
  /**
   * The same like an icon for a pc with a request
   */
  public static final String IMAGE_PC_REQ_STR = "IMAGE_PC_REG" ;
  /**
   * The same like an icon for a server action
   */
  public static final String IMAGE_ACTION_SERVER_STR = "IMAGE_ACTION_SERVER" ;
  /**
   * The same like an icon for an action
   */
  public static final String IMAGE_ACTION_STR = "IMAGE_ACTION" ;
  /**
   * The same like an icon for a cut server action
   */
  public static final String IMAGE_ACTION_SERVER_CUT_STR = "IMAGE_ACTION_SERVER_CUT" ;
  /**
   * The same like an icon for a cut action
   */
  public static final String IMAGE_ACTION_CUT_STR = "IMAGE_ACTION_CUT" ;
  /**
   * The same like an icon for an pkg link
   */
  public static final String IMAGE_PKG_LNK_STR = "IMAGE_PKG_LNK" ;
  /**
   * The same like an icon for an cut pkg link
   */
  public static final String IMAGE_PKG_LNK_CUT_STR = "IMAGE_PKG_LNK_CUT" ;
  /**
   * The same like an icon for an broken pkg link
   */
  public static final String IMAGE_PKG_LNK_BROKEN_STR = "IMAGE_PKG_LNK_BROKEN" ;
  /**
   * The same like an icon for a file cut
   */
  public static final String IMAGE_FILE_CUT_STR = "IMAGE_FILE_CUT" ;
  /**
   * The same like an icon for a folder cut
   */
  public static final String IMAGE_FOLDER_CUT_STR = "IMAGE_FOLDER_CUT" ;
  /**
   * The same like an icon for a windows
   */
  public static final String IMAGE_FOLDER_WIN_STR = "IMAGE_FOLDER_WIN" ;
  /**
   * The same like an icon for an hpux
   */
  public static final String IMAGE_FOLDER_HPUX_STR = "IMAGE_FOLDER_HPUX" ;
  /**
   * The same like an icon for an sun
   */
  public static final String IMAGE_FOLDER_SUN_STR = "IMAGE_FOLDER_SUN" ;
  /**
   * The same like an icon for an linux
   */
  public static final String IMAGE_FOLDER_LINUX_STR = "IMAGE_FOLDER_LINUX" ;
  /**
   * The same like an icon for an mac
   */
  public static final String IMAGE_FOLDER_MAC_STR = "IMAGE_FOLDER_MAC" ;
  /**
   * The same like an icon for an aix
   */
  public static final String IMAGE_FOLDER_AIX_STR = "IMAGE_FOLDER_AIX" ;
  /**
   * The same like an icon for an freebsd
   */
  public static final String IMAGE_FOLDER_FREEBSD_STR = "IMAGE_FOLDER_FREEBSD" ;
  /**
   * The same like an icon for an os400
   */
  public static final String IMAGE_FOLDER_OS400_STR = "IMAGE_FOLDER_OS400" ;
  /**
   * The same like an icon for an slave
   */
  public static final String IMAGE_FOLDER_SLAVE_STR = "IMAGE_FOLDER_SLAVE" ;
  /**
   * The same like an icon for a master folder
   */
  public static final String IMAGE_FOLDER_MASTER_STR = "IMAGE_FOLDER_MASTER" ;
  /**
   * The same like an icon for an small folder
   */
  public static final String IMAGE_FOLDER_16_STR = "IMAGE_FOLDER_16" ;
  /**
   * The same like an icon for an folder 24
   */
  public static final String IMAGE_FOLDER_24_STR = "IMAGE_FOLDER_24" ;
  /**
   * The same like an icon for asn
   */
  public static final String IMAGE_ASN_STR = "IMAGE_ASN" ;
  /**
   * The same like an icon for an sdash folder
   */
  public static final String IMAGE_FOLDER_SDASH_STR = "IMAGE_FOLDER_SDASH" ;

  // status colors
  public static Color color_light_green = new Color( Display.getDefault() , new RGB(210, 255, 210));
  /**
   * Each new Color(Display.getDefault(), RGB) allocates an operating-system color owned by this
   * class. It lives as long as the application and is shared by every widget that uses it, so
   * disposing it anywhere affects all of those widgets.
   */
  public static Color color_light_red = new Color( Display.getDefault() , new RGB(255, 180, 180));
  public static Color color_light_yellow = new Color( Display.getDefault() , new RGB(255, 255, 205));
  /**
   * color_normal through color_critical are the five colors getColor returns for severities 1 to
   * 5. For example, getColor(3) returns color_minor, which is RGB (255, 238, 100).
   */
  public static Color color_normal = new Color( Display.getDefault() , new RGB(94, 210, 94));
  public static Color color_warning = new Color( Display.getDefault() , new RGB(94, 138, 210));
  public static Color color_minor = new Color( Display.getDefault() , new RGB(255, 238, 100));
  public static Color color_major = new Color( Display.getDefault() , new RGB(255, 173, 63));
  public static Color color_critical = new Color( Display.getDefault() , new RGB(225, 90, 90));
  /**
   * A system color fetched from the display, not allocated here. In SWT the display owns it, so it
   * must not be disposed. It is getColor's fallback, and color_grey below points at the same
   * object.
   */
  public static Color color_unknown = Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);
  /**
   * Neither magenta nor orange is part of the severity switch in getColor. They are only reachable
   * by reading these fields directly.
   */
  public static Color color_magenta = new Color( Display.getDefault() , new RGB(215, 164, 237));
  public static Color color_orange = new Color( Display.getDefault() , new RGB(189, 128, 68));

  /**
   * Maps a positive severity from 1 (normal) to 5 (critical) to its shared status color with an
   * exact-match switch. Any other value, including 0, the negative "_F" codes that getIcon
   * accepts, and out-of-range numbers, falls through to color_unknown. For example, getColor(4)
   * returns color_major (255, 173, 63), while getColor(-1) returns the widget background color
   * even though getIcon(-1) gives the critical icon.
   */
  public static Color getColor(int severity) {

    // The fallback is assigned before the switch, so the default branch only needs to break and
    // leave it in place.
    Color res = color_unknown;

    switch (severity) {
    case 1:
      res = BMUI.color_normal;
      break;
    case 2:
      res = BMUI.color_warning;
      break;
    case 3:
      res = BMUI.color_minor;
      break;
    case 4:
      res = BMUI.color_major;
      break;
    case 5:
      res = BMUI.color_critical;
      break;
    // Reached for 0, for every negative value and for anything above 5. In all of these cases res
    // stays color_unknown.
    default:
      break;
    }

    // The returned Color is the shared static instance, not a new one, so callers must not dispose
    // it.
    return res;
  }

  /**
   * Maps severity codes from -6 to 5 to a shared severity Image. The values 0 to 5 give the plain
   * icons: unknown, normal, warning, minor, major and critical. The values -6 to -1 give the
   * matching "_F" icons, where each negative code equals its plain code minus 6. For example,
   * critical is 5, and 5 - 6 = -1 selects IMAGE_CRITICAL_F. Any value outside -6 to 5 returns the
   * product image.
   */
  public static Image getIcon(int severity) {

    // The fallback for codes outside the switch, such as 6 or -7. These get the product image
    // rather than the unknown icon, which only 0 and -6 select.
    Image res = BMUI.IMAGE_PRODUCT;

    switch (severity) {
    // The negative half of the switch. -6 is the "_F" form of 0 (unknown) and -5 is the "_F" form
    // of 1 (normal), continuing in step up to -1 for 5 (critical).
    case -6:
      res = BMUI.IMAGE_UNKNOWN_F;
      break;
    case -5:
      res = BMUI.IMAGE_NORMAL_F;
      break;
    case -4:
      res = BMUI.IMAGE_WARNING_F;
      break;
    case -3:
      res = BMUI.IMAGE_MINOR_F;
      break;
    case -2:
      res = BMUI.IMAGE_MAJOR_F;
      break;
    case -1:
      res = BMUI.IMAGE_CRITICAL_F;
      break;
    // 0 is an explicit case for the unknown icon, separate from the default branch, which returns
    // the product image instead.
    case 0:
      res = BMUI.IMAGE_UNKNOWN;
      break;
    case 1:
      res = BMUI.IMAGE_NORMAL;
      break;
    case 2:
      res = BMUI.IMAGE_WARNING;
      break;
    case 3:
      res = BMUI.IMAGE_MINOR;
      break;
    case 4:
      res = BMUI.IMAGE_MAJOR;
      break;
    case 5:
      res = BMUI.IMAGE_CRITICAL;
      break;
    default:
      break;
    }

    // Returns one of the static images created at class load. The image is shared by every caller
    // and must not be disposed.
    return res;
  }

  /*
   * return the severity with highest int value
   */
  public static int getMaxSeverityInt(AgentCard ac) {
    // Takes the numerically largest of the AV, KPI and other status values of the agent's events,
    // using nested Math.max calls. For example, AV = 2, KPI = 5 and other = 0 gives 5. Because the
    // comparison is plain integer order, a negative "_F" code always loses to 0: AV = -1 with the
    // others at 0 yields 0. ac must not be null, and getEvents() is called three times, once for
    // each status.
    return Math.max(Math.max(ac.getEvents().getStatusAV(), ac.getEvents().getStatusKPI()), ac.getEvents().getStatusOther());
  }

  /*
   * return the severity with highest int value as string
   */
  public static String getMaxSeverityString(AgentCard ac) {
    // Reuses getMaxSeverityInt and hands the winning int to Severity.getSeverity. The text of the
    // result is whatever that class maps the number to.
    return Severity.getSeverity(getMaxSeverityInt(ac));
  }

  /**
   * Provides images for boxes with severities for treenodes with children
   */
  public static Image getBox(int severity) {


    // Starts from the normal box. Severities 1, 0, -5 and -6, and any value outside -6 to 5,
    // therefore all show the normal box, so unknown severities are not visually set apart here.
    Image res = BMUI.IMAGE_BOX_NORMAL;

    // Each case pair folds a plain severity and its "_F" code (plain minus 6) onto the same box.
    // For example, 2 and -4 both give the warning box, and 5 and -1 both give the critical box.
    switch (severity) {
    case -4:
    case 2:
      res = BMUI.IMAGE_BOX_WARNING;
      break;
    case -3:
    case 3:
      res = BMUI.IMAGE_BOX_MINOR;
      break;
    case -2:
    case 4:
      res = BMUI.IMAGE_BOX_MAJOR;
      break;
    case -1:
    case 5:
      res = BMUI.IMAGE_BOX_CRITICAL;
      break;
    default:
      break;
    }

    // The result is one of the shared box images created at class load.
    return res;
  }

  /**
   * Follows exactly the same case-by-case mapping as getIcon, but returns ImageDescriptors instead
   * of Images. If a case is added or changed in one switch and not the other, the icon and the
   * descriptor for the same severity will disagree.
   */
  public static ImageDescriptor getIconDescriptor(int severity) {

    // The fallback for codes outside -6 to 5 is the product descriptor, matching IMAGE_PRODUCT in
    // getIcon.
    ImageDescriptor res = BMUI.IMAGE_DESCR_PRODUCT;

    switch (severity) {
    case -6:
      res = BMUI.IMAGE_DESCR_UNKNOWN_F;
      break;
    case -5:
      res = BMUI.IMAGE_DESCR_NORMAL_F;
      break;
    case -4:
      res = BMUI.IMAGE_DESCR_WARNING_F;
      break;
    case -3:
      res = BMUI.IMAGE_DESCR_MINOR_F;
      break;
    case -2:
      res = BMUI.IMAGE_DESCR_MAJOR_F;
      break;
    case -1:
      res = BMUI.IMAGE_DESCR_CRITICAL_F;
      break;
    case 0:
      res = BMUI.IMAGE_DESCR_UNKNOWN;
      break;
    case 1:
      res = BMUI.IMAGE_DESCR_NORMAL;
      break;
    case 2:
      res = BMUI.IMAGE_DESCR_WARNING;
      break;
    case 3:
      res = BMUI.IMAGE_DESCR_MINOR;
      break;
    case 4:
      res = BMUI.IMAGE_DESCR_MAJOR;
      break;
    case 5:
      res = BMUI.IMAGE_DESCR_CRITICAL;
      break;
    default:
      break;
    }

    return res;
  }

  // common colors
  public static Color color_black = Display.getDefault().getSystemColor(SWT.COLOR_BLACK);
  /**
   * RGB (255, 255, 250). This is a different color from color_light_yellow (255, 255, 205) above,
   * although the two names differ only in underscore and case.
   */
  public static Color color_lightYellow = new Color( Display.getDefault() , new RGB(255, 255, 250));
  /**
   * Like color_black, this is a display-owned system color rather than one allocated here, so it
   * must not be disposed.
   */
  public static Color color_white = Display.getDefault().getSystemColor(SWT.COLOR_WHITE) ;

  /**
   * Holds the same object as color_unknown, not a copy of its RGB. getFormToolkit uses it as the
   * form background, so forms get the system widget background.
   */
  public static Color color_grey = color_unknown;
  public static Color color_lightGrey =  new Color( Display.getDefault() , new RGB(228, 228, 228));
  public static Color color_darkGrey =  new Color( Display.getDefault() , new RGB(212, 208, 200));
  public static Color color_greySplash =  new Color( Display.getDefault() , new RGB(217, 227, 240));

  /**
   * RGB (128, 128, 128). This is darker than color_darkGrey (212, 208, 200) despite the similar
   * name.
   */
  public static Color color_darkGrey2 =  new Color( Display.getDefault() , new RGB(128, 128, 128));
  public static Color color_blue =  new Color( Display.getDefault() , new RGB(0, 0, 192));
  public static Color color_lightblue =  new Color( Display.getDefault() , new RGB(109, 160, 254));
  public static Color color_splash_dark_blue =  new Color( Display.getDefault() , new RGB(54, 107, 172));

  public static Color color_green =  new Color( Display.getDefault() , new RGB(92, 184, 75));
  /**
   * RGB (51, 153, 255). It is a plain shared color; this class does not apply it to any selection
   * itself.
   */
  public static Color color_selected =  new Color( Display.getDefault() , new RGB(51, 153, 255));

  /**
   * Copies the reference that color_white holds at class initialization. If color_white is
   * reassigned later, this field keeps the old Color, and the same holds for indiBrowserBkgrClose
   * and color_lightGrey.
   */
  public static Color indiBrowserBkgrActive =  BMUI.color_white;
  public static Color indiBrowserBkgrClose =  BMUI.color_lightGrey;

  /**
   * Two allocated colors for outage backgrounds: (219, 218, 200) for the active state and (192,
   * 200, 192) for the closed state.
   */
  public static Color outageBkgrActive =  new Color( Display.getDefault() , new RGB(219, 218, 200));
  public static Color outageBkgrClose =  new Color( Display.getDefault() , new RGB(192, 200, 192));


  // Font registry
  public static FontRegistry m_fontRegistry = new FontRegistry();

  // Fonts derived from the default font
  public static Font font_arial8 = m_fontRegistry.defaultFont();
  /**
   * Uses the name from the first FontData of the default font as the registry key for the bold and
   * italic variants. This assumes getFontData returns at least one entry, and any further entries
   * are ignored for the lookup.
   */
  public static Font font_arial8_bold = m_fontRegistry.getBold(font_arial8.getFontData()[0].getName());
  public static Font font_arial8_italic = m_fontRegistry.getItalic(font_arial8.getFontData()[0].getName());
  /**
   * These fields are null until the static block below fills them. The block must stay after these
   * declarations, because initializers run in text order and a later "= null" would overwrite the
   * fonts it creates.
   */
  public static Font font_arial6_bold = null;
  public static Font font_arial7_bold = null;
  public static Font font_arial6 = null;
  public static Font font_arial7 = null;
  public static Font font_arial9_bold = null;
  public static Font font_arial9 = null;
  public static Font font_arial12_bold = null;

  static {
    // Builds each derived font the same way: fetch the FontData of the bold or plain base, shift
    // every entry's height by a fixed step, and allocate a new Font on the default display. Here
    // the step is -1, so a bold base of height 9 yields height 8.
    FontData[] fd = font_arial8_bold.getFontData() ;
    for (int i = 0; i < fd.length; i ++) {
      fd[i].setHeight(fd[i].getHeight() - 1);
    }
    // The new Font is allocated by this class and kept for the life of the application in a static
    // field, so callers must not dispose it.
    font_arial7_bold = new Font(Display.getDefault(), fd);

    // The plain base font with a step of -1. For example, a height of 9 becomes 8.
    fd = font_arial8.getFontData() ;
    for (int i = 0; i < fd.length; i ++) {
      fd[i].setHeight(fd[i].getHeight() - 1);
    }
    font_arial7 = new Font(Display.getDefault(), fd);

    // A step of -2 from the bold base. The size is relative to the default font, not a fixed point
    // size: a base of 9 gives 7.
    fd = font_arial8_bold.getFontData() ;
    for (int i = 0; i < fd.length; i ++) {
      fd[i].setHeight(fd[i].getHeight() - 2);
    }
    font_arial6_bold = new Font(Display.getDefault(), fd);

    fd = font_arial8.getFontData() ;
    for (int i = 0; i < fd.length; i ++) {
      fd[i].setHeight(fd[i].getHeight() - 2);
    }
    font_arial6 = new Font(Display.getDefault(), fd);

    // A step of +4 from the bold base. A base of 8 gives 12, while a base of 9 gives 13, because
    // the result follows the system default height.
    fd = font_arial8_bold.getFontData() ;
    for (int i = 0; i < fd.length; i ++) {
      fd[i].setHeight(fd[i].getHeight() + 4);
    }
    font_arial12_bold = new Font(Display.getDefault(), fd);

    // A step of +1 on the bold base. The following block applies the same step to the plain base.
    fd = font_arial8_bold.getFontData() ;
    for (int i = 0; i < fd.length; i ++) {
      fd[i].setHeight(fd[i].getHeight() + 1);
    }
    font_arial9_bold = new Font(Display.getDefault(), fd);

    fd = font_arial8.getFontData() ;
    for (int i = 0; i < fd.length; i ++) {
      fd[i].setHeight(fd[i].getHeight() + 1);
    }
    font_arial9 = new Font(Display.getDefault(), fd);
  }

  // Date formatting
  public static SimpleDateFormat m_sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss") ;

  /**
   * Same layout as m_sdf, with a colon, not a dot, between the seconds and the three-digit
   * milliseconds. Parsing text with a dot there would not match this pattern.
   */
  public static SimpleDateFormat m_sdf_milliSec = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss:SSS") ;

  /**
   * Uses a two-digit year and writes the date without separators, then a space and the time.
   */
  public static SimpleDateFormat m_sdf_rtlogger = new SimpleDateFormat ("yyMMdd HH:mm:ss") ;

  // Types
  public static String type_msg = "msg" ;
  /**
   * type_agt, type_mon, type_msg, type_folder and the two assignment types are used as IMAGE_MAP
   * keys. The keys are taken when the map is filled at class load, so reassigning one of these
   * non-final fields later does not move its map entry.
   */
  public static String type_mon = "mon" ;
  public static String type_act = "act" ;
  public static String type_node = "node" ;
  public static String type_agt = "agt";
  public static String type_user = "usr";
  public static String type_filter = "filter";
  /**
   * The empty string is the folder type. As a map key it selects the folder image, and with the
   * "-" suffix ("-") it selects the locked folder image.
   */
  public static String type_folder = "";
  public static String type_toplevel = "toplevel";
  public static String type_file = "file";
  /**
   * "pkg" and "pga" are IMAGE_MAP keys for the package image and the assignment image. "pga-"
   * gives the locked assignment image.
   */
  public static String type_assignment_bin = "pkg";
  public static String type_assignment_pol = "pga";
  /**
   * The tree type strings below are not used as IMAGE_MAP keys.
   */
  public static String type_tree_action = "action_tree";
  public static String type_tree_assignment = "a_tree";
  public static String type_tree_policy = "p_tree";
  public static String type_tree_binaries = "b_tree";
  public static String type_tree_hosts = "h_tree";
  public static String type_tree_policy_renaming_dialog = "p_tree_renaming_dialog";
  public static String type_tree_assign_summary1 = "assignment_summary_tree1";
  public static String type_tree_assign_summary2 = "assignment_summary_tree2";

  // Extensions
  public static String file_extension_msg = ".msg.xml" ;
  public static String file_extension_mon = ".mon.xml" ;
  public static String file_extension_act = ".act.xml" ;
  public static String file_extension_fwd = ".fwd.xml" ;
  /**
   * Every compound extension above also ends in ".xml". A check with endsWith(file_extension_xml)
   * therefore also matches msg, mon, act and fwd files, so the specific extensions must be tested
   * before this one.
   */
  public static String file_extension_xml = ".xml" ;
  public static String file_extension_jar = ".jar" ;
  public static String file_extension_log = ".log" ;
  public static String file_extension_tmp = ".tmp" ;
  /**
   * UI label strings kept as plain fields. They are not looked up through externalized messages
   * here.
   */
  public static String text_save = "Save";
  public static String text_cancel = "Cancel";
  /**
   * Host name string used with port below; both are non-final.
   */
  public static String localhost = "localhost";
  /**
   * Reads BM.CLIENT_PORT once at class initialization. Later changes to that source value do not
   * reach this field, and assigning this field does not change BM.
   */
  public static Integer port = BM.CLIENT_PORT;

  /**
   * From here on, each createImage call builds a new Image at class load that this class owns for
   * the life of the application. Two fields created from the same file are separate objects.
   */
  public static final Image IMAGE_TRANSPARENT_12x12= Activator.getImageDescriptor("/icons/transparent_12x12.gif").createImage();
  public static final Image IMAGE_TRANSPARENT_16x16= Activator.getImageDescriptor("/icons/transparent_16x16.gif").createImage();
  public static final Image IMAGE_STOP= Activator.getImageDescriptor("/icons/stop.png").createImage();

  /**
   * An Image only, with no descriptor kept for it.
   */
  public static final Image IMAGE_INSERT_CLOSED = Activator.getImageDescriptor("/icons/insert_closed.png").createImage();

  /**
   * The common pattern below keeps a descriptor for APIs that take an ImageDescriptor, plus an
   * Image created from that same descriptor for direct use.
   */
  public static final ImageDescriptor IMAGE_DESCR_SEARCH =Activator.getImageDescriptor("/icons/search.png"); 
  public static final Image IMAGE_SEARCH= IMAGE_DESCR_SEARCH.createImage();

  /**
   * The severity descriptors that getIconDescriptor returns. They must be declared before the
   * images created from them further down, because static initializers run in text order. The
   * methods can name these fields anywhere, since they only run after the class is initialized.
   */
  public static final ImageDescriptor IMAGE_DESCR_NORMAL       = Activator.getImageDescriptor("/icons/normal.png");
  public static final ImageDescriptor IMAGE_DESCR_WARNING      = Activator.getImageDescriptor("/icons/warning.png"); 
  public static final ImageDescriptor IMAGE_DESCR_MINOR        = Activator.getImageDescriptor("/icons/minor.png"); 
  public static final ImageDescriptor IMAGE_DESCR_MAJOR        = Activator.getImageDescriptor("/icons/major.png"); 
  public static final ImageDescriptor IMAGE_DESCR_CRITICAL     = Activator.getImageDescriptor("/icons/critical.png"); 
  public static final ImageDescriptor IMAGE_DESCR_UNKNOWN      = Activator.getImageDescriptor("/icons/default.png"); 
  public static final ImageDescriptor IMAGE_DESCR_NORMAL_F     = Activator.getImageDescriptor("/icons/normal_f.png"); 
  public static final ImageDescriptor IMAGE_DESCR_WARNING_F    = Activator.getImageDescriptor("/icons/warning_f.png"); 
  public static final ImageDescriptor IMAGE_DESCR_MINOR_F      = Activator.getImageDescriptor("/icons/minor_f.png"); 
  public static final ImageDescriptor IMAGE_DESCR_MAJOR_F      = Activator.getImageDescriptor("/icons/major_f.png"); 
  public static final ImageDescriptor IMAGE_DESCR_CRITICAL_F   = Activator.getImageDescriptor("/icons/critical_f.png"); 
  public static final ImageDescriptor IMAGE_DESCR_UNKNOWN_F    = Activator.getImageDescriptor("/icons/default_f.png"); 
  /**
   * The box descriptors behind the images that getBox returns.
   */
  public static final ImageDescriptor IMAGE_DESCR_BOX_NORMAL   = Activator.getImageDescriptor("/icons/box_normal.png"); 
  public static final ImageDescriptor IMAGE_DESCR_BOX_WARNING  = Activator.getImageDescriptor("/icons/box_warning.png"); 
  public static final ImageDescriptor IMAGE_DESCR_BOX_MINOR    = Activator.getImageDescriptor("/icons/box_minor.png"); 
  public static final ImageDescriptor IMAGE_DESCR_BOX_MAJOR    = Activator.getImageDescriptor("/icons/box_major.png"); 
  public static final ImageDescriptor IMAGE_DESCR_BOX_CRITICAL = Activator.getImageDescriptor("/icons/box_critical.png"); 

  /**
   * The broad "bbox" set parallels the box set, but getBox never returns it. It is only reachable
   * through these fields.
   */
  public static final ImageDescriptor IMAGE_DESCR_BBOX_NORMAL   = Activator.getImageDescriptor("/icons/bbox_normal.png");  //broad
  public static final ImageDescriptor IMAGE_DESCR_BBOX_WARNING  = Activator.getImageDescriptor("/icons/bbox_warning.png"); //broad 
  public static final ImageDescriptor IMAGE_DESCR_BBOX_MINOR    = Activator.getImageDescriptor("/icons/bbox_minor.png");   //broad 
  public static final ImageDescriptor IMAGE_DESCR_BBOX_MAJOR    = Activator.getImageDescriptor("/icons/bbox_major.png");   //broad
  public static final ImageDescriptor IMAGE_DESCR_BBOX_CRITICAL = Activator.getImageDescriptor("/icons/bbox_critical.png"); //broad

  /**
   * Descriptors declared here; their Images are only created much further down as IMAGE_VSERV_MIN
   * and IMAGE_VSERV_MAX, which works because these fields are initialized first.
   */
  public static final ImageDescriptor IMAGE_DESCR_VSERV_MIN = Activator.getImageDescriptor("/icons/vsmin.png"); 
  public static final ImageDescriptor IMAGE_DESCR_VSERV_MAX = Activator.getImageDescriptor("/icons/vsmax.png"); 

  // severity images
  public static final Image IMAGE_NORMAL      = IMAGE_DESCR_NORMAL.createImage();
  /**
   * Plain severity images for codes 1 to 5 and 0 in getIcon. They are also registered in IMAGE_MAP
   * under matching names.
   */
  public static final Image IMAGE_WARNING     = IMAGE_DESCR_WARNING.createImage();
  public static final Image IMAGE_MINOR       = IMAGE_DESCR_MINOR.createImage();
  public static final Image IMAGE_MAJOR       = IMAGE_DESCR_MAJOR.createImage();
  public static final Image IMAGE_CRITICAL    = IMAGE_DESCR_CRITICAL.createImage();
  public static final Image IMAGE_UNKNOWN     = IMAGE_DESCR_UNKNOWN.createImage();
  /**
   * The "_F" images, which getIcon returns for the negative codes -5 down to -1 and -6.
   */
  public static final Image IMAGE_NORMAL_F    = IMAGE_DESCR_NORMAL_F.createImage();
  public static final Image IMAGE_WARNING_F   = IMAGE_DESCR_WARNING_F.createImage();
  public static final Image IMAGE_MINOR_F     = IMAGE_DESCR_MINOR_F.createImage();
  public static final Image IMAGE_MAJOR_F     = IMAGE_DESCR_MAJOR_F.createImage();
  public static final Image IMAGE_CRITICAL_F  = IMAGE_DESCR_CRITICAL_F.createImage();
  public static final Image IMAGE_UNKNOWN_F   = IMAGE_DESCR_UNKNOWN_F.createImage();
  /**
   * The box images that getBox chooses between. IMAGE_BOX_NORMAL is its fallback.
   */
  public static final Image IMAGE_BOX_NORMAL  = IMAGE_DESCR_BOX_NORMAL.createImage();
  public static final Image IMAGE_BOX_WARNING = IMAGE_DESCR_BOX_WARNING.createImage();
  public static final Image IMAGE_BOX_MINOR   = IMAGE_DESCR_BOX_MINOR.createImage();
  public static final Image IMAGE_BOX_MAJOR   = IMAGE_DESCR_BOX_MAJOR.createImage();
  public static final Image IMAGE_BOX_CRITICAL= IMAGE_DESCR_BOX_CRITICAL.createImage();
  public static final Image IMAGE_BBOX_NORMAL      = IMAGE_DESCR_BBOX_NORMAL.createImage();
  public static final Image IMAGE_BBOX_WARNING     = IMAGE_DESCR_BBOX_WARNING.createImage();
  public static final Image IMAGE_BBOX_MINOR       = IMAGE_DESCR_BBOX_MINOR.createImage();
  public static final Image IMAGE_BBOX_MAJOR       = IMAGE_DESCR_BBOX_MAJOR.createImage();
  public static final Image IMAGE_BBOX_CRITICAL    = IMAGE_DESCR_BBOX_CRITICAL.createImage();



  /**
   * Application-group images, each built from its own kept descriptor.
   */
  public static final ImageDescriptor IMAGE_DESCR_APPGRP = Activator.getImageDescriptor("/icons/appgrp.png");
  public static final Image IMAGE_APPGRP = IMAGE_DESCR_APPGRP.createImage();	

  public static final ImageDescriptor IMAGE_DESCR_APPGRP_PACK = Activator.getImageDescriptor("/icons/appgrp_pack.png");
  public static final Image IMAGE_APPGRP_PACK = IMAGE_DESCR_APPGRP_PACK.createImage();

  /**
   * Lock and unlock images without descriptors.
   */
  public static final Image IMAGE_LOCKED = Activator.getImageDescriptor("/icons/lock.png").createImage();
  public static final Image IMAGE_UNLOCKED = Activator.getImageDescriptor("/icons/unlock.png").createImage();

  /**
   * Computer images. Each locked variant is registered in IMAGE_MAP under its base key plus "-".
   */
  public static final Image IMAGE_PC_OVERVIEW = Activator.getImageDescriptor("/icons/comp1_overview.png").createImage();
  public static final Image IMAGE_PC_TREE = Activator.getImageDescriptor("/icons/comp1_tree.png").createImage();
  public static final Image IMAGE_PC = Activator.getImageDescriptor("/icons/comp1.png").createImage();
  public static final Image IMAGE_PC_LOCKED = Activator.getImageDescriptor("/icons/comp1_lock.png").createImage();
  /**
   * The file names do not follow the field names: IMAGE_PC_CRIT loads comp1_off.png and
   * IMAGE_PC_NORM loads comp1_ok.png. Edit by field, not by guessing from the file name.
   */
  public static final Image IMAGE_PC_CRIT = Activator.getImageDescriptor("/icons/comp1_off.png").createImage();
  public static final Image IMAGE_PC_CRIT_LOCKED = Activator.getImageDescriptor("/icons/comp1_off_lock.png").createImage();
  public static final Image IMAGE_PC_NORM = Activator.getImageDescriptor("/icons/comp1_ok.png").createImage();
  public static final Image IMAGE_PC_NORM_LOCKED = Activator.getImageDescriptor("/icons/comp1_ok_lock.png").createImage();
  public static final Image IMAGE_PC_FW = Activator.getImageDescriptor("/icons/comp1_fw.png").createImage();
  public static final Image IMAGE_PC_FWOK = Activator.getImageDescriptor("/icons/comp1_fwok.png").createImage();
  public static final Image IMAGE_PC_FWOK_LOCKED = Activator.getImageDescriptor("/icons/comp1_fwok_lock.png").createImage();
  public static final Image IMAGE_PC_FWOFF = Activator.getImageDescriptor("/icons/comp1_fwoff.png").createImage();
  public static final Image IMAGE_PC_FWOFF_LOCKED = Activator.getImageDescriptor("/icons/comp1_fwoff_lock.png").createImage();
  public static final Image IMAGE_PC_DISABLED = Activator.getImageDescriptor("/icons/comp1_disabled.png").createImage();
  public static final Image IMAGE_PC_REQ = Activator.getImageDescriptor("/icons/comp1_req.png").createImage();
  public static final Image IMAGE_PC_REQ_LOCKED = Activator.getImageDescriptor("/icons/comp1_req_lock.png").createImage();



  /**
   * Monitor and message images. The lock variants are mapped under both "mon-"/"msg-" and
   * "IMAGE_MON-"/"IMAGE_MSG-".
   */
  public static final ImageDescriptor IMAGE_DESCR_MON = Activator.getImageDescriptor("/icons/mon.png");
  public static final Image IMAGE_MON = IMAGE_DESCR_MON.createImage(); 
  public static final ImageDescriptor IMAGE_DESCR_MSG = Activator.getImageDescriptor("/icons/msg.png");
  public static final Image IMAGE_MSG = IMAGE_DESCR_MSG.createImage();
  public static final ImageDescriptor IMAGE_DESCR_MON_LOCK = Activator.getImageDescriptor("/icons/mon_lock.png");
  public static final Image IMAGE_MON_LOCK = IMAGE_DESCR_MON_LOCK.createImage();
  public static final ImageDescriptor IMAGE_DESCR_MSG_LOCK = Activator.getImageDescriptor("/icons/msg_lock.png");
  public static final Image IMAGE_MSG_LOCK = IMAGE_DESCR_MSG_LOCK.createImage();
  /**
   * The cut and link variants below are registered in IMAGE_MAP under the same text as the *_STR
   * constants at the top.
   */
  public static final Image IMAGE_MON_CUT = Activator.getImageDescriptor("/icons/mon_cut.png").createImage();
  public static final Image IMAGE_MSG_CUT = Activator.getImageDescriptor("/icons/msg_cut.png").createImage();
  public static final ImageDescriptor IMAGE_DESCR_NAG = Activator.getImageDescriptor("/icons/nag.png");
  public static final Image IMAGE_NAG = IMAGE_DESCR_NAG.createImage();
  public static final Image IMAGE_MON_LNK = Activator.getImageDescriptor("/icons/mon_lnk.png").createImage();
  public static final Image IMAGE_MSG_LNK = Activator.getImageDescriptor("/icons/msg_lnk.png").createImage();
  public static final Image IMAGE_MON_LNK_CUT = Activator.getImageDescriptor("/icons/mon_lnk_cut.png").createImage();
  public static final Image IMAGE_MSG_LNK_CUT = Activator.getImageDescriptor("/icons/msg_lnk_cut.png").createImage();
  public static final Image IMAGE_MON_LNK_BROKEN = Activator.getImageDescriptor("/icons/mon_lnk_broken.png").createImage();
  public static final Image IMAGE_MSG_LNK_BROKEN = Activator.getImageDescriptor("/icons/msg_lnk_broken.png").createImage();
  public static final Image IMAGE_NAG_LNK = Activator.getImageDescriptor("/icons/nag_lnk.png").createImage();

  /**
   * Three indication images, each kept with its descriptor.
   */
  public static final ImageDescriptor IMAGE_DESC_INDICATIONS = Activator.getImageDescriptor("/icons/ind.png");
  public static final Image IMAGE_INDICATIONS = IMAGE_DESC_INDICATIONS.createImage();
  public static final ImageDescriptor IMAGE_DESC_INDICATIONS_SIM = Activator.getImageDescriptor("/icons/ind_sim.png");
  public static final Image IMAGE_INDICATIONS_SIM = IMAGE_DESC_INDICATIONS_SIM.createImage();
  public static final ImageDescriptor IMAGE_DESC_INDICATIONS_MAINTENANCE = Activator.getImageDescriptor("/icons/ind_maintenance.png");
  public static final Image IMAGE_INDICATIONS_MAINTENANCE = IMAGE_DESC_INDICATIONS_MAINTENANCE.createImage();
  public static final Image IMAGE_CHART = Activator.getImageDescriptor("/icons/chart.png").createImage();
  /**
   * Descriptor and image for computer details. The descriptor comes first in this pair.
   */
  public static final ImageDescriptor IMAGE_PC_DETAILS_DESCRIPTOR = Activator.getImageDescriptor("/icons/comp1_d.png"); 
  public static final Image IMAGE_PC_DETAILS = IMAGE_PC_DETAILS_DESCRIPTOR.createImage();
  public static final Image IMAGE_ASSIGNMENTS = Activator.getImageDescriptor("/icons/asn.png").createImage();
  /**
   * Hotspot images. They are not registered in IMAGE_MAP.
   */
  public static final Image IMAGE_HS_G = Activator.getImageDescriptor("/icons/hs_g.png").createImage();

  public static final Image IMAGE_HS_B = Activator.getImageDescriptor("/icons/hs_b.png").createImage();
  public static final Image IMAGE_HS_B_WO = Activator.getImageDescriptor("/icons/hs_b_wo.png").createImage();
  public static final Image IMAGE_HS_B_X = Activator.getImageDescriptor("/icons/hs_b_x.png").createImage();

  public static final Image IMAGE_HS_Y = Activator.getImageDescriptor("/icons/hs_y.png").createImage();
  public static final Image IMAGE_HS_O = Activator.getImageDescriptor("/icons/hs_o.png").createImage();
  public static final Image IMAGE_HS_R = Activator.getImageDescriptor("/icons/hs_r.png").createImage();
  public static final Image IMAGE_ARROW_UP = Activator.getImageDescriptor("/icons/arrow_up.png").createImage();
  public static final Image IMAGE_ARROW_DOWN = Activator.getImageDescriptor("/icons/arrow_down.png").createImage();
  public static final Image IMAGE_ARROW_UP2 = Activator.getImageDescriptor("/icons/arrow_up2.png").createImage();
  public static final Image IMAGE_ARROW_DOWN2 = Activator.getImageDescriptor("/icons/arrow_down2.png").createImage();

  public static final ImageDescriptor IMAGE_DESCR_HOTSPOT = Activator.getImageDescriptor("/icons/hotspot.png");
  public static final Image IMAGE_HOTSPOT = IMAGE_DESCR_HOTSPOT.createImage();
  /**
   * Besides being the product icon, IMAGE_PRODUCT is getIcon's fallback for out-of-range codes,
   * and its descriptor is getIconDescriptor's fallback.
   */
  public static final ImageDescriptor IMAGE_DESCR_PRODUCT = Activator.getImageDescriptor("/icons/product_32.png");
  public static final Image IMAGE_PRODUCT = IMAGE_DESCR_PRODUCT.createImage();

  /**
   * IMAGE_ABOUT and IMAGE_OWL are not final, so any code may replace them. IMAGE_MAP keeps
   * whichever IMAGE_OWL object existed when the map was filled.
   */
  public static Image IMAGE_ABOUT = Activator.getImageDescriptor("/icons/about.png").createImage();
  /**
   * Loads splash.bmp without the "/icons/" prefix that every other image path here uses, so it is
   * resolved by a different path through Activator.getImageDescriptor.
   */
  public static Image IMAGE_OWL = Activator.getImageDescriptor("splash.bmp").createImage();
  public static final Image IMAGE_CANCEL_ROUND = Activator.getImageDescriptor("/icons/cancel_round.png").createImage();

  /**
   * Created from descriptors declared near the top of the class. Those fields must stay above this
   * line.
   */
  public static final Image IMAGE_ACCEPT_GREEN = IMAGE_DESCRIPTOR_ACCEPT_GREEN.createImage(); 
  public static final Image IMAGE_PATTERN_VALIDATION = IMAGE_DESCRIPTOR_PATTERN_VALIDATION.createImage();
  public static final Image IMAGE_PATTERN_VALIDATION_SP = IMAGE_DESCRIPTOR_PATTERN_VALIDATION_SP.createImage();
  public static final Image IMAGE_ICON_GREY = Activator.getImageDescriptor("/icons/icon_grey.png").createImage();

  /**
   * The filtered image is mapped under three keys: "IMAGE_FILTERED", "efg" and "fgf".
   */
  public static final ImageDescriptor IMAGE_DESCR_FILTERED = Activator.getImageDescriptor("/icons/filtered.gif");
  public static final Image IMAGE_FILTERED = IMAGE_DESCR_FILTERED.createImage();
  public static final ImageDescriptor IMAGE_DESCR_FILTERED_14x14 = Activator.getImageDescriptor("/icons/filtered_14x14.gif");
  public static final Image IMAGE_FILTERED_14x14 = IMAGE_DESCR_FILTERED_14x14.createImage();

  /**
   * IMAGE_ACTION and IMAGE_DESCR_ACTION load the same file through separate getImageDescriptor
   * calls; the Image is not made from that descriptor. The same holds for the server action pair
   * below.
   */
  public static final Image IMAGE_ACTION = Activator.getImageDescriptor("/icons/action2.png").createImage();
  public static final ImageDescriptor IMAGE_DESCR_ACTION = Activator.getImageDescriptor("/icons/action2.png");
  public static final Image IMAGE_ACTION_CUT = Activator.getImageDescriptor("/icons/action2_cut.png").createImage();
  public static final Image IMAGE_ACTION_SERVER = Activator.getImageDescriptor("/icons/action3.png").createImage();
  public static final ImageDescriptor IMAGE_DESCR_SERVER_ACTION = Activator.getImageDescriptor("/icons/action3.png");
  public static final Image IMAGE_ACTION_SERVER_CUT = Activator.getImageDescriptor("/icons/action3_cut.png").createImage();

  public static final ImageDescriptor IMAGE_DESCR_SETTINGS = Activator.getImageDescriptor("/icons/settings.png");
  public static final Image IMAGE_SETTINGS = IMAGE_DESCR_SETTINGS.createImage();
  public static final ImageDescriptor IMAGE_DESCR_USERS = Activator.getImageDescriptor("/icons/users.png");
  public static final Image IMAGE_USERS = IMAGE_DESCR_USERS.createImage();

  /**
   * User state images. IMAGE_USER_OFF is also what the key "usr" returns from IMAGE_MAP.
   */
  public static final ImageDescriptor IMAGE_DESCR_USER_ON = Activator.getImageDescriptor("/icons/user_on.png");
  public static final Image IMAGE_USER_ON = IMAGE_DESCR_USER_ON.createImage();
  public static final ImageDescriptor IMAGE_DESCR_USER_OFF = Activator.getImageDescriptor("/icons/user_off.png");
  public static final Image IMAGE_USER_OFF = IMAGE_DESCR_USER_OFF.createImage();
  public static final ImageDescriptor IMAGE_DESCR_USER_NOTACTIVE = Activator.getImageDescriptor("/icons/user_notactive.png");
  public static final Image IMAGE_USER_NOTACTIVE = IMAGE_DESCR_USER_NOTACTIVE.createImage();

  /**
   * The LDAP variants of the three user states, each with its own descriptor.
   */
  public static final ImageDescriptor IMAGE_DESCR_USER_ON_LDAP = Activator.getImageDescriptor("/icons/user_on_ldap.png");
  public static final Image IMAGE_USER_ON_LDAP = IMAGE_DESCR_USER_ON_LDAP.createImage();
  public static final ImageDescriptor IMAGE_DESCR_USER_OFF_LDAP = Activator.getImageDescriptor("/icons/user_off_ldap.png");
  public static final Image IMAGE_USER_OFF_LDAP = IMAGE_DESCR_USER_OFF_LDAP.createImage();
  public static final ImageDescriptor IMAGE_DESCR_USER_NOTACTIVE_LDAP = Activator.getImageDescriptor("/icons/user_notactive_ldap.png");
  public static final Image IMAGE_USER_NOTACTIVE_LDAP = IMAGE_DESCR_USER_NOTACTIVE_LDAP.createImage();

  public static final Image IMAGE_COMBO_CHECKED = Activator.getImageDescriptor("/icons/chombo_checked.bmp").createImage();
  public static final Image IMAGE_COMBO_UNCHECKED= Activator.getImageDescriptor("/icons/chombo_unchecked.bmp").createImage();
  public static final Image IMAGE_BLACK = Activator.getImageDescriptor("/icons/black.bmp").createImage();

  /**
   * The package image is mapped under type_assignment_bin ("pkg"). The three link variants are
   * mapped under their *_STR names.
   */
  public static final ImageDescriptor IMAGE_DESCR_PKG = Activator.getImageDescriptor("/icons/pkg2.png");
  public static final Image IMAGE_PKG = IMAGE_DESCR_PKG.createImage();
  public static final Image IMAGE_PKG_LNK = Activator.getImageDescriptor("/icons/pkg_lnk.png").createImage();
  public static final Image IMAGE_PKG_LNK_CUT = Activator.getImageDescriptor("/icons/pkg_lnk_cut.png").createImage();
  public static final Image IMAGE_PKG_LNK_BROKEN = Activator.getImageDescriptor("/icons/pkg_lnk_broken.png").createImage();

  // Descriptors for open file and upload file images:
  public static final ImageDescriptor IMAGE_DESCR_OPEN_FILE = Activator.getImageDescriptor("/icons/open.gif");

  /**
   * Kept only as a descriptor, with no Image created. Its file is sample.gif, which is not
   * suggested by the field name.
   */
  public static final ImageDescriptor IMAGE_DESCR_UPLOAD_FILE = Activator.getImageDescriptor("/icons/sample.gif");
  public static final Image IMAGE_FILE_CUT = Activator.getImageDescriptor("/icons/file_cut.png").createImage();
  public static final Image IMAGE_FOLDER_CUT = Activator.getImageDescriptor("/icons/folder_cut.png").createImage();

  /**
   * Image descriptor for the default folder
   */
  public static final ImageDescriptor IMAGE_DESCR_FOLDER_DEFAULT = Activator.getImageDescriptor("/icons/folder.png");

  /**
   * IMAGE_FOLDER_DEFAULT and IMAGE_FOLDER both load folder.png but are separate Image objects. An
   * == check between them is false, and IMAGE_MAP returns IMAGE_FOLDER for the "" key.
   */
  public static final Image IMAGE_FOLDER_DEFAULT = IMAGE_DESCR_FOLDER_DEFAULT.createImage();

  public static final Image IMAGE_FOLDER = Activator.getImageDescriptor("/icons/folder.png").createImage();
  public static final Image IMAGE_FOLDER_LOCK = Activator.getImageDescriptor("/icons/folder_lock.png").createImage();
  public static final Image IMAGE_FOLDER_RED = Activator.getImageDescriptor("/icons/folder_red.png").createImage();

  /**
   * Import-state and arrow images, created directly without kept descriptors.
   */
  public static final Image IMAGE_IMPORT_RENAMED = Activator.getImageDescriptor("/icons/import_renamed.png").createImage();
  public static final Image IMAGE_IMPORT_NEW_VERSION = Activator.getImageDescriptor("/icons/import_new_version.png").createImage();
  public static final Image IMAGE_IMPORT_MOVED = Activator.getImageDescriptor("/icons/import_moved.png").createImage();
  public static final Image IMAGE_BROKEN_LINK = Activator.getImageDescriptor("/icons/link_broken.png").createImage();
  public static final Image IMAGE_ARROW_LEFT = Activator.getImageDescriptor("/icons/arrow_left.png").createImage();
  public static final Image IMAGE_ARROW_LEFT_BLUE = Activator.getImageDescriptor("/icons/arrow_left_blue.png").createImage();
  public static final Image IMAGE_ARROW_RIGHT_BLUE = Activator.getImageDescriptor("/icons/arrow_right_blue.png").createImage();
  public static final Image IMAGE_MERGE = Activator.getImageDescriptor("/icons/merge.png").createImage();

  /**
   * Add, delete and edit images. Delete comes in three sizes: default, 14x14 and 12x12.
   */
  public static final ImageDescriptor IMAGE_DESCR_ADD = Activator.getImageDescriptor("/icons/add.png");
  public static final Image IMAGE_ADD = IMAGE_DESCR_ADD.createImage();
  public static final ImageDescriptor IMAGE_DESCR_DEL = Activator.getImageDescriptor("/icons/del.png");
  public static final Image IMAGE_DEL = IMAGE_DESCR_DEL.createImage();
  public static final ImageDescriptor IMAGE_DESCR_DEL_14x14 = Activator.getImageDescriptor("/icons/del_14x14.png");
  public static final Image IMAGE_DEL_14x14 = IMAGE_DESCR_DEL_14x14.createImage();
  public static final ImageDescriptor IMAGE_DESCR_DEL_SMALL = Activator.getImageDescriptor("/icons/del_12x12.png");
  public static final Image IMAGE_DEL_SMALL = IMAGE_DESCR_DEL_SMALL.createImage();
  public static final ImageDescriptor IMAGE_DESCR_EDIT = Activator.getImageDescriptor("/icons/edit.png");
  public static final Image IMAGE_EDIT= IMAGE_DESCR_EDIT.createImage();

  public static final ImageDescriptor IMAGE_DESCR_SAVE = Activator.getImageDescriptor("/icons/save_16x16.png");
  public static final Image IMAGE_SAVE = IMAGE_DESCR_SAVE.createImage();

  public static final ImageDescriptor IMAGE_DESCR_RUN = Activator.getImageDescriptor("/icons/run_14x14.png");
  public static final Image IMAGE_RUN = IMAGE_DESCR_RUN.createImage();

  /**
   * Collapse-all and expand-all arrows, each kept as a descriptor plus an image.
   */
  public static final ImageDescriptor IMAGE_DESCR_COLLAPSE_ALL_ARROW = Activator.getImageDescriptor("/icons/collapseAll.gif");
  public static final Image IMAGE_COLLAPSE_ALL_ARROW = IMAGE_DESCR_COLLAPSE_ALL_ARROW.createImage();
  public static final ImageDescriptor IMAGE_DESCR_EXPAND_ALL_ARROW = Activator.getImageDescriptor("/icons/expandAll.gif");
  public static final Image IMAGE_EXPAND_ALL_ARROW = IMAGE_DESCR_EXPAND_ALL_ARROW.createImage();

  /**
   * The "all" minus and plus icons exist only as descriptors. The single collapse and expand icons
   * below also get Images.
   */
  public static final ImageDescriptor IMAGE_DESCR_COLLAPSE_ALL_MINUS_ICON = Activator.getImageDescriptor("/icons/collapseAll_minus.png");
  public static final ImageDescriptor IMAGE_DESCR_EXPAND_ALL_PLUS_ICON = Activator.getImageDescriptor("/icons/expandAll_plus.png");
  public static final ImageDescriptor IMAGE_DESCR_COLLAPSE_MINUS_ICON = Activator.getImageDescriptor("/icons/collapse_minus.png");
  public static final Image IMAGE_COLLAPSE_MINUS_ICON = IMAGE_DESCR_COLLAPSE_MINUS_ICON.createImage();
  public static final ImageDescriptor IMAGE_DESCR_EXPAND_PLUS_ICON = Activator.getImageDescriptor("/icons/expand_plus.png");
  public static final Image IMAGE_EXPAND_PLUS_ICON = IMAGE_DESCR_EXPAND_PLUS_ICON.createImage();

  /**
   * Operating-system folder images. IMAGE_FOLDER_OS400 loads os400.png without the folder_ prefix,
   * and IMAGE_FOLDER_SLAVE loads folder_product.png.
   */
  public static final Image IMAGE_FOLDER_SUN = Activator.getImageDescriptor("/icons/folder_sun.png").createImage();
  public static final Image IMAGE_FOLDER_WIN = Activator.getImageDescriptor("/icons/folder_win.png").createImage();
  public static final Image IMAGE_FOLDER_HPUX = Activator.getImageDescriptor("/icons/folder_hpux.png").createImage();
  public static final Image IMAGE_FOLDER_LINUX = Activator.getImageDescriptor("/icons/folder_lin.png").createImage();
  public static final Image IMAGE_FOLDER_MAC = Activator.getImageDescriptor("/icons/folder_mac.png").createImage();
  public static final Image IMAGE_FOLDER_AIX = Activator.getImageDescriptor("/icons/folder_aix.png").createImage();
  public static final Image IMAGE_FOLDER_FREEBSD = Activator.getImageDescriptor("/icons/folder_freebsd.png").createImage();
  public static final Image IMAGE_FOLDER_OS400 = Activator.getImageDescriptor("/icons/os400.png").createImage();
  public static final Image IMAGE_FOLDER_SLAVE = Activator.getImageDescriptor("/icons/folder_product.png").createImage();
  /**
   * The offline variant has no IMAGE_MAP entry and no *_STR constant.
   */
  public static final Image IMAGE_FOLDER_SLAVE_OFFLINE = Activator.getImageDescriptor("/icons/folder_product_offline.png").createImage();

  /**
   * The assignment image and its lock variant are mapped under "pga" and "pga-".
   */
  public static final ImageDescriptor IMAGE_DESCR_ASN = Activator.getImageDescriptor("/icons/pga.png");
  public static final Image IMAGE_ASN = IMAGE_DESCR_ASN.createImage();
  public static final ImageDescriptor IMAGE_DESCR_ASN_LOCK = Activator.getImageDescriptor("/icons/pga_lock.png");
  public static final Image IMAGE_ASN_LOCK = IMAGE_DESCR_ASN_LOCK.createImage();

  public static final ImageDescriptor IMAGE_DESCR_GR1 = Activator.getImageDescriptor("/icons/gr1.png");
  public static final Image IMAGE_GR1 = IMAGE_DESCR_GR1.createImage();
  public static final ImageDescriptor IMAGE_DESCR_GR2 = Activator.getImageDescriptor("/icons/gr2.png");
  public static final Image IMAGE_GR2 = IMAGE_DESCR_GR2.createImage();

  /**
   * Both descriptors are declared before either Image, which is fine because each Image only needs
   * its own descriptor to exist first.
   */
  public static final ImageDescriptor IMAGE_DESCR_NG = Activator.getImageDescriptor("/icons/ng.png");
  public static final ImageDescriptor IMAGE_DESCR_FWD = Activator.getImageDescriptor("/icons/fwd.png");
  public static final Image IMAGE_NG = IMAGE_DESCR_NG.createImage();
  public static final Image IMAGE_FWD = IMAGE_DESCR_FWD.createImage();
  public static final ImageDescriptor IMAGE_DESCR_FWD_OVERVIEW = Activator.getImageDescriptor("/icons/fwd_overview.png");
  public static final Image IMAGE_FWD_OVERVIEW = IMAGE_DESCR_FWD_OVERVIEW.createImage();

  public static final ImageDescriptor IMAGE_DESCR_DASH = Activator.getImageDescriptor("/icons/dash.png");
  public static final Image IMAGE_DASH = IMAGE_DESCR_DASH.createImage();

  public static final ImageDescriptor IMAGE_DESCR_POLICY_OVERVIEW = Activator.getImageDescriptor("/icons/pol_overview.png");
  public static final Image IMAGE_POLICY_OVERVIEW = IMAGE_DESCR_POLICY_OVERVIEW.createImage();

  /**
   * IMAGE_SDASH is mapped under both "service" and "IMAGE_FOLDER_SDASH".
   */
  public static final ImageDescriptor IMAGE_DESCR_SDASH = Activator.getImageDescriptor("/icons/sdash.png");
  public static final Image IMAGE_SDASH = IMAGE_DESCR_SDASH.createImage();


  /**
   * IMAGE_SSHs (ssh1.png) and IMAGE_SSH (ssh2.png) are different images whose names differ only by
   * the trailing "s".
   */
  public static final ImageDescriptor IMAGE_DESCR_SSHs = Activator.getImageDescriptor("/icons/ssh1.png");
  public static final Image IMAGE_SSHs = IMAGE_DESCR_SSHs.createImage();


  public static final ImageDescriptor IMAGE_DESCR_SSH = Activator.getImageDescriptor("/icons/ssh2.png");
  public static final Image IMAGE_SSH = IMAGE_DESCR_SSH.createImage();

  public static final Image IMAGE_CALENDAR = Activator.getImageDescriptor("/icons/calendar2-12x12.png").createImage();
  public static final Image IMAGE_QUESTION_MARK = Activator.getImageDescriptor("/icons/question_mark-32x32.png").createImage();
  public static final Image IMAGE_ERROR = Activator.getImageDescriptor("/icons/Error2_32x32.gif").createImage();

  /**
   * Loads the same chart.png as IMAGE_CHART, but through its own descriptor.
   */
  public static final ImageDescriptor IMAGE_DESCR_PERF = Activator.getImageDescriptor("/icons/chart.png");

  public static final ImageDescriptor IMAGE_DESCR_GUI_SETTINGS = Activator.getImageDescriptor("/icons/gui_settings_16x16.png");
  public static final Image IMAGE_GUI_SETTINGS = IMAGE_DESCR_GUI_SETTINGS.createImage();

  // Browser icons
  public static final ImageDescriptor IMAGE_DESCR_BROWSER = Activator.getImageDescriptor("/icons/browser_earth_16x16.png");
  /**
   * Browser navigation images, each paired with its descriptor.
   */
  public static final Image IMAGE_BROWSER = IMAGE_DESCR_BROWSER.createImage();
  public static final ImageDescriptor IMAGE_DESCR_BROWSER_REFRESH = Activator.getImageDescriptor("/icons/browser_refresh.gif");
  public static final Image IMAGE_BROWSER_REFRESH= IMAGE_DESCR_BROWSER_REFRESH.createImage();
  public static final ImageDescriptor IMAGE_DESCR_BROWSER_HOME = Activator.getImageDescriptor("/icons/browser_home.gif");
  public static final Image IMAGE_BROWSER_HOME= IMAGE_DESCR_BROWSER_HOME.createImage();
  public static final ImageDescriptor IMAGE_DESCR_BROWSER_BACK = Activator.getImageDescriptor("/icons/browser_back.gif");
  public static final Image IMAGE_BROWSER_BACK = IMAGE_DESCR_BROWSER_BACK.createImage();
  public static final ImageDescriptor IMAGE_DESCR_BROWSER_FORWARD = Activator.getImageDescriptor("/icons/browser_forward.gif");
  public static final Image IMAGE_BROWSER_FORWARD= IMAGE_DESCR_BROWSER_FORWARD.createImage();
  public static final ImageDescriptor IMAGE_DESCR_BROWSER_HISTORY = Activator.getImageDescriptor("/icons/browser_history.gif");
  public static final Image IMAGE_BROWSER_HISTORY= IMAGE_DESCR_BROWSER_HISTORY.createImage();

  /**
   * Import and export images with their descriptors.
   */
  public static final ImageDescriptor IMAGE_DESCR_IMPORT = Activator.getImageDescriptor("/icons/import.gif");
  public static final Image IMAGE_IMPORT = IMAGE_DESCR_IMPORT.createImage();
  public static final ImageDescriptor IMAGE_DESCR_EXPORT = Activator.getImageDescriptor("/icons/export.gif");
  public static final Image IMAGE_EXPORT = IMAGE_DESCR_EXPORT.createImage();

  /**
   * Refresh in default and 14x14 sizes.
   */
  public static final ImageDescriptor IMAGE_DESCR_REFRESH = Activator.getImageDescriptor("/icons/refresh.gif");
  public static final Image IMAGE_REFRESH= IMAGE_DESCR_REFRESH.createImage();
  public static final ImageDescriptor IMAGE_DESCR_REFRESH_14x14 = Activator.getImageDescriptor("/icons/refresh_14x14.gif");
  public static final Image IMAGE_REFRESH_14x14= IMAGE_DESCR_REFRESH_14x14.createImage();

  /**
   * Firewall on and off images. These are separate from the computer firewall images above.
   */
  public static final ImageDescriptor IMAGE_DESCR_FIREWALL_ON = Activator.getImageDescriptor("/icons/firewall_on.gif");
  public static final Image IMAGE_FIREWALL_ON= IMAGE_DESCR_FIREWALL_ON.createImage();
  public static final ImageDescriptor IMAGE_DESCR_FIREWALL_OFF = Activator.getImageDescriptor("/icons/firewall_off.gif");
  public static final Image IMAGE_FIREWALL_OFF= IMAGE_DESCR_FIREWALL_OFF.createImage();

  public static final ImageDescriptor IMAGE_DESCR_SERVERJOBS = Activator.getImageDescriptor("/icons/sj.png");
  public static final Image IMAGE_SERVERJOBS= IMAGE_DESCR_SERVERJOBS.createImage();

  public static final ImageDescriptor IMAGE_DESCR_CLEANING_MODE = Activator.getImageDescriptor("/icons/cleaning_mode.png");
  public static final Image IMAGE_CLEANING_MODE = IMAGE_DESCR_CLEANING_MODE.createImage();

  public static final ImageDescriptor IMAGE_DESCR_HELP = Activator.getImageDescriptor("/icons/help.gif");
  public static final Image IMAGE_HELP= IMAGE_DESCR_HELP.createImage();

  /**
   * These pairs put DESCR after the subject (IMAGE_OUTAGE_DESCR), unlike the IMAGE_DESCR_ prefix
   * used elsewhere. Search for both forms when looking for a descriptor.
   */
  public static final ImageDescriptor IMAGE_OUTAGE_DESCR = Activator.getImageDescriptor("/icons/tool.png");
  public static final Image IMAGE_OUTAGE = IMAGE_OUTAGE_DESCR.createImage();

  public static final ImageDescriptor IMAGE_AGENTOUTAGE_DESCR = Activator.getImageDescriptor("/icons/agtoutage.png");
  public static final Image IMAGE_AGENTOUTAGE = IMAGE_AGENTOUTAGE_DESCR.createImage();

  public static final ImageDescriptor IMAGE_MODIFYPOL_DESCR = Activator.getImageDescriptor("/icons/modpol.png");
  public static final Image IMAGE_MODIFYPOL = IMAGE_MODIFYPOL_DESCR.createImage();

  /**
   * Created without a kept descriptor and not registered in IMAGE_MAP.
   */
  public static final Image IMAGE_KPI_SDB = Activator.getImageDescriptor("/icons/meter.png").createImage();

  /**
   * Two ownership images, one general and one for the current user.
   */
  public static final Image IMAGE_OWNED = Activator.getImageDescriptor("/icons/owned.png").createImage();
  public static final Image IMAGE_OWNED_ME = Activator.getImageDescriptor("/icons/ownedme.png").createImage();

  public static final ImageDescriptor IMAGE_ARCH_DESCR = Activator.getImageDescriptor("/icons/arch.png");
  public static final Image IMAGE_ARCH = IMAGE_ARCH_DESCR.createImage();

  // notifications
  public static final ImageDescriptor IMAGE_DESCR_NOTIFICATION_16x16 = Activator.getImageDescriptor("/icons/notification_16x16.png");
  /**
   * Notification images. Mail, SMS and exec are also IMAGE_MAP values keyed by NovelConfig type
   * texts.
   */
  public static final Image IMAGE_NOTIFICATION_16x16 = IMAGE_DESCR_NOTIFICATION_16x16.createImage();

  public static final ImageDescriptor IMAGE_DESCR_EMAIL_16x16 = Activator.getImageDescriptor("/icons/email_16x16.png");
  public static final Image IMAGE_EMAIL_16x16 = IMAGE_DESCR_EMAIL_16x16.createImage();
  public static final ImageDescriptor IMAGE_DESCR_EMAIL_16x16_DISABLED = Activator.getImageDescriptor("/icons/email_16x16_disabled.png");
  public static final Image IMAGE_EMAIL_16x16_DISABLED = IMAGE_DESCR_EMAIL_16x16_DISABLED.createImage();
  public static final ImageDescriptor IMAGE_DESCR_SMS_16x16 = Activator.getImageDescriptor("/icons/sms_16x16.png");
  public static final Image IMAGE_SMS_16x16 = IMAGE_DESCR_SMS_16x16.createImage();
  public static final ImageDescriptor IMAGE_DESCR_EXEC_16x16 = Activator.getImageDescriptor("/icons/exec_16x16.png");
  public static final Image IMAGE_EXEC_16x16 = IMAGE_DESCR_EXEC_16x16.createImage();
  public static final ImageDescriptor IMAGE_DESCR_ENVELOPE_16x16 = Activator.getImageDescriptor("/icons/envelope_16x16.gif");
  public static final Image IMAGE_ENVELOPE_16x16 = IMAGE_DESCR_ENVELOPE_16x16.createImage();

  /**
   * Start and stop images at 16x16. They are separate from IMAGE_STOP above.
   */
  public static final ImageDescriptor IMAGE_DESCR_START_16x16 = Activator.getImageDescriptor("/icons/start_16x16.png");
  public static final Image IMAGE_START_16x16 = IMAGE_DESCR_START_16x16.createImage();
  public static final ImageDescriptor IMAGE_DESCR_STOP_16x16 = Activator.getImageDescriptor("/icons/stop_16x16.png");
  public static final Image IMAGE_STOP_16x16 = IMAGE_DESCR_STOP_16x16.createImage();

  /**
   * Built from the descriptors declared near the severity set and mapped under "max" and "min".
   */
  public static final Image IMAGE_VSERV_MIN = IMAGE_DESCR_VSERV_MIN.createImage();
  public static final Image IMAGE_VSERV_MAX = IMAGE_DESCR_VSERV_MAX.createImage();

  /**
   * Ad-hoc maintenance image and its descriptor.
   */
  public static final ImageDescriptor IMAGE_DESCR_ADHOC_MAINTENANCE = Activator.getImageDescriptor("/icons/maintenance.png");
  public static final Image IMAGE_ADHOC_MAINTENANCE = IMAGE_DESCR_ADHOC_MAINTENANCE.createImage();

  /**
   * A string-to-Image lookup filled once by the block below. get returns null for any key not put
   * there, and a second put with the same key replaces the first, so keys must stay unique. The
   * block must follow every image it stores; placed earlier, it would insert nulls.
   */
  public static HashMap <String, Image> IMAGE_MAP = new HashMap <String, Image> ();
  static {
    // Severity keys use the same text as the field names, such as "IMAGE_UNKNOWN" and
    // "IMAGE_UNKNOWN_F". These match IMAGE_UNKNOWN_STR and IMAGE_UNKNOWN_F_STR.
    IMAGE_MAP.put("IMAGE_NORMAL", IMAGE_NORMAL);
    IMAGE_MAP.put("IMAGE_WARNING", IMAGE_WARNING);
    IMAGE_MAP.put("IMAGE_MINOR", IMAGE_MINOR);
    IMAGE_MAP.put("IMAGE_MAJOR", IMAGE_MAJOR);
    IMAGE_MAP.put("IMAGE_CRITICAL", IMAGE_CRITICAL);
    IMAGE_MAP.put("IMAGE_UNKNOWN", IMAGE_UNKNOWN);
    IMAGE_MAP.put("IMAGE_NORMAL_F", IMAGE_NORMAL_F);
    IMAGE_MAP.put("IMAGE_WARNING_F", IMAGE_WARNING_F);
    IMAGE_MAP.put("IMAGE_MINOR_F", IMAGE_MINOR_F);
    IMAGE_MAP.put("IMAGE_MAJOR_F", IMAGE_MAJOR_F);
    IMAGE_MAP.put("IMAGE_CRITICAL_F", IMAGE_CRITICAL_F);
    IMAGE_MAP.put("IMAGE_UNKNOWN_F", IMAGE_UNKNOWN_F);

    // The computer keys match the IMAGE_PC_*_STR constants at the top.
    IMAGE_MAP.put("IMAGE_PC_OVERVIEW", IMAGE_PC_OVERVIEW);
    IMAGE_MAP.put("IMAGE_PC", IMAGE_PC);
    IMAGE_MAP.put("IMAGE_PC_CRIT", IMAGE_PC_CRIT);
    IMAGE_MAP.put("IMAGE_PC_NORM", IMAGE_PC_NORM);
    IMAGE_MAP.put("IMAGE_PC_FW", IMAGE_PC_FW);
    IMAGE_MAP.put("IMAGE_PC_FWOK", IMAGE_PC_FWOK);
    IMAGE_MAP.put("IMAGE_PC_FWOFF", IMAGE_PC_FWOFF);
    // The key is "IMAGE_PC_REG", which is the value of IMAGE_PC_REQ_STR, although the image field
    // is IMAGE_PC_REQ. Look it up through the constant, not by rebuilding the name from the field.
    IMAGE_MAP.put("IMAGE_PC_REG", IMAGE_PC_REQ);
    // The lock convention: base key plus "-" gives the locked image. For example, "IMAGE_PC_CRIT-"
    // gives IMAGE_PC_CRIT_LOCKED.
    IMAGE_MAP.put("IMAGE_PC-", IMAGE_PC_LOCKED);
    IMAGE_MAP.put("IMAGE_PC_CRIT-", IMAGE_PC_CRIT_LOCKED);
    IMAGE_MAP.put("IMAGE_PC_NORM-", IMAGE_PC_NORM_LOCKED);
    IMAGE_MAP.put("IMAGE_PC_FWOK-", IMAGE_PC_FWOK_LOCKED);
    IMAGE_MAP.put("IMAGE_PC_FWOFF-", IMAGE_PC_FWOFF_LOCKED);
    IMAGE_MAP.put("IMAGE_PC_REG-", IMAGE_PC_REQ_LOCKED);

    IMAGE_MAP.put("IMAGE_MON", IMAGE_MON);
    IMAGE_MAP.put("IMAGE_MSG", IMAGE_MSG);
    IMAGE_MAP.put("IMAGE_MON_CUT", IMAGE_MON_CUT);
    IMAGE_MAP.put("IMAGE_MSG_CUT", IMAGE_MSG_CUT);
    IMAGE_MAP.put("IMAGE_NAG", IMAGE_NAG);
    IMAGE_MAP.put("IMAGE_MON_LNK", IMAGE_MON_LNK);
    IMAGE_MAP.put("IMAGE_MSG_LNK", IMAGE_MSG_LNK);
    IMAGE_MAP.put("IMAGE_MON_LNK_CUT", IMAGE_MON_LNK_CUT);
    IMAGE_MAP.put("IMAGE_MSG_LNK_CUT", IMAGE_MSG_LNK_CUT);
    IMAGE_MAP.put("IMAGE_MON_LNK_BROKEN", IMAGE_MON_LNK_BROKEN);
    // This key has a double underscore, exactly like IMAGE_MSG_LNK_BROKEN_STR. The two strings
    // must stay identical for lookups through the constant to succeed.
    IMAGE_MAP.put("IMAGE_MSG_LNK__BROKEN", IMAGE_MSG_LNK_BROKEN);
    IMAGE_MAP.put("IMAGE_NAG_LNK", IMAGE_NAG_LNK);
    // This key maps to IMAGE_PRODUCT, which is the same object getIcon uses as its fallback.
    IMAGE_MAP.put("IMAGE_BRITEVIO32", IMAGE_PRODUCT);
    IMAGE_MAP.put("IMAGE_OWL", IMAGE_OWL);
    IMAGE_MAP.put("IMAGE_CANCEL_ROUND", IMAGE_CANCEL_ROUND);
    IMAGE_MAP.put("IMAGE_ACCEPT_GREEN", IMAGE_ACCEPT_GREEN);

    IMAGE_MAP.put("IMAGE_ICON_GREY", IMAGE_ICON_GREY);
    IMAGE_MAP.put("IMAGE_FILTERED", IMAGE_FILTERED);
    IMAGE_MAP.put("IMAGE_ACTION", IMAGE_ACTION);
    IMAGE_MAP.put("IMAGE_ACTION_SERVER", IMAGE_ACTION_SERVER);
    IMAGE_MAP.put("IMAGE_ACTION_CUT", IMAGE_ACTION_CUT);
    IMAGE_MAP.put("IMAGE_ACTION_SERVER_CUT", IMAGE_ACTION_SERVER_CUT);


    IMAGE_MAP.put("IMAGE_USER_ON", IMAGE_USER_ON);
    IMAGE_MAP.put("IMAGE_USER_OFF", IMAGE_USER_OFF);
    IMAGE_MAP.put("IMAGE_USER_NOTACTIVE", IMAGE_USER_NOTACTIVE);
    IMAGE_MAP.put("IMAGE_USER_ON_LDAP", IMAGE_USER_ON_LDAP);
    IMAGE_MAP.put("IMAGE_USER_OFF_LDAP", IMAGE_USER_OFF_LDAP);
    IMAGE_MAP.put("IMAGE_USER_NOTACTIVE_LDAP", IMAGE_USER_NOTACTIVE_LDAP);
    IMAGE_MAP.put("IMAGE_COMBO_CHECKED", IMAGE_COMBO_CHECKED);
    IMAGE_MAP.put("IMAGE_COMBO_UNCHECKED", IMAGE_COMBO_UNCHECKED);

    // Keyed by the value of type_assignment_bin at class load, which is "pkg".
    IMAGE_MAP.put(type_assignment_bin, IMAGE_PKG);
    IMAGE_MAP.put("IMAGE_PKG_LNK", IMAGE_PKG_LNK);
    IMAGE_MAP.put("IMAGE_PKG_LNK_CUT", IMAGE_PKG_LNK_CUT);
    IMAGE_MAP.put("IMAGE_PKG_LNK_BROKEN", IMAGE_PKG_LNK_BROKEN);
    IMAGE_MAP.put("IMAGE_FILE_CUT", IMAGE_FILE_CUT);
    IMAGE_MAP.put("IMAGE_FOLDER_CUT", IMAGE_FOLDER_CUT);

    // Type keys: "agt" gives the computer image, "mon" the monitor image and "msg" the message
    // image.
    IMAGE_MAP.put(type_agt , IMAGE_PC);
    IMAGE_MAP.put(type_mon , IMAGE_MON);
    IMAGE_MAP.put(type_msg , IMAGE_MSG);
    // Literal keys with no constant behind them. Callers must use exactly these strings.
    IMAGE_MAP.put("service" , IMAGE_SDASH);
    IMAGE_MAP.put("efg" , IMAGE_FILTERED);
    IMAGE_MAP.put("max" , IMAGE_VSERV_MAX);
    IMAGE_MAP.put("min" , IMAGE_VSERV_MIN);
    IMAGE_MAP.put("fwd" , IMAGE_FWD);
    // The same text as type_user, but written as a literal, so this key would not follow a change
    // to type_user.
    IMAGE_MAP.put("usr" , IMAGE_USER_OFF);
    IMAGE_MAP.put("fgf" , IMAGE_FILTERED);

    // These keys match the IMAGE_FOLDER_*_STR constants. The SDASH key maps to IMAGE_SDASH, not to
    // a folder image.
    IMAGE_MAP.put("IMAGE_FOLDER_WIN" , IMAGE_FOLDER_WIN);
    IMAGE_MAP.put("IMAGE_FOLDER_HPUX" , IMAGE_FOLDER_HPUX);
    IMAGE_MAP.put("IMAGE_FOLDER_LINUX" , IMAGE_FOLDER_LINUX);
    IMAGE_MAP.put("IMAGE_FOLDER_AIX" , IMAGE_FOLDER_AIX);
    IMAGE_MAP.put("IMAGE_FOLDER_SUN" , IMAGE_FOLDER_SUN);
    IMAGE_MAP.put("IMAGE_FOLDER_SDASH" , IMAGE_SDASH);
    IMAGE_MAP.put("IMAGE_FOLDER_MAC" , IMAGE_FOLDER_MAC);
    IMAGE_MAP.put("IMAGE_FOLDER_FREEBSD" , IMAGE_FOLDER_FREEBSD);
    IMAGE_MAP.put("IMAGE_FOLDER_OS400" , IMAGE_FOLDER_OS400);
    IMAGE_MAP.put("IMAGE_FOLDER_SLAVE" , IMAGE_FOLDER_SLAVE);

    // type_assignment_pol + "-" follows the lock convention: "pga-" gives the locked assignment
    // image.
    IMAGE_MAP.put(type_assignment_pol, IMAGE_ASN);
    IMAGE_MAP.put(type_assignment_pol + "-", IMAGE_ASN_LOCK);

    // folders
    IMAGE_MAP.put("", IMAGE_FOLDER);
    // type_folder is "", so its lock key is just "-".
    IMAGE_MAP.put("-", IMAGE_FOLDER_LOCK);

    // The message and monitor locks are reachable both by type ("mon-", "msg-") and by image name
    // ("IMAGE_MON-", "IMAGE_MSG-").
    IMAGE_MAP.put(type_mon + "-" , IMAGE_MON_LOCK);
    IMAGE_MAP.put(type_msg + "-" , IMAGE_MSG_LOCK);
    IMAGE_MAP.put("IMAGE_MON-" , IMAGE_MON_LOCK);
    IMAGE_MAP.put("IMAGE_MSG-" , IMAGE_MSG_LOCK);

    // notifications
    IMAGE_MAP.put(NovelConfig.NovelCgfType.MAIL.getText() , IMAGE_EMAIL_16x16);
    // These keys are the text of the NovelConfig enum constants when the map is filled. If two of
    // them had the same text, the later put would replace the earlier image.
    IMAGE_MAP.put(NovelConfig.NovelCgfType.SMS.getText() , IMAGE_SMS_16x16);
    IMAGE_MAP.put(NovelConfig.NovelCgfType.EXEC.getText() , IMAGE_EXEC_16x16);

  }

  /**
   * Both fields are null until the first getFormToolkit call, and after that they are shared by
   * all callers.
   */
  static protected FormToolkit m_toolkit = null;
  static protected FormColors formColors = null; 

  /**
   * Lazily creates one FormColors and then one FormToolkit built on it, and returns the same
   * toolkit on every later call. The method is synchronized so that concurrent first calls cannot
   * create two instances. The display argument is used only on the first call; later calls get the
   * toolkit created for that first display.
   */
  public static synchronized FormToolkit getFormToolkit(Display display) {
    if (formColors == null) {
      formColors = new FormColors(display);
      // markShared marks these colors as shared, so disposing the FormToolkit leaves them alive.
      formColors.markShared();
      // color_grey is the system widget background, so forms created by the toolkit use it as
      // their background.
      formColors.setBackground(BMUI.color_grey);
    }
    if (m_toolkit == null) {
      // The toolkit is built from formColors, so the colors must be created first, which the
      // previous check ensures.
      m_toolkit = new FormToolkit(formColors);
    }
    return m_toolkit;
  }

  /**
   * Starts as the color_white reference. The setter only replaces this reference; widgets that
   * already read the old value are not changed by this class.
   */
  public static Color defaultBackground = BMUI.color_white ;

  /**
   * Set default background color.
   *
   * @param
   *          bg -> Default background color.
   */
  public static void setDefaultBackground(Color bg) {defaultBackground = bg ;}

  /**
   * Starts as system black and follows the same rule as defaultBackground: the setter only changes
   * what later readers get.
   */
  public static Color defaultForeground = BMUI.color_black ;

  /**
   * Set default foreground color.
   *
   * @param
   *          fg -> Default foreground color.
   */
  public static void setDefaultForeground(Color fg) {defaultForeground = fg ;}

  /**
   * Two public, non-final limits with separate values for KPI and availability. This class only
   * stores them.
   */
  public static int HOTSPOT_MAX_KPI_HANDLES = 1000;
  public static int HOTSPOT_MAX_AVAILABILITY_HANDLES = 1500;

  /**
   * The initial value of the setting whose key text is MIN_REFRESH_TIME. The key is final; the
   * value is not.
   */
  public static int m_minRefreshTime = 10;
  public static final String MIN_REFRESH_TIME = "MIN_REFRESH_TIME"; // key of the min refresh time

  /**
   * Global switches stored as public static fields. Each read sees the last value assigned by any
   * code, with no synchronization here.
   */
  public static boolean m_LoadIndiStatusBarShow = true;

  public static boolean m_cleaningMode = false;

  /**
   * Two separate flags, one for closed indications and one for all indications. This class does
   * not combine them.
   */
  public static boolean m_ignoreClosedIndications = false;

  public static boolean m_ignoreAllIndications = false;
  
 
  /**
   * A public, non-final flag that starts as true. Any code may switch it before it is read.
   */
  public static boolean m_activateTls = true;

  /**
   * The initial value of a public, non-final int setting. This class only holds it.
   */
  public static int m_delayGuiClient = 500;

}
