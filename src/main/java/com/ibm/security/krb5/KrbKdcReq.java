package com.ibm.security.krb5;

import com.ibm.security.krb5.internal.Config;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

/**
 * A request to a KDC: sends the encoded request to a KDC of the realm that krb5.conf [realms]
 * names, over UDP, or over TCP where the request is longer than udp_preference_limit, and keeps
 * the reply.
 */
public abstract class KrbKdcReq {
    private static final int DEFAULT_PORT = 88;
    private static final int DEFAULT_UDP_PREFERENCE_LIMIT = 1465;
    private static final int TIMEOUT_MILLIS = 30000;
    private static final int MAX_REPLY_LENGTH = 1 << 20;

    protected byte[] requestBytes;
    protected byte[] replyBytes;

    /**
     * Sends the request to the realm's KDCs in turn until one replies.
     *
     * @return the realm
     */
    public String send(String realm) throws IOException, KrbException {
        Config config = Config.getInstance();
        String kdcs = realm == null ? null : config.getKDCList(realm);
        if (kdcs == null) {
            throw new KrbException(60, "no KDC for the realm " + realm + " in krb5.conf");
        }
        String limit = config.getDefault("udp_preference_limit", "libdefaults");
        boolean tcp = requestBytes.length > (limit == null ? DEFAULT_UDP_PREFERENCE_LIMIT : Integer.parseInt(limit));
        IOException failure = null;
        for (String kdc : kdcs.split("\\s+")) {
            int colon = kdc.lastIndexOf(':');
            String host = colon < 0 ? kdc : kdc.substring(0, colon);
            int port = colon < 0 ? DEFAULT_PORT : Integer.parseInt(kdc.substring(colon + 1));
            try {
                replyBytes = tcp ? sendTcp(host, port) : sendUdp(host, port);
                return realm;
            } catch (IOException e) {
                failure = e;
            }
        }
        throw failure;
    }

    private byte[] sendUdp(String host, int port) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            socket.send(new DatagramPacket(requestBytes, requestBytes.length, InetAddress.getByName(host), port));
            byte[] buffer = new byte[65536];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            return Arrays.copyOf(buffer, reply.getLength());
        }
    }

    /** Over TCP each message is preceded by its length, four bytes big-endian (RFC 4120, 7.2.2). */
    private byte[] sendTcp(String host, int port) throws IOException {
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(TIMEOUT_MILLIS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(requestBytes.length);
            out.write(requestBytes);
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            int length = in.readInt();
            if (length < 0 || length > MAX_REPLY_LENGTH) {
                throw new IOException("Invalid reply length " + length);
            }
            byte[] reply = new byte[length];
            in.readFully(reply);
            return reply;
        }
    }
}
