package com.ibm.security.krb5;

import java.util.ArrayList;
import java.util.List;

/**
 * A Kerberos principal name: its components, as in "host/name@REALM".
 */
public class PrincipalName {
    private final String[] nameStrings;

    /**
     * Parses a principal name; a backslash escapes the next character, and the realm after an
     * unescaped '@' is not part of the components.
     */
    public PrincipalName(String name, int type) {
        List<String> components = new ArrayList<>();
        StringBuilder component = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c == '\\' && i + 1 < name.length()) {
                component.append(name.charAt(++i));
            } else if (c == '/') {
                components.add(component.toString());
                component.setLength(0);
            } else if (c == '@') {
                break;
            } else {
                component.append(c);
            }
        }
        components.add(component.toString());
        this.nameStrings = components.toArray(new String[0]);
    }

    public String[] getNameStrings() {
        return nameStrings.clone();
    }
}
