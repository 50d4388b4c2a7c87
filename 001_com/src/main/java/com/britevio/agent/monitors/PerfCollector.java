package com.britevio.agent.monitors;

import com.britevio.sa.ExecResult;
import com.britevio.ext.test.NullMonSubmitter;
import com.britevio.ext.test.NullMsgSubmitter;
import com.britevio.agent.util.NullPerfSubmitter;
import com.britevio.agent.util.SyntaxException;
import com.britevio.ext.IMessage;
import com.britevio.ext.IMonitorExtPerf;
import com.britevio.ext.IMonitorSubmitter;
import com.britevio.ext.IPerfLog;
import com.britevio.ext.IPerfMetric;
import com.britevio.ext.PerfDoubleMetric;
import com.britevio.ext.PerfLongMetric;
import com.britevio.ext.PerfStringMetric;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Monitor class, running a sequence (line-by-line) or summary (table) methods
 * over the executables output, properly defined (by the "blocks" inside)
 * 
 */
public class PerfCollector implements IMonitorExtPerf {

	/* Block types. Blocks are marked by the block type in the monitor script */
	public static final String TABLE_SUMMARY = "TableSummary";
	public static final String LINE_BY_LINE = "LineByLine";
	public static final String PUNCH_CARD = "PunchCard";

	/* Submitter for monitor values */
	public IMonitorSubmitter m_submitter = null;
	
	/* Submitter for performance rows */
	public IPerfLog m_perfSubmitter = null;
	
	/* this is only to report errors */
	public IMessage m_messageSubmitter = null;
	
	public String m_monitorName = null;
	public long m_interval = 300000L;

	// PerfRow-s (PerfMetrics gathered into classes) kept to report once after cycle.
	public List<PerfRow> m_to_submit = new ArrayList<PerfRow>();
	
	public List<PerfOpm> m_execs = new ArrayList<PerfOpm>();

	Properties m_agentProps = new Properties();

	/**
	 * Monitor's factory
	 * 
	 * @param monitor
	 *            the monitor name
	 * @param parameters
	 *            parameters for monitor; executions are separated by empty
	 *            lines
	 * @return a monitor object
	 */
	public static PerfCollector getInstance(String monitor, String[] parameters) {
		PerfCollector pc = new PerfCollector();
		pc.m_monitorName = monitor;
		pc.loadAgentProps();
		List<String> curr = new ArrayList<String>();
		for (int i = 0; i < parameters.length; i++) {
			String line = parameters[i];
			// A blank line ends an exec only when the current exec already has lines. Otherwise it
			// is kept as a line, including at index 0.
			if (i > 0 && line.trim().length() == 0 && curr.size() > 0) {
				PerfOpm popm = pc.new PerfOpm(curr);
				pc.m_execs.add(popm);

				curr = new ArrayList<String>();
			} else
				curr.add(line);

		}
		// The last exec needs no trailing blank line.
		if (curr.size() > 0) {
			PerfOpm popm = pc.new PerfOpm(curr);
			pc.m_execs.add(popm);
		}
		return pc;
	}

	/**
	 * Sets submitter for performance data
	 * 
	 * @param submitter
	 *            performance data submitter
	 */
	public void setPerfSubmitter(IPerfLog submitter) {
		m_perfSubmitter = submitter;
	}

	/**
	 * Interval for OPM's and submitting with
	 */
	public void setInterval(long ms) {
		m_interval = ms;
	}

	/**
	 * Sets submitter for monitor data
	 * 
	 * @param submitter
	 *            monitor's data submitter
	 * */
	public void setMonitorSubmitter(IMonitorSubmitter submitter) {
		m_submitter = submitter;
	}

	private void loadAgentProps() {
		FileInputStream fis = null;
		try {
			fis = new FileInputStream("conf/agent.conf");
			m_agentProps.load(fis);
		} catch (Throwable e) {
		} finally {
			if (fis != null)
				try { fis.close(); } catch (Throwable e) {}
		}
	}

