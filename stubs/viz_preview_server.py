#!/usr/bin/env python3
"""Stand-in for the Viz Preview Server, which drives a Viz renderer (graphics engine) that is not
rebuilt here. It lets octopus.utils.viz.VizRequest run: it keeps the engine host and port last sent
to connect and reports them in the status, answers a snapshot with a blank PNG of the size the
snapshot request asks for, and serves the css, js and image files in viz_preview/ beside it.
No engine is contacted. It listens only on 127.0.0.1.

Usage: python3 stubs/viz_preview_server.py [PORT [BASE_PATH]]
PORT defaults to 54000 (0 picks a free one); BASE_PATH (e.g. /preview) is the start of every path.
The first line printed is the base URL it serves.
"""
import os
import struct
import sys
import zlib
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

STATIC = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'viz_preview')
TYPES = {'.css': 'text/css', '.js': 'application/javascript', '.png': 'image/png', '.ico': 'image/png'}
VERSION = '0.1 stand-in'
DEFAULT_SIZE = (1920, 1080)  # the engine's output size, used when a request asks for none
BASE = ''
engine = None  # (host, port) last sent to connect


class VizError(Exception):
    def __init__(self, status, type_, code, description, longdescription=''):
        super().__init__(description)
        self.status, self.type, self.code = status, type_, code
        self.description, self.longdescription = description, longdescription


def png(width, height):
    """A blank (transparent) RGBA PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    rows = (b'\x00' * (1 + width * 4)) * height
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def local(tag):
    return tag.rsplit('}', 1)[-1]


def read_xml(query, name, root_name):
    try:
        root = ET.fromstring(query.get(name, ''))
    except ET.ParseError as ex:
        raise VizError(400, 'request', 'invalidparameter', 'Cannot read parameter ' + name, str(ex))
    if local(root.tag) != root_name:
        raise VizError(400, 'request', 'invalidparameter', 'Parameter %s is not a %s' % (name, root_name))
    return root


def size(request):
    vmr = [e for e in request if local(e.tag) == 'videomoderequest']
    dims = {local(e.tag): (e.text or '').strip() for e in (vmr[0] if vmr else [])}
    if 'width' not in dims:
        return DEFAULT_SIZE
    try:
        width, height = int(dims['width']), int(dims['height'])
    except (KeyError, ValueError):
        width = height = 0
    if not (0 < width <= 8192 and 0 < height <= 8192):
        raise VizError(400, 'request', 'invalidsize', 'Invalid snapshot size')
    return width, height


def status_xml():
    host, port = engine or ('', -1)
    values = [('Connected', 'true' if engine else 'false'), ('PreviewServerVersion', VERSION),
              ('Status', 'connected to %s:%d' % engine if engine else 'not connected'),
              ('VizCommunicationLibraryVersion', VERSION), ('VizEngineHasControlObjectPlugin', 'false'),
              ('VizEngineHostName', host), ('VizEnginePort', str(port)), ('VizEngineVersion', VERSION)]
    return '<status>%s</status>' % ''.join('<%s>%s</%s>' % (k, escape(v), k) for k, v in values)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        global engine
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        path = url.path[len(BASE):] if url.path.startswith(BASE + '/') else None
        try:
            if path == '/admin/connect':
                host = query.get('host', '').strip()
                try:
                    port = int(query.get('port', ''))
                except ValueError:
                    port = 0
                if not host or not 0 < port < 65536:
                    raise VizError(400, 'request', 'invalidparameter', 'Invalid engine host or port')
                engine = (host, port)
                self.reply(200, 'text/xml', status_xml().encode())
            elif path == '/admin/vizconnection/status':
                self.reply(200, 'text/xml', status_xml().encode())
            elif path == '/snapshot':
                if engine is None:
                    raise VizError(409, 'engine', 'notconnected', 'Not connected to a Viz Engine')
                request = read_xml(query, 's', 'snapshotrequest')
                read_xml(query, 'p', 'payload')
                if not (read_xml(query, 'sc', 'scene').text or '').strip():
                    raise VizError(400, 'request', 'invalidparameter', 'No scene path')
                self.reply(200, 'image/png', png(*size(request)))
            elif path is not None and (path == '/favicon.ico' or path.startswith(('/css/', '/js/', '/image/'))):
                file = os.path.normpath(os.path.join(STATIC, path[1:]))
                if not file.startswith(STATIC + os.sep) or not os.path.isfile(file):
                    raise VizError(404, 'request', 'notfound', 'No such file', path)
                with open(file, 'rb') as f:
                    self.reply(200, TYPES.get(os.path.splitext(file)[1], 'application/octet-stream'), f.read())
            else:
                raise VizError(404, 'request', 'unknown', 'Unknown request', url.path)
        except VizError as e:
            body = '<error type="%s" code="%s"><description>%s</description><longdescription>%s</longdescription></error>' % (
                e.type, e.code, escape(e.description), escape(e.longdescription))
            # A client that asks for XML gets the error document as its answer; others get it
            # with an HTTP error status.
            self.reply(200 if 'text/xml' in self.headers.get('Accept', '') else e.status, 'text/xml', body.encode())

    def reply(self, status, content_type, body):
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    BASE = (sys.argv[2] if len(sys.argv) > 2 else '').rstrip('/')
    server = HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 54000), Handler)
    print('http://127.0.0.1:%d%s/' % (server.server_port, BASE), flush=True)
    server.serve_forever()
