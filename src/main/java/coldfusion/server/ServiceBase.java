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
     * The descriptions of the service's settings, by name; see getResourceBundle.
     */
    protected Map rb;

    /**
     * Reads the service's settings from its config file; a service without one has nothing to
     * read.
     */
    public void load() throws ServiceException {
    }

    /**
     * Writes the service's settings to its config file; a service without one has nothing to
     * write.
     */
    public void store() throws ServiceException {
    }

    /**
     * The descriptions of the service's settings (keys, types and formats by setting name); null
     * when it has none.
     */
    public Map getResourceBundle() {
        return rb;
    }

    /**
     * Whether the service reloads its settings when its config file changes on disk. The server
     * watches no files: the settings are read when the service loads.
     */
    public void setEnableWatch(boolean enable) {
    }

    /**
     * The config file to watch; see setEnableWatch.
     */
    public void setWatchFile(File file) {
    }
}
