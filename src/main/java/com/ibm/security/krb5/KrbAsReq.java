package com.ibm.security.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.internal.ASReq;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.ETypeInfo;
import com.ibm.security.krb5.internal.KDCReqBody;
import com.ibm.security.krb5.internal.KerberosTime;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.krb5.internal.PAEncTSEnc;
import com.ibm.security.krb5.internal.PAEtypeInfo2;
import com.ibm.security.krb5.internal.RealmException;
import com.ibm.security.krb5.internal.Ticket;
import com.ibm.security.krb5.internal.crypto.EType;
import com.ibm.security.krb5.internal.crypto.Nonce;
import com.ibm.security.util.DerValue;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * The AS-REQ message requesting an initial ticket. The request is sent to
 * the KDC via the send() method.
 */
public class KrbAsReq extends KrbKdcReq {
    private static KDCOptions defaultOptions;
    private static int[] defaultEtypes;
    private static final Charset charset;

    private PrincipalName clientPrincipal;
    private ASReq asReq;
    private boolean preauthSet = false;

    // set once updatePA has supplied the preauthentication etype, salt and
    // string to key parameters
    private boolean paUpdated = false;
    private int etype = 0;
    private byte[] salt = null;
    private byte[] s2kParams = null;

    /**
     * Constructs a kerberos as req object for the principal with the given
     * client Name, using the default options. No addresses are sent. No
     * tickets are sent. The from, till and renewTill times are null.
     * 
     * @see Realm
     * @param clientName
     *            the client principal name.
     * @exception Asn1Exception
     *                if an error occurs while creating the ASN.1 encoding.
     * @exception RealmException
     *                if the realm cannot be obtained from the local Kerberos
     *                configuration
     * @exception KrbCryptoException
     *                if an error occurs in encrypting the data.
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     * @exception UnknownHostException
     *                if the hostname cannot be resolved.
     */
    public KrbAsReq(PrincipalName clientName) throws KrbException, IOException {
        this((EncryptionKey) null, defaultOptions, clientName, null, null,
                null, null, null, null, null, true, null);
    }

    /**
     * Constructs a kerberos as req object for the principal given a key,
     * using the default options. No addresses are sent. No tickets are sent.
     * The from, till and renewTill times are null.
     * 
     * @see Realm
     * @param clientName
     *            the client principal name.
     * @param key
     *            the encryption key
     * @param usePreauth
     *            whether or not to use preauthentication.
     * @param paData
     *            any preauthentication data to be included with the AS-REQ.
     * @exception Asn1Exception
     *                if an error occurs while creating the ASN.1 encoding.
     * @exception RealmException
     *                if the realm cannot be obtained from the local Kerberos
     *                configuration
     * @exception KrbCryptoException
     *                if an error occurs in encrypting the data.
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     * @exception UnknownHostException
     *                if the hostname cannot be resolved.
     */
    public KrbAsReq(PrincipalName clientName, EncryptionKey key,
            boolean usePreauth, PAData[] paData) throws KrbException,
            IOException {

        this(key, defaultOptions, clientName, null, null, null, null, null,
                null, null, usePreauth, paData);
    }
    
    /**
     * Constructs a kerberos as req object for the principal given a password,
     * using the default options. No addresses are sent. No tickets are sent.
     * The from, till and renewTill times are null.
     * 
     * @see Realm
     * @param clientName
     *            the client principal name.
     * @param password
     *            the password for this principal
     * @param usePreauth
     *            whether or not to use preauthentication.
     * @param paData
     *            any preauthentication data to be included with the AS-REQ.
     * @exception Asn1Exception
     *                if an error occurs while creating the ASN.1 encoding.
     * @exception RealmException
     *                if the realm cannot be obtained from the local Kerberos
     *                configuration
     * @exception KrbCryptoException
     *                if an error occurs in encrypting the data.
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     * @exception UnknownHostException
     *                if the hostname cannot be resolved.
     */
    public KrbAsReq(PrincipalName clientName, StringBuffer password,
    		boolean usePreauth, PAData[] paData) throws KrbException, IOException {
		
		this(password, defaultOptions, clientName, null, null, null, null, null, null, null, usePreauth, paData);
	}

