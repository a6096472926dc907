/*
 * Exercises SecurityUtil's gpg encryption, decryption and sign-and-encrypt, both through its
 * static methods and through main, and checks the results with gpg itself. makeKeyring runs once
 * before all tests: it reads the recipient and passphrase for system PARTNER from SecurityUtil's
 * configuration, rebuilds the keyring in GNUPGHOME and generates the keys; recipient and
 * passphrase are then shared by every test. Every outside command goes through runWithStatus,
 * which fails the test on an unexpected exit status. Plain files live in a per-test temporary
 * folder, and results appear beside them with ".gpg" or ".asc" added.
 */
package com.jalsalix.enterprise.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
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
	/**
	 * Set once in makeKeyring and read by helpers and tests afterwards.
	 */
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
		// A setting's key is the system name followed by a configured suffix, for example
		// "PARTNER" plus the value of GPG_RECIPIENT_SUFFIX.
		recipient = settings.getProperty("PARTNER" + settings.getProperty("GPG_RECIPIENT_SUFFIX"));
		passphrase = settings.getProperty("PARTNER" + settings.getProperty("GPG_PASSPHRASE_SUFFIX"));

		// The agent is stopped before the home is removed, so no running agent keeps keys or
		// cached passphrases from the old keyring.
		run("gpgconf", "--kill", "gpg-agent");
		run("rm", "-rf", home);
		// Mode 700 keeps gpg from rejecting or warning about a home that others can read.
		run("mkdir", "-m", "700", home);
		// Keys are looked up in this keyring alone, never over the network.
		Files.write(new File(home, "gpg.conf").toPath(), "auto-key-locate local\n".getBytes("UTF-8"));
		// The recipient key is protected with the settings' passphrase and never expires; loopback
		// pinentry lets the passphrase come from the command line without a prompt.
		run("gpg", "--batch", "--pinentry-mode", "loopback", "--passphrase", passphrase,
				"--quick-gen-key", recipient, "future-default", "default", "never");
		// The signing key is named by COMPANY_GPG_USENAME and has an empty passphrase.
		run("gpg", "--batch", "--pinentry-mode", "loopback", "--passphrase", "",
				"--quick-gen-key", settings.getProperty("COMPANY_GPG_USENAME"), "future-default", "default", "never");
	}

	@AfterClass
	public static void stopAgent() throws Exception {
		run("gpgconf", "--kill", "gpg-agent");
	}

	/** Runs a command, fails unless it exits with the given status, and answers its merged output. */
	private static String runWithStatus(int status, String... command) throws Exception {
		// Errors are merged into the output, and everything is read before waitFor, so the process
		// cannot stall on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
		assertEquals(output, status, process.waitFor());
		return output;
	}

	private static String run(String... command) throws Exception {
		return runWithStatus(0, command);
	}

	/** Decrypts with gpg itself and the settings' passphrase; answers gpg's messages. */
	private static String gpgDecrypt(File encrypted, File output) throws Exception {
		// --yes lets gpg overwrite an output file that already exists.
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
		// The space in the file name checks that such a path reaches gpg intact.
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
		// --trust-model always lets gpg encrypt to the freshly made key, which no one has
		// certified.
		run("gpg", "--batch", "--trust-model", "always", "--recipient", recipient, "--encrypt", plain.getPath());
		plain.delete();
		// Stopping the agent drops any cached passphrase, so decryption succeeds only if
		// SecurityUtil supplies the settings' passphrase itself.
		run("gpgconf", "--kill", "gpg-agent");

		// The decrypted file is expected at the input path without ".gpg", which is the path
		// deleted above.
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
		// gpg's own decryption must report a good signature from the company key's user ID.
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
		// An unknown system name fails with the "Invalid 'receipient'" message; the
		// sign-and-encrypt case below gets the same message when only the signer is unknown.
		e = assertThrows(Exception.class, () -> SecurityUtil.encryptFileUsingGpg(plain, "NOBODY"));
		assertTrue(e.getMessage().startsWith("Invalid 'receipient'"));
		e = assertThrows(Exception.class, () -> SecurityUtil.signAndEncryptFileUsingGpg(plain, "PARTNER", "NOBODY"));
		assertTrue(e.getMessage().startsWith("Invalid 'receipient'"));
	}

	@Test
	public void failedGpgRunsAreFailuresEvenWithAnEarlierOutputFile() throws Exception {
		File plain = plainFile("ledger.txt");
		File earlier = new File(plain.getPath() + ".gpg");
		Files.write(earlier.toPath(), "from an earlier run".getBytes("UTF-8"));
		// Disabling the recipient key makes gpg refuse to encrypt, while the stale .gpg file from
		// an earlier run is still present and must not be taken as success.
		run("gpg", "--batch", "--edit-key", recipient, "disable", "save");
		try {
			Exception e = assertThrows(Exception.class, () -> SecurityUtil.encryptFileUsingGpg(plain.getPath(), "PARTNER"));
			assertEquals("Encrypion failed.", e.getMessage());
		} finally {
			// The key is re-enabled in finally because the keyring is shared with the other tests.
			run("gpg", "--batch", "--edit-key", recipient, "enable", "save");
		}

		// The earlier file is not OpenPGP data, so decryption must fail even though ledger.txt
		// already exists at the output path.
		Exception e = assertThrows(Exception.class, () -> SecurityUtil.decryptFileUsingGpg(earlier.getPath(), "PARTNER"));
		assertEquals("Decrypion failed.", e.getMessage());
	}

	@Test
	public void mainPrintsTheFailureAndExitsWithStatusOne() throws Exception {
		// main runs in a separate JVM with the same class path so that its exit status and printed
		// output can be checked.
		String java = System.getProperty("java.home") + "/bin/java";
		String[] command = {java, "-cp", System.getProperty("java.class.path"), SecurityUtil.class.getName()};
		// With no arguments, the printed failure names ArrayIndexOutOfBoundsException.
		String printed = runWithStatus(1, command);
		assertTrue(printed, printed.contains("ArrayIndexOutOfBoundsException"));

		command = new String[] {java, "-cp", System.getProperty("java.class.path"), SecurityUtil.class.getName(),
				"shred", "file", "PARTNER"};
		// An unknown operation such as "shred" prints "Invalid input" and also exits with status
		// 1.
		printed = runWithStatus(1, command);
		assertTrue(printed, printed.contains("Invalid input"));
	}
}
