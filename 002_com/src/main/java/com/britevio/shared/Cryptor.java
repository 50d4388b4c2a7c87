/*
 * Converts strings and streamed file data to and from several wire encodings. A digit-only scheme
 * is handled by encrypt and decrypt. The main format is a framed binary one: writeUTF and
 * writeFileEncoded write an optional negative version marker, an int length and bytes encoded by
 * CommTokenManager, usually carried as Base64 text. readUTFV3 reads a frame, takes the version
 * from the marker or from the caller's last-known version, decodes through readEncoded and builds
 * a UTF-8 string. Short version 1 and 2 results are cached, and read buffers are lent from a
 * shared power-of-two pool.
 */
package com.britevio.shared;

import com.talvazo.utils.CommTokenManager;
import com.britevio.log.RTLogger;
import com.britevio.shared.io.LRUConcurrentCache;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

public class Cryptor
{
	final private static Pattern NUMBER_PATTERN = Pattern.compile("\\d+");
	/**
	 * Added to each signed byte by encrypt and removed by decrypt; bytes -128..127 become
	 * 177..432, so every byte takes exactly three decimal digits.
	 */
	final private static int DIFF = 305;
	
	/**
	 * Largest first int that readUTFV3 accepts as a plain length; anything outside 0..this must be
	 * a known marker.
	 */
	final private static int MAX_BYTES_LENGTH = 250000000;
	
	/**
	 * writeUTF cuts longer strings to 83,886,080 chars (80 * 1024 * 1024) before encoding.
	 */
	final private static int MAX_STRING_LENGTH = 80 * 1024 * 1024;
	/**
	 * Only strings of 0..9 chars go through cacheV1 and cacheV2.
	 */
	final private static int USE_CACHE_MAX_STRING_LENGTH = 10;
	/**
	 * The stored array itself is written by later calls, so it must not be changed after being
	 * cached.
	 */
	final private static LRUConcurrentCache<String, byte[]> cacheV1 = new LRUConcurrentCache<>(5000);
	final private static LRUConcurrentCache<String, byte[]> cacheV2 = new LRUConcurrentCache<>(5000);
	final private static Charset charset = StandardCharsets.UTF_8;
	
	/**
	 * Built-in key for the version 4 helpers, also the fallback key in readUTF and readUTFV3.
	 */
	final private static String v4key = "boom";
	
	private static boolean useIntern = true;

	
	//shared byte[] pool to reuse blocks
	 private static final ByteArrayPool byteArrayPool = new ByteArrayPool();
	
	/**
	 * Each byte of the platform-default encoding of in becomes byte + DIFF in decimal, e.g. byte
	 * 65 gives "370". The result is all digits, which is how decrypt tells it apart from the
	 * Base64 formats.
	 */
	static public String encrypt(String in)
	{
		StringBuilder out = new StringBuilder();
		byte []b = in.getBytes();
		int o, q;
		
		for (byte value : b) {
			o = value;
			q = o + DIFF;
			
			if (9 < q && q < 100)
			{
				out.append("0");
			}
			else if (q < 9)
			{
				out.append("00");
			}

			out.append(q);
		}
		
		return out.toString();
	}
	
	/**
	 * Digit-only input is split into three-digit groups, each minus DIFF giving one byte, e.g.
	 * "370" gives 65; other input goes to decrypt2. Null and empty are returned unchanged.
	 */
	static public String decrypt(String in)
	{
		if (in == null || in.isEmpty()) return in;
		
		if (!NUMBER_PATTERN.matcher(in).matches()) return decrypt2(in);
		
		byte []mass = null;
		
		try
		{
			int index = 0;
			mass = new byte[in.length() / 3];
			
			int o = 0, v;
			String t;
			
			// With a length not divisible by three the last substring runs past the end, which
			// like any parse failure becomes the RuntimeException below.
			for (int i = 0; i < in.length(); i += 3)
			{
				t = in.substring(i, i + 3);
				
				v = Integer.parseInt(t);
				o = v - DIFF;
				
				mass[index] = (byte) o;
				index++;
			}
		}
		catch (Throwable e)
		{
			throw new RuntimeException("Decryption failed!");
		}
		
		return new String(mass);
	}
	
