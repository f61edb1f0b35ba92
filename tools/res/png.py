"""Minimal PNG writers (zlib + CRC-32 from the standard library)."""
import struct
import zlib


def _chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xFFFFFFFF)


def rgba(width, height, pixel=lambda x, y: (0, 0, 0, 0)):
    """A truecolour+alpha PNG; pixel(x, y) gives (r, g, b, a)."""
    raw = b''.join(b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width)) for y in range(height))
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + _chunk(b'IDAT', zlib.compress(raw, 9)) + _chunk(b'IEND', b''))


def indexed(width, height, palette, alphas, index=lambda x, y: 0):
    """An 8-bit palette PNG with PLTE and tRNS; palette is [(r, g, b)], alphas [a] (len <= palette)."""
    raw = b''.join(b'\0' + bytes(index(x, y) for x in range(width)) for y in range(height))
    return (b'\x89PNG\r\n\x1a\n' + _chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0))
            + _chunk(b'PLTE', b''.join(bytes(c) for c in palette)) + _chunk(b'tRNS', bytes(alphas))
            + _chunk(b'IDAT', zlib.compress(raw, 9)) + _chunk(b'IEND', b''))
