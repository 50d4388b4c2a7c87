/*
 * Runs esxtop in batch mode, reads its quoted, comma-separated output, and turns the header row
 * and one value row into host-wide scalar fields, a per-CPU list and per-instance maps for guest
 * CPU, guest memory, network ports, physical disks and virtual CPUs. Every monitor made by
 * getInstance shares this static state. runMonitor calls parseEsxtop, which reruns esxtop only
 * after the refresh interval. It then either prints raw lines whose header matches the monitor's
 * regex, or submits one named value or an expression evaluated by calculateLine. After each fresh
 * parse, perf rows go out on a separate thread, no more often than the perf interval and filtered
 * by the classes named in the props file.
 */
package com.britevio.agent.monitors;

import com.britevio.agent.util.Exec;
import com.britevio.sa.ExecResult;
import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;
import com.britevio.agent.util.STLogger;
import com.britevio.agent.util.SyntaxException;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitor;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;
import com.britevio.ext.PerfDoubleMetric;
import com.britevio.ext.PerfStringMetric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Per-monitor settings live in instance fields, while everything read from esxtop lives in static
 * fields, so every instance sees the result of the same synchronized parse.
 */
public class Esxtop implements IMonitorExtPerf {
	/**
	 * Perf class names; each is both the class passed to submitPerfRow and the token compared with
	 * the uppercased entries of PERFCLASSES.
	 */
	public final static String PERF_ESXCOSCPU = "ESXCOSCPU";
	public final static String PERF_ESXCOSMEM = "ESXCOSMEM";
	public final static String PERF_ESXPMEM = "ESXPMEM";
	public final static String PERF_ESXPCPU = "ESXPCPU";
	public final static String PERF_ESXGUESTCPU = "ESXGUESTCPU";
	public final static String PERF_ESXGUESTMEM = "ESXGUESTMEM";
	public final static String PERF_ESXNET = "ESXNET";
	public final static String PERF_ESXDISK = "ESXDISK";
	public final static String PERF_ESXVIRTCPU = "ESXVIRTCPU";

	/**
	 * Relative paths, resolved against the process working directory: the tmp file receives esxtop
	 * output, the cfg file is passed with -c, and the props file supplies intervals and perf
	 * classes.
	 */
	private static final String SPI_VMSTAT_TMP = "spi/vmstat.tmp";
	private static final String SPI_ESXTOP_CFG = "spi/esxtop.cfg";
	private static final String SPI_ESXTOP_PROPS = "spi/esxtop.props";

	/**
	 * Maps each full esxtop header, such as "\\host\Memory\Free MBytes", to its value from the
	 * latest parse, and runMonitor matches its regex against these keys. It is never cleared, so a
	 * counter missing from a later run keeps its earlier value.
	 */
	public static Map<String, Double> m_lines = new HashMap<String, Double>();

	/**
	 * Minimum time between esxtop runs, in milliseconds: 60 000 by default, or REFRESH_SEC times
	 * 1000 from the props file.
	 */
	public static int m_refreshInterval = 60 * 1000;
	/**
	 * Minimum time between perf submissions, in milliseconds: 300 000 by default, or PERFDATA_SEC
	 * times 1000.
	 */
	public static int m_perfInterval = 60 * 5 * 1000;
	/**
	 * Time of the last read that produced at least three output lines; failed runs leave it
	 * unchanged, so the next call retries at once.
	 */
	public static long m_lastExstopRun = 0;
	/**
	 * Time the last perf thread was started; submitPerf compares it with m_perfInterval.
	 */
	public static long m_lastPerfRun = 0;

	/**
	 * Becomes true once the props file has been found and read, even if reading failed; while the
	 * file is missing it stays false and every getInstance looks again.
	 */
	public static boolean m_propFileProcessed = false;
	/**
	 * Trimmed, uppercased class names from PERFCLASSES. When null, the host-wide classes (COSCPU,
	 * COSMEM, PMEM, PCPU) are never submitted, yet submitPerfDataForGuests treats null as allowing
	 * every per-instance class.
	 */
	public static List<String> m_perfIncludesClesses = null;

	/**
	 * Target of esxtop's shell redirection and the file parseEsxtop reads back; main points it at
	 * a file in the working directory for test runs.
	 */
	public static File outputFile = new File(SPI_VMSTAT_TMP);
	private static Exec m_ex = new Exec();

	/**
	 * Receives monitor values in value mode; it must be set before runMonitor reaches submitValue.
	 */
	protected IMonitorSubmitter m_submitter = null;
	/**
	 * Receives every warning from parseEsxtop and from unsupported metric names.
	 */
	protected IMessage m_msgSubmitter = null;
	protected String m_monitorName = null;
	/**
	 * A non-null pattern selects raw mode in runMonitor, where m_opt is a line template; null
	 * selects value mode, where m_opt is a metric name or an expression.
	 */
	protected Pattern m_pattern = null;
	protected String m_opt = null;
	protected String m_metric = null;

	/**
	 * Keeps the missing-config warning to at most one per process; it is also set when -c is
	 * rejected, since the config file is then deleted.
	 */
	public static boolean is_cfgMessageSent = false;

	/**
	 * A number token: optional whitespace, any number of minus signs, then a digit and anything
	 * after, so "-5", "12" and "3,5" all match.
	 */
	public static Pattern m_digitsPattern = null;
	/**
	 * An operator token made of '*' or characters in the range '+' to '/' of the class;
	 * calculateLine maps only "+", "-", "/" and "*" to a code and leaves the operator unchanged
	 * for any other match.
	 */
	public static Pattern m_operand = null;
	/**
	 * Operator codes shared by calculateLine and oper; DIV1 divides the new value by the running
	 * total.
	 */
	public static final int PLUS = 0;
	public static final int MINUS = 1;
	public static final int DIV = 2;
	public static final int MUL = 3;
	public static final int DIV1 = 4;

	/**
	 * Short global name to counter name; calculateLine treats any key here as a global token. The
	 * static blocks further down fill these maps, which works because field initializers and
	 * static blocks run in textual order, so the maps exist first.
	 */
	public static HashMap<String, String> m_mapDirect = new HashMap<String, String>();
	public static HashMap<String, String> m_mapReverse = new HashMap<String, String>();

	static {
		m_digitsPattern = Pattern.compile("\\s*[-]*\\d+.*");
		m_operand = Pattern.compile("\\s*[\\*+-/]+\\s*");
	}

	/**
	 * Builds a monitor from two parameters. parameters[0] is a regex over m_lines keys, or "" or
	 * "METRIC" for value mode, and parameters[1] becomes m_opt, so the array needs at least two
	 * entries. The first call that finds the props file also loads the shared intervals and perf
	 * classes.
	 */
	public static IMonitor getInstance(String monitorName, String[] parameters) {
		Esxtop instance = new Esxtop();
		instance.m_monitorName = monitorName;
		String pattern = parameters[0];
		if (pattern.equals("") || pattern.equals("METRIC")) {
			instance.m_pattern = null;
			instance.m_metric = pattern.length() > 0 ? pattern.substring(1) : pattern;
		} else {
			// A pattern that fails to compile throws PatternSyntaxException out of getInstance.
			instance.m_pattern = Pattern.compile(pattern);
		}
		// Creating the file up front is best effort; an IOException, for example when the spi
		// directory is missing, is ignored.
		if (!outputFile.exists()) {

			try {
				outputFile.createNewFile();
			} catch (IOException e) {
			}
		}

		if (!m_propFileProcessed) {
			File props = new File(SPI_ESXTOP_PROPS);
			if (props.exists()) {
				try {
					Properties p = new Properties();
					FileInputStream fis = new FileInputStream(props);
					p.load(fis);
					fis.close();
					try {
						// A missing property makes parseInt(null) throw, which keeps the default;
						// for example REFRESH_SEC=30 gives 30 000 ms.
						m_refreshInterval = Integer.parseInt(p.getProperty("REFRESH_SEC")) * 1000;
					} catch (Throwable e) {
					}
					try {
						m_perfInterval = Integer.parseInt(p.getProperty("PERFDATA_SEC")) * 1000;
					} catch (Throwable e) {
					}
					// For example "esxpcpu, esxnet" becomes [ESXPCPU, ESXNET].
					String classes = p.getProperty("PERFCLASSES");
					if (classes != null) {
						m_perfIncludesClesses = new ArrayList<String>();
						String[] cl = classes.split(",");
						for (int i = 0; i < cl.length; i++)
							m_perfIncludesClesses.add(cl[i].trim().toUpperCase());
					}
				} catch (Throwable e) {
				} finally {
					// Setting the flag in finally means a malformed file is not parsed again by
					// later instances.
					m_propFileProcessed=true;
				}
			}

		}
		instance.m_opt = parameters[1];
		return instance;
	}

	/**
	 * Left empty: run cadence is governed by the static m_refreshInterval and m_perfInterval,
	 * shared by all monitors.
	 */
	@Override
	public void setInterval(long ms) {
	}

