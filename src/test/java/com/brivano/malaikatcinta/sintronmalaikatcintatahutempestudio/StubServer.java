package com.brivano.malaikatcinta.sintronmalaikatcintatahutempestudio;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

/** Starts the stub media server (stubs/server) on this machine once, for the tests that need it. */
final class StubServer {
    static final int PORT = 8089;
    static final String BASE = "http://127.0.0.1:" + PORT + "/";

    private StubServer() {
    }

    static synchronized void ensureRunning() throws IOException, InterruptedException {
        if (isUp()) {
            return;
        }
        // Runs the server's source file with this JVM's own java launcher, passing the media
        // folder and port; all output goes to target/media-server.log.
        final Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/MediaServer.java", "stubs/media", String.valueOf(PORT))
            .redirectErrorStream(true)
            .redirectOutput(new File("target/media-server.log"))
            .start();
        // Kills the server when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls up to 300 times, 100 ms apart, which gives the server about 30 s to come up.
        for (int i = 0; i < 300 && !isUp(); i++) {
            Thread.sleep(100);
        }
        if (!isUp()) {
            throw new IOException("the stub media server did not start; see target/media-server.log");
        }
    }

    private static boolean isUp() {
        try (Socket socket = new Socket("127.0.0.1", PORT)) {
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }
}
