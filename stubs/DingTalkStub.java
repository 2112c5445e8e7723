/*
 * Stand-in for the DingTalk user service (not the real service): POST /dingtalk/user/getUserInfo
 * takes a protobuf UserInfoRequest and answers a UserInfoResponse carrying the user's name, as
 * src/main/proto/UserInfo.proto defines them; 404 for a user the users file doesn't list.
 * Users file: properties, userId=user name.
 *
 * Run: java stubs/DingTalkStub.java <port> <users file>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class DingTalkStub {

    private static String usersFile;

    public static void main(String[] args) throws IOException {
        usersFile = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/dingtalk/user/getUserInfo", DingTalkStub::handle);
        server.start();
        System.out.println("DingTalk stand-in on port " + args[0] + ", users in " + usersFile);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String userId = stringField(ex.getRequestBody().readAllBytes());
        Properties users = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(usersFile), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        String name = userId == null ? null : users.getProperty(userId);
        if (!"POST".equals(ex.getRequestMethod()) || name == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        // UserInfoResponse { UserInfo user_info = 1; }, UserInfo { string user_name = 1; }
        byte[] reply = lengthDelimited(lengthDelimited(name.getBytes(StandardCharsets.UTF_8)));
        ex.getResponseHeaders().add("Content-Type", "application/x-protobuf");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Field 1 (length-delimited) of a protobuf message, read from the wire format. */
    private static String stringField(byte[] msg) {
        int[] pos = {0};
        while (pos[0] < msg.length) {
            long key = varint(msg, pos);
            int wireType = (int) (key & 7);
            if (wireType == 0) {
                varint(msg, pos);
            } else if (wireType == 2) {
                int len = (int) varint(msg, pos);
                if (key >>> 3 == 1) {
                    return new String(msg, pos[0], len, StandardCharsets.UTF_8);
                }
                pos[0] += len;
            } else {
                pos[0] += wireType == 1 ? 8 : 4;
            }
        }
        return null;
    }

    private static long varint(byte[] msg, int[] pos) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = msg[pos[0]++];
            value |= (long) (b & 0x7f) << shift;
            if (b >= 0) {
                return value;
            }
        }
    }

    /** Field 1, wire type 2, holding the given bytes. */
    private static byte[] lengthDelimited(byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x0a);
        int len = value.length;
        while (len > 0x7f) {
            out.write((len & 0x7f) | 0x80);
            len >>>= 7;
        }
        out.write(len);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }
}
