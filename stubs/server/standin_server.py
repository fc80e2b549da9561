#!/usr/bin/env python3
"""Stand-in for the provider's services, which cannot be had here (Python 3 standard library).

Serves on every address of the tests' network namespace (127.0.0.1 and TEST-NET-3, where the
nodes of the app's catalogue live), over HTTPS with the certificate in this folder (CA: ca.pem):
- port 443, for the names in ../hosts: activation and catalogue (/v1/free/*), coordination
  (/v1/mesh/nodes, /v1/mesh/session), the update manifest and APK (/downloads/*, with Range),
  diagnostics (/v1/diagnostics/events), /generate_204, the exit-address lookups (GET / on
  api.ipify.org and checkip.amazonaws.com) and the routing probe (GET / on probe.gateway.example);
- every apiPort of src/main/assets/bootstrap-servers.json and mesh-access.json (and 8443): the
  pinned admin and mesh endpoints (/v1/directory, /v1/servers/{id}, /v1/register,
  /v1/mesh/activate-direct, /v1/mesh/register-public, /v1/mesh/state-public), which know
  themselves from those assets;
- TCP port 51820 on the nodes' addresses, in place of their AmneziaWG port: a tunnel that the
  catalogue handed out sends a line {"address" (its interface address), "host", "port"}, and the
  entry, answering OK, carries the connection on from the exit's address;
- UDP port 53 on 127.0.0.1: A queries, answered 127.0.0.1 for the names in ../hosts, NXDOMAIN
  otherwise;
- plain HTTP port 8480 on 127.0.0.1, the control used by the tests: GET /ping, GET /requests (the
  requests seen), POST /reset, POST /fail {"path", "status" (a code, "malformed", "drop" or
  "cut"), "times"}, POST /nodes {"unavailable": [ids]}, POST /release {"versionCode",
  "versionName", "apk"}.
Every answer is computed from the request and the state that earlier requests left. The nodes
are those of the app's catalogue asset (public-catalogue-v1.json); each node answers on its first
address, where it grants direct access, and the directory lists one admin server there for each
coordinated node. The exit lookups report the address a connection comes from: the transport
stand-ins send a route's traffic from its exit's address. It carries nothing but the tunnels'
connections. Prints READY when it listens. The release it offers is the app's own version until a test sets another.
"""
import base64
import hashlib
import hmac
import io
import json
import os
import re
import socket
import ssl
import struct
import sys
import threading
import time
import uuid
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from socketserver import StreamRequestHandler, ThreadingTCPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
ASSETS = os.path.join(ROOT, "src", "main", "assets")
CONTROL_PORT = 8480
CATALOGUE = os.path.join(ASSETS, "public-catalogue-v1.json")
# The nodes of the catalogue that the app carries: id -> (name, aliases).
NODES = {node["id"]: (node["name"], node["aliases"]) for node in
         (json.load(open(CATALOGUE))["nodes"] if os.path.exists(CATALOGUE) else [])}
COORDINATED = ["fra-1", "tyo-1", "sin-1", "lax-1", "ihc-1", "ihc-2"]
MESH_ENTRY = "fra-1"
# The AmneziaWG routes that the full catalogue offers: (entry, relay or None, exit).
MESH_ROUTES = [(entry, relay, exit_) for entry in ("fra-1", "ihc-1", "lax-1")
               for relay, exit_ in ((None, "tyo-1"), (None, "sin-1"), ("ihc-2", "tyo-1"))]
# The entry node's own AmneziaWG key, the one the app pins for it.
MESH_ENTRY_KEY = "uwASe4UywoDGtHJ2I38MSSJHlbJA5U1BXgymCpXmilM="
DIRECT_PORT, AWG_PORT, HYSTERIA_PORT = 8447, 51820, 8443
SECRET = os.urandom(32)
NAMES = [name for line in open(os.path.join(os.path.dirname(HERE), "hosts"))
         if line.startswith("127.0.0.1") for name in line.split()[1:]]