    /**
     * Constructs a kerberos as req object for the principal given its keys.
     * Creates an AS-REQ message and as a side-effect, constructs an ASN.1
     * encoding. After this call, the request is ready to be sent to the KDC.
     * 
     * 
     * @param keys
     *            the encryption keys of the client
     * @param usePreauth
     *            whether or not to use preauthentication.
     * @param etype
     *            the encryption type to use for the PA-ENC-TIMESTAMP encryption
     * @param salt
     *            the salt to use when deriving key from password for
     *            PA-ENC-TIMESTAMP encryption
     * @param s2kParams
     *            the string to key parameters for PA-ENC-TIMESTAMP encryption
     * @param options
     *            the requested Kerberos V5 ticket flags see
     *            {@link KDCOptions KDCOptions}.
     * @param clientName
     *            the client principal name.
     * @param serverName
     *            the server principal name. If null, a service principal in
     *            the client realm is used (this is done inside AsReq).
     * @param from
     *            the requested starttime from tgt if the POSTDATED flag is
     *            set.
     * @param till
     *            the requested endtime (service ticket expiration time).
     * @param rtime
     *            if the renewable flag is set, this is the till time of a tgt
     *            ticket; otherwise it is null.
     * @param eTypes
     *            a list of requested encryption types that the client supports
     *            ordered by decreasing preference. If null, the encryption
     *            types chosen for the given keys are used.
     * @param addresses
     *            the HostAddresses from the host requesting the TGT. If null,
     *            no addresses are sent.
     * @param tickets
     *            the client's additional tickets, or null.
     * @exception Asn1Exception
     *                if an error occurs while creating the ASN.1 encoding.
     * @exception RealmException
     *                if the realm cannot be obtained from the local Kerberos
     *                configuration
     * @exception KrbCryptoException
     *                if an error occurs in encrypting the data.
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     * @exception UnknownHostException
     *                if the hostname cannot be resolved.
     */
    public KrbAsReq(EncryptionKey[] keys
            , boolean usePreauth, int etype, byte[] salt, byte[] s2kParams,
            KDCOptions options, PrincipalName clientName,
            PrincipalName serverName, KerberosTime from,
            KerberosTime till, KerberosTime rtime, int[] eTypes,
            HostAddresses addresses, Ticket[] tickets
    ) throws KrbException, IOException {

        if (usePreauth) {
            /* set the preauth info in the request */
            updatePA(etype, salt, s2kParams, clientName);
            Krb5Debug debug = new Krb5Debug(messages[7]
                    + Thread.currentThread().getName() + messages[5]);
            debug.out(4,
                messages[12] + clientName.getSalt()); 
        }

        initRequest(keys
                , options, clientName, serverName, from, till, rtime, eTypes,
                addresses, tickets
        );
    }

    public KrbAsReq(String password, boolean usePreauth, int etype,
            byte[] salt, byte[] s2kParams, KDCOptions options,
            PrincipalName clientName, PrincipalName serverName,
            KerberosTime from, KerberosTime till, KerberosTime rtime,
            int[] eTypes, HostAddresses addresses, Ticket[] tickets)
            throws KrbException, IOException {
        EncryptionKey[] keys = null;

        if (usePreauth) {
            /* set the preauth info in the request to make sure */
            // we generate the key with correct etype and salt.
            updatePA(etype, salt, s2kParams, clientName);
        }
        if (password != null) {
            keys = EncryptionKey.acquireSecretKeys(password, clientName
                    .getSalt(), usePreauth, this.etype, this.s2kParams);
        }

        initRequest(keys, options, clientName, serverName, from, till, rtime,
                eTypes, addresses, tickets);
    }

