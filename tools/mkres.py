#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the data stream /d (image table, game
constants, palette, craft levels and upgrades, unit, effect, animation and prop tables, scripts),
the strings /s, the levels /l0.., /le, /lb, the boss file /e, placeholder images /i/<set>.png and
short tones /a/<id>.wav. Run it from the project root after changing anything here."""
import math
import os
import struct
import wave
import zlib

OUT = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')


def b(v):
    return struct.pack('>b', v)


def s(v):
    return struct.pack('>h', v)


def i32(v):
    return struct.pack('>i', v)


def write(name, data):
    path = os.path.join(OUT, name.lstrip('/'))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- images
def png(w, h, pixels):
    raw = b''.join(b'\0' + bytes(pixels[y * w * 4:(y + 1) * w * 4]) for y in range(h))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


SETS = 213
TABLE = [[0] * 15 for _ in range(SETS)]
COLOURS = {}


def image_set(n, w, h, cols=1, rows=1, colour=(200, 200, 200), pivot='centre', alpha=255, heading=0, link=0):
    t = TABLE[n]
    t[1], t[2], t[4], t[5] = cols, rows, w, h
    t[6], t[7] = {'centre': (w // 2, h // 2), 'topleft': (0, 0), 'bottomleft': (0, h),
                  'bottom': (w // 2, h)}[pivot]
    t[8], t[9] = heading, link
    COLOURS[n] = (colour, alpha)


def draw_sets():
    for n, (colour, alpha) in COLOURS.items():
        if n == 120:
            # the cloud layer lies over everything: one translucent block in a clear cell
            px = bytearray(64 * 64 * 4)
            for y in range(20, 40):
                for x in range(8, 40):
                    px[(y * 64 + x) * 4:(y * 64 + x) * 4 + 4] = bytes(list(colour) + [alpha])
            write('/i/120.png', png(64, 64, px))
            continue
        t = TABLE[n]
        cols, rows, w, h = t[1], t[2], t[4], t[5]
        W, H = cols * w, rows * h
        px = bytearray(W * H * 4)
        for r in range(rows):
            for c in range(cols):
                # every frame a flat block, a little lighter per column, with a darker rim
                k = 1.0 - 0.12 * ((c + r) % 4)
                for y in range(h):
                    for x in range(w):
                        rim = x == 0 or y == 0 or x == w - 1 or y == h - 1
                        f = k * (0.6 if rim else 1.0)
                        o = ((r * h + y) * W + c * w + x) * 4
                        px[o:o + 4] = bytes([int(colour[0] * f), int(colour[1] * f), int(colour[2] * f), alpha])
        write('/i/%d.png' % n, png(W, H, px))


# tiles (set 0, 8 x 6 frames), animated tile frames (set 5), background clouds (set 120)
image_set(0, 32, 32, 8, 6, (60, 110, 60), 'bottomleft')
image_set(5, 32, 32, 8, 5, (40, 80, 160), 'bottomleft')
image_set(120, 64, 64, 1, 1, (220, 220, 240), 'topleft', alpha=90)
# the craft (set 6 also sizes the craft's margins), its shadow emblem, skill icons and overlays
image_set(6, 24, 24, 2, 1, (60, 120, 255))
image_set(7, 20, 20, 1, 5, (20, 20, 40), alpha=120)
image_set(91, 16, 16, 3, 5, (120, 200, 255), alpha=160)
image_set(121, 16, 16, 1, 1, (255, 255, 120), alpha=160)
image_set(117, 32, 12, 4, 1, (255, 220, 80), 'bottom', alpha=180)
image_set(76, 8, 8, 1, 1, (255, 255, 255))
image_set(116, 8, 8, 1, 1, (255, 255, 255))
# escorts, units
image_set(11, 16, 16, 2, 1, (80, 220, 220))
image_set(12, 16, 16, 1, 1, (200, 80, 220))
image_set(13, 20, 20, 1, 1, (230, 60, 40))
image_set(14, 28, 24, 1, 1, (230, 140, 40))
image_set(15, 12, 16, 1, 1, (250, 90, 150))
image_set(16, 24, 24, 2, 1, (240, 220, 40))
# shots and effects
image_set(20, 4, 10, 2, 1, (255, 255, 160))
image_set(21, 6, 6, 2, 1, (255, 70, 70))
image_set(22, 10, 10, 4, 1, (150, 150, 150), alpha=170)
image_set(23, 24, 24, 4, 1, (255, 150, 30), alpha=220)
image_set(24, 6, 6, 2, 1, (255, 255, 255))
image_set(25, 10, 10, 2, 1, (255, 60, 200))
image_set(26, 10, 10, 2, 1, (120, 255, 120))
image_set(27, 6, 6, 1, 1, (160, 200, 255))
image_set(28, 40, 40, 4, 1, (120, 255, 255), alpha=90)
image_set(29, 48, 48, 2, 1, (255, 255, 255), alpha=110)
image_set(30, 8, 8, 2, 1, (120, 160, 255))
image_set(31, 48, 24, 1, 1, (235, 235, 250), alpha=110)
# the bosses, their parts, the companion and level objects
image_set(40, 96, 64, 1, 1, (150, 60, 200))
image_set(41, 96, 64, 1, 1, (10, 10, 20), alpha=100)
image_set(42, 24, 24, 2, 1, (200, 100, 240))
image_set(43, 20, 32, 4, 1, (240, 120, 200))
image_set(44, 32, 32, 2, 1, (255, 200, 120))
image_set(45, 24, 24, 1, 1, (160, 160, 60))
image_set(46, 16, 16, 4, 1, (255, 80, 255))
image_set(47, 80, 48, 1, 1, (90, 90, 220))
image_set(48, 64, 56, 1, 1, (200, 60, 60))
image_set(57, 24, 24, 1, 1, (70, 50, 50))
# dialog portrait, its talking frames and its name plate (199 = 198 + link 1)
image_set(60, 48, 48, 1, 1, (200, 170, 140), 'topleft', link=1)
image_set(61, 48, 48, 2, 1, (180, 120, 100), 'topleft', alpha=120)
image_set(199, 48, 10, 1, 1, (90, 90, 140), 'topleft')
# HUD: panels, goal icons, slot icons, flag marks, boss rush mark, letterbox height (190)
for panel in (94, 108, 110):
    image_set(panel, 240, 32, 1, 1, (30, 30, 50), 'topleft')
for icons in (95, 109, 111):
    image_set(icons, 12, 12, 8, 1, (200, 200, 80), 'topleft')
image_set(104, 8, 8, 1, 1, (255, 80, 80), 'topleft')
image_set(105, 8, 8, 1, 1, (255, 160, 60), 'topleft')
image_set(106, 7, 10, 6, 1, (140, 220, 255), 'topleft')
image_set(107, 8, 8, 1, 1, (255, 255, 255), 'topleft')
image_set(112, 8, 8, 1, 1, (255, 255, 255), 'topleft')
image_set(79, 12, 12, 7, 1, (255, 100, 100), 'topleft')
# set 190's height is the letterbox bars' and the craft's margin above the bottom edge
image_set(190, 240, 56, 1, 1, (0, 0, 0), 'topleft')
image_set(204, 60, 5, 1, 4, (255, 40, 40), 'bottom', alpha=200)
TABLE[204][5] = 8  # spacing of the counted damage marks
image_set(205, 24, 24, 1, 1, (255, 255, 255), alpha=90)
image_set(211, 14, 14, 6, 1, (255, 220, 120), 'topleft')
image_set(212, 10, 10, 8, 1, (120, 255, 160), 'topleft')

# ---------------------------------------------------------------- game constants and palette
C = [0] * 34
C[0], C[1] = 4000, 2500          # boss special cooldowns
C[2] = 20                        # escort type of the new-escort power-up
C[3], C[4], C[5] = 10, 11, 12    # queued shot for level types 5 (and others), 6, 7
C[7] = 4                         # spark on a companion hit
C[16], C[17], C[18] = 8, 7, 9    # boss fan shot, aimed bomb, radial shot
C[23] = 13                       # aura
C[24], C[25], C[26] = 14, 15, 16  # turret slot 0 shot, slot 1 rain, slot 2 orbiter
C[27] = 1                        # companion prop type
C[28] = 17                       # nova ring shot
C[31] = 99                       # chain node marker (not an effect)
C[33] = (1 << 3) | (1 << 9)      # effect types halved by turret slot 2
P = [0] * 34
P[0:9] = [0x000018, 0xFFFFFF, 0xFFE040, 0xE03030, 0xFF9020, 0x4080FF, 0x40D040, 0x303040, 0x101838]
P[32], P[33] = 0xFF4040, 0xFFC0C0

# ---------------------------------------------------------------- craft levels and upgrades
LEVELS = [(0, 1 << 16 | 100, 16, 100), (15, 1 << 16 | 101, 17, 120), (40, 1 << 16 | 102, 17, 150)]
UPGRADES = [(1 << 16 | 110, 0, 10, 3, 0),   # max health %
            (1 << 16 | 111, 0, 1, 3, 0),    # fire pattern step
            (1 << 16 | 112, 0, 20, 3, 0),   # heat reduction %
            (1 << 16 | 113, 0, 1, 2, 1),    # shot type
            (1 << 16 | 114, 0, 10, 3, 1),   # skill cost %
            (1 << 16 | 115, 0, 10, 3, 0),   # damage reduction %
            (1 << 16 | 116, 0, 10, 3, 2)]   # speed %

# ---------------------------------------------------------------- units, craft and escorts
def shape(set_, hp, speed, fire=(0, 0), shot=3, score=1, death=6, dmg=15, power=0, kind=0, volleys=0,
          emblem=-1, anim=-1, anims=(-1, -1, -1, -1), variant=0, points=((0, 10, 31),)):
    a = [0] * 28
    a[0], a[1], a[2], a[3], a[4], a[5] = set_, kind, score, volleys, death, speed
    a[6], a[7], a[8], a[9], a[17], a[18], a[19] = fire[0], fire[1], hp, power, dmg, variant, emblem
    a[20], a[21], a[22], a[23], a[24], a[25], a[26], a[27] = anim, shot, anims[0], anims[1], anims[2], -1, 5, anims[3]
    rows = [[x, y, bits, 0, 0, 0] for x, y, bits in points]
    if rows:
        rows[0][5] = len(rows)
    return a, rows


SHAPES = [None] * 23
SHAPES[0] = shape(13, 20, 90, (1600, 2600))
SHAPES[1] = shape(14, 50, 60, (1000, 2000), shot=20, score=2, dmg=25, points=((-8, 10, 31), (8, 10, 31)))
SHAPES[2] = shape(16, 40, 50, score=3, power=1, anim=15)
SHAPES[3] = shape(16, 60, 50, score=3, power=2, variant=1, anim=15)
for t in range(4, 15):
    base = SHAPES[t % 2]
    a, rows = list(base[0]), base[1]
    a[5] += 10 * (t // 2)
    a[8] += 5 * (t // 2)
    SHAPES[t] = (a, rows)
SHAPES[15] = shape(15, 10, 150, (900, 1400), death=4, dmg=10)
CRAFT_POINTS = ((0, -12, 31), (-8, -6, 30), (8, -6, 30))
SHAPES[16] = shape(6, 150, 96, (90, 90), shot=0, dmg=20, volleys=3, emblem=7, anim=0, anims=(1, 3, 5, 8), points=CRAFT_POINTS)
SHAPES[17] = shape(6, 200, 110, (80, 80), shot=0, dmg=30, volleys=4, emblem=7, anim=0, anims=(1, 3, 5, 8), points=CRAFT_POINTS)
SHAPES[18] = shape(13, 20, 90)
SHAPES[19] = shape(13, 20, 90)
SHAPES[20] = shape(11, 40, 0, (400, 700), shot=18, dmg=10, anim=14, points=((0, -8, 31),))
SHAPES[21] = shape(11, 80, 0, (500, 800), shot=18, dmg=10, kind=1, points=((-4, -8, 31), (4, -8, 31)))
SHAPES[22] = shape(12, 50, 0, (300, 400), shot=22, dmg=10, kind=2, points=((0, -8, 31),))

# ---------------------------------------------------------------- effects
# damage, speed, image set, interval, homing turn, frame ms, hit effect, lifetime ms
EFFECTS = [
    (10, 400, 20, 0, 0, 100, 4, 0),     # 0 craft shot
    (14, 420, 20, 0, 0, 100, 4, 0),     # 1 craft shot, upgrade 1
    (18, 440, 20, 0, 0, 100, 4, 0),     # 2 craft shot, upgrade 2
    (4, 160, 21, 300, 0, 100, 4, 0),    # 3 enemy shot
    (0, 0, 24, 0, 0, 60, -1, 240),      # 4 spark
    (0, 90, 22, 0, 0, 120, -1, 600),    # 5 smoke
    (0, 0, 23, 0, 0, 90, -1, 360),      # 6 explosion
    (10, 120, 25, 0, 4, 100, 6, 6000),  # 7 aimed bomb
    (3, 200, 21, 250, 0, 100, 4, 0),    # 8 boss fan shot
    (3, 180, 21, 0, 0, 100, 4, 0),      # 9 boss radial shot
    (40, 60, 29, 0, 0, 150, 6, 900),    # 10 queued shot: shock wave
    (30, 100, 29, 0, 0, 150, 6, 900),   # 11 queued shot, type 6
    (50, 40, 29, 0, 0, 150, 6, 900),    # 12 queued shot, type 7
    (0, 0, 28, 0, 0, 120, -1, 0),       # 13 aura
    (12, 380, 20, 0, 0, 100, 4, 0),     # 14 turret slot 0 shot
    (15, 0, 30, 0, 0, 100, 6, 700),     # 15 turret slot 1 rain
    (20, 0, 26, 0, 0, 100, 6, 0),       # 16 turret slot 2 orbiter
    (8, 300, 27, 0, 0, 100, 4, 0),      # 17 nova ring shot
    (6, 380, 20, 0, 0, 100, 4, 0),      # 18 escort shot
    (0, 150, 31, 0, 0, 1000, -1, 0),    # 19 ambient cloud
    (12, 140, 21, 0, 0, 100, 4, 0),     # 20 bomber shot
    (15, 100, 25, 0, 0, 100, 6, 0),     # 21 scripted mine
    (4, 600, 20, 0, 0, 100, -1, 0),     # 22 laser escort shot
]

# ---------------------------------------------------------------- animations
# image set, loop, frames of (cell, ms, dx, dy)
ANIMS = [
    (6, 1, [(0, 200, 0, 0), (1, 200, 0, 0)]),          # 0 craft idle
    (6, 0, [(1, 90, -1, 0)]),                          # 1 move left
    (6, 0, [(1, 90, 1, 0)]),                           # 2 move right
    (6, 0, [(0, 90, -2, 0), (1, 90, -3, 0), (0, 90, -2, 0), (1, 90, -1, 0)]),  # 3 dash left
    (6, 0, [(0, 90, 2, 0), (1, 90, 3, 0), (0, 90, 2, 0), (1, 90, 1, 0)]),      # 4 dash right
    (6, 0, [(0, 300, 0, 0), (1, 300, 0, 0)]),          # 5 centre skill: sink
    (6, 0, [(1, 450, 0, 0)]),                          # 6 centre skill: climb
    (6, 0, [(0, 300, 0, 0), (1, 300, 0, 0)]),          # 7 centre skill: settle
    (6, 0, [(0, 50, 0, 2), (1, 50, 0, 4), (0, 50, 0, 2)]),  # 8 burst skill: short, so it ends on screen
    (40, 1, [(0, 500, 0, 0)]),                         # 9 (unused boss body)
    (43, 0, [(0, 150, 0, 0), (1, 150, 0, 2), (2, 150, 0, 4), (3, 150, 0, 2)]),  # 10 boss special 7
    (46, 0, [(0, 120, 0, 0), (1, 120, 0, 0), (2, 120, 0, 0), (3, 120, 0, 0)]),  # 11 boss special 9
    (43, 0, [(3, 100, 0, 0), (0, 100, 0, 0)]),         # 12 after a volley
    (44, 1, [(0, 250, 0, 0), (1, 250, 0, 0)]),         # 13 companion
    (11, 1, [(0, 200, 0, 0), (1, 200, 0, 0)]),         # 14 escort
    (16, 1, [(0, 300, 0, 0), (1, 300, 0, 0)]),         # 15 carrier
]

# ---------------------------------------------------------------- props: image set, hit points, animation
PROPS = [(45, 0, -1), (44, 40, 13), (45, 30, -1)]

# ---------------------------------------------------------------- strings
UI = {16: 'arrows', 17: 'FIRE', 18: 'UP', 19: 'LEFT', 20: 'RIGHT', 21: 'DOWN', 23: '1', 24: '8', 25: '3', 26: '4',
      27: '5', 28: '6', 29: '7', 30: '2', 31: '9', 32: '*', 33: '#', 163: 'or', 164: 'twice',
      40: 'Campaign', 41: 'Endless', 42: 'Boss rush', 43: 'Difficulty', 44: 'Vibration', 45: 'Sound', 46: 'Exit',
      47: 'Next level', 48: 'Retry', 49: 'Main menu', 50: 'Easy', 51: 'Normal', 52: 'Hard', 53: 'on', 54: 'off',
      55: 'H G', 56: 'Level complete', 57: 'Game over', 58: 'Campaign over', 59: 'The end', 61: 'Score',
      141: 'Nova ring', 142: 'New escort', 143: 'Multiplier', 144: 'Repair', 145: 'Aura', 147: 'Rings'}
GAME = {71: 'Burst', 79: 'Weapon slots', 80: 'Move', 82: 'Centre climb', 85: 'Left dash', 86: 'Right dash',
        87: 'Fire', 346: 'Queued shot', 347: 'Skip the intro',
        100: 'Cadet', 101: 'Pilot', 102: 'Ace',
        110: 'Hull', 111: 'Guns', 112: 'Cooling', 113: 'Shells', 114: 'Thrusters', 115: 'Armour', 116: 'Engine',
        200: 'Sector one', 201: 'Score 10 points', 202: 'Sector two', 203: 'Hold out for 45 seconds',
        204: 'Sector three', 205: 'Shoot 8 before 8 get past', 206: 'The fortress', 207: 'Bring it down',
        208: 'Interlude', 209: 'Sector four', 210: 'Hold out for 40 seconds, keep your hull',
        211: 'Sector five', 212: 'Race: shoot 6 before 6 pass', 213: 'Sector six', 214: 'Shoot 6 before 6 pass',
        215: 'Sector seven', 216: 'Endure 30 seconds', 217: 'Night run', 218: 'Endure 30 seconds',
        219: 'Storm', 220: 'Endure 30 seconds', 221: 'Epilogue',
        230: 'Endless', 231: 'Boss rush',
        240: 'Sector clear.', 241: 'Mission failed.', 242: 'Craft destroyed.', 243: 'Shields down!',
        244: 'Reinforcements.', 245: 'Escort joining.', 246: 'Incoming wave.',
        250: 'Command: the fortress lies ahead. Stay sharp.', 251: 'Command: well flown. One sector left.',
        252: 'Command: the sector is safe. Thank you, pilot.', 253: 'Heavy guns ahead.'}


def strings():
    out = s(2)
    for group in (UI, GAME):
        n = max(group) + 1
        out += s(n)
        for k in range(n):
            t = group.get(k, '').encode('utf-8')
            out += s(len(t)) + t
    return out


def sid(text_id):
    return 1 << 16 | text_id


# ---------------------------------------------------------------- scripts
OPS = {'title': 1, 'wipe': 2, 'bars': 3, 'unbars': 4, 'view': 5, 'scrollsnap': 6, 'scrollease': 7, 'flash': 8,
       'ambient': 9, 'levelstate': 10, 'viewobj': 11, 'background': 12, 'letterbox': 13, 'music': 14,
       'stopmusic': 15, 'boss': 16, 'effect': 17, 'unit': 18, 'prop': 19, 'effectat': 20, 'effectel': 21,
       'dialog': 32, 'hint': 33, 'clear': 34, 'say': 35, 'mark': 36, 'hudin': 37, 'hudout': 38, 'tutorial': 39,
       'endtutorial': 40, 'timedhint': 41, 'hudhint': 42, 'wait': 48, 'waitel': 49, 'waitobj': 50, 'sleep': 51,
       'speed': 64, 'heading': 65, 'flag': 66, 'place': 67, 'goto': 68, 'gotoobj': 69, 'show': 70, 'hide': 71,
       'activate': 72, 'nudge': 73, 'set': 74, 'set6': 75, 'set7': 76, 'link': 77, 'carry': 78, 'objgoto': 80,
       'objgotoobj': 81, 'objvelocity': 82, 'select': 83, 'craftin': 96, 'unlock': 97, 'craftcentre': 98,
       'teach': 99, 'controlsoff': 100, 'escort': 112, 'hidecraft': 113}
# operand kinds per opcode: b byte, s short, m 24-bit
ARGS = {5: 'bb', 6: 's', 7: 's', 8: 'b', 9: 'bss', 10: 'b', 11: 'bb', 12: 'b', 13: 'b', 14: 'b', 16: 'bs', 17: 'bsbb',
        18: 'bbbsb', 19: 'bb', 20: 'bbbb', 21: 'bsbb', 32: 'smb', 33: 'mb', 35: 'm', 36: 'bb', 39: 'b', 41: 'mbs',
        42: 'mbs', 48: 'b', 49: 'bb', 50: 'bb', 51: 's', 64: 'bs', 65: 'bs', 66: 'bb', 67: 'bss', 68: 'bbs',
        69: 'bbs', 70: 'b', 71: 'b', 72: 'b', 73: 'bbb', 74: 'bbs', 75: 'bb', 76: 'bb', 77: 'bbbbs', 78: 'b',
        80: 'bbs', 81: 'bbs', 82: 'bss', 83: 'b', 96: 's', 97: 'b', 98: 's', 99: 'b', 112: 'bs'}


def asm(*ops):
    out = b''
    for op in ops:
        code = OPS[op[0]]
        out += b(code)
        for kind, v in zip(ARGS.get(code, ''), op[1:]):
            out += b(v) if kind == 'b' else s(v) if kind == 's' else struct.pack('>I', v)[1:]
    return out


INTRO = [('title',), ('wait', 0), ('wipe',), ('wait', 1)]
SCRIPTS = [
    # 0 sector one: intro, then a tutorial on the flown-in craft
    asm(('music', 48), *INTRO, ('craftin', 120), ('wait', 7), ('mark', 0, 1),
        ('controlsoff',), ('tutorial', 0), ('teach', 0), ('tutorial', 8), ('teach', 8),
        ('tutorial', 1), ('teach', 1), ('endtutorial',), ('mark', 0, 0), ('stopmusic',)),
    # 1 outro: bars close, a hint, a pause
    asm(('bars',), ('wait', 2), ('hint', sid(240), 0), ('sleep', 1500)),
    # 2 fail: a hint and a pause
    asm(('hint', sid(241), 0), ('sleep', 1500)),
    # 3 fail with the craft destroyed: flash, hint, pause
    asm(('flash', 20), ('hint', sid(242), 1), ('sleep', 1500), ('flash', 0)),
    # 4 skip: straight to the level
    asm(('levelstate', 0)),
    # 5 spawn: a wave from the top, one unit steered by the script
    asm(('unit', 1, 1, 8, 180, 45), ('speed', 1, 70), ('heading', 1, 190), ('hudhint', sid(246), 0, 900)),
    # 6 spawn: a mine from the top and a cloud bank
    asm(('effect', 8, 180, 21, 40), ('ambient', 19, 1500, 3000)),
    # 7 sector two: intro with clouds over the terrain
    asm(*INTRO, ('background', 1), ('ambient', 19, 1200, 2500), ('scrollsnap', 60)),
    # 8 sector three: intro, scroll speed-up eased in
    asm(*INTRO, ('scrollease', 90), ('wait', 5), ('timedhint', sid(253), 1, 1500)),
    # 9 fortress: intro, the boss arrives and the view follows it
    asm(('music', 49), *INTRO, ('boss', 8, 180), ('view', 1, 0), ('waitel', 1, 1), ('sleep', 600),
        ('view', -1, 0), ('timedhint', sid(207), 0, 1500), ('stopmusic',)),
    # 10 boss entry 1: shields down
    asm(('flash', 10), ('timedhint', sid(243), 1, 900), ('flash', 0)),
    # 11 boss entry 2: an escort joins the craft
    asm(('escort', 21, 0), ('timedhint', sid(245), 0, 900)),
    # 12 fortress skip: the boss must be there
    asm(('levelstate', 0), ('boss', 8, 180)),
    # 13 interlude: letterbox, the view on a level object, dialogs with and without a portrait,
    # the craft to the level's centre, the bars opening, the HUD in and out
    asm(('letterbox', 1), ('levelstate', 0), ('hudin',), ('viewobj', 0, 1), ('dialog', 60, sid(250), 0),
        ('say', sid(251)), ('clear',), ('craftcentre', 60), ('waitel', 4, 0), ('unbars',), ('wait', 3), ('hudout',)),
    # 14 epilogue
    asm(*INTRO, ('hidecraft',), ('dialog', 60, sid(252), 1)),
    # 15 endless and boss rush intro
    asm(*INTRO),
    # 16 sector four: the laser escort from the script, props, element control, a tutorial on weapon slots
    asm(*INTRO, ('craftin', 120), ('wait', 7), ('escort', 22, 0), ('prop', 2, 0), ('select', 1),
        ('place', 2, 120, 60), ('nudge', 2, 2, 0), ('show', 2), ('activate', 2), ('set6', 2, 14), ('set7', 2, 12),
        ('effectel', 2, 180, 21, 40), ('link', 3, 2, 0, -10, 180), ('gotoobj', 2, 1, 60),
        ('objgotoobj', 1, 2, 30), ('waitobj', 4, 1), ('objvelocity', 1, 40, 180), ('objgoto', 0, 0, 40),
        ('carry', 1), ('unlock', 0), ('unlock', 2), ('controlsoff',), ('tutorial', 5), ('teach', 6),
        ('endtutorial',)),
    # 17 spawn: an element tour of a unit
    asm(('unit', 0, 0, 8, 180, 45), ('set', 1, 0, 50), ('flag', 1, 8), ('hide', 1), ('sleep', 300), ('show', 1),
        ('goto', 1, 0, 80),
        ('effectel', 1, 0, 6, 46), ('sleep', 1200)),
]

# ---------------------------------------------------------------- levels
def layer(w, h, fill, encoding):
    rows = [fill(x, y) for y in range(h) for x in range(w)]
    if encoding == 0:
        return b(0) + b(0) + b''.join(b(t) for t in rows)
    out = b(0) + b(1)
    k = 0
    while k < len(rows):
        if rows[k] == -1:
            n = 0
            while k < len(rows) and rows[k] == -1 and n < 127:
                n, k = n + 1, k + 1
            out += b(-n)
        else:
            run = rows[k:k + 100]
            run = run[:next((j for j, t in enumerate(run) if t == -1), len(run))]
            out += b(len(run)) + b''.join(b(t) for t in run)
            k += len(run)
    return out


def terrain(x, y):
    if x in (0, 8):
        return 8 + (y % 3)
    if (x * 7 + y * 3) % 11 == 0:
        return 29 + (x + y) % 17
    return (x + y * 2) % 6 if (x + y) % 5 else -1


def level(title, sub, kind, goal, start=-1, retry=1, menu=2, alt=3, nxt=4, spawns=(), table=(), chance=0,
          interval=4000, scroll=40, variant=0, sound=-1, stages=1, objects=(), encoding=1, width=9, height=24):
    out = s(width) + s(height) + b(1) + layer(width, height, terrain, encoding)
    out += b(len(objects)) + b''.join(b(t) + b(x) + s(y) for t, x, y in objects)
    out += b(1) + s(title)
    out += (b(1) + s(sub)) if sub is not None else b(-1)
    out += b(kind) + s(goal) + b(stages) + b(0)
    out += s(start) + s(retry) + s(menu) + s(alt) + s(nxt)
    out += b(chance) + s(interval) + s(scroll) + b(variant) + b(sound)
    out += b(len(spawns)) + b''.join(b(t) + b(lo) + b(hi) for t, lo, hi in spawns)
    out += b(len(table)) + b''.join(s(lo + 1) + s(hi + 1) for lo, hi in table)
    return out


OBJECTS = [(0, 2, 6), (0, 6, 2), (2, 4, 12)]
# far up a tall level, nearest first: the boss's companion takes the place of the next one ahead
TOWERS = [(0, 1 + row * 5 % 6, 160 - 4 - row * 8) for row in range(20)]
LEVEL_FILES = {
    '/l0': level(200, 201, 0, 10, start=0, spawns=((0, 0, 1), (2, 0, 0)), table=((5, 6),), chance=50, sound=50,
                 encoding=0),
    '/l1': level(202, 203, 2, 45, start=7, spawns=((0, 0, 2), (1, 0, 0), (3, 0, 0)), table=((5, 5), (17, 17)), chance=40),
    '/l2': level(204, 205, 5, 8, start=8, spawns=((0, 0, 2), (2, 0, 0)), stages=9),
    '/l3': level(206, None, 12, 0, start=9, nxt=12, spawns=(), scroll=30, variant=6, objects=TOWERS, height=160),
    '/l4': level(208, None, 11, 0, start=13, retry=-1, menu=-1, alt=-1, nxt=-1, objects=OBJECTS),
    '/l5': level(209, 210, 4, 40, start=16, spawns=((1, 0, 1), (0, 0, 2)), table=((6, 6),), chance=30,
                 objects=OBJECTS),
    '/l6': level(211, 212, 7, 6, start=15, spawns=((0, 0, 1), (2, 0, 0)), stages=7),
    '/l7': level(213, 214, 6, 6, start=15, spawns=((0, 0, 1), (1, 0, 0)), stages=7),
    '/l8': level(215, 216, 8, 30, start=15, spawns=((0, 0, 1),)),
    '/l9': level(217, 218, 9, 30, start=15, spawns=((1, 0, 0), (6, 0, 1))),
    '/l10': level(219, 220, 10, 30, start=15, spawns=((7, 0, 1),)),
    '/l11': level(221, None, 13, 0, start=14, retry=-1, menu=-1, alt=-1, nxt=-1),
    '/le': level(230, None, 0, 10, start=15, alt=-1, spawns=((0, 0, 1),), table=((17, 17),), chance=25),
    '/lb': level(231, None, 0, 10, start=15, alt=-1, scroll=30, objects=TOWERS, height=160),
}

# ---------------------------------------------------------------- bosses
def turret(x, y, w, h, hp, links, tile, set_, kind, under=0):
    l = list(links) + [-1] * (3 - len(links))
    # the box corner is written for a boss facing down (180), which turns every offset around
    return (b(x) + b(y) + b(w) + b(h) + s(hp) + b(l[0]) + b(l[1]) + b(l[2]) + b(tile[0]) + b(tile[1])
            + s(set_) + b(kind) + b(0) + b(under))


def part(tx, ty, w, h, hp, set_, kind, links=()):
    return turret(tx + w // 2, ty + h // 2, w, h, hp, links, (tx, ty), set_, kind)


def entry(threshold, shots, imin, imax, states, specials=(0, 0, 0), contact=1, companion=0, script=-1):
    st = list(states) + [0] * (6 - len(states))
    return (b(threshold) + b(shots) + s(imin) + s(imax) + b(0) + b''.join(b(w) for w in st)
            + b''.join(b(w) for w in specials) + b(contact) + b(companion) + s(script + 1))


def boss(body, overlay, speed, aggro, entries, parts, nodes, weapons=(10, 11, 12)):
    out = b(0) + s(0) + s(body) + s(overlay) + b(-1) + b(weapons[0]) + b(weapons[1]) + b(weapons[2])
    out += s(speed) + s(aggro) + b(len(entries)) + b''.join(entries)
    out += b(len(parts)) + b''.join(parts)
    out += b(len(nodes)) + b''.join(b(x) + b(y) + b(t) + b(k) + b(sp) for x, y, t, k, sp in nodes)
    return out


FORTRESS = boss(40, 41, 40, 60,
                [entry(100, 1, 900, 1400, (100,)),
                 entry(70, 1, 800, 1300, (50, 0, 25, 0, 0, 25), specials=(100, 0, 0), script=10),
                 entry(40, 2, 900, 1400, (0, 0, 0, 0, 100, 0), specials=(0, 50, 50), companion=1, script=11)],
                # parts of types 2, 4 and 5 never check for hits, so they carry no hit points
                [part(-36, 0, 24, 24, 30, 42, 0), part(36, 0, 24, 24, 30, 42, 6),
                 part(0, 24, 24, 24, 40, 42, 7, links=(0, 1)), part(-20, -24, 20, 32, 0, 43, 2),
                 part(20, -24, 16, 16, 0, 46, 5), part(0, 4, 16, 16, 0, 46, 4)],
                [(-20, -30, 3, -2, 10), (20, -30, 3, -2, 10), (0, -20, 8, 0, 0), (0, 0, 9, 0, 0),
                 (-30, 0, 99, 0, 0), (-36, 20, 3, 0, 0)])


def small_boss(body, hp, states, specials):
    return boss(body, -1, 50, 50, [entry(100, 2, 800, 1300, states, specials)],
                [part(-16, 0, 24, 24, hp, 42, 0), part(16, 0, 24, 24, hp, 42, 6)],
                [(0, -24, 3, -2, 15), (0, -16, 8, 0, 0), (0, 0, 9, 0, 0)])


# boss rush takes them in order, the fortress (the campaign's boss, level variant 6) last
BOSSES = [small_boss(47, 30, (100,), (0, 0, 0)),
          small_boss(48, 35, (50, 50), (100, 0, 0)),
          small_boss(47, 40, (40, 20, 20, 20), (0, 100, 0)),
          small_boss(48, 45, (50, 0, 0, 50), (0, 0, 100)),
          small_boss(47, 50, (30, 30, 0, 0, 0, 40), (30, 30, 40)),
          small_boss(48, 55, (50, 0, 0, 0, 50), (50, 0, 50)),
          FORTRESS]


def boss_file():
    out = s(0) + s(len(BOSSES))
    for rec in BOSSES:
        out += s(len(rec)) + rec
    return out


# ---------------------------------------------------------------- sounds
def tone(freq, ms, loop=False):
    rate, n = 8000, 8000 * ms // 1000
    data = bytes(int(128 + 50 * math.sin(2 * math.pi * freq * k / rate) * (1 if loop else 1 - k / n)) for k in range(n))
    path = '/tmp/hg-tone.wav'
    w = wave.open(path, 'wb')
    w.setnchannels(1)
    w.setsampwidth(1)
    w.setframerate(rate)
    w.writeframes(data)
    w.close()
    return open(path, 'rb').read()


def data_stream():
    out = s(SETS) + b''.join(s(v) for t in TABLE for v in t)
    out += b(len(C)) + b''.join(i32(v) for v in C)
    out += b(len(P)) + b''.join(i32(v) for v in P)
    out += b(len(LEVELS)) + b''.join(s(a) + b(n >> 16) + s(n & 0xFFFF) + b(t) + s(bud) for a, n, t, bud in LEVELS)
    out += b(len(UPGRADES)) + b''.join(b(n >> 16) + s(n & 0xFFFF) + b(c1) + b(c2) + b(c3) + b(c4)
                                       for n, c1, c2, c3, c4 in UPGRADES)
    out += b(len(SHAPES))
    for attrs, rows in SHAPES:
        out += b''.join(s(v) for v in attrs) + b(len(rows)) + b''.join(s(v) for r in rows for v in r)
    out += b(len(EFFECTS)) + b''.join(s(v) for e in EFFECTS for v in e)
    out += b(len(ANIMS))
    for set_, loop, frames in ANIMS:
        out += s(set_) + b(loop) + b(len(frames)) + b''.join(b(c) + s(ms) + b(dx) + b(dy) for c, ms, dx, dy in frames)
    out += b(len(PROPS)) + b''.join(s(v) for p in PROPS for v in p)
    body = s(1) + b(len(SCRIPTS)) + b''.join(s(len(c)) + c for c in SCRIPTS)
    out += s(len(SCRIPTS)) + s(len(body)) + body
    return out


def main():
    write('/d', data_stream())
    write('/s', strings())
    for name, data in LEVEL_FILES.items():
        write(name, data)
    write('/e', boss_file())
    draw_sets()
    for sid_, freq in zip(range(15, 30), range(500, 2000, 100)):
        write('/a/%d.wav' % sid_, tone(freq, 120))
    for track in list(range(40, 51)):
        write('/a/%d.wav' % track, tone(200 + 20 * track, 800, loop=True))


if __name__ == '__main__':
    main()
