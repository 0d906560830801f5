package com.lanlenex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A TCP relay between the SDK and the stand-in, as the network between phone and service: it
 * counts the bytes each way and can drop a connection part way through a reply.
 */
class Relay implements AutoCloseable {
    private final ServerSocket listener;
    private final String target;
    private final int targetPort;
    final AtomicLong sent = new AtomicLong();       // SDK -> service
    final AtomicLong received = new AtomicLong();   // service -> SDK
    /**
     * -1 means no drop is armed. Zero or more is the number of bytes still let through towards the
     * SDK.
     */
    private final AtomicLong dropBudget = new AtomicLong(-1);

    Relay(String serverHost) throws IOException {
        URI uri = URI.create(serverHost);
        target = uri.getHost();
        targetPort = uri.getPort();
        // Port 0 lets the system pick a free port, which host() reports. The listener binds to
        // loopback only.
        listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    // Each accepted client gets its own connection to the target, so a dropped
                    // connection leaves the next one whole.
                    Socket server = new Socket(target, targetPort);
                    daemon(() -> pump(client, server, sent, false));
                    daemon(() -> pump(server, client, received, true));
                } catch (IOException e) {
                    // accept fails once close() has shut the listener, and that ends this thread.
                    return;
                }
            }
        });
    }

    String host() {
        return "http://127.0.0.1:" + listener.getLocalPort();
    }

    /** The connection that next carries this many more bytes towards the SDK is dropped there. */
    void dropReplyAfter(long bytes) {
        dropBudget.set(bytes);
    }

    private void pump(Socket from, Socket to, AtomicLong count, boolean towardsSdk) {
        byte[] buf = new byte[8192];
        try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
            int r;
            while ((r = in.read(buf)) > 0) {
                // Only the direction towards the SDK spends the budget, so requests are never cut.
                long budget = towardsSdk ? dropBudget.get() : -1;
                // With a budget of 100 and a read of 300, this writes 100 bytes, disarms the drop
                // and breaks, which closes both sockets mid-reply. With a budget of 0, nothing
                // more is written.
                if (budget >= 0 && r >= budget) {
                    dropBudget.set(-1);
                    out.write(buf, 0, (int) budget);
                    count.addAndGet(budget);
                    break;
                }
                if (budget >= 0) {
                    // With a budget of 500 and a read of 300, 200 bytes are left for the next
                    // read.
                    dropBudget.addAndGet(-r);
                }
                out.write(buf, 0, r);
                count.addAndGet(r);
            }
        } catch (IOException e) {
            // the other side has gone
        } finally {
            // Closing both sockets makes the opposite pump's read fail too, so both threads end.
            close(from);
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "relay");
        // Daemon threads do not keep the JVM alive once the tests are done.
        t.setDaemon(true);
        t.start();
    }

    @Override
    public void close() throws IOException {
        listener.close();
    }
}
