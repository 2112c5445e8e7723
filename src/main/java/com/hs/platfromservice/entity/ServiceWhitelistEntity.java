/*
 * Plain data holder for one service whitelist entry: its test and production URLs, description and
 * an integer delete flag.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ServiceWhitelistEntity {
    private Long id;

    private String serviceName;

    private String testUrl;

    private String prodUrl;

    private String description;

    private Integer isDelete;

}
