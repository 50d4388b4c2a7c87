// Executor (action and monitor) against the local MariaDB; run from the project root with
// jshell --class-path "<build class path>" 007_com/examples/executor.jsh
import com.dalsano.dbmpi.Executor;
String[] db = {"-jdbc", "jdbc:mysql://127.0.0.1:3306/plugtest", "-u", "plugtest", "-p", "plugtest"};
String[] with(String[] a, String... b) { String[] r = java.util.Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, r, a.length, b.length); return r; }
// statements of a file, one a line, run as updates
System.out.println(new Executor().run(with(db, "-f", "007_com/examples/setup.sql", "-m", "UPDATE"), 30));
// action: the query's table
System.out.println(new Executor().run(with(db, "-sql", "SELECT MONITOR, OBJECT, VALUE, NOTE FROM dbmpi_sample ORDER BY MONITOR"), 30));
// monitor: each row submitted (printed by NullMonSubmitter)
Executor mon = Executor.getInstance("DBMPI", with(db, "-sql", "SELECT OBJECT, VALUE, NOTE FROM dbmpi_sample WHERE MONITOR = 'DB_SESSIONS'"));
mon.setMonitorSubmitter(new com.britevio.ext.test.NullMonSubmitter());
mon.setInterval(60000);
mon.runMonitor();
// the config written by CreateConfigFile (same path as given to -f there)
System.out.println(new Executor().run(new String[] {"-cfg", "/tmp/dbmpi-plugtest.cfg", "-sql", "SELECT NOTE, VALUE FROM dbmpi_sample WHERE MONITOR = '{mon}'", "-a", "mon=DB_SIZE_MB"}, 30));
/exit
