"""Text bank (bank 1): placeholder entries that name their table and index, read by Strings and
Midlet.loadLinesResource. UTF-8, one entry per line, each line ending in '\\r'; '~' splits a list.

256 Equipment words: line 2(g-1) prefixes, 2(g-1)+1 suffixes of group g = 1..9
257 item names, 261 encyclopedia: one line per item symbol (< 91)
258 lists: 0..'B' campaign message pages (7 gets a report as page 1), 'C'..'J' mission strings
259 / 262 labels of the campaign / battle set, up to 0xBB (structure names 0xB0 + type, 0xBB the
    save and load row);
260 / 263 their messages, up to '.', 0 and 2 being soft-key triples. Both sets hold every index,
    as the menus, dialogs and hint box read the same ones in either.
"""

MISSION_STRINGS = 8  # strings per mission list (ScriptRunner fn 71 index)


def table(rid, lines):
    return {rid: ''.join(line + '\r' for line in lines).encode('utf-8')}


def parts(rid, i, n):
    return '~'.join('%d.%d.%d' % (rid, i, p) for p in range(n))


def entries():
    e = table(256, ['256.%da 256.%db' % (i, i) for i in range(18)])
    for rid, size in ((257, 91), (261, 91), (259, 0xBC), (262, 0xBC)):
        e.update(table(rid, ['%d.%d' % (rid, i) for i in range(size)]))
    e.update(table(258, [parts(258, i, 2 if i < 67 else MISSION_STRINGS) for i in range(75)]))
    for rid in (260, 263):
        e.update(table(rid, [parts(rid, i, 3) if i in (0, 2) else '%d.%d' % (rid, i) for i in range(47)]))
    return e
