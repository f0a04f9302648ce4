package coldfusion.featurerouter.handler.enterprise;

import coldfusion.thread.CFThreadHandler;

/**
 * The enterprise edition's thread policy: no cap.
 */
public class EnterpriseCFThreadHandler implements CFThreadHandler {
}
