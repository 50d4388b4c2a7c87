/*
 * Prints a snapshot of one control as a single page. showDialog must run on the UI thread before
 * the job is scheduled: it asks for a printer, paints the control into an image and scales that
 * image toward the printer's resolution. run then starts the print job and draws the image at the
 * top-left corner. It disposes the image and the printer whether the job starts or not.
 */
package com.britevio.boom.gui.views;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

public class PrintJob extends Job
{
  Point   screenDPI = null;
  Point   printerDPI = null;
  Image   m_image    = null;
  Printer m_printer  = null;
  Control m_tree     = null;

  public PrintJob(String jobName, Control tree)
  {
    super(jobName);
    m_tree = tree;
  }

  /**
   * Returns false and creates nothing when the dialog is cancelled. The control is captured at its
   * current size, and the screen image is disposed once the scaled printer image exists.
   */
  public boolean showDialog()
  {
    PrintDialog dialog = new PrintDialog(Display.getCurrent().getActiveShell(), SWT.NONE);
    PrinterData data = dialog.open();
    if (data == null)
    {
      return false;
    }

    m_printer = new Printer(data);
    screenDPI = Display.getCurrent().getDPI();
    printerDPI = m_printer.getDPI();
    // Integer ratio of the horizontal DPIs, at least 1: 600 over 96 gives 6, 300 over 96 gives 3,
    // and a printer coarser than the screen gives 0, which is raised to 1.
    int scaleFactor = Math.max(1, printerDPI.x / screenDPI.x);

    Rectangle trim = new Rectangle(0, 0, m_tree.getSize().x, m_tree.getSize().y);
    Image treeImage = new Image(m_tree.getDisplay(), trim.width, trim.height);
    GC gc = new GC(treeImage);
    m_tree.print(gc);
    gc.dispose();

    ImageData data2 = treeImage.getImageData();
    ImageData data3 = data2.scaledTo(trim.width * scaleFactor, trim.height * scaleFactor);
    m_image = new Image(m_printer, data3);
    treeImage.dispose();
    return true;
  }

  protected IStatus run(IProgressMonitor monitor)
  {
    // If the printer refuses to start the job, the image and printer are freed and CANCEL_STATUS
    // is returned instead of OK_STATUS.
    if (m_printer.startJob("Tree"))
    {
      GC gc = new GC(m_printer);
      m_printer.startPage();

      Rectangle bounds = m_image.getBounds();
      gc.drawImage(m_image, 0, 0, // source x,y
              bounds.width, bounds.height, // source width, height
              0, 0, // destination x,y
              bounds.width, bounds.height); // destination width, height

      m_printer.endPage();
      m_printer.endJob();
      gc.dispose();
    }
    else
    {
      m_image.dispose();
      m_printer.dispose();
      return Status.CANCEL_STATUS;
    }
    m_image.dispose();
    m_printer.dispose();
    return Status.OK_STATUS;
  }

}
