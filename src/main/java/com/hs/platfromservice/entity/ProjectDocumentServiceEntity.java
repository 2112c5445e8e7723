/*
 * Middle level of the document tree: one service with its module, value and version, holding its
 * own list of method entries.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class ProjectDocumentServiceEntity {
    String service;
    String module;
    String value;
    String version;
    List<ProjectDocumentServiceMethodEntity> methods;
}
