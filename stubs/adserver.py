#!/usr/bin/env python3
"""Stand-in for the ad server, an outside service the game cannot reach here.

A plain HTTP server on localhost: GET /ad answers a banner description with the tags title, image
and url; GET /banner.png answers the banner image from this folder. Every description names a new
title, so a refreshed banner can be told apart. Usage: adserver.py [port] (default 8099).
"""
import http.server
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))


class Handler(http.server.BaseHTTPRequestHandler):
    served = 0

    def do_GET(self):
        if self.path.startswith('/ad'):
            Handler.served += 1
            host = self.headers.get('Host', 'localhost')
            body = ('<banner><title>Banner %d</title><image>http://%s/banner.png</image>'
                    '<url>http://%s/click?n=%d</url></banner>' % (Handler.served, host, host, Handler.served)).encode()
            self.answer(body, 'text/xml')
        elif self.path == '/banner.png':
            with open(os.path.join(HERE, 'banner.png'), 'rb') as f:
                self.answer(f.read(), 'image/png')
        else:
            self.send_error(404)

    def answer(self, body, kind):
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        sys.stderr.write('adserver: ' + fmt % args + '\n')


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8099
    http.server.HTTPServer(('127.0.0.1', port), Handler).serve_forever()
