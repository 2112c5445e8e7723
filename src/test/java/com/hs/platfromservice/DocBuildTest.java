/*
 * End-to-end tests of documentation builds. They write a service's files and its -idl project into
 * the git stub data, start buildDoc and poll the build log until it finishes. Then they check
 * getDoc, the generated HTML and proto output, and projectList.
 */
package com.hs.platfromservice;

import java.io.File;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.notNullValue;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class DocBuildTest extends JobTestBase {

    private static final String SERVICE = "platfrom-service/docdemo";

    /** A small Maven service whose build writes the doc JSON where docJsonPathName expects it. */
    private String pom() {
        // The pom has packaging pom, so mvn clean package compiles nothing and only runs
        // copy-resources in the package phase, copying the doc folder into the parent folder of
        // getDocJsonPathName.
        return "<project><modelVersion>4.0.0</modelVersion><groupId>com.hs</groupId><artifactId>docdemo</artifactId>"
                + "<version>1.0.0</version><packaging>pom</packaging><build><plugins>"
                + "<plugin><artifactId>maven-clean-plugin</artifactId><version>3.2.0</version></plugin>"
                + "<plugin><artifactId>maven-resources-plugin</artifactId><version>3.2.0</version><executions><execution>"
                + "<phase>package</phase><goals><goal>copy-resources</goal></goals><configuration><outputDirectory>"
                + new File(config.getDocJsonPathName()).getParent() + "</outputDirectory>"
                + "<resources><resource><directory>doc</directory></resource></resources>"
                + "</configuration></execution></executions></plugin></plugins></build></project>";
    }

    /**
     * Posts buildDoc as u1001 on master; id and description are the same on every call.
     */
    private org.springframework.test.web.servlet.ResultActions buildDoc(String service) throws Exception {
        return post("/docApi/buildDoc", "id", "1", "description", "demo", "branch", "master",
                "path_with_namespace", service, "userId", "u1001");
    }

    /**
     * getDoc answers 104 before any build. The first buildDoc is accepted with 200, and an
     * immediate second call gets 102. Once the log shows the mvn command and BUILD SUCCESS, getDoc
     * returns the methods from doc.json, the HTML named after the proto holds its message, the
     * proto is copied, and projectList shows an update date.
     */
    @Test
    void buildsTheDocumentOfAServiceAndItsIdl() throws Exception {
        whitelist(SERVICE);
        gitFile(SERVICE, "master", "pom.xml", pom());
        gitFile(SERVICE, "master", "doc/doc.json", "{\"project\":\"docdemo\",\"services\":[{\"service\":\"Greeter\","
                + "\"methods\":[{\"method\":\"sayHello\",\"parameterClassName\":\"com.hs.demo.HelloProto.HelloRequest\","
                + "\"returnClassName\":\"com.hs.demo.HelloProto.HelloReply\",\"ignored\":1}]}]}");
        gitFile(SERVICE + "-idl", "master", "docdemo.proto", "syntax = \"proto3\";\nmessage HelloRequest { string name = 1; }\n");
        gitFile(SERVICE + "-idl", "master", "1.0.0.version", "");
        get("/docApi/getDoc", "path_with_namespace", SERVICE, "branch", "master", "userId", "u1001")
                .andExpect(jsonPath("$.statusCode").value(104));

        buildDoc(SERVICE).andExpect(jsonPath("$.statusCode").value(200));
        buildDoc(SERVICE).andExpect(jsonPath("$.statusCode").value(102));
        assertThat(awaitLog(SERVICE, "master", "doc")).contains("==>mvn clean package", "BUILD SUCCESS");

        get("/docApi/getDoc", "path_with_namespace", SERVICE, "branch", "master", "userId", "u1001")
                .andExpect(jsonPath("$.statusCode").value(200))
                .andExpect(jsonPath("$.payload[0].methods[0].returnClassName").value("com.hs.demo.HelloProto.HelloReply"));
        assertThat(new File(config.getHtmlOutPath() + "master/" + SERVICE + "/docdemo.html")).content().contains("HelloRequest");
        assertThat(new File(config.getProtoOutPath() + "master/" + SERVICE + "/docdemo.proto")).exists();
        get("/docApi/projectList", "userId", "u1001", "branch", "master")
                .andExpect(jsonPath("$.payload[0].updateDate", notNullValue()));
    }

    /**
     * Both services must end with getDoc 105: missing has no files in the git data, and docfail's
     * gradlew writes a doc JSON but exits with status 1. buildDoc still answers 200 at once, and
     * the JSON from the failed build is not served.
     */
    @Test
    void aServiceThatCannotBeFetchedOrBuiltGivesTheBuildError() throws Exception {
        String failing = "platfrom-service/docfail";
        gitFile(failing, "master", "build.gradle", "");
        gitFile(failing, "master", "gradlew", "#!/bin/sh\nmkdir -p " + new File(config.getDocJsonPathName()).getParent()
                + "\necho '{\"services\":[]}' > " + config.getDocJsonPathName() + "\necho BUILD FAILED\nexit 1\n");
        gitFile(failing + "-idl", "master", "1.0.0.version", "");
        for (String service : new String[]{"platfrom-service/missing", failing}) {
            buildDoc(service).andExpect(jsonPath("$.statusCode").value(200));
            awaitLog(service, "master", "doc");
            get("/docApi/getDoc", "path_with_namespace", service, "branch", "master", "userId", "u1001")
                    .andExpect(jsonPath("$.statusCode").value(105));
        }
    }

    /**
     * A path_with_namespace containing .. is refused with 101, and a log type other than doc or
     * sdk, here jar, gets 201.
     */
    @Test
    void refusesAPathThatLeavesItsFolder() throws Exception {
        buildDoc("platfrom-service/../etc").andExpect(jsonPath("$.statusCode").value(101));
        get("/docApi/getBuildExecLog", "serveName", SERVICE, "branch", "master", "type", "jar")
                .andExpect(jsonPath("$.statusCode").value(201));
    }
}
