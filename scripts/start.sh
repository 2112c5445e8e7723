#!/usr/bin/env bash
# Starts MariaDB, the stand-ins of stubs/ (data under work/stubs) and the program.
set -e
cd "$(dirname "$0")/.."
bash scripts/db.sh
mkdir -p work/stubs/gitlab work/stubs/nexus
java stubs/GitLabStub.java 18929 work/stubs/gitlab stub-gitlab-token &
java stubs/NexusStub.java 18081 work/stubs/nexus admin admin123 &
java stubs/SsoStub.java 18090 stubs/data/sso-users.txt &
java stubs/DingTalkStub.java 18091 stubs/data/dingtalk-users.properties &
trap 'kill $(jobs -p) 2>/dev/null' EXIT
mvn -B spring-boot:run
