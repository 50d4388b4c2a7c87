package com.dalsano.dbmpi;

import com.britevio.db.mpi.JdbcData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SealedObject;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionManager {
 
    private static SecretKeySpec secretKey;
 
    // Accept key as a String
    public static void setKey(String myKey)
    {
        MessageDigest sha = null;
        try {
            byte[] key = myKey.getBytes(StandardCharsets.UTF_8);
            sha = MessageDigest.getInstance("SHA-1");
            key = sha.digest(key);
            key = Arrays.copyOf(key, 16);
            secretKey = new SecretKeySpec(key, "AES");
        }
        catch (NoSuchAlgorithmException e) {
        	throw new RuntimeException("Unsupported Encoding : " + e.getMessage());
        }
    }
 
	// Write data to encrypted file
    public static void WriteToFile(JdbcData cfgData, String fileName) {
        try {
            setKey(fileName);

            // Create an instance of Cipher with AES encryption algorithm
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            // Initialize the cipher for encryption
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);

            // Create a SealedObject
            SealedObject sealedObject = new SealedObject(cfgData, cipher);

            try (CipherOutputStream cipherOutputStream = new CipherOutputStream(new BufferedOutputStream(Files.newOutputStream(Paths.get(fileName))), cipher);
                 ObjectOutputStream outputStream = new ObjectOutputStream(cipherOutputStream)) {
                // Write the SealedObject to the output stream
                outputStream.writeObject(sealedObject);
            }

           
        } catch (Exception e) {
        	throw new RuntimeException("Error while writing file:" + e.getMessage());
        }
    }

    // Read data from encrypted file
    public static JdbcData ReadFromFile(String fileName) {
        try {
            setKey(fileName);

            // Create an instance of Cipher with AES encryption algorithm
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5PADDING");

            // Initialize the cipher for decryption
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            try (CipherInputStream cipherInputStream = new CipherInputStream(new BufferedInputStream(Files.newInputStream(Paths.get(fileName))), cipher);
                 ObjectInputStream inputStream = new ObjectInputStream(cipherInputStream)) {

                // Read the SealedObject from the input stream
                SealedObject sealedObject = (SealedObject) inputStream.readObject();

                // Decrypt the SealedObject to retrieve the original JdbcData object
                JdbcData jdbcData = (JdbcData) sealedObject.getObject(cipher);

          

                return jdbcData;
            }

        } catch (Exception e) {
        	throw new RuntimeException("Error while reading file:" + e.getMessage());
        }
       

    }
    
}
