package coldfusion.util;

import coldfusion.server.ServiceFactory;

import java.io.File;

/**
 * The removal of the server's temporary files, such as the images of charts, once they are old.
 */
public class CFFileServlet {

    private static final long MINUTE = 60 * 1000L;

    /**
     * Removes the file when the given minutes have passed (through the scheduler service).
     */
    public static void submitTaskForCleanup(final File file, int minutes) {
        ServiceFactory.getSchedulerService().schedule(new Runnable() {
            public void run() {
                file.delete();
            }
        }, System.currentTimeMillis() + minutes * MINUTE);
    }

    /**
     * Removes the files of the folder last changed more than the given minutes ago.
     */
    public static void cleanupTempCache(File dir, int minutes) {
        File[] files = dir.listFiles();
        long oldest = System.currentTimeMillis() - minutes * MINUTE;
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].lastModified() < oldest)
                files[i].delete();
        }
    }
}