	/**
	 * Runs the main activity
	 * 
	 * @return monitor value as a monitor name with the result code 0
	 */
	public String runMonitor() {
		// step1: read agent.conf
		// step2: for each run OPM
		// step3: submit data

		// A missing or unreadable file is ignored. The properties keep whatever was loaded
		// before, and load adds on top.
		loadAgentProps();

		// Each run submits only the rows it produced itself.
		m_to_submit.clear(); // submitted after all PerOpm executed

		for (int i = 0; i < m_execs.size(); i++) {
			PerfOpm popm = m_execs.get(i);
			// The interval is pushed on every run, so setInterval calls made after getInstance
			// still take effect.
			popm.setInterval(m_interval);
			popm.run();
		}

		/* and here submit the rows if there are any */
		Iterator<PerfRow> it = m_to_submit.iterator();
		while (it.hasNext()) {
			PerfRow row = it.next();
			if (!row.isEmpty()) {
				// The perf submitter must be set before runMonitor. Empty rows are skipped.
				m_perfSubmitter.submitPerfRow(row.getClassName(), row.getTime(), row.getMetricList());
			}
		}
		// The result code is always 0, even when an exec reported a warning.
		return m_monitorName + "=0";
	}

	/**
	 * Sets submitter for internal alerts
	 * 
	 * @param submitter
	 *            internal alert generating object
	 * */
	public void setMessageSubmitter(IMessage submitter) {
		m_messageSubmitter = submitter;
	}

	/**
	 * Stops the monitor. Does nothing: PerfCollector always returns from
	 * runMonitor()
	 */
	public void stop() {
	}

	/**
	 * An abstraction of OPM.
	 * 
	 * The block built monitor script is read and an OPM object is instantiated
	 * with it. The OPM submits its values back to this object, which turns
	 * them into Performance data. Results are stored as PerfRow to be
	 * submitted to the Perf back-end system.
	 * 
	 */
	public class PerfOpm implements IMonitorSubmitter {

		// Previous values for DELTA, keyed by row key plus field name
		HashMap m_previousValues = new HashMap();

		// OPM for the Monitor SEquence (SVAR-based or Table built)
		public Opm m_opm = null;
		
		public IMonitorSubmitter m_monSubmitter = null;

		// block processing instructions (how to submit what variable), key is block name
		public Map<String, List<String>> m_howToSubmit = new HashMap<String, List<String>>(2);
		
		
		// extraction patterns. Key is block name
		public Map<String,Pattern> m_patterns = new HashMap<String,Pattern>(2);

		// block type: null before the first block, true for TableSummary,
		// false for LineByLine and PunchCard
		Boolean isTableSummary = null;

		// temporary storage for updated table summary metrics of this exec
		// Key is the block number + class! Value is List of PerfMetrics at time
		Map<String, List<IPerfMetric>> runtimeTableSummary = new HashMap<String, List<IPerfMetric>>();
		
		// constant VARCHAR metrics of table summary blocks, same key as above
		Map<String, List<IPerfMetric>> runtimeTableSummaryVARCHARS = new HashMap<String, List<IPerfMetric>>();
		
