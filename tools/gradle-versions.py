#!/usr/bin/env python3
"""Which dependencies does Maven resolve lower than Gradle would (Gradle takes the highest version asked for)?
Usage (not with -q, the tree is INFO output): mvn -B dependency:tree -Dverbose | python3 tools/gradle-versions.py
Pin each printed line in <dependencyManagement> (with <type>aar</type> for aar), then run again until it prints nothing
(org.robolectric:nativeruntime-dist-compat is pinned low on purpose)."""
import re, sys
from collections import defaultdict

asked, chosen, types = defaultdict(set), {}, {}
for line in sys.stdin:
    m = re.search(r'([\w.\-]+):([\w.\-]+):(jar|aar):([\w.\-]+):(\w+)', line)
    if not m:
        continue
    g, a, t, v, _ = m.groups()
    asked[(g, a)].add(v)
    types[(g, a)] = t
    managed = re.search(r'version managed from ([\w.\-]+)', line)
    if managed:
        asked[(g, a)].add(managed.group(1))
    if 'omitted' not in line:
        chosen[(g, a)] = v

def key(v):
    return [(0, int(x)) if x.isdigit() else (-1, x) for x in re.split(r'[.\-]', v)]

for ga, vs in sorted(asked.items()):
    top = max(vs, key=key)
    if chosen.get(ga) != top:
        print(f'{ga[0]}:{ga[1]}:{types[ga]}:{top}  (Maven chose {chosen.get(ga)})')
