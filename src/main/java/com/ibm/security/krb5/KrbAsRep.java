/*
 * Parses the KDC's reply to an AS-REQ and checks it against that request. The outer application
 * tag picks the path: tag 30, a KRB-ERROR, throws at once with its code, while tag 11, an AS-REP,
 * yields the ticket and the encrypted part. The encrypted part is decrypted with key usage 3,
 * using either the given client key or a key derived from the password, the client's salt and the
 * reply's encryption type. The decrypted part then supplies the session key, and its nonce must
 * match the request body's nonce.
 */
package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.DerValue;

import java.io.IOException;

/**
 * The KDC's reply to an AS-REQ (RFC 4120, 5.4.2). A KRB-ERROR becomes a KrbException with its
 * error code; an AS-REP's encrypted part is decrypted in the client's key and its nonce checked,
 * which gives the ticket and its session key.
 */
public class KrbAsRep {
    private Ticket ticket;
    private EncryptionKey sessionKey;

    /**
     * @param key the client's key; where it is null, the key is made from the password with the
     *        client's salt
     */
    KrbAsRep(byte[] reply, EncryptionKey key, KrbAsReq request, String password) throws KrbException, IOException {
        DerValue message = new DerValue(reply);
        // The application tag wraps a SEQUENCE, so the fields are read from inside both layers.
        DerInputStream fields = message.getData().getDerValue().getData();
        if (message.tag == DerOutputStream.applicationTag(30)) {
            int errorCode = 0;
            String text = null;
            while (fields.available() > 0) {
                DerValue field = fields.getDerValue();
                if (field.isContextSpecific(6)) {
                    // The error code is field [6]; the text [11] is optional, so where it is
                    // absent text stays null and the exception carries only the code's message.
                    errorCode = field.getData().getDerValue().getInteger();
                } else if (field.isContextSpecific(11)) {
                    text = field.getData().getDerValue().getGeneralString();
                }
            }
            throw new KrbException(errorCode, text);
        }
        if (message.tag != DerOutputStream.applicationTag(11)) {
            throw new Asn1Exception("Neither an AS-REP nor a KRB-ERROR");
        }
        EncryptedData encPart = null;
        while (fields.available() > 0) {
            DerValue field = fields.getDerValue();
            if (field.isContextSpecific(5)) {
                ticket = new Ticket(field.getData().getDerValue());
            } else if (field.isContextSpecific(6)) {
                encPart = new EncryptedData(field.getData().getDerValue());
            }
        }
        if (ticket == null || encPart == null) {
            throw new Asn1Exception("AS-REP without its ticket or encrypted part");
        }
        KDCReqBody body = request.getAsReq().getReqBody();
        // A key is derived only where none was given, using the reply's encryption type so that
        // decrypt's type check can pass.
        if (key == null && password != null) {
            key = new EncryptionKey(password, body.getClientName().getSalt(), encPart.getEType());
        }
        // Key usage 3 is the usage number of the AS-REP encrypted part (RFC 4120, 7.5.1).
        DerValue part = new DerValue(encPart.decrypt(key, 3));
        // EncASRepPart, or EncTGSRepPart, which some KDCs send in its place
        if (part.tag != DerOutputStream.applicationTag(25) && part.tag != DerOutputStream.applicationTag(26)) {
            throw new Asn1Exception("Not an EncASRepPart");
        }
        Integer nonce = null;
        fields = part.getData().getDerValue().getData();
        while (fields.available() > 0) {
            DerValue field = fields.getDerValue();
            if (field.isContextSpecific(0)) {
                DerInputStream keyFields = field.getData().getDerValue().getData();
                // An EncryptionKey is a SEQUENCE of keytype [0] and then keyvalue [1]; the two are
                // read in that order without their tags being checked.
                int keyType = keyFields.getDerValue().getData().getDerValue().getInteger();
                sessionKey = new EncryptionKey(keyFields.getDerValue().getData().getOctetString(), keyType);
            } else if (field.isContextSpecific(2)) {
                nonce = field.getData().getDerValue().getInteger();
            }
        }
        // A missing nonce, or one that differs from the request's, is rejected with error 41, the
        // protocol's message-modified code.
        if (nonce == null || nonce != body.getNonce()) {
            throw new KrbApErrException(41);
        }
    }

    public Ticket getTicket() {
        return ticket;
    }

    public EncryptionKey getSessionKey() {
        return sessionKey;
    }
}
