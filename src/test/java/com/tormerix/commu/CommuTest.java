/*
 * Runs the shared Commu instance against a local CommuPeer and against raw server sockets. run
 * sets the parameters on the singleton, calls dataCommu with a Steps listener and waits for the
 * run to end, then returns what the listener saw; each test compares that exact list. Because
 * every test uses the same Commu instance, each one sets its parameters before sending. The peer
 * records what it received and is stopped after each test.
 */
package com.tormerix.commu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.tormerix.commu.define.CommuListener;
import com.tormerix.commu.define.CommuParams;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import server.CommuPeer;

@RunWith(RobolectricTestRunner.class)
public class CommuTest {
    private CommuPeer peer;

    /** What the listener got: "status N [data]" and "error CODE". */
    static class Steps implements CommuListener {
        final List<String> seen = new ArrayList<>();
        /**
         * Opened by status 4 or by any error; a later countDown on the opened latch has no effect.
         */
        final CountDownLatch done = new CountDownLatch(1);

        public void OnStatus(int status, byte[] data) {
            // Null data adds nothing, so a bare status reads "status 0" with no trailing space.
            seen.add("status " + status + (data == null ? "" : " " + new String(data, StandardCharsets.UTF_8)));
            if (status == 4) {
                done.countDown();
            }
        }

        public void OnError(int code, String text) {
            seen.add("error " + code);
            done.countDown();
        }
    }

    private List<String> run(CommuParams params, String data) throws Exception {
        Steps steps = new Steps();
        Commu.getInstence().setCommuParams(params);
        Commu.getInstence().dataCommu(RuntimeEnvironment.getApplication(), data.getBytes(StandardCharsets.UTF_8), steps);
        // Fails the test if neither status 4 nor an error arrives within 20 seconds.
        assertTrue(steps.done.await(20, TimeUnit.SECONDS));
        return steps.seen;
    }

    /**
     * Type 0 is the socket mode these tests use; the HTTP test sets type 1 and a URL.
     */
    private static CommuParams socket(int port, boolean ssl, String cer) {
        CommuParams p = new CommuParams();
        p.setType(0);
        p.setIp("127.0.0.1");
        p.setPort(port);
        p.setTimeout(5000);
        p.setIfSSL(ssl);
        p.setCer(cer);
        return p;
    }

    @After
    public void stop() throws Exception {
        if (peer != null) {
            peer.stop();
        }
    }

    @Test
    public void socketSendsAndReceivesWithEveryStep() throws Exception {
        // No TLS context, so the peer answers in plain text only.
        peer = new CommuPeer(null);
        assertEquals(List.of("status 0", "status 1", "status 2", "status 3", "status 4 ACK 0200 sale"),
                run(socket(peer.socketPort(), false, null), "0200 sale"));
        assertEquals(List.of("socket 0200 sale"), peer.received);
    }

    @Test
    public void sslSocketTrustsTheGivenCertificate() throws Exception {
        KeyStore key = peerKey();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(key, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random use the defaults; the server only needs to present its
        // own key.
        tls.init(kmf.getKeyManagers(), null, null);
        peer = new CommuPeer(tls);
        // Wraps the DER certificate in PEM lines; the MIME encoder splits the Base64 into
        // 76-character lines.
        String cer = "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(
                key.getCertificate("peer").getEncoded()) + "\n-----END CERTIFICATE-----\n";

        assertEquals(List.of("status 0", "status 1", "status 2", "status 3", "status 4 ACK 0200 ssl"),
                run(socket(peer.sslPort(), true, cer), "0200 ssl"));
        // Without the certificate only the system's CAs are trusted: the handshake fails.
        assertEquals(List.of("status 0", "status 1", "error 3"), run(socket(peer.sslPort(), true, null), "0200 ssl"));
        // Only the first, trusted run reached the peer; the failed handshake recorded nothing.
        assertEquals(List.of("ssl 0200 ssl"), peer.received);
    }

