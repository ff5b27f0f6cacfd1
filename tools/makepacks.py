#!/usr/bin/env python3
"""Writes the resource packs src/main/resources/0 ... 24 that the game reads (placeholder art,
plain labels, one small map per level). Run from anywhere: python3 tools/makepacks.py

Pack container (little endian): u16 entryCount; entryCount x {u8 type; u32 offset; u32 length}
(offset from the start of the file); then the data. Types: 0 raw bytes, 1 byte[], 2 short[],
3 int[], 16 WAV, 17 MIDI, 18 AMR."""
import os
import struct
import zlib

RAW, BYTES, SHORTS, INTS, MIDI = 0, 1, 2, 3, 17
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def pack(entries):
    """entries: list of (type, bytes)."""
    head = struct.pack("<H", len(entries))
    offset = 2 + 9 * len(entries)
    body = b""
    for kind, data in entries:
        head += struct.pack("<BII", kind, offset + len(body), len(data))
        body += data
    return head + body


def shorts(values):
    return struct.pack("<%dh" % len(values), *values)


def ints(values):
    return struct.pack("<%di" % len(values), *values)


def strings(texts):
    """String table: s32 count, count x s32 cumulative end offset, UTF-8 text."""
    data = [t.encode("utf-8") for t in texts]
    ends, end = [], 0
    for d in data:
        end += len(d)
        ends.append(end)
    return ints([len(texts)] + ends) + b"".join(data)


# ---- placeholder sprite (SpriteData.loadData layout; format flags 0x01000000 only) ----------
# Module 0 is a w x h box, one colour per palette: transparent for the blank art, opaque for the
# fonts so text shows as boxes. Module 1 is empty. Parts 0-2 (module 1) give the font metrics
# (baseline 10, line height 12, gap 2), part 2 also gives each glyph its 6 px advance, part 3
# draws the box. Frames 0 and 2 (the space glyph) draw nothing, the other 254 frames the box.
# 256 animations of one anim-frame (frame 1, duration 1); 8 palettes.
PIXEL_FORMAT = 0x8888            # ARGB8888 palette colours (Config.pixel8888)
ENCODING = 0x27F1                # runs of >= 0x80 then colour index (Config.rle128)
FONT_COLOURS = [0xFFFFFFFF, 0xFFFFFF00, 0xFFC0C0C0, 0xFF00FFFF, 0xFF00FF00, 0xFFFF4040,
                0xFF4040FF, 0xFFFF00FF]


def pixels(count):
    out = b""
    while count > 0:
        run = min(count, 127)
        out += bytes([0x80 + run, 0])
        count -= run
    return out


def sprite(w, h, colours=[0] * 8, steps=1, marker=False):
    d = struct.pack("<HIH", 0, 0x01008000, 2)                       # 0x8000: collision rects
    d += bytes([0, w, h, 0, 0, 0])                                   # modules 0 and 1
    d += struct.pack("<H", 4) + struct.pack("<4b", 1, 6, -10, 0) + struct.pack("<4b", 1, 6, 2, 0)
    d += struct.pack("<4b", 1, 6, 4, 0) + struct.pack("<4b", 0, 0, -h - 1, 0)
    # 3 rects: body (box 0), hit box (1), attack box (2) in front; frame 1 (the one every animation
    # shows) holds all three, the other frames none
    d += struct.pack("<H", 3) + struct.pack("<12b", -8, -16, 16, 16, -8, -16, 16, 16, 0, -16, 24, 16)
    d += struct.pack("<H", 256)
    for f in range(256):
        d += struct.pack("<BH", 0, 0) if f == 0 else struct.pack("<BH", 1 if f == 2 else 2, 2)
        d += bytes([3 if f == 1 else 0])
    for f in range(256):
        d += struct.pack("<4b", 0, -h - 1, w, h) if f not in (0, 2) else bytes(4)
    # anim-frames: frame 1 for one tick (steps times), then frame 1 for 40 ticks; with marker, 17
    # more: the target marker's track 28, whose positions 15 and 16 (10 ticks each) light it
    marks = [1] * 15 + [10, 10] if marker else []
    d += struct.pack("<H", steps + 1 + len(marks)) + bytes([1, 1, 0, 0, 0]) * steps + bytes([1, 40, 0, 0, 0])
    d += b"".join(bytes([1, t, 0, 0, 0]) for t in marks)
    # 320 animations (the player plays up to 319); 53, the soldiers' reload, takes the long one
    d += struct.pack("<H", 320) + b"".join(
        struct.pack("<BH", 1, steps) if a == 53 else struct.pack("<BH", 17, steps + 1) if marks and a == 28
        else struct.pack("<BH", steps, 0) for a in range(320))
    d += struct.pack("<H", PIXEL_FORMAT) + bytes([8, 1])
    d += b"".join(struct.pack("<I", c) for c in colours)
    data = pixels(w * h)
    d += struct.pack("<H", ENCODING) + struct.pack("<H", len(data)) + data + struct.pack("<H", 0)
    return d


