/*
 * Keeps the active locale and its message bundle, defaulting to en_US. setDefault and setLanguage
 * each reassign the locale, the properties name and the bundle together, and getMessages returns
 * the bundle last loaded.
 */
package com.britevio.boom.localization;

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
	
	public String m_properties;
	public ResourceBundle m_messages;
	public Locale m_locale;

	public Localization()
	{
		this.setDefault();
	}

	/**
	 * Because of the void return type this is a method, not a constructor. It reselects the
	 * default locale, which the constructor also selects.
	 */
	public void Localization()
	{
		this.setDefault();
	}

	public void setDefault()
	{
		m_locale = new Locale("en", "US");
		m_properties = PROPERTIES_EN_US;
		m_messages = this.getResourceBundle();
	}

	private ResourceBundle getResourceBundle()
	{
      	ResourceBundle prop = null;
        try {
    		// The base name is fixed, so the locale alone picks the variant. For de_DE, getBundle
    		// tries MessagePolicy_de_DE, then MessagePolicy_de, before the plain MessagePolicy
    		// bundle.
    		prop = ResourceBundle.getBundle("com.britevio.internationalization.MessagePolicy", m_locale, this.getClass().getClassLoader());
        } catch(MissingResourceException mre) {
        	// The exception is only printed and null is returned, so m_messages and getMessages
        	// may be null afterwards.
        	mre.printStackTrace();
		}

    	return prop;
	}

	/**
	 * Only exact, case-sensitive matches of the three locale constants select a language. An
	 * unknown string resets to en_US, and null throws NullPointerException.
	 */
	public void setLanguage(String language)
	{
		if (language.equals(LOCALE_EN_US) == true)
		{
			this.setDefault();
		}
		else if (language.equals(LOCALE_DE_DE) == true)
		{
			m_locale = new Locale("de", "DE");
			m_properties = PROPERTIES_DE_DE;
			m_messages = this.getResourceBundle();
		}
		else if (language.equals(LOCALE_FR_FR) == true)
		{
			m_locale = new Locale("fr", "FR");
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
