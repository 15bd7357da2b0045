#!/usr/bin/env python3
"""Encoder for FrameSet data: reads a readable text description (a `.frameset` file) and
returns the binary layout that FrameSet.load parses (src/main/java/FrameSet.java).

    encode(path) -> bytes          encode a .frameset file
    encode_text(text, name) -> bytes
    summary(data) -> str           decode a binary FrameSet and describe it

Command line: `python3 tools/frameset.py FILE.frameset [...]` encodes each file and prints a
summary of the result (a decoded round trip), for checking.

Binary layout (big-endian; u8/s8/u16/s16/i32):

    u16 M                                   module count
    M x { u8 w, u8 h }                      module sizes (0 allowed: empty module)
    u16 P                                   palette count (>= 1)
    u8  C                                   colours per palette (1..255)
    P x C x i32                             ARGB colours (alpha 0 = transparent)
    M x ( w*h x u8 )                        colour indices, row-major, module after module
    u16 F                                   frame count
    F x { u8 n; n x part }                  part = u8 kind, u16 ref, s16 dx, s16 dy, u8 flags
        kind 0 image:   ref = module, flags bit0 mirror X, bit1 mirror Y
        kind 1 point:   position only (ref 0, flags 0)
        kind 2 element: ref = a << 8 | b  (screen layout element, see MenuRenderer.drawMenuItem)
    u16 A                                   animation count
    A x u8                                  steps (aframes) per animation (>= 1)
    (sum) x { u8 frame, u8 ticks, s8 dx, s8 dy, u8 flags }   flags bit0 mirror X

Text format: one statement per line; tokens are separated by blanks; a token starting with
`#` starts a comment; numbers are decimal or 0x-hex and may be negative. See README (or the
`FORMAT` string below) for the statements.
"""

import struct
import sys

FORMAT = """\
Statements (in any order; modules, palettes, frames and animations are numbered from 0 in the
order they appear):

  Palettes
    palette C0 C1 ...           one palette; colours are hex ARGB (AARRGGBB, optional 0x);
                                6 hex digits mean opaque (FF alpha); 0 is transparent
    palettes N C0 C1 ...        N identical palettes
    colours C                   colours per palette (default: the longest palette; shorter
                                palettes are padded with transparent 0)
  Modules (indexed pixels)
    module W H I [E]            W x H module filled with colour index I (E: 1-pixel border in
                                colour index E)
    modules N W H I [E]         N identical modules
    bitmap W H                  followed by H lines of W characters, one colour index each:
                                '.' = 0, 0-9, a-z = 10-35
    font N W H I [CHARS]        N glyph modules W x H, glyph ink in colour index I on 0, using
                                the game's glyph numbering: 0 blank (space), 1-2 boxes,
                                3-28 A-Z, 29-38 0-9, 39.. the characters of CHARS in order
                                (a single token; unknown shapes and glyphs past CHARS are boxes)
  Frames
    frame [N]                   starts N identical frames (default 1); the part lines that
                                follow belong to them
      image M DX DY [FLAGS]     module M with its top-left at (DX, DY); FLAGS bit0 mirror X,
                                bit1 mirror Y
      point DX DY               a point
      points N DX DY [SX SY]    N points at (DX + i*SX, DY + i*SY)
      element A B DX DY         screen layout element; A or B = 255 chooses the text anchor
    moduleframes                appends one frame per module: frame i = image i at (0, 0)
  Animations
    anim [N]                    starts N identical animations (default 1); the step lines that
                                follow belong to them
      step FRAME TICKS [DX DY [FLAGS]]       one step (aframe); FLAGS bit0 mirror X
      steps N FRAME TICKS [DX DY [FLAGS]]    N identical steps
      run N FRAME TICKS [DX DY [FLAGS]]      N steps showing frames FRAME .. FRAME+N-1
    frameanims L TICKS [N]      appends one animation per frame defined so far: animation i =
                                L steps of frame i, TICKS each; with N, appends N animations,
                                animation i showing frame i mod (frames defined so far)

Limits: W, H <= 255; at most 65535 modules, palettes, frames and animations; 255 parts per
frame; 1..255 steps per animation; step FRAME and TICKS 0..255 (ticks 0 count as 1); step
DX/DY -128..127; part DX/DY -32768..32767. Every animation needs at least one step."""

