/*
 * Writes a new Gradle project skeleton to disk from templates. The values come from the request,
 * plus the highest master-branch SDK version recorded for the request's SDK.
 * generateProjectStructure creates a uniquely named directory under GEN_PROJECT_TEMP_PATH, renders
 * each template through TemplateRendererUtil into its place, and copies the wrapper jar as raw
 * bytes. Each generated directory and each distribution file from createDistributionFile is
 * recorded in temporaryFiles under the directory's name, so one cleanTempFiles call removes the
 * tree and its archive together. That map is a plain LinkedHashMap held by this single Spring bean
 * and shared by all callers.
 */
package com.hs.platfromservice.service;

import com.hs.platfromservice.PlatfromServiceApplication;
import com.hs.platfromservice.config.ProjectConfig;
import com.hs.platfromservice.entity.ProjectRequestEntity;
import com.hs.platfromservice.repository.SdkBuildRepository;
import com.hs.platfromservice.utils.TemplateRendererUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Service;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.StreamUtils;
import org.springframework.util.StringUtils;

@Service
public class ProjectStructureGeneratorService {

    private static final Logger log = LoggerFactory.getLogger(ProjectStructureGeneratorService.class);

    private File temporaryDirectory;
    private TemplateRendererUtil templateRenderer = new TemplateRendererUtil();
    /**
     * Groups files to delete together, keyed by the generated root directory's name.
     */
    private transient Map<String, List<File>> temporaryFiles = new LinkedHashMap<>();

    @Autowired
    private SdkBuildRepository sdkBuildDao;

    public File generateProjectStructure(ProjectRequestEntity request) {
        Map<String, Object> model = resolveModel(request);
        return generateProjectStructure(request, model);
    }

    /**
     * protoSdk is the last path segment of the SDK plus -api and the version. For example,
     * platfrom-service/user-tag-service with a max version of 1.2.3 gives
     * user-tag-service-api:1.2.3-SNAPSHOT, and with no recorded version it gives
     * user-tag-service-api:0.0.1-SNAPSHOT.
     */
    protected Map<String, Object> resolveModel(ProjectRequestEntity request) {
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("description", request.getDescription());
        model.put("groupId", request.getGroupId());
        model.put("artifactId", request.getArtifactId());
        model.put("version", request.getVersion());
        String maxVersion = sdkBuildDao.getMaxVersionByServiceName("master", request.getSdk());
        if (StringUtils.isEmpty(maxVersion)) {
            maxVersion = "0.0.1";
        }
        String sdk = request.getSdk();
        String sdkBaseName = sdk.substring(sdk.lastIndexOf("/") + 1);
        model.put("protoSdk", sdkBaseName + "-api:" + maxVersion + "-SNAPSHOT");

        return model;
    }

    /**
     * Only a failure to create the temp name is thrown, as IllegalStateException. Failures in
     * writing files or copying the wrapper jar are only logged, so the returned tree can be
     * incomplete.
     */
    protected File generateProjectStructure(ProjectRequestEntity request, Map<String, Object> model) {
        File rootDir;
        new File(ProjectConfig.GEN_PROJECT_TEMP_PATH).mkdirs();
        try {
            // createTempFile is used only to get a unique name. The file is registered, then
            // deleted and recreated as a directory with the same path, so cleanup still finds it
            // by that name.
            rootDir = File.createTempFile("tmp", "", new File(ProjectConfig.GEN_PROJECT_TEMP_PATH));
        }
        catch (IOException ex) {
            throw new IllegalStateException("Cannot create temp dir", ex);
        }
        addTempFile(rootDir.getName(), rootDir);
        rootDir.delete();
        rootDir.mkdirs();
        // The template bytes are turned back into text with the default charset and then written
        // out as UTF-8.
        String gradle = new String(doGenerateGradleBuild(model));
        writeText(new File(rootDir, "build.gradle"), gradle);
        log.info("build.gradle");
        log.info(gradle);
        String settings = new String(doGenerateGradleSettings(model));
        writeText(new File(rootDir, "settings.gradle"), settings);
        log.info("settings.gradle");
        log.info(settings);
        write(new File(rootDir, ".gitignore"), "gitignore.txt", model);
        // groupId dots become folders, so com.hs.generator gives src/main/java/com/hs/generator.
        File src = new File(new File(rootDir, "src/main/java/"), request.getGroupId().replace(".", "/"));
        src.mkdirs();
        write(new File(src, "Application.java"), "Application.java", model);
        File confSrc = new File(new File(rootDir, "src/main/java/"), request.getGroupId().replace(".", "/") + "/conf");
        confSrc.mkdirs();
        write(new File(confSrc, "AhasConfig.java"), "conf/AhasConfig.java", model);
        // The written file names differ from the template names for these two configuration
        // classes.
        write(new File(confSrc, "DruidConfiguration.java"), "conf/UserTagDruidConfiguration.java", model);
        write(new File(confSrc, "UndertowConfiguration.java"), "conf/UserTagUndertowConfiguration.java", model);
        File test = new File(new File(rootDir, "src/test/java/"), request.getGroupId().replace(".", "/"));
        test.mkdirs();
        write(new File(test, "ApplicationTests.java"), "ApplicationTests.java", model);
        File resources = new File(rootDir, "src/main/resources");
        resources.mkdirs();
        write(new File(resources, "application.yml"), "application.yml", model);
        write(new File(rootDir, "gradlew.bat"), "gradlew.bat", model);
        write(new File(rootDir, "gradlew"), "gradlew", model);
        File wrapperDir = new File(rootDir, "gradle/wrapper");
        wrapperDir.mkdirs();
        write(new File(wrapperDir, "gradle-wrapper.properties"), "gradle/wrapper/gradle-wrapper.properties", model);
        // The wrapper jar is binary, so it is copied as is rather than rendered. Files.copy would
        // fail if the target existed, which cannot happen in the freshly created directory.
        ClassPathResource classPathResource = new ClassPathResource("templates/gradle/wrapper/gradle-wrapper_template.jar");
        try (InputStream wrapperJar = classPathResource.getInputStream()) {
            Files.copy(wrapperJar, new File(wrapperDir, "gradle-wrapper.jar").toPath());
        } catch (IOException e) {
            log.error("failed to copy gradle-wrapper.jar", e);
        }
        return rootDir;
    }