	/**
	 * An IOException is logged and rethrown wrapped in RuntimeException; unchecked exceptions,
	 * such as bad Base64, pass through as they are.
	 */
	static public String decryptV3(String in, String secretKeyV3)
	{
		if (in == null || in.isEmpty()) return in;
		
		String res = "";
		try {
			res = readUTFV3(in, secretKeyV3);
		} catch (IOException e) {
			RTLogger.print(1, e.getMessage());
			throw new RuntimeException("Decryption failed!", e);
		}
		
		return res;
	}
	
	static public String decryptV4(String in)
	{
		return decryptV3(in, v4key);
	}
	
	/**
	 * Version 1 frames carry no marker, so the reader must already assume version 1, as readUTF
	 * does. On IOException the empty string is returned.
	 */
	static public String encrypt2(String in)
	{
		String res = "";
		try {
			res = Base64.getEncoder().encodeToString(writeUTF(in, 1, ""));
		} catch (IOException e) {
			RTLogger.print(1, e.getMessage());
		}
		return res;
	}
	
	/**
	 * Unlike decryptV3 this never throws; any failure is logged and a fixed marker string is
	 * returned.
	 */
	static private String decrypt2(String in)
	{
		if (in == null || in.isEmpty()) return in;

		String res = "error32256";		

		try
		{
			res = readUTF(in);
		}
		catch (Throwable e)
		{
			RTLogger.print(1, e.getMessage());
		}
		   
		return res;
	}
	
	static public String encrypt3(String in)
	{
		String res = "";
		try {
			res = Base64.getEncoder().encodeToString(writeUTF(in, 2, ""));
		} catch (IOException e) {
			RTLogger.print(1, e.getMessage());
		}
		return res;
	}
	
	static public String encrypt4(String in)
	{
		String res = "";
		try {
			res = Base64.getEncoder().encodeToString(writeUTF(in, 4, v4key));
		} catch (IOException e) {
			RTLogger.print(1, e.getMessage());
		}
		return res;
	}
	
	/**
	 * Builds one frame: a marker int per version (none for 1 or for versions outside 0..4), a
	 * length int, then the encoded bytes. Null or empty msg gives length 0, which readUTFV3
	 * returns as "". Versions 3 and up need a non-empty key. Example: encrypt3("ab") writes -5,
	 * then the length of the version 2 encoding of 'a','b', then those bytes.
	 */
	static public byte[] writeUTF(String msg, int version, String secretKeyV3) throws IOException
	{
		if (version >= 3 && secretKeyV3.isEmpty()) throw new IllegalStateException("Please define the secret key first for V3");
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try( DataOutputStream stream = new DataOutputStream(bos) )
		{
			switch (version)
			{
				case 0:
					stream.writeInt(-30);
					break;
				case 1:
					//do not write int code for version 1
					break;
				case 2:
					stream.writeInt(-5);
					break;
				case 3:
					stream.writeInt(-10);
					break;
				case 4:
					stream.writeInt(-20);
					break;
			}
			
			if (msg == null || msg.isEmpty())
			{
				stream.writeInt(0);
			}
			else
			{
				//limit huge strings len
				if (msg.length() > MAX_STRING_LENGTH)
				{
					msg = msg.substring(0, MAX_STRING_LENGTH);
				}
				
				byte[] enc, toEnc, cached = null;
				
				// Only versions 1 and 2 are cached; they take no key, so the encoded bytes depend
				// on msg alone.
				if (msg.length() < USE_CACHE_MAX_STRING_LENGTH)
					switch (version)
					{
						case 1:
							cached = cacheV1.get(msg);
							break;
						case 2:
							cached = cacheV2.get(msg);
							break;
					}
				
				if (cached != null)
				{
					stream.writeInt(cached.length);
					stream.write(cached);
				}
				else
				{
					toEnc = msg.getBytes(charset);
					enc = writeEncoded(toEnc, 0, toEnc.length, version, secretKeyV3);
					
					// A null encoder result is written as an empty frame, which reads back as "".
					if (enc != null)
					{
						stream.writeInt(enc.length);
						stream.write(enc);
						
						if (msg.length() < USE_CACHE_MAX_STRING_LENGTH)
							switch (version)
							{
								case 1:
									cacheV1.put(msg, enc);
									break;
								case 2:
									cacheV2.put(msg, enc);
									break;
							}
					}
					else
					{
						stream.writeInt(0);
					}
				}

			}
	
		}
		return bos.toByteArray();
	}
	
