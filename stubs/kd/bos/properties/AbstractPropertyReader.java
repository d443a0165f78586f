// Stand-in for the host platform, which is not available here: loads a properties file once.
package kd.bos.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public abstract class AbstractPropertyReader {

    private Properties properties;

    protected abstract String getConfigFileName();

    protected abstract ClassLoader getClassLoader();

    public synchronized String getProperty(String key) {
        if (properties == null) {
            properties = new Properties();
            try (InputStream in = getClassLoader().getResourceAsStream(getConfigFileName())) {
                if (in != null) {
                    properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return properties.getProperty(key);
    }
}
