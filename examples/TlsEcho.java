/*
 * Runs a TLS echo round trip inside one process. It installs the library's provider, points the
 * default SSL socket factories at its implementations, and opens a server socket on a free
 * loopback port. A background thread accepts one connection, reads one line and writes it back.
 * The main thread connects as a client, sends the argument (or "hello"), prints the reply, and
 * joins the echo thread before the server socket closes.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.Security;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

import com.ibm.jsse2.IBMJSSEProvider2;

/**
 * Echoes one line from a client to a server over the library's sockets on the loopback address.
 * Start after the build: java -cp target/classes examples/TlsEcho.java [line]
 */
public class TlsEcho {
    public static void main(String[] args) throws Exception {
        String line = args.length > 0 ? args[0] : "hello";
        IBMJSSEProvider2.install();
        // The JDK caches the default SSL factories on first use, so both properties must be set
        // before either getDefault call below.
        Security.setProperty("ssl.ServerSocketFactory.provider", "com.ibm.jsse2.SSLServerSocketFactoryImpl");
        Security.setProperty("ssl.SocketFactory.provider", "com.ibm.jsse2.SSLSocketFactoryImpl");

        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough because only one
        // client connects.
        try (ServerSocket server = SSLServerSocketFactory.getDefault().createServerSocket(0, 1, loopback)) {
            Thread echo = new Thread(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                    // Autoflush makes println send the echoed line at once.
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    out.println(in.readLine());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            echo.start();
            try (Socket client = SSLSocketFactory.getDefault().createSocket(loopback, server.getLocalPort())) {
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
                out.println(line);
                System.out.println("echoed: " + in.readLine());
            }
            // Waits for the echo thread to finish before the try block closes the server socket.
            echo.join();
        }
    }
}
