package com.ibm.security.x509;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * An X.500 distinguished name: a sequence of relative names, each a set of attribute type and value pairs.
 */
public class X500Name implements Principal {
    public static final ObjectIdentifier commonName_oid = new ObjectIdentifier("2.5.4.3");
    private final byte[] encoded;
    // Attribute types and values in encoding order, the most specific last
    private final List<ObjectIdentifier> types = new ArrayList<>();
    private final List<DerValue> values = new ArrayList<>();

    public X500Name(byte[] encoded) throws IOException {
        this.encoded = encoded.clone();
        DerInputStream names = new DerValue(this.encoded).getData();
        while (names.available() > 0) {
            DerInputStream attributes = names.getDerValue().getData();
            while (attributes.available() > 0) {
                DerInputStream attribute = attributes.getDerValue().getData();
                types.add(attribute.getDerValue().getOID());
                values.add(attribute.getDerValue());
            }
        }
    }

    /**
     * Returns the value of the most specific attribute of the given type, or null if there is none.
     */
    public DerValue findMostSpecificAttribute(ObjectIdentifier type) {
        for (int i = types.size() - 1; i >= 0; i--) {
            if (types.get(i).equals(type)) {
                return values.get(i);
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return new X500Principal(encoded).getName();
    }
}
