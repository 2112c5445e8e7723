/*
 * Sends one form-encoded POST through a freshly created default Apache HttpClient and returns the
 * response body decoded as UTF-8.
 */
package com.hs.platfromservice.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP请求工具类
 */
public class HttpUtil {

    /**
     * 以表单方式POST，返回响应内容
     */
    public static String sendPost(String url, String formBody) throws IOException {
        HttpPost post = new HttpPost(url);
        // formBody is sent as given, so it must already be encoded as name=value pairs joined by
        // &, e.g. a=1&b=2.
        post.setEntity(new StringEntity(formBody, ContentType.APPLICATION_FORM_URLENCODED));
        // Try-with-resources closes both the response and the client after the body is read. I/O
        // errors propagate, and the body is returned whatever the status code.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(post)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
