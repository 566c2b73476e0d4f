/*
 * Keeps String keys and values in a Hashtable and reads and writes them as ISO 8859-1 key=value
 * text with backslash escapes, falling back on a chain of default tables when a key is missing.
 * load joins continued lines, splits each line into key and value, and unescapes both through
 * loadConvert. store escapes through saveConvert and writes an optional header comment, a
 * timestamp comment and one line per entry. propertyNames and list flatten the defaults chain into
 * a new table, where this table's entries override those of its defaults.
 */
package com.mw.zipsight;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class Properties extends Hashtable {
	private static final long serialVersionUID = 4112578634029874840L;
	/**
	 * May be null; getProperty falls back to it for missing keys, and enumerate walks it first.
	 */
	protected Properties defaults;
	/**
	 * Any of these ends the key, so whitespace alone can separate: "a b" gives key "a" and value
	 * "b".
	 */
	private static final String keyValueSeparators = "=: \t\r\n\f";
	/**
	 * After the key, at most one of these is skipped, so "a = b" and "a b" both give value "b".
	 */
	private static final String strictKeyValueSeparators = "=:";
	/**
	 * saveConvert prefixes these with a backslash so they are not read back as separators or
	 * comment markers.
	 */
	private static final String specialSaveChars = "=: \t\r\n\f#!";
	private static final String whiteSpaceChars = " \t\r\n\f";
	private static final char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public Properties() {
		this(null);
	}

	public Properties(Properties defaults) {
		this.defaults = defaults;
	}

	public synchronized Object setProperty(String key, String value) {
		return put(key, value);
	}

	/**
	 * Null fails the instanceof tests too, so it raises IllegalArgumentException; load stores
	 * through here as well.
	 */
	public synchronized Object put(Object key, Object value) {
		if (!(key instanceof String)) {
			throw new IllegalArgumentException("Property keys must be Strings");
		}
		if (!(value instanceof String)) {
			throw new IllegalArgumentException("Property values must be Strings");
		}
		return super.put(key, value);
	}

	public synchronized void load(InputStream stream) throws IOException {

		BufferedReader reader;

		reader = new BufferedReader(new InputStreamReader (stream, "8859_1" ));

		String line;
		while ((line = reader.readLine ()) != null) {
			// A line of only whitespace is not skipped: it stores an empty key with an empty
			// value.
			if (line.length() > 0) {
				char first = line.charAt (0);
				// Only the first character is tested, so "  # x" is parsed as key "#" with value
				// "x".
				if ((first == '#') || (first == '!')) {
					continue;
				}

				// Drops the trailing backslash, strips the next line's leading whitespace and
				// appends it, repeating while the joined line still continues. "a=1,\" then "   2"
				// gives "a=1,2"; end of stream counts as an empty line.
				while (continueLine(line)) {
					String nextLine = reader.readLine ();
					if (nextLine == null) {
						nextLine = "";
					}
					String head = line.substring(0, line.length() - 1);
					int i = 0;
					while ((i < nextLine.length() ) && (whiteSpaceChars.indexOf(nextLine.charAt(i)) != -1)) {
						i++;
					}

					nextLine = nextLine.substring(i, nextLine.length());
					line = head + nextLine;
				}

				int length = line.length();
				int keyStart;
				for (keyStart = 0; (keyStart < length ) && (whiteSpaceChars.indexOf(line.charAt(keyStart)) != -1); keyStart++) {
				}

				int keyEnd;
				for (keyEnd = keyStart; keyEnd < length; keyEnd++) {
					char c = line.charAt(keyEnd);

					// a backslash escapes the following character
					if (c == '\\') {
						// Skipping the escaped character keeps it in the key, so in "a\=b=c" the
						// key is "a\=b", later unescaped to "a=b".
						keyEnd++;
					} else {
						if (keyValueSeparators.indexOf(c) != -1) {
							break;
						}

					}

				}

				int valueStart;
				// Starts one past the character that ended the key. For "k  :  v" the key ends at
				// the first space, the second space is skipped, ':' is stepped over, then the
				// spaces, leaving "v".
				for (valueStart = keyEnd + 1; (valueStart < length ) && (whiteSpaceChars.indexOf(line.charAt(valueStart)) != -1); valueStart++) {
				}

				if ((valueStart < length ) && (strictKeyValueSeparators.indexOf(line.charAt(valueStart) ) != -1 ) ) {
					valueStart++;
				}

				while ((valueStart < length) && (whiteSpaceChars.indexOf(line.charAt(valueStart)) != -1)) {
					valueStart++;
				}

				String key = line.substring(keyStart, keyEnd);

				// If no separator was found, the whole line is the key: "flag" gives value "".
				String value = keyEnd < length ? line.substring(valueStart, length) : "";

				// A later line with the same key replaces the earlier value.
				put(loadConvert(key), (loadConvert(value)));
			}
		}
	}

	// a line continues if it ends with an odd number of backslashes
	private boolean continueLine(String line) {
		int count = 0;
		int index = line.length ()  - 1;
		// The decrement sits in the test, so counting stops at the first non-backslash. "x\\" has
		// two and does not continue, since the pair stands for one escaped backslash.
		while ((index >= 0) && (line.charAt(index--) == '\\')) {
			count++;
		}

		return count % 2 == 1;
	}

	private String loadConvert(String text) {
		int length = text.length ();
		StringBuffer buffer = new StringBuffer(length);

		int pos = 0;
		while (pos < length) {
			char c = text.charAt(pos++);
			if (c == '\\') {
				c = text.charAt(pos++);
				if (c == 'u') {
					int value = 0;
					for (int digit = 0; digit < 4; digit++) {
						c = text.charAt(pos++);
						switch (c) {
						case '0':
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							value = (value << 4) + c - '0';
							break;
						case 'a':
						case 'b':
						case 'c':
						case 'd':
						case 'e':
						case 'f':
							value = (value << 4) + 10 + c - 'a';
							break;
						case 'A':
						case 'B':
						case 'C':
						case 'D':
						case 'E':
						case 'F':
							value = (value << 4) + 10 + c - 'A';
							break;
						default:
							// This is not an IOException, so it escapes load as an unchecked
							// exception.
							throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
						}
					}

					buffer.append((char) value);
				} else {
					if (c == 't') {
						c = '\t';
					} else if (c == 'r') {
						c = '\r';
					} else if (c == 'n') {
						c = '\n';
					} else if (c == 'f') {
						c = '\f';
					}

					buffer.append(c);
				}
			} else {
				buffer.append(c);
			}

		}

		return buffer.toString();
	}

	private String saveConvert(String text) {
		int length = text.length();
		StringBuffer buffer = new StringBuffer(length * 2);

		for (int pos = 0; pos < length; ) {
			char c = text.charAt(pos++);
			switch (c) {
			case '\t':
				buffer.append('\\');
				buffer.append('t');
				break;
			case '\n':
				buffer.append('\\');
				buffer.append('n');
				break;
			case '\f':
				buffer.append('\\');
				buffer.append('f');
				break;
			case '\r':
				buffer.append('\\');
				buffer.append('r');
				break;
			case '\\':
				buffer.append('\\');
				buffer.append('\\');
				break;
			default:
				if ((c < 32) || (c > 126)) {
					buffer.append('\\');
					buffer.append('u');
					// Writes the four nibbles from high to low in uppercase hex.
					buffer.append(toHex(c >> 12 & 0xF));
					buffer.append(toHex(c >> 8 & 0xF));
					buffer.append(toHex(c >> 4 & 0xF));
					buffer.append(toHex(c & 0xF));
				} else {
					if (specialSaveChars.indexOf(c) != -1 ) {
						buffer.append('\\');
					}

					buffer.append(c);
				}
				break;
			}
		}
		return buffer.toString();
	}

	public synchronized void save(OutputStream stream, String header) {
		// Unlike store, any IOException is silently dropped here.
		try {
			store(stream, header);
		} catch (IOException ioe) {

		}
	}

	public synchronized void store(OutputStream stream, String header) throws IOException {
		BufferedWriter writer = new BufferedWriter(
			new OutputStreamWriter(stream, "8859_1"));

		if (header != null) {
			writeln(writer, "#" + header);
		}
		writeln(writer, "#" + new Date());
		// Only this table's own entries are written, not its defaults, in Hashtable enumeration
		// order.
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) get(key);
			key = saveConvert(key);
			value = saveConvert(value);
			writeln(writer, key + "=" + value);
		}

		// Flushed but not closed; the caller keeps ownership of the stream.
		writer.flush();
	}

	private static void writeln(BufferedWriter writer, String line) throws IOException {
		writer.write(line);
		writer.newLine();
	}

	public String getProperty(String key) {
		Object stored = super.get ( key);
		String value = (stored instanceof String ) ? (String) stored : null;
		// Recurses through the whole defaults chain before returning null.
		return (value == null ) && (this.defaults != null ) ? this.defaults.getProperty(key) : value;
	}

	public String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public Enumeration propertyNames() {
		Hashtable table = new Hashtable();
		enumerate(table);
		return table.keys();
	}

	public void list(PrintStream out) {
		out.println("-- listing properties --");
		Hashtable table = new Hashtable();
		enumerate(table);
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) table.get(key);
			if (value.length() > 40) {
				// 37 characters plus "..." keeps each printed value at 40 characters.
				value = value.substring(0, 37) + "...";
			}
			out.println(key + "=" + value);
		}
	}

	public void list(PrintWriter out) {
		out.println("-- listing properties --");
		Hashtable table = new Hashtable();
		enumerate(table);
		Enumeration keys = table.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = (String) table.get(key);
			if (value.length()  > 40) {
				value = value.substring(0, 37) + "...";
			}
			out.println(key + "=" + value);
		}
	}

	private synchronized void enumerate(Hashtable table) {
		if (defaults != null) {
			// Deepest defaults are copied first, so each nearer table's entries overwrite them.
			defaults.enumerate(table);
		}
		Enumeration keys = keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			table.put(key, get(key));
		}
	}

	private static char toHex(int nibble) {
		// The mask keeps any int within the table's 16 entries.
		return hexDigit[(nibble & 0xF)];
	}
}
