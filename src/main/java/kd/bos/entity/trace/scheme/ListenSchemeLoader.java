/*
 * Loads the listen schemes once from the data file named below, in file order. Each line that is
 * not blank or a # comment holds, split by |: id, name, name resource id, description, description
 * resource id, default selection (true/false) and setting form id.
 */
package kd.bos.entity.trace.scheme;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 监听方案加载器
 */
public class ListenSchemeLoader {

    private static final String SCHEME_FILE_NAME = "bos-entity-trace_listenscheme.txt";

    private static final List<ListenScheme> SCHEMES = read();

    public static List<ListenScheme> load() {
        return SCHEMES;
    }

    public static ListenScheme get(String id) {
        for (ListenScheme scheme : SCHEMES) {
            if (StringUtils.equals(scheme.getId(), id)) {
                return scheme;
            }
        }
        return null;
    }

    private static List<ListenScheme> read() {
        List<ListenScheme> schemes = new ArrayList<>();
        InputStream in = ListenSchemeLoader.class.getClassLoader().getResourceAsStream(SCHEME_FILE_NAME);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (StringUtils.isBlank(line) || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\|", -1);
                schemes.add(new ListenScheme(f[0], new LocaleString(f[1]), f[2], new LocaleString(f[3]), f[4],
                    Boolean.parseBoolean(f[5]), f[6]));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Collections.unmodifiableList(schemes);
    }

}
