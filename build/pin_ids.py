#!/usr/bin/env python3
"""Shifts the resource type ids of an aapt (v1) package down by one, so that R.java's ids hold.

Debian's aapt keeps type 0x01 for attr; res/values/public.xml pins every type one higher, and this
step moves them back (drawable 0x7f01, mipmap 0x7f02, style 0x7f03, xml 0x7f04) with attr last.
Usage: pin_ids.py PACKAGE.ap_ (rewritten in place)."""
import struct, sys, zipfile

def shift_refs(data):
    # Res_value {size 8, res0 0, TYPE_REFERENCE 1, data}: references to this package's types.
    out, i = bytearray(data), 0
    while (i := out.find(b"\x08\x00\x00\x01", i)) >= 0:
        value = struct.unpack_from("<I", out, i + 4)[0]
        if value >> 24 == 0x7F and 2 <= (value >> 16) & 0xFF <= 5:
            struct.pack_into("<I", out, i + 4, value - 0x10000)
        i += 4
    return bytes(out)

def table(data):
    out = bytearray(shift_refs(data))
    at = struct.unpack_from("<H", out, 2)[0]
    while at < len(out):
        kind, header, size = struct.unpack_from("<HHI", out, at)
        if kind == 0x0200:  # package
            types = at + struct.unpack_from("<I", out, at + 268)[0]
            count, start = struct.unpack_from("<I", out, types + 8)[0], types + struct.unpack_from("<H", out, types + 2)[0]
            offsets = list(struct.unpack_from("<%dI" % count, out, start))
            struct.pack_into("<%dI" % count, out, start, *(offsets[1:] + offsets[:1]))
            chunk = at + header
            while chunk < at + size:
                ckind, _, csize = struct.unpack_from("<HHI", out, chunk)
                if ckind in (0x0201, 0x0202):
                    out[chunk + 8] = count if out[chunk + 8] == 1 else out[chunk + 8] - 1
                chunk += csize
        at += size
    return bytes(out)

path = sys.argv[1]
with zipfile.ZipFile(path) as source:
    entries = [(info, source.read(info)) for info in source.infolist()]
with zipfile.ZipFile(path, "w") as target:
    for info, data in entries:
        if info.filename == "resources.arsc":
            data = table(data)
        elif info.filename.endswith(".xml"):
            data = shift_refs(data)
        target.writestr(info, data)