    /**
     * Constructs a kerberos as req object for the principal given a password.
     * Creates an AS-REQ message and as a side-effect, constructs an ASN.1
     * encoding. After this call, the request is ready to be sent to the KDC.
     * 
     * @param password
     *            the password for this principal
     * @param options
     *            the requested Kerberos V5 ticket flags see
     *            {@link KDCOptions KDCOptions}.
     * @param clientName
     *            the client principal name.
     * @param serverName
     *            the server principal name. If null, a service principal in
     *            the client realm is used (this is done inside AsReq).
     * @param from
     *            the requested starttime from tgt if the POSTDATED flag is
     *            set.
     * @param till
     *            the requested endtime (service ticket expiration time).
     * @param rtime
     *            if the renewable flag is set, this is the till time of a tgt
     *            ticket; otherwise it is null.
     * @param eTypes
     *            a list of requested encryption types that the client supports
     *            ordered by decreasing preference. If null, the default
     *            encryption types are used.
     * @param addresses
     *            the HostAddresses from the host requesting the TGT. If null,
     *            no addresses are sent.
     * @param tickets
     *            the client's additional tickets, or null.
     * @param usePreauth
     *            whether or not to use preauthentication.
     * @param paData
     *            any preauthentication data to be included with the AS-REQ.
     * @exception Asn1Exception
     *                if an error occurs while creating the ASN.1 encoding.
     * @exception RealmException
     *                if the realm cannot be obtained from the local Kerberos
     *                configuration
     * @exception KrbCryptoException
     *                if an error occurs in encrypting the data.
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     * @exception UnknownHostException
     *                if the hostname cannot be resolved.
     */
	public KrbAsReq(StringBuffer password, KDCOptions options,
			PrincipalName clientName, PrincipalName serverName,
			KerberosTime from, KerberosTime till, KerberosTime rtime,
			int[] eTypes, HostAddresses addresses, Ticket[] tickets,
			boolean usePreauth, PAData[] paData) throws KrbException, IOException {
		EncryptionKey key = null;
		
		if(password != null && !"".equals(password.toString().trim())) {
			key = new EncryptionKey(new String(password), clientName.getSalt());
		}

		Krb5Debug debug = new Krb5Debug(messages[7]
	                + Thread.currentThread().getName() + messages[5]);
		debug.out(4,
			messages[12]
				+ clientName.getSalt());
		try {
			initRequestWithBuffer(password, key, options, clientName, serverName, from, till, rtime,
					eTypes, addresses, tickets, usePreauth, paData);
		} finally {
			if (key != null) {
				key.destroy();
			}
		}
	}

    /**
     * Constructs a kerberos as req object for the principal given a key.
     * Creates an AS-REQ message and as a side-effect, constructs an ASN.1
     * encoding. After this call, the request is ready to be sent to the KDC.
     * 
     * @param key
     *            the encryption key
     * @param options
     *            the requested Kerberos V5 ticket flags see
     *            {@link KDCOptions KDCOptions}.
     * @param clientName
     *            the client principal name.
     * @param serverName
     *            the server principal name. If null, a service principal in
     *            the client realm is used (this is done inside AsReq).
     * @param from
     *            the requested starttime from tgt if the POSTDATED flag is
     *            set.
     * @param till
     *            the requested endtime (service ticket expiration time).
     * @param rtime
     *            if the renewable flag is set, this is the till time of a tgt
     *            ticket; otherwise it is null.
     * @param eTypes
     *            a list of requested encryption types that the client supports
     *            ordered by decreasing preference. If null, the default
     *            encryption types are used.
     * @param addresses
     *            the HostAddresses from the host requesting the TGT. If null,
     *            no addresses are sent.
     * @param tickets
     *            the client's additional tickets, or null.
     * @param usePreauth
     *            whether or not to use preauthentication.
     * @param paData
     *            any preauthentication data to be included with the AS-REQ.
     * @exception Asn1Exception
     *                if an error occurs while creating the ASN.1 encoding.
     * @exception RealmException
     *                if the realm cannot be obtained from the local Kerberos
     *                configuration
     * @exception KrbCryptoException
     *                if an error occurs in encrypting the data.
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     * @exception UnknownHostException
     *                if the hostname cannot be resolved.
     */
    public KrbAsReq(EncryptionKey key, KDCOptions options, 
                    PrincipalName clientName, PrincipalName serverName, 
                    KerberosTime from, KerberosTime till, KerberosTime rtime, 
                    int[] eTypes, HostAddresses addresses, Ticket[] tickets, 
                    boolean usePreauth, PAData[] paData)
                    throws KrbException, IOException {
        initRequestWithBuffer(null, key, options, clientName, 
                serverName, from, till, rtime, eTypes, addresses, tickets, 
                usePreauth, paData);
    }

