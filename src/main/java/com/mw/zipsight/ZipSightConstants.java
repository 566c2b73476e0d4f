package com.mw.zipsight;

/**
 * Constants shared by the window and the connections.
 */
public interface ZipSightConstants {

	// ends each line of an HTTP answer
	byte[] CRLF = { '\r', '\n' };
}
