// The console's import of a converted policy (.dat) into this program's policy files; run after
// OVPolicy -file (see README) with
// jshell --class-path "<build class path>" 005_com/examples/ovpolicy.jsh
import com.britevio.boom.omu.PolicyConvereter;
import com.britevio.log.SALogger;
import com.britevio.shared.*;
import java.io.File;
File dat = new File("/tmp/ovpolicy/SPI for MySQLDB (Unix)/MySQL_dbload.dat");
PolicyConvereter pc = new PolicyConvereter(new SALogger(), 2);
pc.readFile(dat);
String spi = dat.getName().substring(0, dat.getName().indexOf('_'));
new File("/tmp/ovpolicy/policies").mkdirs();
// a message policy when the file names one, else a threshold policy (as the console's import)
MsgPolicy mp = pc.createMsgPolicy(spi);
AbstractPolicy ap;
if (mp.getName() != null) { mp.setConditions(pc.createMsgConditions(mp)); ap = mp; } else { Policy p = pc.createPolicy(spi); p.setConditions(pc.createConditions(p)); ap = p; }
String file = new PolicyFactory().storePolicy("/tmp/ovpolicy/policies", ap);
System.out.println("written: " + file);
// read back as the server does
AbstractPolicy back = file.endsWith(".mon.xml") ? new PolicyFactory().initPolicy(new File(file)) : new PolicyFactory().initMsgPolicy(new File(file));
System.out.println(back.getName() + " (" + back.getDescription() + "), interval " + back.getIntervalStr() + ", program " + back.getMonprog());
for (Object c : back.getConditions().getConditionList()) System.out.println("  condition: " + ((AbstractCondition) c).getDescription() + " -> " + ((AbstractCondition) c).getSetText());
/exit
