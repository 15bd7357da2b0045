#!/usr/bin/env python3
"""Build the game's binary resource packs from readable sources.

Usage:  python3 tools/packs.py SRC_DIR OUT_DIR
        e.g. python3 tools/packs.py src/main/packs target/classes

SRC_DIR holds one folder per pack, named by the pack number (0..21). Each folder holds one
file per entry, named <index>.<kind>; the indices must run 0, 1, 2, ... with no gap and no
duplicate. Each folder becomes the file OUT_DIR/<n> (no extension), which the game reads
as the classpath resource "/<n>" (GLoftMMN.openPack).

Pack file (all numbers little-endian):
    u16  N                  entry count
    N x  i32                byte size of entry 0..N-1
    the bytes of entry 0, then entry 1, ... (no padding)

Entry kinds (the file extension):
  .txt       String section (pack /3: entry k = section k, read by GLoftMMN.openPack("/3", k)).
             One string per line, line i = string id i. The file is UTF-8; every character must
             be Latin-1 (code <= 255) and is stored as one byte. Escapes: \\n = line break,
             \\\\ = backslash. An empty line is an absent string (getString returns null).
             No comments: a leading '#', '!', '%' or '~' is part of the string.
             Output: u16 count, then count x (u16 length, bytes).
  .hex       Numbers, bare tokens read in base 16 (e.g. "FF 01 1e").
  .bytes     Numbers, bare tokens read in base 10 (e.g. "255 1 -3").
             In both: tokens are separated by white space; '#' starts a comment to the end of the
             line. A token may be prefixed to set its width and range:
               u8: s8:   1 byte      (bare tokens are 1 byte unless a directive says otherwise)
               u16: s16: 2 bytes LE
               u32: i32: 4 bytes LE
             a 0x prefix forces base 16 and 0d forces base 10 (e.g. s16:0x7fff, 0d10).
             Directives on their own: @u8 @s8 @u16 @s16 @u32 @i32 set the width of the
             following bare tokens; @hex / @dec set the base of the following bare tokens.
             "text" (double quotes, escapes \\n \\" \\\\ \\xHH) emits the Latin-1 bytes of text.
             Any range from -2^(bits-1) to 2^bits - 1 is accepted and stored in two's complement.
  .table     Byte table for GLoftMMN.getByteTable: number tokens as in .bytes (base 10 by
             default), grouped into rows. A line holding the word "row" (optionally followed by
             tokens) starts a new row. Output: u8 row count, then per row u16 length and bytes.
  .png       Either a real PNG file (copied as is), or a text spec "W H COLOR" making a flat
             W x H image, COLOR = RRGGBB (opaque) or AARRGGBB (with alpha). '#' comments.
  .wav       Either a real RIFF/WAVE file (copied as is), or a text spec of lines
             "tone HZ MS [VOLUME]" (square wave, VOLUME 0..127, default 40) and "silence MS",
             played in order; made into 8000 Hz 8-bit mono PCM WAVE. '#' comments.
  .mid .bin  Copied as is (a real MIDI file, or any raw bytes).
  .frameset  Encoded by tools/frameset.py: encode(path) -> bytes (FrameSet data for
             FrameSet.load). It is an error if tools/frameset.py is missing.

Only the Python 3 standard library is used.
"""

import os
import re
import struct
import sys
import zlib


class PackError(Exception):
    pass


# ---------------------------------------------------------------------------------------------
# numbers

WIDTHS = {"u8": (1, False), "s8": (1, True), "u16": (2, False), "s16": (2, True),
          "u32": (4, False), "i32": (4, True)}


def _int_bytes(value, width, where):
    bits = width * 8
    if value < -(1 << (bits - 1)) or value >= (1 << bits):
        raise PackError("%s: value %d does not fit in %d bits" % (where, value, bits))
    return (value & ((1 << bits) - 1)).to_bytes(width, "little")


def _parse_int(text, base, where):
    t = text
    neg = False
    if t[:1] in "+-":
        neg = t[0] == "-"
        t = t[1:]
    if t[:2].lower() == "0x":
        base, t = 16, t[2:]
    elif t[:2].lower() == "0d":
        base, t = 10, t[2:]
    try:
        v = int(t, base)
    except ValueError:
        raise PackError("%s: bad number %r" % (where, text))
    return -v if neg else v


