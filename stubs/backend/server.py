#!/usr/bin/env python3
# Stand-in for this app's backend server, written only from the app's own callers
# (utility/WebService.kt, AttachmentDownloaderWebService.kt, helper/AssignmentHelper.kt, dpModel/*,
# the ShiftBook and customvalues WebViews). Standard library only.
"""Usage: python3 server.py --port PORT --data data.json --store DIR [--https-cert C --https-key K]

Routes on the path suffix from "/web/" on, so any base URL ("http://127.0.0.1:PORT" or
"http://127.0.0.1:PORT/<account>") works. Prints "LISTENING <port>" once it listens."""
import argparse, base64, binascii, copy, html, json, os, re, secrets, ssl, struct, sys, tempfile
import threading, time, zlib
from datetime import datetime
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

T_JSON, T_TEXT, T_HTML = ("application/json; charset=utf-8", "text/plain; charset=utf-8",
                          "text/html; charset=utf-8")
SIMPLE = {"header", "sub_header", "ok_nok", "yes_no", "yes_no_not", "textbox", "number", "qrcode",
          "geocoordinates", "datetime"}
CHOICE = {"singlechoice", "multiplechoice", "basicdropdown"}
TOUR_DEFAULTS = {"parentId": None, "data": [], "name": "", "period": 0, "notification_days": "1x1x1x1x1x1x1",
                 "notification": None, "end_notification_date": None, "checklist": None, "contact_header": "",
                 "contact_name": "", "email_header": "", "emailcc_header": "", "showcolumns": "",
                 "checkout_header": "", "tourdata_id": 0, "type": 0, "is_favorite": 0, "typelist": []}
CHECKLIST_DEFAULTS = {"name": "", "questions": [], "checklistId": -1, "locked": 0, "terms": "",
                      "revisetype": "", "revisors": []}
QUESTION_DEFAULTS = dict({"base_question_id": None, "description": "", "description_tr": "", "type": "",
                          "sortnumber": 0, "predefined_answer": 0, "infobox": "", "infobox_url": "",
                          "required": 0, "show_commentfield": 1, "show_photofield": 1, "photo_required": 0,
                          "value_max": 0, "value_min": 0, "is_deficiency": 0, "dropdown_dataset_values": [],
                          "dependencies": []}, **{"a%d_description" % i: "" for i in range(1, 11)})
ITEM_DEFAULTS = {"answers": [], "value": "-1", "operation": "", "negative": 0, "sortnumber": 0, "connection": 0}
# statusCodes known to AssignmentHelper.getCollaborativeErrorMessageFor
TOUR_NOT_FOUND, STATION_NOT_FOUND, ASSIGNMENT_NOT_FOUND, ASSIGNMENT_REPLACED = 231, 232, 233, 234
FINISHED, IN_PROCESS, HOLD_BY_WEBAPP, MUST_CHECK_OUT = 235, 236, 237, 238


class Reply(Exception):
    def __init__(self, code, body=b"", ctype=T_TEXT, headers=()):
        super().__init__(code)
        self.code, self.ctype, self.headers = code, ctype, list(headers)
        self.body = body if isinstance(body, bytes) else str(body).encode("utf-8")


def J(obj, code=200):
    return Reply(code, json.dumps(obj, ensure_ascii=False), T_JSON)


def T(text, code=200):
    return Reply(code, text, T_TEXT)


def H(page, code=200, headers=()):
    return Reply(code, page, T_HTML, headers)


def now_str(fmt="%Y-%m-%d %H:%M:%S"):
    return datetime.now().strftime(fmt)


def safe_name(s):
    return re.sub(r"[^A-Za-z0-9_.-]", "_", str(s))[:150] or "_"


def make_pdf(text):
    """A minimal valid one-page PDF showing text (Helvetica, Latin-1)."""
    lines = [ln.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") for ln in text.split("\n")]
    stream = ("BT /F1 12 Tf 50 790 Td 16 TL " + " ".join("(%s) Tj T*" % ln for ln in lines) + " ET")
    stream = stream.encode("latin-1", "replace")
    objs = [b"<< /Type /Catalog /Pages 2 0 R >>", b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >>"
            b" /Contents 5 0 R >>",
            b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
            b"<< /Length %d >>\nstream\n" % len(stream) + stream + b"\nendstream"]
    out, offsets = b"%PDF-1.4\n", []
    for i, obj in enumerate(objs, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % i + obj + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1)
    out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
    return out + b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, xref)


def make_png(rgb, n=32):
    """A plain n x n PNG of colour "R;G;B"."""
    r, g, b = (int(v) for v in rgb.split(";")[:3])
    raw = b"".join(b"\x00" + bytes([r, g, b]) * n for _ in range(n))

    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", n, n, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def absolutize(obj, base):
    """Every string "@files/<x>" in the data becomes "<base>/web/files/<x>" for this request's host."""
    if isinstance(obj, str):
        return base + "/web/files/" + obj[7:] if obj.startswith("@files/") else obj
    if isinstance(obj, list):
        return [absolutize(v, base) for v in obj]
    if isinstance(obj, dict):
        return {k: absolutize(v, base) for k, v in obj.items()}
    return obj


