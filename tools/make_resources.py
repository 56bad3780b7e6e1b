#!/usr/bin/env python3
"""Writes the game's placeholder data, images and sounds into src/main/resources.

The layouts are the ones GameCanvas and Sprite read (big-endian, DataInputStream). The content is
the plainest that lets every part of play be reached: levels 31 (start and tutorial), 3 (hub),
2 (first-visit scene with checkpoint, dodge event, save point) and 4 (an enemy), joined by doors
31-3, 3-2 and 3-4 (locked, key bit 2). Run it from anywhere: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


def u8(v): return struct.pack('>B', v)
def s8(v): return struct.pack('>b', v)
def u16(v): return struct.pack('>H', v)
def s16(v): return struct.pack('>h', v)
def u32(v): return struct.pack('>I', v)


def utf(s):
    b = s.encode('utf-8')  # no NUL or supplementary chars, so this is modified UTF-8 too
    return u16(len(b)) + b


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------------------------------------
# Images: plain one-colour placeholders (rgba None = fully transparent).
def png(w, h, rgba):
    px = bytes(rgba) if rgba else bytes(4)
    raw = b''.join(b'\0' + px * w for _ in range(h))

    def chunk(t, d):
        return u32(len(d)) + t + d + u32(zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


IMAGES = {
    'p.png': (16, 40, (120, 170, 230, 255)),   # player
    'a.png': (16, 32, (170, 170, 170, 255)),   # other actors
    'd.png': (24, 48, (140, 90, 50, 255)),     # doors
    'o.png': (8, 8, (230, 210, 60, 255)),      # objects, icons, prompts, menu marks
    'h.png': (2, 6, (255, 255, 255, 255)),     # health segment
    'n.png': (1, 1, None),                     # types that draw nothing
    'logo.png': (64, 32, None),
    'log.png': (64, 32, None),
}
for i in range(1, 5):
    IMAGES['tite%d.png' % i] = (16, 208, (40, 40, 60, 255))

# ---------------------------------------------------------------------------------------------
# /o.bin section 2: sprite types. Image id of type t is 49 - t (the slot loadSprites forces).
ANIMS = [24, 1, 4, 1, 1, 1, 1, 1, 1, 1, 1, 18, 8, 8, 8, 6, 6, 10, 4, 16, 2, 9, 1, 5, 2, 1, 4, 10, 5, 5,
         2, 3, 1, 2, 3, 1, 4, 4, 2, 4, 2, 1, 8, 4, 15, 2, 3, 1, 3, 1]
MODULES = {2: 3, 11: 33, 18: 4, 19: 18, 33: 2, 34: 7}
ACTORS = (12, 13, 14, 15, 16, 17, 27, 28)
IMAGE_OF = {0: 'p.png', 3: 'o.png', 11: 'o.png', 18: 'h.png', 19: 'o.png', 33: 'o.png', 34: 'd.png'}
IMAGE_OF.update((t, 'a.png') for t in ACTORS)


def part(rect, dx, dy):
    return bytes([rect, 0]) + s8(dx) + s8(dy)


def module(parts=(), box=None):
    return bytes([0, 0x80 if box else 0, len(parts)]) + b''.join(parts) + (
        b''.join(s8(v) for v in box) if box else b'')


def anim(mod, ticks):
    return bytes([4, 1, mod]) + s8(ticks) + b'\0'


def sprite_type(t):
    rects, modules = [], [module() for _ in range(MODULES.get(t, 1))]
    mods_of = {}
    ticks = {}
    if t == 0:
        rects = [(0, 0, 16, 40)]
        modules = [module([part(0, -8, -40)], (-6, -40, 6, 0)),
                   module([part(0, -8, -40)], (-6, -40, 28, 0))]      # attack reaches ahead
        mods_of = {8: 1}
        ticks = {2: 4, 3: 4, 4: 4, 7: 20, 8: 6, 9: 8, 15: 0, 16: 6, 17: 6}
    elif t in ACTORS:
        rects = [(0, 0, 16, 32)]
        modules = [module([part(0, -8, -32)], (-8, -32, 8, 0))]
        if t == 15:
            ticks = {2: 20, 3: 10}
    elif t == 33:
        rects = [(0, 0, 8, 8)]
        modules[0] = module([part(0, -4, -8)])
        mods_of = {1: 1}                                                 # taken: nothing drawn
    elif t == 34:
        rects = [(0, 0, 24, 48)]
        modules[0] = modules[1] = module([part(0, -12, -48)])
        mods_of = {1: 1}
    elif t == 3:
        rects = [(0, 0, 8, 8)]
        modules[0] = module([part(0, -4, 0)])
    elif t == 11:
        rects = [(0, 0, 8, 8)]
        for m in (10, 11, 12, 13, 14, 15, 16, 32):                       # labels, arrows, loading
            modules[m] = module([part(0, 0, 0)])
        mods_of = dict((k, k) for k in range(18))
    elif t == 18:
        rects = [(0, 0, 2, 6)]
        modules[1] = module([part(0, 0, 0)])
    elif t == 19:
        rects = [(0, 0, 8, 8), (0, 0, 8, 2)]
        for m in range(1, 12):                                           # item icons
            modules[m] = module([part(0, 0, 0)])
        modules[12] = module([part(1, 2, 10)])                           # cursor
    body = u16(49 - t) + u16(len(rects)) + b''.join(s16(u) + s16(v) + u8(w) + u8(h) for u, v, w, h in rects)
    body += u16(len(modules)) + b''.join(modules)
    body += u16(ANIMS[t]) + b''.join(anim(mods_of.get(a, 0), ticks.get(a, 4)) for a in range(ANIMS[t]))
    return u16(0) + body


# ---------------------------------------------------------------------------------------------
# /o.bin section 1: level sprite records.
def rec(kind, x, params=(), frame=0, flags=0x08, y=150):
    p = bytes(b & 0xff for b in params)
    return (s16(16 + len(p)) + s8(kind) + s8(frame) + u8(flags) + s8(len(p)) + s16(x) + s16(y)
            + s16(-32768) + s16(0) + s16(32767) + s16(0) + p)


FILLER = s16(16) + bytes(16)   # never acquired (flag 0x08 clear)


def level(records, count):
    return s16(count) + b''.join(records.get(i, FILLER) for i in range(count))


LEVELS = {
    31: level({0: rec(34, 400, [1]),                   # door 1 to level 3
               1: rec(34, 100, [0]),                   # exit door (door 0), open
               2: rec(33, 250, [24, 1]),               # pickup: item 9, heals
               26: rec(17, 300, frame=9, flags=0x18),  # the tutorial's other actor, gone in frame 9
               32: rec(33, 40, [27, 55])}, 33),        # the notebook (item 1) the tutorial waits for
    3: level({0: rec(34, 100, [1]),                    # door 1 back to level 31
              1: rec(34, 300, [2]),                    # door 2 to level 2
              2: rec(34, 420, [3], frame=1),           # door 3 to level 4, locked (key bit 2)
              3: rec(33, 200, [25, 2]),                # pickup: key (item 2, key bit 2) and item 5
              4: rec(33, 360, [0, 3])}, 5),            # code box: event 15
    2: level({0: rec(34, 100, [2]),                    # door 2 back to level 3
              1: rec(33, 300, [12, 4]),                # save point: checkpoint, code known
              5: rec(28, 250, [1], frame=1),           # threat of event 1
              6: rec(28, 270, [0], frame=2),           # victim of event 1
              17: rec(33, 200, [17, 49])}, 18),        # starts event 1 (the dodge prompt)
    4: level({0: rec(34, 100, [3]),                    # door 3 back to level 3
              1: rec(15, 400, [1])}, 2),               # enemy
}


def o_bin():
    names = ['n.png'] * 50
    for t, name in IMAGE_OF.items():
        names[49 - t] = name
    sec0 = u16(50) + bytes(4 * 50) + b''.join(utf(n) for n in names)
    blocks = [LEVELS.get(lv, b'') for lv in range(33)]
    ends, total = [], 0
    for b in blocks:
        total += len(b)
        ends.append(total)
    sec1 = u16(33) + b''.join(u32(e) for e in ends) + b''.join(blocks)
    sec2 = u16(50) + b''.join(sprite_type(t) for t in range(50))
    p0 = len(sec0)
    p1 = p0 + len(sec1)
    return u16(3) + u32(p0) + u32(p1) + u32(p1 + len(sec2)) + sec0 + sec1 + sec2


# ---------------------------------------------------------------------------------------------
# /scence.bin: 33 levels share one scene, 32 strips of 16 px (512 px wide), sheet /tite2.png.
def scence_bin():
    head = s16(33) + s16(2 + 33 * 2) * 33
    return head + s16(50) + s16(16) + s16(208) + s16(32) + s16(1) + bytes(32)


# /roomAndDoor.bin: groups 1..5 of [level, g x (door, x)], then the doors [levelA+1, levelB+1, key bit].
def room_and_door():
    def room(lv, *doors):
        return s8(lv) + b''.join(s8(d) + s16(x) for d, x in doors)
    groups = {1: [room(2, (2, 100)), room(4, (3, 100))],
              3: [room(3, (1, 100), (2, 300), (3, 420))],
              4: [room(31, (0, 176), (1, 400), (0, 100), (0, 176))]}
    data = b''.join(s8(len(groups.get(g, []))) + b''.join(groups.get(g, [])) for g in range(1, 6))
    doors = [(32, 4, 0), (4, 3, 0), (4, 5, 2)]
    return data + s8(len(doors)) + b''.join(bytes(d) for d in doors)


# ---------------------------------------------------------------------------------------------
# /talkabout.bin: a line shows 10 characters and the last character of a text is dropped, so
# every line is padded to 10 and one more character closes the text.
def text(*lines):
    assert all(len(l) <= 10 for l in lines), lines
    return ''.join(l.ljust(10, '\u3000') for l in lines) + '\u3002'


def texts():
    t = [text('对话%d' % i) for i in range(161)]
    t[0] = text('开场字幕：', '主角醒来，发现自己', '被困在一座建筑里，', '必须找到出口。')
    t[1] = text(*['笔记一第%d行' % i for i in range(1, 19)])
    for n in range(2, 11):
        t[n] = text(*['笔记%d第%d行' % (n, i) for i in range(1, 11)])
    t[11] = text('【操作说明】', '左右键：行走', '连按左右键：奔跑', '反向键：转身', '连按下键：闪避',
                 '上键：停下或蹲下', '５键：调查', '＃键：打开物品栏', '栏中左右键选物品', '０键：选定物品',
                 '５键：使用物品', '０键：使用选定物品', '＊键：攻击', '左软键：游戏菜单', '右软键：跳过返回',
                 '数字键：输入密码')
    t[160] = text('【关于】', '这是一款横版冒险解谜', '游戏。主角在几个房间', '之间行走，调查物品，',
                  '输入密码，躲避危险，', '寻找出口。', '共有三种结局，可在', '结局列表中查看。',
                  '图像和声音都是占位', '素材。')
    for lv in range(33):
        t[18 + lv] = '区域%d' % lv
    for item in range(1, 12):
        t[50 + item] = '物品%d' % item
        t[62 + item] = text('得到物品%d' % item)
    tutorial = {89: '教学开始', 90: '有人走过', 91: '地面震动', 92: '那人离开', 93: '按右键行走',
                94: '连按右键奔跑', 95: '按左键转身', 96: '连按下键闪避', 97: '做得好', 98: '按左键行走',
                99: '按上键停下', 100: '前面有东西', 101: '走过去看看', 102: '按５键调查', 103: '得到笔记本',
                104: '按＃键开物品栏', 105: '按０键用物品', 106: '笔记会更新', 107: '教学结束'}
    for i, s in tutorial.items():
        t[i] = text(s)
    return s16(len(t)) + b''.join(utf(s) for s in t)


# ---------------------------------------------------------------------------------------------
# Sounds: silent MIDI (one track, no notes) and WAV (800 samples of 8-bit silence).
MIDI = b'MThd' + u32(6) + u16(0) + u16(1) + u16(96) + b'MTrk' + u32(4) + b'\x00\xff\x2f\x00'
PCM = bytes([128]) * 800
WAV = (b'RIFF' + struct.pack('<I', 36 + len(PCM)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
       + b'data' + struct.pack('<I', len(PCM)) + PCM)
SOUNDS = ['8085.mid', '8081.mid', '8082.mid', 'ayastheme-long.mid', 'ayastheme-prelude-short.mid', 'final.mid',
          'phone.mid', 'wind.mid', 'alarm.wav', 'gun.wav', 'piano-cacophony.wav', 'shake.wav', 'pingdan.wav',
          'near.wav']

if __name__ == '__main__':
    os.makedirs(OUT, exist_ok=True)
    for name, (w, h, rgba) in IMAGES.items():
        write(name, png(w, h, rgba))
    write('o.bin', o_bin())
    write('scence.bin', scence_bin())
    write('roomAndDoor.bin', room_and_door())
    write('talkabout.bin', texts())
    for name in SOUNDS:
        write(name, MIDI if name.endswith('.mid') else WAV)
