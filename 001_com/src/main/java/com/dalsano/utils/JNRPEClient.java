/*
 * Sends one query to an NRPE daemon over TCP, optionally wrapped in TLS, and turns the daemon's
 * reply into a ReturnValue. sendCommand joins the command and its arguments with '!' and connects
 * with the configured timeout. When the client was built with ssl, it upgrades the socket through
 * startTls. It then writes the fixed-size packet from buildPacket and reads exactly one fixed-size
 * reply, which parseResponse checks and decodes. Each call opens and closes its own socket, so one
 * instance can send several commands; setTimeout only affects calls made after it.
 */
package com.dalsano.utils;

import com.dalsano.utils.jrpe.net.BadCRCException;
import com.dalsano.utils.jrpe.net.PacketType;
import com.dalsano.utils.jrpe.net.PacketVersion;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client of an NRPE daemon (protocol version 2): sends "command!arg1!arg2..." and returns the
 * plugin's status and output.
 */
public class JNRPEClient {

    /** Size of the text buffer of a version 2 packet. */
    private static final int BUFFER_LENGTH = 1024;
    /** version, type, crc32, result code, buffer and 2 bytes of padding */
    private static final int PACKET_LENGTH = 2 + 2 + 4 + 2 + BUFFER_LENGTH + 2;

    /**
     * Host and port serve both for the TCP connection and, with TLS, as the peer name and port
     * handed to the SSL socket.
     */
    private final String m_host;
    private final int m_port;
    private final boolean m_ssl;
    /**
     * Seconds, 10 by default; multiplied by 1000 for both the connect timeout and the read
     * timeout, so 0 waits without limit.
     */
    private int m_timeout = 10;

    public JNRPEClient(String host, int port, boolean ssl) {
        m_host = host;
        m_port = port;
        m_ssl = ssl;
    }

    /**
     * @param seconds connect and read timeout
     */
    public void setTimeout(int seconds) {
        m_timeout = seconds;
    }

    /**
     * With null arguments only the command is sent; command check_load with arguments 5 and 10
     * becomes the text check_load!5!10.
     */
    public ReturnValue sendCommand(String command, String[] arguments) throws JNRPEClientException {
        StringBuilder sb = new StringBuilder(command);
        if (arguments != null) {
            for (String arg : arguments) {
                sb.append('!').append(arg);
            }
        }
        Socket socket = null;
        try {
            socket = new Socket();
            // The connect timeout covers only opening the TCP connection; setSoTimeout then bounds
            // each blocking read, including those of the TLS handshake and the reply.
            socket.connect(new InetSocketAddress(m_host, m_port), m_timeout * 1000);
            socket.setSoTimeout(m_timeout * 1000);
            if (m_ssl) {
                // The TLS socket wraps the plain one with autoClose set, so closing the reassigned
                // socket in the finally block also closes the underlying connection.
                socket = startTls(socket);
            }
            OutputStream out = socket.getOutputStream();
            out.write(buildPacket(PacketType.QUERY, 0, sb.toString()));
            out.flush();

            // The reply has the same fixed length as the query, 1036 bytes; readFully blocks until
            // all of them arrive and throws an EOFException if the daemon closes first.
            byte[] response = new byte[PACKET_LENGTH];
            new DataInputStream(socket.getInputStream()).readFully(response);
            return parseResponse(response);
        } catch (BadCRCException e) {
            throw new JNRPEClientException(e.getMessage(), e);
        } catch (IOException e) {
            throw new JNRPEClientException("NRPE request to " + m_host + ":" + m_port + " failed: " + e.getMessage(), e);
        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * NRPE daemons without a certificate offer only anonymous Diffie-Hellman suites, so those are
     * enabled in addition to the defaults, and the server's certificate is not checked (as
     * check_nrpe does). The JVM's jdk.tls.disabledAlgorithms must not exclude "anon" for such
     * daemons.
     */
    private Socket startTls(Socket plain) throws IOException {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } }, new SecureRandom());
            SSLSocket ssl = (SSLSocket) ctx.getSocketFactory().createSocket(plain, m_host, m_port, true);
            // Starting from the enabled suites keeps the defaults; supported anonymous DH suites
            // not yet enabled are appended once each.
            List<String> suites = new ArrayList<String>(Arrays.asList(ssl.getEnabledCipherSuites()));
            for (String suite : ssl.getSupportedCipherSuites()) {
                if (suite.contains("_DH_anon_") && !suites.contains(suite)) {
                    suites.add(suite);
                }
            }
            ssl.setEnabledCipherSuites(suites.toArray(new String[0]));
            ssl.startHandshake();
            return ssl;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Fields are written big-endian: version at offset 0, type at 2, CRC at 4, result code at 8,
     * text from 10, padding last.
     */
    private static byte[] buildPacket(PacketType type, int resultCode, String text) {
        byte[] packet = new byte[PACKET_LENGTH];
        // the daemon hashes the whole packet, so unused bytes may hold anything
        new SecureRandom().nextBytes(packet);
        ByteBuffer bb = ByteBuffer.wrap(packet);
        bb.putShort((short) PacketVersion.VERSION_2.intValue());
        bb.putShort((short) type.intValue());
        // The CRC field stays zero while the checksum is computed over the whole packet, then the
        // result is written over it at offset 4.
        bb.putInt(0);
        bb.putShort((short) resultCode);
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // The text is cut to 1023 bytes so the terminating zero always fits the 1024-byte buffer;
        // a 1500-byte command keeps only its first 1023 bytes, counted in bytes and not
        // characters.
        int len = Math.min(data.length, BUFFER_LENGTH - 1);
        bb.put(data, 0, len);
        bb.put((byte) 0);
        CRC32 crc = new CRC32();
        crc.update(packet);
        ByteBuffer.wrap(packet, 4, 4).putInt((int) crc.getValue());
        return packet;
    }

    private static ReturnValue parseResponse(byte[] packet) throws BadCRCException, JNRPEClientException {
        ByteBuffer bb = ByteBuffer.wrap(packet);
        int version = bb.getShort();
        int type = bb.getShort();
        // Masking makes the CRC an unsigned value comparable with CRC32.getValue; a CRC with its
        // top bit set would otherwise be negative and never match.
        long crcValue = bb.getInt() & 0xFFFFFFFFL;
        int resultCode = bb.getShort();

        // The check runs on a copy with the CRC field zeroed, the same state in which the sender
        // computed it.
        byte[] copy = packet.clone();
        ByteBuffer.wrap(copy, 4, 4).putInt(0);
        CRC32 crc = new CRC32();
        crc.update(copy);
        if (crc.getValue() != crcValue) {
            throw new BadCRCException("Bad CRC in NRPE response");
        }
        // The CRC is checked first, so a corrupted packet reports a CRC error rather than an
        // unexpected version or type.
        if (PacketVersion.fromIntValue(version) != PacketVersion.VERSION_2
                || PacketType.fromIntValue(type) != PacketType.RESPONSE) {
            throw new JNRPEClientException("Unexpected NRPE packet: version " + version + ", type " + type);
        }
        // The text starts at offset 10 and ends at the first zero byte, or after 1024 bytes when
        // there is none.
        int end = 10;
        while (end < 10 + BUFFER_LENGTH && packet[end] != 0) {
            end++;
        }
        String message = new String(packet, 10, end - 10, StandardCharsets.UTF_8);
        return new ReturnValue(ReturnValue.Status.fromIntValue(resultCode), message);
    }
}