# 3x5 glyph shapes for the font shorthand: 5 rows of 3 bits, high bit left.
GLYPHS = {
    'A': (2, 5, 7, 5, 5), 'B': (6, 5, 6, 5, 6), 'C': (3, 4, 4, 4, 3), 'D': (6, 5, 5, 5, 6),
    'E': (7, 4, 6, 4, 7), 'F': (7, 4, 6, 4, 4), 'G': (3, 4, 5, 5, 3), 'H': (5, 5, 7, 5, 5),
    'I': (7, 2, 2, 2, 7), 'J': (1, 1, 1, 5, 2), 'K': (5, 5, 6, 5, 5), 'L': (4, 4, 4, 4, 7),
    'M': (5, 7, 7, 5, 5), 'N': (6, 5, 5, 5, 5), 'O': (2, 5, 5, 5, 2), 'P': (6, 5, 6, 4, 4),
    'Q': (2, 5, 5, 6, 3), 'R': (6, 5, 6, 5, 5), 'S': (3, 4, 2, 1, 6), 'T': (7, 2, 2, 2, 2),
    'U': (5, 5, 5, 5, 7), 'V': (5, 5, 5, 5, 2), 'W': (5, 5, 7, 7, 5), 'X': (5, 5, 2, 5, 5),
    'Y': (5, 5, 2, 2, 2), 'Z': (7, 1, 2, 4, 7),
    '0': (7, 5, 5, 5, 7), '1': (2, 6, 2, 2, 7), '2': (6, 1, 2, 4, 7), '3': (6, 1, 2, 1, 6),
    '4': (5, 5, 7, 1, 1), '5': (7, 4, 6, 1, 6), '6': (3, 4, 7, 5, 7), '7': (7, 1, 2, 2, 2),
    '8': (7, 5, 7, 5, 7), '9': (7, 5, 7, 1, 6),
    '.': (0, 0, 0, 0, 2), ',': (0, 0, 0, 2, 4), '!': (2, 2, 2, 0, 2), '?': (6, 1, 2, 0, 2),
    ':': (0, 2, 0, 2, 0), ';': (0, 2, 0, 2, 4), '-': (0, 0, 7, 0, 0), '+': (0, 2, 7, 2, 0),
    "'": (2, 2, 0, 0, 0), '"': (5, 5, 0, 0, 0), '/': (1, 1, 2, 4, 4), '(': (1, 2, 2, 2, 1),
    ')': (4, 2, 2, 2, 4), '%': (5, 1, 2, 4, 5), '=': (0, 7, 0, 7, 0), '*': (5, 2, 7, 2, 5),
    '<': (1, 2, 4, 2, 1), '>': (4, 2, 1, 2, 4), '_': (0, 0, 0, 0, 7), '$': (3, 6, 2, 3, 6),
    '&': (2, 5, 2, 5, 3), '[': (3, 2, 2, 2, 3), ']': (6, 2, 2, 2, 6), ' ': (0, 0, 0, 0, 0),
}


class FrameSetError(ValueError):
    pass


def _int(tok, where):
    try:
        return int(tok, 0)
    except ValueError:
        raise FrameSetError('%s: not a number: %r' % (where, tok))


def _colour(tok, where):
    t = tok[2:] if tok.lower().startswith('0x') else tok
    try:
        v = int(t, 16)
    except ValueError:
        raise FrameSetError('%s: not a hex colour: %r' % (where, tok))
    if len(t) == 6:
        v |= 0xFF000000
    elif len(t) != 8 and v != 0:
        raise FrameSetError('%s: colour needs 6 or 8 hex digits: %r' % (where, tok))
    return v & 0xFFFFFFFF


def _check(value, lo, hi, what, where):
    if not lo <= value <= hi:
        raise FrameSetError('%s: %s %d out of range %d..%d' % (where, what, value, lo, hi))
    return value


def _box(w, h, fill, edge=None):
    px = bytearray([fill]) * (w * h)
    if edge is not None:
        for y in range(h):
            for x in range(w):
                if x == 0 or y == 0 or x == w - 1 or y == h - 1:
                    px[y * w + x] = edge
    return bytes(px)


