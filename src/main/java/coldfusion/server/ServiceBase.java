package coldfusion.server;

import java.beans.ExceptionListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Base of the services that keep their configuration in a file under the server root. The files
 * are written with java.beans.XMLEncoder and read with XMLDecoder.
 */
public abstract class ServiceBase implements Service {

    public void start() throws ServiceException {
    }

    public void stop() throws ServiceException {
    }

    /**
     * Reads the object stored in the file. A missing or unreadable file gives
     * ParsingConfigFileException.
     */
    protected Object deserialize(File file) {
        final Exception[] failure = new Exception[1];
        try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(file)), this,
                new ExceptionListener() {
                    public void exceptionThrown(Exception e) {
                        if (failure[0] == null)
                            failure[0] = e;
                    }
                })) {
            Object result = decoder.readObject();
            if (failure[0] != null)
                throw failure[0];
            return result;
        } catch (Exception e) {
            throw new ParsingConfigFileException(file.getPath(), e);
        }
    }

    protected void serialize(Object value, File file) throws ServiceException {
        file.getParentFile().mkdirs();
        try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(file)))) {
            encoder.writeObject(value);
        } catch (IOException e) {
            throw new ServiceException(e);
        }
    }

    /**
     * The service's resource bundle (such as its settings' keys and types), made by the service
     * when first asked for.
     */
    protected Map rb;

    /**
     * Whether the service reloads its config file when the file changes. The server watches no
     * file: settings are read at start.
     */
    public void setEnableWatch(boolean enableWatch) {
    }

    /**
     * The config file to watch (see setEnableWatch).
     */
    public void setWatchFile(File file) {
    }
}
