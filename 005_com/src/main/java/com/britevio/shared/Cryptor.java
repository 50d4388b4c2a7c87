/*
 * Converts strings and file contents to and from framed byte streams for transport, in several
 * protocol versions. Writers emit an optional negative version marker, then a length, then a
 * payload from writeEncoded, which hands each version to CommTokenManager. readUTFV3 reads the
 * marker back to choose the version, and readEncoded reverses the encoding. String frames travel
 * as Base64 text through Base64Coder, while files travel as length-prefixed blocks ended by a
 * non-positive length. A separate digit-only scheme in encrypt and decrypt shifts each byte by
 * DIFF, and short V1 and V2 results are kept in static caches shared by every caller.
 */
package com.britevio.shared;

import com.talvazo.utils.CommTokenManager;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.LRUConcurrentCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Write UTF, to be transported to the other side of the connection, and read UTF, upon receipt
 */

public class Cryptor {

	/**
	 * Matches only strings made entirely of ASCII digits; decrypt uses it to tell the digit scheme
	 * apart from Base64 frames.
	 */
	private static Pattern digitsPattern = Pattern.compile("\\d+");
	/**
	 * Offset added to every byte in the digit scheme; since bytes run from -128 to 127, each code
	 * lands in 177..432 and is always exactly three digits.
	 */
	private static final int DIFF = 305;
	/**
	 * Cap on the characters writeUTF encodes; longer strings are cut to this many chars first.
	 */
	private static final int MAX_STRING_LENGTH = 80 * 1024 * 1024; //80MB
	/**
	 * Largest payload length readUTFV3 accepts; a first int above it or below zero must be a
	 * version marker.
	 */
	private static final int MAX_BYTES_LENGTH = 250 * 1000 * 1000;//250MB;

	/**
	 * Only strings shorter than this many chars are looked up in or stored to the caches.
	 */
	private static  final int USE_CACHE_MAX_STRING_LENGTH = 10;

	/**
	 * Maps a plain string to its encrypted payload, with a capacity of 5000 entries per version;
	 * static, so shared by every caller.
	 */
	private static LRUConcurrentCache<String, byte[]> cacheV1 = new LRUConcurrentCache<String, byte[]>(5000);
	private static LRUConcurrentCache<String, byte[]> cacheV2 = new LRUConcurrentCache<String, byte[]>(5000);
	private static Charset charset = StandardCharsets.UTF_8;

	/**
	 * Set by the static block; when true, decoded strings are interned.
	 */
	private static boolean useIntern = false;
	private static final String v4key = "<V4_SECRET_KEY>";

	static {
		// Takes the first five chars of the runtime version and drops the dots, e.g. "1.7.0_80"
		// gives "170", which enables interning; a string of five chars or fewer is parsed as it
		// is, and a parse failure is only logged, leaving useIntern false.
		try {
			String jver = Runtime.class.getPackage().getImplementationVersion();
			if (jver != null && jver.length() > 5) {
				jver = jver.substring(0, 5).replace(".", "");
			}
			if (jver != null) {
				int ver = Integer.parseInt(jver);

				if (ver >= 170) {
					useIntern = true;
				}
			}
		} catch (Exception e) {
			RTLogger.print(1, e.getMessage());
		}
	}

	/**
	 * Each byte of the platform-default encoding becomes three decimal digits of byte + DIFF, e.g.
	 * 'A' (65) gives "370" and byte -28 gives "277", so the output is three chars per byte.
	 */
	public static String encrypt(String in) {
		StringBuilder out = new StringBuilder();
		int index = 0;
		for (byte value : in.getBytes()) {
			index = value;
			index += DIFF;
			if (9 < index && index < 100) {
				out.append("0");
			} else if (index < 9) {
				out.append("00");
			}
			out.append(index);
		}
		return out.toString();
	}

	public static String decrypt(String in) {
		if (in == null || in.length() == 0) {
			return in;
		}

		// Anything that is not all digits is treated as a Base64 frame and handed to decrypt2.
		if (!digitsPattern.matcher(in).matches()) {
			return decrypt2(in);
		}

		try {
			int index = 0;
			byte[] decoded = new byte[in.length() / 3];
			// Reads three-digit groups, each minus DIFF, e.g. "370" gives 65; a length that is not
			// a multiple of three makes substring throw, which is reported as a RuntimeException.
			for (int i = 0; i < in.length(); i += 3) {
				String chunk = in.substring(i, i + 3);
				int code = Integer.parseInt(chunk) - DIFF;
				decoded[index] = (byte) code;
				index++;
			}
			return new String(decoded);
		} catch (Throwable e) {
			throw new RuntimeException("Decryption failed!");
		}
	}