	/**
	 * Writes the version int, then for each read of up to 65,536 bytes the encoded length and
	 * bytes, then -1 as the terminator readFile stops on. The limit is tested before each read, so
	 * with maxChunkSize 100,000 a second read still happens and up to 131,072 input bytes are
	 * encoded.
	 */
	static public byte[] writeFileEncoded(InputStream fis, long maxChunkSize, int version, String secretKeyV3) throws IOException
	{
		if (version >= 3 && secretKeyV3.isEmpty()) throw new IllegalStateException("Please define the secret key first for V3");
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
				
		try( DataOutputStream stream = new DataOutputStream(bos) )
		{
			stream.writeInt(version);
			
			byte[] enc, arr = new byte[65536];
			int countB = -1;
			long sent = 0;
			while ((sent < maxChunkSize) && (countB = fis.read(arr)) != -1)
			{
				enc = writeEncoded(arr, 0, countB, version, secretKeyV3);
				stream.writeInt(enc.length);
				stream.write(enc);
				sent += countB;
			}
			stream.writeInt(-1);
		}
		
		return bos.toByteArray();		
	}

	/**
	 * Logs any failure and returns defaultReturnValue instead of throwing.
	 */
	static public String readUTF(String source, String defaultReturnValue)
	{
		String res = defaultReturnValue;
		
		try
		{
			res = readUTF(source);
		}
		catch (Exception e)
		{
			RTLogger.print(1, e.getMessage());
		}
		
		return res;
	}
	
	static public String readUTF(DataInputStream source, String defaultReturnValue)
	{
		String res = defaultReturnValue;
		
		try
		{
			res = readUTF(source);
		}
		catch (Exception e)
		{
			RTLogger.print(1, e.getMessage());
		}
		
		return res;
	}

	/**
	 * Starts at version 1; the key only matters if the frame's marker selects version 3 or 4.
	 */
	static public String readUTF(String source) throws IOException
	{
		//use V1 by default
		return readUTFV3(source, v4key);
	}

	/**
	 * A fresh version holder is used, so a marker seen here does not carry over to the next call.
	 */
	static public String readUTF(DataInput source) throws IOException
	{
		//use V1 by default
		return readUTFV3(source, v4key, new int[]{1});
	}
	
	/**
	 * The first int is either a length in 0..MAX_BYTES_LENGTH, decoded with lastProtocolVersion[0]
	 * (1 if the array is null or empty), or a marker followed by the real length: -30, -5, -10 and
	 * -20 select versions 0, 2, 3 and 4. The marker's version is written back so later unmarked
	 * frames on the same stream use it. Example: ints -5, 12 and 12 bytes decode as version 2.
	 * Failures are rethrown as IOException with the original message and stack trace.
	 */
	static public String readUTFV3(DataInput source, String secretKeyV3, int[] lastProtocolVersion) throws IOException
	{
		String result = null;
		
		int version = 1;
		if (lastProtocolVersion != null && lastProtocolVersion.length > 0) version = lastProtocolVersion[0];
		
		int size = 0;
				 
		try {

			size = source.readInt();
			if (size < 0 || size > MAX_BYTES_LENGTH)
			{
				switch (size)
				{
					case -5:
						size = source.readInt();
						version = 2;
						break;
					case -10:
						size = source.readInt();
						version = 3;
						break;
					case -20:
						size = source.readInt();
						version = 4;
						break;
					case -30:
						size = source.readInt();
						version = 0;
						break;
					// One specific header value gets its own message instead of the generic one.
					case 0x21416363:
						throw new IOException("Agent was re-assigned to another server???");
					default:
						throw new IOException("transport failed" + size);
				}
				
				if (lastProtocolVersion != null && lastProtocolVersion.length > 0) lastProtocolVersion[0] = version;//set decode version for next iteration
			}
			
			//force use static secretKey for V4 when no key is given
			if (version == 4 && secretKeyV3 == null) secretKeyV3 = v4key;
			
			if ((version == 3 || version == 4) && secretKeyV3.isEmpty())
			{
				throw new IllegalStateException("Please define the secret key first for V3");
			}
			
			if (size == 0)
			{
				return "";
			}
			
			//we can allocate more memory but check the stream read will fails faster
			if (size < 0 || size > MAX_BYTES_LENGTH)
			{
				// Reached only when a marker is followed by a negative or oversized length.
				throw new IOException("transport failed--" + size);
			}
			
			//read encoded first
			byte[] toDec = (version == 0)? new byte[size]:byteArrayPool.borrow(size);
			
			// For version 0 the array is exact-size because readEncoded hands it straight to the
			// String constructor, which uses the whole array; a pooled array rounded up to a power
			// of two would add trailing zero bytes. Other versions pass size explicitly.
			source.readFully(toDec, 0, size);
						
			//read stream to byte[]
			byte[] dec = readEncoded(toDec, size, version, secretKeyV3);
			
			//return toDec to pool
			if (version != 0) byteArrayPool.offer(toDec);
			
			// A null decode result is reported as a wrong key.
			if (dec == null)
			{
				throw new IOException("Incorrect transport SecretKey");
			}
			else
			{
				if (useIntern)
				{
					result = new String(dec, charset).intern();
				}
				else
				{
					result = new String(dec, charset);
				}
			}

		} catch(Exception e) {
			IOException iox = new IOException(e.getMessage());
			iox.setStackTrace(e.getStackTrace());
			throw iox; 
	    }
		
		return result;
	}
	
