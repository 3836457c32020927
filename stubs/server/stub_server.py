#!/usr/bin/env python3
"""Stand-in for the HTTPS services that can't be had here: the beacon SDK's cloud (cloud.example),
the beacon lookup API (proximitybeacon.googleapis.com) and the app's backend (service.example,
api.service.example, api.sensor-cloud.example, service.hvac-platform.example). One process on
127.0.0.1:443; its state is seeded from data.json beside this file and kept in memory while it
runs. Codes sent by e-mail land in a mailbox that GET /_standin/mail/<e-mail> reads, and the
feedback stored can be read back with GET /_standin/feedback.

Usage: stub_server.py CERT_PEM KEY_PEM
The JVM reaches it through -Djdk.net.hosts.file=stubs/server/hosts and a trust store holding CERT_PEM.
"""
import base64
import json
import math
import os
import random
import time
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


FEEDBACK = []
MAILBOX = {}


def app_error(status, code, message):
    return Reply(status, {"code": code, "message": message})


def ok(data=None, code=200):
    return {"code": code, "data": data} if data is not None else {"code": code}


def find_user(**fields):
    for user in DATA["app"]["users"]:
        if all(user.get(k) == v for k, v in fields.items()):
            return user
    return None


def authorised(headers, body):
    """The user whose id and token the request carries, in its headers or its form body."""
    user_id = headers.get("user_id") or body.get("user_id")
    user = find_user(user_id=user_id, api_token=headers.get("api_token") or body.get("api_token"))
    if user is None:
        raise app_error(401, 90301, "Invalid user or token")
    return user


def device(device_id):
    found = DATA["app"]["devices"].get(device_id)
    if found is None:
        raise app_error(404, 90201, "Unknown device " + device_id)
    return found


def nearest_station(lat, lon):
    return min(DATA["app"]["stations"], key=lambda s: math.hypot(s["lat"] - lat, s["lon"] - lon))


def series(found, minutes):
    """Each seeded series as points one minute apart, the last one now."""
    now = int(time.time() * 1000)
    result = []
    for name, values in found["series"].items():
        recent = values[-minutes:]
        points = [[now - (len(recent) - 1 - i) * 60000, 0, v] for i, v in enumerate(recent)]
        result.append({"name": name, "points": points})
    return result


def comfort_index(temperature, humidity):
    """0 great, -1 good, -2 acceptable, -3 not acceptable, -4 caution, by how far the reading is
    from 22-26 C and 40-60 % humidity; -99, no index, for readings no sensor can give."""
    if not (-40 <= temperature <= 85 and 0 <= humidity <= 100):
        return -99
    off = max(0.0, 22 - temperature, temperature - 26) + max(0.0, 40 - humidity, humidity - 60) / 10
    for index, limit in ((0, 0), (-1, 1), (-2, 2), (-3, 4)):
        if off <= limit:
            return index
    return -4


def backend(method, path, query, headers, body):
    parts = [unquote(p) for p in path.strip("/").split("/")]
    if parts[:2] == ["_standin", "mail"] and len(parts) == 3:
        return {"code": MAILBOX.get(parts[2])}
    if parts == ["_standin", "feedback"]:
        return FEEDBACK
    if parts[:2] != ["api", "v1"]:
        raise app_error(404, 404, "No such endpoint")
    parts = parts[2:]
    if parts == ["companies", "users", "vcode"] and method == "GET":
        user = find_user(email=headers.get("email"))
        if user is None:
            raise app_error(404, 90101, "Unknown e-mail")
        user["code"] = "%06d" % random.randint(0, 999999)
        MAILBOX[user["email"]] = user["code"]
        raise Reply(202, {"code": 202})
    if parts == ["companies", "users"] and method == "POST":
        user = find_user(email=body.get("email"))
        if user is None:
            raise app_error(404, 90101, "Unknown e-mail")
        if body.get("code") != user["code"]:
            raise app_error(401, 90102, "Wrong verification code")
        return ok({k: user[k] for k in ("user_id", "company_id", "api_token", "role", "uuid")})
    if parts == ["companies", "ipcses", "mtable", "create", "000000"] and method == "GET":
        user = authorised(headers, body)
        if headers.get("company_id") != user["company_id"]:
            raise app_error(403, 90302, "Not this user's company")
        return ok([{"config": {"ipcs": {"id": i, "alias": d["alias"]}},
                    "update": {"verid": d["verid"], "status": d["status"]}}
                   for i, d in DATA["app"]["devices"].items() if d["company_id"] == user["company_id"]])
    if parts == ["weather", "current"] and method == "GET":
        authorised(headers, body)
        if headers.get("id"):
            found = device(headers["id"])
            station = nearest_station(found["lat"], found["lon"])
        else:
            try:
                station = nearest_station(float(headers.get("lat")), float(headers.get("lon")))
            except (TypeError, ValueError):
                raise app_error(400, 400, "Needs a device id or coordinates")
        return ok({k: v for k, v in station.items() if k not in ("lat", "lon")})
    if len(parts) == 5 and parts[:2] == ["data", "sensor"] and parts[3] in ("10m", "1m") and method == "GET":
        authorised(headers, body)
        return ok(series(device(parts[2]), int(parts[3][:-1])))
    if parts == ["data", "calculation", "comfortableindex"] and method == "GET":
        authorised(headers, body)
        try:
            index = comfort_index(float(headers.get("it")), float(headers.get("ih")))
        except (TypeError, ValueError):
            raise app_error(400, 400, "it and ih must be numbers")
        return ok({"comfortableIndex": index})
    if len(parts) == 5 and parts[:2] == ["ipcses", "beacon"] and method == "GET":
        for device_id, found in DATA["app"]["devices"].items():
            beacon = found["beacon"]
            if (beacon["uuid"], str(beacon["major"]), str(beacon["minor"])) == (parts[2].lower(), parts[3], parts[4]):
                return ok({"ipcs_id": device_id, "beacon": beacon})
        raise app_error(404, 90304, "No device for this beacon")
    if parts == ["companies", "users", "feedback"] and method == "POST":
        user = authorised(headers, body)
        entry = {"user_id": user["user_id"], "feedback": json.loads(body.get("feedback", "{}"))}
        if "enhance" in body:
            entry["enhance"] = json.loads(body["enhance"])
        FEEDBACK.append(entry)
        return ok()
    if len(parts) == 3 and parts[:2] == ["ipcses", "deviceprofile"] and method == "GET":
        authorised(headers, body)
        return ok({"firmware": device(parts[2])["firmware"]})
    raise app_error(404, 404, "No such endpoint")


HOSTS = {"cloud.example": cloud, "proximitybeacon.googleapis.com": google, "service.example": backend,
         "api.service.example": backend, "api.sensor-cloud.example": backend,
         "service.hvac-platform.example": backend}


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
