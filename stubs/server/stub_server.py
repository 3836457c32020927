#!/usr/bin/env python3
"""Stand-in for the HTTPS services that can't be had here: the beacon SDK's cloud (cloud.example)
and the beacon lookup API (proximitybeacon.googleapis.com). One process on 127.0.0.1:443; its
state is seeded from data.json beside this file and kept in memory while it runs.

Usage: stub_server.py CERT_PEM KEY_PEM
The JVM reaches it through -Djdk.net.hosts.file=stubs/server/hosts and a trust store holding CERT_PEM.
"""
import base64
import json
import os
import ssl
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "data.json")) as f:
    DATA = json.load(f)
LOCK = threading.Lock()
TELEMETRY = []
EVENTS = []


class Reply(Exception):
    def __init__(self, status, body=None):
        self.status = status
        self.body = body


def error(status, message):
    return Reply(status, {"message": message})


def beacon_id(beacon):
    return "%s:%d:%d" % (beacon["uuid"].upper(), beacon["major"], beacon["minor"])


def cloud(method, path, query, headers, body):
    apps = DATA["cloud"]["apps"]
    auth = headers.get("Authorization", "")
    try:
        app_id, token = base64.b64decode(auth[len("Basic "):]).decode().split(":", 1)
    except Exception:
        raise error(401, "Authorization required")
    if apps.get(app_id) != token:
        raise error(401, "Unknown app id or token")
    parts = [unquote(p) for p in path.strip("/").split("/")]
    if parts == ["beacons"] and method == "GET":
        return [{k: v for k, v in b.items() if k != "secureId"} for b in DATA["cloud"]["beacons"]]
    if len(parts) == 2 and parts[0] == "beacons" and method == "GET":
        for b in DATA["cloud"]["beacons"]:
            if parts[1].upper() in (beacon_id(b), b.get("secureId", "").upper()):
                return {k: v for k, v in b.items() if k != "secureId"}
        raise error(404, "No beacon " + parts[1])
    if len(parts) == 2 and parts[0] == "nearables" and method in ("GET", "PUT"):
        for n in DATA["cloud"]["nearables"]:
            if n["identifier"] == parts[1]:
                if method == "PUT":
                    n.update({k: v for k, v in body.items() if k in ("primaryFlag", "secondaryFlag")})
                return n
        raise error(404, "No nearable " + parts[1])
    if parts == ["telemetry"] and method in ("GET", "POST"):
        return stored(TELEMETRY, method, body)
    if parts == ["telemetry", "batch"] and method in ("GET", "POST"):
        return stored(EVENTS, method, body)
    raise error(404, "No such endpoint")


def stored(items, method, body):
    """POST keeps what was sent and answers 204; GET reads it back."""
    if method == "POST":
        items.extend(body if isinstance(body, list) else [body])
        raise Reply(204)
    return items


def google(method, path, query, headers, body):
    if method != "POST" or path != "/v1beta1/beaconinfo:getforobserved":
        raise error(404, "No such endpoint")
    if query.get("key", [None])[0] != DATA["google"]["apiKey"]:
        raise error(400, "API key not valid")
    found = []
    for observation in body.get("observations", []):
        advertised = observation.get("advertisedId", {})
        beacon = DATA["google"]["eids"].get(advertised.get("id"))
        if advertised.get("type") == "eddystone_eid" and beacon:
            found.append(beacon)
    return {"beacons": found} if found else {}


HOSTS = {"cloud.example": cloud, "proximitybeacon.googleapis.com": google}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def handle_any(self):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        host = (self.headers.get("Host") or "").split(":")[0]
        try:
            route = HOSTS.get(host)
            if route is None:
                raise error(404, "Unknown host " + host)
            try:
                body = json.loads(raw) if raw.strip() else {}
            except ValueError:
                body = {k: v[0] for k, v in parse_qs(raw.decode()).items()}
            with LOCK:
                result = Reply(200, route(self.command, url.path, parse_qs(url.query), self.headers, body))
        except Reply as reply:
            result = reply
        payload = b"" if result.body is None else json.dumps(result.body).encode()
        self.send_response(result.status)
        if result.body is not None:
            self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        sys.stderr.write("stand-in: " + fmt % args + "\n")


def main():
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stand-in ready", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