		public PerfOpm(List<String> perfBlock) {

			// line 0 has the monitor script to run. 
			List<String> nopmBlock = new ArrayList<String>(); 
			nopmBlock.add(perfBlock.get(0));

			// The counter is a double on purpose: block keys come out as "block0.0", "block1.0",
			// and submitPerformanceLines rebuilds them as "block" + a double block number, so both
			// sides must format the number the same way.
			double counter = 0;
			String pattern = null;

			List<String> hts = new ArrayList<String>();
			String blockNumber = "block" + counter; 
			m_howToSubmit.put(blockNumber, hts);
			
			// process SVARs, remove the prev. blocks and VARCHARs if present
			for (int i=1; i < perfBlock.size();i++) {
				String line = perfBlock.get(i);

				// code table metric/line separator for the OPM
				if (line.trim().equalsIgnoreCase(LINE_BY_LINE)
						|| line.trim().equalsIgnoreCase(TABLE_SUMMARY)
						|| line.trim().equalsIgnoreCase(PUNCH_CARD) ) {
					// what kind of block is this?
					if (line.trim().equalsIgnoreCase(PUNCH_CARD) && isTableSummary != null)
						// leave the token there if punch card follows some other block
						nopmBlock.add(line);
					// The first marker goes into the Opm script. Every later marker starts a new
					// block number instead, and a PunchCard marker is also kept for the Opm.
					if (isTableSummary == null)
						// first block: the OPM gets the marker itself
						nopmBlock.add(line);
					else {
						// plugin submitter for new block
						++counter;
						hts = new ArrayList<String>();
						blockNumber = "block" + counter;
						m_howToSubmit.put(blockNumber, hts);
					}

					// The line after a block marker is always taken as that block's pattern and is
					// consumed here.
					pattern = perfBlock.get(++i);
					Pattern patternObj = Pattern.compile(pattern);
					m_patterns.put(blockNumber, patternObj);

					// this case: we got new OPM here, separated by NON-table marks
					if (isTableSummary == null || !isTableSummary) {
						nopmBlock.add(pattern);
						if (line.trim().equalsIgnoreCase(LINE_BY_LINE)) {
							// Dummies replacing the token don't serve for
							// calculations, they exist only to separate blocks for submission
							nopmBlock.add("DUMMY" + " = " + counter);
							isTableSummary = false;
						} else if (line.trim().equalsIgnoreCase(PUNCH_CARD)) {
							// dummy punch card destination block name
							nopmBlock.add("PUNCH_CARD_DUMMY");
							// assign the block name
							nopmBlock.add("= " + counter);
							// assign the repeatable block: get lines from current position until TableMapping token found if present
							++i;
							// The loop stops on the TableMapping line and the outer loop's i++
							// then skips it. The lines after it become this block's mapping.
							while (i < perfBlock.size()
									&& !TABLE_MAPPING.equals(perfBlock.get(i).trim())) {
								nopmBlock.add(perfBlock.get(i));
								++i;
							}
							isTableSummary = false;
							
						} else {
							// remember, that it's a regular pattern
							nopmBlock.add(blockNumber + " = " + counter);
							isTableSummary = true;
						}
					}
				} else {
					// accumulate the mapping
					if (!isTableSummary || !line.contains("VARCHAR")) {
						hts.add(line);
					} else {
						try {
							// constant VARCHAR metric of a table summary, like:
							// Class|VARCHAR|Host = <$AGENT_HOST>
							
							// find "=" separating metric def. from the string value
							String[] parts = line.split("\\s*=\\s*");
							if (parts.length == 2) {
								String strValue = parts[1];
								String field = null;
								String pclass = null;
								String perfDef = parts[0];

								String []perfDef1 = perfDef.split("\\s*\\|\\s*");
								if (perfDef1.length == 3) {
									pclass = perfDef1[0];
									field = perfDef1[2];
									
									try {
										// A missing property makes replace throw. The catch
										// swallows it, so this and the following placeholders stay
										// as written.
										strValue = strValue.replace("<$AGENT_HOST>", m_agentProps.getProperty("AGENT_HOST"));
										strValue = strValue.replace("<$AGENT_IP>", m_agentProps.getProperty("AGENT_IP"));
										strValue = strValue.replace("<$AGENT_ID>", m_agentProps.getProperty("AGENT_ID"));
									} catch(Throwable t) {} // just in case
									PerfStringMetric pm = new PerfStringMetric(field, strValue);
									if (pm != null) {
										// The key is block|class. run() later takes the class from
										// everything after the first '|'.
										String block_and_class = blockNumber + '|' + pclass;
										List<IPerfMetric> listForClass = runtimeTableSummaryVARCHARS.get(block_and_class);
										if (listForClass == null) {
											listForClass = new ArrayList<IPerfMetric>();
											runtimeTableSummaryVARCHARS.put(block_and_class, listForClass);
										}
										listForClass.add(pm);
									}
								}
							}
							
						} catch (Throwable t) {
						}
						
					}
				}

			}

			m_opm = Opm.getInstance(m_monitorName,
					nopmBlock.toArray(new String[0]));
			m_opm.setMonitorSubmitter(this);
			m_opm.setInterval(m_interval); 

		}

