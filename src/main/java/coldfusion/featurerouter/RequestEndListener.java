package coldfusion.featurerouter;

import java.util.Map;

/**
 * Told by the edition when a request ends.
 */
public interface RequestEndListener {

    public void onRequestEnd(Map params);
}
