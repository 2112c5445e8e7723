/*
 * Calls a protobuf HTTP endpoint for online testing and returns the decoded response as JSON. The
 * message classes are loaded from the service's published SDK jar. A call checks the URL and,
 * unless skipped, its host against an IP whitelist, then downloads the jar named in the first SDK
 * build record into a temporary directory and loads classes from it with MyClassLoader. JSON input
 * is turned into a protobuf body through the generated newBuilder method, and the reply goes back
 * through parseFrom. Every failure is returned as an error JsonResult instead of being thrown. The
 * finally block closes the loader and the HTTP client and deletes the downloaded jar.
 */
package com.hs.platfromservice.service;

import com.google.protobuf.Message;
import com.googlecode.protobuf.format.JsonFormat;
import com.hs.platfromservice.config.MyClassLoader;
import com.hs.platfromservice.config.ProjectConfig;
import com.hs.platfromservice.entity.SdkBuildEntity;
import com.hs.platfromservice.entity.TestIpWhitelistEntity;
import com.hs.platfromservice.repository.SdkBuildRepository;
import com.hs.platfromservice.repository.TestIpWhitelistRepository;
import com.hs.platfromservice.utils.DownLoadUtil;
import com.hs.platfromservice.utils.JsonResult;
import com.hs.platfromservice.utils.StatusUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.List;

