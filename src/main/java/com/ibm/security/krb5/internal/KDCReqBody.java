/*
 * Holds the fields of a ticket request body exactly as passed in, with no checks, and asn1Encode
 * turns them into one DER SEQUENCE, writing fields [0] to [11] in tag order. Because options,
 * realm, till and eType are written unconditionally, they must be non-null before encoding. The
 * other object fields are optional and are left out when null. The nonce and client name can also
 * be read back so that a reply can be matched against them.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.EncryptedData;
import com.ibm.security.krb5.HostAddresses;
import com.ibm.security.krb5.KDCOptions;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.Realm;
import com.ibm.security.util.DerOutputStream;

/**
 * The body of a ticket request (RFC 4120, 5.4.1). The optional parts are left out where null.
 */
public class KDCReqBody {
    private final KDCOptions options;
    private final PrincipalName cname;
    private final Realm realm;
    private final PrincipalName sname;
    private final KerberosTime from;
    private final KerberosTime till;
    private final KerberosTime rtime;
    private final int nonce;
    private final int[] eType;
    private final HostAddresses addresses;
    private final EncryptedData encAuthorizationData;
    private final Ticket[] additionalTickets;

    public KDCReqBody(KDCOptions options, PrincipalName cname, Realm realm, PrincipalName sname,
                      KerberosTime from, KerberosTime till, KerberosTime rtime, int nonce, int[] eType,
                      HostAddresses addresses, EncryptedData encAuthorizationData, Ticket[] additionalTickets) {
        this.options = options;
        this.cname = cname;
        this.realm = realm;
        this.sname = sname;
        this.from = from;
        this.till = till;
        this.rtime = rtime;
        this.nonce = nonce;
        this.eType = eType;
        this.addresses = addresses;
        this.encAuthorizationData = encAuthorizationData;
        this.additionalTickets = additionalTickets;
    }

    public int getNonce() {
        return nonce;
    }

    public PrincipalName getClientName() {
        return cname;
    }

    public byte[] asn1Encode() {
        DerOutputStream fields = new DerOutputStream();
        // The write overload taking bytes wraps the already encoded value in the context tag,
        // which gives the same explicit tagging as putField.
        fields.write(DerOutputStream.contextTag(0), options.asn1Encode());
        if (cname != null) {
            fields.write(DerOutputStream.contextTag(1), cname.asn1Encode());
        }
        fields.write(DerOutputStream.contextTag(2), realm.asn1Encode());
        if (sname != null) {
            fields.write(DerOutputStream.contextTag(3), sname.asn1Encode());
        }
        if (from != null) {
            fields.write(DerOutputStream.contextTag(4), from.asn1Encode());
        }
        fields.write(DerOutputStream.contextTag(5), till.asn1Encode());
        if (rtime != null) {
            fields.write(DerOutputStream.contextTag(6), rtime.asn1Encode());
        }
        // Masking widens the nonce to an unsigned 32-bit value, so a negative int is encoded as a
        // positive INTEGER; for example, -1 becomes 4294967295, which putInteger writes as five
        // bytes 00 FF FF FF FF.
        fields.putField(7, new DerOutputStream().putInteger(nonce & 0xFFFFFFFFL));
        // Each encryption type becomes one INTEGER, in array order, inside a SEQUENCE under [8];
        // an empty array yields an empty SEQUENCE, 30 00.
        DerOutputStream etypes = new DerOutputStream();
        for (int etype : eType) {
            etypes.putInteger(etype);
        }
        fields.putField(8, new DerOutputStream().write(DerOutputStream.tag_Sequence, etypes));
        if (addresses != null) {
            fields.write(DerOutputStream.contextTag(9), addresses.asn1Encode());
        }
        if (encAuthorizationData != null) {
            fields.write(DerOutputStream.contextTag(10), encAuthorizationData.asn1Encode());
        }
        if (additionalTickets != null) {
            // Additional tickets are concatenated from their stored encodings without re-encoding,
            // then wrapped in a SEQUENCE under [11].
            DerOutputStream tickets = new DerOutputStream();
            for (Ticket ticket : additionalTickets) {
                tickets.writeBytes(ticket.asn1Encode());
            }
            fields.putField(11, new DerOutputStream().write(DerOutputStream.tag_Sequence, tickets));
        }
        // The outer SEQUENCE wraps all the fields written above.
        return new DerOutputStream().write(DerOutputStream.tag_Sequence, fields).toByteArray();
    }
}
