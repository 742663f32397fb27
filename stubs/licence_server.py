#!/usr/bin/env python3
"""Stand-in for the model-download server, which is a licence server: it refuses every request
with 403, whatever key it carries, so no model is ever sent. It prints the port it listens on.

Usage: python3 stubs/licence_server.py [port, default 8099; 0 picks a free one]"""
import http.server, sys

class Refuse(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(403)
        self.send_header('Content-Length', '0')
        self.end_headers()

server = http.server.ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8099), Refuse)
print(server.server_port, flush=True)
server.serve_forever()
