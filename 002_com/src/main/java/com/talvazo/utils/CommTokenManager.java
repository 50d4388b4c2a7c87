package com.talvazo.utils;

import com.britevio.log.RTLogger;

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
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CommTokenManager {
	private static final byte SEED_BYTE_1	= (byte) 0x01;
	private static final byte SEED_BYTE_2	= (byte) 0x02;
	private static final byte SEED_BYTE_3	= (byte) 0x03;
	private static final byte SEED_BYTE_4	= (byte) 0x04;
	private static final byte SEED_BYTE_5	= (byte) 0x05;
	private static final byte SEED_BYTE_6	= (byte) 0x06;

	static byte[] SCOPE = {
		SEED_BYTE_6,
		SEED_BYTE_5,
		SEED_BYTE_1,
		SEED_BYTE_4,
		SEED_BYTE_2,
		SEED_BYTE_6,
		SEED_BYTE_5,
		SEED_BYTE_1,
		SEED_BYTE_4,
		SEED_BYTE_3,
		SEED_BYTE_2,
		SEED_BYTE_6,
		SEED_BYTE_5,
		SEED_BYTE_1,
		SEED_BYTE_4,
		SEED_BYTE_3
	};

	static byte[] SCOPE2 = {
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x00
	};
	

    static byte[] SALT = {
    	SEED_BYTE_6,
    	SEED_BYTE_5,
    	SEED_BYTE_1,
    	SEED_BYTE_4,
    	SEED_BYTE_5,
    	SEED_BYTE_1,
    	SEED_BYTE_4,
    	SEED_BYTE_3};

    static int iterationCount = 19;

    static final String AES_ECB_PKCS_5_PADDING = "AES/ECB/PKCS5Padding";
    
    static final String AES_GCM = "AES/GCM/NoPadding";
    private static final int AES_GCM_TAG_SIZE = 128; // bits
    static final int AES_GCM_SALTSIZE = 13; //bytes

    private static Key secretKeyV1;
    private static SecretKeySpec secretKeyV2;
    private static String secretV1 = "";

    private CommTokenManager() {
    }

    private static String generateSecret() {
        if (!secretV1.isEmpty()) {
            return secretV1;
        }
        String in = "385371374392410421409382373358370415405373374388";
        int d = 0;
        int i, v;
        byte[] mass = new byte[in.length() / 3];
        String t;
        for (i = 0; i < in.length(); i += 3) {
            t = in.substring(i, i + 3);
            v = Integer.parseInt(t) - 305;
            mass[d] = (byte) v;
            d++;
        }
        secretV1 = new String(mass);
        return secretV1;
    }

	/**
	 * Generate hash for the given data and password
	 * The password is used as salt and the algorithm is SHA-256
	 * 
	 * @param date the data to hash
	 * @param pass the password to use as salt
	 * @return the hash in hex format
	 */
    public static String generateHash(String date, String pass)
    {
    	String result = "";
    	try
    	{
    	    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    	        digest.update(pass.getBytes());
    	        byte[] bytes = digest.digest(date.getBytes());
    	    StringBuilder sb = new StringBuilder();
    	    for(byte aByte : bytes){
    	        sb.append(Integer.toString((aByte & 0xff) + 0x100, 16).substring(1));
    	    }
    	    result = sb.toString();
    	} catch (NoSuchAlgorithmException e) {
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
            key = Arrays.copyOf(key, 16); // use only first 128 bit
            return new SecretKeySpec(key, "AES");
        } catch (NoSuchAlgorithmException e) {
        	RTLogger.print(3, "No such algorithim", e);
        }
        return null;
    }
    
    static public void setKeyV1(String myKey) {
        if (secretKeyV1 != null) {
        	//return re-used key
            return;
        }
        KeySpec  keySpec;
        try {
        	CharArrayWriter wr = new CharArrayWriter();
        	wr.append('s');
        	wr.append('f');
        	wr.append('x');
        	wr.append('d');
        	wr.append('s');
        	wr.append('f');
        	wr.append('x');
        	
            keySpec = new PBEKeySpec(wr.toCharArray(), SALT, iterationCount);
            secretKeyV1 = SecretKeyFactory.getInstance(myKey).generateSecret(keySpec);

        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
        	RTLogger.print(3, "No such algorithim", e);
        }

    }

    static public void setKeyV2() {
        if (secretKeyV2 != null) {
            //return re-used key
            return;
        }
        secretKeyV2 = new SecretKeySpec(SCOPE2, "AES");
    }

    static public byte[] encryptV1(byte[] toEnc) {
    	return toEnc == null ? null : encryptV1(toEnc, 0, toEnc.length);
    }

    
    static public byte[] encryptV1(byte[] toEnc, int start, int length) {
        try {
        	String secret = generateSecret();
            setKeyV1(secret);

            Cipher cipher = Cipher.getInstance(secret);
            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT, iterationCount);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeyV1, paramSpec);

            byte[] enc = cipher.doFinal(toEnc, start, length);

            return enc;

        } catch (Exception e) {
        	RTLogger.print(3, "Error on Encryption : ", e.getMessage());
        }
        return null;
    }

    static public byte[] encryptV2(byte[] toEnc) {
    	return toEnc == null ? null : encryptV2(toEnc, 0, toEnc.length);
    }

    
    static public byte[] encryptV2(byte[] toEnc, int start, int length) {
        try {
            setKeyV2();

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeyV2);

            byte[] enc = cipher.doFinal(toEnc, start, length);

            return enc;

        } catch (Exception e) {
        	RTLogger.print(3, e.getMessage());
        }
        return null;
    }
    
    static public String encryptV3(String strToEncrypt, String secret) {
    	if (strToEncrypt == null) {
			return null;
		}
    	byte[] array = strToEncrypt.getBytes(StandardCharsets.UTF_8);
    	byte[] encArray = encryptV3(array, secret, 0, array.length);
    	return encArray == null ? null : Base64.getEncoder().encodeToString(encArray);
    }
    
    static public byte[] encryptV3(byte[] toEnc, String secret) {
    	return toEnc == null ? null : encryptV3(toEnc, secret, 0, toEnc.length);
    }

    static public byte[] encryptV3(byte[] toEnc, String secret, int start, int length) {
        try {
            SecretKeySpec secretKeyV3 = getKeyV3(secret);
            if (secretKeyV3 == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(AES_ECB_PKCS_5_PADDING);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeyV3);

            byte[] enc = cipher.doFinal(toEnc, start, length);
            return enc;

        } catch (Exception e) {
            RTLogger.print(3, e.getMessage());
        }
        return null;
    }
    
    static public String decryptV3(String strToDecrypt, String secret) {
    	if (strToDecrypt == null) {
			return null;
		}
    	//remove new line characters if necessary 
		String noNlStr = strToDecrypt.replace("\\r\\n", "").replace("\r\n", "").trim();

		byte[] decr = decryptV3(Base64.getDecoder().decode(noNlStr), secret);
		
		//FIXME need to specify character set
    	return decr == null ? "" : new String(decr);
    }

    static public byte[] decryptV3(byte[] toDec, String secret) {
    	return toDec == null ? null : decryptV3(toDec, 0, toDec.length, secret);
    }

    static public byte[] decryptV3(byte[] toDec, int offset, int length, String secret) {
        try {
            SecretKeySpec secretKeyV3 = getKeyV3(secret);
            if (secretKeyV3 == null) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(AES_ECB_PKCS_5_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyV3);

            return cipher.doFinal(toDec, offset, length);

        } catch (Exception e) {
        	RTLogger.print(3, e.getMessage());
        }
        return null;
    }

    static public byte[] decryptV1(byte[] toDec) {
    	return toDec == null ? null : decryptV1(toDec, 0, toDec.length);
    }
    
    static public byte[] decryptV1(byte[] toDec, int offset, int length) {
        try {
            AlgorithmParameterSpec paramSpec = new PBEParameterSpec(SALT, iterationCount);

            String secret = generateSecret();
            setKeyV1(secret);

            Cipher cipher = Cipher.getInstance(secret);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyV1, paramSpec);

            return cipher.doFinal(toDec, offset, length);

        } catch (Exception e) {
        	RTLogger.print(3, "Error on Decryption : ", e.getMessage());
        }
        return null;
    }
    
    static public byte[] decryptV2(byte[] toDec) {
    	return toDec == null ? null : decryptV2(toDec, 0, toDec.length);
    }

    static public byte[] decryptV2(byte[] toDec, int offset, int length) {
        try {

            setKeyV2();

            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, secretKeyV2);

            return cipher.doFinal(toDec, offset, length);

        } catch (Exception e) {
        	RTLogger.print(3, "Error on Decryption : ", e.getMessage());
        }
        return null;
    }
    
    public static int extractOffset(String data)
    {
    	if (data == null)
    	{
    		RTLogger.print(3, "Error while resolving hash: data can not be null");
    		return -1;
    	}
    	if (data.length() < 65)
    	{
    		RTLogger.print(3, "Error while resolving offset: datalenght must be longer than 65");
    		return -1;
    	}
    	
    	try
    	{
    		String offset = data.substring(64, data.length());
    		return Integer.parseInt(offset);
    	}
    	catch (Exception e)
    	{
    		RTLogger.print(3, e.getMessage());
    	}
    	return -1;
    }
    
    public static String extractHash(String data)
    {
    	if (data == null)
    	{
    		RTLogger.print(3, "Error while resolving hash: data can not be null");
    		return "";
    	}
    	if (data.length() < 65)
    	{
    		RTLogger.print(3, "Error while resolving hash: datalenght must be longer than 65");
    		return "";
    	}
    	
    	try
    	{
    		return data.substring(0, 64);
    	}
    	catch (Exception e)
    	{
    		RTLogger.print(3, e.getMessage());
    	}
    	return "";
    }
    
    /**
     * Derives the next token from the current one: the hash is re-hashed with the password
     * and the offset is incremented.
     * @param currentToken - the current encrypted token
     * @param pass - the password used for hashing and encryption
     * @return the new encrypted token, or null when the current token can not be decrypted
     */
    public static String generateNextToken(String currentToken, String pass)
    {
    	//step 1: decrypt current token
    	String decrypted = decryptV4(currentToken, pass);
    	//step 2: extract hash
    	String currentHash = extractHash(decrypted);
    	//step 3: extract offset
    	int currentOffset = extractOffset(decrypted);
    	if (currentHash.isEmpty() || currentOffset < 0) {
    		return null;
    	}
    	int nextOffset = currentOffset+1;
    	//step 4: generate new hash from old
    	String nextHash = generateHash(currentHash, pass);
    	//step 5: genereate new data
    	String toEncrypt = nextHash + nextOffset;
    	//step 6: encrypt data and return
    	return encryptV4(toEncrypt, pass);
    }
    
    public static String getHashByOffset(String startingPoint, String pass, int tokenOffset)
    {
    	String hash = generateHash(startingPoint, pass);
		for (int i = 0; i < tokenOffset; i++)
		{
			hash = generateHash(hash, pass);
		}
    	
    	return hash;
    }
    
    /**
     * This method uses password-based AES-GCM encryption.
     * The used secret key is a 128 bit length
     * @param strToEncrypt - string to encrypt
     * @param secret - string which is used as local encryption key
     * @return encrypted string converted to Base64
     */
    static public String encryptV4(String strToEncrypt, String secret) {
    	if (strToEncrypt == null) {
			return null;
		}
    	byte[] array = strToEncrypt.getBytes(StandardCharsets.UTF_8);
    	byte[] encArray = encryptV4(array, secret, 0, array.length);
    	return encArray == null ? null : Base64.getEncoder().encodeToString(encArray);
    }

    /**
	 * The encryption method takes a passphrase and some plaintext.
	 * The key is derived from the passphrase using the PBKDF2WithHmacSHA256 algorithm with a derived bit length of 
	 * 128 bits. A randomly-generated nonce is prepended to the encrypted data. 
	 *
	 * @param key the passphrase used to derive the encryption key
	 * @param plaintext The plain text to encrypt
	 * @return the nonce followed by the encrypted plain text
	 */
	static public byte[] encryptV4(byte[] plaintext, String key) {
		if (plaintext == null) {
			return null;
		}
		return encryptV4(plaintext, key, 0, plaintext.length);
	}
	
    /**
     * The encryption method takes a passphrase and some plaintext.
     * The key is derived from the passphrase using the PBKDF2WithHmacSHA256 algorithm with a derived bit length of 
     * 128 bits. A randomly-generated nonce is prepended to the encrypted data. 
     *
     * @param key the passphrase used to derive the encryption key
     * @param plaintext The plain text to encrypt
     * @return the nonce followed by the encrypted plain text
     */
	static public byte[] encryptV4(byte[] plaintext, String key, int start, int length) {
		if (key == null) {
			return null;
		}
		
		try {
			/*
			 * Prepare the nonce
			 */
			// A fully random nonce is used for each encryption.
			SecureRandom rand = new SecureRandom();
		    byte[] nonce = new byte[13]; // 104 bits
		    rand.nextBytes(nonce);
			
		    /*
		     * Generate the AES encryption key from the passphrase.
		     */
		    PBEKeySpec pwSpec = new PBEKeySpec(key.toCharArray(), SCOPE2, iterationCount, AES_GCM_TAG_SIZE);
		    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		    byte[] keyArr = keyFactory.generateSecret(pwSpec).getEncoded();
			
		    /*
		     * Set up the cipher object for encryption
		     */
		    Cipher cipher = Cipher.getInstance(AES_GCM);
		    cipher.init(
		        Cipher.ENCRYPT_MODE, 
		        new SecretKeySpec(keyArr, "AES"),
		        new GCMParameterSpec(AES_GCM_TAG_SIZE, nonce)
		    );

		    // Encrypt the plain text
		    byte[] ciphertext = cipher.doFinal(plaintext, start, length);

		    // Prepend the nonce
		    byte[] ciphertextAndNonce = new byte[nonce.length + ciphertext.length];
		    System.arraycopy(nonce, 0, ciphertextAndNonce, 0, nonce.length);
		    System.arraycopy(ciphertext, 0, ciphertextAndNonce, nonce.length, ciphertext.length);

		    return ciphertextAndNonce;
		} catch (Exception e) {
			RTLogger.print(5, "", e);
		}
		return null;
	}

    static public String decryptV4(String strToDecrypt, String secret) {
    	if (strToDecrypt == null) {
			return null;
		}
    	//remove new line characters if necessary 
		String noNlStr = strToDecrypt.replace("\\r\\n", "").replace("\r\n", "").trim();

		byte[] decr;
		try {
			decr = decryptV4(Base64.getDecoder().decode(noNlStr), secret);
		} catch (IllegalArgumentException e) {
			RTLogger.print(3, e.getMessage());
			return "";
		}
		
		//decode using UTF-8, matching encryptV4
    	return decr == null ? "" : new String(decr, StandardCharsets.UTF_8);
    }

	
    /**
     * The decryption method returns the decrypted plaintext.
     *
     * @param key the passphrase used to derive the encryption key
     * @param ciphertextAndNonce the nonce followed by the encrypted text
     * @return the decrypted plain text
     */
	static public byte[] decryptV4(byte[] ciphertextAndNonce, String key) {
		return decryptV4(ciphertextAndNonce, 0, ciphertextAndNonce.length, key);
	}
	
	/**
	 * The decryption method returns the decrypted plaintext.
	 *
	 * @param key the passphrase used to derive the encryption key
	 * @param ciphertextAndNonce the nonce followed by the encrypted text
	 * @return the decrypted plain text
	 */
