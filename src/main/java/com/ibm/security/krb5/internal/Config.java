package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.KrbException;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The Kerberos configuration, read once from krb5.conf: the file that the system property
 * java.security.krb5.conf names, else /etc/krb5.conf.
 */
public class Config {
    private static Config instance;

    /** The "name = value" lines of each [section]; of the nested blocks, only a realm's kdc lines are kept. */
    private final Map<String, Map<String, String>> sections = new HashMap<>();

    /** The kdc entries of each realm in [realms], separated by spaces. */
    private final Map<String, String> kdcs = new HashMap<>();

    private Config(BufferedReader reader) throws IOException {
        Map<String, String> section = null;
        String block = null;
        int depth = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            } else if (line.endsWith("{")) {
                depth++;
                block = depth == 1 && line.indexOf('=') > 0 ? line.substring(0, line.indexOf('=')).trim() : null;
            } else if (line.startsWith("}")) {
                depth--;
            } else if (line.startsWith("[") && line.endsWith("]")) {
                section = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(),
                        key -> new HashMap<>());
            } else if (depth == 0 && section != null && line.indexOf('=') > 0) {
                int i = line.indexOf('=');
                section.putIfAbsent(line.substring(0, i).trim(), line.substring(i + 1).trim());
            } else if (depth == 1 && block != null && section == sections.get("realms") && line.matches("kdc\\s*=.*")) {
                kdcs.merge(block, line.substring(line.indexOf('=') + 1).trim(), (a, b) -> a + " " + b);
            }
        }
    }

    public static synchronized Config getInstance() throws KrbException {
        if (instance == null) {
            String path = System.getProperty("java.security.krb5.conf", "/etc/krb5.conf");
            try (BufferedReader reader = Files.newBufferedReader(Paths.get(path))) {
                instance = new Config(reader);
            } catch (IOException e) {
                throw new KrbException(60, "cannot read " + path + ": " + e);
            }
        }
        return instance;
    }

    /** The value of name in the section, or null. */
    public String getDefault(String name, String section) {
        Map<String, String> values = sections.get(section);
        return values == null ? null : values.get(name);
    }

    /** The KDCs of the realm, "host[:port]" separated by spaces, or null. */
    public String getKDCList(String realm) {
        return kdcs.get(realm);
    }

    /**
     * The encryption types that [libdefaults] lists under name, such as default_tkt_enctypes, as
     * numbers: those this library implements, or null where it lists none of them.
     */
    public int[] defaultEtype(String name) {
        String value = getDefault(name, "libdefaults");
        if (value == null) {
            return null;
        }
        String[] names = value.split("[\\s,]+");
        int[] etypes = new int[names.length];
        int count = 0;
        for (String etype : names) {
            if (etype.equals("aes256-cts-hmac-sha1-96") || etype.equals("aes256-cts")) {
                etypes[count++] = 18;
            } else if (etype.equals("aes128-cts-hmac-sha1-96") || etype.equals("aes128-cts")) {
                etypes[count++] = 17;
            }
        }
        return count == 0 ? null : Arrays.copyOf(etypes, count);
    }
}
