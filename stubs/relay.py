#!/usr/bin/env python3
"""Stand-in for the Relay API, the cloud service that commands Listener Services.

Relay is not rebuilt here. At start it provisions one enterprise on the local RabbitMQ broker the
way Relay does before a listener connects (the broker user named after the enterprise, and the
exchange <enterprise>$catalyst.listener), then answers, with the enterprise's basic credentials:

    GET /api/messaging/netconfig     the broker's WebSTOMP address
    GET /api/enterprises/self        the enterprise (401 for a wrong password)
    GET, POST /api/listenerservices  the enterprise's listener services, and a new one
    PATCH /api/enterprises/<id>      the enterprise's public key

and GET /stub/state, without credentials, shows the listener services and the public key it holds.

    python3 stubs/relay.py --port 18080 --enterprise acme --password relay-password
"""
import argparse
import base64
import json
import urllib.parse
import urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from http_body import read_body


def management(args, method, path, body):
    request = urllib.request.Request(args.management + "/api" + path, method=method, data=json.dumps(body).encode(),
                                     headers={"Content-Type": "application/json"})
    request.add_header("Authorization", "Basic " + base64.b64encode(args.management_credentials.encode()).decode())
    urllib.request.urlopen(request).read()


def provision(args):
    quote = lambda text: urllib.parse.quote(text, safe="")
    management(args, "PUT", "/users/" + quote(args.enterprise), {"password": args.password, "tags": ""})
    management(args, "PUT", "/permissions/%2F/" + quote(args.enterprise), {"configure": ".*", "write": ".*", "read": ".*"})
    management(args, "PUT", "/exchanges/%2F/" + quote(args.enterprise + "$catalyst.listener"), {"type": "direct", "durable": True})


class Relay(BaseHTTPRequestHandler):
    args = None
    state = {"enterprise": {"id": "enterprise-1", "name": None, "publicKey": None}, "listenerServices": []}

    def body(self):
        return json.loads(read_body(self) or b"null")

    def send(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        if status == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="relay"')
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        credentials = "%s:%s" % (self.args.enterprise, self.args.password)
        if self.headers.get("Authorization") == "Basic " + base64.b64encode(credentials.encode()).decode():
            return True
        self.send(401, {"error": "invalid credentials"})
        return False

    def do_GET(self):
        if self.path == "/stub/state":
            return self.send(200, self.state)
        if not self.authorized():
            return
        if self.path == "/api/messaging/netconfig":
            return self.send(200, {"webstomp": {"uri": self.args.ws_uri, "node": 1}})
        if self.path == "/api/enterprises/self":
            return self.send(200, self.state["enterprise"])
        if self.path == "/api/listenerservices":
            return self.send(200, self.state["listenerServices"])
        self.send(404, {"error": "no such path"})

    def do_POST(self):
        if not self.authorized():
            return
        if self.path == "/api/listenerservices":
            services = self.state["listenerServices"]
            service = {"id": "listener-%d" % (len(services) + 1), "name": self.body()["name"]}
            services.append(service)
            return self.send(200, service)
        self.send(404, {"error": "no such path"})

    def do_PATCH(self):
        if not self.authorized():
            return
        if self.path == "/api/enterprises/" + self.state["enterprise"]["id"]:
            self.state["enterprise"]["publicKey"] = self.body()["publicKey"]
            return self.send(200, self.state["enterprise"])
        self.send(404, {"error": "no such path"})


def main():
    parser = argparse.ArgumentParser(description="Relay API stand-in for the Listener Service")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=18080)
    parser.add_argument("--enterprise", default="acme")
    parser.add_argument("--password", default="relay-password")
    parser.add_argument("--ws-uri", default="ws://localhost:15674/ws")
    parser.add_argument("--management", default="http://localhost:15672")
    parser.add_argument("--management-credentials", default="guest:guest")
    args = parser.parse_args()
    provision(args)
    Relay.args = args
    Relay.state["enterprise"]["name"] = args.enterprise
    server = ThreadingHTTPServer((args.host, args.port), Relay)
    print("Relay API stand-in on http://%s:%d/api/ for enterprise %s" % (args.host, args.port, args.enterprise), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
