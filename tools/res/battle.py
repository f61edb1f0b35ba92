"""Battle data: the structure table 544, the mission levels 1024+n, /n.dat and /m.bin.

544 (BattleMap.loadLevelData): u8 118, u8 2, u16 count, records in the StructureType(DataInputStream)
layout, then the gate table: u16 groups, u16 rows, per group u8 n and n x (u16 partner, u16
replacement, u16 gate, u8 direction flags).
Level 1024+n (BattleMap's mission constructor): u8 118, u8 0, tile sheets, part sheets, 6 bytes,
player HQ cells, enemy spawn cells, u8 cols, u8 rows, cells column by column, structures, u8 script.
/n.dat (TileDef.loadTiles): u8 118, u8 0, s32 count, TileDef records; /m.bin: 30x30 blocks at the
byte offsets the records give, each the cells and the structures of one quadrant of a random map.
A cell is one top layer on tile sheet 0 (frames 0/1 as a checker): 2 bytes.
Sheets: tiles 567 (floor) and 571 (the decals the battle draws: craters, fire, wrecks, frames
1024..1058); parts 768 (80x80, every part a rectangle from its top-left corner).
"""
import struct

import missions

# Flag bits of a structure type, in the order of the StructureType fields.
CHAINED, DROPS, LINKABLE, SOUND, GATE, SOLID, LOW, HIGH = 1, 2, 4, 8, 16, 32, 64, 128
PASS_H, PASS_V, SIDE, TOP, TALL, DECO, PRIMARY, SECONDARY = 256, 512, 1024, 2048, 4096, 8192, 16384, 32768
# Walkable, passable, no cover, not hit by shots.
OPEN = SOLID | LOW | HIGH | PASS_H | PASS_V | SIDE | TOP | DECO
# Parts (sheet, srcX, srcY, w, h, offX, offY): relative to the anchor cell's centre.
BLOCK, LOW_BLOCK, BIG = (0, 0, 0, 40, 40, -20, -31), (0, 0, 0, 40, 20, -20, -11), (0, 0, 0, 80, 60, -40, -51)
RUBBLE = 1026  # decal frame (sheet 4, frame 2) left where a structure is gone
LABEL = 0xB0  # label of type t in the battle text set 262: LABEL + t

# id: (kind, size, hit points, next id (type if CHAINED, else decal frame, -1 none), flags, resistance %, parts)
TYPES = {
    1: (0, 1, 200, 2, CHAINED, 20, [BLOCK]),  # wall, becomes a damaged wall
    2: (0, 1, 100, RUBBLE, 0, 0, [BLOCK]),  # damaged wall
    3: (0, 1, 60, -1, HIGH | PASS_H | PASS_V | SIDE, 0, [LOW_BLOCK]),  # crate: low cover
    4: (0, 1, 30, 5, CHAINED | DROPS | TALL | HIGH | PASS_H | PASS_V | SIDE, 0, [LOW_BLOCK]),  # fuel barrel: explodes
    5: (0, 1, 10, RUBBLE, OPEN, 0, [LOW_BLOCK]),  # burnt barrel
    6: (6, 1, 150, -1, GATE | SOLID, 20, [BLOCK]),  # gate: a unit walking into it opens it
    8: (8, 1, 300, RUBBLE, 0, 50, [BLOCK]),  # gate post (the gate's partner, one cell up)
    9: (9, 1, 300, RUBBLE, 0, 50, [LOW_BLOCK]),  # open gate post
    10: (0, 2, 400, RUBBLE, PRIMARY | SOUND, 30, [BIG]),  # enemy spawner: an objective
}
# (partner, replacement, gate, flags 0: partner at gate y - 1). The tutorial has one, between the HQ and the enemy.
GATES = [(8, 9, 6, 0)]


def structure(tid):
    kind, size, hp, nxt, flags, res, parts = TYPES[tid]
    rec = struct.pack('>HHbBBBBBBHhH', tid, LABEL + tid, kind, 0, 0, size, size, 0, 0, hp, nxt, flags)
    rec += bytes([res] * 8) + bytes(8) + bytes([len(parts)])
    return rec + b''.join(struct.pack('>bhhhhhhb', *p, 0) for p in parts)


def structure_table():
    data = struct.pack('>BBH', 118, 2, len(TYPES)) + b''.join(structure(t) for t in sorted(TYPES))
    data += struct.pack('>HHB', 1, len(GATES), len(GATES))
    return data + b''.join(struct.pack('>HHHB', *g) for g in GATES)


def cells(cols, rows):
    return b''.join(bytes([0x20, (x + y) & 1]) for x in range(cols) for y in range(rows))


