package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the taxi call center's server, the TCP peer of the app's MessengerService and
 * com.obmevik.netty.Client. The real center commands its drivers' terminals; this one only lets
 * the app's code run: one TCP server on 127.0.0.1 speaking the protocol of the app's Packet and
 * screens (onMessageReceived), its state in memory, every answer computed from the requests and from
 * /stubs/centers.tsv (rid, name, si, gu, dong, phone, latitude, longitude) and /stubs/taxis.tsv
 * (id, car number, driver name, driver phone, car model, car colour, latitude, longitude, photo
 * file under /stubs/).
 *
 *   25 centers     the centers nearest the point first, with distances, ip 127.0.0.1 and this port
 *   21 login       a customer id per phone, kept across logins
 *   22 save call   stores the call (result 0) and sends its 23 packet at once
 *   23 live call   the phone's running call or a count of 0; a waiting call is dispatched first:
 *                  the nearest free taxi within 2,000 m (result 1) or none (result 4)
 *   27 taxis       the free taxis within the radius of the point
 *   31 car         the taxi's position; an assigned taxi first moves 300 m nearer the customer, and on
 *                  arrival the ride starts (result 2) and the 23 packet follows unasked
 *   32 driver      name, car model and colour, photo of the driver with that phone
 *   35 message     the driver answers with a 36 message quoting it
 *   28 cancel      cancels the call (result 4) and frees its taxi; no answer
 *   24 history     the phone's calls, newest first, from an offset, a page at a time
 *
 * The client has no framing, so every packet is written whole and at least GAP_MS after the one
 * before on the same connection, to arrive in a read of its own.
 *
 * Run alone: java -cp <test classes>:<test resources> stubs.CallCenterStub [port] (port 15002 when none).
 */
public class CallCenterStub {
    private static final Charset KSC5601 = Charset.forName("EUC-KR");
    private static final String IP = "127.0.0.1";
    /** Degrees as ints are degrees × 3,600,000. */
    private static final double UNITS_PER_DEGREE = 3600000.0;
    private static final int DISPATCH_RADIUS_M = 2000;
    /** One ask of 31 moves the taxi by a minute of driving at the app's Const.METER_PER_MIN. */
    private static final int METER_PER_MIN = 300;
    private static final long GAP_MS = 150;

    private static class Center {
        int rid, x, y;
        String name, si, gu, dong, phone;
    }

    private static class Taxi {
        int id, homeX, homeY, x, y;
        String carNumber, driverName, driverPhone, model, colour;
        byte[] photo;
        boolean busy;
    }

    private static class Call {
        int id, nx, ny, regDate, setDate, runDate, doneDate;
        byte result;
        String phone, si, gu, dong, detail, dbName;
        Taxi taxi;
    }

    private static ServerSocket server;
    private static int port;
    private static final List<Center> centers = new ArrayList<>();
    private static final List<Taxi> taxis = new ArrayList<>();
    private static final List<Call> calls = new ArrayList<>();
    private static final Map<String, Integer> customers = new HashMap<>();
    private static int lastCallId = 0;

