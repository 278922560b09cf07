#!/usr/bin/env python3
# A plain stand-in for the game server's voice API (HTTPS) and voice bridge (TCP control, UDP
# audio), for running and testing the app on this machine: the real server can't be had.
# Python 3 standard library only. Players, passwords, positions and permissions come from a JSON
# file that is read again on each request, each ping and whenever it changes.
#
#   python3 stubs/voice_server.py [--players stubs/players.json] [--dir target/stub]
#       [--host voiceapi.server.example] [--https-port 443] [--bridge-port 24454]
#       [--until-stdin-closes] [--certificate-only]

import argparse, base64, hashlib, hmac, json, math, os, secrets, signal, socket, ssl, struct, subprocess
import sys, threading, time, uuid
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

LOCK = threading.RLock()
ARGS = None
PLAYERS = {}      # player uuid (dashed, lowercase) -> entry of the players file
SESSIONS = {}     # session id -> {"uuid", "key", "expires", "nonces": {nonce: time}}
GROUPS = {}       # group uuid -> {"uuid", "name", "type", "password"}
MEMBERSHIP = {}   # player uuid -> group uuid (kept across reconnects)
TICKETS = {}      # join ticket -> (player uuid, group uuid, expiry time)
CONNS = {}        # player uuid -> Conn (the bridge connection now)
TOKENS = {}       # audio token (16 bytes) -> Conn
HEARING = 48.0    # proximity range in blocks

def log(text):
    print("voice-stub: " + text, file=sys.stderr, flush=True)