def sprites(n, w=16, h=16):
    return [(RAW, sprite(w, h))] * n


# ---- /1: a 1x1 PNG ---------------------------------------------------------------------------
def png():
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 1, 1, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(b"\x00\xff\xff\xff")) + chunk(b"IEND", b""))


# ---- /4: strings -------------------------------------------------------------------------------
LEVELS = 9
LABELS = {
    0: "4", 6: "YES", 7: "NO", 8: "ENABLE SOUND?", 9: "SOUND", 10: "ON", 11: "OFF",
    12: "LOADING", 13: "PRESS 5", 14: "EXIT GAME?", 16: "RESTART LEVEL?", 17: "START A NEW GAME?",
    19: "SELECT LEVEL", 30: "DIFFICULTY", 31: "EASY", 32: "NORMAL", 33: "HARD", 37: "PLAY",
    38: "MAIN MENU", 39: "NEW GAME", 40: "OPTIONS", 41: "HELP", 42: "ABOUT", 43: "EXIT",
    44: "MORE GAMES", 46: "RESET GAME", 47: "VIBRATION", 48: "RESET ALL PROGRESS?",
    49: "PROGRESS RESET", 50: "CONTINUE", 51: "RESUME", 52: "RESTART", 53: "QUIT TO MAIN MENU?",
    54: "ABOUT\nVERSION %s", 56: "CREDITS", 61: "INTRO", 62: "GAME COMPLETE", 63: "LEVEL COMPLETE",
    64: "MORE GAMES INFO", 85: "OBJECTIVE", 87: "PANEL TEXT", 88: "PANEL TITLE",
    100: "\n".join("HELP LINE %d" % n for n in range(1, 31)), 104: "HINT", 105: "PLAYER", 106: "ENEMY", 128: "PANEL 1", 129: "PANEL 2",
    135: "MISSION", 154: "OBJECTIVES", 182: "LEVEL", 183: "MUSIC", 184: "SOUND FX",
    218: "VERSION %s", 219: "VIBRATION ON", 220: "VIBRATION OFF",
}
for n in range(LEVELS):
    LABELS[20 + n] = "LEVEL %d" % (n + 1)
    LABELS[89 + n] = "LEVEL %d START" % (n + 1)
    LABELS[136 + 2 * n] = "LEVEL %d MISSION" % (n + 1)
    for k in range(3):
        LABELS[155 + 9 * k + n] = "LEVEL %d OBJECTIVE %d" % (n + 1, k + 1)
for n in range(107, 115):
    LABELS[n] = "SPEAKER %d" % (n - 105)
GLOBAL = [LABELS.get(i, str(i)) for i in range(221)]


def level_lines(n):
    return ["LEVEL %d: GO RIGHT" % (n + 1), "REACH THE EXIT", "HALT!"]


