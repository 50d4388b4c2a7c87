/*
 * Renders one SEvent as a plain-text block of "Label = value" lines and writes it to a stream.
 * export is the entry point and calls createStringBuffer, which appends the common fields, the
 * state, three timestamps and the monitor values. It then adds fields that only SEventFwd carries
 * (owner, custom text, up to 15 custom attributes), or empty placeholders for a plain SEvent.
 * Annotations come last. Every timestamp goes through the one shared m_sdf instance.
 */
package com.britevio.shared.utils;

import com.britevio.log.RTLogger;
import com.britevio.shared.SEvent;
import com.britevio.shared.SEventFwd;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class IndicationPrinter {

  /**
   * Each label constant already ends with " = " or a newline, so the value is appended straight
   * after it.
   */
  public static final String SLAVE_SERVER = "Slave server = ";
  public static final String AUTO_ACTION_NODE = "AutoAction Host = ";
  public static final String AGENT_HOST = "AGENT Host = ";
  public static final String AGENT_ID = "AgentID = ";
  public static final String ALERT_FINISHED_TIME = "Alert Finished = ";
  public static final String ANNOTATIONS_HEADER = "Annotations:\n";
  public static final String APPLICATION = "Application = ";
  public static final String AUTO_ACTION = "Auto Action = ";
  public static final String AVAILABILITY_METRIC = "Availability Metric = ";
  public static final String CLOSE_MASK = "Close Mask = ";
  public static final String CUSTOM_ATTRIBUTES_HEADER = "Custom Attributes:\n";
  public static final String CUSTOM_TEXT = "Custom Text = ";
  public static final String DE_DUPLICATION_KEY_ONLY = "DeDuplication KeyOnly = ";
  public static final String DUPLICATES2 = "Duplicates = ";
  public static final String END_VALUE = "End Value = ";
  public static final String FIRST_SUBMIT = "First Submit = ";
  public static final String GROUP = "Group = ";
  public static final String HOST = "Host = ";
  public static final String INDICATION_TEXT = "INDICATION Text = ";
  public static final String KEY = "Key = ";
  public static final String KPI_METRIC = "KPI Metric = ";
  public static final String LAST_DUPLICATE_TIME = "Last Duplicate = ";
  public static final String OBJECT = "Object = ";
  public static final String OP_ACTION = "Op Action = ";
  public static final String OWNER2 = "Owner = ";
  public static final String SERVER_TIME = "Server Received = ";
  public static final String SEVERITY = "Severity = ";
  public static final String SOURCE = "Source = ";
  public static final String STATE = "State = ";
  public static final String UUID = "UUID = ";
  public static final String VALUE = "Value = ";

  /**
   * Every call on this instance shares this formatter; times print in the JVM default time zone.
   */
  SimpleDateFormat m_sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

  /**
   * Builds the whole report in memory, starting with a dashed separator line. Output order is
   * fixed, and for plain SEvents empty labels keep the field list in the same order.
   */
  private StringBuffer createStringBuffer(final SEvent se) {
    final StringBuffer sb = new StringBuffer();
    sb.append("------------------------------------------------------------------------\n");
    // Text is trimmed and its newlines become spaces, so the text stays on one line.
    final String text = se.getText().trim().replace('\n', ' ');
    sb.append(INDICATION_TEXT).append(text).append('\n');
    sb.append(SEVERITY).append(se.getSeverity()).append('\n');
    sb.append(UUID).append(se.getID()).append('\n');
    sb.append(APPLICATION).append(se.getApplication()).append('\n');
    sb.append(GROUP).append(se.getGroup()).append('\n');
    sb.append(HOST).append(se.getNode()).append('\n');
    sb.append(AGENT_HOST).append(se.getAgentNode()).append('\n');

    // Only the value 1 maps to "true"; any other value prints "false". The same holds for the
    // availability flag below.
    final String kpi = se.getTypeA() == 1 ? "true" : "false";
    sb.append(KPI_METRIC).append(kpi).append('\n');
    final String av = se.getTypeK() == 1 ? "true" : "false";
    sb.append(AVAILABILITY_METRIC).append(av).append('\n');

    sb.append(OBJECT).append(se.getObject()).append('\n');
    sb.append(KEY).append(se.getKeyConfigured()).append('\n');

    sb.append(CLOSE_MASK).append(se.getCloseMask()).append('\n');
    sb.append(AUTO_ACTION).append(se.getAutoAction()).append('\n');
    sb.append(AUTO_ACTION_NODE).append(se.getAutoActionNode()).append('\n');
    final String opAction = se.getOpAction().trim();
    sb.append(OP_ACTION).append(opAction).append('\n');
    sb.append(SOURCE).append(se.getSource()).append('\n');

    // Any state character other than the four listed keeps the "Unknown" label.
    String state = "Unknown";
    switch (se.getState()) {
      case '-':
        state = "Active";
        break;
      case 'O':
        state = "Closed By Operator";
        break;
      case 'A':
        state = "Auto Closed Message";
        break;
      case 'D':
        state = "Archived";
        break;
    }
    sb.append(STATE).append(state).append('\n');
    sb.append(DUPLICATES2).append(se.getDuplicates()).append('\n');

    // The event times are read as epoch milliseconds, so 0 prints as the epoch start in the local
    // zone.
    final String agentFirstTime = m_sdf.format(new Date(se.getFirstTime()));

    sb.append(FIRST_SUBMIT).append(agentFirstTime).append('\n');

    final String agentTime = m_sdf.format(new Date(se.getTime()));
    sb.append(LAST_DUPLICATE_TIME).append(agentTime).append('\n');

    final String srvTime = m_sdf.format(new Date(se.getSTime()));
    sb.append(SERVER_TIME).append(srvTime).append('\n');

    // Value fields are filled only when the source starts with "Monitor"; other sources get the
    // three labels with no values.
    if (se.getSource().startsWith("Monitor")) {
      sb.append(VALUE).append(se.getValue()).append('\n');

      if ((se instanceof SEventFwd)) {
        final SEventFwd sef = (SEventFwd) se;
        // End value and finish time are printed only when getTFA is positive; otherwise both lines
        // are left out entirely.
        if (sef.getTFA() > 0L) {
          sb.append(END_VALUE).append(sef.getVFA()).append('\n');
          final String srvTimeFA = m_sdf.format(new Date(sef.getTFA()));
          sb.append(ALERT_FINISHED_TIME).append(srvTimeFA).append('\n');
        }
      }
    } else {
      sb.append(VALUE).append('\n');
      sb.append(END_VALUE).append('\n');
      sb.append(ALERT_FINISHED_TIME).append('\n');
    }

    if ((se instanceof SEventFwd)) {
      final SEventFwd sef = (SEventFwd) se;
      if (sef.getDeDuplicationKeyOnly()) {
        sb.append(DE_DUPLICATION_KEY_ONLY).append("true").append('\n');
      } else {
        sb.append(DE_DUPLICATION_KEY_ONLY).append("false").append('\n');
      }

      // Agent ID, slave server, owner and custom text are each printed only when non-null and
      // non-empty.
      final String agentID = sef.getT1();
      if ((agentID != null) && (agentID.length() > 0)) {
        sb.append(AGENT_ID).append(agentID).append('\n');
      }

      final String srvSlave = sef.getSrv();
      if ((srvSlave != null) && (srvSlave.length() > 0)) {
        sb.append(SLAVE_SERVER).append(srvSlave).append('\n');
      }

      final String owner = sef.getT5();
      if ((owner != null) && (owner.length() > 0)) {
        String user = "";
        String date = "";
        // The owner holds the user on its first line and epoch milliseconds on its second. For
        // "ops\n60000" in a UTC zone, the output is "Owner = ops (1970-01-01 00:01:00)". If the
        // second line is missing or not a number, the caught exception leaves the date empty and
        // only the user is printed.
        final String[] arr = owner.split("\n");
        user = arr[0];
        try {
          date = m_sdf.format(new Date(Long.parseLong(arr[1])));
        } catch (final Throwable e) {
        }

        sb.append(OWNER2).append(user);
        if (date.length() > 0) {
          sb.append(" (").append(date).append(')');
        }
        sb.append('\n');
      }

      final String customText = sef.getT7();
      if ((customText != null) && (customText.length() > 0)) {
        sb.append(CUSTOM_TEXT).append(customText);
        sb.append('\n');
      }

      sb.append(CUSTOM_ATTRIBUTES_HEADER);

      // Looks up keys "CA1" through "CA15". Missing entries and entries with no '=' are skipped.
      // The split is at the first '=', so "a=b=c" prints name "a" and value "b=c".
      for (int i = 0; i < 15; i++) {
        final String CAName = "CA" + (i + 1);
        final String str = sef.m_CustomAttributes.get(CAName);
        if (str != null) {
          final int indexOf_EQ = str.indexOf('=');
          if (indexOf_EQ != -1) {
            final String name = str.substring(0, indexOf_EQ);
            final String value = str.substring(indexOf_EQ + 1);
            sb.append(name).append(" = ").append(value).append('\n');
          }
        }
      }
    } else {
      // A plain SEvent has none of the forwarded fields, so it gets fixed placeholders.
      sb.append(DE_DUPLICATION_KEY_ONLY).append("false").append('\n');
      sb.append(AGENT_ID).append('\n');
      sb.append(SLAVE_SERVER).append('\n');

      sb.append(OWNER2).append('\n');

      sb.append(CUSTOM_ATTRIBUTES_HEADER);
    }

    sb.append(ANNOTATIONS_HEADER);
    final boolean annotationFlag = se.getAnnotationFlag();

    // When the flag is false, only the header is printed.
    if (annotationFlag) {
      StringBuffer duplicates = new StringBuffer();
      Boolean dFlag = false;
      for (int i = 0; i < se.getAnnotations().size(); i++) {
        String ann = se.getAnnotations().get(i);
        if (ann == null)
          continue;
        // The default label uses the list index, which counts skipped null entries too.
        String noteLabel = "Note " + i;
        // For the AAT, AAF, SAM and OAM prefixes, the text between the first '|' and the first
        // newline is the time, and the rest after that newline is the body. For example,
        // "AAT|12:00\nok" gives label "AutoAction Success 12:00" and body "ok".
        if (ann.startsWith("AAT")) {
          noteLabel = "AutoAction\nSuccess\n";
          int firstNL = ann.indexOf('\n');
          final String time = ann.substring(ann.indexOf('|') + 1, firstNL);
          noteLabel += time;
          ann = ann.substring(firstNL + 1);
        } else if (ann.startsWith("DD")) {
          int firstNL = ann.indexOf('|');
          final String line = ann.substring(firstNL + 1);
          if (duplicates.length() == 0)
            duplicates.append(line.replace('\n', ' '));
          else
            duplicates.append('\n').append(line.replace('\n', ' '));
          if (!dFlag) {
            final String duplicateLabel = "Custom Attributes in duplicates";
            sb.append(duplicateLabel).append(" = ").append(duplicates.toString()).append('\n');
            dFlag = true;
          }
          continue;
        } else if (ann.startsWith("AAF")) {
          noteLabel = "AutoAction\nFailed\n";
          int firstNL = ann.indexOf('\n');
          final String time = ann.substring(ann.indexOf('|') + 1, firstNL);
          noteLabel += time;
          ann = ann.substring(firstNL + 1);
        } else if (ann.startsWith("SAM")) {
          noteLabel = "Auto closed\n";
          int firstNL = ann.indexOf('\n');
          final String time = ann.substring(ann.indexOf('|') + 1, firstNL);
          noteLabel += time;
          ann = ann.substring(firstNL + 1);
        } else if (ann.startsWith("OAM")) {
          noteLabel = "Operator closed\n";
          int firstNL = ann.indexOf('\n');
          final String time = ann.substring(ann.indexOf('|') + 1, firstNL);
          noteLabel += time;
          ann = ann.substring(firstNL + 1);
        } else if (ann.startsWith("OMN")) {
          // The time stays raw here. The body's first line becomes the user only when another
          // newline follows it, which gives "OP: user time".
          noteLabel = "OP: ";
          int firstNL = ann.indexOf('\n');
          final String time = ann.substring(ann.indexOf('|') + 1, firstNL);
          ann = ann.substring(firstNL + 1);
          int lnl = ann.indexOf('\n');
          if (lnl != -1) {
            final String user = ann.substring(0, lnl);
            noteLabel += user + "\n";
          }
          noteLabel += time;
        } else if (ann.startsWith("REO")) {
          // Unlike OMN, the time is parsed as epoch milliseconds and formatted. If it is not
          // numeric, the raw text is kept.
          noteLabel = "Re-opened by: ";
          int firstNL = ann.indexOf('\n');
          String time = ann.substring(ann.indexOf('|') + 1, firstNL);
          try {
            time = m_sdf.format(new Date(Long.parseLong(time)));
          } catch (Throwable e) {
          }
          ann = ann.substring(firstNL + 1);
          int lnl = ann.indexOf('\n');
          if (lnl != -1) {
            final String user = ann.substring(0, lnl);
            noteLabel += user + "\n";
          }
          noteLabel += time;
        }

        // Label newlines become spaces, so each note prints as one label line followed by its body
        // unchanged.
        sb.append(noteLabel.trim().replace('\n', ' ')).append('\n').append(ann).append('\n');
      }
      if (dFlag)
        sb.append(duplicates.toString()).append('\n');
    }

    return sb;
  }

  /**
   * The report is encoded with the platform default charset. An IOException is logged and not
   * rethrown, and the stream is neither flushed nor closed here, so the caller still owns it.
   */
  public void export(final SEvent se, final OutputStream os) {
    try {
      final StringBuffer sb = createStringBuffer(se);
      os.write(sb.toString().getBytes());
    } catch (final IOException e) {
      RTLogger.print(2, "", e);
    }
  }
}
