/*
 * Provides the dialog for editing the server settings and turns what the user typed into a checked
 * settings object. The constructor fills the fields from the current settings and routes the
 * "done" command to the main window. The main window then calls getProperties, which checks the
 * port and then the folder. It throws at the first bad value, so no settings object is built from
 * bad input.
 */
package com.mw.zipsight;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The "Configure" dialog: edits the home folder, the port, autostart and local access only. Its
 * "Done" button is handled by the main window, which reads the result with getProperties.
 */
public class ZipSightConfigPanel extends JDialog {

	/**
	 * The main window, which receives the "done" command and supplies the position that gets
	 * saved.
	 */
	ZipSight zipsight;
	JTextField home, port;
	JCheckBox autostart, noremote;

	/**
	 * The grid fills row by row: home, then port, then autostart beside an empty cell, then the
	 * local-only box.
	 */
	public ZipSightConfigPanel (ZipSight zipsight, ZipSightProperties properties) {
		super (zipsight, "Configure");
		this.zipsight = zipsight;

		home = new JTextField (properties.home, 24);
		port = new JTextField (String.valueOf (properties.port), 6);
		autostart = new JCheckBox ("start server on launch", properties.autostart);
		noremote = new JCheckBox ("local access only", properties.noremote);

		JButton done = new JButton ("Done");
		done.setActionCommand ("done");
		done.addActionListener (zipsight);

		JPanel fields = new JPanel (new GridLayout (4, 2, 5, 5));
		fields.setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));
		fields.add (new JLabel ("home folder"));
		fields.add (home);
		fields.add (new JLabel ("port"));
		fields.add (port);
		fields.add (autostart);
		fields.add (new JLabel ());
		fields.add (noremote);

		JPanel buttons = new JPanel (new FlowLayout (FlowLayout.RIGHT));
		buttons.add (done);

		getContentPane ().add (fields, BorderLayout.CENTER);
		getContentPane ().add (buttons, BorderLayout.SOUTH);
		pack ();
		setResizable (false);
	}



	/**
	 * The settings from the fields, or an exception that says which field is wrong.
	 */
	public ZipSightProperties getProperties () throws ZipSightException {

		// Starting at 0 sends a non-number into the range check below, so "abc" fails the same way
		// as "70000" does; the port text is trimmed, so " 8080 " is accepted.
		int p = 0;
		try {
			p = Integer.parseInt (port.getText ().trim ());
		} catch (NumberFormatException e) {
		}

		if ( (p < 1) || (p > 65535) ) {
			throw new ZipSightException ("The port must be a whole number from 1 to 65535, not \"" + port.getText () + "\".");
		}

		if (!new File (home.getText ()) .isDirectory ()) {
			throw new ZipSightException ("The home \"" + home.getText () + "\" is not a folder.");
		}

		// The main window's current position goes into the returned settings, so that position is
		// kept with them.
		Point location = zipsight.getLocation ();

		// The log flag is not edited here, so it is carried over from the window's current state.
		return new ZipSightProperties (home.getText (), ZipSight.shouldLog (), p,
			location.x, location.y, autostart.isSelected (), noremote.isSelected ());
	}
}
