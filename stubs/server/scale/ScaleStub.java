// Stand-in for the Wi-Fi scales in setup mode, which can't be had here: a TCP server on the address
// and port the app's setting names (-Dscales.address, -Dscales.port; Urls.ScalesServer), speaking
// the app's framing: a 12-byte big-endian header [devType][version][devId][mcmd][scmd][bodyLength]
// and body, every byte passed through the scale's nibble cipher, files sent in chunks of at most
// 250 bytes ([fileSize][last][n][n bytes]). It keeps three UTF-8 files: its Wi-Fi hotspot list,
// its network config and its user config; reads send them, writes replace them.
package scale;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class ScaleStub {

    private static final short DEVICE_TYPE_SCALES = (short) 0xCCDD;
    private static final int CHUNK = 250;
    /** The cipher key; the app ships an all-zero placeholder, so the scale uses the same. */
    private static final byte[] KEY = new byte[16];

    private static ScaleStub sInstance;

    /** The scale's files, one entry a line. */
    public volatile String wifiList = "";
    public volatile String netConfig = "";
    public volatile String userConfig = "";
    /** False once the app has closed the setup. */
    public volatile boolean setupOpen = true;
    private int mCells;

    /** Starts the scale once per JVM, where the app's setting points, and returns it. */
    public static synchronized ScaleStub start() throws IOException {
        if (sInstance == null) {
            ScaleStub stub = new ScaleStub();
            final ServerSocket server = new ServerSocket(Integer.getInteger("scales.port", 3333), 10,
                    InetAddress.getByName(System.getProperty("scales.address", "127.0.0.1")));
            Thread accept = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        Thread serve = new Thread(() -> stub.serve(socket));
                        serve.setDaemon(true);
                        serve.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
            sInstance = stub;
        }
        return sInstance;
    }

    /** Adds a hotspot to the scale's Wi-Fi list, one line of eight key=value fields. */
    public void addHotspot(String ssid, String mac, int rssi, int channel, String encrypt, String auth,
            String type) {
        wifiList += "cell=" + ++mCells + " ssid=\"" + ssid + "\" mac=" + mac + " rssi=" + rssi + "%"
                + " channel=" + channel + " encrypt=" + encrypt + " auth=" + auth + " type=" + type + "\n";
    }

    /** One request a connection, as the app opens one for each. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            ByteBuffer head = ByteBuffer.wrap(read(in, 12));
            head.position(8);
            byte mcmd = head.get();
            switch (mcmd) {
            case 0x01: // close setup
                setupOpen = false;
                out.write(message(mcmd, (byte) 0x01, new byte[0]));
                break;
            case 0x29:
                sendFile(in, out, mcmd, wifiList);
                break;
            case 0x2A:
                sendFile(in, out, mcmd, netConfig);
                break;
            case 0x2B:
                sendFile(in, out, mcmd, userConfig);
                break;
            case 0x2C:
                netConfig = receiveFile(in, out, mcmd);
                break;
            case 0x2D:
                userConfig = receiveFile(in, out, mcmd);
                break;
            default:
                break;
            }
            out.flush();
        } catch (IOException e) {
            // the app hung up
        }
    }

    private static void sendFile(DataInputStream in, OutputStream out, byte mcmd, String file) throws IOException {
        byte[] data = file.getBytes(StandardCharsets.UTF_8);
        int from = 0;
        do {
            int n = Math.min(CHUNK, data.length - from);
            ByteBuffer body = ByteBuffer.allocate(6 + n);
            body.putInt(data.length).put((byte) (from + n == data.length ? 1 : 0)).put((byte) n).put(data, from, n);
            out.write(message(mcmd, (byte) 0x02, body.array()));
            out.flush();
            from += n;
        } while (from < data.length);
        // the app's end message: mcmd/03 with its result byte; nothing is answered
        read(in, 13);
    }

    private static String receiveFile(DataInputStream in, OutputStream out, byte mcmd) throws IOException {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        boolean last = false;
        while (!last) {
            ByteBuffer head = ByteBuffer.wrap(read(in, 12));
            ByteBuffer body = ByteBuffer.wrap(read(in, head.getShort(10)));
            body.getInt();
            last = body.get() == 1;
            int n = body.get() & 0xFF;
            file.write(body.array(), 6, n);
        }
        out.write(message(mcmd, (byte) 0x03, new byte[] {0x00}));
        return new String(file.toByteArray(), StandardCharsets.UTF_8);
    }

    private static byte[] message(byte mcmd, byte scmd, byte[] body) {
        ByteBuffer msg = ByteBuffer.allocate(12 + body.length);
        msg.putShort(DEVICE_TYPE_SCALES).putShort((short) 0).putInt(0).put(mcmd).put(scmd)
                .putShort((short) body.length).put(body);
        return crypt(msg.array(), true);
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return crypt(bytes, false);
    }

    /** The byte cipher: 16 rounds of a Feistel network on the two nibbles of each byte. */
    private static byte[] crypt(byte[] in, boolean encrypt) {
        byte[] out = new byte[in.length];
        for (int i = 0; i < in.length; i++) {
            int high = (in[i] >> 4) & 0x0F;
            int low = in[i] & 0x0F;
            for (int j = 0; j < KEY.length; j++) {
                int key = encrypt ? KEY[KEY.length - 1 - j] : KEY[j];
                int tmp = high;
                high = low;
                low = (~key ^ low ^ tmp) & 0x0F;
            }
            out[i] = (byte) ((low << 4) | high);
        }
        return out;
    }
}
