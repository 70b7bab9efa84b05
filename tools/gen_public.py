#!/usr/bin/env python3
"""Pins every resource under src/main/res to its id in R.java: writes res/values/public.xml and,
for ids that only layouts or menus make, res/values/ids.xml. Run from the project root after
adding resources."""
import os, re

RES = 'src/main/res'
R_JAVA = 'src/main/java/com/valdatec/app/R.java'

r_ids, cls = {}, None
for line in open(R_JAVA, encoding='utf-8'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        cls = m.group(1)
    m = re.match(r'\s*public static final int (\w+) = (\d+);', line)
    if m and cls != 'styleable':
        r_ids[(cls, m.group(1))] = int(m.group(2))

found, made_ids = set(), set()
for folder in sorted(os.listdir(RES)):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        path = os.path.join(RES, folder, name)
        if kind != 'values':
            found.add((kind, name.split('.')[0]))
        if name.endswith('.xml') and name not in ('public.xml', 'ids.xml'):
            text = open(path, encoding='utf-8').read()
            made_ids.update(re.findall(r'@\+id/(\w+)', text))
            if kind == 'values':
                for tag, n in re.findall(r'<(string|color|dimen|style|integer|string-array|array|attr|item type="\w+")\s[^>]*?name="([\w.]+)"', text):
                    tag = {'string-array': 'array', 'item type="id"': 'id'}.get(tag, tag)
                    found.add((tag, n))
found.update(('id', n) for n in made_ids)

def rid(k):
    return r_ids.get((k[0], k[1].replace('.', '_')))


missing = sorted(k for k in found if rid(k) is None)
if missing:
    print('not in R.java (left out of public.xml):', missing)
with open(os.path.join(RES, 'values', 'public.xml'), 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind, name in sorted(k for k in found if rid(k) is not None):
        f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, rid((kind, name))))
    f.write('</resources>\n')
with open(os.path.join(RES, 'values', 'ids.xml'), 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for name in sorted(made_ids):
        if ('id', name) in r_ids:
            f.write('    <item type="id" name="%s"/>\n' % name)
    f.write('</resources>\n')
