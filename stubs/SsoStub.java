/*
 * Stand-in for the company SSO (not the real service): LoginService POSTs the form field st (a
 * service ticket); a ticket listed in the users file answers {"code":"0","data":{LoginUser}},
 * any other ticket answers code "1".
 * Users file, one user a line: ticket,userId,username,realname,mobile,email
 *
 * Run: java stubs/SsoStub.java <port> <users file>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class SsoStub {

    private static String usersFile;

    public static void main(String[] args) throws IOException {
        usersFile = args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SsoStub::handle);
        server.start();
        System.out.println("SSO stand-in on port " + args[0] + ", users in " + usersFile);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String ticket = null;
        for (String part : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            if (part.startsWith("st=")) {
                ticket = URLDecoder.decode(part.substring(3), StandardCharsets.UTF_8);
            }
        }
        String reply = "{\"code\":\"1\",\"msg\":\"invalid ticket\"}";
        for (String line : Files.readAllLines(Paths.get(usersFile), StandardCharsets.UTF_8)) {
            String[] f = line.split(",", -1);
            if (f.length == 6 && f[0].equals(ticket)) {
                reply = "{\"code\":\"0\",\"msg\":\"ok\",\"data\":{\"userId\":\"" + f[1] + "\",\"status\":1,\"userType\":1,"
                        + "\"username\":\"" + f[2] + "\",\"realname\":\"" + f[3] + "\",\"mobile\":\"" + f[4]
                        + "\",\"email\":\"" + f[5] + "\"}}";
            }
        }
        byte[] data = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
