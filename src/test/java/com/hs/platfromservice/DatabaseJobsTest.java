/*
 * Tests of list, search, audit and versioning behaviour backed by database tables. Each test seeds
 * rows with JDBC, then either calls the HTTP API through the logged-in session from JobTestBase or
 * calls a repository or service directly. The base class empties these tables before each test, so
 * the rows seeded here are the only data.
 */
package com.hs.platfromservice;

import com.hs.platfromservice.entity.ProjectLatestBuildEntity;
import com.hs.platfromservice.repository.DocBuildRepository;
import com.hs.platfromservice.service.SdkService;

import java.util.Date;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class DatabaseJobsTest extends JobTestBase {

    @Autowired
    private DocBuildRepository docBuildRepository;
    @Autowired
    private SdkService sdkService;

    /**
     * Inserts one sdk_build row whose nexus_url is derived from the version, as a .jar address
     * ending in that version.
     */
    private void sdkBuild(String branch, String service, String version, String date) {
        jdbc.update("INSERT INTO sdk_build (branch, service_name, version, nexus_url, update_date) VALUES (?, ?, ?, ?, ?)",
                branch, service, version, "http://nexus/" + version + ".jar", date);
    }

    /**
     * With no whitelist rows, projectList answers 103. With two whitelisted services and a
     * doc_build row for user only, both are listed, order first, and user carries that row's
     * update date as formatted text.
     */
    @Test
    void projectListShowsTheWhitelistWithTheLastDocBuild() throws Exception {
        get("/docApi/projectList", "userId", "u1001", "branch", "master").andExpect(jsonPath("$.statusCode").value(103));
        whitelist("platfrom-service/order", "platfrom-service/user");
        jdbc.update("INSERT INTO doc_build (branch, path_with_namespace, update_date) VALUES ('master', 'platfrom-service/user', '2026-03-04 05:06:07')");
        get("/docApi/projectList", "userId", "u1001", "branch", "master")
                .andExpect(jsonPath("$.statusCode").value(200))
                .andExpect(jsonPath("$.payload[*].path_with_namespace", contains("platfrom-service/order", "platfrom-service/user")))
                .andExpect(jsonPath("$.payload[1].updateDate").value("2026-03-04 05:06:07"));
    }

    /**
     * The keyword use matches only user. Of its two master SDK builds the later date is reported,
     * so the date comes from the newest build.
     */
    @Test
    void searchProjectFiltersByKeywordWithTheNewestMasterSdkDate() throws Exception {
        whitelist("platfrom-service/order", "platfrom-service/user");
        sdkBuild("master", "platfrom-service/user", "1.0.0", "2026-01-01 00:00:00");
        sdkBuild("master", "platfrom-service/user", "1.0.1", "2026-02-01 00:00:00");
        get("/docApi/searchProject", "keyWord", "use", "userId", "u1001")
                .andExpect(jsonPath("$.payload", hasSize(1)))
                .andExpect(jsonPath("$.payload[0].path_with_namespace").value("platfrom-service/user"))
                .andExpect(jsonPath("$.payload[0].updateDate").value("2026-02-01 00:00:00"));
    }

    /**
     * There are two builds on master and one on release. The branch alone selects the two master
     * rows, and adding path_with_namespace narrows them to order's master build, 2.0.0 rather than
     * release's 2.1.0.
     */
    @Test
    void sdkListGivesTheBuildsOfABranchOrOfOneService() throws Exception {
        sdkBuild("master", "platfrom-service/user", "1.0.0", "2026-01-01 00:00:00");
        sdkBuild("master", "platfrom-service/order", "2.0.0", "2026-01-02 00:00:00");
        sdkBuild("release", "platfrom-service/order", "2.1.0", "2026-01-03 00:00:00");
        post("/docApi/sdkList", "userId", "u1001", "branch", "master").andExpect(jsonPath("$.payload", hasSize(2)));
        post("/docApi/sdkList", "userId", "u1001", "branch", "master", "path_with_namespace", "platfrom-service/order")
                .andExpect(jsonPath("$.payload[*].version", contains("2.0.0")));
    }

    /**
     * Three release edits by u1001 have rising dates. Before u1001 is an editor, the page is
     * empty. Afterwards, page 2 of size 2 holds only f1 with a total of 3, so pages run newest
     * first. A page size of 101 is refused with 201.
     */
    @Test
    void auditLogPagesTheEditsForEditorsOnly() throws Exception {
        for (int i = 1; i <= 3; i++) {
            jdbc.update("INSERT INTO proto_editor (branch, file_path, updater, update_date) VALUES ('release', ?, 'u1001', ?)",
                    "f" + i + ".proto", "2026-01-0" + i + " 00:00:00");
        }
        get("/docApi/getAuditLogList", "pageNum", "1", "pageSize", "2", "userId", "u1001")
                .andExpect(jsonPath("$.payload", hasSize(0)));
        jdbc.update("INSERT INTO editor_user (user_id) VALUES ('u1001')");
        get("/docApi/getAuditLogList", "pageNum", "2", "pageSize", "2", "userId", "u1001")
                .andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.payload[*].filePath", contains("f1.proto")));
        get("/docApi/getAuditLogList", "pageNum", "1", "pageSize", "101", "userId", "u1001")
                .andExpect(jsonPath("$.statusCode").value(201));
    }

    /**
     * Inserting the same branch and path twice must leave one row holding the second date, which
     * is after the epoch time 0. So insertOrUpdate replaces the row and does not add another.
     */
    @Test
    void docBuildInsertOrUpdateReplacesTheRowOfABranchAndPath() {
        ProjectLatestBuildEntity build = new ProjectLatestBuildEntity();
        build.setBranch("master");
        build.setPathWithNamespace("platfrom-service/user");
        build.setUpdateDate(new Date(0));
        docBuildRepository.insertOrUpdate(build);
        build.setUpdateDate(new Date());
        docBuildRepository.insertOrUpdate(build);
        assertThat(docBuildRepository.getDocBuildByServiceName("master", "platfrom-service/user"))
                .singleElement().extracting(ProjectLatestBuildEntity::getUpdateDate).matches(d -> d.getTime() > 0);
    }

    /**
     * With nothing published, any version passes. The published 1.10.0 is above 1.2.0 numerically,
     * though not as text. Against it, 1.10.0 and 1.10.1 pass, while 1.9.9 fails, which as text
     * would sort higher. A non-numeric part such as 1.x.0 fails.
     */
    @Test
    void sdkVersionMustNotFallBelowThePublishedOne() {
        assertThat(sdkService.verifySdkBuild("master", "platfrom-service/user", "0.0.1")).isTrue();
        sdkBuild("master", "platfrom-service/user", "1.2.0", "2026-01-01 00:00:00");
        sdkBuild("master", "platfrom-service/user", "1.10.0", "2026-01-02 00:00:00");
        assertThat(sdkService.verifySdkBuild("master", "platfrom-service/user", "1.10.0")).isTrue();
        assertThat(sdkService.verifySdkBuild("master", "platfrom-service/user", "1.10.1")).isTrue();
        assertThat(sdkService.verifySdkBuild("master", "platfrom-service/user", "1.9.9")).isFalse();
        assertThat(sdkService.verifySdkBuild("master", "platfrom-service/user", "1.x.0")).isFalse();
    }
}
