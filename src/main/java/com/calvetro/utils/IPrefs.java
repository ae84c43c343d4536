package com.calvetro.utils;

/**
 * The preferences that a host application hands to the pipeline classes.
 */
public interface IPrefs {

	String get(String key, String def);
}
