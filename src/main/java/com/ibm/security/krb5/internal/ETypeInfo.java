/*
 * Decodes an ETYPE-INFO-ENTRY from its DER value by walking the SEQUENCE's fields once in the
 * constructor; the getters then return what was read, and getSalt returns the stored array itself.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * An ETYPE-INFO-ENTRY (RFC 4120, 5.2.7.4): an encryption type and the salt of the client's key.
 */
public class ETypeInfo {
    private int etype;
    private byte[] salt;

    public ETypeInfo(DerValue entry) throws IOException {
        DerInputStream fields = entry.getData();
        // Fields may come in any order, and unknown tags are read past and ignored; a missing
        // field leaves etype at 0 or salt null.
        while (fields.available() > 0) {
            DerValue field = fields.getDerValue();
            if (field.isContextSpecific(0)) {
                etype = field.getData().getDerValue().getInteger();
            } else if (field.isContextSpecific(1)) {
                salt = field.getData().getOctetString();
            }
        }
    }

    public int getEType() {
        return etype;
    }

    public byte[] getSalt() {
        return salt;
    }
}
