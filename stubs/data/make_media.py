#!/usr/bin/env python3
"""Writes the placeholder media of the article feeds to stubs/data/files (served at /files/<name>):
briefing.wav, one second of a 440 Hz tone (8 kHz, 8-bit mono), and festival.avi, an uncompressed
32x18 video of two seconds in which a red square crosses a blue ground. Plain Python only.

Run from anywhere: python3 stubs/data/make_media.py
"""
import math
import os
import struct
import wave

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'files')


def write_wav(path):
    rate = 8000
    with wave.open(path, 'wb') as w:
        w.setnchannels(1)
        w.setsampwidth(1)
        w.setframerate(rate)
        w.writeframes(bytes(128 + int(60 * math.sin(2 * math.pi * 440 * i / rate)) for i in range(rate)))


def chunk(kind, data):
    return kind + struct.pack('<I', len(data)) + data + (b'\0' if len(data) % 2 else b'')


def riff_list(kind, data):
    return chunk(b'LIST', kind + data)


def write_avi(path, width=32, height=18, fps=6, count=12):
    frames = []
    for n in range(count):
        left = n * (width - 8) // (count - 1)
        rows = []
        for y in range(height - 1, -1, -1):  # bottom-up rows of BGR pixels
            rows.append(b''.join(b'\x30\x30\xe0' if left <= x < left + 8 and 5 <= y < 13 else b'\xb0\x60\x20'
                                 for x in range(width)))
        frames.append(b''.join(rows))
    size = len(frames[0])
    avih = struct.pack('<14I', 1000000 // fps, size * fps, 0, 0x10, count, 0, 1, size, width, height, 0, 0, 0, 0)
    strh = struct.pack('<4s4sI2HIIIIIIiI4h', b'vids', b'DIB ', 0, 0, 0, 0, 1, fps, 0, count, size, -1, 0,
                       0, 0, width, height)
    strf = struct.pack('<IiiHHIIiiII', 40, width, height, 1, 24, 0, size, 0, 0, 0, 0)
    hdrl = riff_list(b'hdrl', chunk(b'avih', avih) + riff_list(b'strl', chunk(b'strh', strh) + chunk(b'strf', strf)))
    movi = riff_list(b'movi', b''.join(chunk(b'00db', f) for f in frames))
    idx1 = chunk(b'idx1', b''.join(struct.pack('<4sIII', b'00db', 0x10, 4 + i * (size + 8), size)
                                   for i in range(count)))
    with open(path, 'wb') as f:
        f.write(chunk(b'RIFF', b'AVI ' + hdrl + movi + idx1))


if __name__ == '__main__':
    os.makedirs(FILES, exist_ok=True)
    write_wav(os.path.join(FILES, 'briefing.wav'))
    write_avi(os.path.join(FILES, 'festival.avi'))