def _unescape(s, where):
    out = []
    i = 0
    while i < len(s):
        c = s[i]
        if c == "\\" and i + 1 < len(s):
            n = s[i + 1]
            if n == "n":
                out.append("\n")
            elif n == "\\":
                out.append("\\")
            elif n == '"':
                out.append('"')
            elif n == "x" and i + 3 < len(s) and re.match(r"[0-9a-fA-F]{2}", s[i + 2:i + 4]):
                out.append(chr(int(s[i + 2:i + 4], 16)))
                i += 2
            else:
                raise PackError("%s: unknown escape \\%s" % (where, n))
            i += 2
        else:
            out.append(c)
            i += 1
    return "".join(out)


def _latin1(s, where):
    try:
        return s.encode("latin-1")
    except UnicodeEncodeError as e:
        raise PackError("%s: character %r is not Latin-1" % (where, s[e.start]))


_TOKEN = re.compile(r'\s*(?:("(?:[^"\\]|\\.)*")|(#.*)|([^\s#]+))')


def _tokens(line):
    """Tokens of one line; quoted strings kept whole, comments dropped."""
    pos = 0
    out = []
    while pos < len(line):
        m = _TOKEN.match(line, pos)
        if not m or m.end() == pos:
            break
        pos = m.end()
        if m.group(1) is not None:
            out.append(m.group(1))
        elif m.group(3) is not None:
            if '"' in m.group(3):
                raise PackError("unterminated or misplaced quote in %r" % line)
            out.append(m.group(3))
    return out


class NumberReader:
    """State of a .hex/.bytes/.table file: default width and base."""

    def __init__(self, base):
        self.base = base
        self.width = 1

    def token(self, tok, where):
        if tok.startswith('"'):
            return _latin1(_unescape(tok[1:-1], where), where)
        if tok.startswith("@"):
            d = tok[1:].lower()
            if d in WIDTHS:
                self.width = WIDTHS[d][0]
            elif d == "hex":
                self.base = 16
            elif d == "dec":
                self.base = 10
            else:
                raise PackError("%s: unknown directive %s" % (where, tok))
            return b""
        width = self.width
        if ":" in tok:
            pre, tok = tok.split(":", 1)
            if pre.lower() not in WIDTHS:
                raise PackError("%s: unknown prefix %s:" % (where, pre))
            width = WIDTHS[pre.lower()][0]
        return _int_bytes(_parse_int(tok, self.base, where), width, where)


def _read_text(path):
    with open(path, "r", encoding="utf-8") as f:
        return f.read()


def encode_numbers(path, base):
    reader = NumberReader(base)
    out = bytearray()
    for no, line in enumerate(_read_text(path).splitlines(), 1):
        where = "%s:%d" % (path, no)
        for tok in _tokens(line):
            out += reader.token(tok, where)
    return bytes(out)


def encode_table(path):
    reader = NumberReader(10)
    rows = []
    for no, line in enumerate(_read_text(path).splitlines(), 1):
        where = "%s:%d" % (path, no)
        toks = _tokens(line)
        if toks and toks[0].lower() == "row":
            rows.append(bytearray())
            toks = toks[1:]
        for tok in toks:
            b = reader.token(tok, where)
            if b and not rows:
                raise PackError("%s: data before the first 'row'" % where)
            if rows:
                rows[-1] += b
    if len(rows) > 255:
        raise PackError("%s: %d rows, at most 255" % (path, len(rows)))
    out = bytearray([len(rows)])
    for r in rows:
        if len(r) > 0xFFFF:
            raise PackError("%s: row of %d bytes, at most 65535" % (path, len(r)))
        out += struct.pack("<H", len(r)) + r
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# strings

