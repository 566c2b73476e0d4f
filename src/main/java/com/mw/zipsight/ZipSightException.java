package com.mw.zipsight;

/**
 * Raised for settings that cannot be used and for connections that are refused; the message is
 * shown to the user.
 */
public class ZipSightException extends Exception {

	public ZipSightException (String message) {
		super (message);
	}
}
