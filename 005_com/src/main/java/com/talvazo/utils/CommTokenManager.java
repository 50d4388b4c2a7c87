package com.talvazo.utils;

import com.britevio.log.RTLogger;
import com.britevio.shared.Base64Coder;
import com.sun.org.apache.xml.internal.security.utils.Base64;

import java.io.CharArrayWriter;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Manager to encrypt and decrypt the Communication Tokens
 */
public class CommTokenManager {
	private static final byte KEY_PART_1 = 0x1D;
	private static final byte KEY_PART_2 = (byte) 0xDF;
	private static final byte KEY_PART_3 = (byte) 0xB6;
	private static final byte KEY_PART_4 = (byte) 0xFA;
	private static final byte KEY_PART_5 = (byte) 0x38;
	private static final byte KEY_PART_6 = (byte) 0xA7;

	static byte[] SCOPE = {
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };
	
	static byte[] SCOPE2 = {
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };
	
	static byte[] SALT = {
			0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00 };
	
	static int iterationCount = 19;

	static final String AES_ECB_PKCS_5_PADDING = "AES/ECB/PKCS5Padding";
	
	static final String AES_GCM = "AES/GCM/NoPadding";
	private static final int AES_GCM_TAG_SIZE = 128;
	static final int AES_GCM_SALTSIZE = 13;
	
	private static Key secretKeyV1;
	
	private static SecretKeySpec    secretKeyV2;
	
	private static String secretV1 = "";		
	
	private CommTokenManager() {
	}
	private static String generateSecret() {
		if(!secretV1.isEmpty())
			return secretV1;
		
		String in = "385371374392410421409382373358370415405373374388";
		
		int d=0;
		byte[] mass = new byte[in.length()/3];
		for(int i=0;i<in.length();i+=3)
		{
			String t = in.substring(i, i+3);
			int v = Integer.parseInt(t)-305;
			mass[d] = (byte)v;
			d++;
		}
		secretV1 = new String(mass);
		return secretV1;
	}

