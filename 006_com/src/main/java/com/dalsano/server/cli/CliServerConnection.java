/*
 * Holds the connection settings and talks to the server over a socket. Settings come from single
 * flags (-s, -t, -u, -p), each of which increments cnt_changes, or from a properties file with
 * Host, User, Port and EnPass keys. connectAndRun and testConnection share one handshake: read a
 * greeting and, if it is "login", send the user, expect "password", send the encrypted password
 * and expect "OK". storeConfig writes the settings to a file only after testConnection succeeds.
 * Failures are wrapped in CommandProcessingException, which keeps the exit code of an
 * ExceptionWithExitCode cause or uses -1.
 */
package com.dalsano.server.cli;

import com.britevio.ctrl.sc.IServerAuth;
import com.britevio.shared.io.SDataInputStream;
import com.britevio.shared.io.SDataOutputStream;
import com.dalsano.server.cli.cmds.AbstractCommand;
import com.dalsano.server.cli.cmds.CommandResult;
import com.dalsano.server.cli.exceptions.CommandProcessingException;
import com.dalsano.server.cli.exceptions.ExceptionWithExitCode;
import com.dalsano.server.cli.exceptions.InvalidInputException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Properties;

public class CliServerConnection
{
	private static final String EXIT = "EXIT";

	private Credentials credentials = new Credentials();

	/**
	 * Only setByCfg reads this counter, so the check depends on argument order: "-u x -f cfg"
	 * fails, while "-f cfg -u x" loads the file and then overrides the user.
	 */
	private int cnt_changes = 0;

	private boolean incorrectConnectionPattern = false;

	private String pathForConfigStore = null;

	public CommandResult connectAndRun(final AbstractCommand cmd) throws CommandProcessingException
	{
		SDataOutputStream os = null;
		SDataInputStream is = null;

		Socket sock = null;

		try
		{
			sock = new Socket(credentials.getHostName(), credentials.getPort());
			// The read timeout comes from the command, so a single readUTF that blocks longer than
			// that fails and is reported with code -1.
			sock.setSoTimeout(cmd.getTimeoutMilliseconds());
			sock.setSoLinger(true, 1);

			is = new SDataInputStream(sock.getInputStream());
			os = new SDataOutputStream(sock.getOutputStream(), 1);


			final String greeting = is.readUTF();
			String res = "OK";
			// The greeting is compared ignoring case. Any greeting other than "login" skips the
			// credential exchange, and "valid" also prints "valid" at once, ahead of Cli's
			// buffered output.
			if (greeting.equalsIgnoreCase("login"))
			{
				os.writeUTF(credentials.getUser());

				final String nextStr = is.readUTF();
				if (!nextStr.equalsIgnoreCase("password"))
				{
					// Thrown inside the try, so callers receive it wrapped in
					// CommandProcessingException with this message and code.
					throw new InvalidInputException("Username/Password incorrect!", -3);
				}
				os.writeUTF(credentials.getPasswordEncrypted());
				final String response = is.readUTF();
				// Unlike the greeting and the prompt, the final reply must be exactly "OK", with
				// case counting.
				if (!response.equals("OK"))
				{
					throw new InvalidInputException("Username/Password incorrect!", -4);
				}
			}
			else if (greeting.equalsIgnoreCase("valid"))
			{
				res = "valid";
				System.out.println(res);
			}

			// The command reads and writes its own protocol on the same streams; the session is
			// closed in the finally block.
			return cmd.executeCommand(is, os);
		}
		catch (final Exception e)
		{
			String exceptionMsg = e.getMessage();
			// When there is no message, for example with a bare NullPointerException, the printed
			// stack trace becomes the text shown to the user.
			if ((exceptionMsg == null) || exceptionMsg.isEmpty())
			{
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				e.printStackTrace(new PrintWriter(out, true));
				exceptionMsg = out.toString();
			}

			throw new CommandProcessingException(exceptionMsg, e, e instanceof ExceptionWithExitCode ? ((ExceptionWithExitCode) e).getCode() : -1);
		}
		finally
		{
			// Each cleanup step has its own try, so one failure does not skip the later ones. If
			// the socket never opened, os and is are null and the resulting errors are absorbed.
			try
			{
				assert os != null;
				// "EXIT" is sent even after a failed command, so the server session is ended on
				// every path that got a stream.
				os.writeUTF(EXIT);
			}
			catch (final Throwable e) { }

			try
			{
				assert os != null;
				os.write(0);
				os.close();
			}
			catch (final Throwable e) { }

			try
			{
				assert is != null;
				is.close();
			}
			catch (final Throwable e) { }

			try
			{
				if (sock != null)
				{
					sock.close();
				}
			}
			catch (final Throwable e) { }
		}
	}

	/**
	 * Two order checks: any connection flag parsed earlier, or an earlier -fs, makes loading a
	 * file an error. A -fs given after -f is not detected here.
	 */
	public void setByCfg(final String cfg) throws InvalidInputException
	{
		if (cnt_changes >= 1)
		{
			incorrectConnectionPattern = true;
			throw new InvalidInputException("Config file should be read. But connection parameters are provided!", -1);
		}

		/*
		 * loading and storing the config in the same run is not allowed
		 */
		if (this.pathForConfigStore != null)
		{
			throw new InvalidInputException("Config cannot be loaded and stored at the same time", -1);
		}

		readConfigFile(cfg);
	}

