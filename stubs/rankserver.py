# A plain stand-in for the game's QQ score ranking server (not the real one), for the emulator and the tests.
# python3 stubs/rankserver.py [port]    (port 8765 by default: the JAD's Rank-Url)
# GET  /rank?op=list&n=10&page=0            -> <tml><r code="0"/><i name="..." score="120"/>...</tml>, best first
# POST /rank  op=submit&name=..&pwd=<md5>&score=..  -> <tml><r code="0" text="上传成功，您的排名第1"/></tml>
# It keeps the best score per name; the first upload under a name sets its password. Errors: code="-1".
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
scores = {}  # name -> {"pwd": md5, "score": best}


def ranked():
    return sorted(scores.items(), key=lambda kv: (-kv[1]['score'], kv[0]))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.answer(parse_qs(urlparse(self.path).query))

    def do_POST(self):
        q = parse_qs(urlparse(self.path).query)
        length = int(self.headers.get('Content-Length') or 0)
        q.update(parse_qs(self.rfile.read(length).decode('utf-8')))
        self.answer(q)

    def answer(self, q):
        arg = lambda k, d='': q.get(k, [d])[0]
        try:
            if arg('op') == 'list':
                n, page = int(arg('n', '10')), int(arg('page', '0'))
                rows = ranked()[page * n:(page + 1) * n]
                body = '<r code="0"/>' + ''.join('<i name="%s" score="%d"/>' % (k, v['score']) for k, v in rows)
            elif arg('op') == 'submit':
                name, pwd, score = arg('name').replace('"', '').strip(), arg('pwd'), int(arg('score'))
                old = scores.get(name)
                if not name or not pwd:
                    raise ValueError
                if old and old['pwd'] != pwd:
                    body = '<r code="-1" text="密码错误"/>'
                else:
                    scores[name] = {'pwd': pwd, 'score': max(score, old['score'] if old else score)}
                    rank = [k for k, v in ranked()].index(name) + 1
                    body = '<r code="0" text="上传成功，您的排名第%d"/>' % rank
            else:
                raise ValueError
        except ValueError:
            body = '<r code="-1" text="请求有误"/>'
        data = ('<tml>%s</tml>' % body).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'text/xml; charset=utf-8')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


server = ThreadingHTTPServer(('', port), Handler)
print('rankserver listening on port %d' % port, flush=True)
server.serve_forever()