def structures(items):
    return struct.pack('>H', len(items)) + b''.join(struct.pack('>BBH', x, y, t) for x, y, t in items)


def points(cells_xy):
    return bytes([len(cells_xy)]) + b''.join(bytes(p) for p in cells_xy)


def check(cols, rows, hq, spawns, items):
    """Footprints inside the map and apart; HQ and spawn cells keep their 2x2 block free."""
    used = {}
    for x, y, t in items:
        n = TYPES[t][1]
        for c in [(x - i, y - j) for i in range(n) for j in range(n)]:
            assert 0 <= c[0] < cols and 0 <= c[1] < rows and c not in used, (x, y, t)
            used[c] = t
    for x, y in hq + spawns:
        for c in [(x, y), (x - 1, y), (x, y - 1), (x - 1, y - 1)]:
            assert 0 <= c[0] < cols and 0 <= c[1] < rows and c not in used, (x, y)
    return used


def wall(x, y, dx, dy, n, t=1):
    return [(x + i * dx, y + i * dy, t) for i in range(n)]


def layout(n):
    """(cols, rows, HQ cells, spawn cells, structures) of mission n."""
    if n == 7:  # the boss map: the boss keeps to columns 7..27 and rows 2..27, and starts at (10..11, 14..15)
        crates = [(14, 8, 3), (20, 12, 3), (16, 19, 3), (22, 20, 3), (12, 22, 3), (25, 7, 3)]
        return 30, 30, [(21, 25), (25, 24)], [], crates + wall(3, 10, 0, 1, 4) + wall(3, 20, 0, 1, 4)
    cols, rows = [(16, 16), (18, 18), (20, 16), (18, 18), (22, 18), (20, 20), (24, 20), None, (22, 22), (24, 24)][n]
    hq = [(3, 3)] if n == 0 else [(3, 3), (3, rows - 4)]
    spawns = [(cols - 3, rows - 3), (cols - 3, rows // 2), (cols // 2, rows - 3), (cols - 3, 4)]
    if n >= 4:
        spawns.append((cols - 8, 4))
    if n in (1, 2, 8, 9):  # story maps fought while no enemy kind is open (GameState.level 0): the spawner alone
        spawns = []
    wx, hy = cols // 2 - 2, rows // 2 + 1
    items = wall(wx, 2, 0, 1, 4) + wall(2, hy, 1, 0, 3) + wall(wx + 3, hy, 1, 0, 3)
    items += [(6, 7, 3), (wx + 2, 4, 3), (wx + 2, hy - 3, 3), (5, rows - 3, 3), (cols - 6, 7, 3), (wx - 2, hy + 2, 4)]
    if n == 0:
        items += [(5, 9, 6), (5, 8, 8)]
    if n in (1, 2, 5, 8, 9):
        items.append((cols - 5, hy + 3, 10))
    return cols, rows, hq, spawns, items


def level(n):
    cols, rows, hq, spawns, items = layout(n)
    check(cols, rows, hq, spawns, items)
    return (bytes([118, 0, 2, 0, 4, 1, 0]) + bytes(6) + points(hq) + points(spawns) + bytes([cols, rows])
            + cells(cols, rows) + structures(items) + missions.script(n))


def block(n):
    """Random-map block n: open ground with a wall, crates and a barrel; HQ (4, 4)."""
    items = wall(14, 6, 0, 1, 4) + wall(6, 16, 1, 0, 4) + [(10, 10, 3), (20, 18, 3), (17, 24, 3), (24, 15, 4)]
    if n:
        items += wall(20, 8, 1, 0, 4) + [(9, 21, 3)]
    check(30, 30, [(4, 4)], [(25, 25), (25, 12), (12, 25)], items)
    return cells(30, 30) + structures(items)


def tiledef(kind, variant, offset):
    """Every edge 0, so any four blocks of a kind fit together (TileDef.findTileSequence)."""
    return (bytes([2, 0, 4, 1, 0, 0, 0, 0, 0, kind, variant]) + points([(4, 4)])
            + points([(25, 25), (25, 12), (12, 25)]) + struct.pack('>i', offset))


def entries():
    data = {544: structure_table()}
    for n in range(10):
        data[1024 + n] = level(n)
    return data


def files():
    blocks = [block(0), block(1)]
    defs = [tiledef(k, v, (k + v) % 2 * len(blocks[0])) for k in (0, 1) for v in range(5)]
    return {'n.dat': struct.pack('>BBi', 118, 0, len(defs)) + b''.join(defs), 'm.bin': b''.join(blocks)}
