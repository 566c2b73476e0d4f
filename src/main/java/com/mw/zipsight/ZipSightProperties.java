/*
 * Holds ZipSight's startup settings and maps them to and from a zipsight.properties file in the
 * working directory. initProperties reads the file and fills any absent key with a default. If the
 * file cannot be read, it returns the no-argument defaults instead. saveProperties writes every
 * field back. defaultProperties builds the default set and saves it over any existing file.
 */
package com.mw.zipsight;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Class holding the initialization properties for ZipSight.
 */
class ZipSightProperties {

    /**
     * Only initProperties adds a trailing separator to home; the constructors store it as given.
     */
    String home;
    boolean log;
    int port;
    int xpos;
    int ypos;
    boolean autostart;
    boolean noremote;

    public ZipSightProperties() {
        home = System.getProperty("user.dir");
        log = false;
        port = 80;
        xpos = 10;
        ypos = 10;
        autostart = false;
        noremote = true;
    }

    public ZipSightProperties(String home, boolean log, int port, int xpos, int ypos, boolean autostart, boolean noremote) {
        this.home = home;
        this.log = log;
        this.port = port;
        this.xpos = xpos;
        this.ypos = ypos;
        this.autostart = autostart;
        this.noremote = noremote;
    }

    public static ZipSightProperties initProperties() {
        FileInputStream in = null;
        String home = null;
        String log = null;
        String autostart = null;
        String noremote = null;
        int port = 80;
        int xpos = 10;
        int ypos = 10;
        String fs = System.getProperty("file.separator");

        try {
            in = new FileInputStream(new File("zipsight.properties"));
            Properties props = new Properties();
            props.load(in);
            home = props.getProperty("home", System.getProperty("user.dir"));
            // Ensures a trailing separator, e.g. "/data" becomes "/data/".
            if (!home.endsWith(fs)) {
                home += fs;
            }
            log = props.getProperty("log", "false");
            // Unlike the other flags, autostart is stored as "yes"/"no", and only "yes" counts as
            // true.
            autostart = props.getProperty("autostart", "no");
            noremote = props.getProperty("noremote", "true");
            // Numbers are parsed last, so a bad number still leaves all string keys loaded.
            port = Integer.parseInt(props.getProperty("port", "80"));
            xpos = Integer.parseInt(props.getProperty("xpos", "10"));
            ypos = Integer.parseInt(props.getProperty("ypos", "10"));
        } catch (IOException ex) {
            // Any read failure, including a missing file, discards partial reads and yields plain
            // defaults.
            return new ZipSightProperties();
        } catch (NumberFormatException ex) {
            try {
                // Nulling after closing keeps the finally block from closing the stream a second
                // time.
                in.close();
                in = null;
            } catch (IOException ex1) {
            }
            // Flag checks are exact and case-sensitive, so "TRUE" reads as false.
            return new ZipSightProperties(home, log.equals("true"), port, xpos, ypos, autostart.equals("yes"), noremote.equals("true"));
        } finally {

            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex1) {
            }
        }
        return new ZipSightProperties(home, log.equals("true"), port, xpos, ypos, autostart.equals("yes"), noremote.equals("true"));
    }

    public static ZipSightProperties defaultProperties() {
        ZipSightProperties props = new ZipSightProperties();
        // The save result is ignored; defaults are returned even if writing fails.
        saveProperties(props);
        return props;
    }

    public static boolean saveProperties(ZipSightProperties props) {
        File file = new File("zipsight.properties");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Properties p = new Properties();
            p.setProperty("home", props.home);
            p.setProperty("log", props.log ? "true" : "false");
            // Writes "yes"/"no" to match how initProperties parses autostart.
            p.setProperty("autostart", props.autostart ? "yes" : "no");
            p.setProperty("noremote", props.noremote ? "true" : "false");
            p.setProperty("port", String.valueOf(props.port));
            p.setProperty("xpos", String.valueOf(props.xpos));
            p.setProperty("ypos", String.valueOf(props.ypos));
            p.store(out, "ZipSight Properties");
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
}
