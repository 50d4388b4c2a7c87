/*
 * Checks the expiry dates of certificates in the server's trust store and key store and sends
 * indications whose severity depends on the days left. onInit parses the THRESHOLD_CONFIG
 * attribute into a set sorted by day count, and setJobConfig re-runs onInit so changes take
 * effect. onGetData walks both stores through checkKSCerts. For each certificate it asks
 * getEffectiveThresholdConfig for a severity, sends indications through
 * CertificateStateIndicationHelper and builds a text report kept as the last run result.
 */
package com.britevio.server.jobs;

import com.britevio.log.RTLogger;
import com.britevio.log.SALogger;
import com.britevio.server.AgentCard;
import com.britevio.server.CertificateStateIndicationHelper;
import com.britevio.server.ServerEngine;
import com.britevio.shared.Severity;
import com.britevio.shared.jobs.CheckAttribute;
import com.britevio.shared.jobs.InvalidConfig;
import com.britevio.shared.jobs.JobConfig;
import com.britevio.shared.jobs.TextAttribute;
import com.dalsano.crt.CertificateManager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

public class CertificateExpirationJob extends ServerJob {

  public static final String JOB_NAME = "Certificate expiration check";

  /**
   * Single shared instance created by getCertificateExpirationJob; it stays null if construction
   * failed.
   */
  protected static CertificateExpirationJob instance = null;

  public static final String THRESHOLD_CONFIG = "THRESHOLD_CONFIG";

  // 30 days to expire, then MAJOR indication. 7 days to expire, then CRITICAL
  // indication
  private static final String DEFAULT_THRESHOLDS = "30:MAJOR,7:CRITICAL";

  private static final String SEND_NORMALS = "SENDNORMALS";

  protected final SALogger logger = new SALogger();

  /**
   * Ordered by ascending threshold so the first match found is the tightest; TreeSet keeps only
   * the first entry added for any given threshold, because ordering looks at the threshold alone.
   */
  private final SortedSet<ThresholdConfig> thresholdConfigSet = new TreeSet<>();

  /**
   * Controls whether certificates rated severity 1 or below still produce indications and report
   * lines.
   */
  private boolean isSendNormals = false;

  private String lastResult = "";

  public CertificateExpirationJob(JobConfig config) throws Exception {
    super(config);
  }

  @Override
  public boolean onInit() {
    TextAttribute threshold = ((TextAttribute) getJobConfig().getJobGroup().getAttribute(THRESHOLD_CONFIG));
    String value = threshold.getValue();
    // A null, empty or whitespace-only value falls back to DEFAULT_THRESHOLDS.
    if (value == null || value.matches("\\s*")) {
      value = DEFAULT_THRESHOLDS;
    }

    parseThresholdConfig(value);

    CheckAttribute isSN = (CheckAttribute) getJobConfig().getJobGroup().getAttribute(SEND_NORMALS);
    // Without a stored flag, isSendNormals keeps its previous value, false at construction.
    if (isSN != null && isSN.getValue() != null) {
      isSendNormals = isSN.getValue();
    }

    return false;
  }

  @Override
  public void setJobConfig(JobConfig config) throws InvalidConfig {
    super.setJobConfig(config);

    try {
      // Re-parses thresholds and the send-normals flag from the new config; any failure is only
      // logged, and the superclass has already taken the config.
      onInit();
    } catch (Exception e) {
      logger.print(1, "Could not apply job config for CertificateExpirationJob");
    }
  }

  public synchronized static ServerJob getCertificateExpirationJob() {
    if (instance == null) {
      JobConfig jc = new JobConfig();
      jc.setJobName(JOB_NAME);
      jc.setJobDescription("Automatically checks the certificate expiration in server key and trust stores.");

      jc.setSchedulingInterval("d0:06:45:00");
      jc.setActive(true);
      jc.setClassName(CertificateExpirationJob.class.getCanonicalName());

      jc.getJobGroup()
        .addAttribute(new TextAttribute(
        THRESHOLD_CONFIG,
        "30:MAJOR,7:CRITICAL",
        "Days before expiration to issue a message with specific severity. " +
        "Format: THRESHOLD_DAYS:SEVERITY(,THRESHOLD_DAYS:SEVERITY)*")
      );
      jc.getJobGroup()
        .addAttribute(new CheckAttribute(
        SEND_NORMALS,
        false,
        "Send normal indications for good certificates?")
      );

      jc.getJobGroup().getAttribute("jobname").setEditable(false);
      jc.getJobGroup().getAttribute("jobDescription").setEditable(false);
      jc.getJobGroup().getAttribute("class").setEditable(false);
      jc.getJobGroup().getAttribute("active").setEditable(false);

      CheckAttribute ac = new CheckAttribute("STOREXML", true, "Store XML file");
      ac.setEditable(false);
      ac.setEnabled(false);
      jc.getJobGroup().addAttribute(ac);

      try {
        instance = new CertificateExpirationJob(jc);
      } catch (Throwable e) {
        RTLogger.print(2, "CertificateExpirationJob initialization failed", e);
      }
    }
    return instance;
  }

