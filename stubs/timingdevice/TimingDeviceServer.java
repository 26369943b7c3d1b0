/*
 * Stand-in for the timing device hardware, which can't be had here: a ring of lap timers that
 * speaks MSP over TCP on a loopback port, as the app's own code expects the device to behave.
 * It is not the device's firmware. Plain Java, no Android classes.
 */
package timingdevice;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Simulates one or more timing devices in a ring. Frames: $ M dir id len code payload checksum,
 * the checksum being the XOR of len, code and payload. A frame to id N is answered by device N;
 * a wildcard frame (id 0) is answered by every device with its own id and then comes back to the
 * app unchanged (direction '<', id 0). Laps come from pass(id), RSSI from rssi(id, value).
 *
 * Run: java -cp target/classes timingdevice.TimingDeviceServer PORT DEVICES, then type
 * "pass ID" or "rssi ID VALUE" lines.
 */
public class TimingDeviceServer {
    private static final byte[] FIRMWARE = { 1, 1, 4 }; // msp version, major, minor

    /**
     * One timing device. Settings, status and laps are public for tests.
     */
    public static class Node {
        public int id;
        public int channel = 5865; // MHz
        public int rssiThreshold = 190;
        public int minimumLapTime = 3000; // ms
        public int maximumLaps = 10;
        public int status = 0; // 0 idle, 1 timing, 2 calibrating, 3 inactive
        public int timerStatus = 0; // 0 waiting, 1 started, 2 stopped
        public final List<Integer> laps = new ArrayList<>(); // lap times in ms
        public int saves;
        int rssi, peak, min, max; // peak: highest since the start or the last pass
        int lapRssi, lapPeak;
        long lapStart;

        Node(int id) {
            this.id = id;
        }
    }

    private final List<Node> nodes = new ArrayList<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private final int requestedPort;
    private ServerSocket server;
    private volatile Socket client;

    public TimingDeviceServer(int port, int deviceCount) {
        requestedPort = port;
        for (int i = 1; i <= deviceCount; i++) {
            nodes.add(new Node(i));
        }
    }

