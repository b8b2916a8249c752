#!/bin/bash
# Starts the stand-ins for the app's servers: a local Prosody (XMPP chat.example:5222, MUC conference.im.example)
# with accounts alice/bob/carol and a seeded roster, and stubs/FileServer.java on files.example:8686. Run as root; rerun is harmless.
set -u
STUBS=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
CFG=$STUBS/prosody.cfg.lua
DIR=/tmp/hulian-prosody
PIDFILE=$DIR/prosody.pid
PCTL=(prosodyctl --config "$CFG")

answers() { timeout 2 bash -c "exec 3<>/dev/tcp/127.0.0.1/$1" 2>/dev/null; }

# Prosody processes running from another config (e.g. Debian's service with /etc/prosody), or from ours.
prosody_pids() { # $1 = ours|foreign
  local p args
  for p in /proc/[0-9]*; do
    args=$(tr '\0' '\n' < "$p/cmdline" 2>/dev/null) || continue
    grep -qx '.*/prosody' <<<"$args" || continue
    if grep -qxF -- "$CFG" <<<"$args"; then [ "$1" = ours ] && echo "${p#/proc/}"
    else [ "$1" = foreign ] && echo "${p#/proc/}"; fi
  done
}

stop_pids() {
  [ $# -gt 0 ] || return 0
  kill "$@" 2>/dev/null
  local p alive
  for _ in $(seq 50); do
    alive=; for p; do kill -0 "$p" 2>/dev/null && alive=1; done
    [ -n "$alive" ] || return 0; sleep 0.2
  done
  kill -9 "$@" 2>/dev/null; sleep 0.5
}

# (a) state folder, owned by the prosody user (prosodyctl drops to it)
mkdir -p "$DIR/data" "$DIR/certs"
chown -R prosody:prosody "$DIR"

# A Prosody started by the Debian package holds 5222 with the default config: stop it, it is not ours.
foreign=$(prosody_pids foreign)
if [ -n "$foreign" ]; then
  echo "stopping Prosody not started by us (pids $foreign)"
  service prosody stop >/dev/null 2>&1 || true
  stop_pids $(prosody_pids foreign)
fi

# (c) accounts; prosodyctl register writes the account files directly (server up or not) and just resets existing passwords
for u in alice bob carol; do
  "${PCTL[@]}" register "$u" chat.example "$u-secret" || { echo "cannot register $u" >&2; exit 1; }
done

# (d) rosters in Prosody's internal storage (<data>/chat%2eexample/roster/USER.dat, a Lua table keyed by bare JID,
# [false] = metadata). Merges the seed contacts in, keeps other entries; prints "changed" when the file was rewritten.
seed_roster() { # user contact:Name...
  setpriv --reuid=prosody --regid=prosody --init-groups lua5.4 - "$DIR/data/chat%2eexample/roster/$1.dat" "${@:2}" <<'EOF'
local file = arg[1]
local f = loadfile(file, "t", {})
local roster = f and f() or {}
roster[false] = roster[false] or { version = 1, pending = {} }
local changed = not f
for i = 2, #arg do
  local user, name = arg[i]:match("^(.-):(.*)$")
  local item = roster[user .. "@chat.example"]
  if not item or item.subscription ~= "both" or item.ask then
    roster[user .. "@chat.example"] = { subscription = "both", name = name, groups = {} }
    changed = true
  end
end
if not changed then return end
roster[false].version = (tonumber(roster[false].version) or 0) + 1
local function ser(v)
  if type(v) ~= "table" then return type(v) == "string" and string.format("%q", v) or tostring(v) end
  local out = {}
  for k, x in pairs(v) do out[#out + 1] = "[" .. ser(k) .. "] = " .. ser(x) .. ";" end
  return "{ " .. table.concat(out, " ") .. " }"
end
local out = assert(io.open(file .. ".new", "w"))
out:write("return ", ser(roster), ";\n")
out:close()
assert(os.rename(file .. ".new", file))
print("changed")
EOF
}
mkdir -p "$DIR/data/chat%2eexample/roster" && chown -R prosody:prosody "$DIR/data"
changed=$(seed_roster alice bob:Bob carol:Carol; seed_roster bob alice:Alice; seed_roster carol alice:Alice)
chown -R prosody:prosody "$DIR/data"

# A running Prosody caches rosters: restart ours when the files were changed under it.
ours=$(prosody_pids ours)
if [ -n "$changed" ] && [ -n "$ours" ]; then
  echo "roster seeded while Prosody ran: restarting it"
  stop_pids $ours
fi

# (b) our Prosody, in the background as user prosody (mod_posix is disabled, so it neither daemonizes nor drops root itself)
if ! answers 5222; then
  (cd "$DIR" && exec setpriv --reuid=prosody --regid=prosody --init-groups prosody --config "$CFG" \
      >>"$DIR/prosody.out" 2>&1 </dev/null) &
  echo $! > "$PIDFILE"
  echo "started Prosody (pid $!, log $DIR/prosody.log)"
elif [ -z "$(prosody_pids ours)" ]; then
  echo "warning: port 5222 answers but it is not our Prosody" >&2
fi

# (e) the file server stand-in
if ! answers 8686; then
  nohup java -Djdk.net.hosts.file="$STUBS/hosts" "$STUBS/FileServer.java" >>/tmp/hulian-fileserver.log 2>&1 </dev/null &
  echo "started FileServer (pid $!, log /tmp/hulian-fileserver.log)"
fi

# (f) wait for both ports
for _ in $(seq 120); do
  answers 5222 && answers 8686 && { echo "ready: XMPP 127.0.0.1:5222, files 127.0.0.1:8686"; exit 0; }
  sleep 0.5
done
echo "timeout: 5222 or 8686 does not answer; see $DIR/prosody.log, /tmp/hulian-fileserver.log" >&2
exit 1