    public static void main(String[] args) throws InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 15002);
        Thread.currentThread().join();
    }

    /** Starts the server once; a port already bound (by another class loader in this JVM) counts as running. */
    public static synchronized void start(int port) {
        if (server != null) {
            return;
        }
        try {
            load();
            server = new ServerSocket(port, 50, InetAddress.getByName(IP));
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CallCenterStub.port = port;
        Thread accept = new Thread(CallCenterStub::accept, "call-center");
        accept.setDaemon(true);
        accept.start();
    }

    /** Forgets all calls and puts every taxi back, free, where the data file has it. */
    public static synchronized void reset() {
        calls.clear();
        for (Taxi taxi : taxis) {
            taxi.x = taxi.homeX;
            taxi.y = taxi.homeY;
            taxi.busy = false;
        }
    }

    private static void load() throws IOException {
        for (String[] f : rows("centers.tsv")) {
            Center center = new Center();
            center.rid = Integer.parseInt(f[0]);
            center.name = f[1];
            center.si = f[2];
            center.gu = f[3];
            center.dong = f[4];
            center.phone = f[5];
            center.y = units(f[6]);
            center.x = units(f[7]);
            centers.add(center);
        }
        for (String[] f : rows("taxis.tsv")) {
            Taxi taxi = new Taxi();
            taxi.id = Integer.parseInt(f[0]);
            taxi.carNumber = f[1];
            taxi.driverName = f[2];
            taxi.driverPhone = f[3];
            taxi.model = f[4];
            taxi.colour = f[5];
            taxi.y = taxi.homeY = units(f[6]);
            taxi.x = taxi.homeX = units(f[7]);
            try (InputStream in = CallCenterStub.class.getResourceAsStream("/stubs/" + f[8])) {
                taxi.photo = in.readAllBytes();
            }
            taxis.add(taxi);
        }
    }

    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                CallCenterStub.class.getResourceAsStream("/stubs/" + file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isEmpty()) {
                    rows.add(line.split("\t"));
                }
            }
        }
        return rows;
    }

    private static int units(String degrees) {
        return (int) Math.round(Double.parseDouble(degrees) * UNITS_PER_DEGREE);
    }

    private static String degrees(int units) {
        return String.format(Locale.ROOT, "%.7f", units / UNITS_PER_DEGREE);
    }

    /** Metres in Seoul: 1,000 units are 25 m east-west and 30.75 m north-south, as CalvaviaCall.getDistance. */
    private static int distance(int x1, int y1, int x2, int y2) {
        return (int) Math.round(Math.hypot((x1 - x2) * 0.025, (y1 - y2) * 0.03075));
    }

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static void accept() {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread connection = new Thread(() -> serve(socket), "call-center-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads frames 0x02 code 0x1C (field 0x1C)* 0x03 one after another, however they were split into reads. */
    private static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            long lastWrite = 0;
            ByteArrayOutputStream frame = null;
            int b;
            while ((b = in.read()) >= 0) {
                if (b == 0x02) {
                    frame = new ByteArrayOutputStream();
                } else if (b == 0x03 && frame != null) {
                    String[] parts = new String(frame.toByteArray(), KSC5601).split("\u001C", -1);
                    frame = null;
                    for (byte[] packet : answer(parts)) {
                        long wait = lastWrite + GAP_MS - System.currentTimeMillis();
                        if (wait > 0) {
                            Thread.sleep(wait);
                        }
                        out.write(packet);
                        out.flush();
                        lastWrite = System.currentTimeMillis();
                    }
                } else if (frame != null) {
                    frame.write(b);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the connection
        }
    }

    /** parts[0] is the code, parts[1..] the fields (the last part is the empty one after the last 0x1C). */
    private static synchronized List<byte[]> answer(String[] f) throws IOException {
        List<byte[]> packets = new ArrayList<>();
        switch (Integer.parseInt(f[0])) {
            case 25:
                packets.add(centers(Integer.parseInt(f[6]), Integer.parseInt(f[7])));
                break;
            case 21:
                packets.add(login(f[1]));
                break;
            case 22:
                packets.add(liveCall(saveCall(f)));
                break;
            case 23:
                packets.add(liveCall(runningCall(f[1])));
                break;
            case 27:
                packets.add(taxis(Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5])));
                break;
            case 31:
                carInfo(f[2], packets);
                break;
            case 32:
                packets.add(driverInfo(f[2]));
                break;
            case 35:
                packets.add(message(f[3]));
                break;
            case 28:
                cancel(Integer.parseInt(f[2]));
                break;
            case 24:
                packets.add(history(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3])));
                break;
        }
        return packets;
    }

    private static byte[] centers(int x, int y) throws IOException {
        List<Center> nearest = new ArrayList<>(centers);
        nearest.sort(Comparator.comparingInt(c -> distance(x, y, c.x, c.y)));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeByte(nearest.size());
        for (Center c : nearest) {
            d.writeInt(c.rid);
            d.writeInt(distance(x, y, c.x, c.y));
            d.writeShort(port);
            text(d, c.name + "`" + c.si + "`" + c.gu + "`" + c.dong + "`" + IP + "`" + c.phone);
        }
        return packet(25, body);
    }

    private static byte[] login(String phone) throws IOException {
        Integer id = customers.get(phone);
        if (id == null) {
            id = customers.size() + 1;
            customers.put(phone, id);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DataOutputStream(body).writeInt(id);
        return packet(21, body);
    }

    /** The 17 fields of ActivityCall.saveCall, from f[1]. */
    private static Call saveCall(String[] f) {
        Call call = new Call();
        call.id = ++lastCallId;
        call.phone = f[1];
        call.dbName = f[6];
        call.si = f[7];
        call.gu = f[8];
        call.dong = f[9];
        call.detail = f[10];
        call.nx = Integer.parseInt(f[15]);
        call.ny = Integer.parseInt(f[16]);
        call.regDate = now();
        calls.add(call);
        return call;
    }

    /** The phone's newest call, dispatched first if waiting; an ended call is returned no more. */
    private static Call runningCall(String phone) {
        Call call = null;
        for (Call c : calls) {
            if (c.phone.equals(phone)) {
                call = c;
            }
        }
        if (call != null && call.result == 0) {
            dispatch(call);
        } else if (call != null && call.result != 1 && call.result != 2) {
            call = null;
        }
        return call;
    }

    private static void dispatch(Call call) {
        Taxi nearest = null;
        for (Taxi taxi : taxis) {
            int d = distance(taxi.x, taxi.y, call.nx, call.ny);
            if (!taxi.busy && d <= DISPATCH_RADIUS_M
                    && (nearest == null || d < distance(nearest.x, nearest.y, call.nx, call.ny))) {
                nearest = taxi;
            }
        }
        if (nearest == null) {
            call.result = 4;
            call.doneDate = now();
        } else {
            nearest.busy = true;
            call.taxi = nearest;
            call.result = 1;
            call.setDate = now();
        }
    }

    private static byte[] liveCall(Call call) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeShort(call == null ? 0 : 1);
        if (call != null) {
            record(d, call);
        }
        return packet(23, body);
    }

    private static void record(DataOutputStream d, Call call) throws IOException {
        Taxi taxi = call.taxi;
        d.writeInt(call.id);
        d.writeByte(call.result);
        d.writeByte(call.result == 1 ? distance(taxi.x, taxi.y, call.nx, call.ny) / METER_PER_MIN + 1 : 0);
        d.writeInt(call.nx);
        d.writeInt(call.ny);
        d.writeInt(call.regDate);
        d.writeInt(call.setDate);
        d.writeInt(call.runDate);
        d.writeInt(call.doneDate);
        d.writeInt(taxi == null ? 0 : Integer.parseInt(taxi.driverPhone));
        text(d, call.si + "`" + call.gu + "`" + call.dong + "`" + call.detail + "`"
                + (taxi == null ? "" : taxi.carNumber) + "`" + call.dbName);
    }

    private static byte[] taxis(int x, int y, int radius) throws IOException {
        List<Taxi> near = new ArrayList<>();
        for (Taxi taxi : taxis) {
            if (!taxi.busy && distance(x, y, taxi.x, taxi.y) <= radius) {
                near.add(taxi);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeShort(near.size());
        for (Taxi taxi : near) {
            d.writeInt(taxi.id);
            d.writeInt(taxi.x);
            d.writeInt(taxi.y);
        }
        return packet(27, body);
    }

    /** The taxi's position; its assigned call's taxi first moves a step nearer, and on arrival the ride starts and 23 follows. */
    private static void carInfo(String carNumber, List<byte[]> packets) throws IOException {
        for (Taxi taxi : taxis) {
            if (taxi.carNumber.equals(carNumber)) {
                Call started = null;
                for (Call call : calls) {
                    if (call.result == 1 && call.taxi == taxi) {
                        int d = distance(taxi.x, taxi.y, call.nx, call.ny);
                        if (d <= METER_PER_MIN) {
                            taxi.x = call.nx;
                            taxi.y = call.ny;
                            call.result = 2;
                            call.runDate = now();
                            started = call;
                        } else {
                            taxi.x += Math.round((call.nx - taxi.x) * (double) METER_PER_MIN / d);
                            taxi.y += Math.round((call.ny - taxi.y) * (double) METER_PER_MIN / d);
                        }
                    }
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                text(new DataOutputStream(body), taxi.driverName + "`" + degrees(taxi.x) + "`" + degrees(taxi.y));
                packets.add(packet(31, body));
                if (started != null) {
                    packets.add(liveCall(started));
                }
            }
        }
    }

    /** byte 32, int length of the rest (0: no such driver), then name, model, colour and photo. */
    private static byte[] driverInfo(String driverPhone) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        for (Taxi taxi : taxis) {
            if (taxi.driverPhone.equals(driverPhone)) {
                shortText(d, taxi.driverName);
                shortText(d, taxi.model);
                shortText(d, taxi.colour);
                d.writeInt(taxi.photo.length);
                d.write(taxi.photo);
            }
        }
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        p.writeByte(32);
        p.writeInt(body.size());
        body.writeTo(p);
        return packet.toByteArray();
    }

    /** byte 36, short length, text: no packet size. */
    private static byte[] message(String text) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        p.writeByte(36);
        text(p, "\"" + text + "\" 네, 알겠습니다.");
        return packet.toByteArray();
    }

    private static void cancel(int callId) {
        for (Call call : calls) {
            if (call.id == callId) {
                call.result = 4;
                call.doneDate = now();
                if (call.taxi != null) {
                    call.taxi.busy = false;
                }
            }
        }
    }

    private static byte[] history(String phone, int offset, int size) throws IOException {
        List<Call> own = new ArrayList<>();
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).phone.equals(phone)) {
                own.add(calls.get(i));
            }
        }
        List<Call> page = own.subList(Math.min(offset, own.size()), Math.min(offset + size, own.size()));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeShort(own.size());
        d.writeShort(page.size());
        for (Call call : page) {
            record(d, call);
        }
        return packet(24, body);
    }

    /** byte code, short length of the whole packet, body. */
    private static byte[] packet(int code, ByteArrayOutputStream body) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(packet);
        p.writeByte(code);
        p.writeShort(body.size() + 3);
        body.writeTo(p);
        return packet.toByteArray();
    }

    private static void text(DataOutputStream d, String text) throws IOException {
        byte[] bytes = text.getBytes(KSC5601);
        d.writeShort(bytes.length);
        d.write(bytes);
    }

    private static void shortText(DataOutputStream d, String text) throws IOException {
        byte[] bytes = text.getBytes(KSC5601);
        d.writeByte(bytes.length);
        d.write(bytes);
    }
}
