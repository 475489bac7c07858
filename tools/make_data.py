#!/usr/bin/env python3
"""Writes the game's data files into src/main/resources in the layouts their readers read.

Art, sound and text are blank placeholders: transparent or flat images, silent sound, strings that
only name their id (keeping the {n} tokens that the code fills). /db holds the screen flow: its map
is FLOW.md beside this file. Run: python3 tools/make_data.py
"""
import math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
HEADER = b'\0\0\0'


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def u16(v):
    return struct.pack('>H', v)


# ---- /db: tables 0-7 (see loadDatabase); every value is written in 4 bytes
def table(rows, cols):
    out = bytes([cols]) + bytes([4] * cols) + u16(len(rows))
    for row in rows:
        for v in row:
            out += struct.pack('>i', v if v < 2 ** 31 else v - 2 ** 32)
    return out


NONE = 255 << 8            # col 1: no thread
handlers = [[0, NONE, 0] for _ in range(41)]


def handler(h, every=0, leave=0, enter=0, late=0, redraw=0, thread=255, timer=0, kind=0, slot=0, text=0):
    handlers[h] = [every | leave << 8 | enter << 16 | late << 24, redraw | thread << 8 | timer << 16,
                   kind | slot << 8 | text << 16]


# item places (table 1): 2 the list, 5 fire and left soft key, 1 right soft key
LIST, SELECT, BACK = 2, 5, 1
places = [LIST] * 64
for item in (0, 2, 4, 11, 14):
    places[item] = SELECT
for item in (3, 7, 15):
    places[item] = BACK

triggers = []          # table 4
chains = []            # tables 2 and 3


def command(condition, action, op):
    return condition | action << 8 | (op & 0xffff) << 16


def on(h, trigger, op=0, action=0, condition=0):
    triggers.append([h | trigger << 16, command(condition, action, op)])


def chain(*commands):
    chains.append(commands)
    return 41 + len(chains) - 1


BACK_OP, EXIT, RUN_SELECTED, HANDLED = -4, -1, -2, -3
NEXT, TIMER, ANY_KEY, LOST, LOADED = 64, 59, 60, 62, 65

# start: 6 -> splash 35 (loads in thread slot 2) -> loaders 3 (records) and 18 (defaults, then
# the record) -> main menu 1
handler(6, timer=1)
on(6, TIMER, 35)
handler(35, leave=29, thread=2)
on(35, LOADED, 3)
handler(3, every=25, redraw=1)
on(3, NEXT, 18)
handler(18, every=1, redraw=1)
on(18, NEXT, 1)
# main menu
handler(1, late=2)
on(1, 4, RUN_SELECTED)
on(1, 9, 21)
on(1, 39, 2)
on(1, 42, 22)
on(1, 44, 4)
on(1, 48, 13)
on(1, 50, 29)
on(1, 58, 32)
handler(21, every=4, redraw=1)
on(21, NEXT, 36)
for h in (4, 15, 16):
    on(h, 2, BACK_OP)
    on(h, 3, BACK_OP)
on(22, 2, 1)
on(22, 3, 1)
# settings
on(2, 4, RUN_SELECTED)
on(2, 7, 1)
on(2, 45, 15)
on(2, 46, 16)
on(2, 47, HANDLED, 23)
on(2, 52, 24)
on(2, 53, 26)
handler(26, kind=1, slot=0)
on(26, 0, BACK_OP)
on(24, 4, 20, 27)
on(24, 7, BACK_OP)
handler(20, timer=500)
on(20, TIMER, 5)
handler(5, every=1, redraw=1)
on(5, NEXT, 2)
# quit question
on(13, 0, EXIT)
on(13, ANY_KEY, BACK_OP)
# value lists and the dialogs that show the choice
for lst, dialog, box in ((29, 30, 31), (32, 33, 34)):
    handler(lst, kind=2)
    on(lst, 4, dialog)
    on(lst, 7, BACK_OP)
    on(dialog, 7, box)
    handler(box, kind=1, slot=3)
    on(box, 7, 1)