def _glyph(ch, w, h, ink):
    """A glyph cell: the 3x5 shape at (0, top), leaving a gap on the right and below."""
    px = bytearray(w * h)
    shape = GLYPHS.get(ch.upper()) if ch is not None else None
    top = 1 if h >= 7 else 0
    if shape is None:
        # box placeholder for glyphs without a known shape
        for y in range(top, min(top + 5, h - 1)):
            for x in range(min(3, w - 1)):
                px[y * w + x] = ink
        return bytes(px)
    for row, bits in enumerate(shape):
        y = top + row
        if y >= h:
            break
        for x in range(min(3, w)):
            if bits & (4 >> x):
                px[y * w + x] = ink
    return bytes(px)


def _font(n, w, h, ink, chars):
    mods = []
    for i in range(n):
        if i == 0:
            ch = ' '
        elif i < 3:
            ch = None
        elif i < 29:
            ch = chr(ord('A') + i - 3)
        elif i < 39:
            ch = chr(ord('0') + i - 29)
        elif i - 39 < len(chars):
            ch = chars[i - 39]
        else:
            ch = None
        mods.append((w, h, _glyph(ch, w, h, ink)))
    return mods


def parse(text, name='<text>'):
    """Parses the text format into (modules, palettes, colours, frames, anims).
    modules: [(w, h, pixels)]; palettes: [[argb]]; frames: [[(kind, ref, dx, dy, flags)]];
    anims: [[(frame, ticks, dx, dy, flags)]]."""
    modules, palettes, frames, anims = [], [], [], []
    colours = None
    cur_frames = None   # list of frame lists receiving parts
    cur_anims = None    # list of anim lists receiving steps
    lines = text.splitlines()
    i = 0
    while i < len(lines):
        where = '%s:%d' % (name, i + 1)
        toks = []
        for t in lines[i].split():
            if t.startswith('#'):
                break
            toks.append(t)
        i += 1
        if not toks:
            continue
        op, args = toks[0].lower(), toks[1:]

        def nums(lo, hi):
            if not lo <= len(args) <= hi:
                raise FrameSetError('%s: %s takes %d..%d numbers' % (where, op, lo, hi))
            return [_int(a, where) for a in args]

        if op == 'palette':
            palettes.append([_colour(a, where) for a in args])
        elif op == 'palettes':
            if not args:
                raise FrameSetError('%s: palettes N colours...' % where)
            n = _int(args[0], where)
            row = [_colour(a, where) for a in args[1:]]
            palettes.extend(list(row) for _ in range(n))
        elif op == 'colours' or op == 'colors':
            colours = _check(nums(1, 1)[0], 1, 255, 'colours', where)
        elif op == 'module':
            v = nums(3, 4)
            w, h = _check(v[0], 0, 255, 'width', where), _check(v[1], 0, 255, 'height', where)
            modules.append((w, h, _box(w, h, _check(v[2], 0, 255, 'colour', where),
                                       v[3] if len(v) > 3 else None)))
        elif op == 'modules':
            v = nums(4, 5)
            w, h = _check(v[1], 0, 255, 'width', where), _check(v[2], 0, 255, 'height', where)
            px = _box(w, h, _check(v[3], 0, 255, 'colour', where), v[4] if len(v) > 4 else None)
            modules.extend((w, h, px) for _ in range(v[0]))
        elif op == 'bitmap':
            w, h = nums(2, 2)
            _check(w, 0, 255, 'width', where)
            _check(h, 0, 255, 'height', where)
            px = bytearray()
            for _ in range(h):
                if i >= len(lines):
                    raise FrameSetError('%s: bitmap needs %d rows' % (where, h))
                row = lines[i].strip()
                i += 1
                if len(row) < w:
                    raise FrameSetError('%s:%d: bitmap row shorter than %d' % (name, i, w))
                for ch in row[:w]:
                    px.append(0 if ch == '.' else int(ch, 36))
            modules.append((w, h, bytes(px)))
        elif op == 'font':
            if not 4 <= len(args) <= 5:
                raise FrameSetError('%s: font N W H I [CHARS]' % where)
            n, w, h, ink = [_int(a, where) for a in args[:4]]
            _check(w, 1, 255, 'width', where)
            _check(h, 1, 255, 'height', where)
            modules.extend(_font(n, w, h, _check(ink, 0, 255, 'colour', where),
                                 args[4] if len(args) > 4 else ''))
        elif op == 'frame':
            n = nums(0, 1)
            n = n[0] if n else 1
            cur_frames = [[] for _ in range(n)]
            frames.extend(cur_frames)
            cur_anims = None
        elif op in ('image', 'point', 'points', 'element'):
            if cur_frames is None:
                raise FrameSetError('%s: %s outside a frame' % (where, op))
            if op == 'image':
                v = nums(3, 4)
                new = [(0, _check(v[0], 0, 65535, 'module', where), v[1], v[2],
                        v[3] if len(v) > 3 else 0)]
            elif op == 'point':
                v = nums(2, 2)
                new = [(1, 0, v[0], v[1], 0)]
            elif op == 'points':
                v = nums(3, 5)
                sx, sy = (v[3], v[4]) if len(v) == 5 else (0, 0)
                new = [(1, 0, v[1] + k * sx, v[2] + k * sy, 0) for k in range(v[0])]
            else:
                v = nums(4, 4)
                new = [(2, _check(v[0], 0, 255, 'a', where) << 8 | _check(v[1], 0, 255, 'b', where),
                        v[2], v[3], 0)]
            for p in new:
                _check(p[2], -32768, 32767, 'dx', where)
                _check(p[3], -32768, 32767, 'dy', where)
                _check(p[4], 0, 255, 'flags', where)
            for f in cur_frames:
                f.extend(new)
                if len(f) > 255:
                    raise FrameSetError('%s: more than 255 parts in a frame' % where)
        elif op == 'moduleframes':
            nums(0, 0)
            frames.extend([(0, m, 0, 0, 0)] for m in range(len(modules)))
            cur_frames = None
        elif op == 'anim':
            n = nums(0, 1)
            n = n[0] if n else 1
            cur_anims = [[] for _ in range(n)]
            anims.extend(cur_anims)
            cur_frames = None
        elif op in ('step', 'steps', 'run'):
            if cur_anims is None:
                raise FrameSetError('%s: %s outside an anim' % (where, op))
            if op == 'step':
                v = [1] + nums(2, 5)
            else:
                v = nums(3, 6)
            count, fr, ticks = v[0], v[1], v[2]
            dx = v[3] if len(v) > 3 else 0
            dy = v[4] if len(v) > 4 else 0
            fl = v[5] if len(v) > 5 else 0
            _check(ticks, 0, 255, 'ticks', where)
            _check(dx, -128, 127, 'dx', where)
            _check(dy, -128, 127, 'dy', where)
            _check(fl, 0, 255, 'flags', where)
            new = [(fr + (k if op == 'run' else 0), ticks, dx, dy, fl) for k in range(count)]
            for s in new:
                _check(s[0], 0, 255, 'frame', where)
            for a in cur_anims:
                a.extend(new)
                if len(a) > 255:
                    raise FrameSetError('%s: more than 255 steps in an anim' % where)
        elif op == 'frameanims':
            v = nums(2, 3)
            length, ticks = v[0], v[1]
            _check(length, 1, 255, 'length', where)
            _check(ticks, 0, 255, 'ticks', where)
            count = v[2] if len(v) > 2 else len(frames)
            if count and not frames:
                raise FrameSetError('%s: frameanims needs frames' % where)
            for k in range(count):
                f = k % len(frames)
                _check(f, 0, 255, 'frame', where)
                anims.append([(f, ticks, 0, 0, 0)] * length)
            cur_anims = None
            cur_frames = None
        else:
            raise FrameSetError('%s: unknown statement %r' % (where, toks[0]))
    return modules, palettes, colours, frames, anims