def parse_multipart(body, boundary):
    """{name: (filename, content_type, bytes)}; tolerant of a missing closing delimiter."""
    parts, delim = {}, b"--" + boundary.encode("latin-1")
    for chunk in body.split(delim)[1:]:
        if chunk.startswith(b"--"):
            break
        chunk = chunk[2:] if chunk.startswith(b"\r\n") else chunk
        head, sep, data = chunk.partition(b"\r\n\r\n")
        if not sep:
            continue
        data = data[:-2] if data.endswith(b"\r\n") else data
        hdrs = head.decode("utf-8", "replace")
        name = re.search(r'name="([^"]*)"', hdrs)
        fname = re.search(r'filename="([^"]*)"', hdrs)
        ctype = re.search(r"(?im)^content-type:\s*(\S+)", hdrs)
        if name:
            parts[name.group(1)] = (fname.group(1) if fname else "", ctype.group(1) if ctype else "", data)
    return parts


class Backend:
    def __init__(self, data_path, store):
        with open(data_path, encoding="utf-8") as f:
            self.data = json.load(f)
        self.store, self.lock = store, threading.RLock()
        for sub in ("assignments", "images", "collaborative"):
            os.makedirs(os.path.join(store, sub), exist_ok=True)
        self.users = {u["username"]: u for u in self.data["users"]}
        self.tours = {t["id"]: t for t in self.data["tours"]}
        self.state = {"tokens": {}, "assignments": {}, "questions": {}, "checkout": {}, "stations": {},
                      "co_assignments": {}, "co_questions": {}, "shiftbook": [], "counter": 0}
        path = os.path.join(store, "state.json")
        if os.path.exists(path):  # a restart on the same store keeps tokens and all state
            with open(path, encoding="utf-8") as f:
                self.state.update(json.load(f))

    def save(self):
        path = os.path.join(self.store, "state.json")
        with open(path + ".tmp", "w", encoding="utf-8") as f:
            json.dump(self.state, f, ensure_ascii=False, indent=1)
        os.replace(path + ".tmp", path)

    def write(self, rel, data):
        path = os.path.join(self.store, *rel)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
        return path

    # ---- users, tours -------------------------------------------------------------------------
    def person(self, username):
        u = self.users.get(username, {})
        return {"username": username, "firstname": u.get("firstname", ""), "lastname": u.get("lastname", "")}

    def full_name(self, username):
        p = self.person(username)
        return ("%s %s" % (p["firstname"], p["lastname"])).strip() or username

    def allowed(self, username, tour):
        allowed = self.users.get(username, {}).get("tours")
        return allowed is None or tour["id"] in allowed or tour.get("parentId") in allowed

    def tour_out(self, tour):
        t = dict(TOUR_DEFAULTS, **copy.deepcopy(tour))
        if t["type"] == 1 and not t["data"]:
            t["data"] = [s["slugs"] for s in self.co_config(t["id"]).get("stations", [])]
        if t["checklist"] is not None:
            cl = t["checklist"] = dict(CHECKLIST_DEFAULTS, **t["checklist"])
            qs = []
            for q in cl["questions"]:
                q = dict(QUESTION_DEFAULTS, **q)
                if q["base_question_id"] is None:
                    q["base_question_id"] = cl["checklistId"] * 100 + q["sortnumber"]
                q["dependencies"] = [dict({"sortnumber": 0, "connection": 0}, **dict(
                    d, items=[dict(ITEM_DEFAULTS, **it) for it in d.get("items", [])])) for d in q["dependencies"]]
                qs.append(q)
            cl["questions"] = qs
            if t["type"] != 1:  # each station's checkout row, as stations/ sends it, after its own columns
                t["data"] = [row + [{k: str(v)} for k, v in self.checkout_row(t, value, i).items()]
                             for i, (row, value) in enumerate(zip(t["data"], self.checkout_values(t)))]
        return t

    def profile(self, username):
        u = self.users[username]
        return {"configuration_number": self.data.get("configuration_number", 1),
                "user": {"username": username, "firstname": u.get("firstname", ""),
                         "lastname": u.get("lastname", ""), "email": u.get("email", ""),
                         "file_url": u.get("file_url", "")},
                "tours": [self.tour_out(t) for t in self.data["tours"] if self.allowed(username, t)]}

    def find_tour(self, tourdata_id, checklist_id):
        for t in self.data["tours"]:
            if (str(t.get("tourdata_id", 0)) == str(tourdata_id) and t.get("checklist")
                    and str(t["checklist"].get("checklistId")) == str(checklist_id)):
                return t
        return None

    # ---- checkout module (stations / checkout) ------------------------------------------------
    @staticmethod
    def checkout_values(tour):
        """Per station row: "<tourdata_id>_" and the value of the tour's checkout_header slug, else the row number
        (never a slug value itself, so that a scanned station code matches its station once)."""
        header, vals = tour.get("checkout_header", ""), []
        for i, row in enumerate(tour.get("data", [])):
            v = next((m[header] for m in row if header and header in m), "")
            vals.append("%s_%s" % (tour.get("tourdata_id", 0), v or i + 1))
        return vals

    def checkout_row(self, tour, value, idx):
        st = self.state["checkout"].get("%s/%s" % (tour["tourdata_id"], tour["checklist"]["checklistId"]), {})
        s = st.get(value, {})
        return {"__checkout_date": s.get("date", ""), "__checkout_status": s.get("status", "0"),
                "__checkout_username": s.get("username", ""), "__checkout_value": value, "__entry_order": idx + 1}

    def set_checkout(self, tour, value, status, username):
        key = "%s/%s" % (tour["tourdata_id"], tour["checklist"]["checklistId"])
        self.state["checkout"].setdefault(key, {})[value] = {"status": status, "username": username,
                                                             "date": str(int(time.time()))}

    def mark_uploaded(self, doc, username):
        """An assignment that arrived completely sets its station's checkout status to "2"."""
        tour = self.find_tour(doc.get("tourdata_id"), doc.get("checklistId"))
        if not tour or not tour.get("data"):
            return
        sent = {(k, str(v)) for m in doc.get("station") or [] if isinstance(m, dict) for k, v in m.items()}
        scores = [len(sent & {(k, str(v)) for m in row for k, v in m.items()}) for row in tour["data"]]
        if max(scores) > 0:
            self.set_checkout(tour, self.checkout_values(tour)[scores.index(max(scores))], "2", username)

    # ---- collaborative ------------------------------------------------------------------------
    def co_config(self, tour_id):
        return self.data.get("collaborative", {}).get(str(tour_id), {})

    def co_station_state(self, tour_id, sid):
        return self.state["stations"].setdefault("%s/%s" % (tour_id, sid), {
            "assignmentId": "", "holder": "", "confirmed": False, "finished": 0, "oldAuditor": "",
            "finishedDate": "", "lastupdate": ""})

    def co_station_out(self, tour_id, scfg, username):
        s = self.co_station_state(tour_id, scfg["id"])
        code = (6 if scfg.get("hold_by_webapp") else 5 if s["finished"] else 4 if s["holder"] == username
                else 2 if s["holder"] else 3 if s["assignmentId"] else 1)
        return {"id": scfg["id"], "state": code, "canRecreate": int(scfg.get("can_recreate", 0)),
                "assignmentId": s["assignmentId"], "auditor": self.person(s["holder"]) if s["holder"] else None,
                "oldAuditor": s["oldAuditor"], "finished": s["finished"], "lastupdate": s["lastupdate"],
                "finishedDate": s["finishedDate"], "slugs": scfg["slugs"]}

    def co_question(self, aid, q, images):
        q = dict(QUESTION_DEFAULTS, **q)
        qid = "%s-q%d" % (aid, q["sortnumber"])
        pre = {1: "1", 2: "0"}.get(q["predefined_answer"], "") if q["type"] in SIMPLE else ""

        def answer(n, desc, ans, imgs=()):
            return {"id": "%s-a%d" % (qid, n), "description": desc, "answer": ans, "revisor_username": "",
                    "revisor_end_date": "", "images": list(imgs)}
        answers = [answer(0, q["description"], pre, images)]
        if q["type"] in CHOICE:
            for i in range(1, 11):
                if q["a%d_description" % i]:
                    answers.append(answer(len(answers), q["a%d_description" % i], "0"))
        deps = [{"connection": d.get("connection", 0),
                 "items": [{"connection": it.get("connection", 0),
                            "target_question_sortnumber": it.get("targetquestion_sortnumber", 0),
                            "answers": [str(a) for a in it.get("answers", [])], "value": str(it.get("value", "-1")),
                            "negative": it.get("negative", 0), "sortnumber": it.get("sortnumber", 0)}
                           for it in d.get("items", [])]} for d in q["dependencies"]]
        return {"id": qid, "auditorName": "", "type": q["type"], "commentary": "", "translation": q["description_tr"],
                "sortnumber": q["sortnumber"], "required": q["required"], "photo_required": q["photo_required"],
                "is_deficiency": q["is_deficiency"], "show_comment_field": q["show_commentfield"],
                "show_photo_field": q["show_photofield"], "global_signature": "", "infobox_url": q["infobox_url"],
                "value_min": q["value_min"], "value_max": q["value_max"], "is_editable": 1, "is_visible": 1,
                "is_visible_for_dependency": 1, "dependencies": deps, "answers": answers,
                "dropdown_dataset_values": q["dropdown_dataset_values"]}

    def co_new_assignment(self, tour, scfg):
        self.state["counter"] += 1
        aid = "co%s-%s-%d" % (tour["id"], scfg["id"], self.state["counter"])
        cl, cols = tour["checklist"], tour.get("showcolumns", "").split(",")
        slugs = [{"slug": k, "name": v, "showOrder": int(cols[i]) if i < len(cols) and cols[i].isdigit() else 0}
                 for i, m in enumerate(scfg["slugs"]) for k, v in m.items()]
        questions = []
        for q in cl["questions"]:
            seeds = [s for s in scfg.get("images", []) if s.get("sortnumber") == q.get("sortnumber")]
            imgs = [{"id": "%s-q%d-seed%d" % (aid, q["sortnumber"], n), "imageUrl": "@files/" + s["file"],
                     "is_editable": 0} for n, s in enumerate(seeds)]
            questions.append(self.co_question(aid, q, imgs))
            self.state["co_questions"][questions[-1]["id"]] = aid
        self.state["co_assignments"][aid] = {
            "id": aid, "type": 1, "name": tour.get("name", ""), "state": 0, "signature1": "", "signature2": "",
            "mangel": 0, "is_signed": 0, "day_of_service": None, "checklist_id": cl["checklistId"],
            "created_at": now_str(), "contact_name": tour.get("contact_name", ""),
            "contact_header": tour.get("contact_header", ""), "email_header": tour.get("email_header", ""),
            "emailcc_header": tour.get("emailcc_header", ""), "tourdata_id": tour.get("tourdata_id", 0),
            "canFinish": int(self.co_config(tour["id"]).get("can_finish", 1)),
            "canRecreate": int(scfg.get("can_recreate", 0)), "slugs": slugs,
            "checklist": {"name": cl.get("name", ""), "locked": cl.get("locked", 0), "terms": cl.get("terms", ""),
                          "revisetype": int(cl.get("revisetype") or 0), "revisors": cl.get("revisors", []),
                          "questions": questions},
            "_tour": tour["id"], "_station": scfg["id"]}
        return aid

    def co_apply_checkin(self, co, doc, username):
        name, qmap = self.full_name(username), {q["id"]: q for q in co["checklist"]["questions"]}
        for pq in doc.get("questions") or []:
            q = qmap.get(pq.get("uniqueId"))
            if q is None:
                continue
            q["is_visible"] = 1 if pq.get("isVisible", True) else 0
            q["is_visible_for_dependency"] = 1 if pq.get("isVisibleForDependency", True) else 0
            if not q["is_visible_for_dependency"]:
                continue
            q["commentary"] = pq.get("commentary") or ""
            if pq.get("globalSignature"):
                q["global_signature"] = pq["globalSignature"]
            amap, changed = {a["id"]: a for a in q["answers"]}, False
            for pa in pq.get("answers") or []:
                a = amap.get(pa.get("uniqueId"))
                if a is None:
                    continue
                new = pa.get("answer") or ""
                changed = changed or new != (a["answer"] or "")
                a.update(answer=new, revisor_username=pa.get("revisor_username") or "",
                         revisor_end_date=pa.get("revisor_enddate") or "")
            if changed:
                q["auditorName"] = name
        if doc.get("isSigned"):
            co.update(is_signed=1, signature1=doc.get("firstSignedImageString") or "",
                      signature2=doc.get("secondSignedImageString") or "", mangel=1 if doc.get("maengel") else 0,
                      day_of_service=doc.get("dayOfService") or None, contact_name=doc.get("contactName") or "")
        co["_duration"] = doc.get("duration", 0)
        co["state"] = max(co["state"], 1)