    /**
     * Listens on the loopback address; one app connection is served at a time.
     */
    public void start() throws IOException {
        server = new ServerSocket(requestedPort, 1, InetAddress.getLoopbackAddress());
        new Thread(this::serve, "TimingDeviceServer").start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() {
        close(client);
        close(server);
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket s = server.accept()) {
                client = s;
                synchronized (this) {
                    pending.reset();
                }
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                byte[] buffer = new byte[256];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(process(Arrays.copyOf(buffer, n)));
                }
            } catch (IOException e) {
                // connection or server closed; the loop ends once the server is
            }
        }
    }

    /**
     * Takes the bytes the app sent and returns what the ring answers. An incomplete frame is kept
     * for the next call; a frame with a bad checksum is dropped.
     */
    public synchronized byte[] process(byte[] appBytes) {
        pending.write(appBytes, 0, appBytes.length);
        byte[] b = pending.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < b.length) {
            if (b[i] != '$' || (i + 1 < b.length && b[i + 1] != 'M')) {
                i++;
                continue;
            }
            if (b.length - i < 7 || b.length - i < 7 + (b[i + 4] & 0xFF)) {
                break;
            }
            int len = b[i + 4] & 0xFF;
            int checksum = len;
            for (int k = i + 5; k < i + 6 + len; k++) {
                checksum ^= b[k] & 0xFF;
            }
            if (checksum == (b[i + 6 + len] & 0xFF)) {
                handle(b[i + 3] & 0xFF, b[i + 5] & 0xFF, Arrays.copyOfRange(b, i + 6, i + 6 + len), out);
            }
            i += 7 + len;
        }
        pending.reset();
        pending.write(b, i, b.length - i);
        return out.toByteArray();
    }

    private void handle(int id, int code, byte[] payload, ByteArrayOutputStream out) {
        if (id != 0) {
            for (Node node : nodes) {
                if (node.id == id) {
                    answer(node, code, payload, out);
                }
            }
            return;
        }
        if (code == 11) {
            // discovery: each device takes the id it is given and passes the next one on
            int next = payload[0] & 0xFF;
            for (Node node : nodes) {
                node.id = next++;
                write(out, '>', node.id, 11, new byte[0]);
            }
            payload = new byte[] { (byte) next };
        } else {
            for (Node node : nodes) {
                answer(node, code, payload, out);
            }
        }
        write(out, '<', 0, code, payload);
    }

    private void answer(Node n, int code, byte[] payload, ByteArrayOutputStream out) {
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer r = ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN);
        switch (code) {
            case 1: r.put(FIRMWARE); break;
            case 4: r.put((byte) n.status).put((byte) n.timerStatus); break;
            case 5:
                n.laps.clear();
                n.timerStatus = 0;
                if (n.status == 1) {
                    n.status = 0;
                }
                break;
            case 6: n.rssiThreshold = n.max * 9 / 10; break;
            case 7:
                if (n.status != 3) {
                    n.status = 1;
                    n.timerStatus = 1;
                    n.laps.clear();
                    n.lapStart = System.currentTimeMillis();
                    n.peak = n.rssi;
                }
                break;
            case 8: n.status = 0; break;
            case 9: n.status = 3; break;
            case 20: r.putShort((short) n.channel); break;
            case 21: n.channel = in.getShort() & 0xFFFF; break;
            case 30:
                int last = n.laps.isEmpty() ? 0 : n.laps.get(n.laps.size() - 1);
                r.put((byte) n.laps.size()).putInt(last).putShort((short) n.lapRssi).putShort((short) n.lapPeak);
                break;
            case 34: r.putShort((short) n.minimumLapTime); break;
            case 35: n.minimumLapTime = in.getShort() & 0xFFFF; break;
            case 37: r.put((byte) n.maximumLaps); break;
            case 38: n.maximumLaps = in.get() & 0xFF; break;
            case 40: r.putShort((short) n.rssi).putShort((short) n.peak).putShort((short) n.min).putShort((short) n.max); break;
            case 42: r.putShort((short) n.rssiThreshold); break;
            case 43: n.rssiThreshold = in.getShort() & 0xFFFF; break;
            case 250: n.saves++; break;
            default:
                write(out, '!', n.id, code, new byte[0]);
                return;
        }
        write(out, '>', n.id, code, Arrays.copyOf(r.array(), r.position()));
    }

    private static void write(ByteArrayOutputStream out, char direction, int id, int code, byte[] payload) {
        int checksum = payload.length ^ code;
        for (byte b : payload) {
            checksum ^= b & 0xFF;
        }
        out.write('$');
        out.write('M');
        out.write(direction);
        out.write(id);
        out.write(payload.length);
        out.write(code);
        out.write(payload, 0, payload.length);
        out.write(checksum);
    }

    /**
     * The pilot passes device id's gate: a lap while the timer runs, unless it comes sooner than
     * the minimum lap time. The timer stops once the maximum laps are done.
     */
    public synchronized void pass(int id) {
        Node n = device(id);
        long now = System.currentTimeMillis();
        int time = (int) (now - n.lapStart);
        if (n.timerStatus != 1 || time < n.minimumLapTime) {
            return;
        }
        n.laps.add(time);
        n.lapStart = now;
        n.lapRssi = n.rssi;
        n.lapPeak = n.peak;
        n.peak = n.rssi;
        if (n.laps.size() >= n.maximumLaps) {
            n.timerStatus = 2;
        }
    }

    public synchronized void rssi(int id, int value) {
        Node n = device(id);
        n.min = n.max == 0 ? value : Math.min(n.min, value);
        n.max = Math.max(n.max, value);
        n.peak = Math.max(n.peak, value);
        n.rssi = value;
    }

    public Node device(int id) {
        for (Node node : nodes) {
            if (node.id == id) {
                return node;
            }
        }
        return null;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws IOException {
        TimingDeviceServer ring = new TimingDeviceServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        ring.start();
        System.out.println("Listening on 127.0.0.1:" + ring.getPort() + " with " + args[1] + " device(s)");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w[0].equals("pass")) {
                    ring.pass(Integer.parseInt(w[1]));
                } else if (w[0].equals("rssi")) {
                    ring.rssi(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                } else {
                    throw new IllegalArgumentException(line);
                }
            } catch (RuntimeException e) { // unknown command or device
                System.out.println("Commands: pass ID | rssi ID VALUE");
            }
        }
    }
}
