package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * PA-ENC-TS-ENC (RFC 4120, 5.2.7.2): the client's current time, which it encrypts in its key to
 * prove that it knows the key.
 */
public class PAEncTSEnc {
    private final KerberosTime timestamp = new KerberosTime();

    public byte[] asn1Encode() {
        DerOutputStream fields = new DerOutputStream();
        fields.write(DerOutputStream.contextTag(0), timestamp.asn1Encode());
        fields.putField(1, new DerOutputStream().putInteger(timestamp.getMicroSeconds()));
        return new DerOutputStream().write(DerOutputStream.tag_Sequence, fields).toByteArray();
    }
}
