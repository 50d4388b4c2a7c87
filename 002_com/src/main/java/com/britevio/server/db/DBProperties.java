/*
 * Holds database connection settings, loaded from a file or copied from given properties, and
 * exposes them through getters that fill in defaults. The object counts as valid only when host,
 * port, login and a password are all present. The password falls back to the decrypted encrypted
 * entry when the plain one is blank. getJdbc builds a connection string from the driver name, host
 * and port unless one is given outright.
 */
package com.britevio.server.db;

import com.britevio.log.RTLogger;
import com.britevio.shared.Cryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/*Класс для чтения и решифровки пароля из файла настроек*/
public class DBProperties extends Properties
{
    public static String M_DRIVER_NAME = "Driver"; //название драйвера БД           
    public static String M_LOGIN = "Login"; //логин               
    public static String M_PASSWORD = "Password"; //пароль               
    public static String M_ENCRYPTED_PASSWORD = "EnPass"; //зашифрованный пароль               
    public static String M_DB_NAME = "DbName";    // имя Базы данных             
    public static String M_DB_HOST = "Host"; //имя хоста             
    public static String M_JDBC = "JDBC"; //JDBC string, если задан
    public static String M_PORT = "Port";//порт
    public static String M_POLL = "Poll";//Частота отправки запросов в БД
    //куда сохраняется финальный файл
    public static String M_DESTDIR = "ExportDir"; 

    
    /**
     * Set only in a constructor; a missing file or a read error leaves it false.
     */
    private boolean m_isValid = false;

    public DBProperties(File file){
        if(file.exists()){
        try (FileInputStream fis = new FileInputStream(file)) { 
                load(fis);
                // getPassword may resolve through the encrypted entry, so a file with only EnPass
                // can still be valid if decryption returns a non-null value.
                if (getHost() != null && getPort() != null
                        && getLogin() != null && getPassword() != null){
                    m_isValid = true;
                }
            } catch (FileNotFoundException e) {
                RTLogger.print(1, "", e);
            } catch (IOException e) {
                RTLogger.print(1, "", e);
            }
       }
       else{
           RTLogger.print(1,"Properties file is not found.");
       }
    }

    /**
     * Copies the entries into this object; unlike the file constructor, nothing is logged when
     * required keys are absent.
     */
    public DBProperties(Properties props){
        putAll(props);
        
        if (getHost() != null && getPort() != null && getLogin() != null
                && getPassword() != null) {
            m_isValid = true;
        }
    }

    public boolean isValid()
    {
        return m_isValid;
    }
    
    public String getDriverName()
    {
        // Falls back to the MySQL driver class when the key is unset, which also sends getJdbc
        // down the MySQL branch.
        String driver = getProperty(M_DRIVER_NAME);
        if(driver==null){
            driver = "com.mysql.jdbc.Driver";
        }
        return driver;
    }
    
    public String getJdbc()
    {
        // An explicit JDBC entry wins; otherwise the string is built from the driver name, and a
        // driver matching neither branch yields null.
        String jdbc = getProperty(M_JDBC);
        if(jdbc==null){
            if (getDriverName().contains("mysql")) {
                StringBuffer sb = new StringBuffer();
                sb.append("jdbc:mysql://").append(getHost())
                        .append(':').append(getPort())
                        .append('/');

                jdbc = sb.toString();
            }
            else if (getDriverName().contains("oracle")) {
                StringBuffer sb = new StringBuffer();
                // Example: Host db1, Port 1521 and SID ORCL give jdbc:oracle:thin:@db1:1521:ORCL;
                // SID is read by its literal key because it has no constant.
                sb.append("jdbc:oracle:thin:@").append(getHost())
                        .append(':').append(getPort())
                        .append(':').append(getProperty("SID"));

                jdbc = sb.toString();
            }
        }
        return jdbc;
    }

    public String getLogin() {
        return getProperty(M_LOGIN);
    }
    
    public String getPassword() {
        String pass =  getProperty(M_PASSWORD);
        // A blank or whitespace-only plain password counts as missing, so the encrypted entry is
        // used.
        if(pass == null || pass.trim().length() == 0){
            pass =  getProperty(M_ENCRYPTED_PASSWORD);
            pass = Cryptor.decrypt(pass);
        }
        return pass;
    }
 
    public String getHost() {
        return getProperty(M_DB_HOST);
    }    

    public String getDbName() {
        return getProperty(M_DB_NAME);
    }
    
    public String getPort()  {
        return getProperty(M_PORT);
    }

    public String getPoll()
    {
        return getProperty(M_POLL);
    }
    
    public String getDestDir()
    {
        return getProperty(M_DESTDIR);
    }
}
