package com.jalsalix.enterprise.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.MissingResourceException;

/**
 * This class extends java.util.Properties and implements all the
 * same functionality. The only change is in the data load process.
 * 
 * Java.util.Properties can be initialized with InputStream, which 
 * is fine as long as the properties file to be loaded is 
 * inside the deployable JAR file within the process. Most times 
 * though, it is desired to load the properties file from outside 
 * the deployable file. In these cases, the location of the properties
 * file is defined and known, but its contents are liable to change. 
 * 
 * This class is designed to check whether the properties file has 
 * changed before loading it into memory, and enables developers to 
 * change behaviour based on those changes.
 */
public class Properties extends java.util.Properties {
	private static final long serialVersionUID = 1L;

	private File propertyFile = null;
	private long fileLastModified = 0;
	private String lastResourceName = ""; 

	/**
	 * Load Properties from a properties file in the classpath [or JAR]. 
	 * 
	 * The file is looked up through the class loader of this class.
	 * 
	 * @param name - 	full path and name of the file to load. If the properties 
	 * 					file to be loaded is in the root of the default package [ie, 
	 * 					your code base does not have it under any folder, the name 
	 * 						 parameter should be simply the properties file name. 
	 *                   If the properties file to be loaded has been placed under 
	 *                   a set of folders (e.g. security/config/auth.properties), 
	 *                   the name parameter needs to include this qualification.
	 * @throws IOException if properties file cannot be found or read
	 * @return true if properties were freshly loaded, false if they were already
	 * 				current and hasn't change since load time
	 */
	public boolean load(final String name)
			throws IOException {
		boolean hasChanged = false;
        String filePath = "";
		
		if (name == null) {
			throw new IllegalArgumentException("Resource name cannot be null");
		}		
		// The resource is resolved again only on the first call or when a different name is given;
		// later calls with the same name reuse the resolved file and only compare timestamps.
		if (this.fileLastModified == 0 || !this.lastResourceName.equals(name)) {
			this.lastResourceName = name;
			// Resetting the timestamp forces the newly resolved file to be read, even if it is
			// older than the one loaded before.
			this.fileLastModified = 0;
	        URL url = getClass().getClassLoader().getResource(name);
			
	        if (url == null) {
	            String errorMsg = new StringBuilder().append("ClassLoader returned null URL for system resource ").
	        			append(name).toString();
	            
				throw new MissingResourceException(errorMsg, Properties.class.getName(), name);
			}

	        try {
				// The URL path is percent-encoded, so it goes through URI to decode it; for
				// example "my%20dir" becomes "my dir". A resource inside a JAR yields a path that
				// no File can open, so setPropertyFile then fails.
				filePath = new URI(url.getPath()).getPath();
	        }
			catch (URISyntaxException ex) {
	            String errorMsg = new StringBuilder().append("Properties file URL path \"").append(filePath).
	            			append("\" cannot be converted to URI.").toString();
	            
				throw new MissingResourceException(errorMsg, Properties.class.getName(), ex.getMessage());
	        }
	        if (filePath.length() == 0) {
	        	String errorMsg = new StringBuilder().append("URL returned empty String for path ").append(name).toString();
	        	
	        	throw new MissingResourceException(errorMsg, Properties.class.getName(), name);
	        }
	        this.setPropertyFile(filePath);
		}
		// The assignment inside the condition is deliberate: the result of the timestamp check is
		// both the branch test and the return value.
		if (hasChanged = this.propertyFileHasChanged()) {
			try (FileInputStream fis = new FileInputStream(this.propertyFile)) {
				// Clearing first means keys removed from the file do not survive a reload. It
				// happens only after the stream has opened, so a file that cannot be opened leaves
				// the old contents in place.
				this.clear();	// clear hashtable before re-loading 
				this.load(fis);
			}
		}
		return hasChanged;
	}

	/**
	 * Compare the property file's last modified timestamp with the one used
	 * during the previous load - to see if the file has been modified.
	 * 
	 * @return true if property file has changed since it was last loaded
	 * @throws IOException if the property file does not exist
	 */
	private boolean propertyFileHasChanged() throws IOException {
		long lastModified = this.propertyFile.lastModified();

		// File.lastModified returns 0 both for a missing file and on an I/O error, so zero is
		// treated as a missing file.
		if (lastModified == 0) {
			throw new IOException("Properties file does not exist: " + this.propertyFile.getPath());
		} else if ( lastModified > this.fileLastModified ) {
			this.fileLastModified = lastModified;
			return true;
		}
		return false;
	}

	/**
	 * Sets the property file to the given path.
	 * 
	 * @param filePath path of the properties file
	 * @throws IOException if the file does not exist
	 */
	private void setPropertyFile(final String filePath) throws IOException {
		// The File is replaced before the existence check, so a failed check still leaves
		// propertyFile pointing at the missing path.
		this.propertyFile = new File( filePath );
		if ( !this.propertyFile.exists() ) {
			String errorMsg = "Properties file does not exist: ";
			throw new IOException(errorMsg + filePath );
		}
	}

	/**
	 * @return the propertyFile
	 */
	public File getPropertyFile() {
		return this.propertyFile;
	}

}
