// Stands in for the host program's API: its translations.
package com.belteza.api;

import java.util.Locale;
import java.util.ResourceBundle;

public class Language {

	public static String getTranslatedText(String file, String key) {
		return ResourceBundle.getBundle(file).getString(key);
	}

	public static String getTranslatedText(String file, String key, Locale locale) {
		return ResourceBundle.getBundle(file, locale).getString(key);
	}
}
