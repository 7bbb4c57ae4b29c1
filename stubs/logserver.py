#!/usr/bin/env python3
"""Stand-in for the support log server that LogSender uploads to (https://logupload.example).

The log server is not rebuilt here: this accepts LogSender's PUTs over HTTPS, un-gzips them and
keeps each as <timestamp>-<filename> in --dir, answering 200. At the first start it makes a
self-signed certificate for logupload.example in --dir, and a truststore.jks (password
"changeit") that a JVM trusts it with.

    python3 stubs/logserver.py --port 443 --dir /tmp/logserver
"""
import argparse
import gzip
import os
import ssl
import subprocess
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

from http_body import read_body

HOST = "logupload.example"


def make_certificate(folder):
    cert, key, truststore = (os.path.join(folder, name) for name in ("cert.pem", "key.pem", "truststore.jks"))
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650", "-subj", "/CN=" + HOST,
                        "-addext", "subjectAltName=DNS:" + HOST, "-keyout", key, "-out", cert], check=True,
                       stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", HOST, "-file", cert, "-keystore", truststore,
                        "-storetype", "JKS", "-storepass", "changeit"], check=True, stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
    return cert, key


class LogServer(BaseHTTPRequestHandler):
    folder = None

    def do_PUT(self):
        query = {k: v[0] for k, v in parse_qs(urlparse(self.path).query, keep_blank_values=True).items()}
        body = read_body(self)
        if self.headers.get("Content-Encoding") == "gzip":
            body = gzip.decompress(body)
        name = "%s-%s" % (query["timestamp"], os.path.basename(query["filename"]))
        with open(os.path.join(self.folder, name), "wb") as out:
            out.write(body)
        print("kept %s (type %s, email %r, encoding %s)" % (name, query.get("type"), query.get("email"),
                                                        self.headers.get("Content-Encoding")), flush=True)
        self.send_response(200)
        self.send_header("Content-Length", "0")
        self.end_headers()


def main():
    parser = argparse.ArgumentParser(description="Log server stand-in for LogSender")
    parser.add_argument("--host", default="127.0.0.1")
    parser.add_argument("--port", type=int, default=443)
    parser.add_argument("--dir", default="logserver")
    args = parser.parse_args()
    os.makedirs(args.dir, exist_ok=True)
    cert, key = make_certificate(args.dir)
    LogServer.folder = args.dir
    server = ThreadingHTTPServer((args.host, args.port), LogServer)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("log server stand-in on https://%s:%d/ keeping uploads in %s" % (HOST, args.port, args.dir), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
