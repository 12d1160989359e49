/*
 * Parses only the realm and server name out of a DER Ticket and keeps the complete encoding, so
 * that the ticket can be sent on unchanged. Fields other than [1] and [2], including tkt-vno and
 * the encrypted part, are read past and never decoded.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * A ticket (RFC 4120, 5.3) as the KDC issued it: its realm and server name are read, its
 * encrypted part is kept in the encoding.
 */
public class Ticket {
    private final byte[] encoding;
    private final PrincipalName server;

    public Ticket(DerValue encoding) throws KrbException, IOException {
        // 0x61 is [APPLICATION 1], constructed, which is applicationTag(1) and the outer tag of a
        // Ticket.
        if (encoding.tag != 0x61) {
            throw new Asn1Exception("Not a Ticket");
        }
        // The full tag, length and contents are kept so that asn1Encode reproduces the issued
        // bytes exactly.
        this.encoding = encoding.toByteArray();
        String realm = null;
        int nameType = 0;
        StringBuilder name = new StringBuilder();
        // The application value's contents hold a single SEQUENCE, whose contents are the tagged
        // fields.
        DerInputStream fields = encoding.getData().getDerValue().getData();
        while (fields.available() > 0) {
            DerValue field = fields.getDerValue();
            DerValue value = field.getData().getDerValue();
            if (field.isContextSpecific(1)) {
                realm = value.getGeneralString();
            } else if (field.isContextSpecific(2)) {
                DerInputStream parts = value.getData();
                // The parser expects name-type under [0] to come before the [1] SEQUENCE OF
                // strings, and reads them in that order.
                nameType = parts.getDerValue().getData().getDerValue().getInteger();
                DerInputStream strings = parts.getDerValue().getData().getDerValue().getData();
                while (strings.available() > 0) {
                    // Name components are joined with "/", so "krbtgt" followed by "EXAMPLE.COM"
                    // gives "krbtgt/EXAMPLE.COM".
                    name.append(name.length() == 0 ? "" : "/").append(strings.getDerValue().getGeneralString());
                }
            }
        }
        server = new PrincipalName(name + "@" + realm, nameType);
    }

    /** The service that the ticket is for, in its realm. */
    public PrincipalName getServer() {
        return server;
    }

    public byte[] asn1Encode() {
        // A copy is returned so that callers cannot alter the stored encoding.
        return encoding.clone();
    }
}
