#!/usr/bin/env python3
"""Stand-in for the club's server, for runs and tests here: android/api8.php (login, full download,
upload, tournament diff, logout), android/send_log.php, data/ads/android/<img>, tv/d<category>,
android/view/videoReview.php and android/bo5.apk. Python 3 standard library only.

Start: python3 stubs/server.py <address> <port> [data file]   (serves until killed)
Data: server_data.json beside this file (login "referee", password "secret"). Every answer is
computed from that data and from what the app sent; uploads change the data in memory only.
Test hooks:
  GET  android/send_log.php                 -> {"logs": [...]} every report send_log received
  GET/POST admin/touch?match=<id>[&status=&court_id=&removed=]
                                            -> sets the given fields, marks the match changed now
                                               (a tournamentMatch diff then brings it) and answers
                                               the match with its players, sets and points
"""
import base64
import datetime
import hashlib
import html
import io
import json
import os
import re
import struct
import sys
import threading
import uuid
import zipfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl

FMT = "%Y-%m-%d %H:%M:%S"
LOCK = threading.Lock()
D = {}					# the data file
M, MP, MS, PTS = {}, {}, {}, {}		# matches, match players, sets, points by server id
TOKENS = {}				# user_key -> login
LOGS = []				# what send_log received
NEXT = [900000]			# next server id for new sets and points


def load(path):
	with open(path, encoding="utf-8") as f:
		D.update(json.load(f))
	for m in D["Matches"]:
		M[m["id"]] = dict(m, changed=None)
		for i, p in enumerate(M[m["id"]].pop("players"), 1):
			mp = m["id"] * 10 + i
			MP[mp] = {"id": mp, "matches_id": m["id"], "player_id": p.get("player"), "team_id": p.get("team")}
			for n, points in enumerate(p.get("sets", []), 1):
				MS[mp * 10 + n] = {"id": mp * 10 + n, "match_players_id": mp, "set_number": n, "status": 0, "points": points, "start": None, "end": None}


def new_id():
	NEXT[0] += 1
	return NEXT[0]


def parse(text):
	try:
		return datetime.datetime.strptime(text, FMT)
	except (TypeError, ValueError):
		return None


def fmt(d):
	return d.strftime(FMT) if d else None


def start_of(m):
	# "day" counts from today, so data matches keep starting today whenever the server runs
	if "day" in m:
		d = datetime.date.today() + datetime.timedelta(days=m["day"])
		return datetime.datetime.combine(d, datetime.time.fromisoformat(m["time"]))
	return parse(m.get("start"))


def end_of(m):
	if "day" in m:
		return start_of(m) + datetime.timedelta(minutes=m["minutes"]) if m.get("minutes") else None
	return parse(m.get("end"))


def categories():
	return [{"id": c["id"], "tournament_id": t["id"], "name": c["name"]} for t in D["Tournaments"] for c in t["categories"]]


def groups():
	rules = {r["id"]: r for r in D["Rules"]}
	return [{"id": g["id"], "league_rounds_id": r["id"], "name": g["name"], "courts": g["courts"],
		"max_set": rules[g["rule_id"]]["max_set"] if g.get("rule_id") else g.get("max_set", 5), "rule_id": g.get("rule_id")}
		for r in D["LeagueRounds"] for g in r["groups"]]


def mps_of(ids):
	return [p for p in MP.values() if p["matches_id"] in ids]


def sets_of(ids):
	mps = {p["id"] for p in mps_of(ids)}
	return [s for s in MS.values() if s["match_players_id"] in mps]