		public void run() {
			try {
				m_opm.setMessageSubmitter(m_messageSubmitter);
				
				// prepare Table Summary permanent metrics
				runtimeTableSummary.clear();
				Iterator<Map.Entry<String, List<IPerfMetric>>> it0
					= runtimeTableSummaryVARCHARS.entrySet().iterator();
				while(it0.hasNext()) {
					Map.Entry<String, List<IPerfMetric>> en = it0.next();
					
					// Copies are taken so metrics added during this run never accumulate in the
					// constant store across runs.
					runtimeTableSummary.put(en.getKey(), new ArrayList(en.getValue()));
				}
				
				// Without any block marker isTableSummary is null. Unboxing then throws, and the
				// catch below reports it as a warning.
				if (isTableSummary) {
					// execute OPM, then process the output per block
					ExecResult er = m_opm.execute();
					Iterator<String> itbs = m_howToSubmit.keySet().iterator();
					while (itbs.hasNext()) {
						String blknmr = itbs.next();
						// Each block gets a fresh iterator, so every block's pattern scans the
						// whole output.
						Iterator<String> itStr = er.m_outMessages.iterator();
						List<String> calcs = m_howToSubmit.get(blknmr);
						
						// mark the calculations with their block
						List<String> calcsMarkedByBlock = new ArrayList<String>(calcs.size());
						for (int i=0; i < calcs.size(); i++)
							calcsMarkedByBlock.add(blknmr + '|' + calcs.get(i));
						
						m_opm.processSummary(itStr, 
								m_patterns.get(blknmr), 
								calcsMarkedByBlock);
					}
				} else
					// otherwise run the monitor sequence; the values come
					// back through submitMonitorValue
					m_opm.runMonitor();
				try {
					// All table-summary rows of one run share one timestamp.
					long TIME = System.currentTimeMillis();
					
					Iterator<Map.Entry<String, List<IPerfMetric>>> it 
						= runtimeTableSummary.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry<String, List<IPerfMetric>> entry = it.next();
						
						String blk_class = entry.getKey();
						// Split limit 2 keeps any further '|' inside the class name.
						String perfClass = blk_class.split("\\|", 2)[1];
						PerfRow runtimeRow = new PerfRow(perfClass, TIME, entry.getValue());
						PerfCollector.this.m_to_submit.add(runtimeRow);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} catch (Exception e) {
				String message = e.getMessage();
				if (message == null)
					message = e.getClass().getName();
				// The message submitter must be set before runMonitor, since errors are reported
				// only through it.
				m_messageSubmitter.sendMessage(null, "Collector", "PERF",
						m_monitorName, message, "warning", null);
			}
		}

		@Override
		public void submitMonitorValue(String monitor, double v, String object, HashMap optionalVariables) {
			try {
				// table summary values come without variables; otherwise
				// v is the block number

				if (optionalVariables == null)
					submitTableSummary(v, object);
				else if (PUNCH_CARD_DUMMY.equals(object))
					submitPunchCard(v, optionalVariables);
				else
					submitLineByLine(v, optionalVariables);
			} catch (Throwable e) {
				String message = e.getMessage();
				if (message == null)
					message = e.getClass().getName();
				m_messageSubmitter.sendMessage(null, "Collector", "PERF",
						monitor, message, "warning", null);
			}
		}

		private void submitPunchCard(double blockNumber,
				HashMap optionalVariables) {
			Map<String, Double> doubleValues = new HashMap<String,Double>();
			
			// think it's a common sense to (silently) skip VARs that don't look like double
			Iterator<String> itv = optionalVariables.keySet().iterator();
			while (itv.hasNext()) {
				String variableName = itv.next();
				// Values that do not parse as a number are skipped. A comma decimal such as "3,5"
				// is read as 3.5.
				String variableValue = optionalVariables.get(variableName).toString();
				try {
					doubleValues.put(variableName, Double.parseDouble(variableValue.replace(',', '.')));
				} catch(Throwable t) {
					// just skip this one
				}
			}
			submitPerformanceLines(blockNumber, doubleValues, optionalVariables, "PunchCard");
		}
		
		private void submitTableSummary(double v, String object) {
			// v is the calculated value,
			// object is "block|class|type|field"

			String[] tmetric = object.split("\\|", 2);
			String blkNum = tmetric[0];
			String rest = tmetric[1];
			
			List<String> howToSubmitList = m_howToSubmit.get(blkNum);
			
			for (String h2s : howToSubmitList) {
				// string might look: "IF|TYPE_BIGINT|BITE = <BITTERS> + <20>"
				// but "rest" looks: "class|type|name"
				// divide by 1+ whitespace
				String[] temp = h2s.split("\\s+");
				if (temp != null && temp.length>1) {
					String perfDefine = temp[0];
					String[] arrPD = rest.split("\\s*\\|\\s*");
					String field = null;
					String type = null;
					String pclass = null;
					Object o = null;
					if (arrPD.length == 3) {
						pclass = arrPD[0];
						type = arrPD[1];
						field = arrPD[2];
						if (type.equalsIgnoreCase("DOUBLE")) {
							// The definition must equal rest exactly, including case, even though
							// the type is compared ignoring case.
							if (perfDefine.equals(rest))	
								o = new PerfDoubleMetric(field, v);
						} else if (type.equalsIgnoreCase("BIGINT")) {
							if (perfDefine.equals(rest))	
								o = new PerfLongMetric(field, (long) v);
						} else if (type.equalsIgnoreCase("VARCHAR")) {
							// VARCHAR values come only from the constants stored by the
							// constructor.
							;
						}
					}
					if (o != null) {
						List<IPerfMetric> listForClass = runtimeTableSummary.get(blkNum + '|' + pclass);
						if (listForClass == null) {
							listForClass = new ArrayList<IPerfMetric>();
							runtimeTableSummary.put(blkNum + '|' + pclass, listForClass);
						}
						listForClass.add((IPerfMetric) o);
					}
					
				}
			}

		}

		private void submitLineByLine(double blockNumber, HashMap optionalVariables) {

			Map<String, Double> values = new HashMap<String,Double>();
			
			// think it's a common sense to (silently) skip VARs that don't look like double
			Iterator<String> itv = optionalVariables.keySet().iterator();
			while (itv.hasNext()) {
				String name = itv.next();
				if (name.startsWith("svar")) {
					// Values must be Strings. Any other type throws outside the inner try and ends
					// the whole call.
					String val = (String) optionalVariables.get(name);
					try {
						// substring(1) drops the leading "s", so "svar1" is offered to expressions
						// as "var1".
						values.put(name.substring(1), Double.parseDouble(val.replace(',', '.')));
					} catch(Throwable t) {
						// just skip this one
					}
				}
			}
			submitPerformanceLines(blockNumber, values, optionalVariables, "LineByLine");
		}
		
		
		private void submitPerformanceLines(double blockNumber,
				Map<String, Double> doubleValues, HashMap optionalVariables, String opmType) {
			long TIME = System.currentTimeMillis();

			Map<String, List<IPerfMetric>> runtime = new HashMap<String, List<IPerfMetric>>();

			List<String> howToSubmitList = m_howToSubmit.get("block"+blockNumber);
			
			// concatenated string values of the row, used to key DELTA values
			String rowkey = "";
			
			Map<String,Double> processedFieldValues = new HashMap();
			
			for (int ind = 0; ind < howToSubmitList.size(); ind++) {
				String howToSubmit = howToSubmitList.get(ind);

				// A mapping line reads "class|type|field FUNC expression...". The definition must
				// contain no whitespace. A line with fewer than two tokens throws here and loses
				// the whole call in submitMonitorValue.
				String[] arr1 = howToSubmit.split("\\s+");
				String perfDefine = arr1[0];
				String func = arr1[1];
				
				StringBuilder expressionBuilder = new StringBuilder();
				
				// fields calculated earlier in this row are replaced by their values
				for (int j = 2; j < arr1.length; j++) {
					String token = arr1[j];
					Double processed = processedFieldValues.get(token); 
					if (processed != null)
						token = "" + processed;
					expressionBuilder.append(token).append(' ');
				}
				
				
				String expression = expressionBuilder.toString();

				String[] arr = perfDefine.split("\\s*\\|\\s*");
				String field = null;
				String type = null;
				String pclass = null;
				IPerfMetric pm=null;
				if (arr.length == 3) {
					pclass = arr[0];
					type = arr[1];
					field = arr[2];
					Object o;
					if (type.equalsIgnoreCase("DOUBLE")) {
						double res = 0d;
						if (PUNCH_CARD.equals(opmType))
							// punch card expressions use plain variable names
							expression = expression.replaceAll("[<\\$>]", "");

						try {
							res = m_opm.calculateLine(doubleValues,
									expression, new LinkedHashMap<String,Double>());
						} catch (SyntaxException e) {
							// ignore exception in the case of error like "Division by zero!"
							if (!e.getMessage().contains("Division by zero"))
								throw e;
						}
						if (func.equalsIgnoreCase("DELTA"))
							res = delta(rowkey + field, res);
						o = new PerfDoubleMetric(field, res);
						// The stored value is the one after DELTA, so later fields that name this
						// field use the difference, not the raw value.
						processedFieldValues.put(field, res);
					} else if (type.equalsIgnoreCase("BIGINT")) {
						double res = 0d;
						if (PUNCH_CARD.equals(opmType))
							// punch card expressions use plain variable names
							expression = expression.replaceAll("[<\\$>]", "");

						try {
							res = m_opm.calculateLine(doubleValues,
									expression, new LinkedHashMap<String,Double>());
						} catch (SyntaxException e) {
							// ignore exception in the case of error like "Division by zero!"
							if (!e.getMessage().contains("Division by zero"))
								throw e;
						}
						if (func.equalsIgnoreCase("DELTA"))
							res = delta(rowkey + field, res);
						// The cast truncates toward zero: 12.9 becomes 12 and -12.9 becomes -12.
						o = new PerfLongMetric(field, (long) res);
						processedFieldValues.put(field, res);
					} else {
						expression = expression.trim();
						if (LINE_BY_LINE.equals(opmType)) { 
							// simple substitution
							for (int k = optionalVariables.size() - 1; k >= 0; k--) {
								String svarName = "svar"+(k+1); 
								String val = (String) optionalVariables.get(svarName);
								if (val != null)
									expression = expression.replace(svarName, val);
							}
						} else if (PUNCH_CARD.equals(opmType))
							// just "fill"
							expression = m_opm.replaceVariables(expression,optionalVariables,true); 
						try {
							expression = expression.replace("<$AGENT_HOST>", m_agentProps.getProperty("AGENT_HOST"));
							expression = expression.replace("<$AGENT_IP>", m_agentProps.getProperty("AGENT_IP"));
							expression = expression.replace("<$AGENT_ID>", m_agentProps.getProperty("AGENT_ID"));
						} catch(Throwable t) {} // just in case
						o = new PerfStringMetric(field, expression);
						rowkey += expression;
					}
					
					if (o != null) { 
						List<IPerfMetric> listForClass = runtime.get(pclass);
						if (listForClass == null) {
							listForClass = new ArrayList<IPerfMetric>();
							runtime.put(pclass, listForClass);
						}
						// Within one call, a later definition of the same field (compared ignoring
						// case) replaces the earlier one in its original position.
						boolean duplFound = false;
						for (int k=0; k < listForClass.size(); k++) {
							IPerfMetric stored = listForClass.get(k);
							if (stored.getName().equalsIgnoreCase(field)) {
								duplFound = true;
								listForClass.set(k, (IPerfMetric) o);
								break;
							}
						}
						if (!duplFound)
							listForClass.add((IPerfMetric) o);
					}
				}
			}

			Iterator<String> it = runtime.keySet().iterator();
			while(it.hasNext()) {
				String perfClassName = it.next();
				List<IPerfMetric> list = runtime.get(perfClassName);
				if (list != null && !list.isEmpty()) {
					PerfRow runtimeRow
						= new PerfRow(perfClassName, TIME, list);
					// indexOf relies on PerfRow.equals, meaning the same class and the same
					// concatenated VARCHAR values. A match gains only the fields it lacks, so
					// across calls the first value of a field wins.
					int posOfStored = PerfCollector.this.m_to_submit.indexOf(runtimeRow);
					if (posOfStored != -1) { // found this Class already 
						PerfRow stored = PerfCollector.this.m_to_submit.get(posOfStored);
						stored.mergeFieldsFrom(runtimeRow);
					} else 
						PerfCollector.this.m_to_submit.add(runtimeRow);
				}
			}
		}

		// Delta replaces the value by the difference between the last measurement and the current one.
		// The first call for a key returns 0, negative differences are returned as 0.
		private double delta(String object, double res) {
			// The list captures the raw measurement before res is reduced, so the next call
			// subtracts from the raw value. For example, stored 1500 and now 1800 gives 300 and
			// stores 1800; a later 100 gives 0 and stores 100.
			ArrayList al = new ArrayList();
			al.add(new Double(res));
			al.add(new Long(System.currentTimeMillis()));
			if (m_previousValues.containsKey(object)) {
				ArrayList stored = ((ArrayList) m_previousValues.get(object));
				try {
					Double pr = ((Double) stored.get(0));
					res -= pr;
					if (res < 0)
						res = 0;
				} catch (Throwable e) {
					res = 0;
				}
			} else
				res = 0;
			// Previous values live in the PerfOpm, which m_execs keeps, so they survive from one
			// runMonitor call to the next.
			m_previousValues.put(object, al);
			return res;
		}
		
		
		/**
		 * set interval for OPM's
		 */
		public void setInterval(long millis) {
			m_opm.setInterval(millis);
		}

	}