	/**
	 * All four keys are required. If any is missing, a message is added and the settings stay
	 * unchanged; a missing file is also caught as IOException and only adds a message.
	 */
	public void readConfigFile(final String cfg)
	{
		try (FileInputStream fis = new FileInputStream(cfg))
		{
			final Properties props = new Properties();
			props.load(fis);

			final String[] val = new String[4];

			final String[] fields =
				{"Host", "User", "Port", "EnPass"};

			for (int i = 0; i < 4; i++)
			{
				val[i] = props.getProperty(fields[i]);
			}

			if (hasNoNull(val))
			{
				credentials.setHostName(val[0]);
				credentials.setUser(val[1]);
				credentials.setPasswordEncrypted(val[3]);
				// The port is parsed last, so a non-numeric Port leaves host, user and password
				// already applied when NumberFormatException propagates to Cli.main.
				credentials.setPort(Integer.parseInt(val[2]));
			}
			else
			{
				Cli.addMsg("Config file could not be read");
				incorrectConnectionPattern = true;
			}

		}
		catch (final IOException e)
		{
			Cli.addMsg("There was a problem with reading the config file.");
		}
	}

	/**
	 * Returns true for an empty array and false as soon as a null element is found.
	 */
	public boolean hasNoNull(final String[] input)
	{
		boolean result = true;

		for (final String s : input)
		{
			if (s == null)
			{
				result = false;
				break;
			}
		}
		return result;
	}

	public void setHost(final String host)
	{
		credentials.setHostName(host);
		cnt_changes++;
	}

	public void setPort(final int port)
	{
		credentials.setPort(port);
		cnt_changes++;
	}

	public void setUser(final String user)
	{
		credentials.setUser(user);
		cnt_changes++;
	}

	public void setPass(final String pass)
	{
		// The plain password is encrypted when it is set. The file holds only the encrypted value,
		// which readConfigFile restores with setPasswordEncrypted and does not encrypt again.
		credentials.setPassAndEncrypt(pass);
		cnt_changes++;
	}

	public IServerAuth getServerAuth()
	{
		return credentials;
	}

	/**
	 * A non-null path makes Cli.runCommand store the configuration instead of running a command.
	 */
	public void setPathForConfigStore(final String pathForConfigStore)
	{
		this.pathForConfigStore = pathForConfigStore;
	}

	public String getPathForConfigStore()
	{
		return pathForConfigStore;
	}

	/**
	 * Creates a connection that tests for connectivity and if the credentials are valid
	 * only used in storeConfig
	 */
	public boolean testConnection() throws CommandProcessingException
	{
		SDataOutputStream os = null;
		SDataInputStream is = null;

		Socket sock = null;

		try
		{
			sock = new Socket(credentials.getHostName(), credentials.getPort());
			sock.setSoTimeout(30000);
			sock.setSoLinger(true, 1);

			is = new SDataInputStream(sock.getInputStream());
			os = new SDataOutputStream(sock.getOutputStream(), 1);

			// read greeting
			final String greeting = is.readUTF();
			String res = "OK";
			if (greeting.equalsIgnoreCase("login"))
			{
				// enter username
				os.writeUTF(credentials.getUser());
				// read next String
				final String nextStr = is.readUTF();
				if (!nextStr.equalsIgnoreCase("password"))
				{
					throw new InvalidInputException("Username/Password incorrect!", -3);
				}
				os.writeUTF(credentials.getPasswordEncrypted());
				final String response = is.readUTF();
				if (!response.equals("OK"))
				{
					throw new InvalidInputException("Username/Password incorrect!", -4);
				}
			}
			else if (greeting.equalsIgnoreCase("valid"))
			{
				res = "valid";
				System.out.println(res);
			}

			// Here "EXIT" is written only on success; a failed login skips it and goes straight to
			// cleanup.
			os.writeUTF(EXIT);
			return true;
		}
		catch (final Exception e)
		{
			String exceptionMsg = e.getMessage();
			if ((exceptionMsg == null) || exceptionMsg.isEmpty())
			{
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				e.printStackTrace(new PrintWriter(out, true));
				exceptionMsg = out.toString();
			}

			throw new CommandProcessingException(exceptionMsg, e, e instanceof ExceptionWithExitCode ? ((ExceptionWithExitCode) e).getCode() : -1);
		}
		finally
		{
			try
			{
				assert os != null;
				os.write(0);
				os.close();
			}
			catch (final Throwable e) { }
			try
			{
				assert is != null;
				is.close();
			}
			catch (final Throwable e) { }
			try
			{
				if (sock != null)
				{
					sock.close();
				}
			}
			catch (final Throwable e) { }
		}

	}

	/**
	 * The connection is tested before the path is checked. A write error only adds a message and
	 * leaves the result code unchanged.
	 */
	public void storeConfig() throws InvalidInputException, CommandProcessingException
	{

		if (testConnection())
		{
			if (pathForConfigStore == null)
			{
				throw new InvalidInputException("Path for the Config file has to be provided");
			}
			try (FileOutputStream fos = new FileOutputStream(pathForConfigStore))
			{
				final Properties props = new Properties();
				props.setProperty("Host", credentials.getHostName());
				props.setProperty("Port", String.valueOf(credentials.getPort()));
				props.setProperty("User", credentials.getUser());
				props.setProperty("EnPass", credentials.getPasswordEncrypted());

				props.store(fos, "");

				Cli.addMsg("Successfully stored config file.");
			}
			catch (final Throwable e)
			{
				Cli.addMsg("There was an error writing the file");
			}
		}

	}
}