# race options, race type, loading, countdown, race
handler(36, every=33, kind=2)
on(36, 7, 1)
on(36, 14, 12, 16)
handler(12, kind=1, slot=0)
on(12, 0, 7)
handler(7, every=15, enter=3, redraw=1)
on(7, NEXT, 8)
on(8, 0, 9)
handler(9, enter=11, every=13, redraw=1, timer=5000)
on(9, TIMER, 10)
on(9, 15, 14)
handler(10, enter=6, every=14, redraw=1)
on(10, 15, 14)
on(10, NEXT, 11)
on(10, LOST, 11)
handler(11, enter=8, every=14, redraw=1, timer=3000)
on(11, TIMER, 27, 17)
# in-race menu
on(14, 4, RUN_SELECTED)
on(14, 40, BACK_OP)
on(14, 41, 7, 7)
on(14, 45, 15)
on(14, 46, 16)
on(14, 48, 17, 24)
on(14, 57, 39)
on(39, 7, BACK_OP)
handler(17, timer=300)
on(17, TIMER, 23)
handler(23, every=19, redraw=1)
on(23, NEXT, 37)
# results and progress: a won race moves progress on (action 28)
handler(27, kind=1, slot=0)
on(27, 0, chain((12, 0, 25), (0, 0, 28)), 28)
handler(25, kind=1, slot=1, text=160 - 82)
on(25, 7, 28)
on(25, NEXT, 28)
handler(28, kind=1, slot=0)
on(28, 0, 19)
handler(19, timer=2500)
on(19, 2, 40)
on(19, 3, 40)
on(19, TIMER, 40)
handler(40, kind=1, slot=4)
on(40, 7, 38)
on(38, 4, RUN_SELECTED)
on(38, 41, 7, 7)
on(38, 49, 23, 24)
handler(37, every=25, redraw=1)
on(37, NEXT, 1)

t2 = []
t3 = []
for commands in chains:
    t2.append([len(t3)])
    for condition, action, op in commands:
        t3.append([command(condition, action, op)])

ALL = 0xff
RACE = 0x60
strings_mask = [[ALL]] * 191
images_mask = [[ALL]] * 11 + [[RACE]] * 5
sounds_mask = [[ALL]] * 3
db = HEADER + bytes([8]) + table(handlers, 3) + table([[p] for p in places], 1) + table(t2, 1) \
    + table(t3, 1) + table(triggers, 2) + table(strings_mask, 1) + table(images_mask, 1) + table(sounds_mask, 1)
assert len(db) <= 3940, len(db)
write('db', db)

# ---- /fnt (see loadFonts): one glyph index set, every glyph absent (-2: drawn as a red cell),
# and two bitmap fonts on image 0: [type, advance, space, top, bottom, baseline, overlay y,
# glyph image, has overlay, overlay image, proportional, glyph set]
glyphs = bytes([0xfe] * 339 + [0xff] * 339)
font = bytes([1, 6, 3, 0, 1, 0, 0, 0, 0, 1, 0, 0])
write('fnt', HEADER + bytes([1]) + u16(len(glyphs)) + glyphs + bytes([2]) + (u16(len(font)) + font) * 2)

# ---- /outfits and /images (see loadOutfits, loadImageOne): one frame and one pixel block per
# image id. (cell w, cell h, pixel w, pixel h, palette, effect or filter, opaque)
IMAGES = [
    (5, 8, 1, 1, 0, 0, False),      # 0 font glyphs (absent: never drawn)
    (5, 8, 1, 1, 0, 0, False),      # 1 font overlay
    (5, 84, 5, 84, 0, 0, False),    # 2 HUD digits, 7 pixels each, then '/' and ':'
    (16, 10, 64, 10, 0, 0, False),  # 3 race positions
    (15, 7, 45, 7, 0, 0, False),    # 4 gauge and speed unit icons
    (100, 28, 100, 28, 0, 0, False),  # 5 title logo
    (9, 9, 1, 1, 0, 1, False),      # 6 checkbox (drawFrameBox)
    (9, 9, 1, 1, 0, 2, False),      # 7 checkbox, selected (drawFrameBoxAlt)
    (20, 5, 1, 1, 0, 3, False),     # 8 level bars (drawLevelBars)
    (20, 5, 1, 1, 0, 4, False),     # 9 level bars, selected (drawLevelBarsAlt)
    (8, 8, 8, 8, 0, 0, False),      # 10 time bar icon
    (32, 16, 64, 16, 1, 5, True),   # 11-14 car sheets, two frames each (filters 5-8)
    (32, 16, 64, 16, 1, 6, True),
    (32, 16, 64, 16, 1, 7, True),
    (32, 16, 64, 16, 1, 8, True),
    (6, 6, 6, 6, 0, 9, False),      # 15 wheels (filter 9)
]
outfits = HEADER + u16(len(IMAGES))
for i in range(len(IMAGES)):
    outfits += bytes([0]) + u16(i)
