/*
 * Tests the same-package Properties class, whose load(name) finds a file on the class path and
 * answers whether it read new contents. The test writes the file into the class-path root that
 * holds the test classes, and removeFile deletes it after each test. Setting later modification
 * times makes the class reload and replace its contents.
 */
package com.jalsalix.enterprise.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.MissingResourceException;

import org.junit.After;
import org.junit.Test;

public class PropertiesTest {
	private static final String NAME = "properties-test.properties";

	private File file() throws Exception {
		// The code source location is the class-path root of the compiled tests, so a file placed
		// there can be loaded by its bare name.
		return new File(new File(PropertiesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), NAME);
	}

	private void write(String text, long lastModified) throws Exception {
		Files.write(file().toPath(), text.getBytes("ISO-8859-1"));
		file().setLastModified(lastModified);
	}

	@After
	public void removeFile() throws Exception {
		file().delete();
	}

	@Test
	public void loadsFromClassPathAndReloadsOnlyWhenChanged() throws Exception {
		write("old=1\nkept=a\n", 1_600_000_000_000L);
		Properties properties = new Properties();

		assertTrue(properties.load(NAME));
		assertEquals("1", properties.getProperty("old"));
		// The modification time has not changed, so this load answers false.
		assertFalse(properties.load(NAME));

		write("kept=b\nnew=2\n", 1_700_000_000_000L);
		assertTrue(properties.load(NAME));
		// "old" disappearing after the reload shows that new contents replace the old ones instead
		// of merging.
		assertNull(properties.getProperty("old"));
		assertEquals("b", properties.getProperty("kept"));
		assertEquals("2", properties.getProperty("new"));
	}

	@Test
	public void rejectsMissingAndNullNames() {
		Properties properties = new Properties();
		assertThrows(MissingResourceException.class, () -> properties.load("no/such/file.properties"));
		assertThrows(IllegalArgumentException.class, () -> properties.load((String) null));
	}
}
