package com.britevio.shared.io;

import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counterpart of SDataOutputStream. Strings and file blocks go through Cryptor with the shared
 * key, while numbers are plain big-endian.
 */
public class SDataInputStream implements DataInput, AutoCloseable {

	public final static int MAX_BYTES_LENGTH = 250000000;
	public final static int MAX_STRING_LENGTH = 80 * 1024 * 1024;

	protected DataInputStream stream = null;
	protected int lastProtocolVersion = 1;
	// общий ключ
	private String secretKey = "";
	private boolean isTrace = false;

	protected SDataInputStream() {
		super();
	}

	public SDataInputStream(InputStream in) {
		this();
		setIS(in);
	}

	/**
	 * On any exception the whole process exits with code 876.
	 */
	protected void setIS(InputStream in) {
		try {
			stream = new DataInputStream(in);
		} catch (Exception e) {
			RTLogger.print(1, "Error setting Stream ", e);
			System.exit(876);
		}
	}

	public InputStream getInputStream() {
		return stream;
	}

	public int getLastProtocolVersion() {
		return lastProtocolVersion;
	}

	/**
	 *
	 * @param defaultReturnValue
	 *            значение, которое надо отдать, если строку получить не удалось
	 * @return прочитанная строка или значение по умолчанию
	 */
	public String readUTF(String defaultReturnValue) {
		// Any read error is logged and swallowed, and the default is returned instead.
		String res = defaultReturnValue;
		try {
			res = readUTF();
		} catch (Exception e) {
			RTLogger.print(5, "", e);
		}
		return res;
	}

	/**
	 * Читает закодированную строку из потока
	 *
	 * @return строка, декодированная данные
	 * @throws IOException
	 */
	@Override
	public String readUTF() throws IOException {

		// The version goes in and back through a one-element array, so the version seen in this
		// string is kept for the next read and for readFile.
		int[] refProtocolVersion = new int[] { lastProtocolVersion };
		String result = Cryptor.readUTFV3(this, secretKey, refProtocolVersion);
		lastProtocolVersion = refProtocolVersion[0];

		if (isTrace)
			RTLogger.print(5, this + " str(" + result + ")");

		return result;
	}

	private final byte[] intBuf = new byte[4];

	@Override
	public int readInt() throws IOException {
		stream.readFully(intBuf);
		// Big-endian, as in DataInputStream.readInt. The shared field buffer means one instance
		// must not be read from two threads at once.
		int i = (((intBuf[0] & 0xff) << 24) | ((intBuf[1] & 0xff) << 16) | ((intBuf[2] & 0xff) << 8) | (intBuf[3] & 0xff));
		// -1 is the block terminator and is not traced.
		if (isTrace && i != -1)
			RTLogger.print(5, this + " int(" + i + ")");

		return i;
	}

	@Override
	public char readChar() throws IOException {
		return stream.readChar();
	}

	private final byte[] longBuf = new byte[8];

	@Override
	public long readLong() throws IOException {
		stream.readFully(longBuf);
		// Eight big-endian bytes. For example, 00 00 00 00 00 00 01 00 gives 256.
		long res = (((long) (longBuf[0] & 0xff) << 56) | ((long) (longBuf[1] & 0xff) << 48) | ((long) (longBuf[2] & 0xff) << 40) | ((long) (longBuf[3] & 0xff) << 32) | ((long) (longBuf[4] & 0xff) << 24) | ((long) (longBuf[5] & 0xff) << 16) | ((long) (longBuf[6] & 0xff) << 8) | (long) (longBuf[7] & 0xff));
		if (isTrace && res != -1)
			RTLogger.print(5, this + " long(" + res + ")");

		return res;
	}

	@Override
	public float readFloat() throws IOException {
		return stream.readFloat();
	}

	@Override
	public double readDouble() throws IOException {
		return stream.readDouble();
	}

	@Override
	public String readLine() throws IOException {
		return stream.readLine();
	}

	@Override
	public boolean readBoolean() throws IOException {
		return stream.readBoolean();
	}

	@Override
	public byte readByte() throws IOException {
		return stream.readByte();
	}

	@Override
	public int readUnsignedByte() throws IOException {
		return stream.readUnsignedByte();
	}

	@Override
	public short readShort() throws IOException {
		return stream.readShort();
	}

