/*
 * Bean with Lombok accessors holding a project's description, its group, artifact and version
 * coordinates, and an sdk value.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ProjectRequestEntity {
    private String description;
    private String groupId;
    private String artifactId;
    private String version;
    private String sdk;
}
