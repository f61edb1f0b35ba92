"""Mission scripts: script(n) gives the bytes after a level's structures: the s8 flag, then the
program ScriptRunner reads (script-resources.md §1.2), or a lone 0 for no script.

program() assembles blocks (ids, params, body): a body is a list of instructions (tuples of ints,
a str operand naming a label) and labels (a lone str); a block header is (id, -1, n, type/id pairs).
"""
import struct

INT, BUILDING, TILE, BOOL, UNIT, STRING = 1, 2, 3, 4, 5, 7
RET, NOT, GE, EQ, OR, SET, INC, LIT = 0, 65536, 0xDFFF, 0x8FFF, 0x6FFF, 0xFFFF, 65538, 65542
CMD, FN, JMP, JZ = 65549, 65550, 65551, 65552


def program(variables, blocks):
    table, code, labels = [], [], {}
    for ids, params, body in blocks:
        table += [x for i in ids for x in (i, len(code))]
        code += [ids[0], -1, len(params)] + [x for p in params for x in p]
        for ins in body:
            if isinstance(ins, str):
                labels[ins] = len(code)
            else:
                code += ins
    code = [labels[x] if isinstance(x, str) else x for x in code]
    ints = [x for v in variables for x in v]
    return (b'\1' + struct.pack('>H%di' % len(ints), len(ints), *ints)
            + struct.pack('>H%di' % len(table), len(table), *table)
            + struct.pack('>i%di' % len(code), len(code), *code))


# Globals of the tutorial's script.
I, ZERO, ONE, NONE, X, Y, KILLS, GOAL, TURN, LAST, CX, CY, B, B2, SHOWN, WON, T, FOE, J, END = range(100, 120)
S = range(120, 128)  # mission strings 0..7: the intro dialog, then the reinforcement dialog
P = 200  # first parameter id

TUTORIAL = program(
    [(INT, v) for v in (I, ZERO, ONE, NONE, X, Y, KILLS, GOAL, TURN, LAST, CX, CY, J, END)]
    + [(BOOL, v) for v in (B, B2, SHOWN, WON)] + [(TILE, T), (UNIT, FOE)] + [(STRING, s) for s in S], [
        # 1, on load: constants, and the enemy that arrives on turn 1 (made now, so its images load with the map's)
        ((1,), [], [(LIT, ONE, 1), (LIT, NONE, -1), (LIT, X, 7), (LIT, Y, 10), (LIT, GOAL, 2), (LIT, LAST, 6),
                    (FN, FOE, 56), (RET, 0)]),
        # 2, at start: the eight mission strings
        ((2,), [], [x for s in S for x in ((FN, s, 71, I), (INC, I, ONE))] + [(RET, 0)]),
        # 8, every frame: the intro dialog once, then victory once two enemies are down or turn 6 has come
        ((8,), [], [(JZ, SHOWN, 'intro'), (GE, B, KILLS, GOAL), (GE, B2, TURN, LAST), (OR, B, B, B2), (JZ, B, 'end'),
                    (JZ, WON, 'win'), (JMP, 'end'),
                    'win', (LIT, WON, 1), (CMD, 41), (JMP, 'end'),
                    'intro', (LIT, SHOWN, 1), (CMD, 72) + tuple(S[0:4]), 'end', (RET, 0)]),
        # 5, 6, 7: any answer closes the dialog
        ((5, 6, 7), [], [(CMD, 73), (RET, 0)]),
        # 11, a structure is destroyed: its cell loses its floor, and the camera goes there
        ((11,), [(BUILDING, P)], [(FN, CX, 158, P), (FN, CY, 159, P), (FN, T, 43, CX, CY), (CMD, 44, T, ZERO, NONE),
                                  (CMD, 55, T), (RET, 0)]),
        # 12, a unit is killed (killer, victim): an enemy victim counts, and the console shows the count
        ((12,), [(UNIT, P + 1), (UNIT, P + 2)], [(FN, B, 129, P + 2), (NOT, B, B), (JZ, B, 'mine'), (INC, KILLS, ONE),
                                                 (CMD, 128, KILLS), 'mine', (RET, 0)]),
        # 14, a player turn starts (turn count): the count is kept. On turn 1 the enemy made on load arrives at
        # (7, 10), the camera goes there, the row (5..9, 10) comes out of the fog and the arrival cell loses its floor.
        ((14,), [(INT, P + 3)], [(SET, TURN, P + 3), (EQ, B, P + 3, ONE), (JZ, B, 'later'),
                                 (FN, B, 57, X, Y, FOE, ONE), (FN, T, 43, X, Y), (CMD, 55, T), (LIT, J, 5), (LIT, END, 9),
                                 'row', (CMD, 257, J, Y), (INC, J, ONE), (GE, B, END, J), (JZ, B, 'hole'), (JMP, 'row'),
                                 'hole', (CMD, 44, T, ZERO, NONE), (CMD, 72) + tuple(S[4:8]), 'later', (RET, 0)]),
    ])


def script(n):
    return TUTORIAL if n == 0 else b'\0'
