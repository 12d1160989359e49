/*
 * Tests how the Kerberos mechanism factory turns user names, host-based service names, exported
 * names and malformed input into name elements. Realms come from a temporary krb5.conf. Class
 * setup first checks that a missing configuration file is refused, then writes the file and points
 * the system property at it, so every test sees the same realms, domain mappings and enctype
 * lists. Other tests cover PrincipalName parsing and salts, and the enctype lists Config reads.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Config;

import java.io.File;
import java.nio.file.Files;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.BeforeClass;
import org.junit.Test;

public class Krb5NameElementTest {
    /**
     * Cleared in setup and after use, because when set it overrides the realm from krb5.conf.
     */
    private static final String REALM_PROPERTY = "java.security.krb5.realm";

    private final Krb5MechFactory factory = new Krb5MechFactory();

    @BeforeClass
    public static void writeKrb5Conf() throws Exception {
        File file = File.createTempFile("krb5", ".conf");
        file.deleteOnExit();
        // Config is read once: first a missing file is refused, then the test's file is read.
        System.setProperty("java.security.krb5.conf", file.getPath() + ".missing");
        try {
            Config.getInstance();
            fail("a missing krb5.conf was read");
        } catch (KrbException e) {
            // fail throws an AssertionError, which is not a KrbException, so a missing file that
            // was read anyway escapes this catch and stops the setup.
            assertEquals(60, e.returnCode());
        }
        Files.write(file.toPath(), String.join("\n",
                "# test configuration",
                "[libdefaults]",
                "  default_realm = EXAMPLE.COM",
                "  default_tkt_enctypes = des-cbc-crc aes128-cts-hmac-sha1-96, aes256-cts",
                "  default_tgs_enctypes = des-cbc-crc",
                "[realms]",
                "  EXAMPLE.COM = {",
                "    kdc = kdc.example.test:88",
                "  }",
                "[domain_realm]",
                "  www.mapped.test = HOST.REALM",
                "  .mapped.test = DOMAIN.REALM",
                "  .other.test = OTHER.REALM").getBytes("UTF-8"));
        System.setProperty("java.security.krb5.conf", file.getPath());
        System.clearProperty(REALM_PROPERTY);
    }

    private String service(String name) throws GSSException {
        // Returns the string form of a host-based service name; for example "HTTP@host" comes back
        // as "HTTP/host@REALM".
        return factory.getNameElement(name, GSSName.NT_HOSTBASED_SERVICE).toString();
    }

    @Test
    public void userNameGetsTheDefaultRealm() throws Exception {
        GSSNameSpi alice = factory.getNameElement("alice", GSSName.NT_USER_NAME);
        assertEquals("alice@EXAMPLE.COM", alice.toString());
        assertEquals(GSSName.NT_USER_NAME, alice.getStringNameType());
        // A null name type is read like a user name, and an explicit realm is kept.
        assertEquals("bob@OTHER.ORG", factory.getNameElement("bob@OTHER.ORG", null).toString());
    }

    @Test
    public void hostBasedServiceGetsItsRealm() throws Exception {
        GSSNameSpi http = factory.getNameElement("HTTP@WWW.mapped.test", GSSName.NT_HOSTBASED_SERVICE);
        // The host is lowercased, and its exact domain_realm entry wins over the .mapped.test
        // entry.
        assertEquals("HTTP/www.mapped.test@HOST.REALM", http.toString());
        assertEquals(GSSName.NT_HOSTBASED_SERVICE, http.getStringNameType());
        assertEquals("HOST.REALM", ((Krb5NameElement) http).getRealm());
        assertEquals("HTTP/web.mapped.test@DOMAIN.REALM", service("HTTP@web.mapped.test"));
        assertEquals("HTTP/www.example.test@EXAMPLE.TEST", service("HTTP@www.example.test"));
        assertEquals("HTTP/unqualifiedhost@EXAMPLE.COM", service("HTTP@unqualifiedhost"));
        // The realm property overrides both the mapping and the file's default realm until it is
        // cleared.
        System.setProperty(REALM_PROPERTY, "PROPERTY.REALM");
        try {
            assertEquals("HTTP/www.mapped.test@PROPERTY.REALM", service("HTTP@www.mapped.test"));
            assertEquals("PROPERTY.REALM", Krb5NameElement.getDefaultRealm());
        } finally {
            System.clearProperty(REALM_PROPERTY);
        }
        assertEquals("EXAMPLE.COM", Krb5NameElement.getDefaultRealm());
    }

    @Test
    public void exportedNameReadsBackEqual() throws Exception {
        GSSNameSpi http = factory.getNameElement("HTTP@www.other.test", GSSName.NT_HOSTBASED_SERVICE);
        // The export token is read back as NT_EXPORT_NAME; the copy equals the original and keeps
        // its mapped realm.
        GSSNameSpi read = factory.getNameElement(http.export(), GSSName.NT_EXPORT_NAME);
        assertTrue(read.equals(http));
        assertEquals("HTTP/www.other.test@OTHER.REALM", read.toString());
        GSSNameSpi alice = factory.getNameElement("alice", GSSName.NT_USER_NAME);
        assertFalse(alice.equals(http));
        // A name given as bytes with a null type equals the same user name given as a string.
        assertTrue(alice.equals(factory.getNameElement("alice@EXAMPLE.COM".getBytes("UTF-8"), null)));
        // Two malformed export tokens must give BAD_NAME. Any other exception escapes
        // assertRefused and fails the test.
        assertRefused(GSSException.BAD_NAME, new byte[] {0, 0, 0, 9, 'a'}, GSSName.NT_EXPORT_NAME);
        assertRefused(GSSException.BAD_NAME, new byte[] {0, 0}, GSSName.NT_EXPORT_NAME);
    }

    @Test
    public void malformedNamesAreRefused() throws Exception {
        // These are refused: an empty service, an empty host, a backslash before the @, a second
        // @, and null.
        for (String name : new String[] {"@host", "HTTP@", "HTTP\\@host", "HTTP@host@x", null}) {
            assertRefused(GSSException.BAD_NAME, name, GSSName.NT_HOSTBASED_SERVICE);
        }
        assertRefused(GSSException.BAD_NAME, null, GSSName.NT_USER_NAME);
        // An unknown name type OID gives BAD_NAMETYPE rather than BAD_NAME.
        assertRefused(GSSException.BAD_NAMETYPE, "alice", new Oid("1.2.3.4"));
    }

    /**
     * name is an Object so one helper covers both overloads; null goes to the String overload.
     */
    private void assertRefused(int major, Object name, Oid type) {
        try {
            if (name instanceof byte[]) {
                factory.getNameElement((byte[]) name, type);
            } else {
                factory.getNameElement((String) name, type);
            }
            fail("accepted " + name);
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
        }
    }

    @Test
    public void principalNameSplitsComponentsAndRealm() throws Exception {
        // The salt is the realm followed by each component, with no separators. setSalt replaces
        // it.
        PrincipalName name = new PrincipalName("HTTP/www.mapped.test@HOST.REALM", 3);
        assertArrayEquals(new String[] {"HTTP", "www.mapped.test"}, name.getNameStrings());
        assertEquals("HOST.REALM", name.getRealm().toString());
        assertEquals("HOST.REALMHTTPwww.mapped.test", name.getSalt());
        name.setSalt("other salt");
        assertEquals("other salt", name.getSalt());
        // A name without a realm gets the default realm from krb5.conf.
        assertEquals("krbtgt/EXAMPLE.COM@EXAMPLE.COM", new PrincipalName("krbtgt/EXAMPLE.COM").toString());
        assertFalse(name.equals(new PrincipalName("HTTP/www.mapped.test@OTHER.REALM")));
    }

    @Test
    public void configListsTheImplementedEtypes() throws Exception {
        Config config = Config.getInstance();
        // Only 17 and 18 come back from a list that also names des-cbc-crc, so the DES type is
        // dropped and both space and comma separate names. A list with nothing left, an absent
        // key, and a key asked for in the wrong section each give null.
        assertArrayEquals(new int[] {17, 18}, config.defaultEtype("default_tkt_enctypes"));
        assertNull(config.defaultEtype("default_tgs_enctypes"));
        assertNull(config.defaultEtype("permitted_enctypes"));
        assertNull(config.getDefault("kdc", "libdefaults"));
    }
}
