package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * PA-ETYPE-INFO2 (RFC 4120, 5.2.7.5): of its entries, the first, which the KDC prefers, gives the
 * encryption type, the salt and the string-to-key parameters of the client's key.
 */
public class PAEtypeInfo2 {
    private int etype;
    private String salt;
    private byte[] s2kparams;

    public PAEtypeInfo2(DerValue encoding) throws IOException {
        DerInputStream fields = encoding.getData().getDerValue().getData();
        while (fields.available() > 0) {
            DerValue field = fields.getDerValue();
            DerValue value = field.getData().getDerValue();
            if (field.isContextSpecific(0)) {
                etype = value.getInteger();
            } else if (field.isContextSpecific(1)) {
                salt = value.getGeneralString();
            } else if (field.isContextSpecific(2)) {
                s2kparams = value.getOctetString();
            }
        }
    }

    public int getEtype() {
        return etype;
    }

    public String getSalt() {
        return salt;
    }

    public byte[] s2kparams() {
        return s2kparams;
    }
}