def encode_strings(path):
    text = _read_text(path)
    lines = text.split("\n")
    if lines and lines[-1] == "":
        lines.pop()  # the newline ending the last line
    if len(lines) > 0xFFFF:
        raise PackError("%s: too many strings" % path)
    out = bytearray(struct.pack("<H", len(lines)))
    for no, line in enumerate(lines):
        where = "%s: string %d" % (path, no)
        line = line.rstrip("\r")
        s = []
        i = 0
        while i < len(line):
            c = line[i]
            if c == "\\" and i + 1 < len(line) and line[i + 1] in "n\\":
                s.append("\n" if line[i + 1] == "n" else "\\")
                i += 2
            else:
                s.append(c)
                i += 1
        b = _latin1("".join(s), where)
        if len(b) > 0xFFFF:
            raise PackError("%s: too long" % where)
        out += struct.pack("<H", len(b)) + b
    return bytes(out)


# ---------------------------------------------------------------------------------------------
# images

PNG_SIG = b"\x89PNG\r\n\x1a\n"


def _chunk(kind, data):
    return (struct.pack(">I", len(data)) + kind + data
            + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))


def make_png(width, height, color, alpha):
    """Flat image; color is 0xRRGGBB, alpha None for an opaque RGB PNG."""
    px = bytes([(color >> 16) & 255, (color >> 8) & 255, color & 255])
    if alpha is not None:
        px += bytes([alpha])
    row = b"\x00" + px * width
    ihdr = struct.pack(">IIBBBBB", width, height, 8, 6 if alpha is not None else 2, 0, 0, 0)
    return (PNG_SIG + _chunk(b"IHDR", ihdr) + _chunk(b"IDAT", zlib.compress(row * height, 9))
            + _chunk(b"IEND", b""))


def encode_png(path):
    with open(path, "rb") as f:
        raw = f.read()
    if raw.startswith(PNG_SIG):
        return raw
    toks = []
    for line in raw.decode("utf-8").splitlines():
        toks += _tokens(line)
    if len(toks) != 3:
        raise PackError("%s: expected 'W H RRGGBB' or 'W H AARRGGBB'" % path)
    w = _parse_int(toks[0], 10, path)
    h = _parse_int(toks[1], 10, path)
    col = toks[2].lstrip("#")
    if w <= 0 or h <= 0 or w > 4096 or h > 4096:
        raise PackError("%s: bad size %dx%d" % (path, w, h))
    if not re.fullmatch(r"[0-9a-fA-F]{6}|[0-9a-fA-F]{8}", col):
        raise PackError("%s: bad colour %r" % (path, toks[2]))
    v = int(col, 16)
    if len(col) == 8:
        return make_png(w, h, v & 0xFFFFFF, v >> 24)
    return make_png(w, h, v, None)


# ---------------------------------------------------------------------------------------------
# sounds

WAV_RATE = 8000


def make_wav(samples):
    data = bytes(samples)
    fmt = struct.pack("<HHIIHH", 1, 1, WAV_RATE, WAV_RATE, 1, 8)
    body = (b"WAVE" + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)
    if len(data) % 2:
        body += b"\x00"
    return b"RIFF" + struct.pack("<I", len(body)) + body


def encode_wav(path):
    with open(path, "rb") as f:
        raw = f.read()
    if raw.startswith(b"RIFF"):
        return raw
    samples = []
    for no, line in enumerate(raw.decode("utf-8").splitlines(), 1):
        where = "%s:%d" % (path, no)
        toks = _tokens(line)
        if not toks:
            continue
        op = toks[0].lower()
        if op == "silence" and len(toks) == 2:
            n = _parse_int(toks[1], 10, where) * WAV_RATE // 1000
            samples += [128] * n
        elif op == "tone" and len(toks) in (3, 4):
            hz = _parse_int(toks[1], 10, where)
            n = _parse_int(toks[2], 10, where) * WAV_RATE // 1000
            vol = _parse_int(toks[3], 10, where) if len(toks) == 4 else 40
            if hz <= 0 or hz > WAV_RATE // 2 or not 0 <= vol <= 127:
                raise PackError("%s: bad tone" % where)
            half = WAV_RATE / (2.0 * hz)
            samples += [128 + vol if int(i / half) % 2 == 0 else 128 - vol for i in range(n)]
        else:
            raise PackError("%s: expected 'tone HZ MS [VOLUME]' or 'silence MS'" % where)
    if not samples:
        raise PackError("%s: empty sound" % path)
    return make_wav(samples)


