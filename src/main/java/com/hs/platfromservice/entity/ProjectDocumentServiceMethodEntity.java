/*
 * Bean with Lombok accessors for one documented service method: its name, its value, and the class
 * names and IDL text of its parameter and return.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ProjectDocumentServiceMethodEntity {
    String method;
    String value;
    String parameterClassName;
    String returnClassName;
    String parameterTypeIdl;
    String returnTypeIdl;
}
