#!/bin/sh
# Starts two Samba servers on loopback for the LAN sharing tests, each with its own folders under
# DIR (default target/samba): one on port 445 that lets guests into the share "public", one on
# port 4450 that refuses guests and takes the user "tester" (password "se@cr:et") on "private".
# jcifs speaks SMB1, hence NT1.
set -e
DIR=$(mkdir -p "${1:-target/samba}" && cd "${1:-target/samba}" && pwd)
id tester >/dev/null 2>&1 || useradd -M tester
for name in guest login; do
    run="$DIR/$name"
    mkdir -p "$run/private" "$run/lock" "$run/state" "$run/pid" "$run/cache" "$run/share"
    chmod 777 "$run/share"
    if [ $name = guest ]; then port=445; map="Bad User"; share="public"; users=""
    else port=4450; map="Never"; share="private"; users="valid users = tester"; fi
    cat > "$run/smb.conf" <<CONF
[global]
    server min protocol = NT1
    ntlm auth = yes
    interfaces = lo
    bind interfaces only = yes
    smb ports = $port
    disable netbios = yes
    map to guest = $map
    guest account = nobody
    private dir = $run/private
    lock directory = $run/lock
    state directory = $run/state
    pid directory = $run/pid
    cache directory = $run/cache
    log file = $run/log
    passdb backend = tdbsam
[$share]
    path = $run/share
    read only = no
    guest ok = $( [ $name = guest ] && echo yes || echo no )
    force user = root
    $users
CONF
    if [ $name = login ]; then
        printf 'se@cr:et\nse@cr:et\n' | smbpasswd -c "$run/smb.conf" -s -a tester >/dev/null
    fi
    if [ -f "$run/pid/smbd.pid" ] && kill -0 "$(cat "$run/pid/smbd.pid")" 2>/dev/null; then
        continue
    fi
    smbd -D -s "$run/smb.conf"
done
