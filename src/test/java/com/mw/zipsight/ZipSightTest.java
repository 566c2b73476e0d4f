/*
 * Drives the main window through the same action commands its menus and console send, then checks
 * the server, the console text, the dialogs and the saved settings. The static helpers are shared
 * with ZipSightConnectionTest: freePort finds a port, open builds a window from given settings,
 * act sends a command, assertBound and waitFor check results, and close stops and disposes a
 * window. Server state is read from the static console and config objects, so each test opens a
 * fresh window and tearDown closes it. tearDown also deletes the settings file that quitting
 * writes.
 */
package com.mw.zipsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The window's jobs, driven through its own actions as the menus and console send them.
 */
public class ZipSightTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder ();

	ZipSight zipsight;

	/**
	 * Binding port 0 lets the system pick an unused port, which is released again for the window
	 * to bind.
	 */
	static int freePort () throws IOException {
		ServerSocket s = new ServerSocket (0);
		int port = s.getLocalPort ();
		s.close ();
		return port;
	}

	// opens the window as main does, with these settings in place of zipsight.properties
	static ZipSight open (String home, int port, boolean autostart) {
		// Log off, the window at 30,40, and local access only.
		ZipSight.setProperties (new ZipSightProperties (home, false, port, 30, 40, autostart, true));
		return new ZipSight ();
	}

	/**
	 * Calls the handler directly, as the buttons and menu items do through their action commands.
	 */
	static void act (ZipSight zipsight, String command) {
		zipsight.actionPerformed (new ActionEvent (zipsight, ActionEvent.ACTION_PERFORMED, command));
	}

	/**
	 * A port counts as held when a new server socket on it fails to bind.
	 */
	static void assertBound (int port) {
		assertThrows (BindException.class, () -> new ServerSocket (port));
	}

	/**
	 * Checks up to 100 times at 50 ms, roughly five seconds, then asserts once more so that a
	 * timeout fails the test.
	 */
	static void waitFor (BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; (i < 100) && !condition.getAsBoolean (); i++) {
			Thread.sleep (50);
		}
		assertTrue (condition.getAsBoolean ());
	}

	/**
	 * nostop is cleared first so that "start" can still stop a running server; the runner thread
	 * is interrupted before the window is disposed.
	 */
	static void close (ZipSight zipsight) {
		ZipSight.nostop = false;
		if (zipsight.running) {
			zipsight.startServer ();
		}
		zipsight.runner.interrupt ();
		zipsight.dispose ();
	}

	@After
	public void tearDown () {
		if (zipsight != null) {
			close (zipsight);
		}
		new File ("zipsight.properties").delete ();
	}


	@Test
	public void startOpensTheWindowAtTheSavedPosition () throws IOException {
		zipsight = open (folder.getRoot ().getPath (), freePort (), false);

		assertEquals (new Point (30, 40), zipsight.getLocation ());
		assertTrue (zipsight.getContentPane () instanceof ZipSightConsole);
		assertEquals ("Stopped", ZipSight.console.status.getText ());
		assertEquals ("File", zipsight.getJMenuBar ().getMenu (0).getText ());
		assertEquals ("Edit", zipsight.getJMenuBar ().getMenu (1).getText ());
		assertEquals ("Help", zipsight.getJMenuBar ().getMenu (2).getText ());
	}

	@Test
	public void startBindsThePortAndStopFreesIt () throws IOException {
		int port = freePort ();
		String home = folder.getRoot ().getPath ();
		zipsight = open (home, port, false);

		// The first "start" starts the server and turns the button into "stop server" while the
		// configure item is disabled.
		act (zipsight, "start");
		assertBound (port);
		assertEquals ("Running from " + home, ZipSight.console.status.getText ());
		assertTrue (ZipSight.console.address.getText ().matches ("http://.+:" + port + "/"));
		assertEquals ("stop server", ZipSight.console.start.getText ());
		assertFalse (zipsight.conf.isEnabled ());

		act (zipsight, "start");
		// Binding the port again succeeds only if stopping released it.
		new ServerSocket (port).close ();
		assertEquals ("Stopped", ZipSight.console.status.getText ());
		assertEquals ("", ZipSight.console.address.getText ());
		assertTrue (zipsight.conf.isEnabled ());
	}

	@Test
	public void aTakenPortLeavesTheServerStopped () throws IOException {
		// Holding the port open makes the window's bind fail, so the server should fall back to
		// the stopped state with both start controls reset.
		try (ServerSocket taken = new ServerSocket (0)) {
			zipsight = open (folder.getRoot ().getPath (), taken.getLocalPort (), false);

			act (zipsight, "start");
			assertEquals ("Error: Port " + taken.getLocalPort () + " already in use!", ZipSight.console.status.getText ());
			assertFalse (zipsight.running);
			assertEquals ("start server", ZipSight.console.start.getText ());
			assertEquals ("start server", zipsight.startserver.getText ());
			assertTrue (zipsight.conf.isEnabled ());
			assertTrue (ZipSight.console.logChk.isEnabled ());
		}
	}

	@Test
	public void noStopKeepsTheServerRunning () throws IOException {
		int port = freePort ();
		zipsight = open (folder.getRoot ().getPath (), port, false);
		// With nostop set, the second "start" must leave the server running and disable both the
		// console button and the menu item.
		ZipSight.nostop = true;

		act (zipsight, "start");
		act (zipsight, "start");
		assertTrue (zipsight.running);
		assertBound (port);
		assertFalse (ZipSight.console.start.isEnabled ());
		assertFalse (zipsight.startserver.isEnabled ());
	}

	@Test
	public void autostartStartsTheServerByItself () throws Exception {
		int port = freePort ();
		zipsight = open (folder.getRoot ().getPath (), port, true);

		// Autostart happens without any action, so the test polls for the running flag.
		waitFor (() -> zipsight.running);
		assertBound (port);
	}

	@Test
	public void selectThenCopyPutsTheAddressOnTheClipboard () throws Exception {
		zipsight = open (folder.getRoot ().getPath (), freePort (), false);
		act (zipsight, "start");

		// The copy takes only the selected text, so "select" has to come first.
		act (zipsight, "select");
		act (zipsight, "copy");
		Object copied = Toolkit.getDefaultToolkit ().getSystemClipboard ().getData (DataFlavor.stringFlavor);
		assertTrue (ZipSight.console.address.getText ().startsWith ("http://"));
		assertEquals (ZipSight.console.address.getText (), copied);
	}

	@Test
	public void aboutShowsTheVersionAndCopyright () throws Exception {
		zipsight = open (folder.getRoot ().getPath (), freePort (), false);

		// The action runs later on the event thread, which leaves this thread free to look for the
		// dialog; the dialog is taken to be any showing JDialog other than the config one.
		SwingUtilities.invokeLater (() -> act (zipsight, "about"));
		JDialog[] about = new JDialog[1];
		waitFor (() -> {
			for (Window w : Window.getWindows ()) {
				if ( (w instanceof JDialog) && w.isShowing () && (w != ZipSight.config) ) {
					about[0] = (JDialog) w;
				}
			}
			return about[0] != null;
		});

		assertTrue (SwingUtilities.isDescendingFrom (zipsight.aboutpanel, about[0]));
		assertEquals ("ZipSight 1.2", ( (JLabel) zipsight.aboutpanel.getComponent (0)).getText ());
		assertEquals ("\u00A9 1999, Example Software Ltd.", ( (JLabel) zipsight.aboutpanel.getComponent (1)).getText ());
		about[0].dispose ();
	}

	@Test
	public void configureDoneAppliesToTheNextStart () throws IOException {
		zipsight = open (folder.getRoot ().getPath (), freePort (), false);
		int port = freePort ();
		String home = folder.newFolder ("site").getPath ();

		// The port and home typed after "config" should take effect at the next start, not on the
		// current one.
		act (zipsight, "config");
		assertTrue (ZipSight.config.isVisible ());
		ZipSight.config.port.setText (String.valueOf (port));
		ZipSight.config.home.setText (home);
		act (zipsight, "done");
		assertFalse (ZipSight.config.isVisible ());
		assertEquals (port, ZipSight.getProperties ().port);

		act (zipsight, "start");
		assertBound (port);
		assertEquals ("Running from " + home, ZipSight.console.status.getText ());
	}

	@Test
	public void configureRefusesABadPortOrHome () throws IOException {
		zipsight = open (folder.getRoot ().getPath (), freePort (), false);
		ZipSightConfigPanel config = ZipSight.config;

		// Both a non-number and a number above 65535 are refused, and a file path is refused as a
		// home folder.
		config.port.setText ("abc");
		assertTrue (assertThrows (ZipSightException.class, config::getProperties).getMessage ().contains ("1 to 65535"));
		config.port.setText ("70000");
		assertThrows (ZipSightException.class, config::getProperties);

		config.port.setText ("8080");
		config.home.setText (folder.newFile ("page.html").getPath ());
		assertTrue (assertThrows (ZipSightException.class, config::getProperties).getMessage ().contains ("not a folder"));
	}

	@Test
	public void exitSavesTheSettingsAndClosesTheServer () throws IOException {
		int port = freePort ();
		zipsight = open (folder.getRoot ().getPath (), port, false);
		act (zipsight, "start");

		int[] status = { -1 };
		// The security manager turns System.exit into an exception that records the exit code; the
		// empty checkPermission allows everything else.
		System.setSecurityManager (new SecurityManager () {
			public void checkPermission (Permission perm) {
			}

			public void checkExit (int code) {
				status[0] = code;
				throw new SecurityException ("exit");
			}
		});
		try {
			act (zipsight, "quit");
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager (null);
		}

		// Quitting should exit with 0, hide the window, free the port and save the port and the
		// 30,40 position.
		assertEquals (0, status[0]);
		assertFalse (zipsight.isVisible ());
		new ServerSocket (port).close ();
		ZipSightProperties saved = ZipSightProperties.initProperties ();
		assertEquals (port, saved.port);
		assertEquals (30, saved.xpos);
		assertEquals (40, saved.ypos);
	}

	@Test
	public void settingsFileRoundTripsAndKeepsWhatWasReadBeforeABadNumber () throws IOException {
		// With no settings file, the port falls back to 80.
		new File ("zipsight.properties").delete ();
		assertEquals (80, ZipSightProperties.initProperties ().port);

		ZipSightProperties.saveProperties (new ZipSightProperties ("/srv/zs", true, 8080, 5, 6, true, false));
		ZipSightProperties read = ZipSightProperties.initProperties ();
		// The saved home is read back with a separator added to its end.
		assertEquals ("/srv/zs" + File.separator, read.home);
		assertTrue (read.log && read.autostart && !read.noremote);
		assertEquals (8080, read.port);
		assertEquals (5, read.xpos);
		assertEquals (6, read.ypos);

		try (FileOutputStream out = new FileOutputStream ("zipsight.properties")) {
			out.write ("home=/srv/zs\nport=8081\nxpos=abc\nypos=7\nautostart=yes\n".getBytes ());
		}
		// port, read before the bad xpos, keeps 8081, while both xpos and ypos come out as 10 even
		// though ypos holds a valid 7.
		read = ZipSightProperties.initProperties ();
		assertEquals (8081, read.port);
		assertEquals (10, read.xpos);
		assertEquals (10, read.ypos);
		assertTrue (read.autostart);
	}
}
