package com.calvetro.utils;

public class Constants {

	/** Sent in every pipeline request; the same as the version in pom.xml. */
	public static final String APP_VERSION = "1.0.0";
}
