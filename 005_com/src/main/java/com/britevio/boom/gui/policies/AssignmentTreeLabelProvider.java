/*
 * Deprecated label provider that adds nothing to JFace's LabelProvider.
 */
package com.britevio.boom.gui.policies;

import org.eclipse.jface.viewers.LabelProvider;

@Deprecated
public class AssignmentTreeLabelProvider extends LabelProvider {}
