// Stand-in for a DAMAI wristband (Bluetooth LE, Ido2 protocol), which can't be had here. A test
// puts one in range (inRange); the Samsung GATT stand-in finds it by a scan under its advertised
// name, connects to it and hands it each frame the app writes to its channel (service 0x18F0,
// characteristic 0x2AF0). The band answers every message from its own state: its clock, battery,
// firmware, today's totals and the activity records it holds, the config, name and alarms it was
// given, and in its bootloader a firmware image taken page by page.
package com.samsung.android.sdk.bt.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class DamaiBand {

    /** The bands near the phone. */
    public static final List<DamaiBand> inRange = new CopyOnWriteArrayList<DamaiBand>();

    static final UUID SERVICE = UUID.fromString("000018f0-0000-1000-8000-00805f9b34fb");
    static final UUID CHANNEL = UUID.fromString("00002af0-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Frames: [F0][message size][index from 1][up to 17 bytes]; messages: 6-byte head + body. */
    private static final int FRAME = 0xF0;
    private static final int FRAME_LOAD = 17;
    private static final int MAX_MESSAGE = 250;
    private static final int RESPONSE = 0x80;
    private static final int LAST = 0x20;
    private static final int HEAD_PAGE = 1024;
    private static final int PAGE = 3 * 1024;
    private static final int PACK = 240;

    public final int id;
    /** "DAMAI", the id's first two digits, the rest as six hex digits. */
    public final String name;
    public final String address;
    /** Its signal at the phone, in dBm. */
    final int rssi = -60;
    /** Battery, in percent. */
    public int power = 80;
    public int firmwareVersion = 5;
    /** Whether the wearer presses the button when the band asks to confirm a new binding. */
    public boolean wearerConfirms = true;
    /** Today's totals: steps, distance (10 m), calories, floors, activity. */
    public int steps, distance, calories, floors, activity;
    /** Flash records the phone has not taken yet, each starting with its type byte. */
    public final List<byte[]> records = new ArrayList<byte[]>();

    /** What the app gave it: config (user, display menu, hand), the name it shows, alarms, goal. */
    public boolean configured;
    public int userId;
    public int menu;
    public int handMode;
    public String shownName;
    public final byte[][] alarms = new byte[3][];
    public int goal;
    /** In its bootloader, taking a new firmware instead of its usual work. */
    public boolean bootloader;

    volatile BluetoothGatt link;
    final BluetoothGattService service;
    private long clockOffset;
    private int meters;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private int incomingSize;
    private int handedOver;
    private boolean jumpRequested;
    private final byte[] newHead = new byte[HEAD_PAGE];
    private byte[] newBody;
    private int wantPage;
    private int wantPack;

    public DamaiBand(int id) {
        this.id = id;
        String digits = String.valueOf(id);
        name = "DAMAI" + digits.substring(0, 2) + String.format("%06X", Integer.parseInt(digits.substring(2)));
        address = String.format("D0:1D:%02X:%02X:%02X:%02X", id >>> 24, (id >>> 16) & 0xFF, (id >>> 8) & 0xFF, id & 0xFF);
        service = new BluetoothGattService(SERVICE,
                new BluetoothGattCharacteristic(CHANNEL, this, new BluetoothGattDescriptor(CLIENT_CONFIG)));
    }

    static DamaiBand at(String address) {
        for (DamaiBand band : inRange) {
            if (band.address.equals(address)) {
                return band;
            }
        }
        return null;
    }

    BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** Its advertising data: the complete local name. */
    byte[] advertisement() {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[text.length + 2];
        data[0] = (byte) (text.length + 1);
        data[1] = 0x09;
        System.arraycopy(text, 0, data, 2, text.length);
        return data;
    }

    /** The wearer walked (distance in metres): a five-minute record (flash item 0xF1) that also counts for today. */
    public synchronized void walk(long utcMillis, int steps, int distance, int calories, int floors, int activity) {
        byte[] record = new byte[11];
        record[0] = (byte) 0xF1;
        putInt(record, 1, packTime(utcMillis));
        putInt(record, 5, (calories & 0x1FF) << 23 | (distance & 0x7FF) << 12 | steps & 0xFFF);
        putShort(record, 9, (activity & 0x3FF) << 6 | floors & 0x3F);
        records.add(record);
        this.steps += steps;
        meters += distance;
        this.distance = meters / 10;
        this.calories += calories;
        this.floors += floors;
        this.activity += activity;
    }

    synchronized boolean connect(BluetoothGatt gatt) {
        if (link != null) {
            return false;
        }
        link = gatt;
        incoming.reset();
        return true;
    }

    synchronized void disconnect() {
        BluetoothGatt gatt = link;
        if (gatt != null) {
            link = null;
            if (jumpRequested) {
                jumpRequested = false;
                bootloader = true;
                wantPage = 0;
                wantPack = 0;
            }
            gatt.disconnected(this);
        }
    }

    /** One frame the app wrote; a whole message is decoded and answered. */
    synchronized void received(byte[] frame) {
        if ((frame[0] & 0xFF) != FRAME || frame.length <= 3) {
            return;
        }
        if (frame[2] == 1) {
            incoming.reset();
            incomingSize = frame[1] & 0xFF;
        }
        incoming.write(frame, 3, frame.length - 3);
        if (incoming.size() == incomingSize) {
            byte[] message = incoming.toByteArray();
            incoming.reset();
            decode(message);
            if (bootloader) {
                inBootloader(message);
            } else {
                handle(message);
            }
        }
    }

    private void handle(byte[] m) {
        int cmd = m[1];
        int sub = m[2];
        switch (cmd) {
        case 0:
            if (sub == 0) {
                handOver();
            } else if (sub == 1) {
                // The app took the records (0) or could not pass them on (1).
                if (m[6] == 0) {
                    records.subList(0, handedOver).clear();
                }
                handedOver = 0;
            }
            break;
        case 1:
            // 1/0 asks the wearer to confirm a new binding; 1/1 opens a session.
            reply(1, sub, sub == 0 && !wearerConfirms ? 1 : 0);
            break;
        case 2:
            reply(2, sub, configure(sub, m));
            break;
        case 3:
            setClock(m);
            send(syncInfo());
            break;
        case 4:
            // Jump to the bootloader once the link is closed.
            jumpRequested = sub == 0;
            break;
        case 5:
            disconnect();
            break;
        default:
            break;
        }
    }

    /** Hands over the records held, whole ones per message, then an empty last message. */
    private void handOver() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        handedOver = records.size();
        for (int i = 0; i < handedOver; i++) {
            byte[] record = records.get(i);
            if (6 + body.size() + record.length > MAX_MESSAGE) {
                send(message(0, 0, RESPONSE, body.toByteArray()));
                body.reset();
            }
            body.write(record, 0, record.length);
        }
        if (body.size() > 0) {
            send(message(0, 0, RESPONSE, body.toByteArray()));
        }
        send(message(0, 0, RESPONSE | LAST, new byte[0]));
    }

    /** Stores a config (0), the name to show (1) or alarms and goal (2); 0, or 1 size, 3 checksum. */
    private int configure(int sub, byte[] m) {
        int length = getShort(m, 4);
        int expected = sub == 0 ? 88 : sub == 1 ? 196 : 36;
        if (length != expected || m.length != 6 + length) {
            return 1;
        }
        if (getShort(m, 6) != crc(m, 8, m.length)) {
            return 3;
        }
        if (sub == 0) {
            userId = getInt(m, 10);
            menu = getInt(m, 38);
            handMode = m[80];
            configured = true;
        } else if (sub == 1) {
            shownName = new String(m, 10, m[8] & 0xFF, StandardCharsets.UTF_8);
        } else {
            for (int i = 0; i < 3; i++) {
                alarms[i] = Arrays.copyOfRange(m, 8 + i * 10, 18 + i * 10);
            }
            goal = getInt(m, 38);
        }
        return 0;
    }

    /** The phone's UTC time: year LE16, month, day, weekday, hour, minute, second. */
    private void setClock(byte[] m) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(getShort(m, 6), m[8] - 1, m[9], m[11], m[12], m[13]);
        clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
    }

    /** 57 bytes: what the band is, whom it belongs to, its state and today's totals (item 0xF4). */
    private byte[] syncInfo() {
        byte[] body = new byte[51];
        body[0] = 0x08;
        body[1] = (byte) (configured ? 1 : 0);
        putInt(body, 2, userId);
        putInt(body, 6, Integer.parseInt(String.valueOf(id / 1000000), 16) * 0x1000000 + id % 1000000);
        for (int i = 0; i < 8; i++) {
            putShort(body, 10 + i * 2, name.charAt(5 + i));
        }
        putInt(body, 26, firmwareVersion);
        body[30] = 0;
        body[31] = (byte) (configured ? 0 : 1);
        body[32] = (byte) power;
        body[34] = (byte) 0xF4;
        putInt(body, 35, packTime(System.currentTimeMillis() + clockOffset));
        putInt(body, 39, steps);
        putShort(body, 43, distance);
        putShort(body, 45, calories);
        putShort(body, 47, floors);
        putShort(body, 49, activity);
        return message(3, 0, RESPONSE, body);
    }

    /** The bootloader: says which pack it wants next and takes the image pack by pack. */
    private void inBootloader(byte[] m) {
        int cmd = m[1];
        int sub = m[2];
        if (cmd == 3) {
            // Asked for a sync: it answers that it waits for an image, then drops the link.
            send(message(4, 1, RESPONSE, new byte[] {(byte) wantPage, (byte) wantPack, 0, 0, (byte) 0xA2}));
            disconnect();
        } else if (cmd == 4 && sub == 1) {
            send(message(4, 1, RESPONSE, new byte[] {(byte) wantPage, (byte) wantPack, 0, 0}));
        } else if (cmd == 4 && sub == 2) {
            takePack(m);
        } else if (cmd == 5) {
            disconnect();
        }
    }

    /** A pack: [page][sub-page][crc16 of the data][240 bytes]. Each page ends the link. */
    private void takePack(byte[] m) {
        int page = m[6] & 0xFF;
        int pack = m[7] & 0xFF;
        if (page != wantPage || pack != wantPack || m.length != 10 + PACK || getShort(m, 8) != crc(m, 10, m.length)) {
            ack(0x01);
            return;
        }
        int packs;
        if (page == 0) {
            System.arraycopy(m, 10, newHead, pack * PACK, Math.min(PACK, HEAD_PAGE - pack * PACK));
            packs = (HEAD_PAGE + PACK - 1) / PACK;
        } else {
            int from = (page - 1) * PAGE + pack * PACK;
            System.arraycopy(m, 10, newBody, from, Math.min(PACK, newBody.length - from));
            packs = (Math.min(PAGE, newBody.length - (page - 1) * PAGE) + PACK - 1) / PACK;
        }
        if (pack + 1 < packs) {
            wantPack++;
            ack(0xA0);
            return;
        }
        if (page == 0) {
            // The head: [version][body length LE32][crc16 of the body LE].
            newBody = new byte[getInt(newHead, 1)];
        }
        wantPage++;
        wantPack = 0;
        if ((long) (wantPage - 1) * PAGE < newBody.length) {
            ack(0xA0);
        } else if (getShort(newHead, 5) == crc(newBody, 0, newBody.length)) {
            firmwareVersion = newHead[0];
            bootloader = false;
            ack(0xB2);
        } else {
            wantPage = 0;
            ack(0x02);
        }
        disconnect();
    }

    private void ack(int ack) {
        send(message(4, 2, RESPONSE, new byte[] {(byte) wantPage, (byte) wantPack, 0, 0, (byte) ack}));
    }

    private void reply(int cmd, int sub, int status) {
        send(message(cmd, sub, RESPONSE, new byte[] {(byte) status}));
    }

    private byte[] message(int cmd, int sub, int flag, byte[] body) {
        byte[] m = new byte[6 + body.length];
        m[0] = (byte) firmwareVersion;
        m[1] = (byte) cmd;
        m[2] = (byte) sub;
        m[3] = (byte) flag;
        putShort(m, 4, body.length);
        System.arraycopy(body, 0, m, 6, body.length);
        return m;
    }

    /** Encodes the message and notifies it frame by frame. */
    private void send(byte[] message) {
        BluetoothGatt gatt = link;
        if (gatt == null) {
            return;
        }
        encode(message);
        for (int at = 0, index = 1; at < message.length; at += FRAME_LOAD, index++) {
            int load = Math.min(FRAME_LOAD, message.length - at);
            byte[] frame = new byte[3 + load];
            frame[0] = (byte) FRAME;
            frame[1] = (byte) message.length;
            frame[2] = (byte) index;
            System.arraycopy(message, at, frame, 3, load);
            gatt.notified(this, frame);
        }
    }

    /** The link's scrambling of byte pairs (an odd last byte stays as it is). */
    private static void encode(byte[] b) {
        for (int i = 0; i + 1 < b.length; i += 2) {
            byte first = b[i];
            b[i] = (byte) ((b[i + 1] - 1) ^ 0x93);
            b[i + 1] = (byte) ((first - 1) ^ 0x93);
        }
    }

    private static void decode(byte[] b) {
        for (int i = 0; i + 1 < b.length; i += 2) {
            byte first = b[i];
            b[i] = (byte) ((b[i + 1] ^ 0x93) + 1);
            b[i + 1] = (byte) ((first ^ 0x93) + 1);
        }
    }

    /** Flash time: second, minute, hour, day, month and year since 2012 in 6/6/5/5/4/6 bits. */
    private static int packTime(long utcMillis) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(utcMillis);
        return c.get(Calendar.SECOND) << 26 | c.get(Calendar.MINUTE) << 20 | c.get(Calendar.HOUR_OF_DAY) << 15
                | c.get(Calendar.DAY_OF_MONTH) << 10 | (c.get(Calendar.MONTH) + 1) << 6 | (c.get(Calendar.YEAR) - 2012);
    }

    /** CRC-16 (CCITT, seed 0xFFFF) over b[from, to); the backend stand-in uses it too. */
    public static int crc(byte[] b, int from, int to) {
        int crc = 0xFFFF;
        for (int i = from; i < to; i++) {
            crc = (crc << 8 | crc >>> 8) & 0xFFFF;
            crc ^= b[i] & 0xFF;
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }
        return crc;
    }

    /** Little-endian packers; the backend stand-in builds its blocks for the band with them too. */
    public static void putInt(byte[] b, int at, int value) {
        putShort(b, at, value);
        putShort(b, at + 2, value >>> 16);
    }

    public static void putShort(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >>> 8);
    }

    private static int getShort(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    private static int getInt(byte[] b, int at) {
        return getShort(b, at) | getShort(b, at + 2) << 16;
    }
}