import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OnlineTestService {

    private static final Logger log = LoggerFactory.getLogger(OnlineTestService.class);

    @Autowired
    private SdkBuildRepository sdkBuildDao;

    @Autowired
    private TestIpWhitelistRepository testIpWhitelistDao;


    /**
     * parameterClassName and returnClassName are dotted names whose last dot separates an outer
     * class from a nested message class; parameter is the request body as protobuf JSON text.
     */
    public JsonResult onlineTest(String url, String parameter, String serveName, String branch, Integer type,
                                 String parameterClassName, String returnClassName, String parameterTypeIdl, String returnTypeIdl) {

        if (StringUtils.isEmpty(url)) {
            return new JsonResult(StatusUtil.ERROR, "请求地址不能为空！");
        }
        try {
            URL u = new URL(url);
            // Only type 0 skips the whitelist; a null type or any other value looks up the URL's
            // host.
            if (type == null || type != 0) {// 0：跳过ip白名单校验
                TestIpWhitelistEntity whiteList = testIpWhitelistDao.getTestIpWhitelistByIp(u.getHost());
                if (whiteList == null) {
                    return new JsonResult(StatusUtil.ERROR, "请求ip未授权，请联系管理员授权！");
                }
            }
        } catch (Exception e) {
            log.error("请求url填写不规范!" , e);
            return new JsonResult(StatusUtil.ERROR, "请求url填写不规范，请正确填写！");
        }

        List<SdkBuildEntity> list = sdkBuildDao.getSdkBuildByServiceName(branch, serveName);
        if (list == null || list.isEmpty()) {
            return new JsonResult(StatusUtil.ERROR, "请先发布SDK后再试！");
        }

        // Only the first build record is used. The jar name is the last path segment of its Nexus
        // URL, so .../foo-1.0.jar gives foo-1.0.jar.
        String nexusUrl = list.get(0).getNexusUrl();
        String jarName = nexusUrl.substring(nexusUrl.lastIndexOf("/") + 1);
        String jarPath = ProjectConfig.CLASS_TEMP_PATH;// jar临时存放目录
        String jarPathName = jarPath + File.separator + jarName;
        boolean downLoadFlag = DownLoadUtil.downLoad(nexusUrl, jarName, jarPath);
        if (!downLoadFlag) {
            return new JsonResult(StatusUtil.ERROR, "获取SDK失败！");
        }

        // httpclient client
        CloseableHttpClient httpClient = HttpClients.createDefault();

        MyClassLoader loader = null;
        Class<?> parameterClass;
        Class<?> returnClass;

        try {
            log.info("反射加载jar:" + jarPathName);
            loader = new MyClassLoader(jarPathName);

            for (URL u : loader.getURLs()) {
                log.info("================:" + u.toString());
            }

            URI uri = new URI(url);
            HttpPost post = new HttpPost(uri);

            // With no parameter IDL the POST is sent without a body, but the protobuf content type
            // is still set below.
            if (StringUtils.isNotEmpty(parameterTypeIdl)) {// 请求参数，不为空，都为proto类型；反之请求参数为空，返回值必定有proto定义
                // getClazzTarget turns Outer.Inner into Outer$Inner, the binary name the class
                // loader needs for a nested class.
                parameterClass = loader.loadClass(getClazzTarget(parameterClassName)); // java编码需要加载内部类，所以内部类需要加$
                Message.Builder parameterBuilder = json2proto(parameterClass, parameter);
                if (parameterBuilder == null) {
                    return new JsonResult(StatusUtil.ERROR, "json转换Message失败！");
                }
                post.setEntity(new ByteArrayEntity(parameterBuilder.build().toByteArray()));
            }

            post.setHeader("Content-Type", "application/x-protobuf");
            HttpResponse response = httpClient.execute(post);

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) { //判断请求状态
                log.info("测试调用错误！:" + statusCode);
                return new JsonResult(StatusUtil.ERROR, "调用报错：" + statusCode);
            }
            // The return class is only loaded once the status is 200, so a non-200 reply never
            // touches returnClassName.
            returnClass = loader.loadClass(getClazzTarget(returnClassName));
            String json = proto2json(returnClass, response.getEntity().getContent());
            if (StringUtils.isEmpty(json)) {
                return new JsonResult(StatusUtil.ERROR, "Message转换json失败！");
            }
            log.info("返回值json:" + json);
            return new JsonResult(json);
        } catch (HttpHostConnectException e) {
            log.error("连接失败，404！", e);
            return new JsonResult(StatusUtil.ERROR, "连接失败，404");
        } catch (Exception e) {
            log.error("调用异常！", e);
            return new JsonResult(StatusUtil.ERROR, "调用异常！");
        } finally {
            /*
             * 删除临时jar，并释放内存
             */
            IOUtils.closeQuietly(loader);
            IOUtils.closeQuietly(httpClient);
            loader = null;
            parameterClass = null;
            returnClass = null;
            // Deleting the jar means every test call downloads the SDK again.
            File jarFile = new File(jarPathName);
            if (jarFile.exists() && jarFile.isFile()) {
                jarFile.delete();
            }
        }
    }

    /**
     * Calls the generated static newBuilder (so the invoke receiver is null) and merges the JSON
     * into it. A null json is treated as empty input. Returns null on any failure, which
     * onlineTest turns into an error result.
     */
    private Message.Builder json2proto(Class<?> cls, String json) {
        json = json == null ? "" : json;
        try {
            Method method = cls.getMethod("newBuilder");
            log.info("反射方法:" + method.getName());
            Message.Builder builder = (Message.Builder) method.invoke(null);
            // getBytes uses the platform default charset, so non-ASCII JSON depends on the JVM's
            // encoding.
            new JsonFormat().merge(new ByteArrayInputStream(json.getBytes()), builder);
            return builder;
        } catch (Exception e) {
            log.error("json 转 proto 出现异常", e);
            return null;
        }
    }

    /**
     * Reads the whole response body and passes it to the generated static parseFrom(byte[]); the
     * receiver argument is ignored for a static method. Returns an empty string on failure, which
     * the caller reports as an error.
     */
    private String proto2json(Class<?> cls, InputStream proto) {
        try {
            Method method = cls.getMethod("parseFrom", byte[].class);
            byte[] bytes = toByteArray(proto);
            Message message = (Message) method.invoke(Message.class, bytes);
            log.info("message:" + message.toString());
            String json = new JsonFormat().printToString(message);
            log.info("json:" + json);
            return json;
        } catch (Exception e) {
            log.error("proto 转 json 出现异常", e);
            return "";
        }
    }

    /**
     * Replaces the last dot with $, e.g. com.x.Proto.Req becomes com.x.Proto$Req. A name with no
     * dot gives position -1, and the array write throws; onlineTest catches that and reports its
     * generic error.
     */
    private String getClazzTarget(String className) {
        int pos = className.lastIndexOf(".");
        byte[] clazzTarget = className.getBytes();
        clazzTarget[pos] = '$';
        return new String(clazzTarget);
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1; the stream itself is left open
     * for its owner to close.
     */
    private byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
        return output.toByteArray();
    }

}