class Handler(BaseHTTPRequestHandler):
    B = None          # Backend
    ssl_ctx = None
    timeout = 120

    def setup(self):
        if self.ssl_ctx:  # TLS handshake in the handler thread, not in accept()
            self.request = self.ssl_ctx.wrap_socket(self.request, server_side=True)
        super().setup()

    def log_request(self, code="-", size="-"):
        sys.stderr.write("%s %s %s\n" % (self.command, self.path.split("?")[0], code))

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.dispatch()

    do_POST = do_PUT = do_HEAD = do_GET

    def read_body(self):
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            out = b""
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if not size:
                    self.rfile.readline()
                    return out
                out += self.rfile.read(size)
                self.rfile.readline()
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def dispatch(self):
        try:
            self.body = self.read_body()
            r = self.route()
        except Reply as e:
            r = e
        except Exception as e:  # a bug must not kill the connection silently
            sys.stderr.write("error: %r\n" % e)
            r = T("internal error: %s" % e, 500)
        self.send_response(r.code)
        self.send_header("Content-Type", r.ctype)
        self.send_header("Content-Length", str(len(r.body)))
        self.send_header("Cache-Control", "no-store")
        for k, v in r.headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(r.body)

    # ---- helpers ------------------------------------------------------------------------------
    def token_user(self, allow_empty=False):
        """Username for the Bearer token; "" for an empty token where v1 allows it; else 401."""
        auth = self.headers.get("Authorization", "")
        tok = auth[6:].strip() if auth[:6].lower() == "bearer" else ""
        if not tok and allow_empty and auth[:6].lower() == "bearer":
            return ""
        with self.B.lock:
            entry = self.B.state["tokens"].get(tok)
        if not entry or entry["username"] not in self.B.users:
            raise J({"error": "invalid_token", "error_description": "UNKNOWN_TOKEN"}, 401)
        return entry["username"]

    def cookie_user(self):
        m = re.search(r"(?:^|;\s*)sb_session=([0-9a-f]+)", self.headers.get("Cookie", ""))
        with self.B.lock:
            entry = self.B.state["tokens"].get(m.group(1)) if m else None
        return entry["username"] if entry and entry["username"] in self.B.users else None

    def new_token(self, username, kind):
        tok = secrets.token_hex(20)
        with self.B.lock:
            self.B.state["tokens"][tok] = {"username": username, "kind": kind, "issued": now_str()}
            self.B.save()
        return tok

    def need(self, *methods):
        if self.command not in methods:
            raise T("method not allowed", 405)

    def json_body(self):
        try:
            doc = json.loads(self.body.decode("utf-8"))
        except (UnicodeDecodeError, ValueError) as e:
            raise T("invalid JSON: %s" % e)
        if not isinstance(doc, dict):
            raise T("invalid JSON: object expected")
        return doc

    # ---- routing ------------------------------------------------------------------------------
    def route(self):
        url = urlsplit(self.path)
        path, self.query = url.path, parse_qs(url.query)
        if path.endswith("/favicon.ico"):
            return Reply(200, make_png("46;57;64", 16), "image/png")
        i = path.find("/web/")
        if i < 0:
            raise T("not found", 404)
        prefix = path[:i].rstrip("/")
        accounts = self.B.data.get("accounts") or []
        if prefix.strip("/") and accounts and prefix.strip("/") not in accounts:
            raise T("unknown account: %s" % prefix.strip("/"), 404)
        self.prefix = prefix
        self.base = "%s://%s%s" % ("https" if self.ssl_ctx else "http",
                                   self.headers.get("Host", "127.0.0.1:%d" % self.server.server_port), prefix)
        segs = [unquote(s) for s in path[i + 1:].split("/") if s]
        if segs[:3] == ["web", "v2", "appconnect"]:
            return self.api(segs[3:], v1=False)
        if segs[:2] == ["web", "appconnect"]:
            return self.api(segs[2:], v1=True)
        if segs[:2] == ["web", "files"]:
            return self.files(segs[2:])
        return self.web(segs[1:])

    def api(self, a, v1):
        B, name, args = self.B, (a[0] if a else ""), a[1:]
        if name == "login" and not v1:
            return self.login()
        if name == "customvalues" and len(args) == 1 and not v1:
            self.need("GET", "POST")
            return self.customvalues(self.token_user(), args[0])
        self.need("POST")
        if v1 and name not in ("configuration", "parse", "stations", "checkout") and len(a) == 2:
            return self.v1_profile(a[0], a[1])
        v1_ok = v1 and name in ("configuration", "parse", "stations", "checkout")
        user = self.token_user(allow_empty=v1_ok)
        if name == "haveuploadimage" and not v1:
            if not B.data.get("have_upload_image", True):
                raise T("separate image upload not supported", 404)
            return T("1")
        if name == "getprofile" and not v1:
            if not B.users[user].get("licence", True):
                return T("licence invalid")
            return J(absolutize(B.profile(user), self.base))
        if name == "configuration":
            cfg = copy.deepcopy(B.data["configuration"])
            return J(absolutize(cfg, self.base))
        if name in ("parse", "parseToAuditor") and not args and (name == "parse" or not v1):
            return self.parse(user, complete=(name == "parse"))
        if name == "imagetoquestion" and len(args) == 2 and not v1:
            return self.image_to_question(user, args[0], args[1])
        if name == "uploadCompleted" and len(args) == 1 and not v1:
            return self.upload_completed(user, args[0])
        if name == "stations" and len(args) == 3:
            return self.stations(user, *args)
        if name == "checkout" and len(args) in (4, 5):
            return self.checkout(user, *args[:4], force=len(args) == 5 and args[4].lower() == "true")
        if not v1 and name in ("getStations", "checkOutFor", "checkOutAssignmentFor", "checkInAssignment",
                               "checkOutCompleted", "checkInAssignmentCompleted", "setIsFinish"):
            with B.lock:
                r = self.collaborative(user, name, args)
                B.save()
            return J(r)
        raise T("unknown endpoint", 404)

    # ---- auth & profile -----------------------------------------------------------------------
    def login(self):
        self.need("POST")
        form = parse_qs(self.body.decode("utf-8", "replace"), keep_blank_values=True)
        grant = (self.query.get("grant_type") or form.get("grant_type") or [""])[0]
        if grant != "password":
            raise J({"error": "unsupported_grant_type", "error_description": "UNSUPPORTED_GRANT_TYPE"}, 400)
        username, password = (form.get("username") or [""])[0], (form.get("password") or [""])[0]
        user = self.B.users.get(username)
        if not user or user.get("password") != password:
            raise J({"error": "invalid_grant", "error_description": "INVALID_USER_PASS"}, 400)
        return J({"access_token": self.new_token(username, "app"), "token_type": "Bearer", "expires_in": 86400})

    def v1_profile(self, username, password):
        user = self.B.users.get(username)
        if not user:
            return T("Username not exist")
        if user.get("password") != password:
            return T("Password wrong")
        if not user.get("licence", True):
            return T("licence invalid")
        return J(absolutize(self.B.profile(username), self.base))

    # ---- assignments and images -------------------------------------------------------------
    def parse(self, user, complete):
        doc = self.json_body()
        aid = doc.get("assignmentId")
        if not isinstance(aid, str) or not aid:
            return T("assignmentId missing")
        if not isinstance(doc.get("questions"), list):
            return T("questions missing")
        B, images = self.B, []
        B.write(("assignments", safe_name(aid) + ".json"), self.body)  # exactly as received
        for q in doc["questions"]:
            for n, s in enumerate(q.get("answerImageStrings") or []):
                try:
                    raw = base64.b64decode(s)
                except (binascii.Error, ValueError):
                    return T("answerImageStrings of %s is not base64" % q.get("questionUniqueId"))
                rel = ("images", safe_name(q.get("questionUniqueId")), "%s_i%d.jpg" % (safe_name(aid), n))
                B.write(rel, raw)
                images.append("/".join(rel))
        with B.lock:
            B.state["assignments"][aid] = {
                "file": "assignments/%s.json" % safe_name(aid), "user": user or doc.get("username", ""),
                "checklistId": doc.get("checklistId"), "tourdata_id": doc.get("tourdata_id"),
                "received": now_str(), "completed": complete, "images": images}
            for q in doc["questions"]:
                if q.get("questionUniqueId"):
                    B.state["questions"][str(q["questionUniqueId"])] = aid
            if complete:
                B.mark_uploaded(doc, user or doc.get("username", ""))
            B.save()
        return T("200#X#" + aid)

    def image_to_question(self, user, qid, image_id):
        m = re.search(r'boundary="?([^";]+)"?', self.headers.get("Content-Type", ""))
        if not m:
            return T("multipart/form-data body expected")
        part = parse_multipart(self.body, m.group(1).strip()).get("uploaded_file")
        if not part or not part[2]:
            return T("part uploaded_file missing or empty")
        B = self.B
        with B.lock:
            aid, co_aid = B.state["questions"].get(qid), B.state["co_questions"].get(qid)
            if not aid and not co_aid:
                return T("unknown question %s" % qid)
            co = B.state["co_assignments"].get(co_aid) if not aid else None
            if co:
                s = B.co_station_state(co["_tour"], co["_station"])
                if s["holder"] != user or s["assignmentId"] != co_aid:
                    return T("assignment %s is not checked out by %s" % (co_aid, user))
            ext = os.path.splitext(part[0])[1].lower()
            ext = ext if re.fullmatch(r"\.[a-z0-9]{1,5}", ext) else ".jpg"
            rel = ("images", safe_name(qid), safe_name(image_id) + ext)
            B.write(rel, part[2])
            if aid:
                B.state["assignments"][aid].setdefault("uploaded", []).append(
                    {"imageId": image_id, "file": "/".join(rel), "filename": part[0], "received": now_str()})
            else:
                q = next(q for q in co["checklist"]["questions"] if q["id"] == qid)
                imgs = [i for i in q["answers"][0]["images"] if i["id"] != image_id]
                q["answers"][0]["images"] = imgs + [{"id": image_id, "imageUrl": "@files/" + "/".join(rel),
                                                     "is_editable": 1}]
            B.save()
        return T("200#X#" + image_id)

    def upload_completed(self, user, aid):
        B = self.B
        with B.lock:
            meta = B.state["assignments"].get(aid)
            if not meta:
                return T("assignment %s was not received" % aid)
            with open(os.path.join(B.store, meta["file"]), encoding="utf-8") as f:
                doc = json.load(f)
            meta.update(completed=True, completedAt=now_str())
            B.mark_uploaded(doc, user)
            B.save()
        return T("200#X#" + aid)

    # ---- checkout module ----------------------------------------------------------------------
    def checkout_tour(self, user, username, td, cl):
        if user and user != username:
            raise T("token belongs to another user", 403)
        tour = self.B.find_tour(td, cl)
        if not tour or not self.B.allowed(username, tour) or username not in self.B.users:
            raise T("no tour with tourdata_id %s and checklist %s for %s" % (td, cl, username), 404)
        return tour

    def stations(self, user, username, td, cl):
        tour = self.checkout_tour(user, username, td, cl)
        with self.B.lock:
            return J([self.B.checkout_row(tour, v, i) for i, v in enumerate(self.B.checkout_values(tour))])

    def checkout(self, user, username, td, cl, value, force):
        tour, B = self.checkout_tour(user, username, td, cl), self.B
        values = B.checkout_values(tour)
        if value not in values:
            raise T("unknown checkout value %s" % value, 404)
        with B.lock:
            cur = B.checkout_row(tour, value, values.index(value))
            taken = ((cur["__checkout_status"] == "1" and cur["__checkout_username"] != username)
                     or cur["__checkout_status"] == "2")
            if taken and not force:
                success = 0
            else:
                B.set_checkout(tour, value, "1", username)
                B.save()
                cur, success = B.checkout_row(tour, value, values.index(value)), 1
        cur.pop("__entry_order")
        return J(dict(cur, success=success))

    # ---- collaborative ------------------------------------------------------------------------
    def collaborative(self, user, name, args):
        B = self.B

        def fail(code, error, auditor=""):
            r = {"success": False, "error": error, "statusCode": code, "auditor": auditor}
            r.update({"stations": []} if name == "getStations" else
                     {"assignment": None} if name in ("checkOutFor", "checkOutAssignmentFor") else
                     {"assignmentId": args[0] if args else ""})
            return r

        def tour_of(tid):
            t = B.tours.get(int(tid)) if str(tid).isdigit() else None
            return t if t and t.get("type") == 1 and t.get("checklist") and B.allowed(user, t) else None

        def out_assignment(aid, s):
            s.update(holder=user, confirmed=False, lastupdate=now_str("%d.%m.%Y %H:%M"))
            return {"success": True, "error": "", "statusCode": 200, "auditor": "",
                    "assignment": absolutize({k: v for k, v in B.state["co_assignments"][aid].items()
                                              if not k.startswith("_")}, self.base)}

        if name == "getStations":
            tour = tour_of(args[0]) if len(args) == 1 else None
            if not tour:
                return fail(TOUR_NOT_FOUND, "tour not found")
            return {"success": True, "error": "", "statusCode": 200,
                    "stations": [B.co_station_out(tour["id"], sc, user)
                                 for sc in B.co_config(tour["id"]).get("stations", [])]}
        if name == "checkOutFor":
            tour = tour_of(args[0]) if len(args) == 2 else None
            if not tour:
                return fail(TOUR_NOT_FOUND, "tour not found")
            scfg = next((sc for sc in B.co_config(tour["id"]).get("stations", []) if str(sc["id"]) == args[1]), None)
            if not scfg:
                return fail(STATION_NOT_FOUND, "station not found")
            s = B.co_station_state(tour["id"], scfg["id"])
            if scfg.get("hold_by_webapp"):
                return fail(HOLD_BY_WEBAPP, "station is held by the web app")
            if s["holder"] and s["holder"] != user:
                return fail(IN_PROCESS, "in process", B.full_name(s["holder"]))
            if s["finished"] and not scfg.get("can_recreate"):
                return fail(FINISHED, "finished", s["oldAuditor"])
            if s["finished"] or not s["assignmentId"]:
                s.update(assignmentId=B.co_new_assignment(tour, scfg), finished=0, finishedDate="")
            return out_assignment(s["assignmentId"], s)
        if len(args) != 1:
            return fail(ASSIGNMENT_NOT_FOUND, "assignment id expected")
        aid = args[0]
        co = B.state["co_assignments"].get(aid)
        if not co or not tour_of(co["_tour"]):
            return fail(ASSIGNMENT_NOT_FOUND, "assignment not found")
        scfg = next((sc for sc in B.co_config(co["_tour"]).get("stations", []) if sc["id"] == co["_station"]), {})
        s = B.co_station_state(co["_tour"], co["_station"])
        if s["assignmentId"] != aid:
            return fail(ASSIGNMENT_REPLACED, "assignment was replaced by a newer one")
        if scfg.get("hold_by_webapp"):
            return fail(HOLD_BY_WEBAPP, "station is held by the web app")
        if s["finished"]:
            return fail(FINISHED, "finished", s["oldAuditor"])
        if s["holder"] and s["holder"] != user:
            return fail(IN_PROCESS, "in process", B.full_name(s["holder"]))
        if name == "checkOutAssignmentFor":
            return out_assignment(aid, s)
        if s["holder"] != user:
            return fail(MUST_CHECK_OUT, "check the assignment out first")
        ok = {"success": True, "error": "", "statusCode": 200, "auditor": "", "assignmentId": aid}
        stamp = now_str("%d.%m.%Y %H:%M")
        if name == "checkOutCompleted":
            s.update(confirmed=True, lastupdate=stamp)
        elif name == "checkInAssignment":
            try:
                doc = json.loads(self.body.decode("utf-8"))
                assert isinstance(doc, dict)
            except (ValueError, AssertionError):
                return fail(400, "invalid JSON")
            B.write(("collaborative", safe_name(aid) + ".json"), self.body)
            B.co_apply_checkin(co, doc, user)
            s["lastupdate"] = stamp
        elif name == "checkInAssignmentCompleted":
            s.update(holder="", confirmed=False, oldAuditor=B.full_name(user), lastupdate=stamp)
        elif name == "setIsFinish":
            if not co.get("canFinish"):
                return fail(239, "this assignment may not be finished from the app")
            s.update(holder="", confirmed=False, finished=1, oldAuditor=B.full_name(user),
                     finishedDate=now_str("%d.%m.%Y"), lastupdate=stamp)
            co["state"] = 2
        return ok

    # ---- files and web pages ------------------------------------------------------------------
    def files(self, p):
        self.need("GET", "HEAD")
        self.token_user(allow_empty=True)  # the v1 app sends "Bearer " with an empty token
        if len(p) == 3 and p[0] == "images" and all(re.fullmatch(r"[A-Za-z0-9_.-]+", x) and ".." not in x
                                                    for x in p[1:]):
            path = os.path.join(self.B.store, "images", p[1], p[2])
            if os.path.isfile(path):
                with open(path, "rb") as f:
                    data = f.read()
                ctype = {".png": "image/png", ".gif": "image/gif"}.get(os.path.splitext(path)[1], "image/jpeg")
                return Reply(200, data, ctype)
        if len(p) == 1 and p[0] in self.B.data.get("files", {}):
            content, ext = self.B.data["files"][p[0]], os.path.splitext(p[0])[1].lower()
            if ext == ".pdf":
                return Reply(200, make_pdf(content), "application/pdf")
            if ext == ".png":
                return Reply(200, make_png(content), "image/png")
            return Reply(200, content, T_HTML if ext in (".html", ".htm") else T_TEXT)
        raise T("file not found", 404)

    def customvalues(self, user, tour_id):
        tour = self.B.tours.get(int(tour_id)) if tour_id.isdigit() else None
        if not tour or not tour.get("checklist") or not self.B.allowed(user, tour):
            raise H(page("Not found", "<p>No checklist tour %s.</p>" % html.escape(tour_id)), 404)
        cl = tour["checklist"]
        with self.B.lock:
            prev = sorted((m for m in self.B.state["assignments"].values()
                           if str(m.get("checklistId")) == str(cl.get("checklistId"))
                           and str(m.get("tourdata_id")) == str(tour.get("tourdata_id", 0))),
                          key=lambda m: m["received"])
        title = html.escape(cl.get("name", ""))
        if not prev:
            return H(page(title, "<p>Keine vorherige Checkliste vorhanden.</p>"))
        with open(os.path.join(self.B.store, prev[-1]["file"]), encoding="utf-8") as f:
            doc = json.load(f)
        rows = []
        for q in sorted(doc.get("questions", []), key=lambda q: q.get("sortnumber", 0)):
            t, name = q.get("type", ""), html.escape(str(q.get("name", "")))
            if t in ("header", "sub_header"):
                rows.append('<tr><th colspan="3">%s</th></tr>' % name)
                continue
            if t in ("yes_no", "yes_no_not", "ok_nok"):
                labels = {"1": "OK", "0": "NOK"} if t == "ok_nok" else {"1": "Ja", "0": "Nein"}
                ans = dict(labels, **{"2": "nicht relevant"}).get(str(q.get("answer", "")), "")
            elif t in ("singlechoice", "multiplechoice"):
                ans = ", ".join(str(q.get("a%ddescription" % i, "")) for i in range(1, 11)
                                if str(q.get("answer%d" % i, "")) == "1")
            else:
                ans = str(q.get("answertext", ""))
            rows.append("<tr><td>%s</td><td>%s</td><td>%s</td></tr>" % (
                name, html.escape(ans), html.escape(str(q.get("commentary", "") or ""))))
        head = "<p>Vorherige Checkliste vom %s (%s %s)</p>" % (
            html.escape(doc.get("tagDerLeistung", "")), html.escape(doc.get("firstname", "")),
            html.escape(doc.get("lastname", "")))
        return H(page(title, head + "<table border='1' cellpadding='4'><tr><th>Frage</th><th>Antwort</th>"
                      "<th>Kommentar</th></tr>%s</table>" % "".join(rows)))

    def web(self, p):
        """/web/login (form), /web/dashboard, /web/shiftbook/overviewboard, /web/logout."""
        B, here = self.B, self.prefix + "/web/"
        if p == ["login"]:
            if self.command == "POST":
                form = parse_qs(self.body.decode("utf-8", "replace"), keep_blank_values=True)
                u, pw = (form.get("username") or [""])[0], (form.get("password") or [""])[0]
                if u in B.users and B.users[u].get("password") == pw:
                    tok = self.new_token(u, "web")
                    raise H("", 302, [("Location", here + "dashboard"),
                                      ("Set-Cookie", "sb_session=%s; Path=/; HttpOnly" % tok)])
                return H(login_page("Benutzername oder Passwort falsch."))
            return H(login_page(""))
        user = self.cookie_user()
        if user is None and self.headers.get("Authorization"):
            user = self.token_user()
        if p == ["logout"]:
            raise H("", 302, [("Location", here + "login"), ("Set-Cookie", "sb_session=; Path=/; Max-Age=0")])
        if user is None:
            raise H("", 302, [("Location", here + "login")])
        if p == ["dashboard"]:
            return H(page("Dashboard", "<p>Angemeldet als %s.</p><p><a href='%sshiftbook/overviewboard'>Schichtbuch"
                          "</a> | <a href='%slogout'>Abmelden</a></p>" % (html.escape(B.full_name(user)), here, here)))
        if p == ["shiftbook", "overviewboard"]:
            if self.command == "POST":
                text = (parse_qs(self.body.decode("utf-8", "replace")).get("text") or [""])[0].strip()
                if text:
                    with B.lock:
                        B.state["shiftbook"].append({"date": now_str("%d.%m.%Y %H:%M"),
                                                     "author": B.full_name(user), "text": text})
                        B.save()
                raise H("", 303, [("Location", here + "shiftbook/overviewboard")])
            with B.lock:
                entries = B.data.get("shiftbook", []) + B.state["shiftbook"]
            rows = "".join("<tr><td>%s</td><td>%s</td><td>%s</td></tr>" % tuple(
                html.escape(e.get(k, "")) for k in ("date", "author", "text")) for e in reversed(entries))
            return H(page("Schichtbuch", "<table border='1' cellpadding='4' id='entries'><tr><th>Datum</th>"
                          "<th>Von</th><th>Eintrag</th></tr>%s</table><form method='post' action=''>"
                          "<textarea id='text' name='text' rows='3' cols='40'></textarea><br>"
                          "<button type='submit'>Eintragen</button></form>" % rows))
        raise T("not found", 404)


