CREATE TABLE IF NOT EXISTS service_whitelist (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    service_name VARCHAR(255) NOT NULL,
    test_url VARCHAR(255),
    prod_url VARCHAR(255),
    description VARCHAR(255),
    is_delete INT NOT NULL DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS test_ip_whitelist (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    ip VARCHAR(64) NOT NULL,
    description VARCHAR(255),
    is_delete INT NOT NULL DEFAULT 0
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS sdk_build (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    branch VARCHAR(64) NOT NULL,
    service_name VARCHAR(255) NOT NULL,
    version VARCHAR(64) NOT NULL,
    nexus_url VARCHAR(1024),
    description VARCHAR(255),
    is_delete INT NOT NULL DEFAULT 0,
    creater VARCHAR(64),
    create_date DATETIME,
    updater VARCHAR(64),
    update_date DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS doc_build (
    id INT AUTO_INCREMENT PRIMARY KEY,
    branch VARCHAR(64) NOT NULL,
    path_with_namespace VARCHAR(255) NOT NULL,
    user_id VARCHAR(64),
    update_date DATETIME,
    UNIQUE KEY uk_branch_path (branch, path_with_namespace)
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS proto_editor (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    branch VARCHAR(64),
    file_path VARCHAR(255),
    updater VARCHAR(64),
    update_date DATETIME
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS editor_user (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id VARCHAR(64) NOT NULL UNIQUE
) DEFAULT CHARSET = utf8mb4;
