/*
 * Stand-in for a CAT monitoring server (none can be had here). It listens on a loopback TCP port,
 * reads each frame that cat-client sends (a 4-byte length, then the body), decodes it with
 * cat-client's own NativeMessageCodec, prints each message tree and keeps it for the tests.
 */
package com.brivitra.microservice.stub.cat;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Message;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;
import com.dianping.cat.message.spi.codec.NativeMessageCodec;

import io.netty.buffer.Unpooled;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

public class CatServerStub implements Closeable {

    /**
     * Larger lengths are no CAT frame (an HTTP request's "GET " reads as about 1.2 GB).
     */
    private static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

    private final ServerSocket serverSocket;

    private final List<MessageTree> trees = new CopyOnWriteArrayList<>();

    public CatServerStub(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        startThread(this::accept);
    }

    /**
     * Starts a stand-in on a free port and points this JVM's CAT client at it (once per JVM).
     */
    public static CatServerStub startForClient(String domain) throws IOException {
        CatServerStub stub = new CatServerStub(0);
        Cat.initializeByDomain(domain, stub.getPort(), stub.getPort(), "127.0.0.1");
        return stub;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Waits up to timeoutMillis for a received tree that the predicate accepts.
     */
    public MessageTree await(Predicate<MessageTree> predicate, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            for (MessageTree tree : trees) {
                if (predicate.test(tree)) {
                    return tree;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("CAT server stand-in received no matching message tree: " + trees);
    }

    /**
     * True when the tree holds, at any depth, a transaction of this type and name.
     */
    public static Predicate<MessageTree> transaction(String type, String name) {
        return tree -> find(tree.getMessage(), type, name) != null;
    }

    /**
     * The message of this type and name at or below the given one, or null.
     */
    public static Message find(Message message, String type, String name) {
        if (message == null || (type.equals(message.getType()) && name.equals(message.getName()))) {
            return message;
        }
        if (message instanceof Transaction) {
            for (Message child : ((Transaction) message).getChildren()) {
                Message found = find(child, type, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                startThread(() -> read(socket));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void read(Socket socket) {
        try (DataInputStream input = new DataInputStream(socket.getInputStream())) {
            while (true) {
                int length = input.readInt();
                if (length <= 0 || length > MAX_FRAME_LENGTH) {
                    return;
                }
                byte[] frame = new byte[length + 4];
                ByteBuffer.wrap(frame).putInt(length);
                input.readFully(frame, 4, length);
                MessageTree tree = new NativeMessageCodec().decode(Unpooled.wrappedBuffer(frame));
                System.out.printf("[CAT] domain=%s id=%s parent=%s root=%s%n",
                        tree.getDomain(), tree.getMessageId(), tree.getParentMessageId(), tree.getRootMessageId());
                print(tree.getMessage(), "  ");
                trees.add(tree);
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static void print(Message message, String indent) {
        if (message instanceof Transaction) {
            System.out.printf("[CAT] %stype=%s name=%s status=%s%n", indent, message.getType(), message.getName(), message.getStatus());
            for (Message child : ((Transaction) message).getChildren()) {
                print(child, indent + "  ");
            }
        }
    }

    private static void startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "cat-server-stub");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2280;
        new CatServerStub(port);
        System.out.println("CAT server stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
