/*
 * Stand-in for a WiFi data logger, a device that is not rebuilt here. It answers the discovery
 * probes on UDP 8888 (DHG0 with DHG1: its name and address; DHG2 with DHG3: its address, TCP port
 * and status "1" for a controller), and on TCP it answers each packet (an 8-byte little-endian
 * length, then the data): it echoes the packet, or after one that starts with "START" it sends
 * three packets of its own.
 *
 * Run it with: java stubs/WiFiLogger.java NAME ADDRESS TCP_PORT
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class WiFiLogger {
    public static void main(String[] args) throws Exception {
        String name = args[0];
        String address = args[1];
        int port = Integer.parseInt(args[2]);
        ServerSocket server = new ServerSocket(port);
        new Thread(() -> answerProbes(name, address, port)).start();
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    static void answerProbes(String name, String address, int port) {
        try (DatagramSocket udp = new DatagramSocket(8888)) {
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket probe = new DatagramPacket(buffer, buffer.length);
                udp.receive(probe);
                String kind = new String(buffer, 0, probe.getLength(), StandardCharsets.UTF_8);
                String answer = null;
                if (kind.startsWith("DHG0")) {
                    answer = "DHG1\0" + "1\0" + address + "\0" + name + "\0";
                } else if (kind.startsWith("DHG2")) {
                    answer = "DHG3\0" + address + "\0" + port + "\0" + "1\0";
                }
                if (answer != null) {
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(bytes, bytes.length, probe.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static void serve(Socket client) {
        try (Socket socket = client) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            byte[] header = new byte[8];
            while (true) {
                in.readFully(header);
                long length = 0;
                for (int i = 7; i >= 0; i--) {
                    length = length * 256 + (header[i] & 0xFF);
                }
                byte[] packet = new byte[(int) length];
                in.readFully(packet);
                if (new String(packet, StandardCharsets.UTF_8).startsWith("START")) {
                    for (int n = 1; n <= 3; n++) {
                        Thread.sleep(100);
                        send(out, ("packet " + n).getBytes(StandardCharsets.UTF_8));
                    }
                } else {
                    Thread.sleep(50);   // a logger takes a moment to answer
                    send(out, packet);
                }
            }
        } catch (EOFException e) {
            // the connection was closed
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void send(OutputStream out, byte[] packet) throws IOException {
        byte[] framed = new byte[packet.length + 8];
        for (int i = 0; i < 8; i++) {
            framed[i] = (byte) ((long) packet.length >> (8 * i));
        }
        System.arraycopy(packet, 0, framed, 8, packet.length);
        out.write(framed);
        out.flush();
    }
}
