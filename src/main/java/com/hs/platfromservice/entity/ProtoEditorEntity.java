/*
 * Plain data holder recording who last updated which file on which branch, and when.
 */
package com.hs.platfromservice.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
public class ProtoEditorEntity {
    private Long id;

	private String branch;
    private String filePath;

    private String updater;

    /**
     * Jackson reads and writes this Date as text in this pattern, interpreted in the GMT+8 zone.
     */
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
    private Date updateDate;

}
