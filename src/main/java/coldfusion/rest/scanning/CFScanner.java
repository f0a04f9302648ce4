/*
 * Walks each application root recursively, depth-first, offers every file's canonical path to the
 * listener, and processes the files the listener accepts. A failure on one file is logged,
 * together with the detail of an ApplicationException cause when there is one. It is then rethrown
 * as a ScannerException, unless skipCFC is set, in which case it is swallowed and the scan
 * continues.
 */
package coldfusion.rest.scanning;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.util.RB;

import com.sun.jersey.core.spi.scanning.Scanner;
import com.sun.jersey.core.spi.scanning.ScannerException;
import com.sun.jersey.core.spi.scanning.ScannerListener;

import java.io.File;

public class CFScanner implements Scanner{
	 private final static Logger LOGGER = CFLogs.RESTSERVICE_LOG;
	 private final File[] applicationRoot;
	 private final boolean skipCFC;
	 
	 public CFScanner(File[] applicationRoot,boolean skipCFC) {
		 this.applicationRoot = applicationRoot;
		 this.skipCFC = skipCFC;
	 }
	
	public void scan(ScannerListener scannerListener) throws ScannerException {

		for(int i = 0; i < applicationRoot.length; i++) {
			// listFiles returns null when the root is not a readable directory, and such a root is
			// skipped without a message.
			File[] files = applicationRoot[i].listFiles();

			if(files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						processDirectory(scannerListener, file);
					} else {
						processFile(scannerListener, file);
					}
				}
			}
		}
	}
	
	private void processDirectory(ScannerListener scannerListener, File file) {
		
		File[] subFiles = file.listFiles();
		// listFiles returns null for unreadable directories
		if(subFiles == null) {
			return;
		}
		
		for(File subFile : subFiles) {
			if(subFile.isDirectory()) {
				processDirectory(scannerListener, subFile);
			}
			else {
				processFile(scannerListener, subFile);
			}
		}
	}

	private void processFile(ScannerListener scannerListener, File file) {
		
		try {
			// The canonical path is used so that the listener's prefix test against the canonical
			// roots matches.
			String path = file.getCanonicalPath();
			if(scannerListener.onAccept(path)) {
				// A null stream is passed because the listener works only from the path.
				scannerListener.onProcess(path, null);
			}
		} catch(Throwable e) {
			StringBuilder sb = new StringBuilder();
			LOGGER.error(RB.getString(this, "CFScanner.ExceptionOnScanningCFC", new Object[]{file.getName()}), e);
			Throwable cause = e.getCause();
			// A ScannerException from the listener wraps the real error, so its cause is often an
			// ApplicationException, whose message and detail are logged as well.
			if(cause != null && cause instanceof ApplicationException) {
				sb.append(cause.getMessage()).append(" ").append(((ApplicationException) cause).getDetail());
				LOGGER.error(sb.toString());
			}
			// Without skipCFC, a single failing CFC aborts the whole scan.
			if(!skipCFC) {
				throw new ScannerException(RB.getString(this, "CFScanner.ExceptionOnScanningCFC", new Object[]{file.getName()}), e);
			}
		}
		
	}

}
