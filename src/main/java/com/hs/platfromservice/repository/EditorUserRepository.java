/*
 * Mapper that resolves a token to a user id; AuditLogService returns an empty page when the result
 * is null.
 */
package com.hs.platfromservice.repository;

public interface EditorUserRepository {

    String getUserId(String token);
}
