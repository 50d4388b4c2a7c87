// MySQLMPIAction and MySQLMPI against the stand-in MPI engine (stubs/mpi-engine) serving /tmp/mysqlmpi;
// run with jshell --class-path "<build class path>" 010_mysqlmpi/examples/action.jsh
import com.britevio.boom.mysqlmpi.*;
MySQLMPIAction action = new MySQLMPIAction();
System.out.println(action.run(new String[] {"/tmp/mysqlmpi", "query", "SELECT VERSION() AS VERSION, DATABASE() AS DB"}, 30));
System.out.println(action.run(new String[] {"/tmp/mysqlmpi", "status", "Threads_connected"}, 30));
// the monitor sends its getmon line (the engine's console shows it and the answer)
var mon = MySQLMPI.getInstance("MYSQL_THREADS", new String[] {"Threads_connected", "/tmp/mysqlmpi"});
mon.setMessageSubmitter(new com.britevio.ext.test.NullMsgSubmitter());
mon.runMonitor();
/exit