    @Test
    public void httpPostsTheFormFields() throws Exception {
        peer = new CommuPeer(null);
        CommuParams p = new CommuParams();
        p.setType(1);
        p.setTimeout(5000);
        p.setURL(peer.url("/pay"));
        // Form fields make the body; the peer records the path and body but not the header set on
        // the next line.
        p.setHttpParams(Map.of("amount", "1.00"));
        p.setHttpCommuParams(Map.of("X-Terminal", "T1"));
        assertEquals(List.of("status 0", "status 1", "status 2", "status 3", "status 4 ACK amount=1.00"), run(p, ""));
        assertEquals(List.of("http /pay amount=1.00"), peer.received);
    }

    @Test
    public void aPeerThatIsNotThereIsAConnectError() throws Exception {
        int port;
        // The port is closed again at once, so a connection to it is refused unless something else
        // binds it in between.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        assertEquals(List.of("status 0", "status 1", "error 3"), run(socket(port, false, null), "0200"));
    }

    @Test
    public void aFailedSetUpReportsItsErrorAndSendsNothing() throws Exception {
        CommuParams noUrl = new CommuParams();
        noUrl.setType(1);
        // The HTTP run without a URL goes first, and its result is checked at the end.
        List<String> http = run(noUrl, "");
        try (ServerSocket host = new ServerSocket(0)) {
            // "no certificate" is not a PEM certificate; the test expects error 1 right after
            // status 0.
            assertEquals(List.of("status 0", "error 1"), run(socket(host.getLocalPort(), true, "no certificate"), "0200"));
            host.setSoTimeout(1000);
            // The accept timeout proves that the failed SSL set-up never opened a connection.
            assertThrows(SocketTimeoutException.class, host::accept);
        }
        assertEquals(List.of("error 2"), http);
    }

    @Test
    public void eachRequestKeepsItsSocketAndForceStopClosesTheRunningOne() throws Exception {
        // A raw server socket stands in for the peer so that each request's socket can be
        // inspected.
        try (ServerSocket host = new ServerSocket(0)) {
            host.setSoTimeout(5000);
            Commu.getInstence().setCommuParams(socket(host.getLocalPort(), false, null));
            // The listener is not waited on; the test follows the request through its socket.
            Commu.getInstence().dataCommu(RuntimeEnvironment.getApplication(), "1".getBytes(), new Steps());
            Socket first = host.accept();
            Commu.getInstence().dataCommu(RuntimeEnvironment.getApplication(), "2".getBytes(), new Steps());
            Socket second = host.accept();
            second.setSoTimeout(2000);
            first.setSoTimeout(2000);
            // The test expects three bytes on each socket for a one-byte payload, which shows that
            // both requests are sending at the same time.
            assertEquals(3, first.getInputStream().readNBytes(3).length);
            assertEquals(3, second.getInputStream().readNBytes(3).length);
            first.getOutputStream().write(new byte[]{0, 2, 'o', 'k'});
            assertEquals(-1, first.getInputStream().read()); // answered: the first request closes its own socket
            // Only the second request is still running, so ForceStopThread closing its socket
            // makes the read return end of stream.
            Commu.getInstence().ForceStopThread();
            assertEquals(-1, second.getInputStream().read());
        }
    }

    /** A key and self-signed certificate for 127.0.0.1, made by the JDK's keytool. */
    private static KeyStore peerKey() throws Exception {
        // The empty temp file is deleted so that keytool finds no file at that path and creates
        // the store itself.
        File file = File.createTempFile("peer", ".p12");
        file.delete();
        file.deleteOnExit();
        // The SAN entry lets host-name checks accept the certificate when connecting to 127.0.0.1.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "peer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-validity", "2", "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", "secret")
                .redirectErrorStream(true).start();
        // The output is read before waitFor, so keytool cannot block on a full pipe.
        keytool.getInputStream().readAllBytes();
        // waitFor returns false if keytool is still running after 60 seconds.
        assertTrue(keytool.waitFor(60, TimeUnit.SECONDS));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(file)) {
            store.load(in, "secret".toCharArray());
        }
        return store;
    }
}
