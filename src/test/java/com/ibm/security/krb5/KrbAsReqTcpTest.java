/*
 * Runs one AS exchange against KrbAsReqTest's KDC with UDP turned off. A udp_preference_limit of 1
 * makes every request too long for UDP, so the ticket can only come over TCP.
 */
package com.ibm.security.krb5;

import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A request longer than udp_preference_limit goes over TCP, to a KDC that takes no UDP. */
public class KrbAsReqTcpTest {
    @BeforeClass
    public static void startKdc() throws Exception {
        KrbAsReqTest.startKdc(false, " udp_preference_limit = 1\n");
    }

    @AfterClass
    public static void stopKdc() throws Exception {
        KrbAsReqTest.stopKdc();
    }

    @Test
    public void ticketOverTcp() throws Exception {
        KrbAsReq request = new KrbAsReq(new PrincipalName("alice"), new StringBuffer("secret"), true, null);
        request.send();
        // The session key is aes256, the first of the default enctypes.
        assertEquals(18, request.getReply(new StringBuffer("secret")).getSessionKey().getEType());
    }
}