  private void parseThresholdConfig(String thresholdConfig) {
    // Clearing first makes a repeated parse replace the thresholds instead of adding to them.
    thresholdConfigSet.clear();
    // Catch-all entry with severity 1 and the largest int threshold, so certificates beyond every
    // configured threshold still match and count as OK.
    thresholdConfigSet.add(new ThresholdConfig(1, Integer.MAX_VALUE));

    String[] thresholdConfigs = thresholdConfig.split(",");

    for (String cfg : thresholdConfigs) {
      String[] severityDaysPair = cfg.split(":");
      // Entries without exactly one colon are skipped silently, and a non-numeric day count is
      // logged and skipped; "30:MAJOR" yields 30 and the lowercased name "major" for the severity
      // lookup.
      if (severityDaysPair.length == 2) {
        String thresholdStr = severityDaysPair[0];
        String severityStr = severityDaysPair[1];

        try {
          Integer threshold = Integer.valueOf(thresholdStr);

          thresholdConfigSet.add(new ThresholdConfig(Severity.getSeverity(severityStr.toLowerCase()), threshold));
        } catch (NumberFormatException e) {
          logger.print(1, "Could not parse threshold configuration: " + cfg, e);
        }
      }
    }
  }

  @Override
  public boolean onGetData() {
    StringBuilder sb = new StringBuilder();
    try {
      CertificateManager certificateManager = ServerEngine.getInstance().getCertificateManager();
      if (certificateManager != null) {
        // The report has a "-TS-" section then a "-KS-" section, each closed by "--"; a store
        // without a client leaves its section empty.
        sb.append("-TS-\n");
        if (certificateManager.getTsClient() != null) {
          KeyStore ts = certificateManager.getTsClient().getKeyStore();
          String result = checkKSCerts(ts, CertificateStateIndicationHelper.KeyStoreType.SERVER_TRUST_STORE);
          if (!result.isEmpty()) {
            sb.append(result);
          }
        }
        sb.append("\n--\n").append("-KS-\n");
        if (certificateManager.getKsClient() != null) {
          KeyStore ks = certificateManager.getKsClient().getKeyStore();
          String result = checkKSCerts(ks, CertificateStateIndicationHelper.KeyStoreType.SERVER_KEY_STORE);
          if (!result.isEmpty()) {
            sb.append(result);
          }
        }
        sb.append("\n--\n");
      }
    } catch (Exception e) {
      // The exception class and message are appended with no separator between them; finally still
      // saves whatever report text was built.
      sb.append("Error ").append(e.getClass().getName());
      sb.append(e.getMessage());

      RTLogger.print(1, "Could not check certificates expiration", e);
    } finally {
      lastResult = sb.toString();
    }
    return true;
  }

