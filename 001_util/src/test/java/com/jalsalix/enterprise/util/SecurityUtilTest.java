package com.jalsalix.enterprise.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs SecurityUtil with the real gpg and ksh against a keyring made for the test run in
 * GNUPGHOME, holding the keys that the shipped settings name.
 */
public class SecurityUtilTest {
	private static String recipient;
	private static String passphrase;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void makeKeyring() throws Exception {
		String home = System.getenv("GNUPGHOME");
		assertNotNull("GNUPGHOME must point at the test keyring", home);
		Properties settings = new Properties();
		settings.load(SecurityUtil.CONFIGURATION_FILE_NAME);
		recipient = settings.getProperty("PARTNER" + settings.getProperty("GPG_RECIPIENT_SUFFIX"));
		passphrase = settings.getProperty("PARTNER" + settings.getProperty("GPG_PASSPHRASE_SUFFIX"));

		run("gpgconf", "--kill", "gpg-agent");
		run("rm", "-rf", home);
		run("mkdir", "-m", "700", home);
		run("gpg", "--batch", "--pinentry-mode", "loopback", "--passphrase", passphrase,
				"--quick-gen-key", recipient, "future-default", "default", "never");
		run("gpg", "--batch", "--pinentry-mode", "loopback", "--passphrase", "",
				"--quick-gen-key", settings.getProperty("COMPANY_GPG_USENAME"), "future-default", "default", "never");
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		run("gpgconf", "--kill", "gpg-agent");
	}

	/** Runs a command, fails on a non-zero exit, and answers its merged output. */
	private static String run(String... command) throws Exception {
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(output, 0, process.waitFor());
		return output;
	}

	/** Decrypts with gpg itself and the settings' passphrase; answers gpg's messages. */
	private static String gpgDecrypt(File encrypted, File output) throws Exception {
		return run("gpg", "--batch", "--yes", "--pinentry-mode", "loopback", "--passphrase", passphrase,
				"--output", output.getPath(), "--decrypt", encrypted.getPath());
	}

	private File plainFile(String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		Files.write(file.toPath(), ("secret bytes of " + name + "\n").getBytes("UTF-8"));
		return file;
	}

	@Test
	public void encryptThroughMain() throws Exception {
		File plain = plainFile("pay roll.txt");
		SecurityUtil.main(new String[] {"encrypt", plain.getPath(), "PARTNER"});

		File encrypted = new File(plain.getPath() + ".gpg");
		assertTrue(encrypted.exists());
		File back = new File(folder.getRoot(), "back.txt");
		gpgDecrypt(encrypted, back);
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));
	}

	@Test
	public void decryptThroughMainUsesTheSettingsPassphrase() throws Exception {
		File plain = plainFile("report.txt");
		byte[] bytes = Files.readAllBytes(plain.toPath());
		run("gpg", "--batch", "--trust-model", "always", "--recipient", recipient, "--encrypt", plain.getPath());
		plain.delete();
		run("gpgconf", "--kill", "gpg-agent");

		SecurityUtil.main(new String[] {"decrypt", plain.getPath() + ".gpg", "PARTNER"});

		assertTrue(plain.exists());
		assertArrayEquals(bytes, Files.readAllBytes(plain.toPath()));
	}

	@Test
	public void signAndEncryptGivesAGoodSignature() throws Exception {
		File plain = plainFile("invoice.txt");
		assertEquals("success", SecurityUtil.signAndEncryptFileUsingGpg(plain.getPath(), "PARTNER", "COMPANY"));

		File signed = new File(plain.getPath() + ".asc");
		assertTrue(signed.exists());
		String messages = gpgDecrypt(signed, new File(folder.getRoot(), "back.txt"));
		assertTrue(messages, messages.contains("Good signature from \"company@example.com\""));
	}

	@Test
	public void rejectsMissingFilesAndUnknownSystems() throws Exception {
		String missing = new File(folder.getRoot(), "missing.txt").getPath();
		Exception e = assertThrows(Exception.class, () -> SecurityUtil.encryptFileUsingGpg(missing, "PARTNER"));
		assertTrue(e.getMessage().contains("does not exist"));
		e = assertThrows(Exception.class, () -> SecurityUtil.decryptFileUsingGpg(missing + ".gpg", "PARTNER"));
		assertTrue(e.getMessage().contains("does not exist"));

		String plain = plainFile("data.txt").getPath();
		e = assertThrows(Exception.class, () -> SecurityUtil.encryptFileUsingGpg(plain, "NOBODY"));
		assertTrue(e.getMessage().startsWith("Invalid 'receipient'"));
		e = assertThrows(Exception.class, () -> SecurityUtil.signAndEncryptFileUsingGpg(plain, "PARTNER", "NOBODY"));
		assertTrue(e.getMessage().startsWith("Invalid 'receipient'"));
	}

	@Test
	public void mainPrintsTheFailureForMissingOrUnknownArguments() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			SecurityUtil.main(new String[0]);
			SecurityUtil.main(new String[] {"shred", "file", "PARTNER"});
		} finally {
			System.setErr(err);
		}
		String printed = captured.toString("UTF-8");
		assertTrue(printed, printed.contains("ArrayIndexOutOfBoundsException"));
		assertTrue(printed, printed.contains("Invalid input"));
	}
}
