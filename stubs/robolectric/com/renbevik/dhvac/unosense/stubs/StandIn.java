package com.renbevik.dhvac.unosense.stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Starts the HTTPS stand-in of stubs/server as its own process, once per JVM, and stops it when
 * the JVM ends. The build makes its certificate under target/stub.
 */
public class StandIn {

    private static Process process;

    public static synchronized void start() {
        if (process != null && process.isAlive()) {
            return;
        }
        try {
            process = new ProcessBuilder("python3", "stubs/server/stub_server.py",
                    "target/stub/cert.pem", "target/stub/key.pem")
                    .redirectOutput(new File("target/stub/server.log"))
                    .redirectErrorStream(true)
                    .start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            for (int i = 0; i < 100 && process.isAlive(); i++) {
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress("127.0.0.1", 443), 100);
                    return;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            throw new IllegalStateException("the HTTPS stand-in did not start, see target/stub/server.log");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}
