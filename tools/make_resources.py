#!/usr/bin/env python3
"""Writes the game's resource files src/main/resources/r0, r1, r2 and text from the readable
sources beside it: texts.txt (one text a line), tables.txt (the menu tables) and levels.txt (the
levels and their briefings). Run from anywhere: python3 tools/make_resources.py
The art is blank placeholders: flat ARGB4444 colours of a sensible size."""
import os
import struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
R1 = 12259                # r1 starts here in the resource space; r0 starts at 0
LEVEL_BLOCK = 8192        # the size of r2, as GameCanvas.setupLevel reads it
TILES = '.#~oSTF^>v<@'    # road, wall, water, barrel, start, target, finish, 4 ramps, spin
BINDINGS = [3, 1, 12, 13, 14, 15, 16, 5, 7, 0, 10]


def sprite(w, h, colours, cols=1, rows=1):
    """Flat colours in cols x rows blocks, two 4-bit pixels a byte, low nibble first."""
    data = struct.pack('>iiB', w, h, len(colours)) + struct.pack('>%dH' % len(colours), *colours)
    pixels = [(x * cols // w + y * rows // h * cols) % len(colours)
              for y in range(h) for x in range(w)] + [0]
    return data + bytes(pixels[i] | pixels[i + 1] << 4 for i in range(0, w * h, 2))


def put(buf, base, at, data, room):
    assert len(data) <= room, (at, len(data), room)
    buf[at - base:at - base + len(data)] = data


def lines(name):
    with open(os.path.join(HERE, name), encoding='utf-8') as f:
        return [l.rstrip('\n') for l in f if l.strip() and not l.startswith('# ')]


def main():
    texts = [''] * 100
    for line in lines('texts.txt'):
        index, _, text = line.partition(' ')
        texts[int(index)] = text

    # Levels: a map of tiles (high bit: a place of the briefing) after its width and height.
    int_data = [0] * 73
    block = bytearray()
    level = None
    for line in lines('levels.txt') + ['level end']:
        words = line.split()
        if words[0] == 'level':
            if level is not None:
                rows = level['map']
                w, h = len(rows[0]), len(rows)
                assert all(len(r) == w for r in rows), level['n']
                tiles = [TILES.index(c) for r in rows for c in r]
                assert sum(t >= 4 for t in tiles) <= 32, level['n']
                # Objects are numbered from the bottom row up, and so are the briefing's texts.
                order = [r * w + c for r in reversed(range(h)) for c in range(w)]
                briefed = []
                for symbol, text in level['brief']:
                    i = next(i for i in order if rows[i // w][i % w] == symbol and
                             i not in [b[0] for b in briefed])
                    tiles[i] |= 0x80
                    briefed.append((i, text))
                briefed.sort(key=lambda b: order.index(b[0]))
                n = level['n']
                int_data[n * 8:n * 8 + 8] = [len(block), level['time'], level['required'],
                                             0, 0, 0, level['nobriefing'], len(texts) - 100]
                texts += [b[1] for b in briefed]
                block += bytes([w, h] + tiles)
            if words[1] != 'end':
                level = {'n': int(words[1]), 'time': int(words[3]), 'required': int(words[5]),
                         'nobriefing': int('nobriefing' in words), 'map': [], 'brief': []}
        elif words[0] == 'brief':
            level['brief'].append((words[1], line.split(' ', 2)[2]))
        else:
            level['map'].append(line.strip())
    int_data[72] = len(texts) - 100
    assert len(block) <= LEVEL_BLOCK

    r0 = bytearray(R1)
    put(r0, 0, 0, sprite(96, 96, [0xF888]), 0x1789)
    put(r0, 0, 0x1789, sprite(48, 48, [0xF888]), 0x5B5)
    put(r0, 0, 0x1D3E, sprite(64, 64, [0xF888]), 0xB15)
    put(r0, 0, 0x2BC3, sprite(44, 24, [0xF725]), 0x420)

    r1 = bytearray(27591)
    put(r1, R1, 14355, sprite(64, 80, [0xF999]), 0xA15)
    put(r1, R1, 0x5319, sprite(30, 40, [0xF236]), 0x2A7)
    put(r1, R1, 0x55C0, sprite(6, 40, [0xF236]), 0x87)
    put(r1, R1, 22087, sprite(80, 32, [0xF333]), 0x537)
    put(r1, R1, 23422, sprite(80, 48, [0xFF00, 0xFFF0, 0xF0F0], 1, 3), 2425)
    put(r1, R1, 0x64F7, sprite(48, 16, [0xFB73, 0xFCCC, 0xFFD0], 3, 1), 0x193)
    put(r1, R1, 0x7CA4, struct.pack('>73i', *int_data), 0x124)
    put(r1, R1, 32200, bytes(BINDINGS), 11)
    at = end = 0
    for line in lines('tables.txt') + ['table 0 0']:
        words = line.split()
        if words[0] == 'table':
            assert at == end, 'table %d is not full' % at
            at = int(words[1])
            end = at + int(words[2])
        else:
            put(r1, R1, at, struct.pack('>3h', *map(int, words[:3])), end - at)
            at += 6

    text = b''.join(struct.pack('>H', len(t.encode())) + t.encode() for t in texts)
    assert sum(len(t) for t in texts) <= 14848
    for name, data in (('r0', r0), ('r1', r1), ('r2', block.ljust(LEVEL_BLOCK, b'\0')),
                       ('text', text)):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


main()
