"""Stand-in for the online-movie (huan) portal that activity/huanmovie/TypeActivity and SearchActivity read
(loaded by stubs/web.py, which gives `route` and `HERE`). From the catalogue in stubs/data/huan/
(catalogue.json, posters/<id>.png), on http://open.tv-portal.example/remote/huanmovie/:
  types                 -> [{"id", "name"}] the movie types
  list?type=<id>        -> the movies of that type
  search?keyword=<text> -> the movies whose title, actors or director hold the text ([] for none or no text)
  poster?id=<id>        -> the movie's poster (PNG)
A movie is {"title", "actors", "director", "score" (0-10), "desc", "url" (poster), "movieUrl"}: the extras of
huanmovie.MovieActivity. movieUrl is http://open.tv-portal.example/remote/huanmovie/play?id=<id>, which the TV
stand-in fetches when told to play it (URL:<movieUrl>): it answers a stand-in stream of the movie.
"""
import json, os

DATA = os.path.join(HERE, 'data', 'huan')
HOST, BASE = 'open.tv-portal.example', '/remote/huanmovie/'


def catalogue():
	with open(os.path.join(DATA, 'catalogue.json'), encoding='utf-8') as f:
		return json.load(f)


def movie(m):
	out = dict((k, m[k]) for k in ('title', 'actors', 'director', 'score', 'desc'))
	out['url'] = 'http://%s%sposter?id=%s' % (HOST, BASE, m['id'])
	out['movieUrl'] = 'http://%s%splay?id=%s' % (HOST, BASE, m['id'])
	return out


def answer(items):
	return 200, 'application/json; charset=utf-8', json.dumps(items, ensure_ascii=False)


@route(HOST, BASE + 'types')
def types(req):
	return answer(catalogue()['types'])


@route(HOST, BASE + 'list')
def movie_list(req):
	return answer([movie(m) for m in catalogue()['movies'] if m['type'] == req.params.get('type')])


@route(HOST, BASE + 'search')
def search(req):
	k = req.params.get('keyword', '').strip()
	return answer([movie(m) for m in catalogue()['movies']
		if k and any(k in m[f] for f in ('title', 'actors', 'director'))])


@route(HOST, BASE + 'poster')
def poster(req):
	name = os.path.join(DATA, 'posters', os.path.basename(req.params.get('id', '')) + '.png')
	if not os.path.isfile(name):
		return 404, 'text/plain', ''
	with open(name, 'rb') as f:
		return 200, 'image/png', f.read()


@route(HOST, BASE + 'play')
def play(req):
	for m in catalogue()['movies']:
		if m['id'] == req.params.get('id'):
			return 200, 'video/mp2t', ('%s %s %s\n' % (m['id'], m['title'], m['director'])) * 100
	return 404, 'text/plain', ''