    /**
     * Constructs a kerberos as req object for the principal without a key.
     * Creates an AS-REQ message and as a side-effect, constructs an ASN.1
     * encoding. After this call, the request is ready to be sent to the KDC.
     * 
     * @param options
     *            the requested Kerberos V5 ticket flags see
     *            {@link KDCOptions KDCOptions}.
     * @param clientName
     *            the client principal name.
     * @param serverName
     *            the server principal name. If null, a service principal in
     *            the client realm is used (this is done inside AsReq).
     * @param from
     *            the requested starttime from tgt if the POSTDATED flag is
     *            set.
     * @param till
     *            the requested endtime (service ticket expiration time).
     * @param rtime
     *            if the renewable flag is set, this is the till time of a tgt
     *            ticket; otherwise it is null.
     * @param eTypes
     *            a list of requested encryption types that the client supports
     *            ordered by decreasing preference. If null, the default
     *            encryption types are used.
     * @param addresses
     *            the HostAddresses from the host requesting the TGT. If null,
     *            no addresses are sent.
     * @param tickets
     *            the client's additional tickets, or null.
     * @param usePreauth
     *            whether or not to use preauthentication.
     * @param paData
     *            any preauthentication data to be included with the AS-REQ.
     * @exception Asn1Exception
     *                if an error occurs while creating the ASN.1 encoding.
     * @exception RealmException
     *                if the realm cannot be obtained from the local Kerberos
     *                configuration
     * @exception KrbCryptoException
     *                if an error occurs in encrypting the data.
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     * @exception UnknownHostException
     *                if the hostname cannot be resolved.
     */
    KrbAsReq(KDCOptions options, PrincipalName clientName, 
            PrincipalName serverName, KerberosTime from, KerberosTime till, 
            KerberosTime rtime, int[] eTypes, HostAddresses addresses, 
            Ticket[] tickets, boolean usePreauth, PAData[] paData)
            throws KrbException, IOException {
        initRequestWithBuffer(null, null, options, clientName, 
                serverName, from, till, rtime, eTypes, addresses, tickets, 
                usePreauth, paData);
    }    
    
    
    public void updatePA(int etype, byte[] salt,
            byte[] s2kparams, PrincipalName client) {
        paUpdated = true;
        this.etype = etype;
        this.salt = salt;
        this.s2kParams = s2kparams;

        if (salt != null && salt.length > 0) {
            // Set salt for cname.
            client.setSalt(new String(salt, charset));
        }
        preauthSet = true;
    }

    private void initRequest(EncryptionKey[] keys, KDCOptions options,
            PrincipalName clientName, PrincipalName serverName,
            KerberosTime from, KerberosTime till, KerberosTime rtime,
            int[] eTypes, HostAddresses addresses, Ticket[] tickets
    ) throws KrbException, IOException {
        EncryptedData encData;
        int[] useEtypes;
        PAData[] paData = null;
        PAEncTSEnc paEnc;
        EncryptionKey key = null;
        byte[] temp;
        Krb5Debug debug = new Krb5Debug(messages[7]
                + Thread.currentThread().getName() + messages[5]);

        // these options are rejected for an AS request
        if (options.get(2)
                || options.get(4)
                || options.get(28)
                || options.get(30) 
                || options.get(31)) {
            debug.out(4, messages[4]
                    + (options.get(2) ? messages[3] : "")
                    + (options.get(4) ? messages[2] : "")
                    + (options.get(28) ? messages[1] : "")
                    + (options.get(30) ? messages[0] : "")
                    + (options.get(31) ? messages[11] : ""));
            throw new KrbException(101);
        }

        if (!options.get(6)) {
            from = null;
        }

        if (!options.get(8)) {
            rtime = null;
        }

        clientPrincipal = clientName;

        if (paUpdated) {
            if (etype != 0) {
                debug.out(4,
                    messages[10] +
                    etype); 
                key = EncryptionKey.findKey(etype, keys);
                useEtypes = new int[1];
                useEtypes[0] = etype;
            } else {
                useEtypes = EType.getDefaults(
                        messages[9],
                        keys);
                key = EncryptionKey.findKey(useEtypes[0], keys);
            }
        } else {
            useEtypes = EType.getDefaults(messages[9],
                keys);
            key = EncryptionKey.findKey(useEtypes[0], keys);
        }

        // Always send preauthentication info if we have it
        // regardless of what the preauthenticate flag says.
        if (preauthSet) {
            debug.out(4, messages[8]);
            paEnc = new PAEncTSEnc();

            temp = paEnc.asn1Encode();
            // Key usage of 1
            if (key != null) { 
                encData = new EncryptedData(key, temp, 1);
                paData = new PAData[1];
                paData[0] = new PAData(2, encData.asn1Encode());
            }
        }

        debug.out(4, messages[6]);

        // get the defaults if eTypes is null
        if (eTypes == null) {
            eTypes = useEtypes;
        }
        asReq = buildAsReq(paData, options, clientName, clientName.getRealm(),
                serverName, from, till, rtime, eTypes, addresses, tickets);

        requestBytes = asReq.asn1Encode();
    }

