// SNMPWalkAction, SNMPWalkMonitor and SNMPWalkPrinter against the snmpd of 004_com/examples/snmpd.conf
// on 127.0.0.1:16161; run with jshell --class-path "<build class path>" 004_com/examples/walk.jsh
import com.britevio.boom.snmp.*;
import com.britevio.ext.test.*;
// snmpwalk/snmpget-style text, v2c and v3
System.out.println(new SNMPWalkAction().run(new String[] {"-v", "2c", "-c", "public", "-p", "16161", "127.0.0.1", "1.3.6.1.4.1.99999"}, 30));
System.out.println(new SNMPWalkAction().run(new String[] {"-v", "3", "-Xu", "v3user", "-Xa", "SHA", "-Xs", "authpass123", "-Xt", "AES", "-Xp", "privpass123", "-p", "16161", "-get", "1.3.6.1.2.1.1.5.0", "127.0.0.1"}, 30));
// monitor: a walk with calculation lines per row ($1, $2 are the fields, $OBJ the row), then a v3 get (printed by NullMonSubmitter)
var mon = SNMPWalkMonitor.getInstance("TABLE", new String[] {"-h 127.0.0.1", "-p 16161", "-v 2c", "-c public", "-o .1.3.6.1.4.1.99999.1", "SUM_$OBJ = $1 + $2", "AVG_$OBJ = round(2 \\ SUM_$OBJ, 1)", "D_$OBJ DELTA $1"});
mon.setMessageSubmitter(new NullMsgSubmitter());
((SNMPWalkMonitor) mon).setMonitorSubmitter(new NullMonSubmitter());
mon.runMonitor();
var get = SNMPWalkMonitor.getInstance("SYSUPTIME", new String[] {"-h 127.0.0.1", "-p 16161", "-v 3", "-Xu v3user", "-Xa SHA", "-Xs authpass123", "-Xt AES", "-Xp privpass123", "-get .1.3.6.1.2.1.1.3.0"});
get.setMessageSubmitter(new NullMsgSubmitter());
((SNMPWalkMonitor) get).setMonitorSubmitter(new NullMonSubmitter());
get.runMonitor();
// printer: one message per walked value (printed by NullMsgSubmitter)
var printer = SNMPWalkPrinter.getInstance("PRINT", new String[] {"-h 127.0.0.1", "-p 16161", "-v 2c", "-c public", "-o .1.3.6.1.4.1.99999.1"});
printer.setMessageSubmitter(new NullMsgSubmitter());
printer.runMonitor();
/exit
