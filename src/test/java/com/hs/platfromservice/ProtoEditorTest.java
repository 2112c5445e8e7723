/*
 * Tests the IDL editing endpoints on one service's -idl project in the git stub data. They cover
 * listing and reading files, creating and renaming version files, creating and updating proto
 * files, and merging release into master. They also check the editor permission and the
 * proto_editor row each change writes.
 */
package com.hs.platfromservice;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.util.FileSystemUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class ProtoEditorTest extends JobTestBase {

    private static final String SERVICE = "platfrom-service/editor";
    /**
     * The release branch folder in the git stub, where edits show up on disk.
     */
    private static final Path RELEASE = GITLAB.resolve(SERVICE + "-idl/release");

    /**
     * The -idl folder is deleted first because it lies outside the per-test table cleanup, so
     * edits made by earlier tests would otherwise remain.
     */
    @BeforeEach
    void project() throws Exception {
        FileSystemUtils.deleteRecursively(GITLAB.resolve(SERVICE + "-idl"));
        gitFile(SERVICE + "-idl", "master", "editor.proto", "syntax = \"proto3\";\n");
        gitFile(SERVICE + "-idl", "release", "editor.proto", "syntax = \"proto3\";\nmessage A {}\n");
        gitFile(SERVICE + "-idl", "release", "1.0.0.version", "");
        gitFile(SERVICE + "-idl", "release", "README.md", "not listed");
        jdbc.update("INSERT INTO editor_user (user_id) VALUES ('u1001')");
    }

    /**
     * protoList lists only the .proto and .version files and leaves out README.md. protoDetail
     * returns the release content, and an unknown service gives 101.
     */
    @Test
    void listsTheIdlFilesAndReadsOne() throws Exception {
        post("/docApi/protoList", "userId", "u1001", "branch", "release", "path_with_namespace", SERVICE)
                .andExpect(jsonPath("$.statusCode").value(200))
                .andExpect(jsonPath("$.payload[*].fileName", containsInAnyOrder("1.0.0.version", "editor.proto")));
        post("/docApi/protoDetail", "userId", "u1001", "branch", "release", "fileName", "editor.proto",
                "filePath", "editor.proto", "path_with_namespace", SERVICE)
                .andExpect(jsonPath("$.payload.content").value("syntax = \"proto3\";\nmessage A {}\n"));
        post("/docApi/protoList", "userId", "u1001", "branch", "release", "path_with_namespace", "platfrom-service/none")
                .andExpect(jsonPath("$.statusCode").value(101));
    }

    /**
     * Creating 1.0.1.version writes the file, and renaming it moves it to 1.0.2.version.
     * proto_editor stores the editor's real name, not the user id. The audit log's total of 2,
     * with the rename first, shows that each change adds a row, newest first. 1.0.3, lacking the
     * .version suffix, is refused with 104.
     */
    @Test
    void createsAndReplacesTheVersionFileAndLogsTheEditorsName() throws Exception {
        post("/docApi/createProtoVersion", "userId", "u1001", "branch", "release", "fileName", "1.0.1.version",
                "filePath", "1.0.1.version", "path_with_namespace", SERVICE).andExpect(jsonPath("$.statusCode").value(200));
        assertThat(RELEASE.resolve("1.0.1.version")).exists();
        post("/docApi/updateProtoVersion", "userId", "u1001", "branch", "release", "oldFileName", "1.0.1.version",
                "oldFilePath", "1.0.1.version", "newFileName", "1.0.2.version", "newFilePath", "1.0.2.version",
                "path_with_namespace", SERVICE).andExpect(jsonPath("$.statusCode").value(200));
        assertThat(RELEASE.resolve("1.0.1.version")).doesNotExist();
        assertThat(RELEASE.resolve("1.0.2.version")).exists();
        assertThat(jdbc.queryForList("SELECT updater FROM proto_editor WHERE file_path = '1.0.2.version'", String.class))
                .containsExactly("张三");
        get("/docApi/getAuditLogList", "pageNum", "1", "pageSize", "10", "userId", "u1001")
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.payload[0].filePath").value("1.0.2.version"));
        post("/docApi/createProtoVersion", "userId", "u1001", "branch", "release", "fileName", "1.0.3",
                "filePath", "1.0.3", "path_with_namespace", SERVICE).andExpect(jsonPath("$.statusCode").value(104));
    }

    /**
     * A second createProtoFile for an existing name gives 101. updateProtoFile replaces the
     * content with exactly the given text, and the create and the update each add a proto_editor
     * row, two in all.
     */
    @Test
    void createsAndUpdatesAProtoFile() throws Exception {
        post("/docApi/createProtoFile", "userId", "u1001", "branch", "release", "fileName", "new.proto",
                "filePath", "new.proto", "content", "message New {}", "path_with_namespace", SERVICE)
                .andExpect(jsonPath("$.statusCode").value(200));
        post("/docApi/createProtoFile", "userId", "u1001", "branch", "release", "fileName", "new.proto",
                "filePath", "new.proto", "content", "message Again {}", "path_with_namespace", SERVICE)
                .andExpect(jsonPath("$.statusCode").value(101));
        post("/docApi/updateProtoFile", "userId", "u1001", "branch", "release", "fileName", "new.proto",
                "filePath", "new.proto", "content", "message Newer {}", "path_with_namespace", SERVICE)
                .andExpect(jsonPath("$.statusCode").value(200));
        assertThat(Files.readString(RELEASE.resolve("new.proto"))).isEqualTo("message Newer {}");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM proto_editor WHERE file_path = 'new.proto'", Integer.class)).isEqualTo(2);
    }

    /**
     * mergeProto brings the release files into master and writes one master proto_editor row whose
     * file_path is the service name.
     */
    @Test
    void mergesReleaseIntoMaster() throws Exception {
        post("/docApi/mergeProto", "userId", "u1001", "path_with_namespace", SERVICE).andExpect(jsonPath("$.statusCode").value(200));
        Path master = GITLAB.resolve(SERVICE + "-idl/master");
        assertThat(master.resolve("1.0.0.version")).exists();
        assertThat(Files.readString(master.resolve("editor.proto"))).contains("message A");
        assertThat(jdbc.queryForList("SELECT branch FROM proto_editor WHERE file_path = ?", String.class, SERVICE))
                .containsExactly("master");
    }

    /**
     * A user not in editor_user gets 105, and no file is written.
     */
    @Test
    void refusesAUserWhoIsNoEditor() throws Exception {
        post("/docApi/createProtoFile", "userId", "u9999", "branch", "release", "fileName", "x.proto",
                "filePath", "x.proto", "content", "message X {}", "path_with_namespace", SERVICE)
                .andExpect(jsonPath("$.statusCode").value(105));
        assertThat(RELEASE.resolve("x.proto")).doesNotExist();
    }
}
