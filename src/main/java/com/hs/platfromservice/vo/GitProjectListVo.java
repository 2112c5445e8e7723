/*
 * Response body that pairs a status code and a message with a list of Git project entities; Lombok
 * generates the accessors and toString.
 */
package com.hs.platfromservice.vo;

import com.hs.platfromservice.entity.GitProjectListEntity;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GitProjectListVo {
    int StatusCode;
    String msg;
    List<GitProjectListEntity> payload;
}
