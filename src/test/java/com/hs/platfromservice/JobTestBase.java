/*
 * Shared base for integration tests. It boots the whole Spring application with MockMvc and starts
 * four stub servers, whose URLs and ports come from ProjectConfig, once per JVM. Before each test
 * it empties the tables and logs in, so later requests carry that session. Helpers send
 * parameterised GET and POST calls, seed whitelist rows and git files, and poll build logs.
 */
package com.hs.platfromservice;

import com.hs.platfromservice.config.ProjectConfig;
import com.jayway.jsonpath.JsonPath;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpMethod;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.FileSystemUtils;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.request;

/**
 * Runs the program against MariaDB and the stand-ins of stubs/, started once for all tests with
 * their data under target/test-stubs.
 */
@SpringBootTest(properties = "workDir=${java.io.tmpdir}/platfrom-service-test/")
@AutoConfigureMockMvc
public abstract class JobTestBase {

    /**
     * Absolute root of the git stub data; gitFile writes each file at project/branch/path beneath
     * it.
     */
    protected static final Path GITLAB = Path.of("target/test-stubs/gitlab").toAbsolutePath();
    /**
     * The marker awaitLog waits for before treating a build log as complete.
     */
    protected static final String FINISH = "============finish============";
    /**
     * Stub processes are kept in a static list so one set serves every test in the JVM; an empty
     * list means none have been started yet.
     */
    private static final List<Process> stubs = new ArrayList<>();

    @Autowired
    protected MockMvc mvc;
    @Autowired
    protected JdbcTemplate jdbc;
    @Autowired
    protected ProjectConfig config;

    protected MockHttpSession session;

    /**
     * Under the lock, only the first call wipes old stub data and the doc folder's parent, starts
     * the stubs, adds a shutdown hook that destroys them, and waits for each port. Every call then
     * empties the six tables and logs in again.
     */
    @BeforeEach
    void startStubsAndLogIn() throws Exception {
        synchronized (stubs) {
            if (stubs.isEmpty()) {
                FileSystemUtils.deleteRecursively(new File("target/test-stubs"));
                FileSystemUtils.deleteRecursively(new File(config.getDocPath()).getParentFile());
                Files.createDirectories(GITLAB);
                stub(config.getGitUrl(), "GitLabStub.java", GITLAB.toString(), config.getGitPrivateToken());
                stub(config.getNexusReleaseUrl(), "NexusStub.java", "target/test-stubs/nexus", config.getNexusUser(), config.getNexusPassword());
                stub(config.getSsoUrl(), "SsoStub.java", "stubs/data/sso-users.txt");
                stub("http://127.0.0.1:" + config.getDingtalkServerPort(), "DingTalkStub.java", "stubs/data/dingtalk-users.properties");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> stubs.forEach(Process::destroy)));
                for (String url : new String[]{config.getGitUrl(), config.getNexusReleaseUrl(), config.getSsoUrl()}) {
                    waitForPort(URI.create(url).getPort());
                }
                waitForPort(config.getDingtalkServerPort());
            }
        }
        for (String table : new String[]{"service_whitelist", "test_ip_whitelist", "sdk_build", "doc_build", "proto_editor", "editor_user"}) {
            jdbc.update("DELETE FROM " + table);
        }
        // session is cleared first so the login request goes out without the previous session; the
        // session it creates is then reused by every later call.
        session = null;
        session = (MockHttpSession) post("/docApi/loginIn", "st", "ST-demo-ticket").andReturn().getRequest().getSession();
    }

    private static void stub(String url, String... args) throws IOException {
        List<String> command = new ArrayList<>(List.of("java", "stubs/" + args[0], String.valueOf(URI.create(url).getPort())));
        command.addAll(List.of(args).subList(1, args.length));
        stubs.add(new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File("target/test-stubs/" + args[0] + ".log")).start());
    }

    /**
     * Tries to connect every 100 ms, up to 300 times, giving a stub about 30 seconds to listen.
     */
    private static void waitForPort(int port) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stand-in did not start on port " + port);
    }

    protected ResultActions get(String url, String... params) throws Exception {
        return perform(request(HttpMethod.GET, url), params);
    }

    protected ResultActions post(String url, String... params) throws Exception {
        return perform(request(HttpMethod.POST, url), params);
    }

    /**
     * params are name/value pairs: an even index holds a name and the next entry its value, so an
     * odd count throws ArrayIndexOutOfBoundsException.
     */
    private ResultActions perform(MockHttpServletRequestBuilder request, String... params) throws Exception {
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        if (session != null) {
            request.session(session);
        }
        return mvc.perform(request);
    }

    protected void whitelist(String... services) {
        for (String service : services) {
            jdbc.update("INSERT INTO service_whitelist (service_name, description) VALUES (?, ?)", service, service + " desc");
        }
    }

    /**
     * The body is decoded as UTF-8 so non-ASCII messages compare correctly.
     */
    protected static String body(ResultActions result) throws Exception {
        return result.andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
    }

    /** Writes a file of a project's branch into the GitLab stand-in's data. */
    protected static void gitFile(String project, String branch, String path, String content) throws IOException {
        Path file = GITLAB.resolve(project).resolve(branch).resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads a service's build log until its finish marker, as the front end does. */
    protected String awaitLog(String service, String branch, String type) throws Exception {
        // Polls every 200 ms, up to 1800 times, which is about six minutes.
        for (int i = 0; i < 1800; i++) {
            String log = JsonPath.read(body(get("/docApi/getBuildExecLog", "serveName", service, "branch", branch, "type", type)), "$.payload");
            if (log.contains(FINISH)) {
                return log;
            }
            Thread.sleep(200);
        }
        throw new IllegalStateException("build of " + service + " did not finish");
    }
}
