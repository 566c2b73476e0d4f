/*
 * Runs the window's HTTP server over real loopback sockets against a temporary home folder that
 * holds one plain file and a subfolder with an index page. Each test starts the server with the
 * "start" action, and the same action stops it again. Settings come from ZipSightTest.open with
 * local access only set, and the port is found free just before each test. The log tests read
 * ZipSight.log from the working directory, so tearDown closes its stream and deletes the file.
 */
package com.mw.zipsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Requests over real sockets to a server started from the window, and the refusal of other
 * machines.
 */
public class ZipSightConnectionTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder ();

	ZipSight zipsight;
	int port;

	@Before
	public void setUp () throws IOException {
		// The space in the name makes the request below depend on the server decoding %20.
		write ("my page.txt", "plain text");
		folder.newFolder ("sub");
		write ("sub/index.html", "<h1>sub</h1>");
		port = ZipSightTest.freePort ();
		zipsight = ZipSightTest.open (folder.getRoot ().getPath (), port, false);
	}

	@After
	public void tearDown () {
		ZipSightTest.close (zipsight);
		// Closing the shared log stream lets the file be deleted and keeps the next test from
		// writing to a stale stream.
		if (ZipSight.psLog != null) {
			ZipSight.psLog.close ();
			ZipSight.psLog = null;
		}
		new File ("ZipSight.log").delete ();
	}

	void write (String name, String text) throws IOException {
		try (FileOutputStream out = new FileOutputStream (new File (folder.getRoot (), name))) {
			out.write (text.getBytes ());
		}
	}

	/**
	 * Sends one request line plus a Host header and the blank line that ends the headers, then
	 * reads until the server closes the socket.
	 */
	String request (String line) throws IOException {
		try (Socket socket = new Socket (InetAddress.getLoopbackAddress (), port)) {
			socket.getOutputStream ().write ( (line + "\r\nHost: localhost\r\n\r\n").getBytes ());
			return new String (socket.getInputStream ().readAllBytes (), "8859_1");
		}
	}


	@Test
	public void aFileIsServedWithItsTypeAndBytes () throws IOException {
		ZipSightTest.act (zipsight, "start");

		// Content-Length 10 is the length of "plain text", and "%20" has to be decoded to a space
		// to find the file.
		assertEquals ("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 10\r\n\r\nplain text",
			request ("GET /my%20page.txt HTTP/1.1"));
	}

	@Test
	public void aFolderServesItsIndex () throws IOException {
		ZipSightTest.act (zipsight, "start");

		String answer = request ("GET /sub/ HTTP/1.0");
		assertTrue (answer.startsWith ("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n"));
		assertTrue (answer.endsWith ("\r\n\r\n<h1>sub</h1>"));
	}

	@Test
	public void aMissingFileGets404AndABadRequest400 () throws IOException {
		ZipSightTest.act (zipsight, "start");

		assertTrue (request ("GET /missing.txt HTTP/1.0").startsWith ("HTTP/1.0 404 "));
		assertTrue (request ("POST /my%20page.txt HTTP/1.0").startsWith ("HTTP/1.0 400 "));
	}

	@Test
	public void theLogHoldsStartHeaderRequestsAndStop () throws Exception {
		zipsight.setLog (true);
		ZipSightTest.act (zipsight, "start");
		request ("GET /missing.txt HTTP/1.0");
		File logfile = new File ("ZipSight.log");
		// The connection writes its log line on its own thread after closing the socket, so the
		// test polls instead of reading at once.
		ZipSightTest.waitFor (() -> read (logfile).contains ("\t127.0.0.1\tGET /missing.txt HTTP/1.0\t404\n"));
		// A second "start" stops the server, which should write the closing line of the log.
		ZipSightTest.act (zipsight, "start");

		String[] lines = read (logfile).trim ().split ("\n");
		assertTrue (lines[0].startsWith ("--server log started on "));
		assertEquals ("Date/Time\t\tFrom IP\t\tRequest\t\tResult", lines[3]);
		assertTrue (lines[lines.length - 1].startsWith ("--server log stopped on "));

		// a log file that cannot be made clears the box
		ZipSight.psLog.close ();
		ZipSight.psLog = null;
		logfile.delete ();
		logfile.mkdir ();
		ZipSight.log ("lost\n");
		assertFalse (ZipSight.console.logChk.getState ());
	}

	static String read (File file) {
		try {
			return new String (Files.readAllBytes (file.toPath ()));
		} catch (IOException e) {
			return "";
		}
	}

	/**
	 * The socket reports an address other than this machine and records what is written to it; the
	 * server socket hands it straight to newConnection without the network.
	 */
	@Test
	public void localAccessOnlyRefusesOtherMachines () throws Exception {
		ByteArrayOutputStream sent = new ByteArrayOutputStream ();
		InetAddress other = InetAddress.getByAddress (new byte[] { (byte) 192, 0, 2, 1 });
		Socket remote = new Socket () {
			public InetAddress getInetAddress () {
				return other;
			}

			public OutputStream getOutputStream () {
				return sent;
			}
		};
		zipsight.setLog (true);

		zipsight.newConnection (new ServerSocket () {
			public Socket accept () {
				return remote;
			}
		});
		assertEquals ("401 Unauthorized\r\n", sent.toString ());
		assertTrue (remote.isClosed ());
		assertTrue (read (new File ("ZipSight.log")).endsWith ("\t192.0.2.1\t401\n"));

		// With local access only turned off, the same remote socket is expected to be accepted
		// without an exception.
		ZipSight.getProperties ().noremote = false;
		new ZipSightConnection (remote);
	}
}
