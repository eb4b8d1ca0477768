#!/usr/bin/env python
# hasher.py PATH: writes PATH.sha1 with the SHA-1 of each file under PATH, in sha1sum's format.
import hashlib, os, sys

path = sys.argv[1].rstrip("/")
with open(path + ".sha1", "w") as out:
    for top, dirs, files in sorted(os.walk(path)):
        for name in sorted(files):
            f = os.path.join(top, name)
            with open(f, "rb") as data:
                out.write("%s  %s\n" % (hashlib.sha1(data.read()).hexdigest(), f))