def match_item(m):
	sets = sets_of({m["id"]})
	# like the app: the current set is the highest one holding a score
	current = max([s["set_number"] for s in sets if s["points"] > -1], default=0)
	ids = {s["id"] for s in sets if s["set_number"] == current}
	start, end = start_of(m), end_of(m)
	cat = {c["id"]: c["name"] for c in categories()}.get(m.get("tournament_category"), "")
	return {"id": m["id"], "league_round_groups_id": m.get("group") or 0, "discipline_id": m.get("discipline_id", 1),
		"status": m["status"], "current_set": current, "ordinal_number": 1 + sum(1 for p in PTS.values() if p["match_set_id"] in ids),
		"court_id": m.get("court_id") or 0, "start": fmt(start), "end": fmt(end),
		"duration": int((end - start).total_seconds() // 60) if start and end else 0, "rule_id": m.get("rule_id"),
		"fightForPlace": m.get("fightForPlace", 0), "fightForPlaceMax": m.get("fightForPlaceMax", 0), "category": cat,
		"comments": m.get("comments", ""), "racket": m.get("racket", 0), "type": m.get("type", "S"), "desc": m.get("desc", ""),
		"removed": m.get("removed", 0)}


def set_item(s):
	r = {k: s[k] for k in ("id", "match_players_id", "set_number", "status", "points")}
	r.update({k: s[k] for k in ("start", "end") if s[k]})
	return r


def tcm_items(ms):
	return [{"id": m["id"], "tournament_category_id": m["tournament_category"], "match_id": m["id"]} for m in ms if m.get("tournament_category")]


def matches_reply(ms):
	ids = {m["id"] for m in ms}
	return {"Matches": [match_item(m) for m in ms], "MatchPlayers": mps_of(ids),
		"MatchSets": [set_item(s) for s in sets_of(ids)], "TournamentCategoryMatches": tcm_items(ms)}


def authentication(f):
	user = next((u for u in D["users"] if u["login"] == f.get("login")), None)
	if not user or hashlib.md5(user["password"].encode("utf-8")).hexdigest() != f.get("password", "").lower():
		return {"authentication": 0}
	key = uuid.uuid4().hex
	TOKENS[key] = user["login"]
	club = D["club"]
	settings = json.dumps(dict(club["settings"], clubId=club["clubId"], clubName=club["clubName"]), ensure_ascii=False)
	return {"authentication": 1, "user_key": key, "club_settings": base64.b64encode(settings.encode("utf-8")).decode("ascii")}


def download(f):
	today = datetime.date.today()
	ms = [m for m in M.values() if f.get("onlyTodayMatches") != "true" or (start_of(m) and start_of(m).date() == today)]
	r = {"error": 0, "appVersion": D["club"]["appVersion"], "clubId": D["club"]["clubId"], "clubName": D["club"]["clubName"],
		"Courts": D["Courts"], "Rules": [dict(x, json=json.dumps(x["json"])) for x in D["Rules"]], "Players": D["Players"],
		"Teams": D["Teams"], "LeagueRounds": [{k: v for k, v in x.items() if k != "groups"} for x in D["LeagueRounds"]],
		"LeagueRoundGroups": groups(),
		"Tournaments": [{k: x[k] for k in ("id", "name", "score_layout", "international")} for x in D["Tournaments"]],
		"TournamentCategories": categories(),
		"TournamentCourts": [{"id": t["id"] * 100 + c, "tournament_id": t["id"], "court_id": c} for t in D["Tournaments"] for c in t["courts"]],
		"Ads": [{k: a[k] for k in ("id", "lang", "space", "img")} for a in D["Ads"]]}
	r.update(matches_reply(ms))
	return r


def upload(f):
	data = json.loads(f["data"])
	now = datetime.datetime.now()
	r = {"error": 0, "Matches": [], "MatchSets": [], "MatchSetPoints": []}
	for x in data.get("Matches", []):
		m = M.get(x.get("external_id"))
		if m is None:
			continue
		m.pop("day", None)
		m.update(status=x["status"], start=x.get("start"), end=x.get("end"), desc=x.get("desc", ""), changed=now)
		if x.get("court_id", 0) > 0:
			m["court_id"] = x["court_id"]
		r["Matches"].append({"_id": x["_id"], "external_id": m["id"]})
	local = {}	# the app's set id -> server set id, for points of sets new in this upload
	for x in data.get("MatchSets", []):
		mp = MP.get(x.get("external_match_players_id"))
		if mp is None:
			continue
		s = MS.get(x.get("external_id")) or next((s for s in MS.values() if s["match_players_id"] == mp["id"] and s["set_number"] == x["set_number"]), None)
		if s is None:
			s = MS.setdefault(new_id(), {"id": NEXT[0], "match_players_id": mp["id"], "set_number": x["set_number"]})
		s.update(status=x.get("status", 0), points=x["points"], start=x.get("start"), end=x.get("end"))
		M[mp["matches_id"]]["changed"] = now
		local[x["_id"]] = s["id"]
		r["MatchSets"].append({"_id": x["_id"], "external_id": s["id"]})
	for x in data.get("MatchSetPoints", []):
		s = MS.get(x.get("match_set_id") or local.get(x.get("_match_set_id")))
		if x.get("removed") == 1:
			PTS.pop(x.get("external_id"), None)
		elif s is None:
			continue
		else:
			p = PTS.get(x.get("external_id")) or PTS.setdefault(new_id(), {"id": NEXT[0]})
			p.update({k: x.get(k) for k in ("ordinal_number", "point", "kind", "serve_side", "second")}, match_set_id=s["id"])
			x["external_id"] = p["id"]
		if s is not None:
			M[MP[s["match_players_id"]]["matches_id"]]["changed"] = now
		r["MatchSetPoints"].append({"_id": x["_id"], "external_id": x.get("external_id", 0)})
	return r


def tournament_match(f):
	cats = {c["id"] for c in categories() if str(c["tournament_id"]) == f.get("tournament_id")}
	since = parse(f.get("lastUpdate"))
	# a change within the lastUpdate second counts, so nothing is missed
	ms = [m for m in M.values() if m.get("tournament_category") in cats
		and (since is None or (m["changed"] and m["changed"].replace(microsecond=0) >= since))]
	if not ms:
		return {"error": 0, "Matches": []}
	return dict(matches_reply(ms), error=0)


def api(f):
	if f.get("action") == "Authentication":
		return authentication(f)
	if not f.get("oauth") or TOKENS.get(f["oauth"]) != f.get("login"):
		return {"error": 1, "logout": 0} if f.get("action") == "logout" else {"error": 1}
	if f.get("action") == "logout":
		del TOKENS[f["oauth"]]
		return {"error": 0, "logout": 1}
	if f.get("action") == "tournamentMatch":
		return tournament_match(f)
	if f.get("action"):
		return {"error": 2}
	return upload(f) if "data" in f else download(f)


def names(mid):
	players = {p["id"]: p["name"] + " " + p["surname"] for p in D["Players"]}
	teams = {t["id"]: t["name"] for t in D["Teams"]}
	return [players.get(p["player_id"]) or teams.get(p["team_id"], "-") for p in sorted(mps_of({mid}), key=lambda p: p["id"])]


def scores(mid):
	side = {}
	for s in sets_of({mid}):
		side.setdefault(s["set_number"], {})[s["match_players_id"]] = s["points"]
	return [tuple(v[k] for k in sorted(v)) for n, v in sorted(side.items()) if len(v) == 2 and min(v.values()) > -1]


def page(title, body, lang="en"):
	return ('<!DOCTYPE html><html lang="%s"><head><meta charset="utf-8"><title>%s</title></head><body>%s</body></html>'
		% (html.escape(lang), html.escape(title), body)).encode("utf-8")


def bracket(cid, lang):
	cat = next((c for c in categories() if c["id"] == cid), None)
	if cat is None:
		return None
	words = {"pl": ("Finał", "Półfinał", "Mecz")}.get(lang, ("Final", "Semi-final", "Match"))
	ms = sorted((m for m in M.values() if m.get("tournament_category") == cid and not m.get("removed")),
		key=lambda m: (m.get("fightForPlaceMax", 0) != 0, -m.get("fightForPlaceMax", 0), start_of(m) or datetime.datetime.max))
	rows = ""
	for m in ms:
		n, sc = names(m["id"]), scores(m["id"])
		won = [sum(1 for s in sc if s[i] > s[1 - i]) for i in (0, 1)]
		label = {2: words[0], 4: words[1]}.get(m.get("fightForPlaceMax", 0), words[2]) if m.get("fightForPlace", 0) == 1 else m.get("comments") or words[2]
		cells = ["<b>%s</b>" % html.escape(n[i]) if m["status"] == 100 and won[i] > won[1 - i] else html.escape(n[i]) for i in (0, 1)]
		rows += '<tr id="m%d"><td>%s</td><td>%s</td><td>%s</td><td>%s</td></tr>' % (m["id"], html.escape(label), cells[0],
			" ".join("%d:%d" % s for s in sc) or "-", cells[1])
	return page(cat["name"], "<h1>%s</h1><table>%s</table>" % (html.escape(cat["name"]), rows), lang)


def video_review(q):
	m = M.get(int(q["match_id"])) if q.get("match_id", "").isdigit() else None
	if m is None:
		return None
	t = int(q.get("matchTime", "0")) if q.get("matchTime", "0").lstrip("-").isdigit() else 0
	court = next((c["full_name"] for c in D["Courts"] if c["id"] == m.get("court_id")), "-")
	return page("Video review", "<h1>Video review</h1><p>Match %d: %s</p><p>%s</p><p>Match time %d:%02d (%d s)</p>"
		% (m["id"], html.escape(" vs ".join(names(m["id"]))), html.escape(court), t // 60, t % 60, t))


def png(w, h, rgb):
	def chunk(kind, data):
		return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
	raw = (b"\x00" + bytes(rgb) * w) * h
	return b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")


def apk():
	buf = io.BytesIO()
	with zipfile.ZipFile(buf, "w") as z:
		z.writestr("version.txt", D["club"]["appVersion"] + "\n")
	return buf.getvalue()


def touch(q):
	m = M.get(int(q["match"])) if q.get("match", "").isdigit() else None
	if m is None:
		return None
	m.update({k: int(q[k]) for k in ("status", "court_id", "removed") if k in q}, changed=datetime.datetime.now())
	r = matches_reply([m])
	r["MatchSetPoints"] = [p for p in PTS.values() if p["match_set_id"] in {s["id"] for s in r["MatchSets"]}]
	return r


class Handler(BaseHTTPRequestHandler):
	# HTTP/1.1 so a client asking "Expect: 100-continue" gets its 100 at once
	protocol_version = "HTTP/1.1"

	def send(self, body, kind="application/json; charset=utf-8", code=200):
		if body is None:
			body, kind, code = page("Not found", "<h1>Not found</h1>"), "text/html; charset=utf-8", 404
		elif isinstance(body, dict):
			body = json.dumps(body, ensure_ascii=False).encode("utf-8")
		self.send_response(code)
		self.send_header("Content-Type", kind)
		self.send_header("Content-Length", str(len(body)))
		self.end_headers()
		self.wfile.write(body)

	def route(self, form):
		# the app writes "<server>/android/..." for some paths, so repeated slashes are one
		path, _, query = self.path.partition("?")
		path = re.sub("/+", "/", path)
		q = dict(parse_qsl(query, keep_blank_values=True))
		with LOCK:
			if path == "/android/api8.php" and form is not None:
				return self.send(api(form))
			if path == "/android/send_log.php":
				if form is not None:
					LOGS.append(dict((k, form.get(k)) for k in ("login", "device_name", "device_serial", "content", "upload")))
					return self.send({"error": 0, "result": 1})
				return self.send({"logs": LOGS})
			if path == "/admin/touch":
				return self.send(touch(dict(q, **(form or {}))))
			if path.startswith("/data/ads/android/"):
				ad = next((a for a in D["Ads"] if a["img"] == path[len("/data/ads/android/"):]), None)
				return self.send(ad and png(ad["width"], ad["height"], ad["color"]), "image/png")
			if re.fullmatch(r"/tv/d\d+", path):
				return self.send(bracket(int(path[5:]), q.get("lang", "en")), "text/html; charset=utf-8")
			if path == "/android/view/videoReview.php":
				return self.send(video_review(q), "text/html; charset=utf-8")
			if path == "/android/bo5.apk":
				return self.send(apk(), "application/vnd.android.package-archive")
			self.send(None)

	def do_GET(self):
		self.route(None)

	def do_POST(self):
		# the app says Content-Encoding: gzip but sends plain form data, so that header is ignored
		body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
		charset = re.search(r"charset=([\w-]+)", self.headers.get("Content-Type", ""))
		self.route(dict(parse_qsl(body.decode("latin-1"), keep_blank_values=True, encoding=charset.group(1) if charset else "utf-8")))


if __name__ == "__main__":
	load(sys.argv[3] if len(sys.argv) > 3 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "server_data.json"))
	ThreadingHTTPServer((sys.argv[1], int(sys.argv[2])), Handler).serve_forever()