    private void initRequestWithBuffer(StringBuffer password, EncryptionKey key,
            KDCOptions options,
            PrincipalName clientName, PrincipalName serverName,
            KerberosTime from, KerberosTime till, KerberosTime rtime,
            int[] eTypes, HostAddresses addresses, Ticket[] tickets,
            boolean usePreauth, PAData[] paData
    ) throws KrbException, IOException {
        EncryptedData encData;
        PAData[] paDataConstructed = null;
        Krb5Debug debug = new Krb5Debug(messages[7]
                + Thread.currentThread().getName() + messages[5]);
        
        // these options are rejected for an AS request
        if (options.get(2)
                || options.get(4)
                || options.get(28)
                || options.get(30) 
                || options.get(31)) {
            debug.out(4, messages[4]
                    + (options.get(2) ? messages[3] : "")
                    + (options.get(4) ? messages[2] : "")
                    + (options.get(28) ? messages[14] : "")
                    + (options.get(30) ? messages[0] : "")
                    + (options.get(31) ? messages[13] : ""));
            throw new KrbException(101);
        }

        if (!options.get(6)) {
            from = null; 
        }

        if (!options.get(8)) {
            rtime = null; 
        }

        clientPrincipal = clientName;

        if (usePreauth) {
            if (paData == null) {
                PAEncTSEnc paEnc = new PAEncTSEnc();
                byte[] temp = paEnc.asn1Encode();
                if (null != key) {
                	encData = null;
                	if (EncryptedData.isDesEncType(key.getEType()))
                		{ encData = new EncryptedData(key, temp, 1); } 
                	else if (EncryptedData.isAES128EncType(key.getEType()))
                		{ encData = new EncryptedData(key, temp, 1); } 
                	else if (EncryptedData.isAES256EncType(key.getEType()))
                		{ encData = new EncryptedData(key, temp, 1); } 
                	else
                	{ encData = new EncryptedData(key, temp, 1); } 
                    paDataConstructed = new PAData[1];
                    paDataConstructed[0] = new PAData(2, encData.asn1Encode());
                }
            } else {
                paDataConstructed = new PAData[paData.length];
                for (int i = 0; i < paData.length; i++) {
	                switch (paData[i].getType()) {
	                case 2: {
	                    PAEncTSEnc paEnc = new PAEncTSEnc();
	                    byte[] temp = paEnc.asn1Encode();
	                    if (null != key) {
	                    	encData = null;
	                    	if (EncryptedData.isDesEncType(key.getEType()))
	                    		{ encData = new EncryptedData(key, temp, 1); } 
	                    	else if (EncryptedData.isAES128EncType(key.getEType()))
	                    		{ encData = new EncryptedData(key, temp, 1); } 
	                    	else if (EncryptedData.isAES256EncType(key.getEType()))
	                    		{ encData = new EncryptedData(key, temp, 1); } 
	                    	else
	                    	{ encData = new EncryptedData(key, temp, 1); } 
	                        paDataConstructed[i] = new PAData(2, encData.asn1Encode());
	                    }
	                    break;
	                }
	                case 3: {
	                    // the entry value is the salt for the password
	                    if (password == null || key == null)
	                        break;
	                    String saltPass = new String(password);
	                    PAEncTSEnc saltEnc = new PAEncTSEnc();
	                    byte[] saltTemp = saltEnc.asn1Encode();
	                    charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
	                            .onUnmappableCharacter(CodingErrorAction.REPLACE);
	                    EncryptionKey saltKey = null;
	                    try {
	                        byte[] salt = paData[i].getValue();
	                        String saltStr = null;
	                        if (salt != null) {
	                           saltStr = new String(salt, charset);
	                        }
	                        saltKey = new EncryptionKey(saltPass, 
	                    		saltStr,
	                    		key.getEType());
	                    } catch (Exception e) {
	                        e.printStackTrace();
	                        throw new KrbException(24);
	                    }
	                    encData = null;
	                    if (EncryptedData.isDesEncType(saltKey.getEType())) { 
		    	            encData = new EncryptedData(saltKey, saltTemp, 1);
	                    } 
	                    else if (EncryptedData.isAES128EncType(saltKey.getEType())) {
	                       throw new KrbException(24);
	                    }
	                    else if (EncryptedData.isAES256EncType(saltKey.getEType())) { 
	                       throw new KrbException(24);
	                    } 
	                    else
		    	            encData = new EncryptedData(key, saltTemp, 1);
		    	    paDataConstructed[i] = new PAData(2, encData.asn1Encode());
	                    break;
	                }
	                case 11: {
	                    if (password == null)
	                        break;
	                    String infoPass = new String(password);
	                    PAEncTSEnc infoEnc = new PAEncTSEnc();
	                    byte[] infoTemp = infoEnc.asn1Encode();
	                    EncryptionKey infoKey = null;
	                    encData = null;
	                    try {
	                        DerValue derValue = new DerValue(paData[i].getValue()).getData().getDerValue();
	                        ETypeInfo eTypeInfo = new ETypeInfo(derValue);
	                        String saltStr = null;
	                        if (eTypeInfo.getSalt() != null) {
	                            saltStr = new String(eTypeInfo.getSalt());
	                        }
	                        infoKey = new EncryptionKey(infoPass, saltStr, eTypeInfo.getEType());
	                    } catch (Exception ex) {
	                        ex.printStackTrace();
	                        throw new KrbException(24);
	                    }
	                    if (EncryptedData.isDesEncType(key.getEType())) {
	                        encData = new EncryptedData(infoKey, infoTemp, 1);
	                    }
	                    else if (EncryptedData.isAES128EncType(infoKey.getEType())) {
	                        throw new KrbException(24);
	                    }
	                    else if (EncryptedData.isAES256EncType(infoKey.getEType())) {
	                        throw new KrbException(24);
	                    }
	                    else
	                        encData = new EncryptedData(infoKey, infoTemp, 1);
	                    paDataConstructed[i] = new PAData(2, encData.asn1Encode());
	                    break;
	                }
	                case 19:
	                    if (password == null)
	                        break;
	                    String info2Pass = new String(password);
	                    PAEncTSEnc info2Enc = new PAEncTSEnc();
	                    byte[] info2Temp = info2Enc.asn1Encode();
		    	            EncryptionKey info2Key = null;
	                    encData = null;
	                    try {
		                    DerValue derValue = new DerValue(paData[i].getValue());
		                    PAEtypeInfo2 paEtypeInfo2 = new PAEtypeInfo2(derValue);

		                    info2Key = new EncryptionKey(
		                    		info2Pass, 
		                    		paEtypeInfo2.getSalt(), 
		                    		paEtypeInfo2.getEtype(),
		                    		paEtypeInfo2.s2kparams());
		    	        } catch (Exception ex) {
		    	            ex.printStackTrace();
		    	            throw new KrbException(24);
		    	        }
	                    	    	           	    
	        	        if (EncryptedData.isAES128EncType(info2Key.getEType())) {
		    	            encData = new EncryptedData(info2Key, info2Temp, 1);
	        	        } 
	        	        else if (EncryptedData.isAES256EncType(info2Key.getEType())) { 
		    	            encData = new EncryptedData(info2Key, info2Temp, 1);
	        	        } 
	        	        else {
		    	            throw new KrbException(24);
	        	        }
		    	        
		    	        paDataConstructed[i] = new PAData(2, encData.asn1Encode());
		    	        break;
	                default:
	                    throw new KrbException(24);
	                }
                }
            }
        }

        if (Krb5Debug.on(4)) {
            debug.out(4, messages[6]);
        }
        
        asReq = buildAsReq(paDataConstructed, options, clientName,
                			clientName.getRealm(), serverName, from,
                			till, rtime, eTypes, addresses, tickets);
        requestBytes = asReq.asn1Encode();
    }

