#!/usr/bin/env python3
"""Stand-in for the NIMBUS gateway (port 8300) and for the web it fetches (port 8301, files of stubs/web):
not the real servers. The gateway fetches pages for PageView and answers them as the binary record stream that
WmlStreamParser.parseTags reads; it keeps cookies and uploaded bookmarks per client id (cid).
Run: python3 stubs/gateway.py [gateway_port [web_port]]"""
import http.cookiejar
import os
import struct
import sys
import threading
import time
import urllib.error
import urllib.parse
import urllib.request
import zlib
from html.parser import HTMLParser
from http.server import SimpleHTTPRequestHandler, BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
WEB = os.path.join(HERE, 'web')
NAVI = os.path.join(HERE, 'lp_navi.html')
AGENTS = ['NIMBUS', 'Nokia6300/2.0 Profile/MIDP-2.0 Configuration/CLDC-1.1', 'OPWV-SDK/62', 'Opera/9.50 (J2ME/MIDP)']
clients = {}  # cid -> {'jar': CookieJar, 'favo': [lines]}


def i32(n):
    return struct.pack('>i', n)


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def blk(s):  # a text block (StringUtil.readBlock): int32 length + UTF-8 bytes
    b = s.encode('utf-8')
    return i32(len(b)) + b


# ---- PNG: 8-bit RGB/RGBA, no interlace; enough to scale the stand-in's own images ----
def png_size(data):
    if data[:8] == b'\x89PNG\r\n\x1a\n':
        return struct.unpack('>II', data[16:24])
    return 0, 0


