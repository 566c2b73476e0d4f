/*
 * Builds the main window's panel and exposes small setters that let the window show the server
 * state. The window passes itself as the start button's listener, and it is the target of the log
 * box's item listener. select and then copy together put the server address on the clipboard,
 * because copy takes only the selected text.
 */
package com.mw.zipsight;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Content pane of the main window: the status line, the server's address, the start button and
 * the "log" box.
 */
public class ZipSightConsole extends JPanel {

	JLabel status;
	JTextField address;
	JButton start;
	/**
	 * An AWT Checkbox rather than a Swing one; its state is read back in the listener.
	 */
	Checkbox logChk;

	/**
	 * The window is final so that the anonymous listener below can call setLog on it.
	 */
	public ZipSightConsole (final ZipSight zipsight) {
		super (new BorderLayout (5, 5));
		setBorder (BorderFactory.createEmptyBorder (5, 5, 5, 5));

		status = new JLabel ("Stopped");
		address = new JTextField (24);
		address.setEditable (false);

		JPanel lines = new JPanel (new GridLayout (2, 1, 5, 5));
		lines.add (status);
		lines.add (address);

		start = new JButton ("start server");
		start.setActionCommand ("start");
		start.addActionListener (zipsight);

		// The box starts from the window's current log flag.
		logChk = new Checkbox ("log", ZipSight.shouldLog ());
		logChk.addItemListener (new ItemListener () {
			public void itemStateChanged (ItemEvent e) {
				zipsight.setLog (logChk.getState ());
			}
		});

		JPanel buttons = new JPanel (new FlowLayout (FlowLayout.LEFT));
		buttons.add (start);
		buttons.add (logChk);

		add (lines, BorderLayout.CENTER);
		add (buttons, BorderLayout.SOUTH);
	}


	public void setStatus (String s) {
		status.setText (s);
	}


	public void setAddress (String s) {
		address.setText (s);
	}


	/**
	 * Selects the whole address so that a following copy takes all of it.
	 */
	public void select () {
		address.selectAll ();
	}


	// copies the selected text to the system clipboard
	public void copy () {
		address.copy ();
	}


	public void setStartButton (String label) {
		start.setText (label);
	}


	/**
	 * Only disables the button, so a running server cannot be stopped from the console.
	 */
	public void disableStop () {
		start.setEnabled (false);
	}


	/**
	 * Only the log box is switched on or off.
	 */
	public void enableConfig (boolean enable) {
		logChk.setEnabled (enable);
	}
}