	/**
	 * The submitter is per instance, so each monitor reports under its own m_monitorName.
	 */
	@Override
	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
		m_submitter = submitter;
	}

	/**
	 * In raw mode, returns one "name=value options" line per m_lines key that fully matches
	 * m_pattern, or an empty string if none match. In value mode, submits through the monitor
	 * submitter and returns null.
	 */
	@Override
	public String runMonitor() {
		// Refreshes the shared data only if the refresh interval has passed; otherwise the values
		// cached by the last run are used.
		parseEsxtop(this, false);

		if (m_pattern != null) {
			StringBuffer sb = new StringBuffer();
			String main = m_monitorName + "=";
			for (Iterator<String> it = m_lines.keySet().iterator(); it.hasNext();) {
				String key = it.next();
				Matcher m = m_pattern.matcher(key);
				if (m.matches()) {
					String opts = m_opt;
					// Groups are substituted from highest to lowest so that "svar10" is replaced
					// before "svar1". In the other order, "svar1" would consume the prefix of
					// "svar10" and leave group 1's text followed by "0".
					for (int i = m.groupCount(); i >= 1; i--) {
						String str = m.group(i).trim();

						opts = opts.replace("svar" + i, str);
					}
					Double value = m_lines.get(key);
					// For monitor "cpu", value 12.5 and options "inst=svar1" with group 1 "vm1",
					// the line is "cpu=12.5 inst=vm1".
					sb.append(main).append(value.doubleValue()).append(" ").append(opts).append("\n");

				}
			}

			return sb.toString();

		} else {
			submitValue(m_opt);
		}
		return null;
	}

	/**
	 * Must be set before the first parse, because parseEsxtop sends its warnings through the
	 * calling instance's message submitter.
	 */
	@Override
	public void setMessageSubmitter(IMessage submitter) {
		m_msgSubmitter = submitter;

	}

	/**
	 * Nothing to release: each esxtop run is a separate command that finishes inside parseEsxtop.
	 */
	@Override
	public void stop() {
	}

	/**
	 * Runs esxtop in batch mode and parses its output into m_lines, the scalar m_* fields, m_pcpu
	 * and the per-instance maps, then hands over to submitPerf. It is synchronized on the class
	 * because every instance writes the same static state. With test set, esxtop is not run; the
	 * existing outputFile is read. jmon must have a message submitter set, since every warning goes
	 * through it.
	 */
	public static synchronized void parseEsxtop(Esxtop jmon, boolean test) {
		// Throttle: with an interval of 60 000 and a last run at t, calls before t + 60 000 return
		// at once and callers see the cached values.
		if (m_lastExstopRun + m_refreshInterval < System.currentTimeMillis()) {
			try {
				// Per-instance maps are emptied before the run so that instances gone from esxtop
				// disappear; if the run then fails, they stay empty until the next successful
				// read. Scalar fields, m_pcpu and m_lines keep their old values.
				m_gcpu.clear();
				m_gmem.clear();
				m_net.clear();
				m_disk.clear();
				m_vcpu.clear();

				boolean wrongInput = false;
				String[] fields = null;
				String[] values = null;
				ExecResult er = null;
				if (!test) {
					File config = new File(SPI_ESXTOP_CFG);
					if (config.exists()) {

						// Batch mode with a 5 second delay and 2 samples, taking the counter
						// selection from the config file via -c. The redirect names only the file,
						// relative to the directory passed as the second argument.
						er = m_ex.exec2("sh -c \"esxtop -b -d 5 -n 2 -c " + config.getCanonicalPath() + " > "
								+ outputFile.getName() + "\"", outputFile.getParentFile(), 60);
						
						// A failing run whose first error line contains "-- c" is taken to mean
						// that this esxtop rejects -c.
						if (er.resultCode!=0&&er.m_errorMessages.size()>0)
						{
							String err0=er.m_errorMessages.get(0);
							if (err0.indexOf("-- c")!=-1)
							{
								String msg="Parameter '-c' doesn't supported by this version of 'esxtop'\nSome of esxtop related monitors can fail.";
								jmon.m_msgSubmitter.sendMessage(null, "ESXTOP", "VMWARE", "MONITOR", msg, "warning", null);
								is_cfgMessageSent=true;
								// Deleting the config sends later parses down the no-config
								// branch, and because is_cfgMessageSent is now true, the
								// missing-file warning is not repeated there.
								config.delete();
								er = m_ex.exec2("sh -c \"esxtop -b -d 5 -n 2 > "
										+ outputFile.getName() + "\"", outputFile.getParentFile(), 60);
							}
							
							
						}
					} else {
						// Warns once about the missing config, then runs esxtop without -c.
						if (!is_cfgMessageSent) {
							String msg = "The esxtop.cfg file not found in " + new File(".").getCanonicalPath() + "\nSome of esxtop related monitors can fail.";
							jmon.m_msgSubmitter.sendMessage(null, "ESXTOP", "VMWARE", "MONITOR", msg, "warning", null);
							is_cfgMessageSent = true;
						}
						er = m_ex.exec2("sh -c \"esxtop -b -d 5 -n 2 > " + outputFile.getName() + "\"", outputFile.getParentFile(), 60);

					}

				} else {
					// Test mode skips esxtop and reads whatever outputFile already holds.
					er = new ExecResult();
					er.resultCode = 0;
				}
				// A failed run warns and returns before m_lastExstopRun is updated, so the next
				// runMonitor tries again instead of waiting a full interval.
				if (er.resultCode != 0) {
					wrongInput = true;
					jmon.m_msgSubmitter.sendMessage(null, "ESXTOP", "VMWARE", "MONITOR", "Failed to execute esxtop\n" + er.toStringOnError(), "warning", null);
					return;

				} else {
					// Reads the whole file in 16 000-byte chunks; the bytes are decoded with the
					// platform default charset.
					FileInputStream fis = new FileInputStream(outputFile);
					byte[] buff = new byte[16000];
					int count = -1;
					StringBuffer sb = new StringBuffer();
					while ((count = fis.read(buff)) > 0) {
						sb.append(new String(buff, 0, count));
					}
					fis.close();
					String res = sb.toString();
					// Carriage returns are stripped so that Windows-style line ends split the same
					// way as plain newlines.
					res = res.replace("\r", "");
					String[] lines = res.split("\r*\n");
					// Needs the header at index 0 and the value row at index 2; index 1, the first
					// sample of the two-sample run, is skipped. With fewer than three lines the
					// method returns without marking the run done.
					if (lines.length < 3)
						return;
					m_lastExstopRun = System.currentTimeMillis();
					// Drops the first character and the last two, then splits on the "," separator
					// between quotes: for example "x","y", with a trailing comma becomes x","y and
					// then [x, y].
					fields = lines[0].substring(1, lines[0].length() - 2).split("\\Q\",\"\\E");
					values = lines[2].substring(1, lines[2].length() - 2).split("\\Q\",\"\\E");

					// On a count mismatch every value is taken as -1, but the headers are still
					// walked, so m_lines and the metrics get -1 rather than misaligned numbers.
					if (fields.length != values.length) {
						wrongInput = true;
						jmon.m_msgSubmitter.sendMessage(null, "ESXTOP", "VMWARE", "MONITOR", "Wrong output from esxtop. Number of fields does not match with number of values", "warning", null);

					}
				}

				for (int i = 0; i < fields.length; i++) {
					// -1 marks a value that could not be parsed.
					Double val = new Double(-1);
					if (!wrongInput) {
						try {
							val = Double.valueOf(values[i]);
						} catch (NumberFormatException e) {
							// Retries with a comma as decimal separator, so "12,5" becomes 12.5;
							// anything still unparsable stays -1.
							if (values[i].indexOf(',') != -1)
								try {
									val = Double.valueOf(values[i].replace(',', '.'));
								} catch (NumberFormatException e2) {
								}
						}
					}
					// Drops the host part. For a header such as "\\host\Memory\Free MBytes", the
					// search for a backslash from index 2 finds the one after "host", which leaves
					// "Memory\Free MBytes" for fillMetrics.
					String fshort = fields[i].substring(fields[i].indexOf('\\', 2) + 1);
					fillMetrics(val, fshort);
					// m_lines keeps the full header, host part included, as its key.
					m_lines.put(fields[i], val);
				}
				// Called only after every value is stored, so the perf thread starts with this
				// parse's values in place.
				submitPerf(jmon);
			} catch (Throwable e) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				PrintStream ps = new PrintStream(bos);
				e.printStackTrace(ps);
				String stack = new String(bos.toByteArray());
				jmon.m_msgSubmitter.sendMessage(null, "ESXTOP", "VMWARE", "MONITOR", "Failed to execute esxtop\n" + e.getMessage() + "\n" + stack, "warning", null);

			}

		}
	}

	/**
	 * Starts perf submission on its own thread so that the synchronized parse does not wait for
	 * it, throttled by m_lastPerfRun. The thread calls submitPerfData on the instance that
	 * triggered the parse, so that instance's perf submitter must be set. Exceptions in the thread
	 * are logged, not rethrown.
	 */
	protected static void submitPerf(Esxtop jmon) {

		if (m_lastPerfRun + m_perfInterval < System.currentTimeMillis()) {
			Thread perfSubmitter = new Thread(new Runnable() {
				public void run() {
					try {
						jmon.submitPerfData(System.currentTimeMillis());
					} catch (Throwable e) {
						logger.print(1, "", e);
					}
				}
			});
			perfSubmitter.start();
			// The timestamp is taken right after start, whether or not the thread's submission
			// later succeeds.
			m_lastPerfRun = System.currentTimeMillis();
		}
	}

	/**
	 * Builds one row per enabled class. Every row starts with a HOST column holding the literal
	 * string in hostname, then the metric columns under their short names. The four host-wide
	 * classes go out only when named in PERFCLASSES; the five per-instance classes go through
	 * submitPerfDataForGuests.
	 */
	protected void submitPerfData(long time) {
		String hostname = "<$AGENT_HOST>";
		List<IPerfMetric> metrics = new ArrayList<IPerfMetric>();
		// A missing PERFCLASSES list turns all host-wide rows off.
		if (m_perfIncludesClesses != null && m_perfIncludesClesses.contains(PERF_ESXCOSCPU)) {
			metrics.add(new PerfStringMetric("HOST", hostname));
			metrics.add(new PerfDoubleMetric(CCPU_IOWAIT, m_ccpu_iowait));
			metrics.add(new PerfDoubleMetric(CCPU_IDLE, m_ccpu_idle));
			metrics.add(new PerfDoubleMetric(CCPU_SWITCH, m_ccpu_switch));
			metrics.add(new PerfDoubleMetric(CCPU_SYS, m_ccpu_sys));
			metrics.add(new PerfDoubleMetric(CCPU_USR, m_ccpu_usr));

			m_perfSubmitter.submitPerfRow(PERF_ESXCOSCPU, time, metrics);
		}

		if (m_perfIncludesClesses != null && m_perfIncludesClesses.contains(PERF_ESXCOSMEM)) {
			// Each class gets a fresh list so that columns from the previous row are not repeated.
			metrics = new ArrayList<IPerfMetric>();
			metrics.add(new PerfStringMetric("HOST", hostname));
			metrics.add(new PerfDoubleMetric(COSMEM_FREE, m_cosmem_free));
			metrics.add(new PerfDoubleMetric(COSMEM_SWFREE, m_cosmem_swfree));
			metrics.add(new PerfDoubleMetric(COSMEM_SWREAD, m_cosmem_swread));
			metrics.add(new PerfDoubleMetric(COSMEM_SWWRITE, m_cosmem_swwrite));
			metrics.add(new PerfDoubleMetric(COSMEM_SWTOTAL, m_cosmem_swtotal));

			m_perfSubmitter.submitPerfRow(PERF_ESXCOSMEM, time, metrics);
		}

		if (m_perfIncludesClesses != null && m_perfIncludesClesses.contains(PERF_ESXPMEM)) {
			metrics = new ArrayList<IPerfMetric>();
			metrics.add(new PerfStringMetric("HOST", hostname));
			metrics.add(new PerfDoubleMetric(MEM_COS, m_mem_COS));
			metrics.add(new PerfDoubleMetric(MEM_CTLCURR, m_mem_CTLCURR));
			metrics.add(new PerfDoubleMetric(MEM_CTLMAX, m_mem_CTLMAX));
			metrics.add(new PerfDoubleMetric(MEM_CTLTARGET, m_mem_CTLTARGET));
			metrics.add(new PerfDoubleMetric(MEM_FREE, m_mem_FREE));
			metrics.add(new PerfDoubleMetric(MEM_KERNEL, m_mem_KERNEL));
			metrics.add(new PerfDoubleMetric(MEM_KERNELMANAGED, m_mem_KERNELMANAGED));
			metrics.add(new PerfDoubleMetric(MEM_KERNELMINFREE, m_mem_KERNELMINFREE));
			metrics.add(new PerfDoubleMetric(MEM_KERNELRESERVED, m_mem_KERNELRESERVED));
			metrics.add(new PerfDoubleMetric(MEM_KERNELSTATE, m_mem_KERNELSTATE));
			metrics.add(new PerfDoubleMetric(MEM_KERNELUNRESERVED, m_mem_KERNELUNRESERVED));
			metrics.add(new PerfDoubleMetric(MEM_MACHINE, m_mem_MACHINE));
			metrics.add(new PerfDoubleMetric(MEM_NONKERNEL, m_mem_NONKERNEL));
			metrics.add(new PerfDoubleMetric(MEM_OVERCOMM1M, m_mem_OVERCOMM1M));
			metrics.add(new PerfDoubleMetric(MEM_OVERCOMM5M, m_mem_OVERCOMM5M));
			metrics.add(new PerfDoubleMetric(MEM_PSHARECOMMON, m_mem_PSHARECOMMON));
			metrics.add(new PerfDoubleMetric(MEM_PSHARESAVINGS, m_mem_PSHARESAVINGS));
			metrics.add(new PerfDoubleMetric(MEM_PSHARESHARED, m_mem_PSHARESHARED));
			metrics.add(new PerfDoubleMetric(MEM_SWREAD, m_mem_SWREAD));
			metrics.add(new PerfDoubleMetric(MEM_SWTARGET, m_mem_SWTARGET));
			metrics.add(new PerfDoubleMetric(MEM_SWUSED, m_mem_SWUSED));
			metrics.add(new PerfDoubleMetric(MEM_SWWRITE, m_mem_SWWRITE));

			m_perfSubmitter.submitPerfRow(PERF_ESXPMEM, time, metrics);

		}

		if (m_perfIncludesClesses != null && m_perfIncludesClesses.contains(PERF_ESXPCPU)) {
			metrics = new ArrayList<IPerfMetric>();
			metrics.add(new PerfStringMetric("HOST", hostname));
			int size = m_pcpu.size();
			// The row carries the CPU count and one column per CPU: with 4 CPUs it has PCPUN=4 and
			// PCPU0 to PCPU3 before the total and the load averages.
			metrics.add(new PerfDoubleMetric("PCPUN", size));
			for (int i = 0; i < size; i++) {
				Double v = m_pcpu.get(i);
				metrics.add(new PerfDoubleMetric("PCPU" + i, v.doubleValue()));
			}
			metrics.add(new PerfDoubleMetric(PCPU_TOTAL, m_PTotal));
			metrics.add(new PerfDoubleMetric(PCPU_1M, m_avg1min));
			metrics.add(new PerfDoubleMetric(PCPU_5M, m_avg5min));

			m_perfSubmitter.submitPerfRow(PERF_ESXPCPU, time, metrics);
		}
		// The per-instance classes share one routine; only the map and the class name change.
		Map instances = m_gcpu;
		String className = PERF_ESXGUESTCPU;

		submitPerfDataForGuests(time, hostname, instances, className);

		instances = m_gmem;
		className = PERF_ESXGUESTMEM;
		submitPerfDataForGuests(time, hostname, instances, className);

		instances = m_net;
		className = PERF_ESXNET;
		submitPerfDataForGuests(time, hostname, instances, className);

		instances = m_disk;
		className = PERF_ESXDISK;
		submitPerfDataForGuests(time, hostname, instances, className);

		instances = m_vcpu;
		className = PERF_ESXVIRTCPU;
		submitPerfDataForGuests(time, hostname, instances, className);

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void submitPerfDataForGuests(long time, String hostname, Map instances, String className) {
		if (m_perfIncludesClesses == null || m_perfIncludesClesses.contains(className)) {
			try {
				for (Iterator<String> it = instances.keySet().iterator(); it.hasNext();) {
					String guestName = it.next();
					HashMap values = (HashMap) instances.get(guestName);
					if (values != null && values.size() != 0) {
						List<IPerfMetric> metrics = new ArrayList<IPerfMetric>();
						metrics.add(new PerfStringMetric("HOST", hostname));
						metrics.add(new PerfStringMetric("GUESTHOST", guestName));
						for (Iterator<String> valIT = values.keySet().iterator(); valIT.hasNext();) {
							String field = valIT.next();
							if (field == null) {
								continue;
							}
							Double val = (Double) values.get(field);
							// A null value is sent as -1, the same marker the parse uses for
							// unreadable values.
							if (val == null)
								val = new Double(-1);
							metrics.add(new PerfDoubleMetric(field, val.doubleValue()));
						}
						m_perfSubmitter.submitPerfRow(className, time, metrics);
					}
				}
			} catch (Throwable e) {
				logger.print(1, "", e);
			}

		}
	}

	/**
	 * Routes one host-stripped counter name by prefix: console CPU, console memory, host memory,
	 * physical CPU, or else the instance patterns. The prefixes tested here start differently, so
	 * their order matters only inside the physical CPU branch. Counters that match nothing remain
	 * only in m_lines.
	 */
	private static void fillMetrics(Double val, String fshort) {
		if (fshort.startsWith(S_CCPU)) {
			// Matching is by suffix and the first match wins; none of the console CPU suffixes
			// ends another, so their order is free.
			if (fshort.endsWith(P_CCPU_IOWAIT))
				m_ccpu_iowait = val.doubleValue();
			else if (fshort.endsWith(P_CCPU_IDLE))
				m_ccpu_idle = val.doubleValue();
			else if (fshort.endsWith(P_CCPU_SWITCH))
				m_ccpu_switch = val.doubleValue();
			else if (fshort.endsWith(P_CCPU_SYS))
				m_ccpu_sys = val.doubleValue();
			else if (fshort.endsWith(P_CCPU_USR))
				m_ccpu_usr = val.doubleValue();

		} else if (fshort.startsWith(S_COSMEM)) {
			// The leading backslash is needed because "Swap Free MBytes" also ends with "Free
			// MBytes"; anchoring to the separator matches only the whole counter name.
			if (fshort.endsWith("\\" + P_COSMEM_FREE))
				m_cosmem_free = val.doubleValue();
			else if (fshort.endsWith(P_COSMEM_SWFREE))
				m_cosmem_swfree = val.doubleValue();
			else if (fshort.endsWith(P_COSMEM_SWREAD))
				m_cosmem_swread = val.doubleValue();
			else if (fshort.endsWith(P_COSMEM_SWTOTAL))
				m_cosmem_swtotal = val.doubleValue();
			else if (fshort.endsWith(P_COSMEM_SWWRITE))
				m_cosmem_swwrite = val.doubleValue();

		} else if (fshort.startsWith(S_MEM)) {
			if (fshort.endsWith(P_MEM_COS))
				m_mem_COS = val.doubleValue();
			else if (fshort.endsWith(P_MEM_CTLCURR))
				m_mem_CTLCURR = val.doubleValue();
			else if (fshort.endsWith(P_MEM_CTLMAX))
				m_mem_CTLMAX = val.doubleValue();
			else if (fshort.endsWith(P_MEM_CTLTARGET))
				m_mem_CTLTARGET = val.doubleValue();
			else if (fshort.endsWith("\\" + P_MEM_FREE))
				m_mem_FREE = val.doubleValue();
			else if (fshort.endsWith("\\" + P_MEM_KERNEL))
				m_mem_KERNEL = val.doubleValue();
			else if (fshort.endsWith(P_MEM_KERNELMANAGED))
				m_mem_KERNELMANAGED = val.doubleValue();
			else if (fshort.endsWith(P_MEM_KERNELMINFREE))
				m_mem_KERNELMINFREE = val.doubleValue();
			else if (fshort.endsWith(P_MEM_KERNELRESERVED))
				m_mem_KERNELRESERVED = val.doubleValue();
			else if (fshort.endsWith(P_MEM_KERNELSTATE))
				m_mem_KERNELSTATE = val.doubleValue();
			else if (fshort.endsWith(P_MEM_KERNELUNRESERVED))
				m_mem_KERNELUNRESERVED = val.doubleValue();
			else if (fshort.endsWith(P_MEM_MACHINE))
				m_mem_MACHINE = val.doubleValue();
			else if (fshort.endsWith(P_MEM_NONKERNEL))
				m_mem_NONKERNEL = val.doubleValue();
			else if (fshort.endsWith(P_MEM_OVERCOMM15M))
				m_mem_OVERCOMM15M = val.doubleValue();
			else if (fshort.endsWith(P_MEM_OVERCOMM1M))
				m_mem_OVERCOMM1M = val.doubleValue();
			else if (fshort.endsWith(P_MEM_OVERCOMM5M))
				m_mem_OVERCOMM5M = val.doubleValue();
			else if (fshort.endsWith(P_MEM_PSHARECOMMON))
				m_mem_PSHARECOMMON = val.doubleValue();
			else if (fshort.endsWith(P_MEM_PSHARESAVINGS))
				m_mem_PSHARESAVINGS = val.doubleValue();
			else if (fshort.endsWith(P_MEM_PSHARESHARED))
				m_mem_PSHARESHARED = val.doubleValue();
			else if (fshort.endsWith(P_MEM_SWREAD))
				m_mem_SWREAD = val.doubleValue();
			else if (fshort.endsWith(P_MEM_SWTARGET))
				m_mem_SWTARGET = val.doubleValue();
			else if (fshort.endsWith(P_MEM_SWUSED))
				m_mem_SWUSED = val.doubleValue();
			else if (fshort.endsWith(P_MEM_SWWRITE))
				m_mem_SWWRITE = val.doubleValue();
		} else if (fshort.startsWith(S_PCPU)) {
			// The load prefix must be tested first, because "Physical Cpu Load" also starts with
			// "Physical Cpu".
			if (fshort.startsWith(S_PCPUL)) {
				if (fshort.endsWith(P_PCPU_TOTAL))
					m_PTotal = val.doubleValue();
				else if (fshort.endsWith(P_PCPUL_15M))
					m_avg15min = val.doubleValue();
				else if (fshort.endsWith(P_PCPUL_1M))
					m_avg1min = val.doubleValue();
				else if (fshort.endsWith(P_PCPUL_5M))
					m_avg5min = val.doubleValue();
			} else {
				// Strips the fixed prefix and suffix to leave the CPU label: "Physical Cpu(3)\%
				// Processor Time" gives "3", and "Physical Cpu(_Total)\% Processor Time" gives
				// "_Total".
				String cpuNumber = fshort.replace(P_PCPU_PRE, "");
				cpuNumber = cpuNumber.replace(P_PCPU_SUF, "");
				if (cpuNumber.equalsIgnoreCase("_Total")) {
					m_PTotal = val.doubleValue();
				} else {
					int num = -1;
					try {
						num = Integer.parseInt(cpuNumber);
						// A label equal to the list size appends, as with CPU 2 when two CPUs are
						// stored; a smaller label overwrites in place, so repeated parses reuse
						// the same slots.
						if (num >= m_pcpu.size()) {
							if (num == m_pcpu.size())
								m_pcpu.add(val);
							else {
								for (int i = 0; i < num - m_pcpu.size(); i++)
									m_pcpu.add(Double.valueOf(0));
							}
						} else {
							m_pcpu.set(num, val);
						}
					} catch (NumberFormatException e) {
						// Non-numeric labels other than _Total are printed to stderr and otherwise
						// ignored.
						e.printStackTrace();
					}
				}
			}
		} else {
			// The instance patterns are tried in turn. The group index passed on is the one that
			// holds the counter name: 2 for one-part instance names and 3 for two-part ones.
			Matcher m = P_GCPU.matcher(fshort);
			if (m.matches()) {
				// For example "Group Cpu(123:vm1)\% Used" gives instance "vm1" and
				// m_gcpu["vm1"]["GCPU_USED"]. Names with whitespace fail \S+ and stay only in
				// m_lines.
				processInstanceBased(val, m, m_gcpu, 2, m_mapReverseGCPU);
			} else {
				m = P_GMEM.matcher(fshort);
				if (m.matches()) {
					processInstanceBased(val, m, m_gmem, 2, m_mapReverseGMEM);

				} else {
					m = P_NET.matcher(fshort);
					if (m.matches()) {
						// For example "Network Port(vSwitch0:5:vmnic0)\MBits Received/sec" gives
						// instance "vSwitch0_vmnic0" with NET_RECV.
						processInstanceBased(val, m, m_net, 3, m_mapReverseNET);

					} else {
						m = P_DISK.matcher(fshort);
						if (m.matches()) {
							// For example "Physical Disk(vmhba0)\Reads/sec" gives instance
							// "vmhba0" with PDISK_READS.
							processInstanceBased(val, m, m_disk, 2, m_mapReversePDISK);

						} else {
							m = P_VCPU.matcher(fshort);
							if (m.matches()) {
								// For example "Vcpu(1:vm1:2:vmx)\% Used" gives instance "vm1_vmx"
								// with VCPU_USED.
								processInstanceBased(val, m, m_vcpu, 3, m_mapReverseVCPU);

							}
						}
					}
				}
			}
		}

	}

	// groups before varGroupNumber form the instance name (joined with "_"),
	// the group at varGroupNumber is the esxtop counter name
	private static void processInstanceBased(Double val, Matcher m, HashMap curr, int varGroupNumber, HashMap reverseMap) {
		String image = "";
		for (int i = 1; i < varGroupNumber; i++) {
			if (i > 1)
				image += "_";
			image = image + m.group(i);
		}
		String varName = m.group(varGroupNumber);
		// A counter with no entry in the reverse map gets a null short name, which
		// submitPerfDataForGuests then skips.
		String metricName = (String) reverseMap.get(varName);
		// The inner map is created for the first counter seen for an instance and stored back
		// after each put, so later counters for that instance land in the same map.
		HashMap values = (HashMap) curr.get(image);
		if (values == null) {
			values = new HashMap();
		}
		// A second counter with the same short name for the same instance overwrites the first.
		values.put(metricName, val);
		curr.put(image, values);

	}
	
	
	
	/**
	 * Value mode; the name's prefix selects the data. Host-wide names submit one value under a
	 * fixed instance label such as "MEM" or "CPU". Per-instance prefixes make the whole string an
	 * expression evaluated for every instance. Any other name submits -1 and warns.
	 */
	public void submitValue(String metricName) {
		double res = -1;
		if (metricName.startsWith(MEM_)) {
			if (metricName.equalsIgnoreCase(MEM_KERNELSTATE)) {
				// % free = free / (kernel-console)
				double rr = m_mem_FREE * 100.0 / (m_mem_KERNEL - m_mem_COS);
				m_submitter.submitMonitorValue(m_monitorName, rr, "MEM", null);
			} else {
				try {
					// The field is found by name, so MEM_FREE reads m_mem_FREE; a name with no
					// matching field throws inside the try, and nothing is submitted.
					Field f = this.getClass().getDeclaredField(metricName.replace(MEM_, "m_mem_"));
					Double val = (Double) f.get(this);
					m_submitter.submitMonitorValue(m_monitorName, val, "MEM", null);
				} catch (Throwable e) {
				}
			}
		} else if (metricName.startsWith(PCPU)) {
			if (metricName.equals(PCPU)) {
				// "PCPU" alone reports every CPU, labelled "CPU0", "CPU1" and so on; the other
				// PCPU names each report one host value.
				for (int i = 0; i < m_pcpu.size(); i++) {
					Double v = m_pcpu.get(i);
					m_submitter.submitMonitorValue(m_monitorName, v, "CPU" + i, null);
				}

			} else if (metricName.equals(PCPU_15M)) {
				m_submitter.submitMonitorValue(m_monitorName, m_avg15min, "CPU", null);
			} else if (metricName.equals(PCPU_1M)) {
				m_submitter.submitMonitorValue(m_monitorName, m_avg1min, "CPU", null);
			} else if (metricName.equals(PCPU_5M)) {
				m_submitter.submitMonitorValue(m_monitorName, m_avg5min, "CPU", null);
			} else if (metricName.equals(PCPU_TOTAL)) {
				m_submitter.submitMonitorValue(m_monitorName, m_PTotal, "CPU", null);
			}
		} else if (metricName.startsWith(COSMEM_)) {
			if (metricName.equals(COSMEM_FREE)) {
				m_submitter.submitMonitorValue(m_monitorName, m_cosmem_free, "COSMEM", null);
			} else if (metricName.equals(COSMEM_SWFREE)) {
				m_submitter.submitMonitorValue(m_monitorName, m_cosmem_swfree, "COSMEM", null);
			} else if (metricName.equals(COSMEM_SWREAD)) {
				m_submitter.submitMonitorValue(m_monitorName, m_cosmem_swread, "COSMEM", null);
			} else if (metricName.equals(COSMEM_SWTOTAL)) {
				m_submitter.submitMonitorValue(m_monitorName, m_cosmem_swtotal, "COSMEM", null);
			} else if (metricName.equals(COSMEM_SWWRITE)) {
				m_submitter.submitMonitorValue(m_monitorName, m_cosmem_swwrite, "COSMEM", null);
			}

		} else if (metricName.startsWith(CCPU_)) {
			if (metricName.equals(CCPU_IDLE)) {
				m_submitter.submitMonitorValue(m_monitorName, m_ccpu_idle, "CCPU", null);
			} else if (metricName.equals(CCPU_IOWAIT)) {
				m_submitter.submitMonitorValue(m_monitorName, m_ccpu_iowait, "CCPU", null);
			} else if (metricName.equals(CCPU_SWITCH)) {
				m_submitter.submitMonitorValue(m_monitorName, m_ccpu_switch, "CCPU", null);
			} else if (metricName.equals(CCPU_SYS)) {
				m_submitter.submitMonitorValue(m_monitorName, m_ccpu_sys, "CCPU", null);
			} else if (metricName.equals(CCPU_USR)) {
				m_submitter.submitMonitorValue(m_monitorName, m_ccpu_usr, "CCPU", null);
			}

		} else {
			// The prefix of the first token picks the instance map. The string is then split on
			// whitespace, so operators need spaces around them: "GCPU_USED / PCPU_NUM" becomes
			// [GCPU_USED, /, PCPU_NUM].
			HashMap instances = null;
			if (metricName.startsWith(GCPU_))
				instances = m_gcpu;
			else if (metricName.startsWith(GMEM_))
				instances = m_gmem;
			else if (metricName.startsWith(NET_))
				instances = m_net;
			else if (metricName.startsWith(PDISK_))
				instances = m_disk;
			else if (metricName.startsWith(VCPU_))
				instances = m_vcpu;
			if (instances != null) {
				for (Iterator it = instances.keySet().iterator(); it.hasNext();) {
					String objName = (String) it.next();
					HashMap values = (HashMap) instances.get(objName);
					String[] arr = metricName.split("\\s+");
					try {
						// For an instance with GCPU_USED 50 on a 4-CPU host, the expression gives
						// 0 + 50 = 50, then 50 / 4 = 12.5, submitted under the instance name.
						double value = calculateLine(values, arr);
						m_submitter.submitMonitorValue(m_monitorName, value, objName, null);
					} catch (Throwable e) {
					}
				}
			} else {
				// A -1 value with no instance label is submitted alongside the warning.
				m_submitter.submitMonitorValue(m_monitorName, -1, null, null);
				m_msgSubmitter.sendMessage(null, "ESXTOP", "VMWARE", m_monitorName, "Unsupported metric name: \"" + metricName + "\".", "warning", null);
			}
		}

	}

	/**
	 * Host-wide lookup used by calculateLine for global tokens; -1 means unknown, and
	 * calculateLine skips any token that yields -1. Unlike submitValue, MEM_KERNELSTATE here reads
	 * the stored field rather than the computed percentage.
	 */
	public double getGlobalValue(String metricName) {
		double res = -1;
		if (metricName.startsWith(MEM_)) {
			try {
				Field f = this.getClass().getDeclaredField(metricName.replace(MEM_, "m_mem_"));
				Double val = (Double) f.get(this);
				res = val.doubleValue();
			} catch (Throwable e) {
			}
		} else if (metricName.startsWith(PCPU)) {
			if (metricName.equals(PCPU)) {
				// For "PCPU" alone, each pass overwrites res, so the last CPU's value is returned;
				// PCPU_NUM gives the CPU count instead.
				for (int i = 0; i < m_pcpu.size(); i++) {
					Double v = m_pcpu.get(i);
					res = v.doubleValue();
				}

			} else if (metricName.equals(PCPU_15M)) {
				res = m_avg15min;
			} else if (metricName.equals(PCPU_1M)) {
				res = m_avg1min;
			} else if (metricName.equals(PCPU_5M)) {
				res = m_avg5min;
			} else if (metricName.equals(PCPU_TOTAL)) {
				res = m_PTotal;
			} else if (metricName.equals(PCPU_NUM)) {
				res = m_pcpu.size();
			}
		} else if (metricName.startsWith(COSMEM_)) {
			if (metricName.equals(COSMEM_FREE)) {
				res = m_cosmem_free;
			} else if (metricName.equals(COSMEM_SWFREE)) {
				res = m_cosmem_swfree;
			} else if (metricName.equals(COSMEM_SWREAD)) {
				res = m_cosmem_swread;
			} else if (metricName.equals(COSMEM_SWTOTAL)) {
				res = m_cosmem_swtotal;
			} else if (metricName.equals(COSMEM_SWWRITE)) {
				res = m_cosmem_swwrite;
			}

		} else if (metricName.startsWith(CCPU_)) {
			if (metricName.equals(CCPU_IDLE)) {
				res = m_ccpu_idle;
			} else if (metricName.equals(CCPU_IOWAIT)) {
				res = m_ccpu_iowait;
			} else if (metricName.equals(CCPU_SWITCH)) {
				res = m_ccpu_switch;
			} else if (metricName.equals(CCPU_SYS)) {
				res = m_ccpu_sys;
			} else if (metricName.equals(CCPU_USR)) {
				res = m_ccpu_usr;
			}

		}

		return res;
	}

	/**
	 * Evaluates tokens strictly left to right with no precedence, starting from 0 with PLUS, so
	 * the first value is simply added. For example "GCPU_USED - GCPU_IDLE * 2" with 60 and 20
	 * gives 60, then 40, then 80. Each token is tried as an instance counter, a global name, a
	 * number, then an operator; anything else throws SyntaxException. Two values in a row reuse
	 * the last operator.
	 */
	public double calculateLine(HashMap values, String[] calcs) {
		double temp = 0;
		int operand = 0;
		for (int j = 0; j < calcs.length; j++) {
			String c = calcs[j];
			if (values.containsKey(c)) {
				Double dd = (Double) values.get(c);
				// A counter present with a null value is skipped, and the pending operator carries
				// over to the next value.
				if (dd != null) {
					temp = oper(operand, temp, dd.doubleValue());
				}
			} else if (m_mapDirect.containsKey(c)) {
				double dd = this.getGlobalValue(c);
				// -1 from getGlobalValue is taken as unknown, and the token is skipped.
				if (dd != -1)
					temp = oper(operand, temp, dd);
			} else if (m_digitsPattern.matcher(c).matches()) {

				try {
					// Commas count as decimal separators, so "3,5" is 3.5; a token that matches
					// the pattern but fails to parse, such as "5abc", is ignored.
					Double dd = Double.parseDouble(c.trim().replace(',', '.'));
					temp = oper(operand, temp, dd);
				} catch (NumberFormatException e) {
				}

			} else if (m_operand.matcher(c).matches()) {
				String operandNew = c.trim();
				if (operandNew.equals("+"))
					operand = PLUS;
				else if (operandNew.equals("-"))
					operand = MINUS;
				else if (operandNew.equals("/"))
					operand = DIV;
				else if (operandNew.equals("*"))
					operand = MUL;
				else if (operandNew.equals("\\"))
					operand = DIV1;
			} else
				throw new SyntaxException("function has wrong syntax: ");

		}
		return temp;
	}

	/**
	 * Applies one operator to the running value d1 and the new value d2. Division by zero throws
	 * SyntaxException in both directions, and an unknown code returns 0.
	 */
	public double oper(int operand, double d1, double d2) {

		double res = 0;

		switch (operand) {
		case PLUS:
			res = d1 + d2;
			break;
		case MINUS:
			res = d1 - d2;
			break;
		case DIV:
			if (d2 == 0) {
				throw new SyntaxException("Division by 0.");
			}
			res = d1 / d2;
			break;
		case DIV1:
			// reversed division: the right operand is divided by the accumulated value
			if (d1 == 0) {
				throw new SyntaxException("Division by 0.");
			}
			// For example a running value of 4 and a new value of 20 give 20 / 4 = 5.
			res = d2 / d1;
			break;
		case MUL:
			res = d1 * d2;
			break;
		}

		return res;

	}
	
	/**
	 * Perf log receiver, read on the perf thread through the instance passed to submitPerf, so it
	 * must be set on whichever instance triggers a parse.
	 */
	IPerfLog m_perfSubmitter = null;;

	public void setPerfSubmitter(IPerfLog submitter) {
		m_perfSubmitter = submitter;
	}

	/**
	 * Test harness: points outputFile at vmstat.tmp in the working directory and parses it in test
	 * mode without running esxtop. It then submits a computed memory value, a reflected memory
	 * field, a per-instance name and an expression.
	 */
	public static void main(String[] args) {
		Esxtop et = new Esxtop();
		et.m_monitorName = "test";
		et.setMonitorSubmitter(new NullMonSubmitter());
		et.setMessageSubmitter(new NullMsgSubmitter());
		outputFile = new File("vmstat.tmp");
		parseEsxtop(et, true);
		et.submitValue(MEM_KERNELSTATE);
		et.submitValue(MEM_FREE);
		et.submitValue(NET_UP);
		et.submitValue("GCPU_USED / PCPU_NUM");
		
		
	}

	/**
	 * Console CPU group: S_CCPU is the object prefix after the host part, the P_ strings are
	 * counter suffixes, the CCPU_ names are the short names callers use, and the m_ccpu fields
	 * hold the parsed values. The later groups follow the same layout.
	 */
	public static String S_CCPU = "Console Physical Cpu";
	public static String P_CCPU_IOWAIT = "% I/O Wait Time";
	public static String P_CCPU_IDLE = "% Idle Time";
	public static String P_CCPU_SYS = "% System Time";
	public static String P_CCPU_USR = "% User Time";
	public static String P_CCPU_SWITCH = "Context Switches/sec";

	/**
	 * Prefix that routes a short name to the console CPU branch of submitValue and getGlobalValue.
	 */
	public static String CCPU_ = "CCPU_";
	public static String CCPU_IOWAIT = "CCPU_IOWAIT";
	public static String CCPU_IDLE = "CCPU_IDLE";
	public static String CCPU_SYS = "CCPU_SYS";
	public static String CCPU_USR = "CCPU_USR";
	public static String CCPU_SWITCH = "CCPU_SWITCH";

	/**
	 * Set by fillMetrics on each parse and left unchanged when the counter is absent.
	 */
	public static double m_ccpu_iowait = 0;
	public static double m_ccpu_idle = 0;
	public static double m_ccpu_sys = 0;
	public static double m_ccpu_usr = 0;
	public static double m_ccpu_switch = 0;

	static {
		// Registering a short name in m_mapDirect is what lets calculateLine accept it as a global
		// token.
		m_mapDirect.put(CCPU_IOWAIT, P_CCPU_IOWAIT);
		m_mapDirect.put(CCPU_IDLE, P_CCPU_IDLE);
		m_mapDirect.put(CCPU_SYS, P_CCPU_SYS);
		m_mapDirect.put(CCPU_USR, P_CCPU_USR);
		m_mapDirect.put(CCPU_SWITCH, P_CCPU_SWITCH);
		m_mapReverse.put(P_CCPU_IOWAIT, CCPU_IOWAIT);
		m_mapReverse.put(P_CCPU_IDLE, CCPU_IDLE);
		m_mapReverse.put(P_CCPU_SYS, CCPU_SYS);
		m_mapReverse.put(P_CCPU_USR, CCPU_USR);
		m_mapReverse.put(P_CCPU_SWITCH, CCPU_SWITCH);

	}

	/**
	 * P_COSMEM_FREE has the same text as P_MEM_FREE; fillMetrics tells them apart only by the S_
	 * prefix it checks first.
	 */
	public static String S_COSMEM = "Console Memory";
	public static String P_COSMEM_FREE = "Free MBytes";
	public static String P_COSMEM_SWFREE = "Swap Free MBytes";
	public static String P_COSMEM_SWREAD = "Swap MBytes Read/sec";
	public static String P_COSMEM_SWWRITE = "Swap MBytes Write/sec";
	public static String P_COSMEM_SWTOTAL = "Swap Total MBytes";

	/**
	 * Prefix for the console memory branch of submitValue and getGlobalValue.
	 */
	public static String COSMEM_ = "COSMEM_";
	public static String COSMEM_FREE = "COSMEM_FREE";
	public static String COSMEM_SWFREE = "COSMEM_SWFREE";
	public static String COSMEM_SWREAD = "COSMEM_SWREAD";
	public static String COSMEM_SWWRITE = "COSMEM_SWWRITE";
	public static String COSMEM_SWTOTAL = "COSMEM_SWTOTAL";

	public static double m_cosmem_free = 0;
	public static double m_cosmem_swfree = 0;
	public static double m_cosmem_swread = 0;
	public static double m_cosmem_swwrite = 0;
	public static double m_cosmem_swtotal = 0;

	static {
		m_mapDirect.put(COSMEM_FREE, P_COSMEM_FREE);
		m_mapDirect.put(COSMEM_SWFREE, P_COSMEM_SWFREE);
		m_mapDirect.put(COSMEM_SWREAD, P_COSMEM_SWREAD);
		m_mapDirect.put(COSMEM_SWWRITE, P_COSMEM_SWWRITE);
		m_mapDirect.put(COSMEM_SWTOTAL, P_COSMEM_SWTOTAL);
		m_mapReverse.put(P_COSMEM_FREE, COSMEM_FREE);
		m_mapReverse.put(P_COSMEM_SWFREE, COSMEM_SWFREE);
		m_mapReverse.put(P_COSMEM_SWREAD, COSMEM_SWREAD);
		m_mapReverse.put(P_COSMEM_SWWRITE, COSMEM_SWWRITE);
		m_mapReverse.put(P_COSMEM_SWTOTAL, COSMEM_SWTOTAL);

	}

	/**
	 * Tested before S_PCPU in fillMetrics, because it shares that prefix.
	 */
	public static String S_PCPUL = "Physical Cpu Load";

	public static String S_PCPU = "Physical Cpu";
	/**
	 * Full counter paths after the host part, matched as suffixes in the load branch.
	 */
	public static String P_PCPUL_1M = "Physical Cpu Load\\Cpu Load (1 Minute Avg)";
	public static String P_PCPUL_15M = "Physical Cpu Load\\Cpu Load (15 Minute Avg)";
	public static String P_PCPUL_5M = "Physical Cpu Load\\Cpu Load (5 Minute Avg)";
	public static String P_PCPU_TOTAL = "Physical Cpu(_Total)\\% Processor Time";
	/**
	 * Fixed prefix and suffix removed from a per-CPU counter to leave its CPU label.
	 */
	public static String P_PCPU_PRE = "Physical Cpu(";
	public static String P_PCPU_SUF = ")\\% Processor Time";

	/**
	 * Matched as exact names: "PCPU" alone means every CPU, and PCPU_NUM yields the CPU count in
	 * getGlobalValue.
	 */
	public static String PCPU = "PCPU";
	public static String PCPU_NUM = "PCPU_NUM";
	public static String PCPU_1M = "PCPU_1M";
	public static String PCPU_5M = "PCPU_5M";
	public static String PCPU_15M = "PCPU_15M";
	public static String PCPU_TOTAL = "PCPU_TOTAL";

	private static int m_numcpu = 0;
	public static double m_avg1min = 0;
	public static double m_avg5min = 0;
	public static double m_avg15min = 0;
	public static double m_PTotal = 0;

	/**
	 * One value per CPU, indexed by the CPU label; kept across parses and overwritten in place.
	 */
	public static List<Double> m_pcpu = new ArrayList<Double>();

	static {
		// PCPU_NUM is the one PCPU name registered here, so it is the one calculateLine accepts as
		// a global token.
		m_mapDirect.put(PCPU_NUM, PCPU_NUM);
	}

	/**
	 * Host memory group. submitValue computes MEM_KERNELSTATE as a percentage and resolves every
	 * other MEM_ name by reflection, so each short name needs a field named m_mem_ plus its
	 * suffix.
	 */
	public static String S_MEM = "Memory";
	public static String P_MEM_COS = "Console MBytes";
	public static String P_MEM_FREE = "Free MBytes";
	public static String P_MEM_KERNELMANAGED = "Kernel Managed MBytes";
	public static String P_MEM_KERNEL = "Kernel MBytes";
	public static String P_MEM_KERNELMINFREE = "Kernel MinFree MBytes";
	public static String P_MEM_KERNELRESERVED = "Kernel Reserved MBytes";
	public static String P_MEM_KERNELSTATE = "Kernel State";
	public static String P_MEM_KERNELUNRESERVED = "Kernel Unreserved MBytes";
	public static String P_MEM_MACHINE = "Machine MBytes";
	public static String P_MEM_CTLCURR = "Memctl Current MBytes";
	public static String P_MEM_CTLMAX = "Memctl Max MBytes";
	public static String P_MEM_CTLTARGET = "Memctl Target MBytes";
	public static String P_MEM_OVERCOMM1M = "Memory Overcommit (1 Minute Avg)";
	public static String P_MEM_OVERCOMM15M = "Memory Overcommit (15 Minute Avg)";
	public static String P_MEM_OVERCOMM5M = "Memory Overcommit (5 Minute Avg)";
	public static String P_MEM_NONKERNEL = "NonKernel MBytes";
	public static String P_MEM_PSHARECOMMON = "PShare Common MBytes";
	public static String P_MEM_PSHARESAVINGS = "PShare Savings MBytes";
	public static String P_MEM_PSHARESHARED = "PShare Shared MBytes";
	public static String P_MEM_SWREAD = "Swap MBytes Read/sec";
	public static String P_MEM_SWWRITE = "Swap MBytes Write/sec";
	public static String P_MEM_SWTARGET = "Swap Target MBytes";
	public static String P_MEM_SWUSED = "Swap Used MBytes";

	/**
	 * Replacing this prefix with "m_mem_" yields the field name, so MEM_SWUSED becomes
	 * m_mem_SWUSED.
	 */
	public static String MEM_ = "MEM_";

	public static String MEM_COS = "MEM_COS";
	public static String MEM_FREE = "MEM_FREE";
	public static String MEM_KERNELMANAGED = "MEM_KERNELMANAGED";
	public static String MEM_KERNEL = "MEM_KERNEL";
	public static String MEM_KERNELMINFREE = "MEM_KERNELMINFREE";
	public static String MEM_KERNELRESERVED = "MEM_KERNELRESERVED";
	public static String MEM_KERNELSTATE = "MEM_KERNELSTATE";
	public static String MEM_KERNELUNRESERVED = "MEM_KERNELUNRESERVED";
	public static String MEM_MACHINE = "MEM_MACHINE";
	public static String MEM_CTLCURR = "MEM_CTLCURR";
	public static String MEM_CTLMAX = "MEM_CTLMAX";
	public static String MEM_CTLTARGET = "MEM_CTLTARGET";
	public static String MEM_OVERCOMM1M = "MEM_OVERCOMM1M";
	public static String MEM_OVERCOMM15M = "MEM_OVERCOMM15M";
	public static String MEM_OVERCOMM5M = "MEM_OVERCOMM5M";
	public static String MEM_NONKERNEL = "MEM_NONKERNEL";
	public static String MEM_PSHARECOMMON = "MEM_PSHARECOMMON";
	public static String MEM_PSHARESAVINGS = "MEM_PSHARESAVINGS";
	public static String MEM_PSHARESHARED = "MEM_PSHARESHARED";
	public static String MEM_SWREAD = "MEM_SWREAD";
	public static String MEM_SWWRITE = "MEM_SWWRITE";
	public static String MEM_SWTARGET = "MEM_SWTARGET";
	public static String MEM_SWUSED = "MEM_SWUSED";

	/**
	 * These field names must stay in step with the MEM_ constants, since submitValue and
	 * getGlobalValue find them by reflection.
	 */
	public static double m_mem_COS = 0;
	public static double m_mem_FREE = 0;
	public static double m_mem_KERNELMANAGED = 0;
	public static double m_mem_KERNEL = 0;
	public static double m_mem_KERNELMINFREE = 0;
	public static double m_mem_KERNELRESERVED = 0;
	public static double m_mem_KERNELSTATE = 0;
	public static double m_mem_KERNELUNRESERVED = 0;
	public static double m_mem_MACHINE = 0;
	public static double m_mem_CTLCURR = 0;
	public static double m_mem_CTLMAX = 0;
	public static double m_mem_CTLTARGET = 0;
	public static double m_mem_OVERCOMM1M = 0;
	public static double m_mem_OVERCOMM15M = 0;
	public static double m_mem_OVERCOMM5M = 0;
	public static double m_mem_NONKERNEL = 0;
	public static double m_mem_PSHARECOMMON = 0;
	public static double m_mem_PSHARESAVINGS = 0;
	public static double m_mem_PSHARESHARED = 0;
	public static double m_mem_SWREAD = 0;
	public static double m_mem_SWWRITE = 0;
	public static double m_mem_SWTARGET = 0;
	public static double m_mem_SWUSED = 0;

	static {
		// Registers every MEM_ name as a global token for calculateLine.
		m_mapDirect.put(MEM_COS, P_MEM_COS);
		m_mapDirect.put(MEM_FREE, P_MEM_FREE);
		m_mapDirect.put(MEM_KERNELMANAGED, P_MEM_KERNELMANAGED);
		m_mapDirect.put(MEM_KERNEL, P_MEM_KERNEL);
		m_mapDirect.put(MEM_KERNELMINFREE, P_MEM_KERNELMINFREE);
		m_mapDirect.put(MEM_KERNELRESERVED, P_MEM_KERNELRESERVED);
		m_mapDirect.put(MEM_KERNELSTATE, P_MEM_KERNELSTATE);
		m_mapDirect.put(MEM_KERNELUNRESERVED, P_MEM_KERNELUNRESERVED);
		m_mapDirect.put(MEM_MACHINE, P_MEM_MACHINE);
		m_mapDirect.put(MEM_CTLCURR, P_MEM_CTLCURR);
		m_mapDirect.put(MEM_CTLMAX, P_MEM_CTLMAX);
		m_mapDirect.put(MEM_CTLTARGET, P_MEM_CTLTARGET);
		m_mapDirect.put(MEM_OVERCOMM1M, P_MEM_OVERCOMM1M);
		m_mapDirect.put(MEM_OVERCOMM15M, P_MEM_OVERCOMM15M);
		m_mapDirect.put(MEM_OVERCOMM5M, P_MEM_OVERCOMM5M);
		m_mapDirect.put(MEM_NONKERNEL, P_MEM_NONKERNEL);
		m_mapDirect.put(MEM_PSHARECOMMON, P_MEM_PSHARECOMMON);
		m_mapDirect.put(MEM_PSHARESAVINGS, P_MEM_PSHARESAVINGS);
		m_mapDirect.put(MEM_PSHARESHARED, P_MEM_PSHARESHARED);
		m_mapDirect.put(MEM_SWREAD, P_MEM_SWREAD);
		m_mapDirect.put(MEM_SWWRITE, P_MEM_SWWRITE);
		m_mapDirect.put(MEM_SWTARGET, P_MEM_SWTARGET);
		m_mapDirect.put(MEM_SWUSED, P_MEM_SWUSED);

		m_mapReverse.put(P_MEM_COS, MEM_COS);
		m_mapReverse.put(P_MEM_FREE, MEM_FREE);
		m_mapReverse.put(P_MEM_KERNELMANAGED, MEM_KERNELMANAGED);
		m_mapReverse.put(P_MEM_KERNEL, MEM_KERNEL);
		m_mapReverse.put(P_MEM_KERNELMINFREE, MEM_KERNELMINFREE);
		m_mapReverse.put(P_MEM_KERNELRESERVED, MEM_KERNELRESERVED);
		m_mapReverse.put(P_MEM_KERNELSTATE, MEM_KERNELSTATE);
		m_mapReverse.put(P_MEM_KERNELUNRESERVED, MEM_KERNELUNRESERVED);
		m_mapReverse.put(P_MEM_MACHINE, MEM_MACHINE);
		m_mapReverse.put(P_MEM_CTLCURR, MEM_CTLCURR);
		m_mapReverse.put(P_MEM_CTLMAX, MEM_CTLMAX);
		m_mapReverse.put(P_MEM_CTLTARGET, MEM_CTLTARGET);
		m_mapReverse.put(P_MEM_OVERCOMM1M, MEM_OVERCOMM1M);
		m_mapReverse.put(P_MEM_OVERCOMM15M, MEM_OVERCOMM15M);
		m_mapReverse.put(P_MEM_OVERCOMM5M, MEM_OVERCOMM5M);
		m_mapReverse.put(P_MEM_NONKERNEL, MEM_NONKERNEL);
		m_mapReverse.put(P_MEM_PSHARECOMMON, MEM_PSHARECOMMON);
		m_mapReverse.put(P_MEM_PSHARESAVINGS, MEM_PSHARESAVINGS);
		m_mapReverse.put(P_MEM_PSHARESHARED, MEM_PSHARESHARED);
		m_mapReverse.put(P_MEM_SWREAD, MEM_SWREAD);
		m_mapReverse.put(P_MEM_SWWRITE, MEM_SWWRITE);
		m_mapReverse.put(P_MEM_SWTARGET, MEM_SWTARGET);
		m_mapReverse.put(P_MEM_SWUSED, MEM_SWUSED);
	}

	public static String S_GCPU = "Group Cpu";
	/**
	 * Matches "Group Cpu(", digits, a colon, a name without whitespace, ")\" and the counter;
	 * group 1 is the instance and group 2 the counter.
	 */
	public static Pattern P_GCPU = Pattern.compile(S_GCPU + "\\(\\d+:(\\S+)\\)\\\\(.*)");
	public static String P_GCPU_NAME = "NAME";
	public static String P_GCPU_BUSYWAIT = "% Busy Wait";
	public static String P_GCPU_CORUN = "% CoRun";
	public static String P_GCPU_COSTOP = "% CoStop";
	public static String P_GCPU_EXTRA = "% Extra";
	public static String P_GCPU_IDLE = "% Idle";
	public static String P_GCPU_MAXLIM = "% Max Limited";
	public static String P_GCPU_OVERLAP = "% Overlap";
	public static String P_GCPU_READY = "% Ready";
	public static String P_GCPU_RUN = "% Run";
	public static String P_GCPU_SYS = "% System";
	public static String P_GCPU_TOTALWAIT = "% Total Wait";
	public static String P_GCPU_USED = "% Used";
	public static String P_GCPU_WAIT = "% Wait";
	public static String P_GCPU_ALLOCMAX = "Alloc Max";
	public static String P_GCPU_ALLOCMINLIM = "Alloc Min Limited";
	public static String P_GCPU_ALLOCMIN = "Alloc Min";
	public static String P_GCPU_ALLOCSHARES = "Alloc Shares";
	public static String P_GCPU_CELLMIG = "Cell Migrations/sec";
	public static String P_GCPU_MIG = "Migrates/sec";
	public static String P_GCPU_CPUMIG = "Processor Migrations/sec";
	public static String P_GCPU_QEXP = "Quantum Expires/sec";
	public static String P_GCPU_SWITCH = "Switches/sec";
	public static String P_GCPU_WAKEUPMI = "Wakeup Migrate Idle/sec";
	public static String P_GCPU_WAKEUPS = "Wakeups/sec";

	/**
	 * Prefix by which submitValue picks m_gcpu for an expression; only the whole string's prefix
	 * is checked.
	 */
	public static String GCPU_ = "GCPU_";
	public static String GCPU_NAME = "NAME";
	public static String GCPU_BUSYWAIT = "GCPU_BUSYWAIT";
	public static String GCPU_CORUN = "GCPU_CORUN";
	public static String GCPU_COSTOP = "GCPU_COSTOP";
	public static String GCPU_EXTRA = "GCPU_EXTRA";
	public static String GCPU_IDLE = "GCPU_IDLE";
	public static String GCPU_MAXLIM = "GCPU_MAXLIM";
	public static String GCPU_OVERLAP = "GCPU_OVERLAP";
	public static String GCPU_READY = "GCPU_READY";
	public static String GCPU_RUN = "GCPU_RUN";
	public static String GCPU_SYS = "GCPU_SYS";
	public static String GCPU_TOTALWAIT = "GCPU_TOTALWAIT";
	public static String GCPU_USED = "GCPU_USED";
	public static String GCPU_WAIT = "GCPU_WAIT";
	public static String GCPU_ALLOCMAX = "GCPU_ALLOCMAX";
	public static String GCPU_ALLOCMINLIM = "GCPU_ALLOCMINLIM";
	public static String GCPU_ALLOCMIN = "GCPU_ALLOCMIN";
	public static String GCPU_ALLOCSHARES = "GCPU_ALLOCSHARES";
	public static String GCPU_CELLMIG = "GCPU_CELLMIG";
	public static String GCPU_MIG = "GCPU_MIG";
	public static String GCPU_CPUMIG = "GCPU_CPUMIG";
	public static String GCPU_QEXP = "GCPU_QEXP";
	public static String GCPU_SWITCH = "GCPU_SWITCH";
	public static String GCPU_WAKEUPMI = "GCPU_WAKEUPMI";
	public static String GCPU_WAKEUPS = "GCPU_WAKEUPS";

	/**
	 * Instance name to a map of short counter name to value; cleared at the start of each esxtop
	 * run and refilled by processInstanceBased.
	 */
	public static HashMap<String, HashMap> m_gcpu = new HashMap<String, HashMap>();
	public static HashMap<String, String> m_mapDirectGCPU = new HashMap<String, String>();
	/**
	 * Counter name to short name; processInstanceBased uses it to key each instance's values.
	 */
	public static HashMap<String, String> m_mapReverseGCPU = new HashMap<String, String>();

	static {
		m_mapDirectGCPU.put(GCPU_BUSYWAIT, P_GCPU_BUSYWAIT);
		m_mapDirectGCPU.put(GCPU_CORUN, P_GCPU_CORUN);
		m_mapDirectGCPU.put(GCPU_COSTOP, P_GCPU_COSTOP);
		m_mapDirectGCPU.put(GCPU_EXTRA, P_GCPU_EXTRA);
		m_mapDirectGCPU.put(GCPU_IDLE, P_GCPU_IDLE);
		m_mapDirectGCPU.put(GCPU_MAXLIM, P_GCPU_MAXLIM);
		m_mapDirectGCPU.put(GCPU_OVERLAP, P_GCPU_OVERLAP);
		m_mapDirectGCPU.put(GCPU_READY, P_GCPU_READY);
		m_mapDirectGCPU.put(GCPU_RUN, P_GCPU_RUN);
		m_mapDirectGCPU.put(GCPU_SYS, P_GCPU_SYS);
		m_mapDirectGCPU.put(GCPU_TOTALWAIT, P_GCPU_TOTALWAIT);
		m_mapDirectGCPU.put(GCPU_USED, P_GCPU_USED);
		m_mapDirectGCPU.put(GCPU_WAIT, P_GCPU_WAIT);
		m_mapDirectGCPU.put(GCPU_ALLOCMAX, P_GCPU_ALLOCMAX);
		m_mapDirectGCPU.put(GCPU_ALLOCMINLIM, P_GCPU_ALLOCMINLIM);
		m_mapDirectGCPU.put(GCPU_ALLOCMIN, P_GCPU_ALLOCMIN);
		m_mapDirectGCPU.put(GCPU_ALLOCSHARES, P_GCPU_ALLOCSHARES);
		m_mapDirectGCPU.put(GCPU_CELLMIG, P_GCPU_CELLMIG);
		m_mapDirectGCPU.put(GCPU_MIG, P_GCPU_MIG);
		m_mapDirectGCPU.put(GCPU_CPUMIG, P_GCPU_CPUMIG);
		m_mapDirectGCPU.put(GCPU_QEXP, P_GCPU_QEXP);
		m_mapDirectGCPU.put(GCPU_SWITCH, P_GCPU_SWITCH);
		m_mapDirectGCPU.put(GCPU_WAKEUPMI, P_GCPU_WAKEUPMI);
		m_mapDirectGCPU.put(GCPU_WAKEUPS, P_GCPU_WAKEUPS);
		// GCPU and VCPU share counter texts such as "% Used" but have separate reverse maps, so
		// the matching pattern decides whether a counter gets a GCPU_ or a VCPU_ name.
		m_mapReverseGCPU.put(P_GCPU_BUSYWAIT, GCPU_BUSYWAIT);
		m_mapReverseGCPU.put(P_GCPU_CORUN, GCPU_CORUN);
		m_mapReverseGCPU.put(P_GCPU_COSTOP, GCPU_COSTOP);
		m_mapReverseGCPU.put(P_GCPU_EXTRA, GCPU_EXTRA);
		m_mapReverseGCPU.put(P_GCPU_IDLE, GCPU_IDLE);
		m_mapReverseGCPU.put(P_GCPU_MAXLIM, GCPU_MAXLIM);
		m_mapReverseGCPU.put(P_GCPU_OVERLAP, GCPU_OVERLAP);
		m_mapReverseGCPU.put(P_GCPU_READY, GCPU_READY);
		m_mapReverseGCPU.put(P_GCPU_RUN, GCPU_RUN);
		m_mapReverseGCPU.put(P_GCPU_SYS, GCPU_SYS);
		m_mapReverseGCPU.put(P_GCPU_TOTALWAIT, GCPU_TOTALWAIT);
		m_mapReverseGCPU.put(P_GCPU_USED, GCPU_USED);
		m_mapReverseGCPU.put(P_GCPU_WAIT, GCPU_WAIT);
		m_mapReverseGCPU.put(P_GCPU_ALLOCMAX, GCPU_ALLOCMAX);
		m_mapReverseGCPU.put(P_GCPU_ALLOCMINLIM, GCPU_ALLOCMINLIM);
		m_mapReverseGCPU.put(P_GCPU_ALLOCMIN, GCPU_ALLOCMIN);
		m_mapReverseGCPU.put(P_GCPU_ALLOCSHARES, GCPU_ALLOCSHARES);
		m_mapReverseGCPU.put(P_GCPU_CELLMIG, GCPU_CELLMIG);
		m_mapReverseGCPU.put(P_GCPU_MIG, GCPU_MIG);
		m_mapReverseGCPU.put(P_GCPU_CPUMIG, GCPU_CPUMIG);
		m_mapReverseGCPU.put(P_GCPU_QEXP, GCPU_QEXP);
		m_mapReverseGCPU.put(P_GCPU_SWITCH, GCPU_SWITCH);
		m_mapReverseGCPU.put(P_GCPU_WAKEUPMI, GCPU_WAKEUPMI);
		m_mapReverseGCPU.put(P_GCPU_WAKEUPS, GCPU_WAKEUPS);
	}

	public static String S_GMEM = "Group Memory";
	/**
	 * Same layout as P_GCPU: group 1 is the instance and group 2 the counter.
	 */
	public static Pattern P_GMEM = Pattern.compile(S_GMEM + "\\(\\d+:(\\S+)\\)\\\\(.*)");
	public static String P_GMEM_NAME = "NAME";
	public static String P_GMEM_ACTEST = "% Active Estimate";
	public static String P_GMEM_ACTFEST = "% Active Fast Estimate";
	public static String P_GMEM_ACTNEST = "% Active Next Estimate";
	public static String P_GMEM_ACTSEST = "% Active Slow Estimate";
	public static String P_GMEM_ALLOCMAX = "Alloc Max";
	public static String P_GMEM_ALLOCMINLIM = "Alloc Min Limited";
	public static String P_GMEM_ALLOCMIN = "Alloc Min";
	public static String P_GMEM_ALLOCSHARES = "Alloc Shares";
	public static String P_GMEM_CPREAD = "Checkpoint Read MBytes";
	public static String P_GMEM_CPTARGET = "Checkpoint Target MBytes";
	public static String P_GMEM_CLR = "Client Responsive?";
	public static String P_GMEM_COMMCHARGED = "Commit Charged MBytes";
	public static String P_GMEM_COMMPPS = "Commit Pages Per Share";
	public static String P_GMEM_COMMTARGET = "Commit Target MBytes";
	public static String P_GMEM_COWH = "Copy On Write Hint MBytes";
	public static String P_GMEM_MEMBERS = "Members";
	public static String P_GMEM_MEMCTLMAX = "Memctl Max MBytes";
	public static String P_GMEM_MEMCTL = "Memctl MBytes";
	public static String P_GMEM_MEMCTLTARGET = "Memctl Target MBytes";
	public static String P_GMEM_MEMCTLB = "Memctl?";
	public static String P_GMEM_MEMSIZE = "Memory Size MBytes";
	public static String P_GMEM_MINCOMMTARGET = "Min Commit Target MBytes";
	public static String P_GMEM_NUMAP = "Numa % Local";
	public static String P_GMEM_NUMAHOME = "Numa Home Node";
	public static String P_GMEM_NUMAMEM = "Numa Local Memory MBytes";
	public static String P_GMEM_NUMAREBALANCE = "Numa Rebalance Count Delta";
	public static String P_GMEM_NUMAREMOTEMEM = "Numa Remote Memory MBytes";
	public static String P_GMEM_OVERHEADMAX = "Overhead Max MBytes";
	public static String P_GMEM_OVERHEAD = "Overhead MBytes";
	public static String P_GMEM_OVERHEADUW = "Overhead UW MBytes";
	public static String P_GMEM_SHARED = "Shared MBytes";
	public static String P_GMEM_SHAREDSAVED = "Shared Saved MBytes";
	public static String P_GMEM_SWREAD = "Swap Read MBytes/sec";
	public static String P_GMEM_SWTARGET = "Swap Target MBytes";
	public static String P_GMEM_SWWRITE = "Swap Written MBytes/sec";
	public static String P_GMEM_SWAPPED = "Swapped MBytes";
	public static String P_GMEM_TARGETSIZE = "Target Size MBytes";
	public static String P_GMEM_TOUCHED = "Touched MBytes";
	public static String P_GMEM_ZERO = "Zero MBytes";

	/**
	 * Prefix by which submitValue picks m_gmem for an expression.
	 */
	public static String GMEM_ = "GMEM_";
	public static String GMEM_NAME = "NAME";
	public static String GMEM_ACTEST = "GMEM_ACTEST";
	public static String GMEM_ACTFEST = "GMEM_ACTFEST";
	public static String GMEM_ACTNEST = "GMEM_ACTNEST";
	public static String GMEM_ACTSEST = "GMEM_ACTSEST";
	public static String GMEM_ALLOCMAX = "GMEM_ALLOCMAX";
	public static String GMEM_ALLOCMINLIM = "GMEM_ALLOCMINLIM";
	public static String GMEM_ALLOCMIN = "GMEM_ALLOCMIN";
	public static String GMEM_ALLOCSHARES = "GMEM_ALLOCSHARES";
	public static String GMEM_CPREAD = "GMEM_CPREAD";
	public static String GMEM_CPTARGET = "GMEM_CPTARGET";
	public static String GMEM_CLR = "GMEM_CLR";
	public static String GMEM_COMMCHARGED = "GMEM_COMMCHARGED";
	public static String GMEM_COMMPPS = "GMEM_COMMPPS";
	public static String GMEM_COMMTARGET = "GMEM_COMMTARGET";
	public static String GMEM_COWH = "GMEM_COWH";
	public static String GMEM_MEMBERS = "GMEM_MEMBERS";
	public static String GMEM_MEMCTLMAX = "GMEM_MEMCTLMAX";
	public static String GMEM_MEMCTL = "GMEM_MEMCTL";
	public static String GMEM_MEMCTLTARGET = "GMEM_MEMCTLTARGET";
	public static String GMEM_MEMCTLB = "GMEM_MEMCTLB";
	public static String GMEM_MEMSIZE = "GMEM_MEMSIZE";
	public static String GMEM_MINCOMMTARGET = "GMEM_MINCOMMTARGET";
	public static String GMEM_NUMAP = "GMEM_NUMAP";
	public static String GMEM_NUMAHOME = "GMEM_NUMAHOME";
	public static String GMEM_NUMAMEM = "GMEM_NUMAMEM";
	public static String GMEM_NUMAREBALANCE = "GMEM_NUMAREBALANCE";
	public static String GMEM_NUMAREMOTEMEM = "GMEM_NUMAREMOTEMEM";
	public static String GMEM_OVERHEADMAX = "GMEM_OVERHEADMAX";
	public static String GMEM_OVERHEAD = "GMEM_OVERHEAD";
	public static String GMEM_OVERHEADUW = "GMEM_OVERHEADUW";
	public static String GMEM_SHARED = "GMEM_SHARED";
	public static String GMEM_SHAREDSAVED = "GMEM_SHAREDSAVED";
	public static String GMEM_SWREAD = "GMEM_SWREAD";
	public static String GMEM_SWTARGET = "GMEM_SWTARGET";
	public static String GMEM_SWWRITE = "GMEM_SWWRITE";
	public static String GMEM_SWAPPED = "GMEM_SWAPPED";
	public static String GMEM_TARGETSIZE = "GMEM_TARGETSIZE";
	public static String GMEM_TOUCHED = "GMEM_TOUCHED";
	public static String GMEM_ZERO = "GMEM_ZERO";

	/**
	 * Filled from Group Memory counters in the same way as m_gcpu.
	 */
	public static HashMap<String, HashMap> m_gmem = new HashMap<String, HashMap>();
	public static HashMap<String, String> m_mapDirectGMEM = new HashMap<String, String>();
	public static HashMap<String, String> m_mapReverseGMEM = new HashMap<String, String>();

	static {
		m_mapDirectGMEM.put(GMEM_ACTEST, P_GMEM_ACTEST);
		m_mapDirectGMEM.put(GMEM_ACTFEST, P_GMEM_ACTFEST);
		m_mapDirectGMEM.put(GMEM_ACTNEST, P_GMEM_ACTNEST);
		m_mapDirectGMEM.put(GMEM_ACTSEST, P_GMEM_ACTSEST);
		m_mapDirectGMEM.put(GMEM_ALLOCMAX, P_GMEM_ALLOCMAX);
		m_mapDirectGMEM.put(GMEM_ALLOCMINLIM, P_GMEM_ALLOCMINLIM);
		m_mapDirectGMEM.put(GMEM_ALLOCMIN, P_GMEM_ALLOCMIN);
		m_mapDirectGMEM.put(GMEM_ALLOCSHARES, P_GMEM_ALLOCSHARES);
		m_mapDirectGMEM.put(GMEM_CPREAD, P_GMEM_CPREAD);
		m_mapDirectGMEM.put(GMEM_CPTARGET, P_GMEM_CPTARGET);
		m_mapDirectGMEM.put(GMEM_CLR, P_GMEM_CLR);
		m_mapDirectGMEM.put(GMEM_COMMCHARGED, P_GMEM_COMMCHARGED);
		m_mapDirectGMEM.put(GMEM_COMMPPS, P_GMEM_COMMPPS);
		m_mapDirectGMEM.put(GMEM_COMMTARGET, P_GMEM_COMMTARGET);
		m_mapDirectGMEM.put(GMEM_COWH, P_GMEM_COWH);
		m_mapDirectGMEM.put(GMEM_MEMBERS, P_GMEM_MEMBERS);
		m_mapDirectGMEM.put(GMEM_MEMCTLMAX, P_GMEM_MEMCTLMAX);
		m_mapDirectGMEM.put(GMEM_MEMCTL, P_GMEM_MEMCTL);
		m_mapDirectGMEM.put(GMEM_MEMCTLTARGET, P_GMEM_MEMCTLTARGET);
		m_mapDirectGMEM.put(GMEM_MEMCTLB, P_GMEM_MEMCTLB);
		m_mapDirectGMEM.put(GMEM_MEMSIZE, P_GMEM_MEMSIZE);
		m_mapDirectGMEM.put(GMEM_MINCOMMTARGET, P_GMEM_MINCOMMTARGET);
		m_mapDirectGMEM.put(GMEM_NUMAP, P_GMEM_NUMAP);
		m_mapDirectGMEM.put(GMEM_NUMAHOME, P_GMEM_NUMAHOME);
		m_mapDirectGMEM.put(GMEM_NUMAMEM, P_GMEM_NUMAMEM);
		m_mapDirectGMEM.put(GMEM_NUMAREBALANCE, P_GMEM_NUMAREBALANCE);
		m_mapDirectGMEM.put(GMEM_NUMAREMOTEMEM, P_GMEM_NUMAREMOTEMEM);
		m_mapDirectGMEM.put(GMEM_OVERHEADMAX, P_GMEM_OVERHEADMAX);
		m_mapDirectGMEM.put(GMEM_OVERHEAD, P_GMEM_OVERHEAD);
		m_mapDirectGMEM.put(GMEM_OVERHEADUW, P_GMEM_OVERHEADUW);
		m_mapDirectGMEM.put(GMEM_SHARED, P_GMEM_SHARED);
		m_mapDirectGMEM.put(GMEM_SHAREDSAVED, P_GMEM_SHAREDSAVED);
		m_mapDirectGMEM.put(GMEM_SWREAD, P_GMEM_SWREAD);
		m_mapDirectGMEM.put(GMEM_SWTARGET, P_GMEM_SWTARGET);
		m_mapDirectGMEM.put(GMEM_SWWRITE, P_GMEM_SWWRITE);
		m_mapDirectGMEM.put(GMEM_SWAPPED, P_GMEM_SWAPPED);
		m_mapDirectGMEM.put(GMEM_TARGETSIZE, P_GMEM_TARGETSIZE);
		m_mapDirectGMEM.put(GMEM_TOUCHED, P_GMEM_TOUCHED);
		m_mapDirectGMEM.put(GMEM_ZERO, P_GMEM_ZERO);
		m_mapReverseGMEM.put(P_GMEM_ACTEST, GMEM_ACTEST);
		m_mapReverseGMEM.put(P_GMEM_ACTFEST, GMEM_ACTFEST);
		m_mapReverseGMEM.put(P_GMEM_ACTNEST, GMEM_ACTNEST);
		m_mapReverseGMEM.put(P_GMEM_ACTSEST, GMEM_ACTSEST);
		m_mapReverseGMEM.put(P_GMEM_ALLOCMAX, GMEM_ALLOCMAX);
		m_mapReverseGMEM.put(P_GMEM_ALLOCMINLIM, GMEM_ALLOCMINLIM);
		m_mapReverseGMEM.put(P_GMEM_ALLOCMIN, GMEM_ALLOCMIN);
		m_mapReverseGMEM.put(P_GMEM_ALLOCSHARES, GMEM_ALLOCSHARES);
		m_mapReverseGMEM.put(P_GMEM_CPREAD, GMEM_CPREAD);
		m_mapReverseGMEM.put(P_GMEM_CPTARGET, GMEM_CPTARGET);
		m_mapReverseGMEM.put(P_GMEM_CLR, GMEM_CLR);
		m_mapReverseGMEM.put(P_GMEM_COMMCHARGED, GMEM_COMMCHARGED);
		m_mapReverseGMEM.put(P_GMEM_COMMPPS, GMEM_COMMPPS);
		m_mapReverseGMEM.put(P_GMEM_COMMTARGET, GMEM_COMMTARGET);
		m_mapReverseGMEM.put(P_GMEM_COWH, GMEM_COWH);
		m_mapReverseGMEM.put(P_GMEM_MEMBERS, GMEM_MEMBERS);
		m_mapReverseGMEM.put(P_GMEM_MEMCTLMAX, GMEM_MEMCTLMAX);
		m_mapReverseGMEM.put(P_GMEM_MEMCTL, GMEM_MEMCTL);
		m_mapReverseGMEM.put(P_GMEM_MEMCTLTARGET, GMEM_MEMCTLTARGET);
		m_mapReverseGMEM.put(P_GMEM_MEMCTLB, GMEM_MEMCTLB);
		m_mapReverseGMEM.put(P_GMEM_MEMSIZE, GMEM_MEMSIZE);
		m_mapReverseGMEM.put(P_GMEM_MINCOMMTARGET, GMEM_MINCOMMTARGET);
		m_mapReverseGMEM.put(P_GMEM_NUMAP, GMEM_NUMAP);
		m_mapReverseGMEM.put(P_GMEM_NUMAHOME, GMEM_NUMAHOME);
		m_mapReverseGMEM.put(P_GMEM_NUMAMEM, GMEM_NUMAMEM);
		m_mapReverseGMEM.put(P_GMEM_NUMAREBALANCE, GMEM_NUMAREBALANCE);
		m_mapReverseGMEM.put(P_GMEM_NUMAREMOTEMEM, GMEM_NUMAREMOTEMEM);
		m_mapReverseGMEM.put(P_GMEM_OVERHEADMAX, GMEM_OVERHEADMAX);
		m_mapReverseGMEM.put(P_GMEM_OVERHEAD, GMEM_OVERHEAD);
		m_mapReverseGMEM.put(P_GMEM_OVERHEADUW, GMEM_OVERHEADUW);
		m_mapReverseGMEM.put(P_GMEM_SHARED, GMEM_SHARED);
		m_mapReverseGMEM.put(P_GMEM_SHAREDSAVED, GMEM_SHAREDSAVED);
		m_mapReverseGMEM.put(P_GMEM_SWREAD, GMEM_SWREAD);
		m_mapReverseGMEM.put(P_GMEM_SWTARGET, GMEM_SWTARGET);
		m_mapReverseGMEM.put(P_GMEM_SWWRITE, GMEM_SWWRITE);
		m_mapReverseGMEM.put(P_GMEM_SWAPPED, GMEM_SWAPPED);
		m_mapReverseGMEM.put(P_GMEM_TARGETSIZE, GMEM_TARGETSIZE);
		m_mapReverseGMEM.put(P_GMEM_TOUCHED, GMEM_TOUCHED);
		m_mapReverseGMEM.put(P_GMEM_ZERO, GMEM_ZERO);
	}

	public static String S_NET = "Network Port";
	/**
	 * Two instance groups, the vSwitch number and the text after the last colon, followed by the
	 * counter; hence group index 3 in fillMetrics.
	 */
	public static Pattern P_NET = Pattern.compile(S_NET + "\\((vSwitch\\d+):.*:(.*)\\)\\\\(.*)");
	public static String P_NET_NAME = "NAME";
	public static String P_NET_POUTDROP = "% Outbound Packets Dropped";
	public static String P_NET_PINDROP = "% Received Packets Dropped";
	public static String P_NET_ACTPOST = "Actions Posted/sec";
	public static String P_NET_FULLDUPLEX = "Full Duplex?";
	public static String P_NET_SPEED = "Link Speed (Mb/s)";
	public static String P_NET_UP = "Link Up?";
	public static String P_NET_RECV = "MBits Received/sec";
	public static String P_NET_TRAN = "MBits Transmitted/sec";
	public static String P_NET_PACKETRECV = "Packets Received/sec";
	public static String P_NET_PACKETTRAN = "Packets Transmitted/sec";

	/**
	 * Prefix by which submitValue picks m_net for an expression.
	 */
	public static String NET_ = "NET_";
	public static String NET_NAME = "NAME";
	public static String NET_POUTDROP = "NET_POUTDROP";
	public static String NET_PINDROP = "NET_PINDROP";
	public static String NET_ACTPOST = "NET_ACTPOST";
	public static String NET_FULLDUPLEX = "NET_FULLDUPLEX";
	public static String NET_SPEED = "NET_SPEED";
	public static String NET_UP = "NET_UP";
	public static String NET_RECV = "NET_RECV";
	public static String NET_TRAN = "NET_TRAN";
	public static String NET_PACKETRECV = "NET_PACKETRECV";
	public static String NET_PACKETTRAN = "NET_PACKETTRAN";

	/**
	 * Keyed by names such as "vSwitch0_vmnic0", joined by processInstanceBased.
	 */
	public static HashMap<String, HashMap> m_net = new HashMap<String, HashMap>();
	public static HashMap<String, String> m_mapDirectNET = new HashMap<String, String>();
	public static HashMap<String, String> m_mapReverseNET = new HashMap<String, String>();

	static {
		m_mapDirectNET.put(NET_POUTDROP, P_NET_POUTDROP);
		m_mapDirectNET.put(NET_PINDROP, P_NET_PINDROP);
		m_mapDirectNET.put(NET_ACTPOST, P_NET_ACTPOST);
		m_mapDirectNET.put(NET_FULLDUPLEX, P_NET_FULLDUPLEX);
		m_mapDirectNET.put(NET_SPEED, P_NET_SPEED);
		m_mapDirectNET.put(NET_UP, P_NET_UP);
		m_mapDirectNET.put(NET_RECV, P_NET_RECV);
		m_mapDirectNET.put(NET_TRAN, P_NET_TRAN);
		m_mapDirectNET.put(NET_PACKETRECV, P_NET_PACKETRECV);
		m_mapDirectNET.put(NET_PACKETTRAN, P_NET_PACKETTRAN);

		m_mapReverseNET.put(P_NET_POUTDROP, NET_POUTDROP);
		m_mapReverseNET.put(P_NET_PINDROP, NET_PINDROP);
		m_mapReverseNET.put(P_NET_ACTPOST, NET_ACTPOST);
		m_mapReverseNET.put(P_NET_FULLDUPLEX, NET_FULLDUPLEX);
		m_mapReverseNET.put(P_NET_SPEED, NET_SPEED);
		m_mapReverseNET.put(P_NET_UP, NET_UP);
		m_mapReverseNET.put(P_NET_RECV, NET_RECV);
		m_mapReverseNET.put(P_NET_TRAN, NET_TRAN);
		m_mapReverseNET.put(P_NET_PACKETRECV, NET_PACKETRECV);
		m_mapReverseNET.put(P_NET_PACKETTRAN, NET_PACKETTRAN);

	}

	public static String S_NUNO = "Numa Node";

	public static String S_PDISK = "Physical Disk";
	/**
	 * The greedy group runs up to the last ")\", so a disk name that contains parentheses stays
	 * whole.
	 */
	public static Pattern P_DISK = Pattern.compile(S_PDISK + "\\((.+)\\)\\\\(.*)");
	public static String P_PDISK_NAME = "NAME";
	public static String P_PDISK_USED = "% Used";
	public static String P_PDISK_ABORTS = "Aborts/sec";
	public static String P_PDISK_ACTIVECMD = "Active Commands";
	public static String P_PDISK_ADPTQDEPTH = "Adapter Q Depth";
	public static String P_PDISK_AVGDRVMS = "Average Driver MilliSec/Command";
	public static String P_PDISK_AVGGUESTMS = "Average Guest MilliSec/Command";
	public static String P_PDISK_AVGKERNMS = "Average Kernel MilliSec/Command";
	public static String P_PDISK_CHANNELS = "Channels";
	public static String P_PDISK_CMDS = "Commands/sec";
	public static String P_PDISK_LOAD = "Load";
	public static String P_PDISK_LUNQDEPTH = "Lun Q Depth";
	public static String P_PDISK_LUNS = "Luns";
	public static String P_PDISK_MBREADS = "MBytes Read/sec";
	public static String P_PDISK_MBWRITES = "MBytes Written/sec";
	public static String P_PDISK_COMS = "PAE Commands/sec";
	public static String P_PDISK_COPYS = "PAE Copies/sec";
	public static String P_PDISK_QCMD = "Queued Commands";
	public static String P_PDISK_READS = "Reads/sec";
	public static String P_PDISK_RESETS = "Resets/sec";
	public static String P_PDISK_SHARES = "Shares";
	public static String P_PDISK_SPLITS = "Split Commands/sec";
	public static String P_PDISK_SPLITCOPIES = "Split Copies/sec";
	public static String P_PDISK_TARGETS = "Targets";
	public static String P_PDISK_WORDQDEPTH = "World Q Depth";
	public static String P_PDISK_WORDS = "Worlds";
	public static String P_PDISK_WRITES = "Writes/sec";

	/**
	 * Prefix by which submitValue picks m_disk for an expression.
	 */
	public static String PDISK_ = "PDISK_";
	public static String PDISK_NAME = "NAME";
	public static String PDISK_USED = "PDISK_USED";
	public static String PDISK_ABORTS = "PDISK_ABORTS";
	public static String PDISK_ACTIVECMD = "PDISK_ACTIVECMD";
	public static String PDISK_ADPTQDEPTH = "PDISK_ADPTQDEPTH";
	public static String PDISK_AVGDRVMS = "PDISK_AVGDRVMS";
	public static String PDISK_AVGGUESTMS = "PDISK_AVGGUESTMS";
	public static String PDISK_AVGKERNMS = "PDISK_AVGKERNMS";
	public static String PDISK_CHANNELS = "PDISK_CHANNELS";
	public static String PDISK_CMDS = "PDISK_CMDS";
	public static String PDISK_LOAD = "PDISK_LOAD";
	public static String PDISK_LUNQDEPTH = "PDISK_LUNQDEPTH";
	public static String PDISK_LUNS = "PDISK_LUNS";
	public static String PDISK_MBREADS = "PDISK_MBREADS";
	public static String PDISK_MBWRITES = "PDISK_MBWRITES";
	public static String PDISK_COMS = "PDISK_COMS";
	public static String PDISK_COPYS = "PDISK_COPYS";
	public static String PDISK_QCMD = "PDISK_QCMD";
	public static String PDISK_READS = "PDISK_READS";
	public static String PDISK_RESETS = "PDISK_RESETS";
	public static String PDISK_SHARES = "PDISK_SHARES";
	public static String PDISK_SPLITS = "PDISK_SPLITS";
	public static String PDISK_SPLITCOPIES = "PDISK_SPLITCOPIES";
	public static String PDISK_TARGETS = "PDISK_TARGETS";
	public static String PDISK_WORDQDEPTH = "PDISK_WORDQDEPTH";
	public static String PDISK_WORDS = "PDISK_WORDS";
	public static String PDISK_WRITES = "PDISK_WRITES";

	/**
	 * Keyed by the disk name inside the parentheses.
	 */
	public static HashMap<String, HashMap> m_disk = new HashMap<String, HashMap>();
	public static HashMap<String, String> m_mapDirectPDISK = new HashMap<String, String>();
	public static HashMap<String, String> m_mapReversePDISK = new HashMap<String, String>();

	static {
		m_mapDirectPDISK.put(PDISK_USED, P_PDISK_USED);
		m_mapDirectPDISK.put(PDISK_ABORTS, P_PDISK_ABORTS);
		m_mapDirectPDISK.put(PDISK_ACTIVECMD, P_PDISK_ACTIVECMD);
		m_mapDirectPDISK.put(PDISK_ADPTQDEPTH, P_PDISK_ADPTQDEPTH);
		m_mapDirectPDISK.put(PDISK_AVGDRVMS, P_PDISK_AVGDRVMS);
		m_mapDirectPDISK.put(PDISK_AVGGUESTMS, P_PDISK_AVGGUESTMS);
		m_mapDirectPDISK.put(PDISK_AVGKERNMS, P_PDISK_AVGKERNMS);
		m_mapDirectPDISK.put(PDISK_CHANNELS, P_PDISK_CHANNELS);
		m_mapDirectPDISK.put(PDISK_CMDS, P_PDISK_CMDS);
		m_mapDirectPDISK.put(PDISK_LOAD, P_PDISK_LOAD);
		m_mapDirectPDISK.put(PDISK_LUNQDEPTH, P_PDISK_LUNQDEPTH);
		m_mapDirectPDISK.put(PDISK_LUNS, P_PDISK_LUNS);
		m_mapDirectPDISK.put(PDISK_MBREADS, P_PDISK_MBREADS);
		m_mapDirectPDISK.put(PDISK_MBWRITES, P_PDISK_MBWRITES);
		m_mapDirectPDISK.put(PDISK_COMS, P_PDISK_COMS);
		m_mapDirectPDISK.put(PDISK_COPYS, P_PDISK_COPYS);
		m_mapDirectPDISK.put(PDISK_QCMD, P_PDISK_QCMD);
		m_mapDirectPDISK.put(PDISK_READS, P_PDISK_READS);
		m_mapDirectPDISK.put(PDISK_RESETS, P_PDISK_RESETS);
		m_mapDirectPDISK.put(PDISK_SHARES, P_PDISK_SHARES);
		m_mapDirectPDISK.put(PDISK_SPLITS, P_PDISK_SPLITS);
		m_mapDirectPDISK.put(PDISK_SPLITCOPIES, P_PDISK_SPLITCOPIES);
		m_mapDirectPDISK.put(PDISK_TARGETS, P_PDISK_TARGETS);
		m_mapDirectPDISK.put(PDISK_WORDQDEPTH, P_PDISK_WORDQDEPTH);
		m_mapDirectPDISK.put(PDISK_WORDS, P_PDISK_WORDS);
		m_mapDirectPDISK.put(PDISK_WRITES, P_PDISK_WRITES);
		
		m_mapReversePDISK.put(P_PDISK_USED, PDISK_USED);
		m_mapReversePDISK.put(P_PDISK_ABORTS, PDISK_ABORTS);
		m_mapReversePDISK.put(P_PDISK_ACTIVECMD, PDISK_ACTIVECMD);
		m_mapReversePDISK.put(P_PDISK_ADPTQDEPTH,PDISK_ADPTQDEPTH);
		m_mapReversePDISK.put(P_PDISK_AVGDRVMS, PDISK_AVGDRVMS);
		m_mapReversePDISK.put(P_PDISK_AVGGUESTMS, PDISK_AVGGUESTMS);
		m_mapReversePDISK.put(P_PDISK_AVGKERNMS, PDISK_AVGKERNMS);
		m_mapReversePDISK.put(P_PDISK_CHANNELS, PDISK_CHANNELS);
		m_mapReversePDISK.put(P_PDISK_CMDS, PDISK_CMDS);
		m_mapReversePDISK.put(P_PDISK_LOAD, PDISK_LOAD);
		m_mapReversePDISK.put(P_PDISK_LUNQDEPTH, PDISK_LUNQDEPTH);
		m_mapReversePDISK.put(P_PDISK_LUNS, PDISK_LUNS);
		m_mapReversePDISK.put(P_PDISK_MBREADS, PDISK_MBREADS);
		m_mapReversePDISK.put(P_PDISK_MBWRITES, PDISK_MBWRITES);
		m_mapReversePDISK.put(P_PDISK_COMS, PDISK_COMS);
		m_mapReversePDISK.put(P_PDISK_COPYS, PDISK_COPYS);
		m_mapReversePDISK.put(P_PDISK_QCMD, PDISK_QCMD);
		m_mapReversePDISK.put(P_PDISK_READS, PDISK_READS);
		m_mapReversePDISK.put(P_PDISK_RESETS, PDISK_RESETS);
		m_mapReversePDISK.put(P_PDISK_SHARES, PDISK_SHARES);
		m_mapReversePDISK.put(P_PDISK_SPLITS, PDISK_SPLITS);
		m_mapReversePDISK.put(P_PDISK_SPLITCOPIES, PDISK_SPLITCOPIES);
		m_mapReversePDISK.put(P_PDISK_TARGETS, PDISK_TARGETS);
		m_mapReversePDISK.put(P_PDISK_WORDQDEPTH, PDISK_WORDQDEPTH);
		m_mapReversePDISK.put(P_PDISK_WORDS, PDISK_WORDS); 
		m_mapReversePDISK.put(P_PDISK_WRITES, PDISK_WRITES);
		
	}

	public static String S_VCPU = "Vcpu";
	/**
	 * Two instance parts, the text between the first and second numeric fields and the text after
	 * the second, then the counter; processInstanceBased joins the parts with "_".
	 */
	public static Pattern P_VCPU = Pattern.compile(S_VCPU + "\\(\\d+:(.+):\\d+:(.+)\\)\\\\(.*)");
	public static String P_VCPU_NAME = "NAME";
	public static String P_VCPU_BUSYWAIT = "% Busy Wait";
	public static String P_VCPU_CORUN = "% CoRun";
	public static String P_VCPU_COSTOP = "% CoStop";
	public static String P_VCPU_EXTRA = "% Extra";
	public static String P_VCPU_IDLE = "% Idle";
	public static String P_VCPU_MAXLIM = "% Max Limited";
	public static String P_VCPU_OVERLAP = "% Overlap";
	public static String P_VCPU_READY = "% Ready";
	public static String P_VCPU_RUN = "% Run";
	public static String P_VCPU_SYSTEM = "% System";
	public static String P_VCPU_TOTALWAIT = "% Total Wait";
	public static String P_VCPU_USED = "% Used";
	public static String P_VCPU_WAIT = "% Wait";
	public static String P_VCPU_ALLOCMAX = "Alloc Max";
	public static String P_VCPU_ALLOCMINLIM = "Alloc Min Limited";
	public static String P_VCPU_ALLOCMIN = "Alloc Min";
	public static String P_VCPU_ALLOCSHARES = "Alloc Shares";
	public static String P_VCPU_CELLMIG = "Cell Migrations/sec";
	public static String P_VCPU_EFFMIN = "Effective Min";
	public static String P_VCPU_HTQUARANTINE = "HT Quarantine";
	public static String P_VCPU_MIG = "Migrates/sec";
	public static String P_VCPU_PCPU = "Physical Cpu";
	public static String P_VCPU_CPUMIG = "Processor Migrations/sec";
	public static String P_VCPU_QEXP = "Quantum Expires/sec";
	public static String P_VCPU_SWITCH = "Switches/sec";
	public static String P_VCPU_TIMERS = "Timers/sec";
	public static String P_VCPU_WAKEUPMI = "Wakeup Migrate Idle/sec";
	public static String P_VCPU_WAKEUPS = "Wakeups/sec";

	/**
	 * Prefix by which submitValue picks m_vcpu for an expression.
	 */
	public static String VCPU_ = "VCPU_";
	public static String VCPU_NAME = "NAME";
	public static String VCPU_BUSYWAIT = "VCPU_BUSYWAIT";
	public static String VCPU_CORUN = "VCPU_CORUN";
	public static String VCPU_COSTOP = "VCPU_COSTOP";
	public static String VCPU_EXTRA = "VCPU_EXTRA";
	public static String VCPU_IDLE = "VCPU_IDLE";
	public static String VCPU_MAXLIM = "VCPU_MAXLIM";
	public static String VCPU_OVERLAP = "VCPU_OVERLAP";
	public static String VCPU_READY = "VCPU_READY";
	public static String VCPU_RUN = "VCPU_RUN";
	public static String VCPU_SYSTEM = "VCPU_SYSTEM";
	public static String VCPU_TOTALWAIT = "VCPU_TOTALWAIT";
	public static String VCPU_USED = "VCPU_USED";
	public static String VCPU_WAIT = "VCPU_WAIT";
	public static String VCPU_ALLOCMAX = "VCPU_ALLOCMAX";
	public static String VCPU_ALLOCMINLIM = "VCPU_ALLOCMINLIM";
	public static String VCPU_ALLOCMIN = "VCPU_ALLOCMIN";
	public static String VCPU_ALLOCSHARES = "VCPU_ALLOCSHARES";
	public static String VCPU_CELLMIG = "VCPU_CELLMIG";
	public static String VCPU_EFFMIN = "VCPU_EFFMIN";
	public static String VCPU_HTQUARANTINE = "VCPU_HTQUARANTINE";
	public static String VCPU_MIG = "VCPU_MIG";
	public static String VCPU_PCPU = "VCPU_PCPU";
	public static String VCPU_CPUMIG = "VCPU_CPUMIG";
	public static String VCPU_QEXP = "VCPU_QEXP";
	public static String VCPU_SWITCH = "VCPU_SWITCH";
	public static String VCPU_TIMERS = "VCPU_TIMERS";
	public static String VCPU_WAKEUPMI = "VCPU_WAKEUPMI";
	public static String VCPU_WAKEUPS = "VCPU_WAKEUPS";

	/**
	 * Keyed by joined names such as "vm1_vmx".
	 */
	public static HashMap<String, HashMap> m_vcpu = new HashMap<String, HashMap>();
	public static HashMap<String, String> m_mapDirectVCPU = new HashMap<String, String>();
	public static HashMap<String, String> m_mapReverseVCPU = new HashMap<String, String>();

	static {
		m_mapDirectVCPU.put(VCPU_BUSYWAIT, P_VCPU_BUSYWAIT);
		m_mapDirectVCPU.put(VCPU_CORUN, P_VCPU_CORUN);
		m_mapDirectVCPU.put(VCPU_COSTOP, P_VCPU_COSTOP);
		m_mapDirectVCPU.put(VCPU_EXTRA, P_VCPU_EXTRA);
		m_mapDirectVCPU.put(VCPU_IDLE, P_VCPU_IDLE);
		m_mapDirectVCPU.put(VCPU_MAXLIM, P_VCPU_MAXLIM);
		m_mapDirectVCPU.put(VCPU_OVERLAP, P_VCPU_OVERLAP);
		m_mapDirectVCPU.put(VCPU_READY, P_VCPU_READY);
		m_mapDirectVCPU.put(VCPU_RUN, P_VCPU_RUN);
		m_mapDirectVCPU.put(VCPU_SYSTEM, P_VCPU_SYSTEM);
		m_mapDirectVCPU.put(VCPU_TOTALWAIT, P_VCPU_TOTALWAIT);
		m_mapDirectVCPU.put(VCPU_USED, P_VCPU_USED);
		m_mapDirectVCPU.put(VCPU_WAIT, P_VCPU_WAIT);
		m_mapDirectVCPU.put(VCPU_ALLOCMAX, P_VCPU_ALLOCMAX);
		m_mapDirectVCPU.put(VCPU_ALLOCMINLIM, P_VCPU_ALLOCMINLIM);
		m_mapDirectVCPU.put(VCPU_ALLOCMIN, P_VCPU_ALLOCMIN);
		m_mapDirectVCPU.put(VCPU_ALLOCSHARES, P_VCPU_ALLOCSHARES);
		m_mapDirectVCPU.put(VCPU_CELLMIG, P_VCPU_CELLMIG);
		m_mapDirectVCPU.put(VCPU_EFFMIN, P_VCPU_EFFMIN);
		m_mapDirectVCPU.put(VCPU_HTQUARANTINE, P_VCPU_HTQUARANTINE);
		m_mapDirectVCPU.put(VCPU_MIG, P_VCPU_MIG);
		m_mapDirectVCPU.put(VCPU_PCPU, P_VCPU_PCPU);
		m_mapDirectVCPU.put(VCPU_CPUMIG, P_VCPU_CPUMIG);
		m_mapDirectVCPU.put(VCPU_QEXP, P_VCPU_QEXP);
		m_mapDirectVCPU.put(VCPU_SWITCH, P_VCPU_SWITCH);
		m_mapDirectVCPU.put(VCPU_TIMERS, P_VCPU_TIMERS);
		m_mapDirectVCPU.put(VCPU_WAKEUPMI, P_VCPU_WAKEUPMI);
		m_mapDirectVCPU.put(VCPU_WAKEUPS, P_VCPU_WAKEUPS);

		m_mapReverseVCPU.put(P_VCPU_BUSYWAIT, VCPU_BUSYWAIT);
		m_mapReverseVCPU.put(P_VCPU_CORUN, VCPU_CORUN);
		m_mapReverseVCPU.put(P_VCPU_COSTOP, VCPU_COSTOP);
		m_mapReverseVCPU.put(P_VCPU_EXTRA, VCPU_EXTRA);
		m_mapReverseVCPU.put(P_VCPU_IDLE, VCPU_IDLE);
		m_mapReverseVCPU.put(P_VCPU_MAXLIM, VCPU_MAXLIM);
		m_mapReverseVCPU.put(P_VCPU_OVERLAP, VCPU_OVERLAP);
		m_mapReverseVCPU.put(P_VCPU_READY, VCPU_READY);
		m_mapReverseVCPU.put(P_VCPU_RUN, VCPU_RUN);
		m_mapReverseVCPU.put(P_VCPU_SYSTEM, VCPU_SYSTEM);
		m_mapReverseVCPU.put(P_VCPU_TOTALWAIT, VCPU_TOTALWAIT);
		m_mapReverseVCPU.put(P_VCPU_USED, VCPU_USED);
		m_mapReverseVCPU.put(P_VCPU_WAIT, VCPU_WAIT);
		m_mapReverseVCPU.put(P_VCPU_ALLOCMAX, VCPU_ALLOCMAX);
		m_mapReverseVCPU.put(P_VCPU_ALLOCMINLIM, VCPU_ALLOCMINLIM);
		m_mapReverseVCPU.put(P_VCPU_ALLOCMIN, VCPU_ALLOCMIN);
		m_mapReverseVCPU.put(P_VCPU_ALLOCSHARES, VCPU_ALLOCSHARES);
		m_mapReverseVCPU.put(P_VCPU_CELLMIG, VCPU_CELLMIG);
		m_mapReverseVCPU.put(P_VCPU_EFFMIN, VCPU_EFFMIN);
		m_mapReverseVCPU.put(P_VCPU_HTQUARANTINE, VCPU_HTQUARANTINE);
		m_mapReverseVCPU.put(P_VCPU_MIG, VCPU_MIG);
		m_mapReverseVCPU.put(P_VCPU_PCPU, VCPU_PCPU);
		m_mapReverseVCPU.put(P_VCPU_CPUMIG, VCPU_CPUMIG);
		m_mapReverseVCPU.put(P_VCPU_QEXP, VCPU_QEXP);
		m_mapReverseVCPU.put(P_VCPU_SWITCH, VCPU_SWITCH);
		m_mapReverseVCPU.put(P_VCPU_TIMERS, VCPU_TIMERS);
		m_mapReverseVCPU.put(P_VCPU_WAKEUPMI, VCPU_WAKEUPMI);
		m_mapReverseVCPU.put(P_VCPU_WAKEUPS, VCPU_WAKEUPS);
	}

	/**
	 * Shared logger for exceptions from the perf thread and from submitPerfDataForGuests.
	 */
	public static STLogger logger = new STLogger(".", "ESXTOP_");


}