	public class PerfRow {

		private String m_className = null;
		private List<IPerfMetric> m_metrics = new ArrayList<IPerfMetric>();
		private String m_keys = "";
		private long m_time;

		/**
		 * Constructor that append the keys
		 * 
		 * @param className
		 *            the class name
		 * @param time
		 *            the row time
		 * @param metrics
		 *            the list of metrics from OPM
		 */
		public PerfRow(String className, long time, List<IPerfMetric> metrics) {
			m_className = className;
			// The list is kept, not copied, so merges append to it. m_keys is fixed here and later
			// merges never change it.
			m_metrics = metrics;
			m_time = time;

			// here we add all VARCHAR metric values to keys
			for (int i = 0; i < metrics.size(); i++) {
				IPerfMetric pm = metrics.get(i);
				if (pm.getType() == "VARCHAR") {
					m_keys += pm.getValue();
				}
			}
		}

		/**
		 * Gets keys of the record. Used to recognize records within one class.
		 * 
		 * @return the keys
		 */
		public String getKeys() {
			return m_keys;
		}

		/**
		 * Returns the name of the class
		 * 
		 * @return class name
		 */
		public String getClassName() {
			return m_className;
		}

		/**
		 * Returns list of metrics
		 * 
		 * @return metric list
		 */
		public List<IPerfMetric> getMetricList() {
			return m_metrics;
		}

