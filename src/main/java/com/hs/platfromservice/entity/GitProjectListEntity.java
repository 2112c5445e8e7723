/*
 * Plain data holder for a project row with branch, owner and test and production URLs, with
 * Lombok-generated accessors and toString.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GitProjectListEntity {
    int id;

    String description;
    String branch;
    String path_with_namespace;
    String userId;
    String testUrl;
    String prodUrl;
    String updateDate;
}
