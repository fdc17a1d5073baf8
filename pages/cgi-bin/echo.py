#!/usr/bin/env python3
# Answers a form with a WML card that shows the method and the fields it received.
import html, os, sys, urllib.parse
method = os.environ.get("REQUEST_METHOD", "GET")
data = sys.stdin.read(int(os.environ.get("CONTENT_LENGTH") or 0)) if method == "POST" else os.environ.get("QUERY_STRING", "")
fields = "".join("%s=%s<br/>" % (html.escape(k), html.escape(v)) for k, v in urllib.parse.parse_qsl(data, keep_blank_values=True))
print("Content-Type: text/vnd.wap.wml; charset=utf-8\n")
print('<?xml version="1.0"?><wml><card title="Received"><p>%s<br/>%s</p></card></wml>' % (method, fields.replace("$", "$$")))
