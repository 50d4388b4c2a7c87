// OracleConnector against H2 in Oracle mode (loaded from 011_mpi/examples/standin-db.sql into /tmp/orastandin);
// run from the project root with jshell --class-path "<build class path>:<h2 jar>" 011_mpi/examples/oracle.jsh
import com.britevio.db.mpi.OracleConnector;
String url = "jdbc:h2:/tmp/orastandin;MODE=Oracle;NON_KEYWORDS=VALUE";
OracleConnector action = new OracleConnector();
// action: a query's table, and the V$ shorthand
System.out.println(action.run(new String[] {url, "SELECT TABLESPACE_NAME, USED_PCT, FILES FROM TABLESPACE_USAGE ORDER BY TABLESPACE_NAME"}, 30));
System.out.println(action.run(new String[] {url, "V$PARAMETER.processes"}, 30));
// monitor: the status query and one value per tablespace (printed by NullMonSubmitter)
OracleConnector mon = OracleConnector.getInstance("ORA_STATUS", new String[] {url, "-f 011_mpi/examples/monitor.sql"});
mon.setMessageSubmitter(new com.britevio.ext.test.NullMsgSubmitter());
mon.setMonitorSubmitter(new com.britevio.ext.test.NullMonSubmitter());
mon.setInterval(60000);
mon.runMonitor();
/exit
