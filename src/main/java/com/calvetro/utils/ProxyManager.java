package com.calvetro.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Reads the proxy preferences. Without preferences (null) there is no proxy.
 */
public class ProxyManager {

	private static final String[] MANUAL_KEYS = { "proxy_http_host", "proxy_http_port", "proxy_user", "proxy_password" };

	private final IPrefs prefs;

	public ProxyManager(IPrefs prefs) {
		this.prefs = prefs;
	}

	/** "proxy_type_manual" for a manual proxy. */
	public String getProxyType() {
		return prefs == null ? "" : prefs.get("proxy_type", "");
	}

	public Map<String, String> getProxyManualSettings() {
		Map<String, String> settings = new HashMap<>();
		for (String key : MANUAL_KEYS)
			settings.put(key, prefs == null ? "" : prefs.get(key, ""));
		return settings;
	}
}
