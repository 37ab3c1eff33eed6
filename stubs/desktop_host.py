#!/usr/bin/env python3
"""Stand-in for the renviMex desktop host, which can't be had here; the tests and the start command run it.

It answers the app's LAN discovery query on UDP 0.0.0.0:19385 ({"magic":"IDESK_DISCOVER"}) to its sender
with {"magic":"RENVIMEX_HOST","deviceId":ID,"port":PORT}, and serves HTTP on PORT, where each GET or POST is
answered 200 with a JSON object of the method, the path, the body it got and the Bearer token it got.
Run: python3 stubs/desktop_host.py [ID] [PORT]   (defaults 123456789 and 19384); it prints "ready" once
both sockets are bound.
"""
import json
import socket
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DISCOVERY_PORT = 19385
device_id = sys.argv[1] if len(sys.argv) > 1 else "123456789"
port = int(sys.argv[2]) if len(sys.argv) > 2 else 19384


class Echo(BaseHTTPRequestHandler):
    def echo(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        authorization = self.headers.get("Authorization") or ""
        token = authorization[len("Bearer "):] if authorization.startswith("Bearer ") else ""
        answer = json.dumps({"method": self.command, "path": self.path, "body": body, "token": token}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(answer)))
        self.end_headers()
        self.wfile.write(answer)

    do_GET = do_POST = echo


udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
udp.bind(("0.0.0.0", DISCOVERY_PORT))
http = ThreadingHTTPServer(("0.0.0.0", port), Echo)
threading.Thread(target=http.serve_forever, daemon=True).start()
print("ready", flush=True)
reply = json.dumps({"magic": "RENVIMEX_HOST", "deviceId": device_id, "port": port}).encode()
while True:
    data, sender = udp.recvfrom(4096)
    try:
        if json.loads(data).get("magic") == "IDESK_DISCOVER":
            udp.sendto(reply, sender)
    except (ValueError, AttributeError):
        pass
