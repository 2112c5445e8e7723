/*
 * Plain data holder describing one jar: its project, jar name, version and full file path.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class NexusUploadEntity {
    String gitProject;
    String jarName;
    String version;
    String jarFullPath;
}
