/*
 * Keeps the server-wide seed that keys password encryption, reading it from lib/seed.properties
 * under a root directory when the singleton is first built, and failing with SeedException unless
 * the file names a non-blank seed and the AES/CBC/PKCS5Padding algorithm. Static helpers turn a
 * seed into a key and pass it, with the algorithm and Base64 encoding, to CFPage's Encrypt and
 * Decrypt. Other helpers move stored values from 3DES or from an old seed to AES under a new seed.
 * setSeed hashes a new seed, rewrites the file and pushes the value to registered observers, which
 * are limited to a fixed set of service types and receive the current seed as soon as they
 * register.
 */
package coldfusion.util;

import coldfusion.archivedeploy.ArchiveDeployServiceImpl;
import coldfusion.flex.FlexAssemblerService;
import coldfusion.log.CFLogs;
import coldfusion.lucene.SolrServiceImpl;
import coldfusion.mail.MailSpooler;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Struct;
import coldfusion.scheduling.CronServiceImpl;
import coldfusion.security.SecurityUtils;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.sql.Executive;
import coldfusion.tagext.io.FileUtils;
import coldfusion.wddx.Base64Encoder;
import coldfusion.xml.rpc.XmlRpcServiceImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class PasswordUtils extends Observable {

	/**
	 * Fills the AES key bytes past the end of a seed shorter than 16 bytes.
	 */
	private static final char PADCHAR='#';
	private static final String DESALGORITHM ="DESede";
	private static final String AES_CBC_PKCS5_ALGORITHM ="AES/CBC/PKCS5Padding";
	private static final String SEEDFILE = "seed.properties";
	private static final String BASEENCODING = "Base64";
	
	public static final String SEED = "seed";
	public static final String ALGORITHM = "algorithm";

	/**
	 * A stored algorithm property must match this, ignoring case, or loadSeed rejects the file.
	 */
	public static final String CURRENT_ALGORITHM = "AES/CBC/PKCS5Padding";
	
	//ColdFusion version in which AES Algorithm was introduced
	public static final int FORAES_START_MAJOR_VERSION = 9; //for 9.5
	public static final int FORAES_START_MINOR_VERSION = 5; //for 9.5

	/**
	 * Set only on the first getInstance(rootDir) call; later calls keep the first path.
	 */
	private static String ROOTDIR;
	private static String SEEDFILEPATH;
	
	/**
	 * Stays null until a constructor call succeeds; static helpers create their exceptions through
	 * it with instance.new, so they rely on it being non-null.
	 */
	private static PasswordUtils instance = null;
	
	/**
	 * The current seed, either as read from the file or as the 16-character digest prefix set by
	 * setSeed; it is the value observers receive.
	 */
	private String seedValue;
	private Properties seedProperties = new Properties();
	/**
	 * Static and set by loadSeed, so that loadSeedForMigration can recognise the live seed file;
	 * it is null before the singleton is built.
	 */
	private static File seedFileObj;

	/**
	 * With rootDir "/opt/cf" on a Unix system, the seed is read from /opt/cf/lib/seed.properties.
	 * If the constructor throws, instance stays null and the next call tries again with its own
	 * rootDir.
	 */
	public static PasswordUtils getInstance(String rootDir) throws ServiceException {
		if(instance == null) {
			ROOTDIR = rootDir;
			SEEDFILEPATH = ROOTDIR + File.separatorChar + "lib" + File.separatorChar + PasswordUtils.SEEDFILE;
			instance = new PasswordUtils();
		}
		return instance;
	}
	
	/**
	 * Returns null until getInstance(rootDir) has succeeded.
	 */
	public static PasswordUtils getInstance() {
		return instance;
	}
	
	private PasswordUtils() throws ServiceException {
		loadSeed();
	}
	
	private void loadSeed() throws ServiceException {
		seedFileObj = new File(SEEDFILEPATH);
		FileInputStream finput = null;
		try {
			finput = new FileInputStream(seedFileObj);
			seedProperties.load(finput);
		} catch(Throwable t) {
			//A missing seed file is not an error here; an existing but unreadable one is
			if (seedFileObj.exists()) throw new ServiceException(t);
		} finally {
			try {
				finput.close();
			} catch (Throwable t) {
				// ignore
			}
		}
		// A missing file leaves seedProperties empty, so both lookups give null and the check
		// below still throws SeedException.
		String seed = seedProperties.getProperty(SEED);
		String algoValue = seedProperties.getProperty(ALGORITHM);

		//Blank or missing seed or algorithm is an error
		if (seed == null || algoValue == null || seed.length() <= 0 || algoValue.length() <= 0) {
			throw new SeedException();
		}
	
		//Store it in the seedValue
		seedValue = seed;
		// seedValue is already set when this throws, but the exception escapes the constructor, so
		// no instance is kept.
		if (!algoValue.equalsIgnoreCase(CURRENT_ALGORITHM))
			throw new SeedException();
	}
	
	/**
	 * Stores the first 16 characters of the SHA-256 digest, not seedVal itself. A null argument
	 * throws RuntimeException. A value whose prefix equals the current seed returns with no write
	 * and no notification.
	 */
	public void setSeed(String seedVal) throws Exception {
		if (seedVal != null) {
			String digest = SecurityUtils.hash(seedVal, "SHA-256", "", "");
			
			// the first 16 characters of the digest are used as the seed
			seedVal = digest.substring(0, 16);
			
			if (seedVal.equals(seedValue)) return; //they are same, nothing to do
			
			seedValue = seedVal;
		}
		else throw new RuntimeException("Seed cannot be null");
			
		// The file write runs with this class's own privileges rather than the caller's. If it
		// throws ServiceRuntimeException, observers are not told, while seedValue already holds
		// the new value.
		AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				seedProperties.setProperty(SEED,seedValue);
				storeSeedProperties();
				return null;	
			}
		});
		// notifyObservers sends nothing unless setChanged has been called first.
		setChanged();
		notifyObservers(seedValue);
	}
	
	/**
	 * Only instances of the ten service types below may register; any other observer gets
	 * SeedException.
	 */
	public synchronized void addObserver(Observer o) {
        if (o == null)
            throw new NullPointerException();
		if(! (o instanceof RuntimeServiceImpl) && ! (o instanceof SolrServiceImpl) && ! (o instanceof coldfusion.security.SecurityManager)
		&& ! (o instanceof Executive) && ! (o instanceof FlexAssemblerService) && !(o instanceof CronServiceImpl)
		&& ! (o instanceof MonitoringServiceImpl) && !(o instanceof MailSpooler) && !(o instanceof XmlRpcServiceImpl)
		&& !(o instanceof ArchiveDeployServiceImpl)) {
				throw new SeedException();
		}

        super.addObserver(o);
        // Gives a new observer the current seed at once, so it does not have to wait for the next
        // setSeed.
        o.update(instance,seedValue);
	}
	
	public static String reEncryptWithNewSeed(String encryptedStr, String oldSeed, String newSeed, String oldAlgoValue, int majorVersion, int minorVersion) {
		return reEncryptWithNewSeed(encryptedStr, oldSeed, newSeed, false, oldAlgoValue, majorVersion, minorVersion);
	}

	/**
	 * Chooses by the version the value was stored under. For 9.5 or later (see isAESS), an AES
	 * value is decrypted with oldSeed and encrypted with newSeed, or returned as is when the seeds
	 * match. A blank oldAlgoValue throws SeedException, and any other algorithm falls through to
	 * return the value unchanged. Older versions held 3DES values, which are decrypted and then
	 * encrypted with AES.
	 */
	public static String reEncryptWithNewSeed(String encryptedStr, String oldSeed, String newSeed, boolean noEncodingForDecryption, String oldAlgoValue, int majorVersion, int minorVersion) {
		if (encryptedStr == null || (encryptedStr != null && encryptedStr.equals("")))
			return encryptedStr;
		// A major version of 0 is rejected.
		if (majorVersion == 0) {
			throw instance.new SeedException();
		}

		if (isAESS(majorVersion, minorVersion)) {
			if (oldAlgoValue != null && oldAlgoValue.length() > 0) {
				if(oldAlgoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM) && oldSeed.equals(newSeed)) {
					return encryptedStr;
				} else if (oldAlgoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM)) {
					return encryptWithAES_CBC_PKCS5(decryptWithAES_CBC_PKCS5(encryptedStr,oldSeed),newSeed);
				}
			} else {
				throw instance.new SeedException();
			}
		} else {
			return encryptWithAES_CBC_PKCS5(decryptWith3DES(encryptedStr,oldSeed,noEncodingForDecryption),newSeed);
		}
		return encryptedStr;
	}
	
  /**
   * Moves an AES value to 3DES under newSeed, the reverse of the older-version path above; equal
   * seeds leave the value unchanged.
   */
  public static String reEncryptForSM(String encryptedStr, String oldSeed, String newSeed) {
		if (encryptedStr == null || (encryptedStr != null && encryptedStr.equals("")))
			return encryptedStr;
		if(oldSeed != null && oldSeed.equals(newSeed)) {
			return encryptedStr;
		} else {
			return encryptWith3DES(decryptWithAES_CBC_PKCS5(encryptedStr, oldSeed), newSeed);
		}
  }

	
	/**
	 * For values already in AES: equal seeds return the input unchanged; otherwise it is decrypted
	 * with oldSeed and encrypted with newSeed.
	 */
	public static String reEncryptWithNewSeed(String encryptedStr, String oldSeed, String newSeed) {
		if (encryptedStr == null || (encryptedStr != null && encryptedStr.equals("")))
			return encryptedStr;
		if(oldSeed != null && oldSeed.equals(newSeed)) {
			return encryptedStr;
		} else {
			return encryptWithAES_CBC_PKCS5(decryptWithAES_CBC_PKCS5(encryptedStr,oldSeed),newSeed);
		}
	}

	
	/**
	 * A non-blank algoValue must be AES/CBC/PKCS5Padding, ignoring case, or the error is logged
	 * and UnknownAlgorithmException is thrown. A null or empty algoValue skips decryption and
	 * returns null.
	 */
	public static String decryptPassword(String encryptedPassword,String seedval, String algoValue) {
		if (encryptedPassword == null || (encryptedPassword != null && encryptedPassword.equals("")))
			return encryptedPassword;
		if(seedval == null) {
			throw new RuntimeException("Seed passed for encryption in null.");
		}
		String pwd = null;
		if (algoValue != null && algoValue.length() > 0) {
			if(algoValue.equalsIgnoreCase(AES_CBC_PKCS5_ALGORITHM))
				pwd = decryptWithAES_CBC_PKCS5(encryptedPassword,seedval);
			else {
				CFLogs.SERVER_LOG.error("Unknown Algorithm Specified.");
				throw instance.new UnknownAlgorithmException();
				}
		}
		return pwd;
	}
	
	public static String decryptPassword(String encryptedPassword,String seedval) {
		if (encryptedPassword == null || (encryptedPassword != null && encryptedPassword.equals("")))
			return encryptedPassword;
		if(seedval == null) {
			throw new RuntimeException("Seed passed for encryption in null.");
		}
		String pwd = null;
		pwd = decryptWithAES_CBC_PKCS5(encryptedPassword,seedval);
		return pwd;
	}
	
	/**
	 * Null or empty input is returned unchanged, without encryption; any other input needs a
	 * non-null seed.
	 */
	public static String encryptPassword(String p,String seedval) {
		if (p == null || (p != null && p.equals("")) )
			return p;
		if(seedval == null) {
			throw new RuntimeException("Seed passed for encryption in null.");
		}
		return encryptWithAES_CBC_PKCS5(p,seedval);
	}

	/**
	 * Derives the key with CFPage.generate3DesKey and returns DESede output in Base64, the target
	 * format of reEncryptForSM.
	 */
	public static String encryptWith3DES(String p,String seedval) {
		String secKey = CFPage.generate3DesKey(seedval);
		return CFPage.Encrypt(p, secKey, DESALGORITHM,BASEENCODING);
	}
	
	private static String decryptWith3DES(String encryptedPassword,String seedval, boolean noEncodingForDecryption) {
		String pwd;
		String secKey = CFPage.generate3DesKey(seedval);
		// When set, the three-argument Decrypt is used, with no Base64 encoding named.
		if (noEncodingForDecryption) {
			pwd = CFPage.Decrypt(encryptedPassword,secKey,DESALGORITHM);
		} else {
			pwd = CFPage.Decrypt(encryptedPassword,secKey,DESALGORITHM,BASEENCODING);
		}
		return pwd;
	}
	
	private static String decryptWithAES_CBC_PKCS5(String encryptedPassword,String seedval) {
		String secKey = generateAesKey(seedval);
		return CFPage.Decrypt(encryptedPassword,secKey,AES_CBC_PKCS5_ALGORITHM,BASEENCODING);
	}
	
	private static String decryptWithAES_CBC_PKCS5(String encryptedPassword,String seedval, String enc) {
		String secKey = generateAesKey(seedval);
		// A null or empty enc falls back to Base64.
		if (enc != null && enc.length() > 0)
			return CFPage.Decrypt(encryptedPassword,secKey,AES_CBC_PKCS5_ALGORITHM,enc);
		else return CFPage.Decrypt(encryptedPassword,secKey,AES_CBC_PKCS5_ALGORITHM,BASEENCODING);
	}
	
	private static String encryptWithAES_CBC_PKCS5(String p,String seedval) {
		String secKey = generateAesKey(seedval);
		return CFPage.Encrypt(p, secKey, AES_CBC_PKCS5_ALGORITHM,BASEENCODING);
	}
	
	private static String encryptWithAES_CBC_PKCS5(String p,String seedval, String enc) {
		String secKey = generateAesKey(seedval);
		// A null or empty enc falls back to Base64.
		if (enc != null && enc.length() > 0)
			return CFPage.Encrypt(p, secKey, AES_CBC_PKCS5_ALGORITHM,enc);
		else
			return CFPage.Encrypt(p, secKey, AES_CBC_PKCS5_ALGORITHM,BASEENCODING);
	}
  
	/**
	 * Builds a 16-byte AES key from the seed's UTF-8 bytes and returns it Base64-encoded, the key
	 * form passed to CFPage. A null or empty seed throws SeedException.
	 */
	private static String generateAesKey(String seed)  {
		if (seed == null || (seed != null && seed.length() == 0)) {
			throw instance.new SeedException();
		}
		int seedLen;
		byte[] seedBytes = null;
		try {
			seedBytes = seed.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			seedBytes = seed.getBytes();
		}
		seedLen = seedBytes.length;
		
		// key length is required to be 128 bits (16 bytes); shorter seeds are padded
		seedBytes = Arrays.copyOf(seedBytes,16);
		// The zero fill is then replaced by '#': the seed "abc" gives the bytes of "abc" followed
		// by 13 '#' bytes.
		if (seedLen < 16) {
			for (int i = seedLen; i < 16; i++)
				seedBytes[i] = (byte) PADCHAR;
		}
		SecretKey secretKey = new SecretKeySpec(seedBytes, "AES");
		return Base64Encoder.encode(secretKey.getEncoded());
	}
	
	/**
	 * Rewrites the whole file from seedProperties, so the algorithm entry read by loadSeed is kept
	 * beside the new seed. A write failure is rethrown as ServiceRuntimeException, and the mode
	 * change below is then not reached.
	 */
	private final void storeSeedProperties() {
		FileOutputStream foutput = null;
		try 
		{
			foutput = new FileOutputStream(SEEDFILEPATH);
			seedProperties.store(foutput, null);
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex);
		} finally {//a failing close() is only logged
						if (foutput != null) {
							try {
								if (foutput!=null) foutput.close();
							} catch (Exception e) {
								CFLogs.SERVER_LOG.error(e);
							}
						}
		}
		// Restrict the permissions of the seed file
		try {
			// A failure to set the mode is only logged, and the stored seed stays in effect.
			FileUtils.setUnixModes(SEEDFILEPATH, 600);
		}  catch (Exception e) {
					CFLogs.SERVER_LOG.error(e);
				}
	}
		
	// used during migration to read from some other seed files
	public static FastHashtable loadSeedForMigration(String filePath) throws ServiceException {
		// Admin authentication is checked before any file is touched.
		ServiceFactory.getSecurityService().authenticateAdmin();
		
		// Returns an empty struct when no path is given, when the file does not exist, or when it
		// is the live seed file. Otherwise only non-blank seed and algorithm entries are put in
		// it.
		FastHashtable struct = Struct.StructNew();
		Properties props = new Properties();
		//No file given, nothing to read
		if (filePath == null) return struct;
		
		File seedFile = new File(filePath);
		if(seedFile != null && !seedFile.exists()) {
			return struct;
		}
		
		try{
			// Canonical paths are compared ignoring case, so the live seed file is not read back
			// as a migration source. If a path cannot be resolved, the error is logged and the
			// file is read anyway.
			if ((seedFileObj != null) && (seedFile != null) && (seedFileObj.getCanonicalPath().equalsIgnoreCase(seedFile.getCanonicalPath()))) {
				return struct;
			}
		}
		catch(IOException e){
			CFLogs.SERVER_LOG.error(e);
		}

		FileInputStream finput = null;
		try {
			finput = new FileInputStream(seedFile);
			// An unreadable file leaves props empty, which gives an empty struct.
			props.load(finput);
		} catch(Throwable t) {
			//Do nothing. If file cannot be read, do nothing.
		} finally {
			try {
				finput.close();
			} catch (Throwable t) {
				CFLogs.SERVER_LOG.error(t);
			}
		}

		if(props != null) {
			String seed = props.getProperty(SEED);
			String algoValue = props.getProperty(ALGORITHM);
			if (seed != null && seed.length() > 0) struct.put(SEED, seed);
			if (algoValue != null && algoValue.length() > 0) struct.put(ALGORITHM, algoValue);
		}
		return struct;
	}
	
	/**
	 * True for any major version above 9, and for 9 only with minor 5: 9.5 and 10.0 give true,
	 * while 9.0 and 9.6 give false.
	 */
	public static boolean isAESS(int majorVersion, int minorVersion) {
		if (majorVersion > FORAES_START_MAJOR_VERSION || 
			(majorVersion == FORAES_START_MAJOR_VERSION && minorVersion == FORAES_START_MINOR_VERSION)) {
			return true;
		} 
		return false;
	}

	/**
	 * A null or empty enc means Base64.
	 */
	public static String encryptWithEncoding(String p,String seedval, String enc) {
		if (p == null || (p != null && p.equals("")) )
			return p;
		if(seedval == null) {
			throw new RuntimeException("Seed passed for encryption in null.");
		}
		return encryptWithAES_CBC_PKCS5(p,seedval, enc);
	}

	public static String decryptWithEncoding(String encryptedPassword,String seedval, String enc) {
		if (encryptedPassword == null || (encryptedPassword != null && encryptedPassword.equals("")))
			return encryptedPassword;
		if(seedval == null) {
			throw new RuntimeException("Seed passed for encryption in null.");
		}
		String pwd = null;
		pwd = decryptWithAES_CBC_PKCS5(encryptedPassword,seedval, enc);
		return pwd;
	}
	
	/**
	 * These are inner, non-static classes, so each needs an enclosing PasswordUtils; that is why
	 * static code writes instance.new SeedException().
	 */
	public class SeedException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
	
	public class UnknownAlgorithmException extends ApplicationException {
		private static final long serialVersionUID = 1L;
	}
}
