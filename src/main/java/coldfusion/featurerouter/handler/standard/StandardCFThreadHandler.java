package coldfusion.featurerouter.handler.standard;

import coldfusion.thread.CFThreadHandler;

/**
 * The standard edition's thread policy; its cap is the edition's getMaxSimultaneousCFThreads().
 */
public class StandardCFThreadHandler implements CFThreadHandler {
}