	/**
	 * Returns null or empty input unchanged, and an empty string when the frame cannot be read.
	 */
	public static String decryptV3(String in, String secretKeyV3) {
		if (in == null || in.length() == 0) {
			return in;
		}
		try {
			return readUTFV3(in, secretKeyV3);
		} catch (IOException e) {
			RTLogger.print(1, e.getMessage());
		}
		return "";
	}
	/*
	* Decrypt With static secret key;
	* */
	public static String decryptV4(String in) {
		if (in == null || in.length() == 0) {
			return in;
		}
		try {
			return readUTFV3(in, v4key);
		} catch (IOException e) {
			RTLogger.print(1, e.getMessage());
		}
		return "";
	}

	public static String encrypt2(String in) {
		try {
			// Version 1 frame: no marker, just the length and the CommTokenManager V1 payload,
			// then Base64 text.
			return Base64Coder.encodeLines(writeUTF(in, 1,""));
		} catch (IOException e) {
            RTLogger.print(1, e.getMessage());
		}
		return "";
	}

	private static String decrypt2(String in) {
		if (in == null || in.length() == 0) {
			return in;
		}
		// Sentinel returned when readUTF throws; the throwable is only logged.
		String res = "error32256";
		try {
			res = readUTF(in);
		} catch (Throwable e) {
            RTLogger.print(1, e.getMessage());
		}
		return res;
	}

	public static String encrypt3(String in) {
		try {
			return Base64Coder.encodeLines(writeUTF(in, 2, ""));
		} catch (IOException e) {
			RTLogger.print(1, e.getMessage());
		}
		return "";
	}

	public static String encrypt4(String in) {
		try {
			// Version 4 uses the class's static key, so decryptV4 and readUTF can read the result
			// without a key from the caller.
			return Base64Coder.encodeLines(writeUTF(in, 4, v4key));
		} catch (IOException e) {
			RTLogger.print(1, e.getMessage());
		}
		return "";
	}

	public static byte[] writeUTF(String msg, int version, String secretKeyV3) throws IOException {
		// Versions 3 and up need a non-empty key, and this check runs before anything is written.
		if ((version >= 3) && secretKeyV3.isEmpty()) {
			throw new IllegalStateException("Please define the secret key first for V3");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bos);
		try {
			// Every marker is negative, so readUTFV3 can tell it from a V1 length, which is never
			// negative; version 1 and any version outside 0 to 4 write no marker.
			switch (version) {
				case 0:
					stream.writeInt(-30); //mean identifier for pure
					break;
				case 1: //V1 - no need to write anything
					break;
				case 2: //V2 - it's a special case - we have no any unique flag, but as per spec it cannot be 0, -1 is also not possible now, let's use say -5 ;-)
					stream.writeInt(-5);
					break;
				case 3:
					stream.writeInt(-10);
					break;
				case 4:
					stream.writeInt(-20);
					break;

			}
			// Null and empty input both become a length of 0, which readUTFV3 turns back into an
			// empty string.
			if ((msg != null) && (!msg.equals(""))) {
				if (msg.length() > MAX_STRING_LENGTH) {
					msg = msg.substring(0, MAX_STRING_LENGTH);
				}
				byte[] cached = null;
				// Only V1 and V2 have caches; on a hit the stored payload is written without
				// encrypting again.
				if (msg.length() < USE_CACHE_MAX_STRING_LENGTH) { //short strings only
					switch (version) { //determine cache to be used
						case 1:
							cached = cacheV1.get(msg);
							break;
						case 2:
							cached = cacheV2.get(msg);
							break;
						default:
							break;
					}
				}
				if (cached != null) {
					stream.writeInt(cached.length);
					stream.write(cached);
				} else {
					byte[] toEnc = msg.getBytes(charset);
					byte[] enc = writeEncoded(toEnc, 0, toEnc.length, version, secretKeyV3);
					if(enc != null) {//if because we want return 0 for null, but not return null.
						stream.writeInt(enc.length);
						stream.write(enc);
						// Stores the fresh payload so later calls with the same short string skip
						// encryption.
						if (msg.length() < USE_CACHE_MAX_STRING_LENGTH) { //only short and frequently used
							switch (version) { //determine cache to be used
								case 1:
									cacheV1.put(msg, enc);
									break;
								case 2:
									cacheV2.put(msg, enc);
									break;
								default:
									break;
							}
						}
					} else {
							// A null from CommTokenManager is framed as length 0.
							stream.writeInt(0);
					}
				}
			} else {
				stream.writeInt(0);
			}
		} finally {
			stream.close();
		}
		return bos.toByteArray();
	}

