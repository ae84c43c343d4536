/*
 * Lazily creates one shared instance whose get reads the user preference node of this package,
 * giving def for unset keys.
 */
package com.calvetro.utils;

import java.util.prefs.Preferences;

/**
 * The user's preferences, kept by java.util.prefs.
 */
public class PreferenceManager implements IPrefs {

	private static PreferenceManager instance;

	private final Preferences preferences = Preferences.userNodeForPackage(PreferenceManager.class);

	private PreferenceManager() {
	}

	/**
	 * synchronized keeps two first callers from each creating an instance.
	 */
	public static synchronized PreferenceManager getInstance() {
		if (instance == null)
			instance = new PreferenceManager();
		return instance;
	}

	@Override
	public String get(String key, String def) {
		return preferences.get(key, def);
	}
}
