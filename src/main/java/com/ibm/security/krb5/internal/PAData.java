/*
 * Pairs a preauthentication type with its raw value and encodes the pair as a DER SEQUENCE.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * Preauthentication data (RFC 4120, 5.2.7): its type and its value.
 */
public class PAData {
    private final int type;
    private final byte[] value;

    public PAData(int type, byte[] value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public byte[] getValue() {
        return value;
    }

    public byte[] asn1Encode() {
        // The fields are numbered from 1, matching padata-type [1] and padata-value [2] of
        // PA-DATA.
        return new DerOutputStream().write(DerOutputStream.tag_Sequence, new DerOutputStream()
            .putField(1, new DerOutputStream().putInteger(type))
            .putField(2, new DerOutputStream().putOctetString(value))).toByteArray();
    }
}
