/*
 * Holds the current locale and the message bundle loaded for it, starting at en_US. setDefault and
 * setLanguage each assign the locale, the properties file name and the bundle together, and
 * getMessages returns whichever bundle was loaded last.
 */
package com.britevio.boom.internationalization;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localization
{
	public static String LOCALE_EN_US = "en_US"; //$NON-NLS-1$
	public static String LOCALE_DE_DE = "de_DE"; //$NON-NLS-1$
	public static String LOCALE_FR_FR = "fr_FR"; //$NON-NLS-1$

	public static String PROPERTIES_EN_US = "MessagePolicy_en_US.properties"; //$NON-NLS-1$
	public static String PROPERTIES_DE_DE = "MessagePolicy_de_DE.properties"; //$NON-NLS-1$
	public static String PROPERTIES_FR_FR = "MessagePolicy_fr_FR.properties"; //$NON-NLS-1$
	
	/**
	 * These fields are public and are reassigned by setDefault and setLanguage. m_messages is null
	 * whenever the bundle lookup failed.
	 */
	public String m_properties;
	public ResourceBundle m_messages;
	public Locale m_locale;

	public Localization()
	{
		this.setDefault();
	}

	/**
	 * With a void return type this is an ordinary method, not a constructor. Calling it resets
	 * the instance to the default locale.
	 */
	public void Localization()
	{
		this.setDefault();
	}

	public void setDefault()
	{
		m_locale = new Locale("en", "US"); //$NON-NLS-1$ //$NON-NLS-2$
		m_properties = PROPERTIES_EN_US;
		m_messages = this.getResourceBundle();
	}

	private ResourceBundle getResourceBundle()
	{
      	ResourceBundle prop = null;
        try {
    		// The extension is stripped from the file name to form the base name. For example,
    		// MessagePolicy_de_DE.properties becomes
    		// com.britevio.internationalization.MessagePolicy_de_DE, and getBundle tries
    		// locale-suffixed names before that bare base name.
    		String baseName = "com.britevio.internationalization." + m_properties.substring(0, m_properties.lastIndexOf('.')); //$NON-NLS-1$
    		prop = ResourceBundle.getBundle(baseName, m_locale, this.getClass().getClassLoader());
        } catch(MissingResourceException mre) {
        	// A missing bundle is only printed. The method then returns null, which is stored in
        	// m_messages, so getMessages can return null.
        	mre.printStackTrace();
		}

    	return prop;
	}

	/**
	 * Only exact, case-sensitive matches of the three locale constants select a language; any
	 * other string, such as en_us, falls back to the default. A null argument throws
	 * NullPointerException.
	 */
	public void setLanguage(String language)
	{
		if (language.equals(LOCALE_EN_US) == true)
		{
			this.setDefault();
		}
		else if (language.equals(LOCALE_DE_DE) == true)
		{
			m_locale = new Locale("de", "DE"); //$NON-NLS-1$ //$NON-NLS-2$
			m_properties = PROPERTIES_DE_DE;
			m_messages = this.getResourceBundle();
		}
		else if (language.equals(LOCALE_FR_FR) == true)
		{
			m_locale = new Locale("fr", "FR"); //$NON-NLS-1$ //$NON-NLS-2$
			m_properties = PROPERTIES_FR_FR;
			m_messages = this.getResourceBundle();
		}
		else
		{
			this.setDefault();
		}
	}

	public ResourceBundle getMessages()
	{
		return m_messages;
	}

	public Locale getLocale()
	{
		return m_locale;
	}

	public String getLanguage()
	{
		return m_locale.getLanguage();
	}

	public String getCountry()
	{
		return m_locale.getCountry();
	}
}
