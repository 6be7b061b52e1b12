/*
 * Looks up localized launcher texts by key in the launcher_localisation resource bundle for the
 * default locale, loading the bundle lazily on the first lookup. get() routes every text through
 * one static Loc instance, so a subclass created before the lookup can rewrite texts in
 * customModification(). changeLanguage() reloads the bundle after the default locale has been
 * changed.
 */
package com.soldaza.launcher.localisation;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Set;

public class Loc {
	private static final String BUNDLE_NAME = "launcher_localisation"; //$NON-NLS-1$

	private static ResourceBundle RESOURCE_BUNDLE = null;

	/**
	 * The instance whose customModification is applied; the constructor stores itself here, so the
	 * last Loc or subclass constructed wins.
	 */
	private static Loc thisElement;

	protected Loc() {
		thisElement = this;
	}

	public static void init() {
		new Loc();
	}

	public static String get(String key) {
		if (thisElement == null) {
			new Loc();
		}
		return thisElement.customModification(thisElement.translate(key));
	}

	/**
	 * Formats the translated text with String.format; for example a text "%d files" with argument
	 * 3 gives "3 files".
	 */
	public static String get(String key, Object... args) {
		return String.format(get(key), args);
	}

	public static void changeLanguage() {
		RESOURCE_BUNDLE = Utf8ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
	}

	protected String translate(String key) {
		// Locks on the bundle-name constant so that concurrent first lookups load the bundle only
		// once.
		synchronized (Loc.BUNDLE_NAME) {
			if (RESOURCE_BUNDLE == null) {
				RESOURCE_BUNDLE = Utf8ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());
			}

			try {
				return RESOURCE_BUNDLE.getString(key);
			} catch (MissingResourceException e) {
				// A missing key is returned in marked form instead of failing; for example
				// "DELAY1" becomes "!DELAY1!".
				return '!' + key + '!';
			}
		}
	}

	protected abstract static class Utf8ResourceBundle {

		public static ResourceBundle getBundle(String baseName, Locale locale) {
			ResourceBundle bundle = ResourceBundle.getBundle(baseName, locale);
			return createUtf8PropertyResourceBundle(bundle);
		}

		private static ResourceBundle createUtf8PropertyResourceBundle(ResourceBundle bundle) {
			// Bundles that are not property bundles are returned unwrapped.
			if (!(bundle instanceof PropertyResourceBundle)) {
				return bundle;
			}
			return new Utf8PropertyResourceBundle((PropertyResourceBundle) bundle);
		}

		/**
		 * Wraps a PropertyResourceBundle and forwards locale, key and value lookups to it.
		 */
		private static class Utf8PropertyResourceBundle extends ResourceBundle {

			PropertyResourceBundle bundle;

			@Override
			public Locale getLocale() {
				return this.bundle.getLocale();
			}

			@Override
			public boolean containsKey(String key) {
				return this.bundle.containsKey(key);
			}

			@Override
			public Set<String> keySet() {
				return this.bundle.keySet();
			}

			private Utf8PropertyResourceBundle(PropertyResourceBundle bundle) {
				this.bundle = bundle;
			}

			@Override
			public Enumeration getKeys() {
				return this.bundle.getKeys();
			}

			@Override
			protected Object handleGetObject(String key) {

				return this.bundle.getString(key);
			}
		}

	}

	/**
	 * Hook for subclasses; the base class returns the text unchanged.
	 */
	protected String customModification(String modify) {
		return modify;
	}

	protected String replaceProjektWithMassnahme(String modify) {
		// Order matters: longer phrases are replaced before the generic "Projekte" and "Projekt",
		// so their articles change with them. For example "Das Projekt" becomes "Die Maßnahme".
		// Only the exact text "Projektdaten" is left alone.
		if (modify.contains("Projekt") && !modify.equals("Projektdaten")) {
			modify = modify.replace("ein neues Projekt", "eine neue Maßnahme");
			modify = modify.replace("Neues Projekt", "Neue Maßnahme");
			modify = modify.replace("des ausgewählten Projekts", "der ausgewählten Maßnahme");
			modify = modify.replace("des ausgewählten Projektes", "der ausgewählten Maßnahme");
			modify = modify.replace("Projektsuche", "Maßnahmensuche");
			modify = modify.replace("des<br>Projektes", "der<br>Maßnahme");
			modify = modify.replace("Das Projekt", "Die Maßnahme");
			modify = modify.replace("ein Projekt", "eine Maßnahme");
			modify = modify.replace("Ein neues Projekt", "Eine neue Maßnahme");
			modify = modify.replace("Globale Projekte", "globale Maßnahmen");
			modify = modify.replace("Lokale Projekte", "lokale Maßnahmen");
			modify = modify.replace("Projekte", "Maßnahmen");
			modify = modify.replace("Projekt", "Maßnahme");
		}

		return modify;
	}

}
