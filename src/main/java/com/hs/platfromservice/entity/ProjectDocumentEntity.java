/*
 * Top level of a document tree, pairing a project name with its list of service entries.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class ProjectDocumentEntity {
    String project;
    List<ProjectDocumentServiceEntity> services;

}
