#!/bin/sh
# Stand-in for the target CentOS/RHEL server: makes this machine the target, reached over SSH as
# root on 127.0.0.1:2222 with the key stubs/machine-key (which gitlab.yaml's location uses), with
# the stand-ins stubs/yum and stubs/gitlab-ctl on its PATH. Debian only; run as root.
set -e
cd "$(dirname "$0")"
if ! command -v sshd >/dev/null || ! command -v sudo >/dev/null || ! command -v dos2unix >/dev/null; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server sudo dos2unix
fi
install -m 755 yum gitlab-ctl /usr/local/bin/
[ -f machine-key ] || ssh-keygen -q -t rsa -b 3072 -m PEM -N '' -f machine-key
mkdir -p -m 700 /root/.ssh
grep -qxF "$(cat machine-key.pub)" /root/.ssh/authorized_keys 2>/dev/null || cat machine-key.pub >> /root/.ssh/authorized_keys
mkdir -p /run/sshd
PID_FILE=/run/sshd-target-machine.pid
if ! { [ -f $PID_FILE ] && kill -0 "$(cat $PID_FILE)" 2>/dev/null; }; then
    /usr/sbin/sshd -p 2222 -o ListenAddress=127.0.0.1 -o PermitRootLogin=prohibit-password -o PidFile=$PID_FILE
fi