	public static byte[] writeFileEncoded(InputStream input, long maxChunkSize, int version, String secretKeyV3) throws IOException { //maxChunkSize - maximum bytes to encode per file
		if ((version >= 3) && secretKeyV3.isEmpty()) {
			throw new IllegalStateException("Please define the secret key first for V3");
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(bos);

		try {
			// File frames start with the plain version number, not the negative marker that
			// writeUTF uses.
			stream.writeInt(version);
			int BUFFER_SIZE = 64 * 1024;
			byte[] buffer = new byte[BUFFER_SIZE];
			long sent = 0;
			int count = -1;
			// The limit is checked before each read, so output can pass maxChunkSize by up to one
			// buffer: with a limit of 100000 and full 65536-byte reads, two blocks (131072 bytes)
			// are sent.
			while ((sent < maxChunkSize) && ( (count = input.read(buffer)) != -1)) {
				byte[] enc = writeEncoded(buffer, 0, count, version, secretKeyV3);
				stream.writeInt(enc.length);
				stream.write(enc);
				sent += count;
			}
			// readFile stops at any length of 0 or less, so this value ends its loop.
			stream.writeInt(-1);//signal of end if any
		} finally {
			stream.close();
		}
		return bos.toByteArray();
	}

	/**
	 * Encoded UTF out of the input string
	 *
	 * @param source
	 * @param defaultReturnValue
	 * @return - read value
	 */
	public static String readUTF(String source, String defaultReturnValue) {
		String res = defaultReturnValue;
		try {
			// Any failure is logged, and the default is returned instead.
			res = readUTF(source);
		} catch (Exception e) {
			RTLogger.print(1, e.getMessage());
		}
		return res;
	}

	/**
	 * Encoded UTF out of the input DataInputStream
	 *
	 * @param source
	 * @param defaultReturnValue
	 * @return - read value
	 */
	public static String readUTF(DataInputStream source, String defaultReturnValue) {
		String res = defaultReturnValue;
		try {
			res = readUTF(source);
		} catch (Exception e) {
			RTLogger.print(1, e.getMessage());
		}
		return res;
	}

	/**
	 * @param source
	 * @return - value read
	 * @throws IOException
	 */
	public static String readUTF(String source) throws IOException {
		// Treats the string as Base64 of a frame; a V3 or V4 frame is decrypted with the static
		// key.
		return readUTFV3(source, v4key);
	}

	/**
	 * Reads from source and decrypts with the static key; the protocol version used is not returned.
	 *
	 * @param source
	 * @return - value read
	 * @throws IOException
	 */
	public static String readUTF(DataInputStream source) throws IOException {
		return readUTFV3(source, v4key, new Integer[1]);
	}

	/**
	 * Reads one frame: a first int from 0 to MAX_BYTES_LENGTH is a V1 length, while -30, -20, -10
	 * and -5 mean versions 0, 4, 3 and 2, and the length follows. The version found is stored in
	 * lastProtocolVersion[0], so callers pass a one-element array. Each failure is logged and
	 * rethrown as an IOException.
	 */
	public static String readUTFV3(DataInputStream source, String secretKeyV3, Integer[] lastProtocolVersion) throws IOException {
		String result = null;
		int version = 1;
		int size = 0;
		try {
			size = source.readInt();
			if ((size < 0) || (size > MAX_BYTES_LENGTH)) { //can be just V1
				switch (size) {
					case -30:
                        size = source.readInt();
						version = 0;
						break;
					case -20:
						size = source.readInt();
						version = 4;
						break;
					case -10:
						size = source.readInt();
						version = 3;
						break;
					case -5:
						size = source.readInt();
						version = 2;
						break;
					case 557933411: //transport re-assigned code
						throw new IOException("Agent was re-assigned to another server???");
					default:
						throw new IOException("transport failed" + size);
				}
			}
			// Version 4 falls back to the static key when none is given.
			if ((version == 4) && (secretKeyV3 == null)) {
				secretKeyV3 = v4key;
			}
			if (((version == 3) || (version == 4)) && secretKeyV3.isEmpty()) {
				throw new IllegalStateException("Please define the secret key first for V3");
			}
			lastProtocolVersion[0] = version; //return it back.
			if (size == 0) { //possible case, return empty without exception
				return "";
			}
			// Checks again the length read after a marker, which can also be out of range.
			if ((size < 0) || (size > MAX_BYTES_LENGTH)) {
				throw new IOException("transport failed--" + size);
			}
			byte[] toDec = new byte[size];
			source.readFully(toDec);
			byte[] dec = readEncoded(toDec,version,secretKeyV3);
			// A null from the decryptor is reported as a wrong key.
			if (dec == null) {
				throw new IOException("Incorrect transport SecretKey");
			}
			// Interning lets equal decoded strings share one instance.
			if(useIntern) {
				result = new String(dec, charset).intern();
			}
			else{
				result = new String(dec, charset);
			}
		} catch (Exception e) {
			RTLogger.print(1, e.getMessage());
			throw (e instanceof IOException) ? (IOException) e : new IOException(e.getMessage(), e);
		}
		return result;
	}

	/**
	 * start and length pick the slice to encode; version 0 and unknown versions return a plain
	 * copy of that slice, e.g. start 2 with length 3 copies indexes 2 to 4.
	 */
	public static byte[] writeEncoded(byte[] toEnc, int start, int length, int version, String secretKeyV3) {
		byte[] enc;
		switch (version) {
			case 0:
				enc = Arrays.copyOfRange(toEnc, start, start+length);
				break;
			case 1:
				enc = CommTokenManager.encryptV1(toEnc, start, length);
				break;
			case 2:
				enc = CommTokenManager.encryptV2(toEnc, start, length);
				break;
			case 3:
				enc = CommTokenManager.encryptV3(toEnc, secretKeyV3, start, length);
				break;
			case 4:
				enc = CommTokenManager.encryptV4(toEnc, secretKeyV3, start, length);
				break;

			default:
				enc = Arrays.copyOfRange(toEnc, start, start+length);
				break;
		}
		return enc;
	}

	/**
	 * Version 0 returns the same array rather than a copy, and unknown versions are decoded with
	 * decryptV1.
	 */
	private static byte[] readEncoded(byte[] toDec, int version, String secretKeyV3) {
		byte[] dec = null;
		switch (version) {
			case 0:
				dec = toDec;
				break;
			case 1:
				dec = CommTokenManager.decryptV1(toDec);
				break;
			case 2:
				dec = CommTokenManager.decryptV2(toDec);
				break;
			case 3:
				dec = CommTokenManager.decryptV3(toDec, secretKeyV3);
				break;
			case 4:
				dec = CommTokenManager.decryptV4(toDec, secretKeyV3);
				break;

			default:
				dec = CommTokenManager.decryptV1(toDec);
				break;
		}
		return dec;
	}

	public static String readUTFV3(String source, String secretKeyV3) throws IOException {
		String result = null;

		// Removes literal backslash-r-backslash-n text as well as real CRLF breaks before Base64
		// decoding, so escaped and line-wrapped input both reach decodeLines as one line.
		source = source.replace("\\r\\n", "");
		source = source.replace("\r\n", "").trim();

		byte[] arr = Base64Coder.decodeLines(source);

		ByteArrayInputStream byteIn = new ByteArrayInputStream(arr);
		DataInputStream stream = new DataInputStream(byteIn);
		try {
			result = readUTFV3(stream, secretKeyV3, new Integer[1]);
		} finally {
			stream.close();
		}
		return result;
	}

	/**
	 * Writes decoded blocks to fullPath, creating missing parent folders; block lengths are read
	 * from the stream's current position, while the version comes from the parameter.
	 */
	public static boolean readFile(DataInputStream stream, String fullPath, boolean isDecode, int version, boolean append, String secretKeyV3) throws FileNotFoundException, IOException {
		boolean success = true;
		// Backslashes become slashes, so the parent folder is found with either separator style.
		fullPath = fullPath.replace('\\', '/');
		if (fullPath.indexOf('/') != -1) {
			String dir = fullPath.substring(0, fullPath.lastIndexOf('/'));

			File fdir = new File(dir);
			if (!fdir.exists()) { //Create in case not exists
				if (!fdir.mkdirs()) {
					RTLogger.print(1, "error mkdirs {}", dir);
					throw new FileNotFoundException("dir: " + dir);
				}
			}
		}
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		fos = new FileOutputStream(fullPath, append);
		bos = new BufferedOutputStream(fos);
		try {
			int blockSize = -1;
			byte[] block = new byte[64*1024];
			// Any length of 0 or less, such as the -1 written by writeFileEncoded, ends the loop.
			while ((blockSize = stream.readInt()) > 0 ) {
				RTLogger.print(5, "Reading bytes: " + blockSize + " file: "+fullPath);
				// The 64 KB buffer is reused for full-size blocks; other sizes get an exact-size
				// array, because readFully fills the whole array.
				if(blockSize != block.length){
					block = new byte[blockSize];
				}
				stream.readFully(block);
				if(isDecode) {
					block = readEncoded(block,version,secretKeyV3);
				}
				bos.write(block);
			}
		} catch(Exception e){
			success = false;
			RTLogger.print(1, e.getMessage(), e);
			// Errors are logged and rethrown as an IOException after the finally block closes both
			// streams.
			throw new IOException(e.getMessage());
		}
		finally {
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return success;
	}

}
