package coldfusion.util;

import java.util.concurrent.Semaphore;

/**
 * A counting semaphore: acquire() waits for a permit, release() gives one back.
 */
public class DynamicSemaphore extends Semaphore {

    public DynamicSemaphore(int permits) {
        super(permits);
    }
}
