"""Item table, resource 6, read by ItemRegistry (big-endian records until the end).

Record: u16 symbol; s32 price (Piece.buyPrice and sellPrice); s32 stock (initial Piece.threshold, -1 unlimited);
u8 state << 4 | kind << 1; 4 x u16 0; s32 level; s32 icon (frame of image 11, Piece.index);
u8 n + n x (u16 symbol, s32 amount): row 0, paid when production starts; the same for row 1,
supplied minute by minute; u8 0 (no slots); u16 0.
State 0 available while stock != 0, 1 and 3 stock, 2 rate per minute. Kind 0 research (the
production menu lists kind 0 in state 1), 1 goods and counters, 4 perk (state 3 marks it for battle).
Icons: 0 counters, 1 research, 2 hulls, 3 weapons, 4 battle pickups, 5 rewards, 6 perks.
"""
import struct

TIME, MONEY = '\0', '\1'


def item(symbol, state, kind, price=0, icon=0, stock=0, row0=(), row1=()):
    rec = struct.pack('>Hiib8xii', ord(symbol), price, stock, state << 4 | kind << 1, 0, icon)
    for row in (row0, row1):
        rec += struct.pack('>b', len(row)) + b''.join(struct.pack('>Hi', ord(s), n) for s, n in row)
    return rec + struct.pack('>bH', 0, 0)


def research(symbol, price, minutes, stock=0, more=()):
    return item(symbol, 1, 0, 0, 1, stock, [(MONEY, price)], [(TIME, minutes)] + list(more))


def entries():
    table = [item(TIME, 2, 1), item(MONEY, 1, 1)]
    table += [research('\2', 10000, 120, 0, [('+', 1)]), research('\n', 20000, 240)]
    # The story items: the campaign tests their stock for -1 before the next story contract.
    table += [research(s, 30000, 360, -1) for s in '\4\5\x18#']
    table += [item(s, 1, 1, 30000, 2) for s in '*78']
    table += [item(s, 1, 1, 10000, 3) for s in '23456']
    table += [item(s, 1, 1, 15000, 3) for s in '9:;<=>?@ABC']
    table += [item(s, 1, 1, 5000, 3) for s in 'DE\')']
    table += [item(s, 1, 1, 1000, 4) for s in '%&(+,-./01']
    table += [item(s, 1, 1, 0, 5) for s in 'FGHIJ']
    table += [item(s, 0, 1) for s in 'PQR']
    table += [item(s, 3, 4, 0, 6) for s in 'LMNOSTUVWXYZ']
    return {6: b''.join(table)}
