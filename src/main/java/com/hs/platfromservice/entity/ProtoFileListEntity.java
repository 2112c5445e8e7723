/*
 * Plain data holder for one listed file: its name, path and an update date kept as plain text.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ProtoFileListEntity {

    private String fileName;
    private String filePath;

    private String updateDate;
}
