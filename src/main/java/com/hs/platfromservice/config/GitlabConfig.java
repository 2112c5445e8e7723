/*
 * Builds the application's single GitLab client from the server URL and private token held in
 * ProjectConfig, with request and response logging switched on, so other beans can inject it ready
 * to use.
 */
package com.hs.platfromservice.config;

import org.gitlab4j.api.GitLabApi;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GitlabConfig {

    private static final Logger log = LoggerFactory.getLogger(GitlabConfig.class);

    @Autowired
    private ProjectConfig config;

    @Bean
    public GitLabApi getGitLabApi() {
        // Reads the injected instance getters, not the static copies that ProjectConfig fills
        // later in its init.
        GitLabApi gitLabApi = new GitLabApi(config.getGitUrl(), config.getGitPrivateToken());
        gitLabApi.enableRequestResponseLogging();
        log.info("构建GitLabApi成功：{}", gitLabApi.getGitLabServerUrl());
        return gitLabApi;
    }
}
