package com.mw.zipsight;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Answers one browser request on its own thread: a GET for a file under the home folder gets the
 * file, and the socket is closed after the answer.
 */
public class ZipSightConnection extends Thread implements ZipSightConstants {

	Socket socket;

	/**
	 * Refuses a peer that is not this machine while local access only is set.
	 */
	public ZipSightConnection (Socket socket) throws ZipSightException {
		InetAddress peer = socket.getInetAddress ();

		if (ZipSight.localAccessOnly () && !peer.isLoopbackAddress ()
				&& !peer.equals (socket.getLocalAddress ()) ) {
			throw new ZipSightException ("Remote access refused: " + peer.getHostAddress ());
		}

		this.socket = socket;
	}



	public void run () {

		String request = null;
		int result = 400;

		try {
			BufferedReader in = new BufferedReader (new InputStreamReader (socket.getInputStream (), "8859_1"));
			OutputStream os = socket.getOutputStream ();

			// the request line, then the header lines up to the blank line
			request = in.readLine ();
			String line;
			while ( ( (line = in.readLine ()) != null) && (line.length () > 0) ) {
			}

			File file = requestedFile (request);

			if (file == null) {
				answer (os, "400 Bad Request", "text/plain", "400 Bad Request".getBytes ());

			} else if (!file.isFile ()) {
				result = 404;
				answer (os, "404 Not Found", "text/plain", "404 Not Found".getBytes ());

			} else {
				FileInputStream fis = new FileInputStream (file);
				byte[] body = fis.readAllBytes ();
				fis.close ();

				String type = URLConnection.getFileNameMap ().getContentTypeFor (file.getName ());
				result = 200;
				answer (os, "200 OK", type != null ? type : "application/octet-stream", body);
			}

		} catch (IOException e) {
			result = 500;

		} finally {
			try {
				socket.close ();
			} catch (IOException e) {
			}
		}

		ZipSight.log (new Date ().toString () + "\t" + socket.getInetAddress ().getHostAddress ()
			+ "\t" + request + "\t" + result + "\n");
	}



	/**
	 * The file that a "GET <path> HTTP/x.y" line asks for, a folder giving its index.html; null
	 * for any other line.
	 */
	File requestedFile (String request) {

		if (request == null) {
			return null;
		}

		StringTokenizer st = new StringTokenizer (request);
		if ( (st.countTokens () != 3) || !st.nextToken ().equals ("GET") ) {
			return null;
		}

		String path = st.nextToken ();
		if (!st.nextToken ().startsWith ("HTTP/") ) {
			return null;
		}

		try {
			path = URLDecoder.decode (path, "UTF-8");
		} catch (Exception e) {
			return null;
		}

		File file = new File (ZipSight.getHome (), path);
		if (file.isDirectory ()) {
			file = new File (file, "index.html");
		}

		return file;
	}



	void answer (OutputStream os, String status, String type, byte[] body) throws IOException {
		os.write ( ("HTTP/1.0 " + status).getBytes ());
		os.write (CRLF);
		os.write ( ("Content-Type: " + type).getBytes ());
		os.write (CRLF);
		os.write ( ("Content-Length: " + body.length).getBytes ());
		os.write (CRLF);
		os.write (CRLF);
		os.write (body);
		os.flush ();
	}
}
