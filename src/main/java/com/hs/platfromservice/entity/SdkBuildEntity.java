/*
 * Serializable data holder for an SDK build record: branch, service, version, repository URL and
 * description, plus creator and updater audit fields.
 */
package com.hs.platfromservice.entity;

import com.fasterxml.jackson.annotation.JsonFormat;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;

@Getter
@Setter
@ToString
public class SdkBuildEntity implements Serializable {
    /**
     * Fixed serialization id, so serialized instances stay readable as long as this value is
     * unchanged.
     */
    static final long serialVersionUID = 55L;

    private Long id;

    private String branch;

    private String serviceName;

    private String version;

    private String nexusUrl;

    private String description;

    private Integer isDelete;

    private String creater;

    /**
     * Both dates use this pattern in GMT+8 when Jackson converts them to and from text.
     */
    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
    private Date createDate;

    private String updater;

    @JsonFormat(pattern="yyyy-MM-dd HH:mm:ss", timezone="GMT+8")
    private Date updateDate;
}
