"""The TV stand-in's programme guide and app list (loaded by stubs/tv.py): handlers for the phone's
EPG_SHARE:{json} (RQSTYP CHLST, PRLST, PLAY, ORDER, CANCELORDER) and REMOTE_APP:{json} (APPLST, APPRUN,
APPUNINST). For CHLST, PRLST and APPLST the TV connects from its own address back to the phone (the peer of
the control connection) on the request's PORT, writes one UTF-8 JSON document and closes; the others are
logged (channel EPG / APP). Data, read on each request, in stubs/data/epg/:
  channels.json: [{"CHNAME", "CHID", "CHISPLAYING", "PROGRAM": [[name, start, minutes(, booked)]]}], start in
                 minutes from now, so past, on-air and future programmes exist;
  apps.json:     the APPLST reply's CONTNT (groups of apps).
CHLST lists every channel with its programmes from the one on air on; PRLST the asked channel with all of them.
"""
import datetime, json, os, socket, threading

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data', 'epg')


def load(name):
	with open(os.path.join(DATA, name), encoding='utf-8') as f:
		return json.load(f)


def programme(ch, i, p, now):
	start, end = now + datetime.timedelta(minutes=p[1]), now + datetime.timedelta(minutes=p[1] + p[2])
	return end, {'PRNAME': p[0], 'PRID': '%s%02d' % (ch['CHID'], i), 'ISORDER': '1' if p[3:] == [1] else '0',
		'ISPLAYING': '1' if start <= now < end else '0', 'SHORTTEXT': '', 'TEXT': '', 'WEEK': str(start.isoweekday()),
		'STRDATE_Y': str(start.year), 'STRDATE_M': str(start.month), 'STRDATE_D': str(start.day),
		'STRTIME_H': str(start.hour), 'STRTIME_M': str(start.minute), 'STRTIME_S': str(start.second),
		'DURTIME_H': str(p[2] // 60), 'DURTIME_M': str(p[2] % 60), 'DURTIME_S': '0'}


def channels(request, now):
	"""CHLST: every channel from its programme on air; PRLST: the asked channel (CHID, else CHNAME), all day."""
	out = []
	for ch in load('channels.json'):
		if request['RQSTYP'] == 'PRLST' and request['CONTNT'].get('CHID') != ch['CHID'] and \
				request['CONTNT'].get('CHNAME') != ch['CHNAME']:
			continue
		rows = [programme(ch, i, p, now) for i, p in enumerate(ch['PROGRAM'])]
		rows = [r for end, r in rows if request['RQSTYP'] == 'PRLST' or end > now]
		out.append({'CHNAME': ch['CHNAME'], 'CHID': ch['CHID'], 'CHISPLAYING': ch['CHISPLAYING'], 'PROGRAM': rows})
	return {'CONTNT': out}


def reply(conn, ip, port, doc):
	"""Connects from the TV's address back to the phone on port and writes doc."""
	with socket.create_connection((conn.getpeername()[0], int(port)), timeout=5, source_address=(ip, 0)) as s:
		s.sendall(json.dumps(doc, ensure_ascii=False).encode('utf-8'))


def handlers(log):
	def answer(conn, ip, rest, kind, build, lists):
		request = json.JSONDecoder().raw_decode(rest)[0]  # one read may end in a later message
		what, item = request.get('RQSTYP'), request.get('CONTNT', {})
		try:
			if what in lists:
				reply(conn, ip, request['PORT'], build(request))
				log(ip, kind, '%s answered on %s' % (what, request['PORT']))
			else:
				log(ip, kind, ' '.join([what] + [item.get(k, '') for k in
					('CHNAME', 'PRNAME', 'APPNAME', 'APP_PACKEG') if item.get(k)]))
		except OSError as e:
			log(ip, kind, '%s ERROR %s' % (what, e))

	def epg(conn, ip, rest):
		threading.Thread(target=answer, args=(conn, ip, rest, 'EPG',
			lambda r: channels(r, datetime.datetime.now().replace(microsecond=0)), ('CHLST', 'PRLST')), daemon=True).start()

	def app(conn, ip, rest):
		threading.Thread(target=answer, args=(conn, ip, rest, 'APP',
			lambda r: {'CONTNT': load('apps.json')}, ('APPLST',)), daemon=True).start()
	return [('EPG_SHARE:', epg), ('REMOTE_APP:', app)]
