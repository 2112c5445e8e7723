package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * One entry of the Nexus snapshot folder listing.
 */
@Getter
@Setter
@ToString
public class SnapshotsEntity {
    private String text;
    private String lastModified;
}
