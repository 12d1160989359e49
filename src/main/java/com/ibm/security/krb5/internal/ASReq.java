/*
 * Assembles the DER encoding of an AS-REQ from its preauthentication entries and its request body,
 * wrapped in a SEQUENCE inside application tag 10.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.util.DerOutputStream;

/**
 * The AS-REQ message (RFC 4120, 5.4.1): preauthentication data and the request body.
 */
public class ASReq {
    private final PAData[] paData;
    private final KDCReqBody reqBody;

    public ASReq(PAData[] paData, KDCReqBody reqBody) {
        this.paData = paData;
        this.reqBody = reqBody;
    }

    public KDCReqBody getReqBody() {
        return reqBody;
    }

    public byte[] asn1Encode() {
        // Field pvno [1] holds protocol version 5, and msg-type [2] holds 10, the AS-REQ message
        // number.
        DerOutputStream fields = new DerOutputStream()
            .putField(1, new DerOutputStream().putInteger(5))
            .putField(2, new DerOutputStream().putInteger(10));
        // The padata field [3] is optional: a null array leaves the field out, null entries are
        // skipped, and an empty array still writes an empty SEQUENCE.
        if (paData != null) {
            DerOutputStream sequence = new DerOutputStream();
            for (PAData data : paData) {
                if (data != null) {
                    sequence.writeBytes(data.asn1Encode());
                }
            }
            fields.putField(3, new DerOutputStream().write(DerOutputStream.tag_Sequence, sequence));
        }
        fields.write(DerOutputStream.contextTag(4), reqBody.asn1Encode());
        return new DerOutputStream().write(DerOutputStream.applicationTag(10),
            new DerOutputStream().write(DerOutputStream.tag_Sequence, fields)).toByteArray();
    }
}
