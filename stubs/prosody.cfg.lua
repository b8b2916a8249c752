-- Stand-in for the app's XMPP server: a real local Prosody (0.12) for chat.example + MUC conference.im.example.
-- Plain-text c2s on 127.0.0.1:5222 only, no TLS, no s2s; state lives in /tmp/hulian-prosody. Started by stubs/start.sh.

data_path = "/tmp/hulian-prosody/data"
pidfile = "/tmp/hulian-prosody/prosody.pid" -- written by start.sh (mod_posix is off); stop with: kill $(cat <pidfile>)
log = { { levels = { min = "info" }, to = "file", filename = "/tmp/hulian-prosody/prosody.log" } }

admins = { }
modules_enabled = { "roster", "saslauth", "disco", "ping" }
-- posix refuses to run as root and daemonizes; s2s, dialback and tls are not needed here
modules_disabled = { "posix", "s2s", "s2s_auth_certs", "dialback", "tls" }

c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }
http_ports = { }
https_ports = { }

c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
certificates = "/tmp/hulian-prosody/certs" -- stays empty: no TLS, no certificates needed
allow_registration = false

VirtualHost "chat.example"
	disco_items = { { "conference.im.example", "Chat rooms" } }

Component "conference.im.example" "muc"
	restrict_room_creation = false