# ---------------------------------------------------------------------------------------------
# framesets

def encode_frameset(path):
    tools = os.path.dirname(os.path.abspath(__file__))
    if not os.path.isfile(os.path.join(tools, "frameset.py")):
        raise PackError("%s: .frameset needs tools/frameset.py (with encode(path)), which is missing"
                        % path)
    if tools not in sys.path:
        sys.path.insert(0, tools)
    sys.dont_write_bytecode = True  # leave no __pycache__ in tools/
    import frameset
    try:
        data = frameset.encode(path)
    except (ValueError, OSError) as e:
        raise PackError("%s: %s" % (path, e))
    if not isinstance(data, (bytes, bytearray)):
        raise PackError("%s: frameset.encode did not return bytes" % path)
    return bytes(data)


def encode_raw(path):
    with open(path, "rb") as f:
        return f.read()


KINDS = {
    "txt": encode_strings,
    "hex": lambda p: encode_numbers(p, 16),
    "bytes": lambda p: encode_numbers(p, 10),
    "table": encode_table,
    "png": encode_png,
    "wav": encode_wav,
    "mid": encode_raw,
    "bin": encode_raw,
    "frameset": encode_frameset,
}


# ---------------------------------------------------------------------------------------------
# packs

def _ignored(name):
    return name.startswith(".") or name.upper().startswith("README")


def pack_entries(folder):
    """Entry files of a pack folder, ordered by index; checks the indices are 0..N-1."""
    found = {}
    for name in os.listdir(folder):
        path = os.path.join(folder, name)
        if _ignored(name):
            continue
        if not os.path.isfile(path):
            raise PackError("%s: unexpected folder" % path)
        m = re.fullmatch(r"(\d+)\.([A-Za-z0-9]+)", name)
        if not m:
            raise PackError("%s: entry files must be named <index>.<kind>" % path)
        idx, kind = int(m.group(1)), m.group(2).lower()
        if kind not in KINDS:
            raise PackError("%s: unknown kind .%s (known: %s)" % (path, kind, ", ".join(sorted(KINDS))))
        if idx in found:
            raise PackError("%s: entry %d given twice (%s)" % (folder, idx, os.path.basename(found[idx])))
        found[idx] = path
    for i in range(len(found)):
        if i not in found:
            raise PackError("%s: entry %d is missing (entries must be numbered 0..N-1 with no gap;"
                            " found %s)" % (folder, i, ", ".join(str(k) for k in sorted(found))))
    return [found[i] for i in range(len(found))]


def build_pack(folder):
    entries = []
    for path in pack_entries(folder):
        kind = path.rsplit(".", 1)[1].lower()
        entries.append(KINDS[kind](path))
    if len(entries) > 0xFFFF:
        raise PackError("%s: too many entries" % folder)
    out = bytearray(struct.pack("<H", len(entries)))
    for e in entries:
        out += struct.pack("<i", len(e))
    for e in entries:
        out += e
    return bytes(out)


def build_all(src, dst):
    if not os.path.isdir(src):
        raise PackError("%s: no such folder" % src)
    names = []
    for name in os.listdir(src):
        if _ignored(name):
            continue
        if not (re.fullmatch(r"\d+", name) and os.path.isdir(os.path.join(src, name))):
            raise PackError("%s: pack folders must be named by their number" % os.path.join(src, name))
        names.append(name)
    os.makedirs(dst, exist_ok=True)
    built = []
    for name in sorted(names, key=int):
        data = build_pack(os.path.join(src, name))
        out = os.path.join(dst, str(int(name)))
        with open(out, "wb") as f:
            f.write(data)
        built.append((int(name), len(data)))
    return built


def main(argv):
    if len(argv) != 3:
        sys.stderr.write("usage: python3 tools/packs.py SRC_DIR OUT_DIR\n")
        return 2
    try:
        built = build_all(argv[1], argv[2])
    except PackError as e:
        sys.stderr.write("packs.py: error: %s\n" % e)
        return 1
    for n, size in built:
        print("pack /%d: %d bytes" % (n, size))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