  private String checkKSCerts(KeyStore keyStore, CertificateStateIndicationHelper.KeyStoreType keyStoreType)
          throws KeyStoreException {
    StringBuilder sb = new StringBuilder();
    int okSertsCount = 0;
    Enumeration<String> aliases = keyStore.aliases();
    while (aliases.hasMoreElements()) {
      String alias = aliases.nextElement();

      try {
        Certificate certificate = keyStore.getCertificate(alias);

        if (certificate instanceof X509Certificate) {
          Date notAfter = ((X509Certificate) certificate).getNotAfter();

          long currentTimeMillis = System.currentTimeMillis();
          long notAfterMillis = notAfter.getTime();

          // Integer division truncates toward zero: 36 hours left gives 1 day, and a certificate
          // that expired 12 hours ago gives 0.
          long daysToExpiration = (notAfterMillis - currentTimeMillis) / TimeUnit.DAYS.toMillis(1);

          Optional<ThresholdConfig> effectiveThresholdConfig = getEffectiveThresholdConfig(daysToExpiration);

          if (effectiveThresholdConfig.isPresent()) {
            int severity = effectiveThresholdConfig.get()
                    .getSeverity();

            // Severity 1 or below counts as OK and, unless normals are requested, sends nothing
            // and adds no report line.
            if (!isSendNormals && severity <= 1) {
              okSertsCount++;
              continue;
            }

            // Indication config for normal severity (isSendNormals == true)
            if (severity == 1) {
              okSertsCount++;
            }

            // The alias is looked up as an agent ID; a match reports against that agent's host,
            // otherwise the server's own hostname is used.
            AgentCard agentCardByID = ServerEngine.getInstance()
                    .getAgentRepository()
                    .getAgentCardByID(alias);
            if (agentCardByID == null) {
              // if it is not in agent card repository then it is about server certificate

              String hostname = ServerEngine.getInstance()
                      .getServerProps()
                      .getHostname();
              CertificateStateIndicationHelper.sendCertificateExpirationIndication(severity, hostname, keyStoreType,
                      alias, notAfter, daysToExpiration);
            } else {
              CertificateStateIndicationHelper.sendCertificateExpirationIndication(severity,
                      agentCardByID.getAgentHost(),
                      keyStoreType, alias, notAfter, daysToExpiration);
            }

            // Starts each certificate entry on a new line without putting a blank line at the
            // start.
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
              sb.append('\n');
            }
            // Compares the raw milliseconds, not daysToExpiration, so a certificate expired less
            // than a day ago prints "expired since 0".
            if (notAfterMillis > currentTimeMillis) {
              sb.append(alias)
                      .append(" : ")
                      .append(daysToExpiration)
                      .append(" to expire");
            } else {
              sb.append(alias)
                      .append(" : expired since ")
                      .append(Math.abs(daysToExpiration));
            }
          }

        }
      } catch (Exception e) {
        // A failure on one alias is written into the report and logged, and the loop goes on with
        // the next alias.
        sb.append("Could not check certificate from ")
                .append(keyStoreType)
                .append(" for expiration. Alias: ")
                .append(alias)
                .append(". ")
                .append(e.getClass()
                .getName())
                ;
        sb.append(e.getMessage());

        RTLogger.print(1, "Could not check certificate from " + keyStoreType + " for expiration. Alias: " +
                alias, e);
      }
    }
    // Always appended, so the returned text is never empty.
    sb.append("\nOK certs: ")
            .append(okSertsCount);
    return sb.toString();
  }

  @Override
  public String getLastRunResult() {
    return lastResult;
  }

  /**
   * Walks thresholds in ascending order and returns the first one strictly greater than days. With
   * the defaults, 5 days matches the 7-day entry, while 7 and 20 days both match the 30-day entry.
   * 100 days falls to the catch-all, and negative days of expired certificates match the smallest
   * threshold. The result is empty only when days is at least every threshold.
   */
  private Optional<ThresholdConfig> getEffectiveThresholdConfig(long days) {
    ThresholdConfig effectiveCfg = null;

    for (ThresholdConfig cfg : thresholdConfigSet) {
      if (cfg.threshold > days) {
        effectiveCfg = cfg;
        break;
      }
    }

    return Optional.ofNullable(effectiveCfg);
  }

  /**
   * Pairs a severity with a day threshold; ordering uses only the threshold, while equals and
   * hashCode compare both fields.
   */
  private static class ThresholdConfig implements Comparable<ThresholdConfig> {

    private final int severity;

    private final int threshold;

    public ThresholdConfig(int severity, int threshold) {
      this.severity = severity;
      this.threshold = threshold;
    }

    public int getSeverity() {
      return severity;
    }

    public int getThreshold() {
      return threshold;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null || getClass() != o.getClass())
        return false;
      ThresholdConfig that = (ThresholdConfig) o;
      return severity == that.severity && threshold == that.threshold;
    }

    @Override
    public int hashCode() {
      return Objects.hash(severity, threshold);
    }

    @Override
    public int compareTo(ThresholdConfig o) {
      return Integer.compare(this.threshold, o.threshold);
    }
  }

}