def build(modules, palettes, colours, frames, anims, name='<text>'):
    """Packs parsed data into the binary layout."""
    if not palettes:
        raise FrameSetError('%s: at least one palette is needed' % name)
    if colours is None:
        colours = max(len(p) for p in palettes)
    _check(colours, 1, 255, 'colours', name)
    for what, n in (('modules', len(modules)), ('palettes', len(palettes)),
                    ('frames', len(frames)), ('anims', len(anims))):
        _check(n, 0, 65535, what, name)
    out = bytearray()
    out += struct.pack('>H', len(modules))
    for w, h, _ in modules:
        out += struct.pack('>BB', w, h)
    out += struct.pack('>HB', len(palettes), colours)
    for p in palettes:
        if len(p) > colours:
            raise FrameSetError('%s: palette with %d colours, more than %d' % (name, len(p), colours))
        for c in list(p) + [0] * (colours - len(p)):
            out += struct.pack('>I', c)
    for w, h, px in modules:
        out += px
    out += struct.pack('>H', len(frames))
    for fi, f in enumerate(frames):
        out.append(len(f))
        for kind, ref, dx, dy, fl in f:
            if kind == 0 and ref >= len(modules):
                raise FrameSetError('%s: frame %d draws module %d of %d' % (name, fi, ref, len(modules)))
            out += struct.pack('>BHhhB', kind, ref, dx, dy, fl)
    out += struct.pack('>H', len(anims))
    for ai, a in enumerate(anims):
        if not a:
            raise FrameSetError('%s: anim %d has no step' % (name, ai))
        out.append(len(a))
    for ai, a in enumerate(anims):
        for fr, ticks, dx, dy, fl in a:
            if fr >= len(frames):
                raise FrameSetError('%s: anim %d shows frame %d of %d' % (name, ai, fr, len(frames)))
            out += struct.pack('>BBbbB', fr, ticks, dx, dy, fl)
    return bytes(out)