class ApiError(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code

# ---- players file ------------------------------------------------------------------------------

def load_players():
    """Reads the players file again; on a broken file the last good one stays."""
    global PLAYERS
    try:
        with open(ARGS.players, encoding="utf-8") as f:
            players = {str(uuid.UUID(p["uuid"])): p for p in json.load(f)["players"]}
    except (OSError, ValueError, KeyError, TypeError) as e:
        log(f"players file not read ({e}); keeping the last one")
        return
    with LOCK:
        PLAYERS = players
        push_changes()

def find_player(key):
    key = key.strip().lower()
    for pid, p in PLAYERS.items():
        if str(p.get("name", "")).lower() == key or pid.replace("-", "") == key.replace("-", ""):
            return pid, p
    return None, None

def policy(p):
    pe, mo, mi = p.get("permissions", {}), p.get("moderation", {}), p.get("microphone", {})
    return {"type": "policy",
            "voice": bool(pe.get("voice", True)), "proximity": bool(pe.get("proximity", True)),
            "groups": bool(pe.get("groups", True)), "create_groups": bool(pe.get("create_groups", True)),
            "muted": bool(mo.get("muted", False)), "blocked": bool(mo.get("blocked", False)),
            "gain_mode": str(mi.get("gain_mode", "USER")), "staff_gain_db": float(mi.get("staff_gain_db", 0))}

def push_changes():
    """Sends a new policy to each connection whose values changed; bye when Minecraft went offline."""
    with LOCK:
        for conn in list(CONNS.values()):
            p = PLAYERS.get(conn.pid)
            if p is None or not p.get("minecraft_online", False):
                conn.send({"type": "bye", "reason": "MINECRAFT_OFFLINE"})
                conn.close("MINECRAFT_OFFLINE")
                continue
            pol = policy(p)
            if pol != conn.policy:
                conn.policy = pol
                conn.send(pol)

def watch_players():
    last = None
    while True:
        try:
            mtime = os.stat(ARGS.players).st_mtime_ns
        except OSError:
            mtime = None
        if last is not None and mtime is not None and mtime != last:
            log("players file changed")
            load_players()
        last = mtime
        time.sleep(0.5)

# ---- groups ------------------------------------------------------------------------------------

def group_json(g):
    return {"uuid": g["uuid"], "name": g["name"], "type": g["type"], "password_required": bool(g["password"]),
            "source": "SELVONO", "member_count": sum(1 for v in MEMBERSHIP.values() if v == g["uuid"]),
            "join_supported": True}

def new_ticket(pid, gid):
    now = time.time()
    for t in [t for t, v in TICKETS.items() if v[2] < now]:
        del TICKETS[t]
    ticket = secrets.token_urlsafe(24)
    TICKETS[ticket] = (pid, gid, now + 60)
    return ticket

def group_msg(state, g=None, error=""):
    # "type" names the message, so the group's own type travels as "group_type".
    return {"type": "group", "state": state, "group_uuid": g["uuid"] if g else "",
            "name": g["name"] if g else "", "group_type": g["type"] if g else "", "error": error}

# ---- HTTPS API ---------------------------------------------------------------------------------

def parse(data):
    """A JSON object from bytes; anything else reads as an empty object."""
    try:
        msg = json.loads(data)
    except ValueError:
        return {}
    return msg if isinstance(msg, dict) else {}

def b64_hmac(key, text):
    return base64.b64encode(hmac.new(key, text.encode("utf-8"), hashlib.sha256).digest()).decode("ascii")

def same(a, b):
    return hmac.compare_digest(str(a).encode("utf-8"), str(b).encode("utf-8"))

def session_for(sid):
    s = SESSIONS.get(sid)
    if s is None or s["expires"] < time.time() or s["uuid"] not in PLAYERS:
        return None
    return s

def verify(method, path, headers, body):
    sid = headers.get("X-Voice-Session", "")
    stamp, nonce = headers.get("X-Voice-Timestamp", ""), headers.get("X-Voice-Nonce", "")
    s = session_for(sid)
    if s is None:
        raise ApiError(401, "invalid_session")
    if not stamp.isdigit() or abs(time.time() - int(stamp)) > 300:
        raise ApiError(401, "stale_request")
    if nonce in s["nonces"]:
        raise ApiError(401, "replayed_nonce")
    text = "|".join(["CRHUBVOICE", "API", "1", method.upper(), path, sid, stamp, nonce,
                     hashlib.sha256(body).hexdigest()])
    if not same(headers.get("X-Voice-Signature", ""), b64_hmac(s["key"], text)):
        raise ApiError(401, "invalid_signature")
    now = time.time()
    s["nonces"] = {n: t for n, t in s["nonces"].items() if t > now - 600}
    s["nonces"][nonce] = now
    return sid, s["uuid"], PLAYERS[s["uuid"]]

def api_config(auth, body):
    return {"enabled": True, "server_name": "Darklands",
            "endpoint": {"host": ARGS.host, "control_port": ARGS.bridge_port, "audio_port": ARGS.bridge_port},
            "protocol_version": 2, "app_min_version": "0.0.1",
            "features": {"proximity": True, "groups": True, "create_groups": True}}

def api_login(auth, body):
    pid, p = find_player(str(body.get("player", "")))
    if p is None or not same(body.get("password", ""), p.get("password", "")):
        raise ApiError(401, "invalid_credentials")
    pol = policy(p)
    if pol["blocked"]:
        raise ApiError(403, "voice_blocked")
    if not pol["voice"]:
        raise ApiError(403, "voice_disabled_for_player")
    sid, key = secrets.token_hex(24), secrets.token_bytes(32)
    expires = datetime.now(timezone.utc).replace(microsecond=0) + timedelta(days=30)
    SESSIONS[sid] = {"uuid": pid, "key": key, "expires": expires.timestamp(), "nonces": {}}
    log(f"login {p['name']} from {body.get('device_name', '?')}")
    return {"player_name": p["name"], "session_id": sid, "session_key_b64": base64.b64encode(key).decode("ascii"),
            "expires_at": expires.strftime("%Y-%m-%dT%H:%M:%SZ"), "server_id": "darklands-standin",
            "auth_version": 1}

def api_session(auth, body):
    sid, pid, p = auth
    pol = policy(p)
    return {"minecraft_online": bool(p.get("minecraft_online", False)), "voice_connected": pid in CONNS,
            "client_type": p.get("platform", "java"),
            "permissions": {k: pol[k] for k in ("voice", "proximity", "groups", "create_groups")},
            "moderation": {"muted": pol["muted"], "blocked": pol["blocked"]},
            "microphone": {"gain_mode": pol["gain_mode"], "staff_gain_db": pol["staff_gain_db"]}}

def api_logout(auth, body):
    SESSIONS.pop(auth[0], None)
    return {}

def api_groups(auth, body):
    active = MEMBERSHIP.get(auth[1], "")
    return {"groups": [group_json(g) for g in GROUPS.values()], "active_group_uuid": active if active in GROUPS else ""}

def api_create(auth, body):
    sid, pid, p = auth
    pol = policy(p)
    if not (pol["groups"] and pol["create_groups"]):
        raise ApiError(403, "groups_disabled")
    name, kind = str(body.get("name", "")).strip(), str(body.get("type", ""))
    if not 1 <= len(name) <= 16:
        raise ApiError(400, "invalid_name")
    if kind not in ("NORMAL", "OPEN", "ISOLATED"):
        raise ApiError(400, "invalid_type")
    if any(g["name"].lower() == name.lower() for g in GROUPS.values()):
        raise ApiError(409, "group_exists")
    g = {"uuid": str(uuid.uuid4()), "name": name, "type": kind, "password": str(body.get("password") or "")}
    GROUPS[g["uuid"]] = g
    log(f"{p['name']} created group {name} ({kind})")
    return {"group": group_json(g), "join_ticket": new_ticket(pid, g["uuid"])}

def api_join_ticket(auth, body):
    sid, pid, p = auth
    if not policy(p)["groups"]:
        raise ApiError(403, "groups_disabled")
    g = GROUPS.get(str(body.get("group_uuid", "")))
    if g is None:
        raise ApiError(404, "group_not_found")
    if g["password"] and not same(body.get("password") or "", g["password"]):
        raise ApiError(403, "wrong_password")
    return {"group_uuid": g["uuid"], "join_ticket": new_ticket(pid, g["uuid"])}

ROUTES = {("GET", "/v1/voice/config"): (api_config, False),
          ("POST", "/v1/voice/auth/login-basic"): (api_login, False),
          ("GET", "/v1/voice/auth/session"): (api_session, True),
          ("POST", "/v1/voice/auth/logout"): (api_logout, True),
          ("GET", "/v1/voice/groups"): (api_groups, True),
          ("POST", "/v1/voice/groups/create"): (api_create, True),
          ("POST", "/v1/voice/groups/join-ticket"): (api_join_ticket, True)}

class ApiHandler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length > 0 else b""
        load_players()
        try:
            route = ROUTES.get((method, self.path.split("?")[0]))
            if route is None:
                raise ApiError(404, "not_found")
            handler, signed = route
            with LOCK:
                auth = verify(method, self.path, self.headers, body) if signed else None
                status, reply = 200, dict(ok=True, **handler(auth, parse(body)))
        except ApiError as e:
            status, reply = e.status, {"ok": False, "error": e.code}
        out = json.dumps(reply).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    def log_message(self, fmt, *args):
        log("https " + (fmt % args))

class ApiServer(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, client_address):
        log(f"https connection from {client_address[0]} failed: {sys.exc_info()[1]}")

# ---- bridge ------------------------------------------------------------------------------------

class Conn:
    def __init__(self, sock, pid, token):
        self.sock, self.pid, self.token = sock, pid, token
        self.wlock = threading.Lock()
        self.policy = None
        self.addr = None          # UDP address, learnt from the client's packets
        self.announced = set()    # speakers already named to this listener

    def send(self, msg):
        with self.wlock:
            try:
                self.sock.sendall((json.dumps(msg) + "\n").encode("utf-8"))
            except OSError:
                pass

    def close(self, why):
        with LOCK:
            if CONNS.get(self.pid) is self:
                del CONNS[self.pid]
                log(f"bridge {PLAYERS.get(self.pid, {}).get('name', self.pid)} closed: {why}")
            TOKENS.pop(self.token, None)
        try:
            self.sock.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass

def hello(sock, line):
    """Checks the first line; returns the new connection, or None after answering and closing."""
    def refuse(kind, reason):
        log(f"bridge hello {kind}: {reason}")
        sock.sendall((json.dumps({"type": kind, "reason": reason}) + "\n").encode("utf-8"))

    msg = parse(line)
    if msg.get("type") != "hello":
        return refuse("rejected", "BAD_HELLO")
    load_players()
    with LOCK:
        sid = str(msg.get("session_id", ""))
        s = session_for(sid)
        if s is None:
            return refuse("rejected", "INVALID_SESSION")
        text = f"CRHUBVOICE|BRIDGE|1|{sid}|{msg.get('timestamp', '')}|{msg.get('nonce', '')}"
        if not same(msg.get("signature", ""), b64_hmac(s["key"], text)):
            return refuse("rejected", "INVALID_SIGNATURE")
        p = PLAYERS[s["uuid"]]
        if p.get("native_svc", False):
            return refuse("rejected", "NATIVE_SVC_ACTIVE")
        if policy(p)["blocked"]:
            return refuse("rejected", "VOICE_BLOCKED")
        if not p.get("minecraft_online", False):
            return refuse("waiting", "MINECRAFT_OFFLINE")
        old = CONNS.get(s["uuid"])
        if old is not None:
            old.close("replaced by a newer connection")
        conn = Conn(sock, s["uuid"], secrets.token_bytes(16))
        conn.policy = policy(p)
        CONNS[conn.pid], TOKENS[conn.token] = conn, conn
        conn.send({"type": "ready", "platform": p.get("platform", "java"), "audio_token": conn.token.hex()})
        conn.send(conn.policy)
        log(f"bridge {p['name']} ready")
        return conn

def on_message(conn, msg):
    kind = msg.get("type")
    if kind == "ping":
        load_players()
        conn.send({"type": "pong", "t": msg.get("t", 0)})
        return
    with LOCK:
        p = PLAYERS.get(conn.pid, {})
        if kind == "group_current":
            g = GROUPS.get(MEMBERSHIP.get(conn.pid, ""))
            conn.send(group_msg("JOINED", g) if g else group_msg("NONE"))
        elif kind == "group_join":
            gid, ticket = str(msg.get("group_uuid", "")), str(msg.get("ticket", ""))
            held = TICKETS.get(ticket)
            if not policy(p)["groups"]:
                conn.send(group_msg("ERROR", error="GROUPS_DISABLED"))
            elif held is None or held[2] < time.time() or held[:2] != (conn.pid, gid) or gid not in GROUPS:
                conn.send(group_msg("ERROR", error="GROUP_TICKET_INVALID"))
            else:
                del TICKETS[ticket]
                MEMBERSHIP[conn.pid] = gid
                log(f"{p.get('name')} joined group {GROUPS[gid]['name']}")
                conn.send(group_msg("JOINED", GROUPS[gid]))
        elif kind == "group_leave":
            g = GROUPS.get(MEMBERSHIP.pop(conn.pid, ""))
            conn.send(group_msg("LEFT", g))
        # "stop" (end of a talk spurt) and unknown types are ignored.

def bridge_client(sock):
    conn = None
    try:
        f = sock.makefile("rb")
        conn = hello(sock, f.readline(65536))
        if conn is not None:
            for line in iter(lambda: f.readline(65536), b""):
                on_message(conn, parse(line))
    except OSError:
        pass
    finally:
        if conn is not None:
            conn.close("socket closed")
        sock.close()

def bridge_accept(server):
    while True:
        sock, _ = server.accept()
        threading.Thread(target=bridge_client, args=(sock,), daemon=True).start()

def distance(a, b):
    return math.sqrt(sum((float(a.get(k, 0)) - float(b.get(k, 0))) ** 2 for k in ("x", "y", "z")))

def relay(udp, conn, seq, whisper, opus):
    """Sends one speaker's Opus packet on to the players who hear it."""
    with LOCK:
        sp = PLAYERS.get(conn.pid)
        if sp is None:
            return
        pol = policy(sp)
        if not pol["voice"] or pol["muted"] or pol["blocked"]:
            return
        gid = MEMBERSHIP.get(conn.pid)
        for other in list(CONNS.values()):
            lp = PLAYERS.get(other.pid)
            if other is conn or other.addr is None or lp is None:
                continue
            if gid is not None:
                if MEMBERSHIP.get(other.pid) != gid:
                    continue
                mode, factor = 3, 1.0
            else:
                d = distance(sp, lp)
                if not pol["proximity"] or d >= HEARING:
                    continue
                mode, factor = (2 if whisper else 1), 1.0 - d / HEARING
            if conn.pid not in other.announced:
                other.announced.add(conn.pid)
                other.send({"type": "speaker", "uuid": conn.pid, "name": sp.get("name", "")})
            packet = uuid.UUID(conn.pid).bytes + bytes([mode]) + seq + struct.pack(">f", factor) + opus
            try:
                udp.sendto(packet, other.addr)
            except OSError:
                pass

def audio_loop(udp):
    while True:
        data, addr = udp.recvfrom(65535)
        if len(data) < 25:
            continue
        conn = TOKENS.get(data[:16])
        if conn is None:
            continue
        conn.addr = addr
        if len(data) > 25:
            relay(udp, conn, data[16:24], data[24] == 1, data[25:])

# ---- start -------------------------------------------------------------------------------------

def make_certificate(folder, host):
    cert, key, store = (os.path.join(folder, n) for n in ("cert.pem", "key.pem", "truststore.p12"))
    made = not os.path.exists(cert)
    if made:
        log(f"making a self-signed certificate for {host}")
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", f"/CN={host}", "-addext", f"subjectAltName=DNS:{host}",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
    if made or not os.path.exists(store):
        if os.path.exists(store):
            os.remove(store)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "voice-standin", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return cert, key

def wait_for_stdin_eof():
    while os.read(0, 4096):
        pass
    log("stdin closed, exiting")
    os._exit(0)

def main():
    global ARGS
    parser = argparse.ArgumentParser(description="Stand-in for the game server's voice API and bridge.")
    parser.add_argument("--players", default="stubs/players.json")
    parser.add_argument("--dir", default="target/stub")
    parser.add_argument("--host", default="voiceapi.server.example")
    parser.add_argument("--https-port", type=int, default=443)
    parser.add_argument("--bridge-port", type=int, default=24454)
    parser.add_argument("--until-stdin-closes", action="store_true")
    parser.add_argument("--certificate-only", action="store_true",
                        help="make the certificate and trust store, then exit (before a JVM that trusts it starts)")
    ARGS = parser.parse_args()

    os.makedirs(ARGS.dir, exist_ok=True)
    cert, key = make_certificate(ARGS.dir, ARGS.host)
    if ARGS.certificate_only:
        return
    load_players()

    tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    tls.load_cert_chain(cert, key)
    https = ApiServer(("127.0.0.1", ARGS.https_port), ApiHandler)
    # The handshake runs in the request's own thread, so one slow client can't hold up the rest.
    https.socket = tls.wrap_socket(https.socket, server_side=True, do_handshake_on_connect=False)
    control = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    control.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    control.bind(("127.0.0.1", ARGS.bridge_port))
    control.listen(16)
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind(("127.0.0.1", ARGS.bridge_port))

    stop = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: stop.set())
    signal.signal(signal.SIGINT, lambda *_: stop.set())
    for target, args in ((https.serve_forever, ()), (bridge_accept, (control,)), (audio_loop, (udp,)),
                         (watch_players, ())):
        threading.Thread(target=target, args=args, daemon=True).start()
    if ARGS.until_stdin_closes:
        threading.Thread(target=wait_for_stdin_eof, daemon=True).start()
    log(f"https on 127.0.0.1:{ARGS.https_port} for {ARGS.host}, bridge on 127.0.0.1:{ARGS.bridge_port} tcp+udp")
    print("READY", flush=True)
    while not stop.wait(0.5):
        pass
    log("stopping")
    https.shutdown()
    for s in (https.socket, control, udp):
        s.close()

if __name__ == "__main__":
    main()
