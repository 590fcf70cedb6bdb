#!/bin/sh
# Phase script of the GitLab entity on CentOS/RHEL: sh install-gitlab_centos_or_rhel.sh <phase>
# Brooklyn renders it as a FreeMarker template before the upload, so entity config is filled in
# below; shell variables are written $NAME only.
set -e

VERSION='${config['gitlab.version']}'
NEXUS_URL='${config['compose.nexus.base.url']}'
NEXUS_USER='${config['compose.nexus.username']}'
NEXUS_PASSWORD='${config['compose.nexus.password']}'
PACKAGE="gitlab-ce-$VERSION-ce.0.el7.x86_64.rpm"
PACKAGE_FILE="$(dirname "$0")/$PACKAGE"

case "$1" in
preInstall)
    yum install -y curl policycoreutils openssh-server openssh-clients postfix
    ;;
install)
    curl -f -sS -u "$NEXUS_USER:$NEXUS_PASSWORD" -o "$PACKAGE_FILE" "$NEXUS_URL/$PACKAGE"
    yum install -y "$PACKAGE_FILE"
    ;;
customize)
    gitlab-ctl reconfigure
    ;;
launch)
    gitlab-ctl start
    ;;
postLaunch|check-running)
    gitlab-ctl status
    ;;
stop)
    gitlab-ctl stop
    ;;
*)
    echo "Unknown phase: $1" >&2
    exit 1
    ;;
esac