def encode_text(text, name='<text>'):
    return build(*parse(text, name), name=name)


def encode(path):
    """Reads a .frameset text file and returns the FrameSet binary layout."""
    with open(path, encoding='utf-8') as f:
        return encode_text(f.read(), path)


def decode(data):
    """Parses the binary layout back into a dict (used by summary and for checks)."""
    pos = 0

    def take(fmt):
        nonlocal pos
        v = struct.unpack_from(fmt, data, pos)
        pos += struct.calcsize(fmt)
        return v

    m, = take('>H')
    sizes = [take('>BB') for _ in range(m)]
    p, c = take('>HB')
    pals = [list(take('>%dI' % c)) for _ in range(p)]
    pixels = []
    for w, h in sizes:
        pixels.append(data[pos:pos + w * h])
        pos += w * h
    f, = take('>H')
    frames = []
    for _ in range(f):
        n, = take('>B')
        frames.append([take('>BHhhB') for _ in range(n)])
    a, = take('>H')
    lengths = list(take('>%dB' % a)) if a else []
    anims = [[take('>BBbbB') for _ in range(L)] for L in lengths]
    if pos != len(data):
        raise FrameSetError('%d trailing bytes' % (len(data) - pos))
    return {'sizes': sizes, 'palettes': pals, 'pixels': pixels, 'frames': frames, 'anims': anims}


def summary(data):
    d = decode(data)
    sizes, frames, anims = d['sizes'], d['frames'], d['anims']
    lines = ['%d bytes' % len(data)]
    distinct = sorted(set(sizes))
    lines.append('modules: %d  sizes: %s%s' % (len(sizes), ' '.join('%dx%d' % s for s in distinct[:8]),
                                              ' ...' if len(distinct) > 8 else ''))
    lines.append('palettes: %d x %d colours' % (len(d['palettes']), len(d['palettes'][0]) if d['palettes'] else 0))
    kinds = [0, 0, 0]
    for f in frames:
        for part in f:
            if part[0] < 3:
                kinds[part[0]] += 1
    nparts = [len(f) for f in frames]
    lines.append('frames: %d  parts per frame: %s  (images %d, points %d, elements %d)' % (
        len(frames), '%d..%d' % (min(nparts), max(nparts)) if nparts else '-', kinds[0], kinds[1], kinds[2]))
    lens = [len(a) for a in anims]
    ticks = [sum(max(1, s[1]) for s in a) for a in anims]
    lines.append('anims: %d  steps: %s  total ticks: %s' % (
        len(anims), '%d..%d' % (min(lens), max(lens)) if lens else '-',
        '%d..%d' % (min(ticks), max(ticks)) if ticks else '-'))
    return '\n'.join(lines)


def main(argv):
    if len(argv) < 2:
        print(__doc__)
        print(FORMAT)
        return 1
    for path in argv[1:]:
        try:
            data = encode(path)
        except (OSError, FrameSetError) as e:
            print('%s: %s' % (path, e), file=sys.stderr)
            return 1
        print('%s:' % path)
        print('  ' + summary(data).replace('\n', '\n  '))
    return 0


if __name__ == '__main__':
    sys.exit(main(sys.argv))
