#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the seven bank files and the named files.

Each module below gives entries(): {resource id: bytes}, and may give files(): {name: bytes}.
Resource id = bank * 256 + entry. A bank file is: int N, N big-endian int offsets (relative to
the end of the table), then the data; a bank holding E entries has N = E + 1 offsets.
Run: python3 tools/res/build.py
"""
import os
import struct
import sys

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import battle
import images
import items
import texts

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'resources')
BANK_FILES = ['0.bin', '1.bin', '2.bin', '3.bin', '4.bin', '5.bin', '6.bin']


def bank(entries):
    """Bank bytes for {entry index: bytes}; missing entries below the highest are empty."""
    count = max(entries) + 1 if entries else 0
    offsets, data = [], b''
    for e in range(count):
        offsets.append(len(data))
        data += entries.get(e, b'')
    offsets.append(len(data))
    return struct.pack('>i', len(offsets)) + b''.join(struct.pack('>i', o) for o in offsets) + data


def main():
    banks = [dict() for _ in BANK_FILES]
    files = {}
    for module in (images, texts, items, battle):
        for rid, data in module.entries().items():
            b, e = rid >> 8, rid & 0xFF
            if e in banks[b]:
                raise SystemExit('resource %d given twice' % rid)
            banks[b][e] = data
        if hasattr(module, 'files'):
            files.update(module.files())
    os.makedirs(OUT, exist_ok=True)
    for name, entries in zip(BANK_FILES, banks):
        files[name] = bank(entries)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
