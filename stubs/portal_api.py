#!/usr/bin/env python3
"""Stand-in for the media portal's REST API (wp-json/valletra-app/v1/), for runs and tests on this
machine: the real server can't be had here. It serves the endpoints of AppApi from portal_data.json
beside it; tokens and favorites live in memory while it runs.

Usage: python3 stubs/portal_api.py PORT   (0 picks a free port; the first line printed names it)
"""
import json
import os
import secrets
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PREFIX = "/wp-json/valletra-app/v1/"
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "portal_data.json"), encoding="utf-8") as f:
    DATA = json.load(f)
USER_KEYS = ("id", "username", "display_name", "is_vip", "vip_level", "vip_name")
COSER_KEYS = ("id", "code", "name", "title", "issue_count", "cover", "summary", "episode_count", "updated_at", "link")
tokens = {}  # token -> user
favorites = {}  # user id -> list of feed item ids


def profile(user):
    return {k: user[k] for k in USER_KEYS if k in user}


def coser_item(coser):
    return {k: coser[k] for k in COSER_KEYS if k in coser}


def page(items, query, default_per_page):
    number = max(int(query.get("page", 1)), 1)
    per_page = max(int(query.get("per_page", default_per_page)), 1)
    start = (number - 1) * per_page
    return {"items": items[start:start + per_page], "page": number, "per_page": per_page, "total": len(items)}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_DELETE(self):
        self.route("DELETE")

    def send(self, status, body):
        raw = json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def user(self):
        auth = self.headers.get("Authorization", "")
        return tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def route(self, method):
        url = urlsplit(self.path)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length else b""
        if not url.path.startswith(PREFIX):
            return self.send(404, {"message": "not found"})
        parts = url.path[len(PREFIX):].strip("/").split("/")
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        status, answer = self.answer(method, parts, query, body)
        self.send(status, answer)

    def answer(self, method, parts, query, body):
        feed, user = DATA["feed"], self.user()
        if method == "GET" and parts == ["discover"]:
            return 200, page(feed, query, 20)
        if method == "GET" and parts == ["cosers"]:
            keyword = query.get("keyword", "").lower()
            found = [coser_item(c) for c in DATA["cosers"] if keyword in (c["name"] + " " + c["title"]).lower()]
            return 200, page(found, query, 24)
        if method == "GET" and len(parts) == 2 and parts[0] == "cosers":
            coser = next((c for c in DATA["cosers"] if str(c["id"]) == parts[1]), None)
            if coser is None:
                return 404, {"message": "unknown coser"}
            directory = coser.get("directory_items", [])
            return 200, {"coser": coser_item(coser), "summary": coser.get("summary", ""),
                         "preview_images": coser.get("preview_images", []), "directory_items": directory,
                         "directory_count": len(directory), "web_link": coser.get("web_link", "")}
        if method == "GET" and parts == ["hot-videos"]:
            limit = DATA["config"]["hot_video_daily_limit"]
            access = {"scope": "daily", "is_authenticated": False, "daily_limit": limit}
            if user:
                vip = user.get("is_vip", False)
                access = {"scope": "vip" if vip else "daily", "is_authenticated": True, "user_id": user["id"],
                          "is_vip": vip, "vip_level": user.get("vip_level", 0), "vip_name": user.get("vip_name", ""),
                          "vip_expire_text": user.get("vip_expire_text", ""), "unlimited": vip,
                          "daily_limit": None if vip else limit}
            return 200, {"items": DATA["hot_videos"], "access": access}
        if method == "GET" and parts == ["notifications", "digest"]:
            newest = sorted(feed, key=lambda item: item["id"], reverse=True)
            return 200, {"items": newest[:max(int(query.get("limit", 6)), 0)]}
        if method == "GET" and parts == ["config"]:
            return 200, DATA["config"]
        if method == "POST" and parts == ["auth", "login"]:
            try:
                credentials = json.loads(body or b"{}")
            except ValueError:
                return 400, {"message": "bad request"}
            match = next((u for u in DATA["users"] if u["username"] == credentials.get("username")
                          and u["password"] == credentials.get("password")), None)
            if match is None:
                return 401, {"message": "wrong username or password"}
            token = secrets.token_hex(16)
            tokens[token] = match
            return 200, {"token": token, "user": profile(match)}
        if not user:
            return 401, {"message": "not logged in"}
        if method == "POST" and parts == ["auth", "logout"]:
            del tokens[self.headers["Authorization"][len("Bearer "):]]
            return 200, {"success": True}
        if method == "GET" and parts == ["me"]:
            return 200, profile(user)
        ids = favorites.setdefault(user["id"], [])
        if method == "GET" and parts == ["me", "favorites"]:
            return 200, {"items": [item for item in feed if item["id"] in ids]}
        if method in ("POST", "DELETE") and len(parts) == 3 and parts[:2] == ["me", "favorites"]:
            item = next((i for i in feed if str(i["id"]) == parts[2]), None)
            if item is None:
                return 404, {"message": "unknown item"}
            if method == "POST" and item["id"] not in ids:
                ids.append(item["id"])
            if method == "DELETE" and item["id"] in ids:
                ids.remove(item["id"])
            return 200, {"favorited": method == "POST", "item": item}
        return 404, {"message": "not found"}

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print(f"portal stand-in on http://127.0.0.1:{server.server_port}/", flush=True)
    server.serve_forever()
