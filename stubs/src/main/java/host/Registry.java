// Part of the stand-in platform's host: the plainest working registration of the parts' plugins.
// Each part ships src/main/resources/mpdm-plugins.properties with lines such as
// form.<formId>=<plugin classes, comma separated>, op.<entity>.<operation>=..., convert.<source>.<target>=...,
// report.<formId>=<report data plugin class>, task.<id>=<task class>. This class reads all of them.
package host;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class Registry {
    public static final String FILE = "mpdm-plugins.properties";
    private static Map<String, List<String>> entries;

    private Registry() {
    }

    private static synchronized Map<String, List<String>> entries() {
        if (entries == null) {
            Map<String, List<String>> map = new LinkedHashMap<>();
            try {
                Enumeration<URL> urls = Registry.class.getClassLoader().getResources(FILE);
                while (urls.hasMoreElements()) {
                    Properties props = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                    }
                    for (String key : props.stringPropertyNames()) {
                        List<String> classes = map.computeIfAbsent(key.trim(), k -> new ArrayList<>());
                        for (String name : props.getProperty(key).split(",")) {
                            if (!name.trim().isEmpty() && !classes.contains(name.trim())) {
                                classes.add(name.trim());
                            }
                        }
                    }
                }
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            entries = map;
        }
        return entries;
    }

    /** Class names registered under a key such as "form.pom_mftorder" or "op.pom_mftorder.save". */
    public static List<String> classes(String key) {
        List<String> list = entries().get(key);
        return list == null ? Collections.<String>emptyList() : list;
    }

    /** All keys that start with the prefix, e.g. "convert.pom_mftorder." */
    public static Set<String> keys(String prefix) {
        Set<String> keys = new LinkedHashSet<>();
        for (String key : entries().keySet()) {
            if (key.startsWith(prefix)) {
                keys.add(key);
            }
        }
        return keys;
    }

    /** Creates a plugin by class name, the way the platform loads it from metadata. */
    public static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plugin " + className, e);
        }
    }
}
