#!/usr/bin/env python3
"""Stand-in for the HTTP servers the app's code names (update, ad, online-movie switch, movie portals,
channel logos, jump hosts): one process on 127.0.0.1 and, when it exists, 10.251.77.1 (the LAN's phone
side, where the TV stand-in fetches), on every port the code's URLs name.

A request for http://<host>/<path> is answered, in this order, by
  1. target/lan/www/<host>/<path>: an overlay a test may write to change an answer; an empty file there
     answers 404 (the server gives no answer); http.py empties the overlay when it starts;
  2. a handler registered with @route(host, path) (here or in a stubs/web_*.py file, which gets `route`
     and `HERE` in its globals); it returns (status, content type, body);
  3. stubs/www/<host>/<path>.
The host is the Host header without its port. Each request line goes to target/lan/http.log.
"""
import os, sys, shutil, threading, time, runpy, mimetypes
HERE = os.path.dirname(os.path.abspath(__file__))
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qsl, unquote

ADDRESSES = ('127.0.0.1', '10.251.77.1')
PORTS = (80, 81, 8080)  # 81: the video address PlayCodeUtil builds from a jump host
WWW = os.path.join(HERE, 'www')
LAN = os.path.join(HERE, '..', 'target', 'lan')
OVERLAY = os.path.join(LAN, 'www')
HANDLERS = {}
log_lock = threading.Lock()


def route(host, path):
	"""Registers fn(request) -> (status, content type, body str|bytes) for http://host/path."""
	def add(fn):
		HANDLERS[(host, path)] = fn
		return fn
	return add


def find_file(host, path):
	for root in (OVERLAY, WWW):
		base = os.path.realpath(os.path.join(root, host))
		name = os.path.realpath(os.path.join(base, unquote(path).lstrip('/')))
		if name.startswith(base + os.sep) and os.path.isfile(name):
			return name


class Handler(BaseHTTPRequestHandler):
	protocol_version = 'HTTP/1.1'

	def answer(self, head_only=False):
		url = urlsplit(self.path)
		self.host = (self.headers.get('Host') or self.server.server_address[0]).rsplit(':', 1)[0].lower()
		self.params = dict(parse_qsl(url.query, keep_blank_values=True))
		length = int(self.headers.get('Content-Length') or 0)
		self.body = self.rfile.read(length) if length else b''
		if 'x-www-form-urlencoded' in (self.headers.get('Content-Type') or ''):
			self.params.update(parse_qsl(self.body.decode('utf-8', 'replace'), keep_blank_values=True))
		fn = HANDLERS.get((self.host, url.path))
		if fn and not os.path.isfile(os.path.join(OVERLAY, self.host, unquote(url.path).lstrip('/'))):
			status, ctype, body = fn(self)
		else:
			name = find_file(self.host, url.path)
			body = open(name, 'rb').read() if name else b''
			status = 200 if body else 404
			ctype = (mimetypes.guess_type(url.path)[0] or 'application/octet-stream') if body else 'text/plain'
		if isinstance(body, str):
			body = body.encode('utf-8')
		if ctype.startswith('text/') and 'charset' not in ctype:
			ctype += '; charset=utf-8'
		self.send_response(status)
		self.send_header('Content-Type', ctype)
		self.send_header('Content-Length', str(len(body)))
		self.end_headers()
		if not head_only:
			self.wfile.write(body)

	def do_GET(self):
		self.answer()

	def do_POST(self):
		self.answer()

	def do_HEAD(self):
		self.answer(True)

	def log_request(self, code='-', size='-'):
		line = '%s %s:%d %s "%s" %s\n' % (time.strftime('%H:%M:%S'), getattr(self, 'host', '-'),
			self.server.server_address[1], self.client_address[0], self.requestline, code)
		with log_lock, open(os.path.join(LAN, 'http.log'), 'a', encoding='utf-8') as f:
			f.write(line)

	def log_message(self, *args):
		pass


def main():
	os.makedirs(LAN, exist_ok=True)
	shutil.rmtree(OVERLAY, ignore_errors=True)
	for name in sorted(os.listdir(HERE)):
		if name.startswith('web_') and name.endswith('.py'):
			runpy.run_path(os.path.join(HERE, name), {'route': route, 'HERE': HERE})
	servers = []
	for address in ADDRESSES:
		for port in PORTS:
			try:
				servers.append(ThreadingHTTPServer((address, port), Handler))
			except OSError as e:
				if address == ADDRESSES[0]:
					raise
				print('http.py: %s:%d skipped (%s)' % (address, port, e), file=sys.stderr)
	for s in servers:
		s.daemon_threads = True
		threading.Thread(target=s.serve_forever, daemon=True).start()
	print('http.py: listening on ' + ' '.join('%s:%d' % s.server_address for s in servers), flush=True)
	threading.Event().wait()


if __name__ == '__main__':
	main()