def page(title, body):
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' "
            "content='width=device-width, initial-scale=1'><title>%s</title></head><body><h1>%s</h1>%s"
            "</body></html>" % (title, title, body))


def login_page(error):
    return page("Login", ("<p style='color:red' id='error'>%s</p>" % html.escape(error) if error else "")
                + "<form method='post' action=''><p><label>Benutzername <input type='text' id='username' "
                  "name='username'></label></p><p><label>Passwort <input type='password' id='password' "
                  "name='password'></label></p><p><button type='submit'>Anmelden</button></p></form>")


class Server(ThreadingHTTPServer):
    daemon_threads, request_queue_size = True, 64

    def handle_error(self, request, client_address):
        sys.stderr.write("connection error from %s: %r\n" % (client_address[0], sys.exc_info()[1]))


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in backend for this app")
    ap.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    ap.add_argument("--data", default=os.path.join(here, "data.json"))
    ap.add_argument("--store", default=None, help="folder for received data (default: a new temp folder)")
    ap.add_argument("--https-cert")
    ap.add_argument("--https-key")
    a = ap.parse_args()
    store = os.path.abspath(a.store or tempfile.mkdtemp(prefix="firstaudit-backend-"))
    Handler.B = Backend(a.data, store)
    if a.https_cert or a.https_key:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(a.https_cert, a.https_key or None)
        Handler.ssl_ctx = ctx
    httpd = Server(("127.0.0.1", a.port), Handler)
    sys.stderr.write("store: %s\n" % store)
    print("LISTENING %d" % httpd.server_address[1], flush=True)
    try:
        httpd.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
