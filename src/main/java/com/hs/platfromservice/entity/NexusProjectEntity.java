/*
 * Plain data holder for a project's id, branch, path and owner; Lombok generates its accessors and
 * toString.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class NexusProjectEntity {
    int id;
    String description;
    String branch;
    String path_with_namespace;
    String userId;
}