# ---- /5: UI pages (ListMenu.parsePage) ---------------------------------------------------------
def entry(kind, x, y, payload):
    return struct.pack("<BhhhB", kind, 0, x, y, 0) + payload


def label(x, y, w, h, font=0, string=-1):     # 204 text box: centred
    return entry(204, x, y, struct.pack("<hhBBBBBhhhh", w, h, font, 0, 1, 1, 0, 0, 0, 0, string))


def blank(x, y):                                # 207, never drawn
    return entry(207, x, y, struct.pack("<13b", 2, -1, *([0] * 11)))


def page(list_page):
    if not list_page:                           # header, label, six positions (HUD pages)
        return blank(120, 20) + label(20, 30, 200, 20) + b"".join(
            blank(10 + 36 * i, 8) for i in range(6))
    rows = entry(208, 0, 0, bytes([0]))
    for i in range(11):                         # item i: sprite row (sprites[9]) and label row;
        # 1 + 2 * 11 entries: ListMenu keeps 24 widgets per page
        y = 90 + 22 * i
        rows += entry(203, 120, y, struct.pack("<hh10B", 3, 0, *([0] * 8), 1, 0))
        rows += label(20, y - 8, 200, 16, 1)
    return rows


LIST_PAGES = (4, 5, 6, 7, 19, 20, 21, 22)

# ---- maps (/13 ... /21) -----------------------------------------------------------------------
W, H = 48, 24                                   # tiles of 20 px: 960 x 480 px


def record(*words):
    return bytes([len(words)]) + shorts(list(words))


