/*
 * Holds a login name, password and remember-me flag in memory; newUser fills every field and gives
 * the user a fresh random UUID as its id, which has no getter here.
 */
package com.britevio.boom.authentication;

import java.util.UUID;

public class User
{
    String m_userID = null;
    String m_userName = null;
    String m_pwd = null;
    boolean m_rememberMe = false;
    
    public void newUser(String name, String pwd, boolean rememberMe)
    {
        this.m_userID = UUID.randomUUID().toString();
        this.m_userName = name;
        this.m_pwd = pwd;
        this.m_rememberMe = rememberMe;
    }
    
    public String getUserName()
    {
        return this.m_userName;
    }
    
    public String getPassword()
    {
        return this.m_pwd;
    }
    
    public void setPassword(String newPwd)
    {
        this.m_pwd = newPwd;
    }

    public void setRememberMe(boolean rememberMe)
    {
        this.m_rememberMe = rememberMe;
    }
}
