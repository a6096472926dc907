package com.jalsalix.enterprise.util;

import java.io.File;
import java.util.Formatter;

public class SecurityUtil {
	public final static String CONFIGURATION_FILE_NAME ="com/jalsalix/enterprise/security/security_config.properties";

	public static void main(String[] args) {
		try {
			// Expected arguments are operation, file name and system name. Missing arguments throw
			// ArrayIndexOutOfBoundsException, which is caught and printed like any other failure,
			// and the program then exits with status 1.
			if ("encrypt".equalsIgnoreCase(args[0]))
				encryptFileUsingGpg(args[1], args[2]);
			else
				if ("decrypt".equalsIgnoreCase(args[0]))
					decryptFileUsingGpg(args[1], args[2]);
				else
					throw new Exception("Invalid input");
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Encrypts the given file with GPG for the recipient configured for the system.
	 * 
	 * @param fileName file to encrypt
	 * @param systemName system whose recipient is used
	 * @return "success"
	 * @throws Exception if the file is missing, the configuration is invalid or encryption fails
	 */
	public static String encryptFileUsingGpg(String fileName, String systemName) throws Exception {
		try {
			//Read system parameters
			Properties securityConfigProperties = new Properties();
			// Each call creates a new Properties, so the file is re-read on every call and the
			// change tracking does not carry over between calls.
			securityConfigProperties.load(CONFIGURATION_FILE_NAME);

			//If encryption is not enabled return normal
			if (! "Y".equalsIgnoreCase(securityConfigProperties.getProperty("ENABLE_ENCRYPTION")))
				return "success";

			//Check if the source file exists
			File file = new File(fileName);
			if (! file.exists()){
				throw new Exception ("Source File  does not exist for encryption.");
			}

			//Get the recipient for the GPG command from GPG system properties 
			String receipient = securityConfigProperties.getProperty(
					systemName + securityConfigProperties.getProperty("GPG_RECIPIENT_SUFFIX"));

			if (null == receipient)
				throw new Exception("Invalid 'receipient' key in the profile." + receipient);

			//Build GPG Command
			StringBuilder stringBuilder = new StringBuilder();
			Formatter formatter = new Formatter(stringBuilder);
			// The command template gets the recipient as its first %s and the literal "$1" as its
			// second. The file name therefore reaches gpg as a quoted shell positional parameter
			// and is never placed inside the command text.
			String []lDataArray = {receipient,"\"$1\""};
			String gpgCommand =
				formatter.format( securityConfigProperties.getProperty("GPG_FILE_ENCRYPTION_COMMAND")
						,(Object [])lDataArray).toString();

			//Execute GPG Command
			int exitValue = executeCommand(gpgCommand, null, fileName);

			//Check that GPG succeeded and the GPG encrypted file exists
			file = new File(fileName + ".gpg");
			if (exitValue != 0 || !file.exists())
				throw new Exception("Encrypion failed.");

			//Success
			return "success";
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Signs and encrypts the given file with GPG.
	 * 
	 * @param fileName file to sign and encrypt
	 * @param encryptionSystemName system whose recipient is used
	 * @param signingSystemName system whose user name is used for signing
	 * @return "success"
	 * @throws Exception if the file is missing, the configuration is invalid or the operation fails
	 */
	public static String signAndEncryptFileUsingGpg(String fileName, String encryptionSystemName, String signingSystemName) throws Exception {
		try {
			//Read system parameters
			Properties securityConfigProperties = new Properties();
			securityConfigProperties.load(CONFIGURATION_FILE_NAME);

			//If encryption is not enabled return normal
			if (! "Y".equalsIgnoreCase(securityConfigProperties.getProperty("ENABLE_ENCRYPTION")))
				return "success";

			//Check if the source file exists
			File file = new File(fileName);
			if (! file.exists()){
				throw new Exception ("Source File  does not exist for encryption.");
			}

			//Get the recipient for the GPG command from GPG system properties 
			String receipient = securityConfigProperties.getProperty(
					encryptionSystemName + securityConfigProperties.getProperty("GPG_RECIPIENT_SUFFIX"));
			String usename = securityConfigProperties.getProperty(
					signingSystemName + securityConfigProperties.getProperty("GPG_USENAME_SUFFIX"));

			if (null == receipient || null == usename)
				throw new Exception("Invalid 'receipient' key in the profile." + receipient 
						+ " or Invalide 'usename' key in the profile. " + usename);

			//Build GPG Command
			StringBuilder stringBuilder = new StringBuilder();
			Formatter formatter = new Formatter(stringBuilder);
			// Argument order is recipient, "$1" placeholder, signing user name, and the
			// sign-and-encrypt template must use its placeholders in that order.
			String []lDataArray = {receipient,"\"$1\"", usename};
			String gpgCommand =
				formatter.format( securityConfigProperties.getProperty("GPG_FILE_SIGN_AND_ENCRYPTION_COMMAND")
						,(Object [])lDataArray).toString();

			//Execute GPG Command
			int exitValue = executeCommand(gpgCommand, null, fileName);

			//Check that GPG succeeded and the GPG encrypted file exists
			file = new File(fileName + ".asc");
			if (exitValue != 0 || !file.exists())
				throw new Exception("Signiing and Encrypion failed.");

			//Success
			return "success";
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Decrypts the given file with GPG using the passphrase configured for the system.
	 * 
	 * @param fileName file to decrypt
	 * @param systemName system whose passphrase is used
	 * @return "success"
	 * @throws Exception if the file is missing or decryption fails
	 */
	public static String decryptFileUsingGpg(String fileName, String systemName) throws Exception {
		try {
			//Read system parameters
			Properties securityConfigProperties = new Properties();
			securityConfigProperties.load(CONFIGURATION_FILE_NAME);

			//If decryption is not enabled return normal
			if (! "Y".equalsIgnoreCase(securityConfigProperties.getProperty("ENABLE_DECRYPTION")))
				return "success";

			//Check if the source file exists
			File file = new File(fileName);
			if (!file.exists())
				throw new Exception ("Source File  does not exist for decryption.");

			//Build GPG Command
			StringBuilder stringBuilder = new StringBuilder();
			Formatter formatter = new Formatter(stringBuilder);
			String [] lDataArray = new String[1];

			// The passphrase reaches gpg on its standard input, never on a command line. A missing
			// passphrase key sends none, and gpg then fails unless the key has no passphrase.
			String passphrase = securityConfigProperties.getProperty(
					systemName + securityConfigProperties.getProperty("GPG_PASSPHRASE_SUFFIX"));

			lDataArray[0] = "\"$1\"";

			String gpgCommand =  formatter.format(
					securityConfigProperties.getProperty("GPG_FILE_DECRYPTION_COMMAND")
					,(Object [])lDataArray).toString();

			//Execute GPG Command
			int exitValue = executeCommand(gpgCommand, passphrase, fileName);

			//Check that GPG succeeded and the source file still exists
			if (exitValue != 0 || !file.exists())
				throw new Exception("Decrypion failed.");

			//Success
			return "success";
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Runs the command through ksh and waits for it to finish.
	 * 
	 * @param command shell command line
	 * @return exit value of the process
	 * @throws Exception if the process cannot be started or is interrupted
	 */
	private static int executeCommand(String command) throws Exception {
		return executeCommand(command, null, new String[0]);
	}

	/**
	 * Runs the command through ksh, passing the arguments as positional
	 * parameters ($1, $2, ...) and the input on its standard input, and waits for it to finish.
	 * 
	 * @param command shell command line
	 * @param input text for the command's standard input, or null for none
	 * @param arguments positional parameters for the command
	 * @return exit value of the process
	 * @throws Exception if the process cannot be started or is interrupted
	 */
	private static int executeCommand(String command, String input, String... arguments) throws Exception {
		String strShell = "ksh";
		String strShellParm = "-c";

		try {
			ProcessBuilder launcher = new ProcessBuilder();
			// Merging stderr into stdout gives a single stream, which is discarded so that a
			// command that writes a lot of output can never block on a full pipe.
			launcher.redirectErrorStream(true);
			launcher.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			java.util.List<String> commandLine = new java.util.ArrayList<String>();
			commandLine.add(strShell);
			commandLine.add(strShellParm);
			commandLine.add(command);
			// With ksh -c, the first word after the command string becomes $0, so "ksh" fills that
			// slot and the arguments that follow become $1, $2 and so on.
			commandLine.add(strShell);
			commandLine.addAll(java.util.Arrays.asList(arguments));
			launcher.command(commandLine);
			Process p = launcher.start();
			java.io.OutputStream standardInput = p.getOutputStream();
			if (input != null)
				standardInput.write(input.getBytes());
			standardInput.close();
			p.waitFor();
			return p.exitValue();
		} catch (Exception e) {
			throw e;
		}
	}
}