	/**
	 * Versions 0 and any unknown version copy start..start+length unchanged.
	 */
	static public byte[] writeEncoded(byte[] toEnc, int start, int length, int version, String secretKeyV3)
	{
		byte []enc;
		
		switch (version)
		{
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
				enc = Arrays.copyOfRange(toEnc, start, start + length);
				break;
		}
		
		return enc;
	}
		
	/**
	 * Version 1 and unknown versions all use decryptV1; version 0 returns toDec itself.
	 */
	static private byte[] readEncoded(byte[] toDec, int size, int version, String secretKeyV3)
	{
		byte[] dec = null;
				
		switch (version)
		{
			case 0:
				dec = toDec;
				break;
			case 2:
				dec = CommTokenManager.decryptV2(toDec, 0, size);
				break;
			case 3:
				dec = CommTokenManager.decryptV3(toDec, 0, size, secretKeyV3);
				break;
			case 4:
				dec = CommTokenManager.decryptV4(toDec, 0, size, secretKeyV3);
				break;
			default:
				dec = CommTokenManager.decryptV1(toDec, 0, size);
				break;
		}
		
		return dec;
	}

	/**
	 * Both real CRLFs and literal backslash-r-backslash-n text are removed before Base64 decoding.
	 */
	public static String readUTFV3(String source, String secretKeyV3) throws IOException
	{
		String result = null;
		
		source = source.replace("\\r\\n", "").replace("\r\n", "").trim();

		byte[] arr = Base64.getDecoder().decode(source);
		ByteArrayInputStream bin = new ByteArrayInputStream(arr);
		
		try (DataInputStream stream = new DataInputStream(bin))
		{
			result = readUTFV3(stream, secretKeyV3, new int[]{1});
		}

		return result;
	}

	/**
	 * Reads blocks as written by writeFileEncoded after its version int; the version comes from
	 * the parameter instead. Each positive int is a block length followed by that many bytes, and
	 * the first int at or below zero ends the file. It returns true whenever it returns, since
	 * every failure is thrown as IOException.
	 */
	public static boolean readFile(DataInput stream, String fullPath, boolean isDecode, int version, boolean append, String secretKeyV3) throws FileNotFoundException, IOException
	{
		boolean success = true;

		// Backslashes become slashes so the parent directory can be cut at the last '/'.
		fullPath = fullPath.replace('\\', '/');

		if (fullPath.indexOf('/') != -1)
		{
			String dir = fullPath.substring(0, fullPath.lastIndexOf('/'));

			File fdir = new File(dir);
			if (!fdir.exists())
			{
				if (!fdir.mkdirs())
				{
					RTLogger.print(1, "error mkdirs {}", dir);
					throw new FileNotFoundException("dir: " + dir);
				}
			}
		}

		long lastLogTime = System.currentTimeMillis();
		long logIntervalMs = 5000;

		try( FileOutputStream fos = new FileOutputStream(fullPath, append);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			)
		{				
			int blockSize = -1;
			long totalSize = 0;
			byte []inArr = new byte[65536];

			while ( ( blockSize = stream.readInt() ) > 0)
			{					
				// readFully fills the whole array, so it is replaced whenever the size differs;
				// after decoding inArr holds the decoded array, so the next comparison is against
				// that length.
				if (blockSize != inArr.length) inArr = new byte[blockSize];	
				
				stream.readFully(inArr);
				totalSize += inArr.length;
					
				if (isDecode)
				{
					//decode to intermediate array
					inArr = readEncoded(inArr, inArr.length, version, secretKeyV3);
				}
					
				bos.write(inArr);
				
				// Timed logging
		        long currentTime = System.currentTimeMillis();
		        if (currentTime - lastLogTime > logIntervalMs)
		        {
		            RTLogger.print(2, "Reading file... progress: %sMB (blocksize=%s) file: %s",
		            		(totalSize / (1024*1024)),
		            		blockSize,
		            		fullPath);
		            lastLogTime = currentTime;
		        }
			}
		}
		catch (EOFException e)
		{
			//stream ended before the terminator block
			throw new IOException("unexpected end of stream: " + fullPath, e);
		}
		catch (Exception e)
		{
			// Any other failure, including failing to open the file, is logged and rethrown with
			// only its message.
			success = false;
			
			RTLogger.print(1, e.getMessage(), e);
			
			throw new IOException(e.getMessage());
		}
		
		return success;
	}
	
