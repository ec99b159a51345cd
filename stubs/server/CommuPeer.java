// Stand-in for Commu's peer, the host a terminal talks to (socket, TLS socket, HTTP POST), on 127.0.0.1:
// answers each request with "ACK " and what it received, and keeps what it received.
package server;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;

public class CommuPeer {
    /** What arrived, as "socket TEXT", "ssl TEXT" or "http PATH BODY". */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket plain;
    private final ServerSocket tls;
    private final HttpServer http;

    /** {@code ssl}: the server key for the TLS socket (null: no TLS socket). */
    public CommuPeer(SSLContext ssl) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        plain = serve(new ServerSocket(0, 5, local), "socket");
        tls = ssl == null ? null : serve(ssl.getServerSocketFactory().createServerSocket(0, 5, local), "ssl");
        http = HttpServer.create(new InetSocketAddress(local, 0), 0);
        http.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add("http " + exchange.getRequestURI().getPath() + " " + body);
            byte[] answer = ("ACK " + body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        http.start();
    }

    public int socketPort() {
        return plain.getLocalPort();
    }

    public int sslPort() {
        return tls.getLocalPort();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    public void stop() throws IOException {
        plain.close();
        if (tls != null) {
            tls.close();
        }
        http.stop(0);
    }

    /** Each message: a 2-byte length, then the bytes; answered the same way. */
    private ServerSocket serve(ServerSocket server, String kind) {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    while (true) {
                        byte[] message = new byte[in.readUnsignedShort()];
                        in.readFully(message);
                        String text = new String(message, StandardCharsets.UTF_8);
                        received.add(kind + " " + text);
                        byte[] answer = ("ACK " + text).getBytes(StandardCharsets.UTF_8);
                        out.writeShort(answer.length);
                        out.write(answer);
                        out.flush();
                    }
                } catch (EOFException e) {
                    // the client closed the connection
                } catch (IOException e) {
                    // closed by stop(), or a failed handshake
                }
            }
        }, "commu-peer-" + kind);
        accept.setDaemon(true);
        accept.start();
        return server;
    }
}