	@Override
	public int readUnsignedShort() throws IOException {
		return stream.readUnsignedShort();
	}

	// Чтение из стрима

	public int read() throws IOException {
		int read = stream.read();
		if (isTrace && read != -1)
			RTLogger.print(5, this + " intch(" + (char) read + ")");

		return read;
	}

	/**
	 * Читает байты из потока
	 *
	 * @param v
	 *            массив чтения байт
	 * @throws IOException
	 */
	public int read(final byte[] v) throws IOException {
		// May read fewer bytes than v.length, so use readFully when the exact count matters.
		return stream.read(v);
	}

	/**
	 * Читает байты из потока
	 *
	 * @param v
	 *            массив чтения байт
	 * @throws IOException
	 */
	@Override
	public void readFully(byte[] v) throws IOException {
		stream.readFully(v);
	}

	/**
	 * Читает количество байт до массива, начиная с offset -ого
	 *
	 * @param b
	 * @param off
	 * @param len
	 * @throws IOException
	 */
	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		stream.readFully(b, off, len);
	}

	/**
	 * Пропускает N - байт в потоке
	 *
	 * @param n
	 *            количество байт, которые нужно пропустить
	 * @return количество реально пропущенных байт
	 * @throws IOException
	 */
	@Override
	public int skipBytes(int n) throws IOException {
		return stream.skipBytes(n);
	}

	/**
	 * В InputStream есть данные для обработки?
	 *
	 * @return количество непрочитанных байт в потоке
	 * @throws IOException
	 */
	public int available() throws IOException {
		return stream.available();
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}

	/**
	 * Расшифровывает последовательность байт в стриме в файл
	 *
	 * @param fullPath
	 *            путь к файлу
	 * @return статус записи
	 * @throws IOException
	 */
	public boolean readFile(String fullPath) throws IOException {
		// Uses the version detected by the last readUTF. readFileEncoded instead reads the version
		// from the stream.
		return Cryptor.readFile(this, fullPath, false, lastProtocolVersion, false, secretKey);
	}

	/**
	 * Расшифровывает последовательность байт в стриме в файл
	 *
	 * @param fullPath
	 *            путь к файлу
	 * @return статус записи
	 * @throws IOException
	 */
	public boolean readFileEncoded(String fullPath) throws IOException {
		// The first int is the version written by writeFileEncoded.
		return Cryptor.readFile(this, fullPath, true, stream.readInt(), false, secretKey);
	}

	/**
	 * Расшифровывает последовательность байт в стриме в файл
	 *
	 * @param fullPath
	 *            путь к файлу
	 * @param append
	 *            опция добавления данных в файл
	 * @return статус записи
	 * @throws IOException
	 */
	public boolean readFileEncoded(String fullPath, boolean append) throws IOException {
		return Cryptor.readFile(this, fullPath, true, stream.readInt(), append, secretKey);
	}

	/** вычитывает блоки файла из потока, не записывая их в файл, и возвращает прочитанные байты */
	public byte[] readFileToNULL(String fullPath) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the data
		// after this block.
		try (ByteArrayOutputStream stream = baos) {

			byte[] inArr = new byte[0];
			int blockSize = -1;
			while ((blockSize = readInt()) != -1) {
				RTLogger.print(1, "/DEV/NULL:> Reading bytes: %s file: %s", blockSize, fullPath);
				if ((blockSize < 0) || (blockSize > MAX_BYTES_LENGTH))
					throw new IOException("transport failed--" + blockSize);
				inArr = new byte[blockSize];
				// Blocks are read raw from the underlying stream and are not decoded.
				this.stream.readFully(inArr);
				baos.write(inArr, 0, blockSize);
			}
		} catch (Exception e) {
			RTLogger.print(5, "", e);
			throw e;
		}
		return baos.toByteArray();
	}

	/**
	 * Set this before reading strings or encoded files, because every Cryptor call here uses it.
	 */
	public void setSecretKey(String agentHash) {
		this.secretKey = agentHash;
	}

	public String getSecretKey() {
		return this.secretKey;
	}

	// --------------------
	/**
	 * @return the isTrace
	 */
	public boolean isTrace() {
		return isTrace;
	}

	/**
	 * @param trace
	 *            the isTrace to set
	 */
	public void setTrace(boolean trace) {
		this.isTrace = trace;
	}

}
