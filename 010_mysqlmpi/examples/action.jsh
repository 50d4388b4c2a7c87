// MySQLMPIAction and MySQLMPI against the stand-in MPI engine (stubs/mpi-engine) serving /tmp/mysqlmpi;
// run with jshell --class-path "<build class path>" 010_mysqlmpi/examples/action.jsh
import com.britevio.boom.mysqlmpi.*;
MySQLMPIAction action = new MySQLMPIAction();
System.out.println(action.run(new String[] {"/tmp/mysqlmpi", "query", "SELECT VERSION() AS VERSION, DATABASE() AS DB"}, 30));
System.out.println(action.run(new String[] {"/tmp/mysqlmpi", "status", "Threads_connected"}, 30));
// the monitor, for two metrics: each value printed by NullMonSubmitter
for (String metric : new String[] {"Threads_connected", "Uptime"}) {
	MySQLMPI mon = (MySQLMPI) MySQLMPI.getInstance("MYSQL_STATUS", new String[] {metric, "/tmp/mysqlmpi"});
	mon.setMessageSubmitter(new com.britevio.ext.test.NullMsgSubmitter());
	mon.setMonitorSubmitter(new com.britevio.ext.test.NullMonSubmitter());
	mon.runMonitor();
}
/exit