	/**
	 * Generates a hash with SHA-256 for given date and password
	 * 
	 * @param date
	 *            the value to hash
	 * @param pass
	 *            user password
	 */
	public static String generateHash(String date, String pass) {
		String result = "";

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(pass.getBytes());
			byte[] bytes = digest.digest(date.getBytes());
			// Convert the digest to hexadecimal format
			StringBuilder sb = new StringBuilder();
			for (byte aByte : bytes) {
				sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(
						1));
			}
			result = sb.toString();
			
		} catch (NoSuchAlgorithmException e) {
			// This should never happen.
			RTLogger.print(3, "No such algorithim", e);
		}
		return result;
	}

	public static SecretKeySpec getKeyV3(String myKey) {
		MessageDigest sha = null;
		try {
			byte[] key = myKey.getBytes(StandardCharsets.UTF_8);
			sha = MessageDigest.getInstance("SHA-1");
			key = sha.digest(key);
			key = Arrays.copyOf(key, 16);
			return new SecretKeySpec(key, "AES");
			
			
		} catch (NoSuchAlgorithmException e) {
			RTLogger.print(3, "No such algorithim", e);
		}
		return null;
	}
	
	public static void setKeyV1(String myKey) {
		
		if (secretKeyV1 != null) {
			return;
		}
		
		try {
		    // Build the password
			CharArrayWriter wr = new CharArrayWriter();
			wr.append('s');
			wr.append('f');
			wr.append('x');
			wr.append('d');
			wr.append('s');
			wr.append('f');
			wr.append('x');
			
		    // Create a key spec from password and salt
		    KeySpec keySpec = new PBEKeySpec(wr.toCharArray(), SALT,
		            iterationCount);
		    SecretKeyFactory keyFactory = SecretKeyFactory
		            .getInstance(myKey);

		    // Create a secret key
		    secretKeyV1 = keyFactory.generateSecret(keySpec);

		} catch (NoSuchAlgorithmException e) {
			RTLogger.print(3, "No such algorithim", e);
		} catch (InvalidKeySpecException e) {
			RTLogger.print(3, "Invalid KeySpec", e);
		}
	}
	
	public static void setKeyV2() {

		if (secretKeyV2 != null) {
			return;
		}
		secretKeyV2 = new SecretKeySpec(SCOPE2, "AES");
	}
	
	/**
	 * Encrypt information with the password based V1 key.
	 * 
	 * @param toEnc
	 *            The information to encrypt
	 * @return The encrypted information
	 */
	
	public static byte[] encryptV1(byte[] toEnc) {
		if(toEnc == null) {
			return null;
		}
		return encryptV1(toEnc, 0, toEnc.length);
	}
	
	public static byte[] encryptV1(byte[] toEnc, int start, int length)  {
		try {
			String secret = generateSecret();
			setKeyV1(secret);
			Cipher cipher = Cipher.getInstance(secret);
			AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT,
					iterationCount);
			cipher.init(Cipher.ENCRYPT_MODE, secretKeyV1, paramSpec);
			return cipher.doFinal(toEnc, start, length);

		} catch (Exception e) {
			RTLogger.print(3,
					"Error on Encryption : ",e.getMessage());
			return null;
		}
	}
	
	/**
	 * Encrypt information by using: AES Algorithm
	 * 
	 * @param toEnc
	 *            The information to encrypt.
	 * @return The encrypted information
	 */
	
	public static byte[] encryptV2(byte[] toEnc) {
		if(toEnc == null) {
			return null;
		}
		return encryptV2(toEnc, 0, toEnc.length);
	}
	
	public static byte[] encryptV2(byte[] toEnc, int start, int length)  {
		try {
			
			setKeyV2();
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeyV2);
			return cipher.doFinal(toEnc, start, length);

		} catch (Exception e) {
			RTLogger.print(3,e.getMessage());
			return null;
		}
	}

	/**
	 * Encrypt information by using: AES/ECB/PKCS5Padding Algorithm.
	 * Encrypting the information as String and base 64 after.
	 * 
	 * @param strToEncrypt
	 * 			The information to encrypt as String
	 * @param secret
	 * 			The Key for the Encryption
	 * @return The encrypted information
	 */
	
	public static String encryptV3(String strToEncrypt, String secret)  {
		if(strToEncrypt == null) {
			return null;
		}
		byte[] array = strToEncrypt.getBytes(StandardCharsets.UTF_8);
		
		byte[] encArray = encryptV3(array, secret, 0, array.length);
		return encArray == null ? null : new String(Base64Coder.encodeLines(encArray));
	}

	/**
	 * Encrypt information by using: AES/ECB/PKCS5Padding Algorithm.
	 * Encrypting the information as Bytes.
	 * 
	 * @param toEnc
	 * 			The information to encrypt as bytes
	 * @param secret
	 * 			The Key for the Encryption
	 * @return The encrypted information
	 */
	public static byte[] encryptV3(byte[] toEnc, String secret)  {
		if(toEnc == null) {
			return null;
		}
		return encryptV3(toEnc, secret, 0, toEnc.length);
	}

	public static byte[] encryptV3(byte[] toEnc, String secret, int start, int length)  {
		try {
			SecretKeySpec secretKeyV3 = getKeyV3(secret);
			if(secretKeyV3 == null)
				return null;
			
			Cipher cipher = Cipher.getInstance(AES_ECB_PKCS_5_PADDING);
						
			cipher.init(Cipher.ENCRYPT_MODE, secretKeyV3);
			return cipher.doFinal(toEnc, start, length);

		} catch (Exception e) {
			RTLogger.print(3,e.getMessage());
			return null;
		}
	}
	
	/**
	 * Decrypt information by using: AES/ECB/PKCS5Padding Algorithm.
	 * decrypting from the base64 String and converting to String to.
	 * 
	 * @param strToDecrypt
	 * 			The information as base64 encrypted String
	 * @param secret
	 * 			The Key for the Decryption
	 * @return The decrypted information
	 */
	
	public static String decryptV3(String strToDecrypt, String secret)  {
		if(strToDecrypt == null) {
			return null;
		}
		//remove new lines and whitespaces from the data
		String noNlStr = strToDecrypt.replace("\\r\\n", "").replace("\r\n", "")
				.trim();
		
		byte[] decr = decryptV3(Base64Coder.decodeLines(noNlStr), secret);
		
		return decr == null ? "" : new String(decr);
	}

	/**
	 * Decrypt information by using: AES/ECB/PKCS5Padding Algorithm.
	 * decrypting from the encrypted Byte Array to a Byte Array.
	 * 
	 * @param toDec
	 * 			The information as encrypted Byte Array
	 * @param secret
	 * 			The Key for the Decryption
	 * @return The decrypted information
	 */
	public static byte[] decryptV3(byte[] toDec, String secret)  {
		try {
			SecretKeySpec secretKeyV3 = getKeyV3(secret);
			if(secretKeyV3 == null)
				return null;
			
			Cipher cipher = Cipher.getInstance(AES_ECB_PKCS_5_PADDING);
			cipher.init(Cipher.DECRYPT_MODE, secretKeyV3);
			return cipher.doFinal(toDec);

		} catch (Exception e) {
			RTLogger.print(3,e.getMessage());
			return null;
		}
	}

	
	/**
	 * Decrypt information with the password based V1 key.
	 * 
	 * @param toDec
	 *            The information to decrypt
	 * @return The decrypted information
	 */
	public static byte[] decryptV1(byte[] toDec) {
		try {
			AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT,
					iterationCount);
			String secret = generateSecret();
			setKeyV1(secret);
			Cipher cipher = Cipher.getInstance(secret);
			cipher.init(Cipher.DECRYPT_MODE, secretKeyV1, paramSpec);
			return cipher.doFinal(toDec);

		} catch (Exception e) {
			RTLogger.print(3,
					"Error on Decryption : ",e.getMessage());
			return null;
		}
	}

	/**
	 * Decrypt information by using: AES Algorithm.
	 * 
	 * @param toDec
	 *            The information to decrypt
	 * @return The decrypted information
	 */
	public static byte[] decryptV2(byte[] toDec) {
		try {

			setKeyV2();
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKeyV2);
			return cipher.doFinal(toDec);

		} catch (Exception e) {
			RTLogger.print(3,
					"Error on Decryption : ", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Extract offset from given ID ID format: LENGHT(64) + OFFSET (UNLIMITED)
	 * 
	 * @param data
	 *            the data, which has offset information at the end
	 * @return offset
	 */
	public static int extractOffset(String data) {
		if (data == null) {
			RTLogger.print(3,
					"Error while resolving hash: data can not be null");
			return -1;
		}
		if (data.length() < 65) {
			RTLogger.print(3,
					"Error while resolving offset: datalenght must be longer than 65");
			return -1;
		}
		try {
			String offset = data.substring(64, data.length());
			return Integer.parseInt(offset);
		} catch (Exception e) {
			RTLogger.print(3, e.getMessage());
			return -1;
		}
	}
	
	/**
	 * Extract hash from given ID ID format: LENGHT(64) + OFFSET (UNLIMITED)
	 * 
	 * @param data
	 *            the data, which has offset information at the end
	 * @return hash with len(64)
	 */
	public static String extractHash(String data) {
		if (data == null) {
			RTLogger.print(3,
					"Error while resolving hash: data can not be null");
			return "";
		}
		if (data.length() < 65) {
			RTLogger.print(3,
					"Error while resolving hash: datalenght must be longer than 65");
			return "";
		}
		try {
			String hash = data.substring(0, 64);
			return hash;
		} catch (Exception e) {
			RTLogger.print(3, e.getMessage());
			return "";
		} 
	}
	
	/**
	 * Generates next Token for a given token and password
	 * 
	 * @param currentToken
	 *            		current token
	 * @param pass		UserPassword
	 * @return 			NextToken, or null when the current token can not be decrypted
	 */
	public static String generateNextToken(String currentToken, String pass) {
		// Decrypt current ID
		String decrypted = decryptV4(currentToken, pass);

		// Extract currenthash and offset
		String currentHash = extractHash(decrypted);

		int currentOffset = extractOffset(decrypted);
		if (currentHash.isEmpty() || currentOffset < 0) {
			return null;
		}

		// increase offset
		int nextOffset = currentOffset + 1;

		// generate new hash
		String nextHash = generateHash(currentHash, pass);
		
		String toEncrypt = nextHash + nextOffset;
		
		return encryptV4(toEncrypt, pass);
	}
	
	/**
	 * Generates a Hash by given Hash & offset
	 * If tokenOffset is 0 the hash of the startingPoint will be returned
	 * 
	 * @param startingPoint
	 *            the base for generation processes.
	 * @param pass
	 *            for hash generation.
	 * @param tokenOffset
	 *            the required offset number.
	 * @return the offset specific hash.
	 */
	public static String getHashByOffset(String startingPoint, String pass, int tokenOffset) {
		// generate new hash
		String hash = generateHash(startingPoint, pass);

		for (int i = 0; i < tokenOffset; i++) {
			hash = generateHash(hash, pass);
		}

		return hash;
		
	}
	
	public static String encryptV4(String strToEncrypt, String secret) {
		if(strToEncrypt == null) {
			return null;
		}
		byte[] array = strToEncrypt.getBytes(StandardCharsets.UTF_8);
		
		byte[] encArray = encryptV4(array, secret, 0, array.length);
		return encArray == null ? null : Base64.encode(encArray);
	}

	public static byte[] encryptV4(byte[] plaintext, String key) {
		if(plaintext == null) {
			return null;
		}
		return encryptV4(plaintext, key, 0, plaintext.length);
	}
	public static byte[] encryptV4(byte[] plaintext, String key, int start, int length) {
	    if(key == null) {
			return null;
		}
		
		try {
			// Init nonce
			SecureRandom rand = new SecureRandom();
			byte[] nonce = new byte[AES_GCM_SALTSIZE];
			rand.nextBytes(nonce);

			//Generate Key
			PBEKeySpec pwSpec = new PBEKeySpec(key.toCharArray(), SCOPE2, iterationCount, AES_GCM_TAG_SIZE);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] keyArr = keyFactory.generateSecret(pwSpec).getEncoded();

			// Encrypt
			Cipher cipher = Cipher.getInstance(AES_GCM);
			GCMParameterSpec params = new GCMParameterSpec(AES_GCM_TAG_SIZE, nonce);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyArr, "AES"), params);
			byte[] ciphertext  = cipher.doFinal(plaintext, start, length);
			
			//prepend nonce
			byte[] ciphertextAndNonce = new byte[nonce.length + ciphertext.length];
			System.arraycopy(nonce, 0, ciphertextAndNonce, 0, nonce.length);
			System.arraycopy(ciphertext, 0, ciphertextAndNonce, nonce.length, ciphertext.length);

			return ciphertextAndNonce;
		} catch (Exception e) {
			RTLogger.print(5, "",e);
			return null;
		}
	}

	public static String decryptV4(String strToDecrypt, String secret)  {
		if(strToDecrypt == null) {
			return null;
		}
		//remove new lines and whitespaces from the data
		String noNlStr = strToDecrypt.replace("\\r\\n", "").replace("\r\n", "")
				.trim();
		
		byte[] decr;
		try {
			decr = decryptV4(Base64Coder.decodeLines(noNlStr), secret);
		} catch (IllegalArgumentException e) {
			RTLogger.print(3, e.getMessage());
			return "";
		}
		
		return decr == null ? "" : new String(decr, StandardCharsets.UTF_8);
	}

	public static byte[] decryptV4(byte[] ciphertextAndNonce, String key) {
		if(key == null) {
			return null;
		}

		try {			 
			byte[] nonce = new byte[AES_GCM_SALTSIZE];
			byte[] ciphertext = new byte[ciphertextAndNonce.length - nonce.length];
			
			//split nonce
			System.arraycopy(ciphertextAndNonce, 0, nonce, 0, nonce.length);
			System.arraycopy(ciphertextAndNonce, nonce.length, ciphertext, 0, ciphertext.length);
			
			//Generate Key
			PBEKeySpec pwSpec = new PBEKeySpec(key.toCharArray(), SCOPE2, iterationCount, AES_GCM_TAG_SIZE);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			byte[] keyArr = keyFactory.generateSecret(pwSpec).getEncoded();

			// Decrypt
			Cipher cipher = Cipher.getInstance(AES_GCM);
			GCMParameterSpec params = new GCMParameterSpec(AES_GCM_TAG_SIZE, nonce);
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyArr, "AES"), params);
			byte[] plaintext  = cipher.doFinal(ciphertext);

			return plaintext;
		} catch(Exception e) {
			RTLogger.print(5, "", e);
			return null;
		}
	}
}
