/*
 * Tests the session login. The base class has already logged in, so version works until loginOut,
 * and the SSO ticket decides whether loginIn succeeds.
 */
package com.hs.platfromservice;

import org.junit.jupiter.api.Test;

import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

class LoginTest extends JobTestBase {

    /**
     * After loginOut the same session is refused with 402, so logging out removes the user from
     * it.
     */
    @Test
    void versionNeedsALoggedInSessionAndLogoutEndsIt() throws Exception {
        get("/docApi/version").andExpect(content().string("0.0.1"));
        post("/docApi/loginOut", "userId", "u1001").andExpect(jsonPath("$.statusCode").value(200));
        get("/docApi/version").andExpect(jsonPath("$.statusCode").value(402));
    }

    @Test
    void ticketKnownToTheSsoLogsInAndAnUnknownOneDoesNot() throws Exception {
        // Clearing session makes each login a fresh request. The known ticket yields u1001 and the
        // real name from the SSO stub data; an unknown ticket gets 201.
        session = null;
        post("/docApi/loginIn", "st", "ST-demo-ticket")
                .andExpect(jsonPath("$.statusCode").value(200))
                .andExpect(jsonPath("$.payload.userId").value("u1001"))
                .andExpect(jsonPath("$.payload.realname").value("张三"));
        post("/docApi/loginIn", "st", "ST-unknown")
                .andExpect(jsonPath("$.statusCode").value(201))
                .andExpect(jsonPath("$.msg").value("登录失败！"));
    }
}