# The app's own versionCode and versionName.
VERSION = re.search(r'versionCode="(\d+)"\s+android:versionName="([^"]+)"',
                    open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml")).read())
CA = open(os.path.join(HERE, "ca.pem")).read()
CERTIFICATE = open(os.path.join(HERE, "server.pem")).read()


class Failure(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status, self.error = status, error


def check(condition, error="bad_request", status=400):
    if not condition:
        raise Failure(status, error)


def digest(*parts):
    return hmac.new(SECRET, "|".join(map(str, parts)).encode(), hashlib.sha256).digest()


def key(*parts):
    return base64.b64encode(digest(*parts)).decode()


def client_key(value):
    check(isinstance(value, str) and len(value) == 44, "bad_public_key")
    try:
        check(len(base64.b64decode(value, validate=True)) == 32, "bad_public_key")
    except ValueError:
        raise Failure(400, "bad_public_key")
    return value


def address(prefix, *parts):
    value = digest(*parts)
    return "%s.%d.%d" % (prefix, value[0], 2 + value[1] % 250)


def endpoints(names=("bootstrap-servers.json", "mesh-access.json")):
    """The admin and mesh endpoints that the app's assets name, as the server knows itself."""
    found = []
    for name in names:
        try:
            data = json.load(open(os.path.join(ASSETS, name)))
        except (OSError, ValueError):
            continue
        for item in data if isinstance(data, list) else [data]:
            found.append({field: item.get(field) for field in
                          ("id", "installationId", "host", "name", "apiPort")} | {"caCertificate": CA})
    return found


def admin_servers():
    """The admin fleet that the directory lists: one server on the first address of each
    coordinated node, of the installation and port of the bundled directory entry."""
    seeds = endpoints(["bootstrap-servers.json"])
    if not seeds:
        return []
    return [{"id": str(uuid.uuid5(uuid.NAMESPACE_DNS, node + ".admin.vpn-gateway.example")),
             "installationId": seeds[0]["installationId"], "host": NODES[node][1][0], "name": NODES[node][0],
             "apiPort": seeds[0]["apiPort"], "caCertificate": CA}
            for node in COORDINATED if node in STATE.available()]


class State:
    def __init__(self):
        self.lock = threading.RLock()
        self.reset()

    def reset(self):
        with self.lock:
            self.activations = {}  # (client key, node) -> generation
            self.tunnels = {}  # AmneziaWG interface address -> (entry, exit)
            self.sessions = {}  # node -> sessions opened
            self.failures = {}  # path -> [status, times left]
            self.unavailable = set()
            self.requests = []
            self.release = {"versionCode": int(VERSION[1]), "versionName": VERSION[2], "apk": None,
                            "packageName": "com.pelvorix.vpn", "apkName": "vchs-android-paid-release.apk"}

    def load(self, node):
        count = sum(1 for (_, activated) in self.activations if activated == node)
        return min(1.0, (count + self.sessions.get(node, 0)) / 20)

    def available(self):
        return [node for node in NODES if node not in self.unavailable]


STATE = State()


def apk_bytes():
    path = STATE.release["apk"]
    if path:
        return open(path, "rb").read()
    output = io.BytesIO()
    with zipfile.ZipFile(output, "w") as archive:
        archive.writestr(zipfile.ZipInfo("AndroidManifest.xml", (2020, 1, 1, 0, 0, 0)),
                         open(os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), "rb").read())
        archive.writestr(zipfile.ZipInfo("release.json", (2020, 1, 1, 0, 0, 0)), json.dumps(
            {key: STATE.release[key] for key in ("packageName", "versionCode", "versionName")}))
    return output.getvalue()


def grant(client, node):
    """The direct VLESS grant of one client on one node's first address, stable until the server
    restarts."""
    return {"uuid": str(uuid.UUID(bytes=digest("uuid", client, node)[:16], version=4)),
            "host": NODES[node][1][0], "port": DIRECT_PORT,
            "serverName": "vpn-gateway.example", "certificatePem": CERTIFICATE,
            "path": "/" + digest("path", client, node).hex()[:16], "mode": "stream-up"}


def activate(body):
    check(body.get("version") == 1 and body.get("catalogueRevision") == 1, "unsupported_version")
    client = client_key(body.get("publicKey"))
    check(isinstance(body.get("registrationToken"), str) and body["registrationToken"], "bad_token")
    check(body.get("templateId") == "xhttp-direct-v1", "unknown_template")
    with STATE.lock:
        node = body.get("nodeId")
        if node is None:
            # Any node of the coordinated fleet, whose admin servers the directory lists.
            fleet = [node for node in COORDINATED if node in STATE.available()]
            check(fleet, "no_entry", 503)
            node = min(fleet, key=STATE.load)
        check(node in NODES, "unknown_node")
        check(node not in STATE.unavailable, "entry_busy", 503)
        generation = STATE.activations.get((client, node), 0) + 1
        STATE.activations[(client, node)] = generation
    return {"version": 1, "catalogueRevision": 1, "clientPublicKey": client, "nodeId": node,
            "templateId": "xhttp-direct-v1", "scope": "direct", "generation": generation,
            "appliedGeneration": generation, "grant": grant(client, node)}


def awg_profile(client, entry, relay, exit_):
    host = NODES[entry][1][0]
    tunnel = address("10.66", client, entry, relay, exit_) + "/32"
    STATE.tunnels[tunnel] = (entry, exit_)
    text = "\n".join([
        "[Interface]", "PrivateKey = " + key("client", client, entry, relay, exit_),
        "Address = " + tunnel, "DNS = 1.1.1.1", "MTU = 1280",
        "Jc = 4", "Jmin = 40", "Jmax = 70", "S1 = 47", "S2 = 37",
        "H1 = %d" % (1 + digest("h1", entry)[0]), "H2 = %d" % (300 + digest("h2", entry)[0]),
        "H3 = %d" % (600 + digest("h3", entry)[0]), "H4 = %d" % (900 + digest("h4", entry)[0]), "",
        "[Peer]", "PublicKey = " + key("node", entry), "Endpoint = %s:%d" % (host, AWG_PORT),
        "AllowedIPs = 0.0.0.0/0, ::/0", "PersistentKeepalive = 25"])
    protocol = {"type": "AMNEZIAWG_3_1", "port": AWG_PORT, "enabled": True,
                "configJson": json.dumps({"configText": text}), "meshEntryId": entry, "meshExitId": exit_,
                "meshEntryName": NODES[entry][0], "meshExitName": NODES[exit_][0]}
    if relay:
        protocol |= {"meshRelayId": relay, "meshRelayName": NODES[relay][0]}
    return {"id": "", "name": " → ".join(NODES[node][0] for node in (entry, relay, exit_) if node), "host": host, "priority": 1,
            "protocols": [protocol], "configText": "", "sshPort": 22}


def catalogue(body):
    check(body.get("version") == 1, "unsupported_version")
    client = body.get("publicKey")
    check(isinstance(client, str) and 0 < len(client) <= 512, "bad_public_key")
    check(isinstance(body.get("registrationToken"), str), "bad_token")
    for field in ("includeDirect", "bootstrapOnly"):
        check(isinstance(body.get(field), bool), "bad_" + field)
    check(isinstance(body.get("nodeCatalogueVersion"), int) and isinstance(body.get("protocolCatalogueVersion"), int))
    check(("partialCatalogueVersion" in body) != body["bootstrapOnly"], "bad_partial_version")
    with STATE.lock:
        available = STATE.available()
        activated = [node for (owner, node) in STATE.activations if owner == client and node in available]
        profiles = []
        if body["includeDirect"]:
            for index, node in enumerate(activated):
                given = grant(client, node)
                profiles.append({"id": "", "name": NODES[node][0], "host": given["host"], "priority": index, "configText": "",
                                 "sshPort": 22, "protocols": [{
                                     "type": "VLESS_XHTTP", "port": DIRECT_PORT, "enabled": True,
                                     "directNodeId": node, "directNodeName": NODES[node][0],
                                     "configJson": json.dumps({k: given[k] for k in ("uuid", "serverName", "certificatePem", "path", "mode")})}]})
        if not body["bootstrapOnly"]:
            profiles += [awg_profile(client, *route) for route in MESH_ROUTES
                         if all(node in available for node in route if node)]
        return {"version": 1, "clientPublicKey": client, "guest": not activated, "profiles": profiles,
                "nodes": [{"id": node, "hosts": NODES[node][1]} for node in available],
                "unavailableNodes": sorted(STATE.unavailable & set(NODES))}


def transports(client, server):
    """Direct access to the admin server's own node, which the client may also have activated."""
    node = next(node for node in COORDINATED if NODES[node][1][0] == server["host"])
    given = grant(client, node)
    direct = {"enabled": True, "directNodeId": node, "directNodeName": NODES[node][0]}
    return [direct | {"type": "VLESS_XHTTP", "port": DIRECT_PORT,
             "configJson": json.dumps({k: given[k] for k in ("uuid", "serverName", "certificatePem", "path", "mode")})},
            direct | {"type": "HYSTERIA2", "port": HYSTERIA_PORT,
             "configJson": json.dumps({"password": digest("hysteria", client, server["id"]).hex(),
                                       "serverName": "vpn-gateway.example", "certificatePem": CERTIFICATE})}]


def register(body):
    check(body.get("version") == 1 and body.get("dedicatedEgress") is True, "unsupported_version")
    servers = [server for server in admin_servers() if server["id"] == body.get("serverId")]
    check(servers, "unknown_server", 404)
    client = client_key(body.get("publicKey"))
    check(isinstance(body.get("registrationToken"), str) and body["registrationToken"], "bad_token")
    server = servers[0]
    return {"version": 1, "serverId": server["id"], "clientPublicKey": client, "endpointHost": server["host"],
            "endpointPort": AWG_PORT, "address": address("10.77", server["id"], client) + "/32",
            "dns": "10.77.0.1", "serverPublicKey": key("server", server["id"]),
            "presharedKey": key("psk", server["id"], client),
            "obfuscation": {"Jc": "4", "Jmin": "40", "Jmax": "70", "S1": "47", "S2": "37",
                            "H1": str(1 + digest("h1", server["id"])[0]), "H2": str(300 + digest("h2", server["id"])[0]),
                            "H3": str(600 + digest("h3", server["id"])[0]), "H4": str(900 + digest("h4", server["id"])[0])},
            "awgEnabled": False, "transports": transports(client, server)}


def fleet(body):
    check(body.get("version") == 1 and body.get("nodeCatalogueVersion") == 6, "unsupported_version")
    client_key(body.get("publicKey"))
    check(isinstance(body.get("registrationToken"), str), "bad_token")
    now = int(time.time())
    with STATE.lock:
        return {"version": 1, "generatedAt": now, "nodes": [
            {"node": node, "observedAt": now, "pressure": STATE.load(node), "hosts": NODES[node][1]}
            for node in STATE.available()]}


def coordination_nodes():
    now = int(time.time())
    with STATE.lock:
        nodes = [{"id": node, "region": node.split("-")[0], "roles": ["ENTRY", "RELAY", "EXIT"],
                  "endpoint": "%s:%d" % (NODES[node][1][0], AWG_PORT), "latencyHintMs": None,
                  "loadPercent": round(STATE.load(node) * 100), "packetLossPercent": 0}
                 for node in COORDINATED if node in STATE.available()]
    check(nodes, "no_nodes", 503)
    body = {"version": 1, "expiresAtEpochSeconds": now + 600, "nodes": nodes}
    return body | {"signature": hmac.new(SECRET, json.dumps(body, sort_keys=True).encode(), hashlib.sha256).hexdigest()}


def session(body):
    client = client_key(body.get("publicKey"))
    with STATE.lock:
        check(MESH_ENTRY in STATE.available(), "entry_busy", 503)
        exits = [node for node in ("tyo-1", "sin-1") if node in STATE.available()]
        check(exits, "no_exit", 503)
        exit_ = min(exits, key=STATE.load)
        for node in (MESH_ENTRY, exit_):
            STATE.sessions[node] = STATE.sessions.get(node, 0) + 1
    return {"version": 1, "expiresAt": int(time.time()) + 3600, "entry": MESH_ENTRY, "exit": exit_,
            "assignedAddress": address("10.88", client) + "/32",
            "challenge": base64.b64encode(os.urandom(24)).decode(),
            "entryEndpoint": "%s:%d" % (NODES[MESH_ENTRY][1][0], AWG_PORT), "entryPublicKey": MESH_ENTRY_KEY,
            "transport": "amneziawg", "headerProtectionKey": base64.b64encode(os.urandom(32)).decode()}


def diagnostics(body):
    check(body.get("schemaVersion") == 1 and body.get("consentVersion") == 1, "unsupported_version")
    events = body.get("events")
    check(isinstance(events, list) and 1 <= len(events) <= 20, "bad_batch")
    check(all(isinstance(event, dict) and isinstance(event.get("event"), str) for event in events), "bad_event")
    return {"accepted": len(events)}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def answer(self, status, body=b"", headers=()):
        self.send_response(status)
        for name, value in headers:
            self.send_header(name, value)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def answer_json(self, status, value):
        self.answer(status, json.dumps(value).encode(), [("Content-Type", "application/json")])

    def do_GET(self):
        self.handle_request()

    do_POST = do_HEAD = do_GET

    def handle_request(self):
        url = urlsplit(self.path)
        host = (self.headers.get("Host") or "").rsplit(":", 1)[0].strip("[]").lower()
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        with STATE.lock:
            del STATE.requests[:-999]
            STATE.requests.append({"method": self.command, "host": host, "port": self.server.server_port,
                                   "path": url.path, "body": raw.decode("utf-8", "replace"),
                                   "range": self.headers.get("Range")})
            planned = STATE.failures.get(url.path)
            if planned and planned[1] > 0:
                planned[1] -= 1
                return self.fail(planned[0])
        try:
            body = json.loads(raw) if raw else {}
            check(isinstance(body, dict))
            self.route(host, url, body)
        except ValueError:
            self.answer_json(400, {"error": "bad_json"})
        except Failure as failure:
            self.answer_json(failure.status, {"error": failure.error})

    def fail(self, status):
        if status == "drop":
            self.close_connection = True
            return self.connection.shutdown(socket.SHUT_RDWR)
        if status == "cut":
            # The APK's whole header and the first half of its body, then the connection closes.
            content = apk_bytes()
            self.send_response(200)
            self.send_header("Content-Length", str(len(content)))
            self.end_headers()
            self.wfile.write(content[:len(content) // 2])
            self.close_connection = True
            return self.connection.shutdown(socket.SHUT_RDWR)
        if status == "malformed":
            return self.answer(200, b'{"version": 1, ', [("Content-Type", "application/json")])
        errors = {409: "guest_bootstrap_required", 429: "rate_limited", 404: "not_found", 503: "unavailable"}
        headers = [("Retry-After", "60")] if status == 429 else []
        self.answer(status, json.dumps({"error": errors.get(status, "failed")}).encode(), headers)

    def route(self, host, url, body):
        post = self.command == "POST"
        path = url.path
        routes = {
            "/v1/free/activate": activate, "/v1/mesh/activate-direct": activate,
            "/v1/free/register": catalogue, "/v1/mesh/register-public": catalogue,
            "/v1/register": register, "/v1/mesh/state-public": fleet, "/v1/mesh/session": session,
            "/v1/diagnostics/events": diagnostics,
        }
        if post and path in routes:
            return self.answer_json(200, routes[path](body))
        check(not post, "not_found", 404)
        if path == "/generate_204":
            return self.answer(204)
        if path == "/v1/mesh/nodes":
            return self.answer_json(200, coordination_nodes())
        if path == "/v1/directory":
            servers = [server | {"discoveryOnly": False} for server in admin_servers()]
            check(servers, "no_servers", 404)
            return self.answer_json(200, {"version": 1, "servers": servers[:64]})
        if path.startswith("/v1/servers/"):
            servers = [server for server in admin_servers() + endpoints() if server["id"] == path[len("/v1/servers/"):]]
            check(servers, "unknown_server", 404)
            return self.answer_json(200, {"version": 1, "server": servers[0] | {"discoveryOnly": False}})
        if path == "/" and host in ("api.ipify.org", "checkip.amazonaws.com"):
            return self.answer(200, self.client_address[0].encode(), [("Content-Type", "text/plain")])
        if path == "/" and host == "probe.gateway.example":
            query = parse_qs(url.query)
            return self.answer_json(200, {"nonce": query.get("vchs_route_probe", [""])[0],
                                          "path": query.get("path", [""])[0], "from": self.client_address[0]})
        release = STATE.release
        if path == "/downloads/android-paid-release.json":
            content = apk_bytes()
            return self.answer_json(200, {
                "packageName": release["packageName"], "apkUrl": "https://%s/downloads/%s" % (host, release["apkName"]),
                "versionCode": release["versionCode"], "versionName": release["versionName"],
                "sha256": hashlib.sha256(content).hexdigest(), "sizeBytes": len(content)})
        if path == "/downloads/" + release["apkName"]:
            return self.send_apk(apk_bytes())
        raise Failure(404, "not_found")

    def send_apk(self, content):
        wanted = self.headers.get("Range")
        if not wanted:
            return self.answer(200, content, [("Content-Type", "application/vnd.android.package-archive")])
        check(wanted.startswith("bytes=") and wanted.endswith("-") and wanted[6:-1].isdigit(), "bad_range")
        offset = int(wanted[6:-1])
        if offset >= len(content):
            return self.answer(416, b"", [("Content-Range", "bytes */%d" % len(content))])
        self.answer(206, content[offset:], [("Content-Type", "application/vnd.android.package-archive"),
                                            ("Content-Range", "bytes %d-%d/%d" % (offset, len(content) - 1, len(content)))])


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, port, context, address="0.0.0.0"):
        self.context = context
        super().__init__((address, port), Handler)

    def finish_request(self, request, client_address):
        # The handshake runs in the connection's own thread, so a slow client holds up no other.
        try:
            request = self.context.wrap_socket(request, server_side=True)
        except (ssl.SSLError, OSError):
            return
        super().finish_request(request, client_address)

    def handle_error(self, request, client_address):
        pass  # A dropped or broken connection only ends that connection.


def pipe(source, target):
    try:
        while data := source.recv(8192):
            target.sendall(data)
        target.shutdown(socket.SHUT_WR)
    except OSError:
        pass


class TunnelHandler(StreamRequestHandler):
    """A node's tunnel port: the entry of a tunnel that the catalogue handed out carries its
    connection on from the exit's first address."""

    def handle(self):
        request = json.loads(self.rfile.readline())
        with STATE.lock:
            entry, exit_ = STATE.tunnels.get(request["address"], (None, None))
        if entry is None or self.connection.getsockname()[0] != NODES[entry][1][0]:
            return
        with socket.create_connection((request["host"], request["port"]), 5, (NODES[exit_][1][0], 0)) as upstream:
            self.connection.sendall(b"OK\n")
            threading.Thread(target=pipe, args=(self.connection, upstream), daemon=True).start()
            pipe(upstream, self.connection)


class ControlHandler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        with STATE.lock:
            value = {"/ping": "ok", "/requests": STATE.requests}.get(self.path)
        self.reply(200 if value is not None else 404, value)

    def do_POST(self):
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length") or 0)) or b"{}")
        with STATE.lock:
            if self.path == "/reset":
                STATE.reset()
            elif self.path == "/fail":
                STATE.failures[body["path"]] = [body["status"], body.get("times", 1)]
            elif self.path == "/nodes":
                STATE.unavailable = set(body.get("unavailable", []))
            elif self.path == "/release":
                STATE.release.update({k: body[k] for k in ("versionCode", "versionName", "apk") if k in body})
            else:
                return self.reply(404, None)
        self.reply(200, "ok")

    def reply(self, status, value):
        data = json.dumps(value).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def dns(sock):
    while True:
        query, peer = sock.recvfrom(512)
        try:
            ident, flags, questions = struct.unpack("!HHH", query[:6])
            labels, offset = [], 12
            while query[offset]:
                labels.append(query[offset + 1:offset + 1 + query[offset]].decode("ascii").lower())
                offset += 1 + query[offset]
            question = query[12:offset + 5]
            qtype = struct.unpack("!H", query[offset + 1:offset + 3])[0]
        except (IndexError, struct.error, UnicodeDecodeError):
            continue
        if questions != 1 or flags & 0x8000:
            continue
        known = ".".join(labels) in NAMES
        answers = struct.pack("!HHHIH4s", 0xC00C, 1, 1, 60, 4, socket.inet_aton("127.0.0.1")) if known and qtype == 1 else b""
        header = struct.pack("!HHHHHH", ident, 0x8080 | (flags & 0x0100) | (0 if known else 3), 1,
                             1 if answers else 0, 0, 0)
        sock.sendto(header + question + answers, peer)


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "server.pem"), os.path.join(HERE, "server.key"))
    context.set_alpn_protocols(["http/1.1"])
    ports = {443, 8443} | {server["apiPort"] for server in endpoints() if isinstance(server["apiPort"], int)}
    servers = [TlsServer(port, context) for port in sorted(ports)]
    servers.append(ThreadingHTTPServer(("127.0.0.1", CONTROL_PORT), ControlHandler))
    servers.append(ThreadingTCPServer(("0.0.0.0", AWG_PORT), TunnelHandler))
    for server in servers:
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
    try:
        sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
        sock.bind(("127.0.0.1", 53))
        threading.Thread(target=dns, args=(sock,), daemon=True).start()
    except OSError as error:
        print("DNS not served: %s" % error, file=sys.stderr)
    print("READY", flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
