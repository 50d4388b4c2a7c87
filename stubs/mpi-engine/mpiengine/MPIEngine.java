/*
 * Stand-in for the MySQL MPI engine: the external process that 010_mysqlmpi's MySQLMPI (monitor)
 * and MySQLMPIAction (action) talk to. That engine is not part of the project; this small
 * replacement speaks the same line protocol against MariaDB over JDBC:
 * - listens on 127.0.0.1 at the port held in <MPI dir>/tsport.cfg and touches <MPI dir>/hb.txt
 *   every 5 s, so the monitor sees a running engine;
 * - greets each connection with '#' and ends every answer with '#';
 * - "getmon <metric> <monitor> <interval>[@CRLF<params>]" answers "<monitor> <metric> <value>",
 *   the value of the MariaDB global status variable <metric>;
 * - "query <sql>" runs the statement and answers its table (or the update count);
 * - "status [<name>]" answers the global status variables (those named <name>, LIKE pattern);
 * - "exit" answers '#' and closes the connection.
 * Run: java mpiengine.MPIEngine <MPI dir> <jdbc url> <user> <password>
 */
package mpiengine;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

public class MPIEngine implements AutoCloseable {

	private final File dir;
	private final String jdbc;
	private final String user;
	private final String password;
	private final ServerSocket server;
	private volatile boolean running = true;

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("MPIEngine <MPI dir> <jdbc url> <user> <password>");
			return;
		}
		MPIEngine engine = new MPIEngine(new File(args[0]), args[1], args[2], args[3]);
		System.out.println("MPI engine listening on 127.0.0.1:" + engine.server.getLocalPort());
		engine.serve();
	}

	public MPIEngine(File dir, String jdbc, String user, String password) throws IOException {
		this.dir = dir;
		this.jdbc = jdbc;
		this.user = user;
		this.password = password;
		int port = Integer.parseInt(Files.readString(new File(dir, "tsport.cfg").toPath()).trim());
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	/** Serves in background threads; for callers that run the engine inside their own process. */
	public MPIEngine start() {
		Thread t = new Thread(this::serve, "mpi-engine");
		t.setDaemon(true);
		t.start();
		return this;
	}

	public void serve() {
		Thread hb = new Thread(this::heartbeat, "mpi-engine-hb");
		hb.setDaemon(true);
		hb.start();
		while (running) {
			try {
				Socket s = server.accept();
				Thread t = new Thread(() -> handle(s), "mpi-engine-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	private void heartbeat() {
		File hbFile = new File(dir, "hb.txt");
		while (running) {
			try {
				Files.writeString(hbFile.toPath(), "" + System.currentTimeMillis());
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void handle(Socket s) {
		try (s; BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			OutputStream out = s.getOutputStream();
			out.write('#');
			out.flush();
			String line;
			while ((line = in.readLine()) != null) {
				line = line.trim();
				System.out.println("<< " + line);
				if (line.equals("exit")) {
					out.write('#');
					out.flush();
					break;
				}
				String answer;
				try {
					answer = answer(line);
				} catch (Exception e) {
					answer = "ERROR " + e.getMessage() + "\n";
				}
				System.out.print(">> " + answer);
				out.write((answer + "#").getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		} catch (IOException e) {
			// the caller went away
		}
	}

	private String answer(String line) throws SQLException {
		int sp = line.indexOf(' ');
		String cmd = sp == -1 ? line : line.substring(0, sp);
		String rest = sp == -1 ? "" : unquote(line.substring(sp + 1).trim());
		switch (cmd) {
		case "getmon": {
			int crlf = rest.indexOf("@CRLF");
			String[] f = (crlf == -1 ? rest : rest.substring(0, crlf)).split("\\s+");
			if (f.length < 2) {
				return "ERROR getmon <metric> <monitor> <interval>\n";
			}
			String value = statusValue(f[0]);
			return value == null ? "ERROR unknown metric " + f[0] + "\n" : f[1] + " " + f[0] + " " + value + "\n";
		}
		case "query":
			return query(rest);
		case "status":
			try (Connection c = connect();
					PreparedStatement ps = c.prepareStatement("SELECT VARIABLE_NAME, VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS"
							+ " WHERE VARIABLE_NAME LIKE ? ORDER BY VARIABLE_NAME")) {
				ps.setString(1, rest.isEmpty() ? "%" : rest);
				try (ResultSet rs = ps.executeQuery()) {
					return table(rs);
				}
			}
		default:
			return "ERROR unknown action: " + cmd + "\n";
		}
	}

	private String statusValue(String metric) throws SQLException {
		try (Connection c = connect();
				PreparedStatement ps = c.prepareStatement("SELECT VARIABLE_VALUE FROM information_schema.GLOBAL_STATUS WHERE VARIABLE_NAME = ?")) {
			ps.setString(1, metric);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private String query(String sql) throws SQLException {
		try (Connection c = connect(); Statement st = c.createStatement()) {
			if (st.execute(sql)) {
				try (ResultSet rs = st.getResultSet()) {
					return table(rs);
				}
			}
			return st.getUpdateCount() + " rows affected\n";
		}
	}

	private static String table(ResultSet rs) throws SQLException {
		StringBuilder sb = new StringBuilder();
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			sb.append(md.getColumnLabel(i)).append("\t| ");
		}
		sb.append('\n');
		while (rs.next()) {
			for (int i = 1; i <= md.getColumnCount(); i++) {
				sb.append(rs.getString(i)).append("\t| ");
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	private static String unquote(String s) {
		return s.length() > 1 && s.startsWith("\"") && s.endsWith("\"") ? s.substring(1, s.length() - 1) : s;
	}

	private Connection connect() throws SQLException {
		return DriverManager.getConnection(jdbc, user, password);
	}

	@Override
	public void close() throws IOException {
		running = false;
		server.close();
	}
}
