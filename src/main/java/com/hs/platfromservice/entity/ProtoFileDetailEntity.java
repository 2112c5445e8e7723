/*
 * Bean with Lombok accessors for one proto file: its name, its path and its text content.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ProtoFileDetailEntity {

    private String fileName;
    private String filePath;
    private String content;
}
