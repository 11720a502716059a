#!/usr/bin/env python3
"""Writes the placeholder images and the bundled generation 0 of the app definition's images.

Each image is one solid shape in its own colour. They go to stubs/data/files/<name>.png, which the
stand-in server serves at http://127.0.0.1:47130/files/<name>.png. Then, for the bundled definition
src/main/assets/appDef.json.0, it writes src/main/assets/fileHash.0 (one image URL a line, in the order
UpdateChecker stores a generation: splash, background, header image, then the icon of every page in
the app definition's page order) and src/main/assets/<i>.0 (the bytes of the i-th URL). Page icons
are made 112x112, the size UpdateChecker asks image.php for, so the bundled bytes are what the server
answers. Plain Python: zlib and struct only.

Run from anywhere: python3 stubs/data/make_images.py
"""
import json
import os
import struct
import zlib

ROOT = os.path.normpath(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..'))
FILES = os.path.join(ROOT, 'stubs', 'data', 'files')
ASSETS = os.path.join(ROOT, 'src', 'main', 'assets')
BASE = 'http://127.0.0.1:47130/files/'

# name: (width, height, shape, (r, g, b))
IMAGES = {
    'header':   (480, 120, 'rect',     (30, 58, 138)),
    'banner':   (320, 50,  'rect',     (234, 88, 12)),
    'articles': (112, 112, 'circle',   (220, 38, 38)),
    'gallery':  (112, 112, 'square',   (22, 163, 74)),
    'map':      (112, 112, 'triangle', (37, 99, 235)),
    'web':      (112, 112, 'diamond',  (147, 51, 234)),
    'shop':     (112, 112, 'circle',   (245, 158, 11)),
    'more':     (112, 112, 'square',   (13, 148, 136)),
    'soon':     (112, 112, 'triangle', (107, 114, 128)),
    'news':     (112, 112, 'diamond',  (219, 39, 119)),
    'site':     (112, 112, 'circle',   (120, 53, 15)),
    'harbour':  (640, 400, 'circle',   (14, 116, 144)),
    'bikes':    (640, 400, 'triangle', (101, 163, 13)),
    'library':  (640, 400, 'square',   (124, 45, 18)),
    'weather':  (400, 400, 'circle',   (250, 204, 21)),
    'briefing': (400, 400, 'diamond',  (79, 70, 229)),
    'festival': (640, 360, 'diamond',  (225, 29, 72)),
}


def inside(shape, x, y, w, h):
    # centre of the pixel, in units of the image size
    u = (x + 0.5) / w
    v = (y + 0.5) / h
    if shape == 'rect':
        return True
    if shape == 'square':
        return 0.15 <= u <= 0.85 and 0.15 <= v <= 0.85
    if shape == 'circle':
        return (u - 0.5) ** 2 + (v - 0.5) ** 2 <= 0.4 ** 2
    if shape == 'diamond':
        return abs(u - 0.5) + abs(v - 0.5) <= 0.42
    if shape == 'triangle':
        # apex at the top centre, base along the bottom
        return 0.12 <= v <= 0.88 and abs(u - 0.5) <= (v - 0.12) / 0.76 * 0.4
    raise ValueError(shape)


def png(w, h, shape, rgb):
    """An RGBA PNG: the shape in rgb, the rest transparent."""
    on = bytes(rgb) + b'\xff'
    off = b'\x00\x00\x00\x00'
    raw = bytearray()
    for y in range(h):
        raw.append(0)  # filter: none
        for x in range(w):
            raw += on if inside(shape, x, y, w, h) else off

    def chunk(kind, data):
        body = kind + data
        return struct.pack('>I', len(data)) + body + struct.pack('>I', zlib.crc32(body) & 0xffffffff)

    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(bytes(raw), 9))
            + chunk(b'IEND', b''))


def page_order(definition):
    """The pages as AppDefParser lists them: top-level pages, then the entries (each after its own entries)."""
    top = definition['pages']
    children = []

    def walk(entries):
        for entry in entries:
            if isinstance(entry.get('entries'), list):
                walk(entry['entries'])
            children.append(entry)

    for page in top:
        if isinstance(page.get('entries'), list):
            walk(page['entries'])
    return top + children


def main():
    os.makedirs(FILES, exist_ok=True)
    data = {}
    for name, (w, h, shape, rgb) in IMAGES.items():
        data[BASE + name + '.png'] = png(w, h, shape, rgb)
        with open(os.path.join(FILES, name + '.png'), 'wb') as f:
            f.write(data[BASE + name + '.png'])

    with open(os.path.join(ASSETS, 'appDef.json.0'), encoding='utf-8') as f:
        definition = json.load(f)
    info = definition['info']
    urls = [info.get('splash', ''), info.get('background', ''), info.get('headerImage', '')]
    urls += [page.get('icon', '') for page in page_order(definition)]
    urls = [u for u in urls if u]

    for name in os.listdir(ASSETS):
        stem, _, gen = name.rpartition('.')
        if gen == '0' and stem.isdigit():
            os.remove(os.path.join(ASSETS, name))
    with open(os.path.join(ASSETS, 'fileHash.0'), 'w', encoding='utf-8') as f:
        f.write(''.join(u + '\n' for u in urls))
    for i, url in enumerate(urls):
        with open(os.path.join(ASSETS, '%d.0' % i), 'wb') as f:
            f.write(data[url])


if __name__ == '__main__':
    main()
