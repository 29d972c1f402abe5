"""Stand-in for the movie portal of activity/movie/* (loaded by stubs/web.py): the catalogue
stubs/data/movie/catalogue.json and its posters, on the three names the code gives the one portal (port 8080).
Every answer is computed from the request, in the form the code parses (POST forms, JSON bodies):
  /ciri/searchVideo   req_type=recommend&category=movie          iqiyi's titles of the category (bare array)
                      req_type=category&type=1                   each category with its count (bare array)
                      ...&category=C&category2=全部&page=P&rows=R  page P of category C, R a page (bare array)
                      req_type=preciseQuery&title=<name>[第N集]_<source>
                                                                 {"S3":{"C":[{"url"}]}}, C empty when that source
                                                                 lacks the title or the episode is not online yet
  /ciri/videobillboard category=movie|tv&type=day                letv's titles of the category, most watched first
  /ciri/phonevideo    question={'p1':'<kw>','p2':'..',}&page&rows&sort&source
                                                                 that source's titles whose name, director or cast
                                                                 holds p1, by id: {"S3":{"C":[..]}}
  /ciri/poster/<id>.png                                          the title's poster
  /ciri/play/<id>_<source>_<episode>.m3u8                        a small playlist: what the TV fetches to play
"""
import json, os, re

HOSTS = ('ciri.smart-tv.cn', 'video-search.example', 'videosearch.example')
BASE = 'http://video-search.example:8080/ciri/'
DATA = os.path.join(HERE, 'data', 'movie')
CATALOGUE = json.load(open(os.path.join(DATA, 'catalogue.json'), encoding='utf-8'))
TITLES = CATALOGUE['titles']
KIND = {'movie': '电影', 'tv': '电视剧'}


def reply(obj):
	return 200, 'application/json', json.dumps(obj, ensure_ascii=False)


def online(t):
	return t.get('online', t['sets'])


def play_url(t, source, episode):
	return BASE + 'play/%s_%s_%d.m3u8' % (t['id'], source, episode)


def entry(t, sets_key):
	return {'title': t['title'], 'poster': BASE + 'poster/%s.png' % t['id'], sets_key: str(t['sets']),
		'director': t['director'], 'creditsName': t['credits']}


def page(items, p, rows):
	n, rows = int(p.get('page') or 1), int(p.get('rows') or rows)
	return items[(n - 1) * rows:n * rows]


def search_video(req):
	p = req.params
	kind = p.get('req_type')
	if kind == 'recommend':
		return reply([entry(t, 'videoSets') for t in TITLES
			if t['category'] == KIND.get(p.get('category')) and 'iqiyi' in t['sources']])
	if kind == 'category' and 'category' not in p:
		return reply([{'title': c, 'total': str(sum(t['category'] == c for t in TITLES))}
			for c in CATALOGUE['categories']])
	if kind == 'category':  # category2=全部: every genre of the category
		return reply([dict(entry(t, 'sets'), sources=','.join(t['sources']))
			for t in page([t for t in TITLES if t['category'] == p['category']], p, 9)])
	if kind == 'preciseQuery':
		m = re.match(r'(.*?)(?:第(\d+)集)?_([^_]*)$', p.get('title', ''))
		found = [t for t in TITLES if m and t['title'] == m.group(1) and m.group(3) in t['sources']
			and 1 <= int(m.group(2) or 1) <= online(t)]
		return reply({'S3': {'C': [{'url': play_url(t, m.group(3), int(m.group(2) or 1))} for t in found]}})
	return 400, 'text/plain', 'unknown req_type'


def billboard(req):
	ranked = sorted((t for t in TITLES if t['category'] == KIND.get(req.params.get('category'))
		and 'letv' in t['sources']), key=lambda t: -t['hot'])
	return reply({'videos': [entry(t, 'videoSets') for t in ranked]})


def phone_video(req):
	p = req.params
	source, kw = p.get('source'), dict(re.findall(r"'(\w+)':'([^']*)'", p.get('question', ''))).get('p1')
	hits = sorted((t for t in TITLES if kw and source in t['sources']
		and any(kw in t[k] for k in ('title', 'director', 'credits'))), key=lambda t: t['id'], reverse=p.get('sort') == 'desc')
	return reply({'S3': {'C': [{'id': t['id'], 'title': t['title'], 'url': play_url(t, source, 1), 'owner': source,
		'poster': BASE + 'poster/%s.png' % t['id'], 'director': t['director'], 'credits': t['credits']}
		for t in page(hits, p, 5)]}})


for host in HOSTS:
	route(host, '/ciri/searchVideo')(search_video)
	route(host, '/ciri/videobillboard')(billboard)
	route(host, '/ciri/phonevideo')(phone_video)
for t in TITLES:
	poster = open(os.path.join(DATA, 'posters', t['id'] + '.png'), 'rb').read()
	# a plain byte stream: MoviePlay reads the poster with URL.getContent(), a stream on Android, but on the
	# JVM under Robolectric an image/* type would give an ImageProducer instead
	route('video-search.example', '/ciri/poster/%s.png' % t['id'])(
		lambda req, poster=poster: (200, 'application/octet-stream', poster))
	for source in t['sources']:
		for e in range(1, online(t) + 1):
			route('video-search.example', '/ciri/play/%s_%s_%d.m3u8' % (t['id'], source, e))(
				lambda req, name='%s_%s_%d' % (t['id'], source, e): (200, 'application/vnd.apple.mpegurl',
					'#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\n%s.ts\n#EXT-X-ENDLIST\n' % name))