		public boolean isEmpty() {
			return m_metrics.size() == 0;
		}

		@Override
		public boolean equals(Object obj) {
			PerfRow row = (PerfRow) obj;
			return m_className.equals(row.getClassName())
					&& m_keys.equals(row.getKeys());
		}

		/**
		 * merge here the Perf Row with the same PerfClass name and the same
		 * keys by adding the fields missing here
		 * 
		 * @param row
		 */
		public void mergeFieldsFrom(PerfRow row) {
			// Merging happens only for rows with the same class and keys.
			if (this.equals(row)) {
				Iterator<IPerfMetric> it = row.m_metrics.iterator();
				while (it.hasNext()) {
					IPerfMetric ipm = it.next();
					if (!contains(ipm)) {
						this.m_metrics.add(ipm);
					}
				}
			}
		}

		public boolean contains(IPerfMetric pm) {
			Iterator<IPerfMetric> it = m_metrics.iterator();
			while (it.hasNext()) {
				IPerfMetric ipm = it.next();
				// Fields are matched by name ignoring case.
				if (ipm.getName().equalsIgnoreCase(pm.getName()))
					return true;
			}
			return false;
		}

		public long getTime() {
			return m_time;
		}

	}

	// token for separating the exec plain string from monitor SEQ
	private static final String TABLE_MAPPING = "TableMapping";
	private static final String PUNCH_CARD_DUMMY = "PUNCH_CARD_DUMMY";