//For performance reasons -> try to cache current key during session!
	static public byte[] decryptV4(byte[] ciphertextAndNonce, int start, int length, String key) {
		if (key == null) {
			return null;
		}
		
		try {
			/*
			 * Extract the cipher text and nonce
			 */
			byte[] nonce = new byte[AES_GCM_SALTSIZE]; 
			byte[] ciphertext = new byte[length - AES_GCM_SALTSIZE];
			System.arraycopy(ciphertextAndNonce, start, nonce, 0, nonce.length);
			System.arraycopy(ciphertextAndNonce, start + nonce.length, ciphertext, 0, ciphertext.length);
			
		    PBEKeySpec pwSpec = new PBEKeySpec(key.toCharArray(), SCOPE2, iterationCount, AES_GCM_TAG_SIZE);
		    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
		    byte[] keyArr = keyFactory.generateSecret(pwSpec).getEncoded();
			
		    /*
		     * Set up the cipher object for decryption
		     */
		    Cipher cipher = Cipher.getInstance(AES_GCM);
		    cipher.init(
		        Cipher.DECRYPT_MODE, 
		        new SecretKeySpec(keyArr, "AES"),
		        new GCMParameterSpec(AES_GCM_TAG_SIZE, nonce)
		    );

		    return cipher.doFinal(ciphertext, 0, ciphertext.length);
		} catch (Exception e) {
			RTLogger.print(5, "", e);
		}
		return null;
	}
}