def png_scale(data, w, h):
    pos, idat, head = 8, b'', None
    while pos < len(data):
        n, kind = struct.unpack('>I4s', data[pos:pos + 8])
        if kind == b'IHDR':
            head = struct.unpack('>IIBBBBB', data[pos + 8:pos + 21])
        elif kind == b'IDAT':
            idat += data[pos + 8:pos + 8 + n]
        pos += n + 12
    sw, sh, depth, ctype, _, _, lace = head
    if depth != 8 or ctype not in (2, 6) or lace:
        return data
    bpp = 3 if ctype == 2 else 4
    raw, stride, rows, prev = zlib.decompress(idat), sw * bpp, [], bytearray(sw * bpp)
    for y in range(sh):
        f, line = raw[y * (stride + 1)], bytearray(raw[y * (stride + 1) + 1:(y + 1) * (stride + 1)])
        for i in range(stride):
            a = line[i - bpp] if i >= bpp else 0
            b, c = prev[i], prev[i - bpp] if i >= bpp else 0
            if f == 1:
                line[i] = (line[i] + a) & 255
            elif f == 2:
                line[i] = (line[i] + b) & 255
            elif f == 3:
                line[i] = (line[i] + (a + b) // 2) & 255
            elif f == 4:
                p = a + b - c
                pa, pb, pc = abs(p - a), abs(p - b), abs(p - c)
                line[i] = (line[i] + (a if pa <= pb and pa <= pc else b if pb <= pc else c)) & 255
        rows.append(line)
        prev = line
    out = b''.join(b'\0' + b''.join(bytes(rows[y * sh // h][(x * sw // w) * bpp:(x * sw // w + 1) * bpp])
                                    for x in range(w)) for y in range(h))

    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, ctype, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(out)) + chunk(b'IEND', b''))


# ---- the record stream ----
class Doc:
    """One document record (type 1) and the image records after it."""

    def __init__(self):
        self.title, self.out, self.images = '', bytearray(), []
        self.bold, self.bold_on, self.link, self.bol, self.ws, self.pending = 0, False, False, True, True, False
        self.prefix = ''

    def op(self, data):  # any tag but text: a bold run is closed first (the parser keeps bold text apart)
        if self.bold_on:
            self.out += b'\xfe'
            self.bold_on = False
        if self.prefix and data:  # a list bullet goes before a link or image that starts the item
            self.out += b'\x00' + blk(self.prefix)
            self.prefix = ''
        self.out += data

    def brk(self, code=b'\x17'):
        if not self.bol:
            self.op(code)
        self.bol, self.ws, self.pending = True, True, False

    def text(self, data):
        words = data.split()
        if not words:
            self.pending = self.pending or (bool(data) and not self.ws)
            return
        s = (' ' if (data[0].isspace() or self.pending) and not self.ws else '') + self.prefix + ' '.join(words)
        if data[-1].isspace():
            s += ' '
        self.prefix, self.pending, self.ws, self.bol = '', False, data[-1].isspace(), False
        if self.bold and not self.link and not self.bold_on:
            self.out += b'\x02'
            self.bold_on = True
        self.out += b'\x00' + blk(s)

    def image(self, src, alt, data, w=0, h=0):
        if data is None:
            if alt:
                self.text('[' + alt + ']')
            return
        iw, ih = png_size(data)
        self.op(b'\x42\x50' + blk(src) + b'\x51' + blk(alt) + b'\x3c' + i32(w or iw) + b'\x3d' + i32(h or ih) + b'\xff')
        self.bol = self.ws = False
        if src not in [s for s, _ in self.images]:
            self.images.append((src, data))

    def event(self, name, value):
        self.op(b'\x4f\x50' + blk(name) + b'\x51' + blk(value) + b'\xff')

    def stream(self, navi=None, end=True):
        self.op(b'')
        body = (b'\x5e\x50' + blk(self.title) + b'\xff' if self.title else b'') + b'\x1a' + bytes(self.out) + b'\xe6'
        data = i32(1) + i32(len(body)) + utf('') + i32(len(body)) + i32(len(self.images)) + body
        for src, img in self.images:
            data += i32(2) + i32(len(img)) + utf(src) + img
        return data + (navi or b'') + (i32(-1) if end else b'')


class Html(HTMLParser):
    """HTML (or a WML deck read the same way) -> Doc."""

    def __init__(self, base, fetch_image):
        super().__init__(convert_charrefs=True)
        self.base, self.fetch_image, self.doc = base, fetch_image, Doc()
        self.skip, self.in_title, self.lists, self.select, self.options, self.option, self.area = 0, False, [], None, [], None, None

    def url(self, ref):
        return urllib.parse.urljoin(self.base, ref.strip())

    def handle_starttag(self, tag, attrs):
        a, d = dict((k, v or '') for k, v in attrs), self.doc
        if tag in ('script', 'style'):
            self.skip += 1
        elif tag == 'title':
            self.in_title = True
        elif tag == 'card' and a.get('title') and not d.title:
            d.title = a['title']
        elif tag == 'br':
            d.bol = False
            d.brk(b'\x01')
        elif tag in ('p', 'div', 'tr', 'table', 'h1', 'h2', 'h3', 'h4', 'h5', 'h6', 'blockquote', 'pre', 'center'):
            d.brk()
            if tag[0] == 'h' and tag[1:].isdigit():
                d.bold += 1
        elif tag in ('b', 'strong'):
            d.bold += 1
        elif tag == 'a' and 'href' in a:
            if d.link:
                d.op(b'\xfc')
            d.op(b'\x40\x50' + blk(self.url(a['href'])) + b'\xff')
            d.link = True
        elif tag == 'img' and a.get('src'):
            src = self.url(a['src'])
            d.image(src, a.get('alt', ''), self.fetch_image(src), int(a.get('width') or 0), int(a.get('height') or 0))
        elif tag == 'hr':
            d.brk()
            d.op(b'\x1b')
            d.bol = True
        elif tag in ('ul', 'ol'):
            d.brk()
            d.op(b'\x07' if tag == 'ul' else b'\x09')
            self.lists.append(None if tag == 'ul' else 0)
        elif tag == 'li':
            d.op(b'\x05')
            d.bol, d.ws = True, True
            if self.lists and self.lists[-1] is not None:
                self.lists[-1] += 1
                d.prefix = '%d. ' % self.lists[-1]
            else:
                d.prefix = '\u2022 '
        elif tag == 'form':
            d.brk()
            target = b'\x52' + blk(a['target']) if a.get('target') else b''
            d.op(b'\x3f\x50' + blk(self.url(a.get('action') or self.base)) + b'\x51'
                 + blk(a.get('enctype', '')) + target + b'\x14' + (b'\x01' if a.get('method', '').lower() == 'post' else b'\x00') + b'\xff')
        elif tag == 'input':
            self.input(a)
        elif tag == 'select':
            self.select, self.options = a, []
        elif tag == 'option' and self.select is not None:
            self.option = [a.get('value'), 'selected' in a, '']
            self.options.append(self.option)
        elif tag == 'textarea':
            self.area = [a, '']

    def input(self, a):
        d, kind = self.doc, a.get('type', 'text').lower()
        name, value = a.get('name', ''), a.get('value', '')
        if kind in ('submit', 'reset'):
            label = value or ('\u63d0\u4ea4' if kind == 'submit' else '\u91cd\u7f6e')
            d.op(b'\x58' + (b'\x50' + blk(name) + b'\x54' + blk(name) if name else b'') + b'\x51' + blk(value)
                 + b'\x14' + (b'\x01' if kind == 'reset' else b'\x00') + b'\xff\x00' + blk(label) + b'\xe4')
        elif kind in ('text', 'password', 'checkbox', 'radio', 'hidden') and name:
            code = {'text': 0, 'password': 1, 'checkbox': 2, 'radio': 3, 'hidden': 7}[kind]
            if kind in ('checkbox', 'radio') and not value:
                value = 'on'
            rest = (b'\x3e' + i32(int(a.get('size') or 0)) + b'\x3f' + i32(int(a.get('maxlength') or 0)) if code < 2
                    else b'\x28' if 'checked' in a else b'')
            d.op(b'\x48\x15' + bytes([code]) + b'\x52' + blk(name) + b'\x53' + blk(value) + b'\x54' + blk(name) + rest + b'\xff')
        else:
            return
        d.bol = d.ws = False

    def handle_endtag(self, tag):
        d = self.doc
        if tag in ('script', 'style'):
            self.skip = max(0, self.skip - 1)
        elif tag == 'title':
            self.in_title = False
        elif tag in ('p', 'div', 'tr', 'table', 'h1', 'h2', 'h3', 'h4', 'h5', 'h6', 'blockquote', 'pre', 'center', 'card'):
            if tag[0] == 'h' and tag[1:].isdigit():
                d.bold = max(0, d.bold - 1)
            d.brk()
        elif tag in ('b', 'strong'):
            d.bold = max(0, d.bold - 1)
            if not d.bold and d.bold_on:
                d.op(b'')
        elif tag == 'a' and d.link:
            d.op(b'\xfc')
            d.link = False
        elif tag in ('ul', 'ol') and self.lists:
            self.lists.pop()
            d.op(b'\xf9' if tag == 'ul' else b'\xf7')
            d.brk(b'\x01')
        elif tag == 'form':
            d.op(b'\xfd')
            d.bol = d.ws = True
        elif tag == 'option':
            self.option = None
        elif tag == 'select' and self.select is not None:
            s, name = self.select, self.select.get('name', '')
            data = b'\x4a\x50' + blk(name) + b'\x54' + blk(name) + (b'\x28' if 'multiple' in s else b'') + b'\xff'
            for value, selected, label in self.options:
                label = ' '.join(label.split())
                data += (b'\x4c\x50' + blk(label if value is None else value) + (b'\x28' if selected else b'') + b'\xff'
                         + b'\x00' + blk(label) + b'\xf0')
            d.op(data + b'\xf2')
            self.select, self.option, d.bol, d.ws = None, None, False, False
        elif tag == 'textarea' and self.area:
            a, text = self.area
            d.op(b'\x4e\x50' + blk(a.get('name', '')) + b'\x54' + blk(a.get('name', '')) + b'\x3c' + i32(int(a.get('rows') or 0))
                 + b'\x3d' + i32(int(a.get('cols') or 0)) + b'\xff' + (b'\x00' + blk(text) if text else b'') + b'\xee')
            self.area, d.bol, d.ws = None, False, False

    def handle_startendtag(self, tag, attrs):
        self.handle_starttag(tag, attrs)
        if tag not in ('br', 'img', 'hr', 'input'):
            self.handle_endtag(tag)

    def handle_data(self, data):
        if self.skip:
            return
        if self.in_title:
            self.doc.title += ' '.join(data.split())
        elif self.area is not None:
            self.area[1] += data
        elif self.option is not None:
            self.option[2] += data
        elif self.select is None:
            self.doc.text(data)


# ---- the gateway ----
class Gateway(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def do_GET(self):
        path, _, query = self.path.partition('?')
        if not path.startswith('/command/'):
            return self.reply(404, b'')
        self.answer(urllib.parse.parse_qsl(path[9:] + '&' + query, keep_blank_values=True))

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        self.answer(urllib.parse.parse_qsl(body, keep_blank_values=True))

    def reply(self, code, data, url=None):
        self.send_response(code)
        self.send_header('Content-Type', 'application/octet-stream')
        self.send_header('Content-Length', str(len(data)))
        if url:
            self.send_header('X-Url', url)
        self.end_headers()
        try:
            self.wfile.write(data)
        except (BrokenPipeError, ConnectionResetError):  # the phone stopped the load
            pass

    def answer(self, pairs):
        q = dict(pairs)
        client = clients.setdefault(q.get('cid', ''), {'jar': http.cookiejar.CookieJar(), 'favo': []})
        opener = urllib.request.build_opener(urllib.request.HTTPCookieProcessor(client['jar']))
        opener.addheaders = [('User-Agent', AGENTS[int(q.get('ua') or 0) % 4])]
        images = q.get('im', '3') != '0'

        def fetch_image(src, always=False):
            if not (images or always):
                return None
            try:
                with opener.open(src, timeout=10) as r:
                    return r.read() if r.headers.get_content_type().startswith('image/') else None
            except Exception:
                return None
        cmd = q.get('command')
        if cmd is not None:
            doc, url = Doc(), 'command/command=' + cmd
            if cmd == 'null' and q.get('ctype') == 'cd_query':  # update check: no update; the navi record if present
                return self.reply(200, navi_record(fetch_image) + i32(-1), url)
            elif cmd == 'sync_favo':
                doc.title = '\u4e66\u7b7e\u540c\u6b65'
                doc.text('\u670d\u52a1\u5668\u4e0a\u6709 %d \u6761\u4e66\u7b7e ' % len(client['favo']))
                doc.brk(b'\x01')
                doc.event('pt', 'favoinfo')
            elif cmd == 'uploadFavo':
                if 'favoData' in q:
                    client['favo'] = [l for l in q['favoData'].split('`')[1:] if '|' in l]
                doc.title = '\u4e0a\u4f20\u4e66\u7b7e'
                doc.text('\u5df2\u4e0a\u4f20 %d \u6761\u4e66\u7b7e' % len(client['favo']))
            elif cmd == 'downloadFavo':
                doc.title = '\u4e0b\u8f7d\u4e66\u7b7e'
                doc.text('\u5df2\u4e0b\u8f7d %d \u6761\u4e66\u7b7e' % len(client['favo']))
                for line in client['favo']:
                    doc.event('favorec', line)
            elif cmd == 'delck':
                client['jar'].clear()
                doc.title = 'Cookie'
                doc.text('Cookie \u5df2\u6e05\u9664')
            elif cmd == 'fullimg':
                src, zoom = q.get('url', ''), int(q.get('zoom') or 0)
                url += '&' + urllib.parse.urlencode({'url': src, 'zoom': zoom})
                data = fetch_image(src, True)
                if data is None:
                    return self.reply(502, b'')
                w, h = png_size(data)
                if w and zoom != 99:
                    f = int(q.get('w') or w) / w if zoom == 999 else {0: 1, 1: 3, 2: 5}.get(zoom, 1)
                    w, h = max(1, int(w * f)), max(1, int(h * f))
                    data = png_scale(data, w, h)
                doc.title = src.rsplit('/', 1)[-1]
                doc.image(src + ('&' if '?' in src else '?') + 'zoom=%d' % zoom, '', data)
            else:
                return self.reply(400, b'')
            return self.reply(200, doc.stream(), url)
        target = q.get('u', '')
        params = [(k[2:], v) for k, v in pairs if k.startswith('p.')]
        data = None
        if params and q.get('m') == '1':
            data = urllib.parse.urlencode(params).encode('utf-8')
        elif params:
            target += ('&' if '?' in target else '?') + urllib.parse.urlencode(params)
        req = urllib.request.Request(target, data)
        if data is not None:
            req.add_header('Content-Type', q.get('et') or 'application/x-www-form-urlencoded')
        if q.get('r'):
            req.add_header('Referer', q['r'])
        for k, v in pairs:
            if k.startswith('h.'):
                req.add_header(k[2:], v)
        try:
            resp = opener.open(req, timeout=20)
        except urllib.error.HTTPError as e:
            resp = e  # the error page is a page too
        except Exception:
            return self.reply(502, b'')
        with resp:
            body, final, ctype = resp.read(), resp.geturl(), resp.headers.get_content_type()
            charset = resp.headers.get_content_charset() or 'utf-8'
        if ctype.startswith('image/'):
            doc = Doc()
            doc.title = final.rsplit('/', 1)[-1]
            doc.image(final, '', body if images else None)
        else:
            p = Html(final, fetch_image)
            if not ctype.startswith('text/') and 'xml' not in ctype:  # a file: the download dialog, whose 确定 hands it to the phone
                p.doc.event('download_prompt', 'prompt')
                body = ('<title>\u4e0b\u8f7d</title>\u6587\u4ef6\u540d: %s (%d \u5b57\u8282)<br><a href="ext:dwbywap:||%s">\u786e\u5b9a</a> '
                        '<a href="ext:back">\u53d6\u6d88</a>' % (final.rsplit('/', 1)[-1], len(body), final)).encode('utf-8')
            p.feed(body.decode(charset, 'replace'))
            p.close()
            doc = p.doc
        self.reply(200, doc.stream(), final)


def navi_record(fetch_image):
    """Record 40003 with one lp_navi entry: 4 ignored bytes, then the record stream of stubs/lp_navi.html."""
    if not os.path.exists(NAVI):
        return b''
    base = 'http://127.0.0.1:%d/' % WEB_PORT
    p = Html(base, fetch_image)
    with open(NAVI, encoding='utf-8') as f:
        p.feed(f.read())
    p.close()
    data = i32(0) + p.doc.stream()
    value = base + 'lp_navi?%d' % int(os.path.getmtime(NAVI))
    return i32(40003) + i32(0) + utf('') + i32(1) + utf('lp_navi') + utf('lp_navi') + utf(value) + i32(len(data)) + data


# ---- the web ----
class Web(SimpleHTTPRequestHandler):
    extensions_map = dict(SimpleHTTPRequestHandler.extensions_map, **{'.wml': 'text/vnd.wap.wml', '.png': 'image/png'})

    def __init__(self, *args, **kw):
        super().__init__(*args, directory=WEB, **kw)

    def log_message(self, *args):
        pass

    def page(self, body, ctype='text/html; charset=utf-8', headers=()):
        data = body.encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        path, _, query = self.path.partition('?')
        if path == '/redirect':
            self.send_response(302)
            self.send_header('Location', '/index.html')
            self.send_header('Content-Length', '0')
            self.end_headers()
        elif path in ('/cookie', '/cookie.wml'):  # counts visits in a cookie and shows the one it got (HTML or a deck)
            got = self.headers.get('Cookie', '')
            n = int(got.split('visits=')[1].split(';')[0]) if 'visits=' in got else 0
            text, cookie = 'Cookie: %s<br/>visits=%d' % (got or '-', n + 1), [('Set-Cookie', 'visits=%d; Path=/' % (n + 1))]
            if path.endswith('.wml'):
                self.page('<?xml version="1.0" encoding="utf-8"?>\n<wml><card id="c" title="Cookie"><p>%s</p></card></wml>'
                          % text, 'text/vnd.wap.wml; charset=utf-8', cookie)
            else:
                self.page('<html><head><title>Cookie</title></head><body>%s</body></html>' % text, headers=cookie)
        elif path in ('/echo', '/echo.wml'):
            self.echo(path, query)
        elif path == '/file.zip':  # a file to download
            self.page('PK', 'application/zip')
        elif path == '/slow':  # a page that takes its time, for stopping a load
            time.sleep(float(query or 3))
            self.page('<html><head><title>Slow</title></head><body>slow page</body></html>')
        else:
            super().do_GET()

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        self.echo(self.path.partition('?')[0], body)

    def echo(self, path, query):
        """Shows the method and the submitted values, as HTML or (echo.wml) as a WML deck."""
        esc = lambda s: s.replace('&', '&amp;').replace('<', '&lt;')
        rows = '<br/>'.join('%s=%s' % (esc(k), esc(v)) for k, v in urllib.parse.parse_qsl(query, keep_blank_values=True))
        if path.endswith('.wml'):
            self.page('<?xml version="1.0" encoding="utf-8"?>\n<wml><card id="r" title="Echo"><p>%s<br/>%s</p></card></wml>'
                      % (self.command, rows.replace('$', '$$')), 'text/vnd.wap.wml; charset=utf-8')
        else:
            self.page('<html><head><title>Echo</title></head><body>%s<br/>%s</body></html>' % (self.command, rows))


def serve(port, handler):
    server = ThreadingHTTPServer(('127.0.0.1', port), handler)
    threading.Thread(target=server.serve_forever, daemon=True).start()
    return server


if __name__ == '__main__':
    GW_PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8300
    WEB_PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8301
    serve(WEB_PORT, Web)
    print('gateway http://127.0.0.1:%d/  web http://127.0.0.1:%d/' % (GW_PORT, WEB_PORT), flush=True)
    ThreadingHTTPServer(('127.0.0.1', GW_PORT), Gateway).serve_forever()
