#!/usr/bin/env python3
"""Stand-in for the meldingen web API, which can't be had here: a small HTTPS server that serves the
meldingen and places of api-data.json beside it. Start it through with-api, which makes its
certificate and points the app's host names at it.

  GET /api2/find/<url-encoded JSON filter>  meldingen that pass the filter SearchParams builds
  GET /api2/locatie/<lat>/<lon>            the nearest place of the table

Each answer is one line of JSON, since the app reads only the first line.
Usage: api.py CERT KEY [PORT]"""
import json, math, os, ssl, sys, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "api-data.json")) as f:
    DATA = json.load(f)
PLACES = [dict(zip(("plaats", "gemeente", "postcode", "lat", "lon"), p)) for p in DATA["places"]]
SERVICES = {"Politie": 1, "Brandweer": 2, "Ambulance": 3, "KNRM": 4, "Lifeliner": 5, "DARES": 7}


def lower(values):
    return [str(v).strip().lower() for v in values or [] if v is not None]


def place_of(name):
    return next((p for p in PLACES if p["plaats"].lower() == name.lower()), None)


def km(a, b):
    dlat, dlon = math.radians(b["lat"] - a["lat"]), math.radians(b["lon"] - a["lon"])
    h = math.sin(dlat / 2) ** 2 + math.cos(math.radians(a["lat"])) * math.cos(math.radians(b["lat"])) * math.sin(dlon / 2) ** 2
    return 12742 * math.asin(math.sqrt(h))


def at_place(m, f):
    """The postcode prefix, place or municipality asked for; with straal, also what lies within
    that many km of those places."""
    postcodes = [p.replace(" ", "").upper() for p in lower(f.get("postcode4"))]
    plaatsen, gemeenten = lower(f.get("plaatsen")), lower(f.get("gemeenten"))
    if not (postcodes or plaatsen or gemeenten):
        return True
    here = place_of(m["plaats"])
    gemeente = here["gemeente"].lower() if here else ""
    if any(m["postcode"].upper().startswith(p) for p in postcodes) or m["plaats"].lower() in plaatsen or gemeente in gemeenten:
        return True
    straal = int(f.get("straal") or 0)
    centres = [p for p in PLACES if any(p["postcode"][:4] == c[:4] for c in postcodes)
               or p["plaats"].lower() in plaatsen or p["gemeente"].lower() in gemeenten]
    return bool(straal and here and any(km(c, here) <= straal for c in centres))


def passes(m, f):
    if m["id"] <= int(f.get("minid") or 0):
        return False
    if int(f.get("prio1") or 0) == 1 and m["prio1"] != 1:
        return False
    diensten = {int(d) for d in lower(f.get("diensten")) + lower([f.get("dienst")]) if d}
    if diensten and SERVICES.get(m["dienst"]) not in diensten:
        return False
    regios = {DATA["regions"].get(r) for r in lower(f.get("regios"))}
    if regios and m["regio"] not in regios:
        return False
    capcodes = lower(f.get("capcodes"))
    if capcodes and not any(c in m["capstring"].lower() for c in capcodes):
        return False
    return (int(f.get("lifeliners") or 0) == 1 and m["dienst"] == "Lifeliner") or at_place(m, f)


def find(f):
    found = sorted((m for m in DATA["meldingen"] if passes(m, f)), key=lambda m: -m["id"])[: int(f.get("limit") or 100)]
    high = max((m["id"] for m in found), default=int(f.get("minid") or 0))
    return {"meldingen": found, "high_id": str(high)}


def locatie(lat, lon):
    p = min(PLACES, key=lambda p: km(p, {"lat": lat, "lon": lon}))
    return {"postcode": p["postcode"], "postcode4": p["postcode"][:4], "plaats": p["plaats"], "gemeente": p["gemeente"],
            "gemeenteplaatsen": ";".join(q["plaats"] for q in PLACES if q["gemeente"] == p["gemeente"])}


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        parts = self.path.split("/", 3)  # "", "api2", verb, rest
        try:
            if parts[1:3] == ["api2", "find"]:
                answer = find(json.loads(urllib.parse.unquote_plus(parts[3])))
            elif parts[1:3] == ["api2", "locatie"]:
                lat, lon = parts[3].split("/")
                answer = locatie(float(lat), float(lon))
            else:
                return self.send_error(404)
        except (ValueError, IndexError, AttributeError, TypeError) as e:
            return self.send_error(400, str(e))
        body = (json.dumps(answer, ensure_ascii=False) + "\n").encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    cert, key = sys.argv[1:3]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[3]) if len(sys.argv) > 3 else 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    server.serve_forever()
