package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.NativeLocalization;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localization
{

	public static Locale getLocale()
	{
		return Locale.getDefault();
	}

	/**
	 * Translate a key.
	 */
	static String translate( String key )
	{
		// The bundle is looked up on every call with the current default locale.
		String translation;
		try
		{
			// A missing bundle, like a missing key, falls back to the key.
			ResourceBundle bundle = ResourceBundle.getBundle( "dat.locale.flexcad", getLocale() );
			translation = bundle.getString( key );
		}
		catch (MissingResourceException e)
		{
			// A missing key falls back to the key itself, so callers always get a non-null string.
			translation = key;
			e.printStackTrace();
		}
		return translation;
	}


	/**
	 *	Translate a key and format the translation with the given parameters.
	 */
	public static String translate( String key, Object[] params )
	{
		// A null array gives the plain translation with no MessageFormat pass, so apostrophes and
		// braces stay literal.
		if ( params == null ) return translate( key );

		String pattern = translate( key );
		String translation;
		try
		{
			translation = MessageFormat.format( pattern, params );
		}
		catch (Throwable e)
		{
			// If formatting fails, the unformatted pattern is returned.
			translation = pattern;
			e.printStackTrace();
		}
		return translation;
	}

	public static String translate( String key, Object param )
	{
		// Always formats, even for a null param, which MessageFormat prints as "null".
		Object[] array = new Object[1];
		array[0] = param;
		return translate( key, array );
	}


	/**
	 * Hands the translations of the keys still untranslated in the native core library over to it.
	 */
	static void provideTranslationsToFlexiblesCoreLibrary()
	{
		int count = NativeLocalization.getNumUntranslatedKeys();
		for ( int i = 0; i < count; i++ )
		{
			String key = NativeLocalization.getUntranslatedKey( i );
			// Keys with no Java translation are handed back unchanged.
			NativeLocalization.addTranslation( key, translate( key ) );
		}
	}

}
