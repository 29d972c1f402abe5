#!/usr/bin/env python3
"""A plain stand-in for the TV (the device the app controls), for tests and runs; not the TV's software.

Usage (inside the namespace made by stubs/lan): tv.py <settings> <log> <tv-ip>...
For every <tv-ip>: UDP 12306 (discovery, SET_NAME), TCP 12307 (control), UDP 7777 and 7878 (logged);
discovery broadcasts arrive on <subnet>.255:12306. The protocol constants mirror syvovio.zk.SyvovioApplication.
Settings: one TV a line, `ip|answer|type|flag|mac|model|W*H|volume|name` (see tv.conf), re-read on each
discovery request. Log: one line per event, `<time> <tv-ip> <channel> <text>`.
To add a TCP command, append (prefix, handler) to TCP_HANDLERS.
TCP 12308 (for tests): each line sent there goes to the phones on that TV's control port, as the TV sends
it when its own keys are used (e.g. TVSHARE:2/NEXT in a slideshow).
"""
import os, socket, sys, threading, time, urllib.parse, urllib.request

SEARCH_PORT, CONTROL_PORT, MOUSE_PORT, VOICE_PORT = 12306, 12307, 7777, 7878
REMOTE_PORT = 12308
TV_SEARCH, TV_DEVICE, SET_NAME = 'TV_CONTROL:SEARCH', 'TV_CONTROL:DEVICE|', 'TV_CONTROL:SET_NAME='
TV_VOLUME, TV_PICTURE_OK = 'TV_CONTROL:VOLUME=', 'TVSHARE:2/OK'
FIELDS = ['ip', 'answer', 'type', 'flag', 'mac', 'model', 'resolution', 'volume', 'name']
# the names of stubs/hosts reach the HTTP stand-in, from the namespace, only at the phone side 10.251.77.1
HOSTS = {n for l in open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'hosts')) if not l.startswith('#')
	for n in l.split()[1:]}
_getaddrinfo = socket.getaddrinfo
socket.getaddrinfo = lambda host, *a, **k: _getaddrinfo('10.251.77.1' if host in HOSTS else host, *a, **k)

conf_path, log_path, ips = sys.argv[1], sys.argv[2], sys.argv[3:]
log_lock, conf_lock = threading.Lock(), threading.RLock()
log_file = open(log_path, 'a', encoding='utf-8')
udp = {}  # tv-ip -> its UDP 12306 socket (replies leave from the TV's own address)
phones = {}  # tv-ip -> its open control connections


def log(ip, channel, text):
	t = time.time()
	with log_lock:
		log_file.write('%s.%03d %s %s %s\n' % (time.strftime('%H:%M:%S', time.localtime(t)), int(t * 1000) % 1000,
			ip, channel, text.replace('\r', '\\r').replace('\n', '\\n')))
		log_file.flush()


def read_conf():
	"""The settings file's lines and {ip: {field: value}}."""
	with conf_lock, open(conf_path, encoding='utf-8') as f:
		lines = f.read().splitlines()
	tvs = {}
	for line in lines:
		if line.strip() and not line.startswith('#'):
			tv = dict(zip(FIELDS, line.split('|', len(FIELDS) - 1)))
			tvs[tv['ip']] = tv
	return lines, tvs


def update(ip, field, value):
	"""Stores one field of one TV in the live settings."""
	with conf_lock:
		lines, tvs = read_conf()
		if ip not in tvs:
			return
		tvs[ip][field] = value
		new = '|'.join(tvs[ip][k] for k in FIELDS)
		with open(conf_path + '.tmp', 'w', encoding='utf-8') as f:
			f.write(''.join((new if l.split('|', 1)[0] == ip else l) + '\n' for l in lines))
		os.replace(conf_path + '.tmp', conf_path)


def discover(targets, addr):
	tvs = read_conf()[1]
	for ip in targets:
		tv = tvs.get(ip)
		if tv and tv['answer'] == '1':
			reply = TV_DEVICE + '|'.join(tv[k] for k in ['type', 'flag', 'mac', 'model', 'resolution', 'name'])
			udp[ip].sendto(reply.encode('utf-8'), addr)


