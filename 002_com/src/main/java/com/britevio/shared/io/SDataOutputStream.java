package com.britevio.shared.io;

import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SDataOutputStream implements AutoCloseable {

	/** Версия кодировщика SDataOutputStream */
	int version = 1;
	// общий ключ
	private String secretKey = "";
	private boolean isTrace = false;

	protected DataOutputStream stream = null;
	private OutputStream out = null;

	/**
	 * setVersion is called from the constructor, so a subclass override runs before the subclass's
	 * own fields are set.
	 */
	public SDataOutputStream(OutputStream in, int version) {
		setVersion(version);
		setOS(in);
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	@Deprecated
	public SDataOutputStream(OutputStream in) {
		this(in, 1);
	}

	protected SDataOutputStream() {
		super();
	}

	protected void setOS(OutputStream in) {
		try {
			out = in;
			stream = new DataOutputStream(out);
		} catch (Exception e) {
			RTLogger.print(1, "Error setting stream ", e);
			System.exit(876);
		}
	}

	// ---------------NEW ENCODING ----------------------

	/**
	 * Записывает закодированную строку в поток
	 *
	 * @param msg
	 *            кодируемая строка
	 * @throws IOException
	 */
	public void writeUTF(String msg) throws IOException {

		if (isTrace)
			RTLogger.print(5, this + " str(" + msg + ")");

		// Cryptor returns the complete bytes for the string, and they are written as is with no
		// further framing here.
		byte[] encBytes = Cryptor.writeUTF(msg, version, secretKey);
		stream.write(encBytes);
	}

	/**
	 * Записывает байты из файла в стрим (шифрование на лету) Возвращает статус
	 *
	 * @param fis
	 *            открытый поток для чтения
	 * @return статус записи файла
	 * @throws IOException
	 */
	public boolean writeFileEncoded(InputStream fis, long maxChunkSize) throws IOException {
		stream.writeInt(version);
		byte[] arr = new byte[1024];
		int countB = -1;
		long sent = 0;
		while (sent < maxChunkSize && (countB = fis.read(arr)) != -1) {
			byte[] chunkBytes = Cryptor.writeEncoded(arr, 0, countB, version, secretKey);
			stream.writeInt(chunkBytes.length);
			stream.write(chunkBytes);
			sent += countB;
		}
		// The -1 terminator ends the chunk list for readFileEncoded.
		writeInt(-1);
		return countB == -1;
	}

	/**
	 * запись закодированного массива байт
	 *
	 * @param toEnc
	 *            исходный массив для трансформации
	 * @throws IOException
	 */
	protected void writeEncoded(byte[] toEnc) throws IOException {
		byte[] fileBytes = Cryptor.writeEncoded(toEnc, 0, toEnc.length, version, secretKey);
		stream.writeInt(fileBytes.length);
		stream.write(fileBytes);
	}

	public OutputStream getOutputStream(){
		return out;
	}

	public void writeInt(int i) throws IOException {
		if (isTrace)
			RTLogger.print(5, this + " int(" + i + ")");

		stream.writeInt(i);
	}

	public void writeChar(int i) throws IOException {
		stream.writeChar(i);
	}

	public void writeLong(long i) throws IOException {
		stream.writeLong(i);
	}

	public void writeDouble(double i) throws IOException {
		stream.writeDouble(i);
	}

	public void writeBoolean(boolean i) throws IOException {
		stream.writeBoolean(i);
	}

	public void write(int i) throws IOException {
		if (isTrace)
			RTLogger.print(5, this + " intch(" + (char) i + ")");

		stream.write(i);
	}

	/**
	 * Записывает массив байт в поток
	 *
	 * @param v
	 *            массив байт для записи
	 * @throws IOException
	 */
	public void write(byte[] v) throws IOException {
		stream.write(v);
	}

	/**
	 * Записывает определенное количество байт в поток
	 *
	 * @param v
	 *            массив байт для записи
	 * @param start
	 *            позиция в массиве с которой начониаем запись
	 * @param len
	 *            количество байт для записи
	 * @throws IOException
	 */
	public void write(byte[] v, int start, int len) throws IOException {
		stream.write(v, start, len);
	}

	public void flush() throws IOException {
		stream.flush();
	}

	@Override
	public void close() throws IOException {
		stream.close();
	}

	// ---------------UNCODED--------------------------

	/**
	 * Записывает постранично содержимое файла в поток
	 *
	 * @param fis
	 *            открытый поток для чтения файла
	 * @throws IOException
	 */
	public void writeFile(InputStream fis) throws IOException {
		byte[] arr = new byte[64 * 1024];
		int countB = -1;
		while ((countB = fis.read(arr)) != -1) {
			writeInt(countB);
			write(arr, 0, countB);
		}
		writeInt(-1);
	}

	/**
	 * Записывает последовательность байт в стрим
	 *
	 * @param content
	 *            пишемый массив байт
	 * @throws IOException
	 */
	public void writeBytes(byte[] content) throws IOException {
		writeInt(content.length);
		write(content);
		writeInt(-1);
	}

	/** установка общего ключа */
	public void setSecretKey(String agentHash) {
		this.secretKey = agentHash;
	}

	public String getSecretKey() {
		return this.secretKey;
	}

	/**
	 * @return the isTrace
	 */
	public boolean isTrace() {
		return isTrace;
	}

	/**
	 * @param trace the isTrace to set
	 */
	public void setTrace(boolean trace) {
		this.isTrace = trace;
	}

}
