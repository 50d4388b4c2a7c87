/*
 * Draws tree cells for groups and their leaf items with coloured status markers. For a leaf, a
 * recognized marker in the name is cut off and appended again as a coloured decoration, the row
 * background may be tinted, and a name containing DISABLED switches to a greyed icon when one is
 * registered. Group nodes show a type icon, plus either a coloured leading "!" or a bracketed
 * count of leaf types.
 */
package com.britevio.boom.gui.views;

import com.britevio.boom.engine.BMUI;
import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.GroupTreeObjectLast;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

class AgentViewLabelProvider extends StyledCellLabelProvider {

	public static final String DISABLED = "(!DISABLED!)";

	public AgentViewLabelProvider() {
		super();
	}

	@Override
	public void update(final ViewerCell cell) {
		StyledString styledString = null;
		String decoration = "";
		final Object element = cell.getElement();

		if (element instanceof GroupTreeObjectLast) {
			String regex = null;
			String suffix = null;
			String pattern = "  ({0})";
			RGB rgb = null;

			final GroupTreeObjectLast gtol = (GroupTreeObjectLast) element;
			// Cleared first so a reused cell loses an earlier tint; only the DELETED and (!) cases
			// set a new one.
			cell.setBackground(null);
			// DELETED matches anywhere in the name and the other markers only at its end; the
			// first match in this order wins.
			if (gtol.getName().contains("(DELETED)")) {
				regex = "\\(DELETED\\)";
				suffix = "DELETED";
				rgb = BMUI.color_critical.getRGB();
				cell.setBackground(BMUI.color_light_red);
			} else if (gtol.getName().endsWith("(OK)")) {
				// This pattern drops the parentheses: "db01 (OK)" becomes "db01" plus a green "
				// ok", while "db01 (X)" becomes "db01" plus a critical-coloured "  (X)".
				regex = "\\(OK\\)";
				suffix = "ok";
				pattern = "  {0}";
				rgb = BMUI.color_green.getRGB();
			} else if (gtol.getName().endsWith("(X)")) {
				regex = "\\(X\\)";
				suffix = "X";
				rgb = BMUI.color_critical.getRGB();
			} else if (gtol.getName().endsWith("(!)")) {
				regex = "\\(!\\)";
				suffix = "!";
				rgb = BMUI.color_critical.getRGB();
				cell.setBackground(BMUI.color_minor);
			} else if (gtol.getName().endsWith("(expected by server)")) {
				regex = "\\(expected by server\\)";
				suffix = "expected by server";
				rgb = BMUI.color_darkGrey2.getRGB();
			} else {
				// Names without a marker are drawn whole in black.
				styledString = new StyledString();
				styledString.append(gtol.getName());
				final StyleRange range = new StyleRange();
				range.foreground = BMUI.color_black;
				range.start = 0;
				range.length = gtol.getName().length();
				cell.setStyleRanges(new StyleRange[] { range });
				cell.setText(styledString.toString());
				cell.setImage(BMUI.IMAGE_MAP.get(gtol.getIcon()));
			}

			if (regex != null) {
				// split[0] is the text before the first marker, and trimming removes the space
				// that stood before it.
				final String[] split = gtol.getName().split(regex);
				styledString = new StyledString(split[0].trim());
				// The marker colour is registered under its own key per RGB in the JFace registry.
				decoration = MessageFormat.format(pattern, suffix);
				styledString.append(decoration, counterStyler(rgb));
				cell.setStyleRanges(styledString.getStyleRanges());
				cell.setText(styledString.toString());
			}

			// Gray-Format:
			if (gtol.getName().contains(DISABLED)) {
				// GRAY Out icons:
				String iconName = gtol.getIcon();
				// Greyed variants are registered under the icon name plus _CUT; when none exists
				// the normal icon is kept.
				iconName += "_CUT";
				final Image im = BMUI.IMAGE_MAP.get(iconName);
				if (im != null) {
					cell.setImage(im);
				} else {
					cell.setImage(BMUI.IMAGE_MAP.get(gtol.getIcon()));
				}
			} else {
				cell.setImage(BMUI.IMAGE_MAP.get(gtol.getIcon()));
			}
		} else if (element instanceof GroupTreeObject) {

			final GroupTreeObject gto = (GroupTreeObject) element;
			final String type = gto.getTreeObject().getType();
			// A group without a type gets the default folder icon and its plain name.
			if (type == null) {
				cell.setImage(BMUI.IMAGE_FOLDER_DEFAULT);
				cell.setText(gto.getName());
			} else {
				final Image icon = BMUI.IMAGE_MAP.get(type);
				if (icon != null) {
					cell.setImage(icon);
				} else {
					cell.setImage(BMUI.IMAGE_FOLDER_DEFAULT);
				}
				if (type.equals(BMUI.type_assignment_pol)) {
					if (gto.getName().startsWith("!")) {
						// A name like "!web" splits into "" and "web", so the cell shows a
						// critical-coloured "!" followed by "web".
						final String[] split = gto.getName().split("!");
						styledString = new StyledString();
						decoration = MessageFormat.format("{0}", "!");
						styledString.append(decoration, counterStyler(BMUI.color_critical.getRGB()));
						styledString.append(split[1]);
						cell.setStyleRanges(styledString.getStyleRanges());
						cell.setText(styledString.toString());
					} else {
						styledString = new StyledString();
						styledString.append(gto.getName());
						final StyleRange range = new StyleRange();
						range.foreground = BMUI.color_black;
						range.start = 0;
						range.length = gto.getName().length();
						cell.setStyleRanges(new StyleRange[] { range });
						cell.setText(styledString.toString());
					}
				} else {
					styledString = new StyledString();
					// Only the name part is coloured black; the counter after it keeps the default
					// style, e.g. "Linux [3:1]".
					styledString.append(gto.getName() + " [" + getElementCounter(gto) + "]");
					final StyleRange range = new StyleRange();
					range.foreground = BMUI.color_black;
					range.start = 0;
					range.length = gto.getName().length();
					cell.setStyleRanges(new StyleRange[] { range });
					cell.setText(styledString.toString());
				}
			}
		}
		// Runs after the cell's text, image and style ranges are set for every branch.
		super.update(cell);
	}

	/**
	 * The key depends only on the RGB value, so repeated calls for the same colour reuse one
	 * registry entry.
	 */
	private static StyledString.Styler counterStyler(final RGB rgb) {
		final String key = AgentViewLabelProvider.class.getName() + ".counter." + rgb;
		JFaceResources.getColorRegistry().put(key, rgb);
		return StyledString.createColorRegistryStyler(key, null);
	}

	private String getElementCounter(final GroupTreeObject parentGTO) {
		// Only leaf elements count: type_mon or type_msg add to the first number,
		// type_assignment_bin to the second, and other types are skipped; e.g. two type_mon, one
		// type_msg and one type_assignment_bin leaf give "3:1".
		int polCount = 0;
		int binCount = 0;
		GroupTreeObject gto = null;
		final List elements = parentGTO.getAllElements();
		for (final Iterator iterator = elements.iterator(); iterator.hasNext();) {
			gto = (GroupTreeObject) iterator.next();
			if (gto instanceof GroupTreeObjectLast) {
				final String type = gto.getType();
				if (type.equals(BMUI.type_mon) || type.equals(BMUI.type_msg)) {
					polCount++;
				} else if (type.equals(BMUI.type_assignment_bin)) {
					binCount++;
				}
			}
		}
		return polCount + ":" + binCount;

	}
}
