/*
 * Response body with a numeric status code and a message; Lombok generates the accessors.
 */
package com.hs.platfromservice.vo;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class CommonResultVo {
    int StatusCode;
    String msg;
}