outfits += u16(len(IMAGES))
pixels = HEADER + b'\0\0'
for i, (cw, ch, pw, ph, palette, effect, opaque) in enumerate(IMAGES):
    outfits += u16(palette) + bytes([0x14 if i < 11 else 0, 1, 0, 0, cw, ch, effect]) + bytes([0]) + u16(1) + u16(i)
    pixels += u16(pw) + u16(ph) + bytes([1 if opaque else 0]) * (pw * ph)
# palettes: 0 transparent and grey, 1 a car body in its racer's colour (see recolour), 8 the
# racers' colours
PALETTES = [[(0, 0, 0), (128, 128, 128)], [(0, 0, 0), (0, 0, 128)]] + [[(0, 0, 0)]] * 6 + [[(0, 0, 0)] * 12]
outfits += u16(len(PALETTES))
for colours in PALETTES:
    outfits += u16(len(colours)) + bytes(c for rgb in colours for c in rgb)
write('outfits', outfits)
write('images', pixels)

# ---- /audio (see loadSounds): slot 0 the looping menu music, silent; slots 1 and 2 absent
write('audio', HEADER + bytes([3, 1, 1, 1, 0xff]) + u16(4) + bytes(4) + bytes([0, 0]))

# ---- /en (see loadStringIndex): every string names its id; {n} kept where replaceTokens fills it
TOKENS = {90: 1, 93: 1, 157: 1, 158: 1, 159: 1, 168: 5, 169: 3, 170: 4, 171: 4}
text = HEADER + u16(191)
for i in range(191):
    s = ('#%d' % i + ''.join(' {%d}' % n for n in range(TOKENS.get(i, 0)))).encode()
    text += u16(i) + u16(len(s) + 2) + u16(len(s)) + s
write('en', text)


# ---- /splash.png: a blank placeholder
def png(w, h, grey):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + bytes([grey]) * w for _ in range(h))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 0, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')


write('splash.png', png(128, 128, 64))


# ---- tracks 0-3 (see loadTrack): closed loops, each a centre line of control points with
# subdivisions, the two edges (raw units: 50 to 4096 of the game's) and control heights
def track(radius_x, radius_y, wobble, lobes, hills, count=40, sub=4, half_width=190):
    centre = []
    n = count * sub
    for i in range(n):
        t = 2 * math.pi * i / n
        r = 1 + wobble * math.sin(lobes * t)
        centre.append((radius_x * r * math.cos(t), radius_y * r * math.sin(t)))
    left, right = [], []
    for i in range(n):
        (x0, y0), (x1, y1) = centre[i - 1], centre[(i + 1) % n]
        dx, dy = x1 - x0, y1 - y0
        length = math.hypot(dx, dy)
        nx, ny = dy / length * half_width, -dx / length * half_width
        x, y = centre[i]
        left.append((round(x + nx), round(y + ny)))
        right.append((round(x - nx), round(y - ny)))
    out = struct.pack('<i', count) + bytes([sub] * count) + struct.pack('<i', n)
    for axis in (0, 1):
        prev_l = prev_r = 0
        for i in range(n):
            out += struct.pack('>hh', left[i][axis] - prev_l, right[i][axis] - prev_r)
            prev_l, prev_r = left[i][axis], right[i][axis]
    out += bytes((round(hills * (1 + math.sin(4 * math.pi * i / count))) & 0xfe) for i in range(count))
    assert len(out) <= 3940
    return out


for number, shape in enumerate([(9000, 6000, 0.0, 2, 10), (8000, 8000, 0.15, 3, 20),
                                (10000, 5000, 0.1, 2, 0), (8500, 7000, 0.2, 4, 30)]):
    write(str(number), track(*shape))
