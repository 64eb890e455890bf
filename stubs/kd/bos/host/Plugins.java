// Stand-in for the host platform's metadata lookup: plugins.properties joins plug-ins to entities, events and pushes.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Plugins {

    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Plugins.class.getClassLoader().getResourceAsStream("plugins.properties")) {
            if (in != null) {
                PROPS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private Plugins() {
    }

    /** New instances of the classes named under the key, in order. */
    @SuppressWarnings("unchecked")
    public static <T> List<T> create(String key) {
        List<T> list = new ArrayList<>();
        for (String name : PROPS.getProperty(key, "").split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    list.add((T) Class.forName(name.trim()).getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(name, e);
                }
            }
        }
        return list;
    }
}
