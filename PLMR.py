#!/usr/bin/env python
"""PLMR.py: the "Flat: script" method of the client.

python PLMR.py [-q] (-l|-s) -t THREADS [-u USER] -a IPFILE|URL (-D DIR -i GEN [-g AGG] [-e EVAL] | -i GENFILE)
  -l  copies the Gen file, or the directory, to ~/PLMR on each IP with rsync
  -s  runs PLMR/<Gen> on each IP over ssh, THREADS at a time, folds the outputs through AGG and
      pipes the result through EVAL locally ("<length>\\n<bytes>\\n" per output), and prints it
  -q  prints nothing else
  -a  the IP list, one IP a line: a file, or an http(s) URL
"""
import os, subprocess, sys
from urllib.request import urlopen
from concurrent.futures import ThreadPoolExecutor

FLAGS = "qls"
VALUED = "tuaDige"


def parse(argv):
    # an option whose value is missing (the client passes "-u" with an empty name) gets ""
    opts, i = {}, 0
    while i < len(argv):
        o = argv[i].lstrip("-")
        if o in FLAGS:
            opts[o] = True
            i += 1
        elif o in VALUED:
            nxt = argv[i + 1] if i + 1 < len(argv) else ""
            known = nxt.startswith("-") and nxt.lstrip("-") in FLAGS + VALUED
            opts[o] = "" if known else nxt
            i += 1 if known else 2
        else:
            sys.exit("unknown option: " + argv[i])
    return opts


def run(cmd, data=None):
    p = subprocess.run(cmd, input=data, stdout=subprocess.PIPE)
    if p.returncode != 0:
        raise RuntimeError("%s exited with %d" % (" ".join(cmd), p.returncode))
    return p.stdout


def frame(outs):
    return b"".join(b"%d\n%s\n" % (len(o), o) for o in outs)


def main():
    o = parse(sys.argv[1:])
    say = (lambda m: None) if o.get("q") else (lambda m: sys.stderr.write(m + "\n"))
    a = o["a"]
    with (urlopen(a) if a.startswith(("http://", "https://")) else open(a, "rb")) as f:
        ips = [l.strip().decode() for l in f if l.strip() and not l.startswith(b"#")]
    user = o.get("u", "")
    user = user + "@" if user else ""
    threads = max(1, int(o.get("t") or 1))
    d = o.get("D", "").rstrip("/")
    gen = o.get("i", "")
    pool = ThreadPoolExecutor(threads)

    if o.get("l"):
        src = d or gen
        for ip in ips:
            say("syncing %s to %s" % (src, ip))
        list(pool.map(lambda ip: run(["rsync", "-arz", src, user + ip + ":~/PLMR/"]), ips))
        return

    remote = "PLMR/" + (os.path.basename(d) + "/" + gen if d else os.path.basename(gen))
    outs = list(pool.map(lambda ip: run(["ssh", user + ip, remote]), ips))
    say("%d outputs" % len(outs))
    agg = os.path.join(d, o["g"]) if d and o.get("g") else None
    ev = os.path.join(d, o["e"]) if d and o.get("e") else None
    if agg:
        # pairwise, as the client's native run does; outputs shorter than 3 bytes are skipped
        outs = [x for x in outs if len(x) >= 3] or outs[-1:]
        res = outs[0]
        for x in outs[1:]:
            res = run([agg], frame([res, x]))
    elif ev:
        res = frame(outs)
    else:
        res = b"".join(x if x.endswith(b"\n") else x + b"\n" for x in outs)
    if ev:
        res = run([ev], res)
    sys.stdout.buffer.write(res)


if __name__ == "__main__":
    try:
        main()
    except Exception as e:
        sys.stderr.write("PLMR.py: %s\n" % e)
        sys.exit(1)
