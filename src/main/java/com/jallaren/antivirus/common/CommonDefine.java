package com.jallaren.antivirus.common;

public class CommonDefine {
	/** The edition sent as EditionID in every request. */
	public static final String ANTIVIRUS_VERID = "351";
}