	/**
     * Пул переиспользуемых byte[]-буферов разных размерностей (для кастомных байтовых протоколов, типа TCP+AES)
     * Используется для временного чтения блоков (ключ bucketSize = ближайшая степень двойки),
     * нужно договориться, что передаваемые в методы блоки данных не будут пытаться использоваться после фрейма метода
     */
    private static class ByteArrayPool
    {
        // храним buckets, ключ - нормализованный размер, значение - очередь байтовых массивов
        private final ConcurrentHashMap<Integer, ConcurrentLinkedQueue<byte[]>> pools = new ConcurrentHashMap<>();
        /**
         * Arrays kept per bucket; the constructor raises anything below 1 to 1.
         */
        private final int maxPerBucket;

        public ByteArrayPool()
        {
            this(128);
        }

        public ByteArrayPool(int maxPerBucket)
        {
            this.maxPerBucket = Math.max(1, maxPerBucket);
        }

        // степень двойки
        private static int nextPowerOfTwo(int n)
        {
            // Smallest power of two >= n, 1 for n <= 1; e.g. 1000 gives 1024, and the 250,000,000
            // frame limit gives 268,435,456.
            int p = 1;
            while (p < n) p <<= 1;
            return p;
        }

        // Взять массив не меньше size
        public byte[] borrow(int size)
        {
            int bucketSize = nextPowerOfTwo(size);
            ConcurrentLinkedQueue<byte[]> q = pools.get(bucketSize);
            if (q == null)
            {
                q = pools.computeIfAbsent(bucketSize, b -> new ConcurrentLinkedQueue<>());
            }
            byte[] arr = q.poll();
            // An offered array whose length is not a power of two lands in the bucket above it,
            // e.g. 1000 bytes in bucket 1024, so a polled array of the wrong length is dropped and
            // replaced.
            if (arr == null || arr.length != bucketSize)
            {
                // при сомнении создаем новый буфер ровно нужного размера
                arr = new byte[bucketSize];
            }
            return arr;
        }

        // Вернуть массив в пул; массив будет использован только если длина равна bucketSize
        public void offer(byte[] arr)
        {
            if (arr == null) return;
            int bucketSize = nextPowerOfTwo(arr.length);
            ConcurrentLinkedQueue<byte[]> q = pools.get(bucketSize);
            if (q == null)
            {
                q = pools.computeIfAbsent(bucketSize, b -> new ConcurrentLinkedQueue<>());
            }
            // ограничиваем количество в бакете, чтобы не переполнять память
            if (q.size() < maxPerBucket)
            {
                q.offer(arr);
            }
            // иначе позволяем GC убрать массив
        }

        // Очистить пул
        public void clear()
        {
            pools.clear();
        }

        // для мониторинга, возвращает размещение по размеру
        public Map<Integer, Integer> status()
        {
            Map<Integer, Integer> st = new HashMap<>();
            for (Map.Entry<Integer, ConcurrentLinkedQueue<byte[]>> e : pools.entrySet())
            {
                st.put(e.getKey(), e.getValue().size());
            }
            return st;
        }
    }


}
