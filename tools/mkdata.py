#!/usr/bin/env python3
# Writes the game's data files (src/main/resources) in the formats GameDataLoader reads.
# Pictures are plain placeholder art; music is short placeholder MIDI.
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def s16(v):
    return struct.pack('>H', v & 0xffff)


def byte_arrays(rows):
    return s16(len(rows)) + b''.join(s16(len(r)) + bytes(x & 255 for x in r) for r in rows)


def short_arrays(rows):
    return s16(len(rows)) + b''.join(s16(len(r)) + b''.join(s16(x) for x in r) for r in rows)


def string_table(rows):
    out = s16(len(rows))
    for r in rows:
        out += s16(len(r))
        for s in r:
            out += struct.pack('>b', len(s)) + b''.join(s16(ord(c)) for c in s)
    return out


def short_array(values, stride):
    return s16(len(values) // stride) + s16(stride) + b''.join(s16(x) for x in values)


def short_matrix(rows, stride):
    return s16(len(rows)) + s16(stride) + b''.join(s16(len(r) // stride) + b''.join(s16(x) for x in r) for r in rows)


def write(path, data):
    path = os.path.join(OUT, path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------- pictures ----------
def pixels(w, h, paint):
    raw = b''
    for y in range(h):
        raw += b'\0' + b''.join(struct.pack('>I', paint(x, y)) for x in range(w))
    return zlib.compress(raw)


def png(w, h, paint):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', pixels(w, h, paint)) + chunk(b'IEND', b''))


def stripped_png(w, h, paint):
    idat = pixels(w, h, paint)
    return struct.pack('>iiBB', w, h, 8, 6) + struct.pack('>i', len(idat)) + idat


def solid(rgb):
    return lambda x, y: (rgb << 8) | 255


def figure(rgb):  # a head and a body on a clear ground
    def paint(x, y):
        head = (x - 40) ** 2 + (y - 30) ** 2 < 20 ** 2
        body = 55 <= y and abs(x - 40) < 10 + (y - 55) // 2
        return (rgb << 8) | 255 if head or body else 0
    return paint


def disc(rgb):
    return lambda x, y: (rgb << 8) | 255 if (x - 32) ** 2 + (y - 32) ** 2 < 30 ** 2 else 0


def gradient(top, bottom):
    def paint(x, y):
        c = 0
        for s in (16, 8, 0):
            a, b = (top >> s) & 255, (bottom >> s) & 255
            c |= (a + (b - a) * y // 320) << s
        return (c << 8) | 255
    return paint


write('data/logo/logo0.png', png(120, 60, solid(0xffffff)))
write('data/logo/logo1.png', png(120, 60, solid(0xff9900)))
for i, c in enumerate((0xcc3333, 0x3366cc, 0x339933)):
    write('QQTuiJian/tui_%d.png' % i, png(200, 80, solid(c)))
write('QQTuiJian/left.png', png(24, 24, lambda x, y: 0xffffffff if x >= abs(y - 12) * 2 else 0))
write('QQTuiJian/right.png', png(24, 24, lambda x, y: 0xffffffff if 23 - x >= abs(y - 12) * 2 else 0))
write('QQTuiJian/loading.png', png(112, 9, lambda x, y: 0xffffffff if x in (0, 111) or y in (0, 8) else 0))
for i in range(6):
    write('QQTuiJian/%d.png' % i, png(30, 30, solid(0xdf0024 if i % 2 == 0 else 0x666666)))
for i in range(2):
    write('QQTuiJian/sign_%d.png' % i, png(40, 16, solid((0xffcc00, 0xff6600)[i])))

IMAGES = {100: (240, 320, gradient(0x88bbee, 0x336633)), 101: (240, 320, gradient(0x332255, 0x995533)),
          110: (80, 120, figure(0x884422)), 111: (80, 120, figure(0xdd4477)), 112: (80, 120, figure(0x446688))}
for i, c in enumerate((0xddaa55, 0xeeeeee, 0xcc8844, 0x888888)):
    IMAGES[200 + i] = (64, 64, disc(c))
for n, (w, h, paint) in IMAGES.items():
    write('data/image/image_%d.mid' % n, stripped_png(w, h, paint))

# ---------- animations: header {w, h}; frames {image slot, dx, dy}; sequences {frame, frames shown} ----------
ANIMS = {51: [], 60: [200, 201, 202, 203]}
for s in (1, 2, 3):
    ANIMS[40 + s] = [109 + s]
for anim, images in ANIMS.items():
    if anim == 60:  # pets: one sequence per pet id
        frames = [[i, -32, -32] for i in range(4)]
        seqs = [[i % 4, 4] for i in range(19)]
        head = [64, 64]
    elif images:  # portraits: pose 1 on the left, pose 2 on the right
        frames = [[0, 10, 100], [0, 150, 100]]
        seqs = [[], [0, 4], [1, 4]]
        head = [80, 120]
    else:
        frames, seqs, head = [], [], [0, 0]
    write('data/animate/role_%d_all.mid' % anim,
          short_array(head, 2) + short_matrix(frames, 3) + short_matrix(seqs, 2))
write('data/data/imageindex.mid', short_arrays([ANIMS.get(a, []) for a in range(80)]) + short_arrays([[]] * 10))
write('data/data/roleinfo.mid', byte_arrays([[]] * 80))

# ---------- UI: panels, pages, touch ----------
PANELS = {}  # panel id -> (offset, clip, cells [kind, hidden, x, y, w, h, colour, arg, slot/colour, width], texts)


def rgb12(c):  # colours are stored as 0xRGB
    return ((c >> 20 & 15) << 8) | ((c >> 12 & 15) << 4) | (c >> 4 & 15)


def panel(pid, cells, offset=(0, 0), clip=(0, 0, 240, 320)):
    rows = []
    for c in cells:
        r = c[:10] + [0] * (10 - len(c[:10]))
        r[6] = rgb12(r[6])
        if r[0] == 4:
            r[8] = rgb12(r[8])
        rows.append(r)
    PANELS[pid] = (offset, clip, rows, [c[10] if len(c) > 10 else '' for c in cells])


def text(x, y, s, colour=0xffffff, centre=1):
    return [1, 0, x, y, centre, 0, colour, 0, 0, 0, s]


def item(x, y, cursor, s, slot=0, w=120):
    return [2, 0, x, y, w, 22, 0xffffff, cursor, slot, 0, s]


def box(x, y, w, h, colour, alpha=255, hidden=0):
    return [0, hidden, x, y, w, h, colour, alpha]


SOFT_L, SOFT_R = text(4, 300, '确定', centre=0), text(206, 300, '返回', centre=0)
panel(0, [box(30, 100, 180, 110, 0, 180), text(120, 115, '是否开启声音？'), item(60, 150, 0, '开启'),
          item(60, 176, 1, '关闭'), SOFT_L])
MENU = ['继续游戏', '剧情模式', '经典模式', 'QQ排行', '精品推荐', '声音', '退出']
panel(1, [text(120, 40, '斗地主', 0xffff00)] + [item(60, 90 + i * 26, i, s, {0: 8, 5: 1}.get(i, 0)) for i, s in enumerate(MENU)]
      + [SOFT_L, [5, 0, 0, 0, 0, 0]])
panel(2, [text(120, 60, '选择章节', 0xffff00), item(30, 100, 0, '', 2, 180), SOFT_L, SOFT_R])
PAUSE = ['返回游戏', '保存进度', '积分上传', '声音', '返回主菜单']
panel(3, [box(40, 70, 160, 180, 0, 200), text(120, 80, '暂停', 0xffff00)]
      + [item(60, 110 + i * 26, i, s, 1 if i == 3 else 0) for i, s in enumerate(PAUSE)] + [SOFT_L, SOFT_R])
panel(4, [box(0, 0, 240, 320, 0x1f6b3a), box(0, 0, 240, 24, 0x124026), box(0, 296, 240, 24, 0x124026)])
panel(15, [box(0, 226, 240, 94, 0x101830, 210), box(0, 226, 240, 2, 0xffcc33)] + [box(0, 0, 0, 0, 0, 0, 1)] * 4
      + [[4, 0, 10, 236, 220, 3, 0xffffff, 1, 0xffffff, 220], text(120, 304, '5键继续  左软键暂停', 0x999999),
         box(0, 0, 0, 0, 0, 0, 1), [4, 0, 10, 236, 220, 3, 0xffff99, 1, 0xffff99, 220]])
panel(16, [box(4, 200, 90, 24, 0x804010), [1, 0, 10, 204, 0, 0, 0xffffff, 0, 7, 0, '']])
panel(17, [box(146, 200, 90, 24, 0x804010), [1, 0, 152, 204, 0, 0, 0xffffff, 0, 7, 0, '']])
panel(18, [box(20, 90, 200, 120, 0, 220), text(120, 100, '请选择', 0xffff00), item(30, 130, 0, '', 3, 180),
           item(30, 160, 1, '', 3, 180)])
panel(19, [box(20, 100, 200, 100, 0, 220), text(120, 110, '关卡结算', 0xffff00),
           [1, 0, 120, 140, 1, 0, 0xffffff, 0, 4, 0, ''], text(120, 175, '按5键继续', 0x999999)])
PET = [box(10, 60, 220, 200, 0, 220), text(120, 70, '获得新宠物', 0xffff00), [1, 0, 120, 100, 1, 0, 0xffffff, 0, 5, 0, ''],
       [1, 0, 20, 230, 0, 0, 0xcccccc, 0, 6, 0, ''], [6, 0, 0, 0, 0, 0, 0, 0]]
PET += [box(0, 0, 0, 0, 0, 0, 1)] * (42 - len(PET)) + [[0, 1, 0, 120, 150]] + [box(0, 0, 0, 0, 0, 0, 1)] * 22
PET += [[1, 1, 120, 250, 1, 0, 0x999999, 0, 0, 0, '按5键继续']]
panel(20, PET)
for pid, (offset, clip, cells, texts) in PANELS.items():
    extras = list(offset) + list(clip)
    for s in texts:
        extras += [len(s)] + [ord(c) for c in s]
    write('data/ui/ui_%d.mid' % pid, short_array(sum(cells, []), 10) + short_array(extras, 1))

UIS = {1: [0, 1, 2], 2: [15, 16, 17, 18, 19, 20], 5: [3], 12: [], 19: [4]}
PAGES = {0: [0], 1: [1], 3: [2], 27: [3], 46: [4], 32: [15, 16], 33: [15, 17], 34: [15], 35: [18], 36: [15], 41: [19], 47: [20]}
ACTIONS = {0: [8, 9, 0], 1: [2, 1, 3, 4, 5, 6, 7, 0], 3: [14, 15], 27: [10, 11, 12, 6, 13, 10]}
write('data/data/uiindex.mid', byte_arrays([[u] if u in UIS else [] for u in range(25)])
      + byte_arrays([UIS.get(u, []) for u in range(25)]) + byte_arrays([PAGES.get(p, []) for p in range(50)])
      + byte_arrays([ACTIONS.get(p, [0]) for p in range(50)]))

# touch: cursor rectangles {x, y, w, h, cursor} and button rectangles {x, y, w, h, key group}
SOFT = [0, 292, 60, 28, 8, 180, 292, 60, 28, 9]
CONFIRM_ALL = [0, 292, 60, 28, 8, 0, 0, 240, 320, 7]
cursor_rects, buttons = {}, {}
for page, pids in PAGES.items():
    rects = []
    for pid in pids:
        (ox, oy), _, cells, _ = PANELS[pid]
        rects += sum([[ox + c[2], oy + c[3], c[4], c[5], c[7]] for c in cells if c[0] == 2], [])
    cursor_rects[page] = rects
    buttons[page] = CONFIRM_ALL if page in (32, 33, 34, 36, 41, 47) else SOFT
write('data/data/touch.mid', byte_arrays([[0, 1 if cursor_rects.get(p) else 0, 1 if p in buttons else 0] for p in range(50)])
      + short_arrays([[]] * 50) + short_arrays([cursor_rects.get(p, []) for p in range(50)])
      + short_arrays([buttons.get(p, []) for p in range(50)]) + short_arrays([[]] * 50))

# ---------- pets, favour ----------
PETS = ['阿黄', '小白', '花花', '旺财', '咪咪', '点点', '豆豆', '球球', '毛毛', '乐乐',
        '贝贝', '丁丁', '当当', '欢欢', '笑笑', '圆圆', '跳跳', '闹闹', '胖胖']
write('data/data/petdata.mid', string_table([['宠物']]) + short_arrays([[i % 4, (i + 1) % 4] for i in range(19)])
      + string_table([[n] for n in PETS]) + string_table([['一只可爱的小宠物，陪你打牌。']] * 19)
      + byte_arrays([[i + 1] for i in range(4)]) + byte_arrays([[i] for i in range(19)])
      + short_arrays([[10 * (i + 1)] for i in range(19)]))
write('data/data/haogandu.mid', short_arrays([[10 * (lv + 1)] * 6 for lv in range(12)])
      + short_arrays([[lv + 1] * 6 for lv in range(12)]))

# ---------- story: chapter 0 ----------
NAMES = {0: '我', 1: '地主老财', 2: '小翠', 3: '王老板', 8: '旁白'}
write('data/data/rolestring.mid', string_table([[NAMES.get(i, '')] for i in range(30)]))
write('data/data/headindex.mid', short_arrays([[40 + i if i in (1, 2, 3) else -1, 0, 0, 0, 0, 0, i] for i in range(30)]))
# segment: (route row [background, end kind, arguments...], characters to preload, texts, steps)
# step: (speaker, pose, side, effect, music track, line)
SEGMENTS = [
    ([100, 1, 0, 1, 10, 2, 0], [1, 2], ['稳扎稳打', '速战速决'], [
        (8, 0, 0, 0, 3, '村口的老槐树下，一张牌桌已经摆好。'),
        (1, 1, 0, 1, 0, '听说你斗地主的手艺不错？'),
        (2, 2, 1, 3, 0, '老财又在村里找人打牌了。'),
        (1, 1, 0, 7, 0, '哼！今天我非赢不可！'),
        (8, 0, 0, 8, 0, '一阵风吹过，牌桌都晃了一下。'),
        (0, 0, 1, 0, 0, '那就来几局吧。'),
        (2, 2, 1, 0, 0, '你打算怎么应对？')]),
    ([100, 0, 3], [2], [], [
        (2, 2, 1, 0, 0, '稳扎稳打，小翠对你更有好感了。'),
        (2, 2, 1, 4, 0, '我去给你们倒茶。')]),
    ([100, 0, 3], [1], [], [
        (1, 1, 0, 0, 0, '速战速决？口气倒不小！'),
        (1, 1, 0, 2, 0, '我去拿钱袋。')]),
    ([101, 2, 10, 4, 5], [3, 1], [], [
        (3, 1, 0, 1, 4, '我是王老板，也来凑个热闹。'),
        (8, 0, 0, 11, 0, '天色渐暗，牌局正酣。')]),
    ([101, 0, 6], [2], [], [(2, 2, 1, 3, 0, '我看好你哦！')]),
    ([101, 0, 6], [], [], [(8, 0, 0, 0, 0, '没人看好你，只能靠自己了。')]),
    ([101, 3, 0, 7], [3], [], [(3, 1, 0, 0, 0, '来吧，斗地主定输赢！')]),
    ([101, 5, 8, 2], [3], [], [(3, 1, 0, 10, 5, '好牌技！这只小狗送给你。')]),
    ([100, 4], [], [], [(8, 0, 0, 0, 6, '第一章 完。')]),
]
write('data/data/event_0.mid', short_arrays([s[0] + [0] * (7 - len(s[0])) for s in SEGMENTS])
      + short_arrays([s[1] for s in SEGMENTS]) + string_table([s[2] for s in SEGMENTS]) + short_arrays([[]] * len(SEGMENTS)))
for n, seg in enumerate(SEGMENTS):
    write('data/data/story_0_%d.mid' % n, string_table([[st[5]] for st in seg[3]]) + byte_arrays([st[:5] for st in seg[3]]))


# ---------- music: format-0 MIDI, a short tune per track ----------
def midi(notes):
    ev = b'\x00\xc0\x00'
    for n in notes:
        ev += b'\x00\x90' + bytes([n, 90]) + b'\x60\x80' + bytes([n, 0])
    ev += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(ev)) + ev


for t in range(1, 8):
    write('data/music/%d.mid' % t, midi([60 + t, 64 + t, 67 + t, 72 + t, 67 + t, 64 + t]))
