/*
 * Plain data holder for a user's id, status, type, names and contact details, with
 * Lombok-generated getters, setters and toString.
 */
package com.hs.platfromservice.entity;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class LoginUser {

    private String userId;

    private Integer status;

    private Integer userType;

    private String username;

    private String realname;

    private String mobile;

    private String email;




}
