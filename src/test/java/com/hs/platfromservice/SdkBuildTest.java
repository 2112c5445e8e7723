package com.hs.platfromservice;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.hs.platfromservice.service.SdkService;
import com.hs.platfromservice.utils.CommandUtil;
import com.hs.platfromservice.utils.JsonResult;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class SdkBuildTest extends JobTestBase {

    private static final String SERVICE = "platfrom-service/sdkdemo";
    private static final String PROTO = "syntax = \"proto3\";\npackage demo;\noption java_package = \"com.hs.demo\";\n"
            + "option java_outer_classname = \"HelloProto\";\nmessage HelloRequest { string name = 1; }\n"
            + "message HelloReply { string message = 1; }\n";

    @Autowired
    private SdkService sdkService;

    private static boolean jarHolds(String url, String entry) throws Exception {
        try (InputStream in = new URL(url).openStream(); JarInputStream jar = new JarInputStream(in)) {
            for (ZipEntry e = jar.getNextEntry(); e != null; e = jar.getNextEntry()) {
                if (e.getName().equals(entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    void buildsAndPublishesTheSdkOnMasterAndReleaseAndCallsAServiceThroughIt() throws Exception {
        whitelist(SERVICE);
        jdbc.update("INSERT INTO test_ip_whitelist (ip) VALUES ('127.0.0.1')");
        gitFile(SERVICE + "-idl", "master", "hello.proto", PROTO);
        gitFile(SERVICE + "-idl", "master", "1.0.0.version", "");
        gitFile(SERVICE + "-idl", "release", "hello.proto", PROTO);
        gitFile(SERVICE + "-idl", "release", "1.1.0.version", "");

        post("/docApi/buildSdk", "userId", "u1001", "id", "1", "description", "demo", "branch", "master",
                "path_with_namespace", SERVICE).andExpect(jsonPath("$.statusCode").value(200));
        assertThat(awaitLog(SERVICE, "master", "sdk")).contains("==>javac", "==> curl").doesNotContain(config.getNexusPassword());
        String masterUrl = jdbc.queryForObject("SELECT nexus_url FROM sdk_build WHERE branch = 'master'", String.class);
        assertThat(masterUrl).startsWith(config.getNexusReleaseUrl());
        assertThat(jarHolds(masterUrl, "com/hs/demo/HelloProto$HelloRequest.class")).isTrue();

        JsonResult release = sdkService.SdkBuild("release", SERVICE, "u1001");
        assertThat(release.getStatusCode()).isEqualTo(200);
        String releaseUrl = jdbc.queryForObject("SELECT nexus_url FROM sdk_build WHERE branch = 'release'", String.class);
        assertThat(releaseUrl).isEqualTo(release.getPayload()).startsWith(config.getNexusSnapshotUrl());
        assertThat(jarHolds(releaseUrl, "com/hs/demo/HelloProto$HelloReply.class")).isTrue();

        HttpServer hello = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        hello.createContext("/hello", ex -> {
            CodedInputStream in = CodedInputStream.newInstance(ex.getRequestBody());
            String name = in.readTag() == 10 ? in.readString() : "";
            ex.sendResponseHeaders(200, 0);
            CodedOutputStream out = CodedOutputStream.newInstance(ex.getResponseBody());
            out.writeString(1, "hello " + name);
            out.flush();
            ex.close();
        });
        hello.start();
        try {
            String[] call = {"userId", "u1001", "url", "http://127.0.0.1:" + hello.getAddress().getPort() + "/hello",
                    "parameter", "{\"name\": \"li\"}", "path_with_namespace", SERVICE, "branch", "master", "type", "1",
                    "parameterClassName", "com.hs.demo.HelloProto.HelloRequest", "returnClassName", "com.hs.demo.HelloProto.HelloReply",
                    "parameterTypeIdl", "HelloRequest", "returnTypeIdl", "HelloReply"};
            post("/docApi/onlineTest", call).andExpect(jsonPath("$.payload", containsString("hello li")));
            assertThat(openFiles(new File(config.getClassTempPath()).getCanonicalPath())).isEmpty();
            call[3] = call[3].replace("127.0.0.1", "localhost");
            post("/docApi/onlineTest", call).andExpect(jsonPath("$.msg").value("请求ip未授权，请联系管理员授权！"));
            call[11] = "0";
            post("/docApi/onlineTest", call).andExpect(jsonPath("$.payload", containsString("hello li")));
            call[7] = "platfrom-service/none";
            post("/docApi/onlineTest", call).andExpect(jsonPath("$.msg").value("请先发布SDK后再试！"));
        } finally {
            hello.stop(0);
        }
    }

    /** The files under a folder that this process holds open. */
    private static List<Path> openFiles(String folder) throws Exception {
        List<Path> open = new ArrayList<>();
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Path.of("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    Path target = Files.readSymbolicLink(fd);
                    if (target.startsWith(folder)) {
                        open.add(target);
                    }
                } catch (IOException closedMeanwhile) {
                    // the listing's own descriptor
                }
            }
        }
        return open;
    }

    @Test
    void readsTheOutputOfACommandThatWritesMuchToStderr() {
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThat(
                CommandUtil.executeCommandResult("head -c 200000 /dev/zero | tr '\\0' ' ' >&2; echo done")).isEqualTo("done"));
    }

    @Test
    void refusesAVersionBelowThePublishedOneOrAMissingVersionFile() throws Exception {
        whitelist(SERVICE + "2");
        jdbc.update("INSERT INTO sdk_build (branch, service_name, version) VALUES ('master', ?, '2.0.0')", SERVICE + "2");
        gitFile(SERVICE + "2-idl", "master", "hello.proto", PROTO);
        assertThat(sdkService.SdkBuild("master", SERVICE + "2", "u1001").getMsg()).isEqualTo("idl 项目缺少 x.x.x.version 文件！");
        gitFile(SERVICE + "2-idl", "master", "1.9.0.version", "");
        assertThat(sdkService.SdkBuild("master", SERVICE + "2", "u1001").getMsg()).isEqualTo("版本号不符合规格！");

        // a service name without a group fails before the published jar is deleted
        Path published = Path.of("target/test-stubs/nexus/repository/releases/com/hs/protosdk/platfrom-service/flat-api/1.0.0/flat-api-1.0.0.jar");
        Files.createDirectories(published.getParent());
        Files.write(published, new byte[]{1});
        gitFile("flat-idl", "master", "hello.proto", PROTO);
        gitFile("flat-idl", "master", "1.0.0.version", "");
        assertThat(sdkService.SdkBuild("master", "flat", "u1001").getMsg()).isEqualTo("buildSDK 出现异常！");
        assertThat(published).exists();
    }
}
