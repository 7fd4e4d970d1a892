"""Rewrites aapt2-style resource XML in place so that Debian's aapt (v1) reads it.
Usage: aapt_fix.py RES_DIR [app]"""
import os, re, sys

res, app = sys.argv[1], len(sys.argv) > 2


def fix_values(s):
    s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
    s = re.sub(r'<macro\b[^>]*>.*?</macro>', '', s, flags=re.S)

    def styleable(m):
        seen, out = set(), []
        for line in m.group(0).split("\n"):
            a = re.search(r'<attr\b[^>]*?\bname="([^"]+)"', line)
            if a:
                if a.group(1) in seen and "/>" in line:
                    continue
                seen.add(a.group(1))
                if a.group(1).startswith("android:"):
                    line = re.sub(r'\s+format="[^"]*"', "", line)
            out.append(line)
        return "\n".join(out)

    return re.sub(r'<declare-styleable\b.*?</declare-styleable>', styleable, s, flags=re.S)


for root, _, files in os.walk(res):
    kind = os.path.basename(root)
    for f in files:
        if not f.endswith(".xml"):
            continue
        p = os.path.join(root, f)
        s = t = open(p, encoding="utf-8").read()
        if kind.startswith("values"):
            s = fix_values(s)
        elif app:
            s = s.replace("@navigation/", "@xml/")
            s = re.sub(r'(="@)id/', r'\1+id/', s)
        if s != t:
            open(p, "w", encoding="utf-8").write(s)
