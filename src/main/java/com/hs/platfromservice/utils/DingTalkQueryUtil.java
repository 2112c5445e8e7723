/*
 * Looks up a user's name by user id: it sends a protobuf UserInfoRequest as a POST body to the
 * DingTalk service whose host and port come from ProjectConfig, then parses a UserInfoResponse
 * from the reply. A non-200 status or any exception is logged and gives null.
 */
package com.hs.platfromservice.utils;

import com.hs.dingtalk.proto.UserInfoProto;
import com.hs.platfromservice.config.ProjectConfig;

import java.net.URI;

import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DingTalkQueryUtil {

  private static final Logger log = LoggerFactory.getLogger(DingTalkQueryUtil.class);

  public static String getUserDetailsByUserId(String userId) {
    // closing the client also releases the response's connection
    try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
      // The multi-argument URI constructor quotes illegal characters in the path.
      URI uri = new URI("http", null, ProjectConfig.DINGTALK_SERVER_IP, ProjectConfig.DINGTALK_SERVER_PORT,
          "/dingtalk/user/getUserInfo", "", null);
      HttpPost post = new HttpPost(uri);
      UserInfoProto.UserInfoRequest.Builder builder = UserInfoProto.UserInfoRequest.newBuilder();
      builder.setUserId(userId);
      post.setEntity(new ByteArrayEntity(builder.build().toByteArray()));
      post.setHeader("Content-Type", "application/x-protobuf");
      CloseableHttpResponse response = httpClient.execute(post);
      // Only a 200 reply is parsed; the body is read as raw protobuf bytes, so other content fails
      // in parseFrom and ends in the catch with null.
      if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        UserInfoProto.UserInfoResponse resp = UserInfoProto.UserInfoResponse
            .parseFrom(response.getEntity().getContent());
        // Only the user name is taken from the nested user info.
        return resp.getUserInfo().getUserName();
      }
      log.error("getUserDetailsByUserId failed for userId: {}, status code: {}", userId, response.getStatusLine().getStatusCode());
      return null;
    } catch (Exception e) {
      // The exception is logged through toString, so no stack trace reaches the log.
      log.error("getUserDetailsByUserId failed for userId: {}", userId);
      log.error(e.toString());
      return null;
    }
  }
}
