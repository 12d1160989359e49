/*
 * Encodes host addresses as a DER SEQUENCE of HostAddress entries, each holding an address type
 * and the raw address bytes.
 */
package com.ibm.security.krb5;

import com.ibm.security.util.DerOutputStream;

import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * The addresses of the host that requests a ticket (RFC 4120, 5.2.5).
 */
public class HostAddresses {
    private final InetAddress[] addresses;

    public HostAddresses(InetAddress[] addresses) {
        this.addresses = addresses.clone();
    }

    public byte[] asn1Encode() {
        DerOutputStream sequence = new DerOutputStream();
        for (InetAddress address : addresses) {
            // The address type is 24 for an Inet6Address and 2 otherwise, followed by the bytes
            // that getAddress returns: 16 for IPv6, 4 for IPv4.
            sequence.write(DerOutputStream.tag_Sequence, new DerOutputStream()
                .putField(0, new DerOutputStream().putInteger(address instanceof Inet6Address ? 24 : 2))
                .putField(1, new DerOutputStream().putOctetString(address.getAddress())));
        }
        return new DerOutputStream().write(DerOutputStream.tag_Sequence, sequence).toByteArray();
    }
}
