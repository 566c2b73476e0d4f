/*
 * Runs a small server behind a Swing window. The constructor builds the console, menus and config
 * panel, shows the window, then starts a background thread whose run loop optionally autostarts
 * the server and, while it runs, accepts connections and hands each to a ZipSightConnection. Menu
 * commands go through actionPerformed, and startServer toggles between starting and stopping while
 * it updates the console, the menu items and the log. Settings live in one static
 * ZipSightProperties object that is loaded in the static initializer, read through the static
 * accessors, replaced by the config panel and saved with the window position on exit.
 */
package com.mw.zipsight;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class ZipSight extends JFrame implements Runnable, ActionListener, ZipSightConstants {
	
	/**
	 * Static so that the static log method can reach the log checkbox.
	 */
	static ZipSightConsole console;

	static ZipSightProperties properties;
	static ZipSightConfigPanel config;
	/**
	 * Set by a first argument of "-nostop"; once started, the server cannot be stopped from the
	 * window.
	 */
	static boolean nostop = false;
	/**
	 * Toggled only in startServer, and read by the run loop.
	 */
	boolean running;
	ServerSocket serversocket;

	/**
	 * Stays null until the first log call with logging on; exit flushes and closes it.
	 */
	static PrintStream psLog;
	Thread runner;
	JMenuItem conf, startserver;
	JPanel aboutpanel;

	static {

		// Properties are loaded once, at class load, with defaults used when nothing was loaded. A
		// failure, such as a malformed unicode escape in the file, is printed and the defaults are
		// used.
		try {
			properties = ZipSightProperties.initProperties();
			if (properties == null) {
				properties = ZipSightProperties.defaultProperties();
			}
		} catch (Throwable t) {
			System.err.println(t);
			t.printStackTrace();
			properties = new ZipSightProperties();
		}
	}
	
	
	public static void main(String aArg[]) {

		try {
			if ( (aArg.length > 0) && (aArg[0] .equals ("-nostop") ) ) {
				nostop = true;
			}
			// The constructor shows the window and starts the worker thread, so main simply
			// returns.
			new ZipSight();

		} catch (Exception e) {
			System.exit(1);
		}
	}
	
	

	public ZipSight() {
		super ("ZipSight");

		try {
			// On failure the default look and feel stays in use.
			UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		} catch (Exception e) {
			System.err.println("Error loading L&F: " + e);
		}

		running = false;

		console = new ZipSightConsole(this);
		setContentPane (console);

		addMenus();
		config = new ZipSightConfigPanel(this, properties);


		addWindowListener ( new WindowAdapter() {
			public void windowClosing (WindowEvent e) {
				exit();
			}
		});

		// The saved position is restored here and stored again by exit.
		setLocation ( properties.xpos, properties.ypos) ;
		pack();
		setResizable(false);
		show();

		psLog = null;

		runner = new Thread (this);
		// Started after the window is shown, so an autostart can update a console that is already
		// built.
		runner.start();
	}



	void addMenus() {

		JMenuBar mb = new JMenuBar();
		mb.setOpaque (true);

		JMenu m_file = newFileMenu();
		JMenu m_edit = newEditMenu();
		JMenu m_help = newHelpMenu();

		mb.add (m_file);
		mb.add (m_edit );
		mb.add (m_help);

		setJMenuBar(mb);
	}



	private JMenu newFileMenu() {
		JMenu m = new JMenu ("File");
		startserver = new JMenuItem ("start server");
		JMenuItem quit = new JMenuItem ("Exit");

		startserver.setActionCommand ("start");
		startserver.addActionListener (this);

		quit.setActionCommand ("quit");
		quit.addActionListener (this);

		m.add (startserver);
		m.addSeparator();

		m.add (quit);
		return m;
	}



	private JMenu newEditMenu() {

		JMenu m = new JMenu ("Edit");
		JMenuItem select = new JMenuItem ("Select");
		JMenuItem copy = new JMenuItem ("Copy");
		conf = new JMenuItem ("Configure");


		select.setActionCommand ("select");
		select.addActionListener (this);

		copy.setActionCommand ("copy");
		copy.addActionListener (this);

		conf.setActionCommand ("config");
		conf.addActionListener (this);

		m.add (select);
		m.add (copy);
		m.addSeparator();

		m.add (conf);
		return m;
	}



	private JMenu newHelpMenu() {
		JMenu m = new JMenu ("Help");
		JMenuItem about = new JMenuItem ("About ZipSight...");
		about.setActionCommand ("about");
		about.addActionListener (this);
		m.add (about);
		return m;
	}


	public void exit() {

		setStatus ("cleaning up...");

		// The position is written to the properties before they are saved.
		Point p = getLocationOnScreen();

		properties.xpos = p.x;
		properties.ypos = p.y;

		ZipSightProperties.saveProperties( properties );

		try {
			// The closes share one try, so an exception from any of them, including a null socket
			// or log stream, skips the ones after it; the process still exits.
			serversocket.close();
			psLog.flush();
			psLog.close();

			runner.stop();
		} catch (Exception e) {
		}

		setVisible (false);
		System.exit(0);
	}

	public static void setProperties (ZipSightProperties settings) {
		// The static accessors read whichever object was set last.
		properties = settings;
	}




	public void actionPerformed(ActionEvent e) {

		String cmd = e.getActionCommand();

		if (cmd.equals ("start") ) {
			startServer();

		} else if (cmd.equals ("quit") ) {
			exit();

		} else if (cmd.equals ("config") ) {
			configure();

		} else if (cmd.equals ("done") ) {
			ZipSightProperties props = null ;

			try {

				// If validation throws, the error is shown, the panel stays open and the old
				// properties are kept.
				props = config.getProperties();

			} catch (ZipSightException ex) {

				JOptionPane.showMessageDialog (this, ex.getMessage(),
					"ZipSight", JOptionPane.ERROR_MESSAGE);

				return;
			}

			setProperties (props);
			config.setVisible (false);

		} else if (cmd.equals ("select") ) {
			console.select();

		} else if (cmd.equals ("copy") ) {
			console.copy();

		} else if (cmd.equals ("about") ) {
			displayAbout(e);
		}
	}


	// places the config panel next to the main window, towards the screen centre
	void configure() {

		Point p = getLocationOnScreen();
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension size = getSize();

		// Offsets point toward the screen centre. On a 1024x768 screen, a 300x200 window at
		// (600,100) gets dx = -1 and dy = 1, so the panel goes to (540,290).
		int dx = p.x > (screen.width / 2) ? -1 : 1;
		int dy = p.y > (screen.height / 2) ? -1 : 1;

		p.x += dx * (size.width / 5);
		p.y += dy * (size.height - 10);

		config.setLocation (p);

		config.show();
	}




	/**
	 * Synchronized because it is called both from menu events and from the run thread's autostart.
	 */
	public synchronized void startServer() {

		if (running) {

			// In nostop mode, a call while running does nothing.
			if (!nostop) {

				if (serversocket != null) {

					try {
						serversocket.close();

					} catch (Exception e) {
						log (e.toString() + "\n");
					}
				}

				// A null socket stops run from calling accept; closing it makes a blocked accept
				// throw, which newConnection swallows.
				serversocket = null;
				console.enableConfig (true);
				conf.setEnabled (true);
				console.setStartButton ("start server");
				startserver.setText ("start server");

				setStatus ("Stopped");
				console.setAddress ("");

				log ("\n\n--server log stopped on " + new Date().toString() + "\n\n\n");
				running = false;
			}

		} else {

			int port = properties.port;

			try {
				// Any IOException while binding leaves running false and reports the port as in
				// use.
				serversocket = new ServerSocket (port);

			} catch (IOException ioe) {
				log (ioe.toString() + "\n");
				setStatus ("Error: Port " + port + " already in use!");
				running = false;
				return;
			}

			// Configuration stays disabled until the server is stopped.
			console.enableConfig (false);
			conf.setEnabled (false);
			console.setStartButton ("stop server");
			startserver.setText ("stop server");

			displayAddress (port);
			log ("--server log started on " + new Date().toString() + "\n");
			log ("  serving from " + properties.home + "\n\n");
			log ("Date/Time\t\tFrom IP\t\tRequest\t\tResult\n");

			setStatus ("Running from " + properties.home);
			running = true;

			if (nostop) {
				console.disableStop();
				startserver.setEnabled (false);
			}
		}
	}



	void displayAddress (int port) {

		String address = "http://";

		try {
			address += InetAddress.getLocalHost().getHostAddress();

		} catch (UnknownHostException ex) {
			address += "127.0.0.1";
		}

		console.setAddress (
			address +
			(port != 80 ?  (":" + port) : "" ) +
			"/" );
	}



	public void run()  {

		try {

			if (properties.autostart) {
				startServer();
			}

			// Ends only on interrupt. Each pass blocks in accept for at most one connection and
			// then sleeps a second.
			for (;;) {

				if (running && (serversocket != null) ) {
					newConnection (serversocket);
				}

				Thread.sleep (1000);

			}

		} catch (InterruptedException e) {

		}
	}



	public void newConnection (ServerSocket serversocket) {

		Socket socket = null ;

		try {

			socket = serversocket.accept ();
			// A ZipSightException from building or starting the connection leads to the refusal
			// branch below.
			ZipSightConnection connection = new ZipSightConnection (socket);
			connection.start ();

		} catch (ZipSightException ex) {

			// connection refused: answer with 401 and close
			if (socket != null) {
				try {
					// Tab-separated to match the column header written when the server starts.
					log (new Date().toString() + "\t" + socket.getInetAddress().getHostAddress() + "\t401\n");
					OutputStream os  = socket.getOutputStream();
					os.write ("401 Unauthorized".getBytes());
					os.write (CRLF);
					os.flush();
					socket.close();
				} catch (Exception e) {
				}
			}

		} catch (IOException e) {

		}
	}



	public static void log (String buf) {
		// The file is opened in the working directory on first use, replacing any earlier
		// contents. If it cannot be opened, the console's log box is unchecked and the message is
		// dropped, and the next call tries again.
		if (properties.log) {

			if (psLog == null) {

				File logfile = new File ("ZipSight.log");
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream (logfile);
				} catch (Exception e) {
					console.logChk .setState (false); 
					System.err.println( "could not create log file" );
					return ;
				}
				psLog = new PrintStream (fos);
			}

			psLog.print (buf);
		}
	}


	public void setStatus (String s) {
		console.setStatus (s);
	}
	
	public void setHome (String home) {
		
		// Each setter does nothing while no properties object exists.
		if (properties != null) {
			properties.home = home;
		}
	}
	
	
	public void setLog (boolean log) {
		
		if (properties != null) {
			properties.log = log;
		}
	}
	
	
	public void setPort (int port) {
		
		if (properties != null) {
			properties.port = port;
		}
	}
	
	

	public static String getHome() {
		if (properties != null) {
			return properties.home;
		}

		return null;
	}


	public static boolean shouldLog() {
		if (properties != null) {
			return properties.log;
		}

		return false;
	}


	public static boolean localAccessOnly() {
		if (properties != null) {
			return properties.noremote;
		}

		// With no properties, the accessors fall back to local access only, no logging and port
		// 80.
		return true;
	}


	public static int getPort() {
		if (properties != null) {
			return properties.port;
		}

		return 80;
	}


	public static ZipSightProperties getProperties() {
		return properties;
	}



	JPanel getAboutPanel() {
		// Built on first use and reused for later About dialogs.
		if (aboutpanel == null) {

			 aboutpanel = new JPanel (new GridLayout (2, 1));
			 JLabel version = new JLabel ("ZipSight 1.2");
			 version.setHorizontalAlignment (SwingConstants.CENTER);
			 aboutpanel.add (version);

			 JLabel copyright = new JLabel ("\u00A9 1999, Example Software Ltd.");
			 copyright.setHorizontalAlignment (SwingConstants.CENTER);
			 aboutpanel.add (copyright);

		}

		return aboutpanel;
	}


	void displayAbout (ActionEvent e) {

		JOptionPane.showMessageDialog (this,
						 getAboutPanel(),
						 "ZipSight", JOptionPane.PLAIN_MESSAGE );

		repaint();
	}

}
