#!/usr/bin/env bash
# ./run.sh test        installs what is missing, starts Prosody, runs every test, stops Prosody
# ./run.sh start FILE  the same around the start: the app under Robolectric playing FILE's calls
set -eu
cd "$(dirname "$0")"
missing=""
for tool in aapt:aapt /usr/share/android-framework-res/framework-res.apk:android-framework-res \
        prosody:prosody openssl:openssl mvn:maven; do
    command -v "${tool%%:*}" >/dev/null || [ -e "${tool%%:*}" ] || missing="$missing ${tool#*:}"
done
if [ -n "$missing" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $missing >/dev/null
    [ ! -x /etc/init.d/prosody ] || /etc/init.d/prosody stop >/dev/null 2>&1 || true
fi

# Prosody on 127.0.0.1:5222 with the phone's and the range's accounts
dir=$PWD/target/xmpp
rm -rf "$dir/data"
mkdir -p "$dir/data" "$dir/certs"
rm -f "$dir/prosody.log"
sed -e "s#@DIR@#$dir#g" -e "s#@REPO@#$PWD#g" xmpp/prosody.cfg.lua > "$dir/prosody.cfg.lua"
[ -e "$dir/tls.crt" ] || openssl req -x509 -newkey rsa:2048 -nodes -keyout "$dir/tls.key" -out "$dir/tls.crt" \
    -subj /CN=127.0.0.1 -days 3650 2>/dev/null
prosodyctl --config "$dir/prosody.cfg.lua" register phone localhost phone-pass
prosodyctl --config "$dir/prosody.cfg.lua" register range localhost range-pass
prosody -F --config "$dir/prosody.cfg.lua" >"$dir/prosody.out" 2>&1 &
prosody=$!
trap 'kill $prosody 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    grep -q "Activated service 'c2s'" "$dir/prosody.log" 2>/dev/null && break
    sleep 0.2
done

case "${1:-}" in
    test) mvn -B test ;;
    start) mvn -q test -Dtest=RangeStart -Dcalls="$(realpath "$2")" ;;
    *) echo "usage: $0 test | start FILE" >&2; exit 2 ;;
esac