    /**
     * Tries each of the default encryption types in turn to derive a key from
     * the password and to parse the reply with it.
     * 
     * @param buffer
     *            password
     * @return the KrbAsRep from the KDC.
     * @exception KrbException
     *                the last error met if no encryption type succeeded.
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     */
	public KrbAsRep getReply(StringBuffer buffer) throws KrbException, IOException {
		if(buffer == null || "".equals(buffer.toString().trim()))
			I18NException.throwIllegalArgumentException(messages[19]);
		KrbAsRep asRep = null;
        EncryptionKey key = null;
		KrbException lastException = null;
        
		int[] etypes = getDefaultEtypes();
        
        for(int etype = 0; etype < etypes.length; etype++) {
	        try {
				key = new EncryptionKey(new String(buffer), clientPrincipal.getSalt(), etypes[etype]);
				
				asRep = getReply(key, new String(buffer));
				return asRep;
			} catch (KrbException ke) {
				lastException = ke;
			} finally {
				if(key != null) 
					key.destroy();
			}
        }
        
        if(asRep != null)
        	return asRep;
        if(lastException != null)
        	throw lastException;
        // Shouldn't get here - we either return the right ASRep or we get an exception.
        return null;
	}

    /**
     * Sends the request to the KDC of the client's realm and returns the
     * realm that the request was sent to.
     * 
     * @return the realm that the request was sent to.
     * @exception IOException
     *                if an I/O error occurs while sending the request.
     * @exception KrbException
     *                if an error occurs while decoding the reply.
     */
    public String send() throws IOException, KrbException {
        String realm = null;

        if (clientPrincipal != null) {
            realm = clientPrincipal.getRealmString();
        }

        return send(realm);
    }

