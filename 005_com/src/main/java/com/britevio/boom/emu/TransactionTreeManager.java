/*
 * Builds labels for a transaction tree: the transaction node shows its own name, and step, form,
 * link and image nodes get a "Check ..." prefix. No images or colors are supplied.
 */
package com.britevio.boom.emu;

import com.britevio.shared.utils.GroupTreeObject;
import com.britevio.shared.utils.ITreeObject;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;

public class TransactionTreeManager extends LabelProvider implements IColorProvider
{

  @Override
  public org.eclipse.swt.graphics.Image getImage(Object element)
  {
    return null;
  }

  @Override
  public String getText(Object element)
  {
    // Starts as null, so a node whose type matches no branch gets a null label.
    String text = null;

    // There is no null check. The element must be a GroupTreeObject with a non-null tree object,
    // or the cast or getType call throws.
    GroupTreeObject gto = (GroupTreeObject) element;
    String type = gto.getTreeObject().getType();

    if (type.equals(DualBrowser.TYPE_TRANSACTION))
    {
      ITreeObject ito = gto.getTreeObject();
      text = ito.getName();
    }
    else if (type.equals(Step.STEP))
    {
      Step step = (Step) gto.getTreeObject();
      // StringBuilder appends a null name as the text "null". StepsTreeManager blanks such names
      // instead.
      text = new StringBuilder("Check Page:  ").append(step.getName()).toString();
    }
    else if (type.equals(Step.FORM))
    {
      Step step = (Step) gto.getTreeObject();
      text = new StringBuilder("Check Form:  ").append(step.getName()).toString();
    }
    else if (type.equals(Link.TYPE_LINK))
    {
      Link link = (Link) gto.getTreeObject();
      text = new StringBuilder("Check Link:  ").append(link.getName()).append(" -> ").append(link.getUrl()).toString();
    }
    else if (type.equals(Image.TYPE_IMAGE))
    {
      Image image = (Image) gto.getTreeObject();
      text = new StringBuilder("Check Image:  ").append(image.getName()).append(" -> ").append(image.getUrl())
          .toString();
    }
    return text;

  }

  @Override
  public Color getBackground(Object element)
  {
    return null;
  }

  @Override
  public Color getForeground(Object element)
  {
    return null;
  }

}
