/*
 * Renders the text, style ranges and icon of each cell in the group trees. `update` branches on
 * the element. Folder nodes (`GroupTreeObject` but not `GroupTreeObjectLast`) show an agent, an
 * assignment, a scenario with its `getSName` name, or a name with a child count. Leaf nodes show
 * the agent card currently held by `Repository`, a user's name and login, or a plain name, and
 * then get an icon from their link state or the `GTOICON` attribute. The `m_type` given to the
 * constructor switches on the `AsnTable` and `UserTreeDialog` variants, and the static block
 * registers the colour keys the stylers look up.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.authentication.UserTreeObject;
import com.britevio.boom.engine.AgentCard;
import com.britevio.boom.engine.BMUI;
import com.britevio.boom.engine.Repository;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.TextStyle;

public class StyledTreeLabelProvider extends StyledCellLabelProvider {

  /**
   * View kind compared against `UserTreeDialog` and `AsnTable`; it stays null with the no-argument
   * constructor, so neither variant applies.
   */
  private String m_type = null;

  public static String UserTreeDialog = "UserTreeDialog";
  public static String AsnTable = "AsnTable";

  /**
   * Keys into the shared JFace colour registry; the static block fills them so the registry
   * stylers below can resolve a colour by name.
   */
  private static String COLOR_GREY = "COLOR_GREY";
  private static String COLOR_BLUE = "COLOR_BLUE";
  private static String COLOR_RED = "COLOR_RED";
  private static String COLOR_DISABLED = "COLOR_DISABLED";

  /**
   * Labels returned by `getSName` for scenario numbers 1, 2, 3 and 8.
   */
  private static String PROXY = "PROXY";
  private static String FWD_CONTROL = "FWD&CONTROL";
  private static String READ_ONLY = "MASTER";
  private static String BACKUP = "BACKUP";

  /**
   * `GTOLABEL` names a node attribute whose value replaces the node name in the label; `GTOICON`
   * names an attribute whose value is an `IMAGE_MAP` key that overrides a leaf's icon.
   */
  public static final String GTOLABEL = "GTOLABEL";
  public static final String GTOICON = "GTOICON";
  /**
   * Bold, coloured styler for the prefixes that mark disabled or maintenance agents.
   */
  private StyledString.Styler stylerDisabledAgent = new StyledString.Styler() {
    // Colour and bold
    public void applyStyles(TextStyle textStyle) {
      textStyle.foreground = JFaceResources.getColorRegistry().get(COLOR_DISABLED);
      textStyle.font = BMUI.font_arial7_bold;
    }
  };
  /**
   * These stylers resolve their colour from the registry by key each time they style text, so they
   * depend on the static block having run.
   */
  private StyledString.Styler stylerGrey = StyledString.createColorRegistryStyler(COLOR_GREY, null);
  private StyledString.Styler stylerRed = StyledString.createColorRegistryStyler(COLOR_RED, null);
  private StyledString.Styler stylerBlue = StyledString.createColorRegistryStyler(COLOR_BLUE, null);

  public static LinkedHashMap<String, Integer> m_maintenanceAdhocHosts = null;
  public static LinkedHashMap<String, Integer> m_maintenanceSchedHosts = null;

  static {
    // Runs once when the class loads, before any instance can style text.
    JFaceResources.getColorRegistry().put(COLOR_GREY, BMUI.color_darkGrey2.getRGB());
    JFaceResources.getColorRegistry().put(COLOR_RED, BMUI.color_major.getRGB());
    JFaceResources.getColorRegistry().put(COLOR_BLUE, BMUI.color_blue.getRGB());
    JFaceResources.getColorRegistry().put(COLOR_DISABLED, new RGB(193, 156, 48));
  }

  public StyledTreeLabelProvider() {
    super();
  }

  public StyledTreeLabelProvider(String type) {
    this();
    m_type = type;
  }

  @Override
  public void update(ViewerCell cell) {
    Object element = cell.getElement();
    StyledString styledString = null;
    String decoration = "";

    // Leaf objects are excluded here so they reach the `GroupTreeObjectLast` branch below.
    if (element instanceof GroupTreeObject
        && element instanceof GroupTreeObjectLast == false) {
      GroupTreeObject gto = ((GroupTreeObject) element);
      Object obj = gto.getTreeObject().getObject();

      String type = gto.getTreeObject().getType();
      String name = gto.getName();
      // When the label attribute is set, every later use of `name` in this branch shows it instead
      // of the node name.
      String label = gto.getAttribute(GTOLABEL);
      if (label != null) {
        name = label;
      }

      if (obj != null && obj instanceof AgentCard) {

        AgentCard ac = (AgentCard) obj;
        styledString = new StyledString();

        // Disabled Agent
        if (ac.isDisabled()) {
          decoration = MessageFormat.format("({0}) ", "X");
          styledString.append(decoration, stylerDisabledAgent);
        }
        if (ac.getLabel() != null)
          styledString.append(ac.getLabel());
        // The host is shown only when there is no label and the host differs from the IP, so the
        // same address is not printed twice.
        if (ac.getLabel() == null || ac.getLabel().length() == 0) {
          String host = ac.getAgentHost();
          if (host != null && host.length() > 0 && !host.equals(ac.getAgentIP()))
            styledString.append(host);
        }
        decoration = MessageFormat.format("  ({0})", ac.getAgentIP());
        styledString.append(decoration, stylerGrey);
        cell.setText(styledString.toString());
        // Copying the StyledString's ranges keeps each appended segment in its own colour.
        cell.setStyleRanges(styledString.getStyleRanges());

      }// Assignment
      else if (type != null && (type.equals(BMUI.type_assignment_pol) || type
          .equals(BMUI.type_assignment_bin))) {
        // For example, "Policy A(DELETED)" splits to "Policy A", and the marker is re-added as a
        // red " (DELETED)".
        if (name.endsWith("(DELETED)")) {
          String[] split = name.split("\\(DELETED\\)");
          styledString = new StyledString();
          styledString.append(split[0]);

          decoration = MessageFormat.format(" ({0})", "DELETED");
          styledString.append(decoration, stylerRed);
          cell.setText(styledString.toString());
          cell.setStyleRanges(styledString.getStyleRanges());
        } else if (AsnTable.equals(m_type)) {
          styledString = new StyledString();
          styledString.append(name).append(" [").append(gto.getElements().size() + "").append(
              "]");
          StyleRange range = new StyleRange();
          range.foreground = BMUI.color_black;
          range.start = 0;
          range.length = name.length();
          cell.setStyleRanges(new StyleRange[] { (range) });
          cell.setText(styledString.toString());
        } else {
          styledString = new StyledString();
          styledString.append(name);
          StyleRange range = new StyleRange();
          range.foreground = BMUI.color_black;
          range.start = 0;
          range.length = name.length();
          cell.setStyleRanges(new StyleRange[] { (range) });
          cell.setText(styledString.toString());
        }
        // Scenario
      } else if (type != null && type.equalsIgnoreCase("IMAGE_FOLDER_SLAVE")) {

        styledString = new StyledString();
        styledString.append(name);
        if (obj instanceof Integer) {
          Integer integer = (Integer) obj;
          Integer scenario = Integer.parseInt(obj.toString());
          decoration = MessageFormat.format("  ({0})", getSName(scenario));
          styledString.append(decoration, stylerGrey);

        }

        cell.setText(styledString.toString());
        cell.setStyleRanges(styledString.getStyleRanges());

      } else {
        // add number of elements to the name
        styledString = new StyledString();

        // For example, "Servers" with 3 children gives "Servers [3]", and the range of length 7
        // colours only the name.
        styledString.append(name + " [" + gto.getElements().size() + "]");
        StyleRange range = new StyleRange();
        range.foreground = BMUI.color_black;
        range.start = 0;
        range.length = name.length();
        cell.setStyleRanges(new StyleRange[] { (range) });
        cell.setText(styledString.toString());
      }

      // icon
      if (obj != null && obj instanceof AgentCard) {
        // Dynamic OS icon based on Agent OS
        AgentCard ac = (AgentCard) obj;
        // Icon order: the agent OS icon, the scenario folder icon, the icon mapped from the type,
        // the user dialog icon, then a folder or lock icon by permission.
        cell.setImage(AgentCard.getOSIcon(ac.getOSName()));
      } else if (type != null && type.equalsIgnoreCase("IMAGE_FOLDER_SLAVE")) {
        // The offline variant is chosen as soon as one child's tree object name contains
        // "Requesting Agents"; the loop stops at that first match.
        Image icon = BMUI.IMAGE_FOLDER_SLAVE;
        Iterator<GroupTreeObject> itsf = gto.getElements().iterator();
        while (itsf.hasNext()) {
          GroupTreeObject sgto = itsf.next();
          if (sgto.getTreeObject().getName().contains("Requesting Agents")) {
            icon = BMUI.IMAGE_FOLDER_SLAVE_OFFLINE;
            break;
          }
        }
        cell.setImage(icon);
      } else if (type != null && !type.equals("")) {
        // A type with no entry in `IMAGE_MAP` falls back to the generic folder icon.
        Image icon = BMUI.IMAGE_MAP.get(type);
        if (icon != null) {
          cell.setImage(icon);
        } else {
          cell.setImage(BMUI.IMAGE_FOLDER);
        }
      } else if (m_type != null && m_type.equals(UserTreeDialog)) {
        cell.setImage(BMUI.IMAGE_USERS);
      } else {
        // For untyped folders, the lock icon shows when the repository refuses modify permission
        // for this group.
        if (Repository.getInstance().isPermittedNodeGroupModify(gto))
          cell.setImage(BMUI.IMAGE_FOLDER);
        else
          cell.setImage(BMUI.IMAGE_FOLDER_LOCK);
      }
    } else if (element instanceof GroupTreeObjectLast) {

      GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;

      AgentCard ac = null;
      String name = gtol.getName();
      String label = gtol.getAttribute(GTOLABEL);
      if (label != null) {
        name = label;
      }

      // If `getAgentCard` returns null for the stored agent id, the leaf is drawn by the
      // plain-name branch below.
      Object obj = gtol.getTreeObject().getObject();
      // the current agent card is looked up in the repository
      if (obj instanceof AgentCard
          && (ac = Repository.getInstance().getAgentCard(((AgentCard) obj).getAgentID())) != null) {
        styledString = new StyledString();

        // Disabled Agent
        if (ac.isDisabled()) {
          decoration = MessageFormat.format("({0}) ", "X");

          styledString.append(decoration, stylerDisabledAgent);
        }

        // Agent in maintenance
        if (ac.getAgentOutage()) {
          // The maintenance marker is one character built from a code point above 0xFFFF, so
          // `Character.toChars` yields a surrogate pair of two chars.
          String symb = new String(Character.toChars(Integer.parseInt("1F6C7", 16)));
          decoration = MessageFormat.format("{0} ", symb);
          styledString.append(decoration, stylerDisabledAgent);
        }
        if (ac.getLabel() != null)
          styledString.append(ac.getLabel());
        if (ac.getLabel() == null || ac.getLabel().length() == 0) {
          String host = ac.getAgentHost();
          if (host != null && host.length() > 0 && !host.equals(ac.getAgentIP()))
            styledString.append(host);
        }
        // TLS takes precedence, so at most one protocol tag is appended.
        if (ac.isTlsAgent()) {
          decoration = MessageFormat.format("  {0}", "TLS");
          styledString.append(decoration, stylerBlue);

        } else if (ac.isHttpAgent()) {
          decoration = MessageFormat.format("  {0}", BMUI.HTTP_PROTOCOL.toUpperCase());
          styledString.append(decoration, stylerBlue);

        }
        // When the IP is null or empty, the host appears in the grey parentheses instead.
        String ip = ac.getAgentIP();
        if (ip == null || ip.isEmpty()) {
          ip = ac.getAgentHost();
        }
        decoration = MessageFormat.format("  ({0})", ip);
        styledString.append(decoration, stylerGrey);
        cell.setText(styledString.toString().intern());
        cell.setStyleRanges(styledString.getStyleRanges());
        // A mode-2 agent whose cell already has an image keeps it; otherwise the agent's icon name
        // is stored on the leaf, which the final icon step reads again through `getIcon`.
        if (ac.getMode() != 2 || cell.getImage() == null) {
          String iconName = ac.getIconnameForAgent();
          gtol.setIcon(iconName);
          cell.setImage(BMUI.IMAGE_MAP.get(iconName));

        }
      } else if (obj instanceof UserTreeObject) {
        UserTreeObject uto = (UserTreeObject) gtol.getTreeObject().getObject();

        // User leaves read "last first (login)", with the login in grey.
        styledString = new StyledString(uto.m_user.m_lastName + " " + uto.m_user.m_firstName);

        decoration = MessageFormat.format(" ({0})", uto.m_user.m_loginName);
        styledString.append(decoration, stylerGrey);

        cell.setText(styledString.toString());
        cell.setStyleRanges(styledString.getStyleRanges());
      } else {
        styledString = new StyledString();
        styledString.append(name);

        StyleRange range = new StyleRange();
        range.foreground = BMUI.color_black;
        range.start = 0;
        range.length = name.length();
        cell.setStyleRanges(new StyleRange[] { (range) });
        cell.setText(styledString.toString());
      }

      // For package, monitor and message leaves, the link state picks a linked or broken icon
      // name; other types keep their stored icon.
      String type = gtol.getType();
      if (type != null) {

        if (gtol.isLinkOK()) {
          if (type.equals(BMUI.type_assignment_bin)) {
            gtol.setIcon("IMAGE_PKG_LNK");
          } else if (type.equals(BMUI.type_mon)) {
            gtol.setIcon("IMAGE_MON_LNK");
          } else if (type.equals(BMUI.type_msg)) {
            gtol.setIcon("IMAGE_MSG_LNK");
          }
        } else {
          if (type.equals(BMUI.type_assignment_bin)) {
            gtol.setIcon("IMAGE_PKG_LNK_BROKEN");
          } else if (type.equals(BMUI.type_mon)) {
            gtol.setIcon("IMAGE_MON_LNK_BROKEN");
          } else if (type.equals(BMUI.type_msg)) {
            gtol.setIcon("IMAGE_MSG_LNK__BROKEN");
          }
        }

      }
      // A non-empty `GTOICON` attribute overrides the stored icon; otherwise the stored icon name
      // is looked up in `IMAGE_MAP`, so the names set above take effect here.
      String icon = gtol.getAttribute(GTOICON);
      if (icon != null && icon.length() > 0) {
        cell.setImage(BMUI.IMAGE_MAP.get(icon));
      } else {
        cell.setImage(BMUI.IMAGE_MAP.get(gtol.getIcon()));
      }

    }
    super.update(cell);
  }

  protected void setFolderImage(ViewerCell cell) {

    cell.setImage(BMUI.IMAGE_FOLDER_DEFAULT);
  }

  /**
   * Maps scenario numbers to display names; 1, 2, 3 and 8 have names, and any other number returns
   * null.
   */
  public String getSName(Integer scenario) {
    String name = null;

    switch (scenario) {
      case 1: {
        name = PROXY;
        break;
      }
      case 2: {
        name = FWD_CONTROL;
        break;
      }
      case 3: {
        name = READ_ONLY;
        break;
      }
      case 8: {
        name = BACKUP;
        break;

      }
    }

    return name;

  }
}