    /**
     * After getting the response, parses it and decrypts using the given secret
     * key.
     * 
     * @param key
     *            the secret key
     * @param password
     *            the password of the client
     * @return the KrbAsRep parsed from the response.
     * @exception KrbException
     *                if an error occurs decoding the response.
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     */
    public KrbAsRep getReply(EncryptionKey key, String password)
            throws KrbException, IOException {

        return new KrbAsRep(replyBytes,key,this,password);
    }

    /**
     * Constructs an AS-REQ packet.
     * 
     * @param paData
     *            the preauthentication data, or null.
     * @param options
     *            the requested Kerberos V5 ticket flags see
     *            {@link KDCOptions KDCOptions}.
     * @param clientName
     *            the client principal name.
     * @param clientRealm
     *            the client realm.
     * @param serverName
     *            the server principal name. If null, a service principal in
     *            clientRealm is used.
     * @param from
     *            the requested starttime from tgt if the POSTDATED flag is
     *            set.
     * @param till
     *            the requested endtime (service ticket expiration time). If
     *            null, 19700101000000Z asks for the longest lifetime allowed.
     * @param rtime
     *            if the renewable flag is set, this is the till time of a tgt
     *            ticket; otherwise it is null.
     * @param eTypes
     *            a list of requested encryption types that the client supports
     *            ordered by decreasing preference. If null, the default
     *            encryption types are used.
     * @param addresses
     *            the HostAddresses from the host requesting the TGT. If null,
     *            no addresses are sent.
     * @param tickets
     *            the client's additional tickets, or null.
     * @exception Asn1Exception
     *                if an error occurs while creating the ASN.1 encoding.
     * @exception RealmException
     *                if the realm cannot be obtained from the local Kerberos
     *                configuration
     * @exception IOException
     *                if an I/O error occurs while reading encoded data.
     * @exception UnknownHostException
     *                if the hostname cannot be resolved.
     */
    ASReq buildAsReq(PAData[] paData, KDCOptions options,
            PrincipalName clientName, Realm clientRealm,
            PrincipalName serverName, KerberosTime from, KerberosTime till,
            KerberosTime rtime, int[] eTypes, HostAddresses addresses,
            Ticket[] tickets) throws Asn1Exception, KrbApErrException,
            RealmException, UnknownHostException, IOException {

        int[] useEtypes;
        PrincipalName sname;
        KerberosTime ctime;

        if (Krb5Debug.on(4)) {
            Krb5Debug debug = new Krb5Debug(messages[7]
                    + Thread.currentThread().getName() + messages[5]);
            debug.out(4,
                messages[15]);
        }

        if (serverName == null) {
            sname = new PrincipalName(messages[18] +
                clientRealm.toString(), 0);
        } else {
            sname = serverName;
        }

        if (till == null) {
            ctime = new KerberosTime(0);
        } else {
            ctime = till;
        }

        if (eTypes == null) {
            useEtypes = getDefaultEtypes();
        } else {
            useEtypes = eTypes;
        }

        if (Krb5Debug.on(4) && useEtypes != null) {
            StringBuffer etypesCaption = new StringBuffer(messages[16]);
            Krb5Debug debug = new Krb5Debug(messages[7]
                    + Thread.currentThread().getName() + messages[5]);
            for (int i = 0; i < useEtypes.length; i++) {
                String etypeStr = EncryptedData.encTypeToString(useEtypes[i]);

                etypesCaption.append("" + (i + 1) + messages[17] + etypeStr);
            }
            debug.out(4, etypesCaption.toString());
        }


        
        KDCReqBody kdcReqBody = new KDCReqBody(options, clientName,
                clientRealm, sname, from, ctime, rtime, Nonce.value()
                , useEtypes, addresses, null, tickets);
        return new ASReq(paData, kdcReqBody);
    }