	// test entry point
	public static void main(String[] args) {
		String[] arr = {
				"sh -c \"LC_ALL=C ifconfig\"", 
				PUNCH_CARD,
				"\\s*(\\w+)\\s+Link.*",
				"\\s*(\\w+)\\s+Link.*",
				"InterfaceName = svar1; Foo=svar1\\;svar1\\;asdf",
				"\\s*RX packets:(\\d+)\\s+errors:(\\d+)\\s+dropped:(\\d+)\\s+overruns:(\\d+)\\s+frame:(\\d*).*",
				"RXPaketNumber=var1; RXErrors=var2; RXLost=var3; RXOverflow=var4; RXWindow = var5",
				"\\s*TX packets:(\\d+)\\s+errors:(\\d+)\\s+dropped:(\\d+)\\s+overruns:(\\d+)\\s+carrier:(\\d*).*",
				"TXPaketNumber=var1; TXErrors=var2; TXLost=var3; TXOverflow=var4; TXCarrier=var5",
				"\\s*collisions:(\\d+)\\s+txqueuelen:(\\d+).*",
				"Collisions=var1; SendQueueLength = var2",
				"\\s*RX bytes:(\\d+)\\s+\\(\\d+\\.\\d+\\s+(?:B|KB|MB|GB|TB)\\)\\s+TX bytes:(\\d+)\\s+\\(\\d+\\.\\d+\\s+(?:B|KB|MB|GB|TB)\\).*",
				"RXMBytes= round(var1 / 1024, 2); TXMBytes=round(var2 / 1024, 2)",
				TABLE_MAPPING,
				"TTT|VARCHAR|HOST = <$AGENT_HOST>",
				"TTT|VARCHAR|INSTANCE = <$InterfaceName>",
				"TTT|DOUBLE|RXERRORPERCENTAGE = 100 * <$RXErrors> / (<$RXPaketNumber> + 1)"
		};

		for (int i = 0; i < arr.length; i++)
			System.out.println(arr[i]);

		PerfCollector pc = PerfCollector.getInstance(
				"TESTPerfMon", arr);
		pc.setPerfSubmitter(new NullPerfSubmitter());
		pc.setMessageSubmitter(new NullMsgSubmitter());
		pc.setMonitorSubmitter(new NullMonSubmitter());
		// Repeated runs reuse the same PerfOpm objects and their stored previous values.
		pc.runMonitor();
		System.out.println();
		System.out.println("*****");
		pc.runMonitor();
		System.out.println();
		pc.runMonitor();
		System.out.println();
	}

}