    private void addTempFile(String group, File file) {
        this.temporaryFiles.computeIfAbsent(group, (key) -> new ArrayList<>()).add(file);
    }


    private byte[] doGenerateGradleBuild(Map<String, Object> model) {
        return this.templateRenderer.process("starter-build.gradle", model).getBytes();
    }

    private byte[] doGenerateGradleJar(Map<String, Object> model) {
        return this.templateRenderer.process("gradle/wrapper/gradle-wrapper_template.jar", model).getBytes();
    }

    private byte[] doGenerateGradleSettings(Map<String, Object> model) {
        return this.templateRenderer.process("starter-settings.gradle", model).getBytes();
    }

    public void write(File target, String templateName, Map<String, Object> model) {
        String body = this.templateRenderer.process(templateName, model);
        writeText(target, body);
    }

    /**
     * Creates or overwrites the target and writes the body as UTF-8. Errors are logged and not
     * thrown, so callers cannot tell whether the file was written.
     */
    private void writeText(File target, String body) {
        try {
            try (OutputStream stream = new FileOutputStream(target)) {
                StreamUtils.copy(body, Charset.forName("UTF-8"), stream);
            }
        }
        catch (Exception ex) {
            log.error("failed to copy to {}", target.getName(), ex);
        }
    }
    /**
     * Only builds the path; nothing is created on disk. The name is the directory name plus the
     * extension, e.g. tmp123 + .zip, and it is registered under the same group as the directory so
     * cleanTempFiles deletes both.
     */
    public File createDistributionFile(File dir, String extension) {
        File download = new File(getTemporaryDirectory(), dir.getName() + extension);
        addTempFile(dir.getName(), download);
        return download;
    }

    /**
     * Created lazily on first use and then reused by later calls.
     */
    private File getTemporaryDirectory() {
        if (this.temporaryDirectory == null) {
            this.temporaryDirectory = new File(ProjectConfig.GEN_PROJECT_ZIP_TEMP_PATH);
            this.temporaryDirectory.mkdirs();
        }
        return this.temporaryDirectory;
    }

    /**
     * dir must be a directory returned by generateProjectStructure that has not been cleaned yet.
     * Otherwise remove yields null and the isEmpty call throws. Directories are deleted
     * recursively and plain files singly.
     */
    public void cleanTempFiles(File dir) {
        List<File> tempFiles = this.temporaryFiles.remove(dir.getName());
        if (!tempFiles.isEmpty()) {
            tempFiles.forEach((file) -> {
                if (file.isDirectory()) {
                    FileSystemUtils.deleteRecursively(file);
                }
                else if (file.exists()) {
                    file.delete();
                }
            });
        }
    }

    /**
     * Generates a sample project for a fixed request inside a non-web Spring context and logs the
     * path of the root directory.
     */
    public static void main(String[] args) {
        ProjectRequestEntity entity=new ProjectRequestEntity();
        entity.setArtifactId("Pinard");
        entity.setDescription("Test Project");
        entity.setGroupId("com.hs.generator");
        entity.setVersion("0.0.1");
        entity.setSdk("platfrom-service/user-tag-service");
        // the service comes from the application's context (no web server), which injects its repository and settings
        ConfigurableApplicationContext context = new SpringApplicationBuilder(PlatfromServiceApplication.class)
                .web(WebApplicationType.NONE).run(args);
        ProjectStructureGeneratorService service=context.getBean(ProjectStructureGeneratorService.class);
        log.info("generated project: {}", service.generateProjectStructure(entity));
        context.close();
    }
}