    ASReq getAsReq() {
        return asReq;
    }

    private int[] getDefaultEtypes() {
        int[] etypes = null;
        try {
            etypes = Config.getInstance().defaultEtype(messages[9]);
        } catch (KrbException e) {
            if (Krb5Debug.on(6)) {
                Krb5Debug debug = new Krb5Debug(messages[7]
                        + Thread.currentThread().getName() + messages[5]);
                debug.out(4,
                    messages[20] + e.getMessage());
            }
        }
        if (etypes == null) {
            etypes = defaultEtypes;
        }
        return etypes;
    }

private static char[] toCharArrayXor(String str) {
	char[] charArray = str.toCharArray();
	
	switch (charArray.length) {
		case 0 : return charArray;
		case 1 : charArray[0] ^= 0x2a;
		default : return charArray;
	}
}

private static String xorDecode(char[] charArray) {
	char[] result = charArray;
	for (int i = 0; i < result.length; i++) {
		char data = result[i];
		int key;
		switch (i % 5) {
			case 0 : key = 0x67; break;
			case 1 : key = 0x20; break;
			case 2 : key = 0x7b; break;
			case 3 : key = 0x35; break;
			case 4 : key = 0x2a; break;
			default : key = 0;
		}
		result[i] = (char)(data ^ key);
	}
	return new String(result).intern();
}


private static char[] toCharArrayXorAlt(String str) {
	char[] charArray = str.toCharArray();
	
	switch (charArray.length) {
		case 0 : return charArray;
		case 1 : charArray[0] ^= 0x5d;
		default : return charArray;
	}
}

private static String xorDecodeAlt(char[] charArray) {
	char[] result = charArray;
	for (int i = 0; i < result.length; i++) {
		char data = result[i];
		int key;
		switch (i % 5) {
			case 0 : key = 0x60; break;
			case 1 : key = 0x1f; break;
			case 2 : key = 0x03; break;
			case 3 : key = 0x59; break;
			case 4 : key = 0x5d; break;
			default : key = 0;
		}
		result[i] = (char)(data ^ key);
	}
	return new String(result).intern();
}


    static {
        defaultOptions = new KDCOptions();

            charset = Charset.forName(
		xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("Rk>AO"))))
	    );
    }

    private static final String messages[] = {
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("'m=\"2P")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("'z6/ZSt,A>I\u0012+'2^")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("'o*#/^")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("'y7> Fm<)3")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("HO\u000c\u0005\u0018iLX\u0002\u0018s\u001f\u0019\u0000\u001bhH\u001d\u0008WnQX\r\u0019'~+A%BnB")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("Z\u001f")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("WM\u001d\r\u0002sW\u001d\u0002\u0003n\\\u0019\u0018\u001ehQX\u0008\u0016s^X\u000e\u0002nS\u000c")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("\\t\n\u000e6tm\u001d\u001dW")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("F[\u001c\u0005\u0019`\u001f(-ZBq;A#Nr=?#Fr(")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("cZ\u001e\r\u0002kK'\u0018\u001cs`\u001d\u0002\u0014sF\u0008\t\u0004")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("WM\u001d\r\u0002sW\u001d\u0002\u0003n\\\u0019\u0018\u001ehQX\t\u0003~O\u001dVW")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("'i9 >C~,)")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("T^\u0014\u0018M'")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("'i9 >C~,)")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("'z6/ZSt,A>I\u0012+'2^")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("EJ\u0011\u0000\u0013nQ\u001fL\u0003oZX-$*m==")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("'m\u001d\u001d\u0002bL\u000c\t\u0013'Z\u000c\u0015\u0007bLB")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("=\u001f")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("lM\u001a\u0018\u0010s\u0010")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("SW\u001dL\u0007fL\u000b\u001b\u0018u[X\u0001\u0002tKX\u0002\u0018s\u001f\u001a\tWbR\u0008\u0018\u000e")))),
        xorDecode(toCharArrayXor(xorDecodeAlt(toCharArrayXorAlt("D^\u0016\u0002\u0018s\u001f\n\t\u0016c\u001f\u000c\u0004\u0012'[\u001d\n\u0016rS\u000cL\u0012sF\u0008\t\u0004=\u001f")))) };

    static {
        defaultEtypes = new int[3];
        defaultEtypes[0] = 16;
        defaultEtypes[1] = 3;
        defaultEtypes[2] = 1;
    }
}
