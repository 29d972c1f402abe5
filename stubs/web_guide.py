"""Stand-in for the video portal and the jump hosts of the other version's movie guide (activity/MovieGuid*,
widget/WindowFactory, com/zalnera/android/player/PlayCodeUtil); loaded by stubs/web.py, which gives `route`
and `HERE`. From the catalogue stubs/data/guide/catalogue.json, every answer computed from the request (XML;
each title is one <v> with the catalogue's fields, its poster <imgurl> and the play code of its first video
<playlink>):
  /list.api?type=T&order=n|t&c=C&s=S   (vod.150hi.com, vod.videoportal.example) the titles of type T, newest
                                       (n) or most watched today (t) first, page S of C
  /types-ex.ashx                       (vod.example) <type>: tid, name, count (its titles in the catalogue)
  /list.ashx?type=T&c=C&s=S            (vod.example) page S of C of the titles of type T
  /search.ashx?k=K&c=C&s=S             (search.videoportal.example) titles whose title, director or actors hold
                                       K, best mark first
  /detail.ashx?vid=V                   (vod.example) a <video> per episode of V: its play code
  /poster/<vid>.png                    (vod.example) a poster drawn for the title
  /<file>dt?type=aphone                (host-a/b/c.example, the jump hosts) <jump><host>media host</host></jump>
  :81/<file>                           (media.vod.example) the video file itself
A play code is what PlayCodeUtil reads back: the UTF-8 text "<vid>_<n>||<file>" with each byte
raised by the key's byte at the same place (KEY repeated), Base64, URL-encoded.
"""
import base64, json, os, struct, zlib
from urllib.parse import quote
from xml.sax.saxutils import escape

DATA = os.path.join(HERE, 'data', 'guide')
CATALOGUE = json.load(open(os.path.join(DATA, 'catalogue.json'), encoding='utf-8'))
TITLES = CATALOGUE['titles']
KEY = b'zk-play'  # PlayCodeCipher.KEY
JUMP_HOSTS = ('host-a.example', 'host-b.example', 'host-c.example')
MEDIA_HOST = 'media.vod.example'
FIELDS = ('vid', 'type', 'title', 'state', 'total_state', 'duration', 'director', 'act', 'mark')


def episodes(t):
	return int(t.get('total_state', t['state']))


def file_name(t, n):
	return '%s_%d.mp4' % (t['vid'], n)


def play_code(t, n):
	text = ('%s_%d||%s' % (t['vid'], n, file_name(t, n))).encode('utf-8')
	raised = bytes((b + KEY[i % len(KEY)]) & 0xff for i, b in enumerate(text))
	return quote(base64.b64encode(raised).decode('ascii'), safe='')


def element(name, value):
	return '<%s>%s</%s>' % (name, escape(str(value)), name)


def v(t):
	return '<v>%s%s%s</v>' % (''.join(element(k, t[k]) for k in FIELDS if k in t),
		element('imgurl', 'http://vod.example/poster/%s.png' % t['vid']), element('playlink', play_code(t, 1)))


def xml(root, items):
	return 200, 'text/xml', '<?xml version="1.0" encoding="utf-8"?><%s>%s</%s>' % (root, ''.join(items), root)


def page(items, p):
	s, c = int(p.get('s') or 1), int(p.get('c') or 10)
	return items[(s - 1) * c:s * c]


def of_type(p):
	return [t for t in TITLES if t['type'] == p.get('type')]


def list_api(req):
	key = 'added' if req.params.get('order') == 'n' else 'day_views'
	return xml('list', map(v, page(sorted(of_type(req.params), key=lambda t: t[key], reverse=True), req.params)))


def types(req):
	return xml('types', ('<type>%s%s%s</type>' % (element('tid', ty['tid']), element('name', ty['name']),
		element('count', sum(t['type'] == ty['tid'] for t in TITLES))) for ty in CATALOGUE['types']))


def search(req):
	k = req.params.get('k', '').strip()
	hits = [t for t in TITLES if k and any(k in t[f] for f in ('title', 'director', 'act'))]
	return xml('search', map(v, page(sorted(hits, key=lambda t: float(t['mark']), reverse=True), req.params)))


def detail(req):
	t = next((t for t in TITLES if t['vid'] == req.params.get('vid')), None)
	return xml('detail', [element('video', play_code(t, n)) for n in range(1, episodes(t) + 1)] if t else [])


def png(w, h, rgb):
	chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
	rows = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
	return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
		+ chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


def jump(req):
	return xml('jump', [element('host', MEDIA_HOST)])


for host in ('vod.150hi.com', 'vod.videoportal.example'):
	route(host, '/list.api')(list_api)
route('vod.example', '/types-ex.ashx')(types)
route('vod.example', '/list.ashx')(lambda req: xml('list', map(v, page(of_type(req.params), req.params))))
route('search.videoportal.example', '/search.ashx')(search)
route('vod.example', '/detail.ashx')(detail)
for t in TITLES:
	route('vod.example', '/poster/%s.png' % t['vid'])(
		lambda req, rgb=zlib.crc32(t['vid'].encode()).to_bytes(4, 'big')[:3]: (200, 'image/png', png(60, 90, rgb)))
	for n in range(1, episodes(t) + 1):
		for host in JUMP_HOSTS:
			route(host, '/%sdt' % file_name(t, n))(jump)
		route(MEDIA_HOST, '/' + file_name(t, n))(
			lambda req, t=t, n=n: (200, 'video/mp4', ('%s 第%d集\n' % (t['title'], n)).encode('utf-8') * 64))
