/*
 * Starts the inventory server script as a child process with the port and folder in its
 * environment, waits until the port accepts connections, and stops it on close.
 */
package com.fentatra.generator.inventory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Runs the stand-in inventory server (stubs/inventory/serve.sh) over a folder, on a free loopback
 * port, for a test.
 */
public class InventoryServer implements AutoCloseable {
    public static final File FILES = new File("stubs/inventory/files");

    private final Process process;
    private final int port;

    public InventoryServer(File dir) throws IOException, InterruptedException {
        // Binding to port 0 gets a free port from the OS; closing the socket releases it for the
        // script to bind.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = new ProcessBuilder("sh", "stubs/inventory/serve.sh").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD);
        builder.environment().put("FENTATRA_INVENTORY_PORT", String.valueOf(port));
        builder.environment().put("FENTATRA_INVENTORY_DIR", dir.getAbsolutePath());
        process = builder.start();
        // Polls up to 100 times, each a 100 ms connect timeout plus a 100 ms sleep on failure, so
        // about 20 seconds at most.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 100);
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        // Stops the process before failing so it is not left running.
        close();
        throw new IOException("The inventory server did not start");
    }

    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
