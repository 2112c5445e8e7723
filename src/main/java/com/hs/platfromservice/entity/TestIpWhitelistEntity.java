/*
 * Plain data holder for one whitelisted IP with its description and an integer delete flag.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestIpWhitelistEntity {
    private Long id;

    private String ip;

    private String description;

    private Integer isDelete;



}
