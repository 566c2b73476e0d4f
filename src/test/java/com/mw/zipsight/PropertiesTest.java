package com.mw.zipsight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The key=value text class on its own: reading, defaults, writing and listing.
 */
public class PropertiesTest {

	static Properties load (String text, Properties defaults) throws IOException {
		Properties p = new Properties (defaults);
		p.load (new ByteArrayInputStream (text.getBytes ("8859_1")));
		return p;
	}

	@Test
	public void loadReadsCommentsSeparatorsContinuationsAndEscapes () throws IOException {
		Properties p = load ("# a comment\n! another=x\n"
			+ "equals=1\ncolon : 2\nblank   3\n"
			+ "joined = one \\\n    two\n"
			+ "escapes = tab\\there\\\\ \\u00e9\\n\n"
			+ "key\\=with\\ sep = v\n"
			+ "empty\n", null);

		assertEquals (7, p.size ());
		assertEquals ("1", p.getProperty ("equals"));
		assertEquals ("2", p.getProperty ("colon"));
		assertEquals ("3", p.getProperty ("blank"));
		assertEquals ("one two", p.getProperty ("joined"));
		assertEquals ("tab\there\\ \u00e9\n", p.getProperty ("escapes"));
		assertEquals ("v", p.getProperty ("key=with sep"));
		assertEquals ("", p.getProperty ("empty"));
	}

	@Test
	public void lookupsAndNamesFollowTheDefaultsChain () throws IOException {
		Properties base = load ("deep=0\nshared=base\n", null);
		Properties p = load ("own=1\nshared=own\n", load ("middle=2\n", base));

		assertEquals ("0", p.getProperty ("deep"));
		assertEquals ("own", p.getProperty ("shared"));
		assertNull (p.getProperty ("none"));
		assertEquals ("fallback", p.getProperty ("none", "fallback"));
		Set<Object> names = new HashSet<Object> (Collections.list (p.propertyNames ()));
		assertEquals (new HashSet<Object> (Arrays.asList ("deep", "shared", "middle", "own")), names);
	}

	@Test
	public void storeWritesWhatLoadReadsBack () throws IOException {
		Properties p = new Properties ();
		p.setProperty ("plain", "value");
		p.setProperty (" key: with=separators#", "#! lead\tand\r\n\f end\\ \u00e9\u20ac\u0001");
		p.setProperty ("empty", "");

		ByteArrayOutputStream out = new ByteArrayOutputStream ();
		p.store (out, "header");
		assertEquals (p, load (out.toString ("8859_1"), null));
	}

	@Test
	public void listCutsLongValuesTo40Characters () {
		Properties p = new Properties ();
		String forty = "0123456789012345678901234567890123456789";
		p.setProperty ("long", forty + "x");
		p.setProperty ("fits", forty);
		String cut = "long=" + forty.substring (0, 37) + "...";

		ByteArrayOutputStream bytes = new ByteArrayOutputStream ();
		p.list (new PrintStream (bytes, true));
		StringWriter chars = new StringWriter ();
		p.list (new PrintWriter (chars, true));

		for (String listed : new String[] { bytes.toString (), chars.toString () }) {
			Set<String> lines = new HashSet<String> (Arrays.asList (listed.split (System.lineSeparator ())));
			assertEquals (new HashSet<String> (Arrays.asList ("-- listing properties --", cut, "fits=" + forty)), lines);
		}
	}
}
