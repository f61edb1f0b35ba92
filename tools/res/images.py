"""Blank placeholder images: {id: (width, height, frame width, frame height[, style])}.

Every image is an indexed PNG with PLTE and tRNS (Midlet.loadImageRaw parses them). Each frame
shows a 1-px white outline with its corners left out (white = coverage in blue for the tinted
images; corner (0,0) stays transparent for the alpha probe on resource 4). Style 'dia' draws the
40x19 iso diamond instead, 'fill' a flat white area, 'bg' a flat opaque dark tile.
"""
import png

# Turret sheets: the extent of Turret.frameTable over the 8 facings of each symbol.
TURRETS = {512: (47, 35), 513: (47, 37), 530: (27, 19), 531: (52, 31), 538: (22, 16), 539: (47, 28),
           541: (52, 33), 542: (43, 107), 543: (46, 41), 545: (27, 19), 546: (18, 14), 548: (47, 30),
           550: (48, 29), 551: (48, 32), 552: (46, 27), 559: (51, 21), 562: (54, 28), 564: (50, 33)}

TABLE = {
    1: (8, 8, 8, 8, 'fill'), 2: (32, 32, 32, 32), 3: (32, 8, 32, 8), 4: (285, 12, 19, 12),
    5: (32, 32, 32, 32), 7: (285, 6, 19, 6), 8: (375, 32, 25, 32), 9: (224, 16, 16, 16),
    10: (495, 25, 33, 25), 11: (24, 1536, 24, 24), 12: (24, 1536, 24, 24), 13: (24, 384, 24, 24),
    14: (96, 16, 16, 16), 16: (256, 64, 64, 64), 17: (256, 64, 64, 64), 22: (513, 257, 513, 257),
    514: (40, 76, 40, 19), 515: (96, 48, 24, 24), 518: (140, 105, 35, 35), 519: (51, 806, 51, 62),
    521: (40, 19, 40, 19, 'dia'), 522: (40, 40, 40, 40), 524: (72, 17, 18, 17), 525: (144, 18, 18, 18),
    526: (16, 16, 16, 16), 527: (76, 17, 19, 17), 528: (72, 18, 18, 18), 529: (52, 18, 13, 18),
    532: (140, 105, 35, 35), 533: (32, 246, 32, 41), 534: (16, 8, 16, 8), 535: (24, 384, 24, 24),
    536: (16, 16, 16, 16), 540: (140, 70, 35, 35), 547: (140, 105, 35, 35), 549: (18, 54, 18, 18),
    553: (140, 105, 35, 35), 554: (16, 208, 16, 16), 555: (40, 19, 40, 19, 'dia'), 556: (32, 16, 32, 16),
    557: (60, 30, 60, 30), 558: (40, 24, 40, 24), 561: (20, 168, 20, 21), 563: (20, 299, 20, 23),
    565: (140, 105, 35, 35), 566: (120, 19, 40, 19, 'dia'), 573: (36, 12, 12, 12),
    1280: (216, 91, 8, 13), 1281: (119, 10, 7, 10), 1282: (216, 91, 8, 13), 1283: (16, 256, 16, 16),
    1286: (60, 12, 12, 12), 1287: (48, 16, 16, 16), 1290: (120, 60, 120, 60), 1291: (120, 60, 120, 60),
    1292: (120, 60, 120, 60), 1293: (120, 60, 120, 60), 1294: (120, 60, 120, 60), 1295: (120, 60, 120, 60),
    1296: (88, 8, 8, 8), 1538: (308, 330, 308, 330),
}
TABLE.update((i, (w, h, w, h)) for i, (w, h) in TURRETS.items())
TABLE.update((i, (16, 16, 16, 16, 'bg')) for i in range(18, 22))
TABLE.update((i, (40, 1216, 40, 19, 'dia')) for i in range(567, 573))
TABLE.update((i, (80, 80, 80, 80)) for i in range(768, 800))
TABLE.update((i, (64, 96, 64, 96)) for i in (516, 517, 520, 523, 560, 574) + tuple(range(1536, 1546)) if i != 1538)


def _outline(x, y, fw, fh):
    fx, fy = x % fw, y % fh
    return (fx in (0, fw - 1)) != (fy in (0, fh - 1))


def _diamond(x, y, fw, fh):
    fx, fy = x % fw, y % fh
    half = (fh - 1) // 2
    d = round(half * (1 - abs(fx - (fw - 1) / 2) / ((fw - 1) / 2)))
    return fy in (half - d, half + d)


def image(w, h, fw, fh, style=''):
    """The placeholder PNG for one table row."""
    if style == 'bg':
        return png.indexed(w, h, [(40, 40, 40)], [255])
    test = {'fill': lambda x, y, a, b: True, 'dia': _diamond}.get(style, _outline)
    return png.indexed(w, h, [(0, 0, 0), (255, 255, 255)], [0, 255], lambda x, y: int(test(x, y, fw, fh)))


def entries():
    return dict((i, image(*row)) for i, row in TABLE.items())