def fetch(ip, url, conn=None, ack=None):
	"""Fetches what the TV is told to play; then sends ack, if any."""
	try:
		with urllib.request.urlopen(urllib.parse.quote(url, safe=":/%?&=+#;,@"), timeout=5) as r:
			log(ip, 'FETCH', '%s %d' % (url, len(r.read())))
	except Exception as e:
		log(ip, 'FETCH', '%s ERROR %s' % (url, e))
	if ack:
		conn.sendall((ack + '\n').encode('utf-8'))


def play(ack=None):
	def handler(conn, ip, url):
		if url:  # a bare "TVSHARE:2/URL:" ends the slideshow
			threading.Thread(target=fetch, args=(ip, url, conn, ack), daemon=True).start()
	return handler


# (message prefix, handler(conn, tv-ip, rest of the message)); the first matching prefix wins
TCP_HANDLERS = [
	('TV_CONTROL:GET_VOLUME', lambda conn, ip, rest: conn.sendall(
		('%s%s\n' % (TV_VOLUME, read_conf()[1][ip]['volume'])).encode('utf-8'))),
	('TV_CONTROL:SET_VOLUME=', lambda conn, ip, rest: update(ip, 'volume', rest)),
	('TVSHARE:2/URL:', play(TV_PICTURE_OK)),
	('TVSHARE:3/URL:', play()),
	('TVSHARE:4/URL:', play()),
	('URL:', play()),  # the online movie (huanmovie.MovieActivity)
]
TCP_HANDLERS += __import__('tv_epg').handlers(log)  # EPG_SHARE:, REMOTE_APP: (stubs/tv_epg.py)


def tcp_conn(conn, ip, peer):
	"""One read is one message: the phone writes its messages without a terminator."""
	log(ip, 'CONNECT', peer)
	phones.setdefault(ip, set()).add(conn)
	try:
		while True:
			data = conn.recv(65536)
			if not data:
				break
			msg = data.decode('utf-8', 'replace')
			log(ip, 'TCP', msg)
			for prefix, handler in TCP_HANDLERS:
				if msg.startswith(prefix):
					handler(conn, ip, msg[len(prefix):])
					break
	except Exception as e:
		log(ip, 'ERROR', repr(e))
	log(ip, 'DISCONNECT', peer)
	phones[ip].discard(conn)
	conn.close()


def tcp_loop(srv, ip):
	while True:
		conn, addr = srv.accept()
		threading.Thread(target=tcp_conn, args=(conn, ip, addr[0]), daemon=True).start()


def remote_loop(srv, ip):
	while True:
		conn, addr = srv.accept()
		with conn, conn.makefile(encoding='utf-8') as lines:
			for line in lines:
				log(ip, 'REMOTE', line.strip())
				for phone in list(phones.get(ip, ())):
					try:
						phone.sendall((line.strip() + '\n').encode('utf-8'))
					except OSError:
						pass


def udp_loop(sock, ip, port):
	while True:
		data, addr = sock.recvfrom(65535)
		if port == VOICE_PORT and not data.startswith(b'VoicePacketNum:'):
			log(ip, 'UDP7878', '%d bytes' % len(data))
			continue
		text = data.decode('utf-8', 'replace')
		log(ip, 'UDP%d' % port, text)
		if port == SEARCH_PORT and text == TV_SEARCH:
			discover(ips if ip not in udp else [ip], addr)
		elif port == SEARCH_PORT and text.startswith(SET_NAME) and ip in udp:
			update(ip, 'name', text[len(SET_NAME):])


def start(target, *args):
	threading.Thread(target=target, args=args, daemon=True).start()


for ip in ips:
	for port in (SEARCH_PORT, MOUSE_PORT, VOICE_PORT):
		s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
		s.bind((ip, port))
		if port == SEARCH_PORT:
			udp[ip] = s
		start(udp_loop, s, ip, port)
	srv = socket.create_server((ip, CONTROL_PORT))
	start(tcp_loop, srv, ip)
	start(remote_loop, socket.create_server((ip, REMOTE_PORT)), ip)
bcast = ips[0].rsplit('.', 1)[0] + '.255'
s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
s.bind((bcast, SEARCH_PORT))
start(udp_loop, s, bcast, SEARCH_PORT)
for ip in ips:
	log(ip, 'START', 'listening')
threading.Event().wait()
