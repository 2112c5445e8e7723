/*
 * Plain data holder for a build record with branch, project path, owner and a timestamp.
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
public class ProjectLatestBuildEntity {

        int id;

        String branch;

        String pathWithNamespace;

        String userId;



        /**
         * Jackson reads and writes this Date as text in this pattern, interpreted in the GMT+8
         * zone.
         */
        @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
        Date updateDate;

}
