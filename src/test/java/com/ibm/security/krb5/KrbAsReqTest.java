/*
 * Runs AS exchanges against an Apache Kerby KDC on a free local port, holding the principal alice
 * with password "secret" and both AES types. startKdc writes a krb5.conf naming that KDC and
 * points the system property at it. The tests build KrbAsReq objects, send them, and read the
 * reply with a password or key. Error tests expect KrbException return codes. KrbAsReqTcpTest
 * reuses startKdc and stopKdc with its own settings.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.internal.PAData;
import com.ibm.security.util.DerOutputStream;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.kerby.kerberos.kerb.server.KdcConfigKey;
import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** AS exchanges with a real KDC, Apache Kerby's, on a local port. */
public class KrbAsReqTest {
    /**
     * Set by startKdc and stopped by stopKdc, including when KrbAsReqTcpTest calls them.
     */
    private static SimpleKdcServer kdc;

    @BeforeClass
    public static void startKdc() throws Exception {
        startKdc(true, "");
    }

    /** Starts the KDC, with a krb5.conf that points at it and has the extra [libdefaults] lines. */
    static void startKdc(boolean udp, String libdefaults) throws Exception {
        File dir = Files.createTempDirectory("kdc").toFile();
        int port;
        // A free port is found by binding port 0 and closing the socket. The KDC then binds that
        // port for TCP, and for UDP too when udp is set.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        kdc = new SimpleKdcServer();
        kdc.setWorkDir(dir);
        kdc.setKdcHost("localhost");
        kdc.setKdcRealm("EXAMPLE.COM");
        kdc.setKdcTcpPort(port);
        kdc.setAllowUdp(udp);
        if (udp) {
            kdc.setKdcUdpPort(port);
        }
        // The KDC offers only the two AES types, the same ones listed in default_tkt_enctypes
        // below.
        kdc.getKdcConfig().setString(KdcConfigKey.ENCRYPTION_TYPES, "aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96");
        kdc.init();
        kdc.createPrincipal("alice@EXAMPLE.COM", "secret");
        kdc.start();
        File conf = new File(dir, "test-krb5.conf");
        // The extra lines land between the enctype line and [realms], so they fall in
        // [libdefaults]. Each must end in a newline.
        Files.write(conf.toPath(), ("[libdefaults]\n default_realm = EXAMPLE.COM\n"
            + " default_tkt_enctypes = aes256-cts-hmac-sha1-96 aes128-cts-hmac-sha1-96\n" + libdefaults
            + "[realms]\n EXAMPLE.COM = {\n  kdc = localhost:" + port + "\n }\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("java.security.krb5.conf", conf.getPath());
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        kdc.stop();
    }

    /**
     * Either send or getReply may throw. Reaching fail means the request succeeded.
     */
    private static void assertKrbError(int code, KrbAsReq request) throws Exception {
        try {
            request.send();
            request.getReply(new StringBuffer("secret"));
            fail();
        } catch (KrbException e) {
            assertEquals(code, e.returnCode());
        }
    }

    /** ETYPE-INFO or ETYPE-INFO2 of one entry; ETYPE-INFO2's s2kparams where given. */
    private static byte[] etypeInfo(int etype, DerOutputStream salt, byte[] s2kparams) {
        // Builds a SEQUENCE OF with one entry: [0] the etype, [1] the salt already encoded by the
        // caller, and [2] s2kparams only when given.
        DerOutputStream entry = new DerOutputStream()
            .putField(0, new DerOutputStream().putInteger(etype)).putField(1, salt);
        if (s2kparams != null) {
            entry.putField(2, new DerOutputStream().putOctetString(s2kparams));
        }
        return new DerOutputStream().write(DerOutputStream.tag_Sequence,
            new DerOutputStream().write(DerOutputStream.tag_Sequence, entry)).toByteArray();
    }

    @Test
    public void passwordWithPreauthenticationGetsATicketForEachAesType() throws Exception {
        // Runs aes256 (18), then aes128 (17). The key is made from the password and alice's salt
        // for that etype, and the session key's length, 32 or 16 bytes, confirms the type.
        for (int etype : new int[] {18, 17}) {
            PrincipalName alice = new PrincipalName("alice@EXAMPLE.COM", 1);
            KrbAsReq request = new KrbAsReq("secret", true, etype, null, null, new KDCOptions(), alice,
                null, null, null, null, null, null, null);
            // send returns the realm the request went to.
            assertEquals("EXAMPLE.COM", request.send());
            KrbAsRep reply = request.getReply(new EncryptionKey("secret", alice.getSalt(), etype), null);
            assertEquals(etype, reply.getSessionKey().getEType());
            assertEquals(etype == 18 ? 32 : 16, reply.getSessionKey().getBytes().length);
            assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", reply.getTicket().getServer().toString());
        }
    }

    @Test
    public void replyToThePasswordIsDecryptedWithTheEtypeThatFits() throws Exception {
        PrincipalName alice = new PrincipalName("alice");
        // Only an aes128 key is offered, so the first default etype, aes256, can't decrypt the reply.
        KrbAsReq request = new KrbAsReq("secret", true, 17, null, null, new KDCOptions(), alice,
            null, null, null, null, null, null, null);
        request.send();
        assertEquals(17, request.getReply(new StringBuffer("secret")).getSessionKey().getEType());

        // Type 19 PA-DATA carries an aes128 entry with alice's salt as a GeneralString, which the
        // StringBuffer constructor uses to make its key.
        request = new KrbAsReq(alice, new StringBuffer("secret"), true,
            new PAData[] {new PAData(19, etypeInfo(17,
                new DerOutputStream().putGeneralString(alice.getSalt()), new byte[] {0, 0, 0x10, 0}))});
        request.send();
        assertArrayEquals(new String[] {"krbtgt", "EXAMPLE.COM"},
            request.getReply(new StringBuffer("secret")).getTicket().getServer().getNameStrings());
    }

    @Test
    public void kdcErrorsComeBackWithTheirCodes() throws Exception {
        // Kerby tells a wrong password by KRB_AP_ERR_BAD_INTEGRITY, with the text PREAUTH_FAILED
        assertKrbError(31, new KrbAsReq(new PrincipalName("alice"), new StringBuffer("wrong"), true, null));
        // The unknown principal bob gives return code 6.
        assertKrbError(6, new KrbAsReq(new PrincipalName("bob"), new StringBuffer("secret"), true, null));
    }

    @Test
    public void refusesForbiddenOptionsAndPreauthenticationItCannotMakeBeforeSending() throws Exception {
        EncryptionKey key = new EncryptionKey("secret", "EXAMPLE.COMalice", 18);
        // Each of these option bits, set alone, is refused by the constructor with code 101 before
        // anything is sent.
        for (int bit : new int[] {2, 4, 28, 30, 31}) {
            KDCOptions options = new KDCOptions();
            options.set(bit, true);
            try {
                new KrbAsReq(key, options, new PrincipalName("alice"), null, null, null, null, null, null, null, true, null);
                fail("option " + bit);
            } catch (KrbException e) {
                assertEquals(101, e.returnCode());
            }
        }
        // PA-PW-SALT and ETYPE-INFO make no AES timestamp; an unknown type is refused too
        byte[][] values = {"EXAMPLE.COMalice".getBytes(StandardCharsets.UTF_8),
            etypeInfo(17, new DerOutputStream().putOctetString(new byte[0]), null), new byte[0]};
        // Paired by index with values: 3 gets a salt string, 11 an ETYPE-INFO entry, and 99 an
        // empty value. Each is refused in the constructor with code 24.
        int[] types = {3, 11, 99};
        for (int i = 0; i < types.length; i++) {
            int type = types[i];
            try {
                new KrbAsReq(new PrincipalName("alice"), new StringBuffer("secret"), true,
                    new PAData[] {new PAData(type, values[i])});
                fail("PA-DATA " + type);
            } catch (KrbException e) {
                assertEquals(24, e.returnCode());
            }
        }
    }
}