def level_map(n):
    recs = record(0, 1, 60, 232 if n == 4 else 240, 0, 0, 0, 20, 1000, 0, 0)   # player, health 1000 (on level
    # 4 the view's centre, where it is pinned, is then on the tank's path: the tank's draw gives state 69)
    recs += record(103, 2, 520, 240, 0, 0, 1, 0, 0)                             # starts script 1 when in view
    for uid, x, y in ((3, 170, 240),) + (() if n in (2, 7, 8) else ((4, 640, 240),)):  # two enemies
        # facing left (flag 1; on the lock-on's levels 3, 8 and 9 the second, which would reach the
        # player where it starts and end it with a grab, is left out): no
        recs += record(21 if n == 4 and uid == 4 else 1, uid, x, y, 0, 1, 0, 0, -200, -100, 200, 100, 3, -1, 100,
                       *([0] * 5), 6, -1, *([0] * 4), -1, 0)  # waypoint, patrol, carries nothing (-1); area
                                               # 400 x 200 around it; shots per burst unset (-1); on
                                               # level 4 the second is of type 21 (loads set 34, the
                                               # tank's map-view sprite)
    recs += record(4, 5, 240, 200, 0, 0, 0, 20, 0, 0, 0)                        # object (kind 0)
    recs += record(12, 13, 90, 240, 14, 0, 20, 0)                               # pickup: weapon 4
    recs += record(4, 14, 700, 440, 11, 0, 0, 20, 0, 0, 0)   # prop of kind 11: loads set 41, the player's badge overlay
    recs += record(12, 15, 110, 240, 0, 0, 20, 0)     # pickup kind 0 (ammo) ahead of the player
    recs += record(104, 6, W * 20 - 40, 0, 40, H * 20, 0, 18, *([0] * 9))       # exit zone
    recs += record(104, 18, 520, 0, 40, H * 20, 0, 12, *([0] * 9))      # a zone of kind 12 on the
    # way to it (the exit ends the level once the view nears it): inside, the player spawns flyers
    if n == 4:      # the tank (type 8; 1 = the chaser, health 100, first waypoint 10, wait 10, layer
        # 21; its height is 0: only shots fallen to the ground hit it, Creature.update; blasts do)
        recs += record(8, 7, 110, 240, 0, 0, 1, 0, 0, 0, 0, -1, 100, 10, 10, 21)
        recs += record(104, 19, 20, 180, 80, 100, 0, 28, *([0] * 9))   # a zone of kind 28 around the
        # player's start: it arms the special (Actor.globalFlag), whose blast is what wears the tank
        for uid, x, nxt in ((10, 140, 11), (11, 90, 10)):   # its two waypoints (type 102, kind 2,
            recs += record(102, uid, x, 240, 2, -1, 0, -1, 0, 10, nxt)  # no targets, wait 10, next)
        recs += record(15, 12, 300, 200, 3, 0, 0, 110, 0, 0)  # a prop of kind 3 (sets 32, the tank's)
        for uid, kind in ((16, 1), (17, 2)):        # props of kinds 1 and 2: load sets 17 and 27, the
            recs += record(15, uid, 360, 200, kind, 0, 0, 110, 0, 0)  # scope drawn over the player
    if n == 1:                          # a checkpoint strip (type 106) across the player's start
        recs += record(106, 9, 60, 240, 0, 0)
    if n == 6:                          # a prop of the kind level 6 spawns (type 15, index 5)
        recs += record(15, 8, 400, 200, 5, 0, 0, 110, 0, 0)
        recs += record(103, 20, 60, 240, 0, 0, 2, 0, 0)   # starts script 2 at once (in view): the
        # player (state 0 on this level) is handed his resting state 63; an edge lock (type 107,
        # kind 2) at the map's left edge, 20 wide and the map's height: while in view it bounds
        # the player's moves in states 63/64 (Player.viewClamp) to the map
        recs += record(107, 23, 0, 0, 2, 0, 20, H * 20, 0, 0, 0, 0)
    if n in (2, 7, 8):  # the boss (type 5, Game.enemy; health 36, a fifth of each hit taken) that the
        # lock-on (player state 34) wears down, near enough to the view where the lock-on starts to
        # be updated (its dying animation ends the level; on level 3, where its health bar is drawn,
        # in the view, x 400); objects of kinds 10 and 13 load sets 18 (the boss's) and 44 (the puff
        # spawned where it is defeated)
        recs += record(5, 21, 400 if n == 2 else 480, 240, 0, 0, 0, 20, 36, *([0] * 10))
        for uid, kind in ((22, 10), (24, 13)):
            recs += record(4, uid, 460, 200, kind, 0, 0, 20, 0, 0, 0)
    # script 1: one block (type 0), two steps. Frame 0: letterbox in (37, 2), skippable (37, 12),
    # event 102 on no entity (-1): the bottom dialog bar showing lines 0..1 of the level table,
    # delay 0 = advanced by fire, the track paused until it closes. Frame 1: letterbox out (37, 3),
    # event 102 on the first soldier (uid 3): its balloon with line 2, on a timer (delay 0 = 30),
    # and the red border flash (39, 7).
    step = struct.pack("<HbBhBh", 0, 3, 37, 2, 37, 12) + struct.pack("<BhBhhh", 102, -1, 0, 0, 1, 0)
    # On levels 3 and 9 frame 1 also starts the lock-on on the boss (37, 21: player state 34).
    lock = n in (2, 8)
    step += struct.pack("<HbBh", 1, 4 if lock else 3, 37, 3) + struct.pack("<BhBhhh", 102, 3, 0, 2, 2, 0)
    step += struct.pack("<Bhhh", 39, 7, 0, 0) + (struct.pack("<Bh", 37, 21) if lock else b"")
    script = struct.pack("<bHBH", 2, 1, 1, 0) + bytes([0, 0]) + struct.pack("<H", 2) + step
    # script 2 (level 6's start): event 100 on the player (uid 1), sub-event 1, value 0: updateIdleState
    script += struct.pack("<HBH", 2, 1, 0) + bytes([0, 0]) + struct.pack("<H", 1) + struct.pack("<HbBhhh", 0, 1, 100, 1, 1, 0)
    # layers: header (width, height), tile plane (255 = empty; a border of tile 0 on the first
    # layer), flag plane. The map edge blocks.
    tiles = bytes(0 if x in (0, W - 1) or y in (0, H - 1) else 255
                  for y in range(H) for x in range(W))
    empty = bytes([255] * (W * H))
    header = shorts([W, H])
    layers = [(RAW, header), (RAW, tiles), (RAW, bytes(W * H)),
              (RAW, header), (RAW, empty), (RAW, bytes(W * H)),
              (RAW, header), (RAW, empty), (RAW, bytes(W * H))]
    # collision plane (Game.tileAt reads value + 1): 0 everywhere, but left of the player's start
    # (tiles 0..2 of row 12) 13, tile 14, where '*' hides the player (Player state 53); not on
    # level 4, where tile 14 is not walkable. Below the start, the player's moves over tiles
    # (Player states 44..51): tile 21 at column 3 of row 15 (ledge down from row 14, up from row 16);
    # tiles 22 at column 5 of rows 15..17 (moves over them, right and left; the player walks around
    # a lone one); a ladder at column 2, tile 12 on row 18 over tile 13 on row 19 (climbed down from
    # row 17, up from row 20); on row 23, the lowest the player walks to, tiles 15, 23, 15 at columns
    # 5..7 (step up right from column 5, onto row 22 where tiles 15, 24, 15 at columns 7..9 give the
    # step down left); a pit (tile 16) at column 5 of row 20
    collision = bytearray(W * H)
    if n != 4:
        collision[12 * W:12 * W + 3] = bytes([13] * 3)
        collision[15 * W + 3] = 20
        for y in (15, 16, 17):
            collision[y * W + 5] = 21
        collision[18 * W + 2], collision[19 * W + 2] = 11, 12
        collision[23 * W + 5:23 * W + 8] = bytes([14, 22, 14])
        collision[22 * W + 7:22 * W + 10] = bytes([14, 23, 14])
        collision[20 * W + 5] = 15
    return pack([(RAW, recs), (RAW, script), (RAW, bytes(collision))] + layers)


