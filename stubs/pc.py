#!/usr/bin/env python3
"""A plain stand-in for the PC share client (a program a PC runs), for tests and runs; not that program.

Usage (inside the namespace made by stubs/lan): pc.py <pc-ip> <log>
It shares the folder stubs/data/pc/: its entries are the roots; names starting with '.' stay hidden.
UDP 6677: answers PCSHARE:SEARCH with PCSHARE:DEVICE|<NAME> (mirrors syvovio.zk.SyvovioApplication),
  unless a file pc.quiet lies beside the log (a test's way to say the client is not running).
TCP 6677: one session a connection; one read is one command, URL-encoded (the phone writes no terminator):
  TVIP:<ip>         the TV to play on; answered with the roots: ROOT:<name>*<name>*...*
  PATH:<name>       an entry of the current folder. A folder: opens it, answered PATH:<name>*...* (empty
                    folder: PATH:). A file: tells the TV to play it, on the TV's control port, as
                    TVSHARE:2|3|4/URL:http://<pc-ip>:7676/<path> (picture, music, video), answered FILEOK
  BACKTRACE         goes up, answered with the listing there (ROOT: at the top)
  EXITPC            ends the session; LINEON (keep-alive) and CFILEPATH:/<path> (the file the phone
                    streams next) are only logged
  Answers are URL-encoded as well. With a file pc.pieces beside the log (a number of bytes), each answer goes
  out in pieces of that size, 0.3 s apart, as over a slow line.
  After KEEPALIVE s of silence (or as many as a file pc.keepalive beside the log says) the client checks
  the line: it sends LINEON, which the phone answers with LINEON.
HTTP <pc-ip>:7676: GET /<path> serves a shared file.
Log: one line per event, `<time> <pc-ip> <channel> <text>`; START when ready.
"""
import functools, http.server, os, socket, sys, threading, time, urllib.parse

PORT, HTTP_PORT, TV_CONTROL_PORT, KEEPALIVE = 6677, 7676, 12307, 60
PC_SEARCH, PC_DEVICE, NAME = 'PCSHARE:SEARCH', 'PCSHARE:DEVICE|', '书房电脑'
SHARED = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'pc')
TYPES = {'2': 'jpg jpeg bmp gif png', '3': 'mp3 wma wav', '4': 'mp4 rmvb rm wmv mkv flv avi mpeg 3gp mov ts'}

ip, log_path = sys.argv[1], sys.argv[2]
quiet = os.path.join(os.path.dirname(log_path), 'pc.quiet')
keepalive = os.path.join(os.path.dirname(log_path), 'pc.keepalive')
pieces = os.path.join(os.path.dirname(log_path), 'pc.pieces')
log_lock = threading.Lock()
log_file = open(log_path, 'a', encoding='utf-8')


def log(channel, text):
	t = time.time()
	with log_lock:
		log_file.write('%s.%03d %s %s %s\n' % (time.strftime('%H:%M:%S', time.localtime(t)), int(t * 1000) % 1000,
			ip, channel, text))
		log_file.flush()


def entries(rel):
	return sorted(n for n in os.listdir(os.path.join(SHARED, *rel)) if not n.startswith('.'))


def listing(rel):
	return ('PATH:' if rel else 'ROOT:') + ''.join(n + '*' for n in entries(rel))


def play_on_tv(tv, rel):
	"""Tells the TV to play a shared file; for a picture, waits for the TV's OK before closing."""
	kind = [k for k, exts in TYPES.items() if rel.rsplit('.', 1)[-1].lower() in exts.split()]
	if not tv or not kind:
		log('TV', 'not played: %s' % rel)
		return
	msg = 'TVSHARE:%s/URL:http://%s:%d/%s' % (kind[0], ip, HTTP_PORT, urllib.parse.quote(rel))
	try:
		with socket.create_connection((tv, TV_CONTROL_PORT), timeout=5) as s:
			s.sendall(msg.encode('utf-8'))
			log('TV', '%s %s' % (tv, msg))
			if kind[0] == '2':
				s.recv(1024)
	except Exception as e:
		log('TV', '%s %s ERROR %r' % (tv, msg, e))


def session(conn, peer):
	log('CONNECT', peer)
	rel, tv = [], None
	try:
		while True:
			conn.settimeout(float(open(keepalive).read()) if os.path.exists(keepalive) else KEEPALIVE)
			try:
				data = conn.recv(65536)
			except socket.timeout:
				conn.sendall(b'LINEON')
				log('KEEPALIVE', 'LINEON')
				continue
			if not data:
				break
			cmd = urllib.parse.unquote_plus(data.decode('ascii', 'replace'))
			log('TCP', cmd)
			answer = None
			if cmd.startswith('TVIP:'):
				tv, answer = cmd[5:], listing(rel)
			elif cmd.startswith('PATH:') and cmd[5:] in entries(rel):
				if os.path.isdir(os.path.join(SHARED, *rel, cmd[5:])):
					rel.append(cmd[5:])
					answer = listing(rel)
				else:
					threading.Thread(target=play_on_tv, args=(tv, '/'.join(rel + [cmd[5:]])), daemon=True).start()
					answer = 'FILEOK'
			elif cmd == 'BACKTRACE':
				rel = rel[:-1]
				answer = listing(rel)
			elif cmd == 'EXITPC':
				break
			if answer is not None:
				data = urllib.parse.quote(answer).encode('ascii')
				step = int(open(pieces).read()) if os.path.exists(pieces) else len(data)
				for i in range(0, len(data), step):
					time.sleep(0.3 if i else 0)
					conn.sendall(data[i:i + step])
				log('REPLY', answer)
	except Exception as e:
		log('ERROR', repr(e))
	log('DISCONNECT', peer)
	conn.close()


def tcp_loop(srv):
	while True:
		conn, addr = srv.accept()
		threading.Thread(target=session, args=(conn, addr[0]), daemon=True).start()


def udp_loop(sock, reply):
	while True:
		data, addr = sock.recvfrom(65535)
		text = data.decode('utf-8', 'replace')
		log('UDP', '%s %s' % (addr[0], text))
		if text == PC_SEARCH and not os.path.exists(quiet):
			reply.sendto((PC_DEVICE + NAME).encode('utf-8'), addr)


class Files(http.server.SimpleHTTPRequestHandler):
	def log_message(self, fmt, *args):
		log('HTTP', '%s %s' % (self.client_address[0], fmt % args))


udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
udp.bind((ip, PORT))
bcast = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
bcast.bind((ip.rsplit('.', 1)[0] + '.255', PORT))
for sock in (udp, bcast):
	threading.Thread(target=udp_loop, args=(sock, udp), daemon=True).start()
threading.Thread(target=tcp_loop, args=(socket.create_server((ip, PORT)),), daemon=True).start()
web = http.server.ThreadingHTTPServer((ip, HTTP_PORT), functools.partial(Files, directory=SHARED))
threading.Thread(target=web.serve_forever, daemon=True).start()
log('START', 'sharing %s' % SHARED)
threading.Event().wait()
