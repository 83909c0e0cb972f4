-- Prosody, the XMPP server of runs and tests: loopback only. run.sh fills in @DIR@ (target/xmpp).
run_as_root = true
pidfile = "@DIR@/prosody.pid"
data_path = "@DIR@/data"
log = { info = "@DIR@/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "groups" }
modules_disabled = { "s2s" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
groups_file = "@REPO@/xmpp/groups.txt"

-- The phone's and the range's accounts; no STARTTLS is offered here.
VirtualHost "localhost"
    modules_disabled = { "s2s", "tls" }

-- STARTTLS with a self-signed certificate, which the app must refuse.
VirtualHost "127.0.0.1"
    ssl = { key = "@DIR@/tls.key", certificate = "@DIR@/tls.crt" }
