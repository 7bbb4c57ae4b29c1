#!/usr/bin/env python3
"""Stand-in for the video-conferencing endpoints the Listener Service controls.

Devices are not rebuilt here: each kind answers the HTTP paths, forms, XML and JSON that its
dispatcher uses, keeps call and mute state, checks the endpoint's basic credentials, and keeps
what a calendar or bookings push sent. GET /stub/state on any device shows its state and its last
push as JSON.

    python3 stubs/devices.py --username admin --password secret \
        --tandberg 18081 --hdx 18082 --realpresence 18083 --starleaf 18084
"""
import argparse
import base64
import json
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

from http_body import read_body

CUIL2 = "http://www.tandberg.com/XML/CUIL/2.0"


class Device(BaseHTTPRequestHandler):
    credentials = None  # "user:password", set per server
    protocol_version = "HTTP/1.1"

    def log_message(self, format, *args):
        print("%s %s" % (self.state["kind"], format % args), flush=True)

    def body(self):
        return read_body(self)

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body().decode(), keep_blank_values=True).items()}

    def send(self, status, body=b"", content_type="text/plain", headers=()):
        if isinstance(body, str):
            body = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        expected = "Basic " + base64.b64encode(self.credentials.encode()).decode()
        if self.headers.get("Authorization") == expected:
            return True
        self.body()
        self.send(401, "unauthorized", headers=[("WWW-Authenticate", 'Basic realm="device"')])
        return False

    def handle_any(self, method):
        url = urlparse(self.path)
        if method == "GET" and url.path == "/stub/state":
            return self.send(200, json.dumps(self.state), "application/json")
        if not self.authorized():
            return
        with self.lock:
            handler = getattr(self, "%s_%s" % (method, url.path.strip("/").replace("/", "_").replace(".", "_")), None)
            if handler is None:
                self.body()
                return self.send(404, "no such path")
            handler(parse_qs(url.query))

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")


class Tandberg(Device):
    def GET_getxml(self, query):
        if query.get("location") == ["/Status"]:
            call = '<Call item="1" status="Connected"><RemoteNumber>%s</RemoteNumber></Call>' % self.state["dialed"] \
                if self.state["inCall"] else ""
            xml = '<Status xmlns="%s"><Audio><Microphones><Mute>%s</Mute></Microphones></Audio>%s</Status>' % (
                CUIL2, "On" if self.state["muted"] else "Off", call)
        else:
            xml = '<Configuration xmlns="%s"><Audio><Microphones><Mode>On</Mode></Microphones></Audio></Configuration>' % CUIL2
        self.send(200, xml, "text/xml")

    def POST_putxml(self, query):
        command = ET.fromstring(self.body())
        if command.find("Dial") is not None:
            self.state.update(inCall=True, dialed=command.findtext("Dial/Number"), protocol=command.findtext("Dial/Protocol"))
        elif command.find("Call/DisconnectAll") is not None:
            self.state["inCall"] = False
        elif command.find("Audio/Microphones/Mute") is not None:
            self.state["muted"] = True
        elif command.find("Audio/Microphones/Unmute") is not None:
            self.state["muted"] = False
        self.send(200, '<Result status="OK"/>', "text/xml")

    def POST_bookingsputxml(self, query):
        self.state["pushed"] = self.body().decode()
        self.send(200, '<Result status="OK"/>', "text/xml")


class PolycomHdx(Device):
    def GET_systemstatus_xml(self, query):
        self.send(200, "<SystemStatus><INACALL><STATE>%s</STATE></INACALL></SystemStatus>"
                  % ("on" if self.state["inCall"] else "off"), "application/xml")

    def POST_a_apicommand_cgi(self, query):
        command = self.form()["apicommand"]
        result = command
        if command == "hangup all":
            self.state["inCall"] = False
        elif command in ("mute near on", "mute near off"):
            self.state["muted"] = command.endswith("on")
        elif command == "mute near get":
            result = "mute near " + ("on" if self.state["muted"] else "off")
        self.send(200, '<apicommand><command status="success">%s</command><result>%s</result></apicommand>'
                  % (command, result), "application/xml")

    def POST_a_manualdial_cgi(self, query):
        form = self.form()
        self.state.update(inCall=True, dialed=form["dialnumber"], protocol=form.get("macconnectiontype"))
        self.send(200, "dialing", "text/html")

    def POST_a_calendaring_htm(self, query):
        self.state["pushed"] = self.form()
        self.send(302, "", "text/html", [("Location", "/a_calendaring.htm")])


class PolycomRealPresence(Device):
    def GET_rest_conferences(self, query):
        conferences = [{"id": 0, "connections": [{"address": self.state["dialed"]}]}] if self.state["inCall"] else []
        self.send(200, json.dumps(conferences), "application/json")

    def POST_rest_conferences(self, query):
        form = self.form()
        self.state.update(inCall=True, dialed=form["address"], protocol=form.get("dialType"))
        self.send(200, json.dumps({"id": 0}), "application/json")

    def POST_rest_conferences_0(self, query):
        if self.form().get("action") == "hangup":
            self.state["inCall"] = False
        self.send(200, "{}", "application/json")

    def GET_rest_audio_muted(self, query):
        self.send(200, json.dumps(self.state["muted"]), "application/json")

    def PUT_rest_audio_muted(self, query):
        self.state["muted"] = json.loads(self.body()) is True
        self.send(200, json.dumps(self.state["muted"]), "application/json")

    def POST_rest_config(self, query):
        self.state["pushed"] = json.loads(self.body())
        self.send(200, "{}", "application/json")


class StarLeaf(Device):
    def POST_action(self, query):
        action = json.loads(self.body())
        if action["action"] == "dial":
            self.state.update(inCall=True, dialed=action["number"])
        elif action["action"] == "hangup":
            self.state["inCall"] = False
        elif action["action"] == "audio_mute":
            self.state["muted"] = action.get("on") is True
        self.send(200, json.dumps({"result": "ok"}), "application/json")

    def GET_state(self, query):
        calls = [{"number": self.state["dialed"]}] if self.state["inCall"] else []
        self.send(200, json.dumps({"calls": {"list": calls}, "audio": {"mute": self.state["muted"]}}), "application/json")


def serve(kind, handler, host, port, credentials):
    state = {"kind": kind, "inCall": False, "muted": False, "dialed": None, "protocol": None, "pushed": None}
    device = type(kind, (handler,), {"state": state, "lock": threading.Lock(), "credentials": credentials})
    server = ThreadingHTTPServer((host, port), device)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    print("%s listening on %s:%d" % (kind, host, port), flush=True)


def main():
    parser = argparse.ArgumentParser(description="Stand-in endpoints for the Listener Service")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--username", default="admin")
    parser.add_argument("--password", default="secret")
    for kind in ("tandberg", "hdx", "realpresence", "starleaf"):
        parser.add_argument("--" + kind, type=int, metavar="PORT")
    args = parser.parse_args()
    credentials = "%s:%s" % (args.username, args.password)
    kinds = {"tandberg": Tandberg, "hdx": PolycomHdx, "realpresence": PolycomRealPresence, "starleaf": StarLeaf}
    for kind, handler in kinds.items():
        if getattr(args, kind):
            serve(kind, handler, args.host, getattr(args, kind), credentials)
    threading.Event().wait()


if __name__ == "__main__":
    main()