def main():
    packs = {
        0: pack([]),
        1: pack([(RAW, png())]),
        # /2: 0, 1 angle tables; 2 sound priorities; 4 unused; 6 weapon table, 7 ints for each
        # of 8 modes ([1] = shot damage, [5] = HUD icon animation); 7 sound timeouts
        2: pack([(INTS, ints(list(range(0, 256, 16)))), (INTS, ints(list(range(0, 256, 16)))),
                 (BYTES, bytes([5] * 37)), (RAW, b""), (INTS, ints([0])), (RAW, b""),
                 (INTS, ints(sum(([10, 1, 5, 10, 30, 6 + m, 0] for m in range(8)), []))),
                 (INTS, ints([1000] * 37))]),
        3: pack([(RAW, b"")] * 11),
        4: pack([(RAW, strings(GLOBAL))] + [(RAW, strings(level_lines(n))) for n in range(LEVELS)]),
        5: pack([(RAW, page(p in LIST_PAGES)) for p in range(23)]),
        6: pack([(SHORTS, shorts([1, 32, 2])), (RAW, sprite(5, 8, FONT_COLOURS)),
                 (RAW, sprite(5, 8, FONT_COLOURS))]),
        12: pack(sprites(3)),
        22: pack(sprites(8)),
        23: pack([(MIDI, b"")] * 37),
        24: pack(sprites(8) + [(RAW, sprite(16, 16, marker=True))] + sprites(23)  # 8: the marker's
                 + [(RAW, sprite(16, 16, steps=2))] + sprites(22)),  # 32: the tank's, its
                                        # aim tracks read anim-frame 1 (Creature.computeBounds)
    }
    for p in range(7, 12):
        packs[p] = pack(sprites(3, 20, 20))
    for n in range(LEVELS):
        packs[13 + n] = level_map(n)
    os.makedirs(OUT, exist_ok=True)
    for p, data in sorted(packs.items()):
        with open(os.path.join(OUT, str(p)), "wb") as f:
            f.write(data)


if __name__ == "__main__":
    main()
