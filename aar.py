#!/usr/bin/env python3
"""Run by pom.xml first: puts the androidx closure (the highest version of each module, as Gradle
does) on the class paths, and links its resources with aapt2 into R classes for Robolectric."""
import glob, io, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

T = os.path.abspath(sys.argv[1])
M2 = os.path.expanduser('~/.m2/repository')
MAIN = ['androidx.activity:activity-compose:1.13.0', 'androidx.compose.material3:material3-android:1.4.0',
        'androidx.work:work-runtime:2.11.2', 'androidx.health.connect:connect-client:1.1.0', 'org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2']
TEST = ['androidx.compose.ui:ui-test-junit4-android:1.12.1', 'androidx.work:work-testing:2.11.2', 'androidx.test:core:1.7.0']
FROM_POM = ('org.jetbrains.kotlin', 'junit')


def path(g, a, v, ext):
    return f'{M2}/{g.replace(".", "/")}/{a}/{v}/{a}-{v}.{ext}'


def run(*args):
    subprocess.run(args, check=True)


def fetch(items):
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>{t}'
                   '</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion>'
                   '</exclusions></dependency>' for g, a, v, t in items if not os.path.exists(path(g, a, v, t)))
    if deps:
        with open(f'{T}/fetch.xml', 'w') as f:
            f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId>'
                    f'<version>1</version><dependencies>{deps}</dependencies></project>')
        run('mvn', '-q', '-B', '-f', f'{T}/fetch.xml', 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve')


def pom(g, a, v):
    root = ET.parse(path(g, a, v, 'pom')).getroot()
    text = lambda e, k: (e.findtext('{*}' + k) or '').strip()
    deps = [(text(d, 'groupId'), text(d, 'artifactId'), text(d, 'version').strip('[]').split(',')[0],
             text(d, 'scope') + text(d, 'optional')) for d in root.findall('{*}dependencies/{*}dependency')]
    return text(root, 'packaging') or 'jar', [d[:3] for d in deps if d[2] and '$' not in d[2]
                                             and d[3] in ('', 'compile', 'runtime')]


def key(v):
    return [(int(p), '') if p.isdigit() else (-1, p) for p in re.split(r'[.-]', v)] + [(0, '')]


def closure(roots):
    best, roots, changed = {}, [tuple(r.split(':')) for r in roots], True
    for g, a, v in roots:
        best[g, a] = v
    while changed:
        fetch([(g, a, v, 'pom') for (g, a), v in best.items()])
        changed, reach, stack = False, set(), [r[:2] for r in roots]
        while stack:
            ga = stack.pop()
            if ga in reach or not os.path.exists(path(*ga, best[ga], 'pom')):
                changed |= ga not in reach
                reach.add(ga)
                continue
            reach.add(ga)
            for g, a, v in pom(*ga, best[ga])[1]:
                if g not in FROM_POM:
                    if (g, a) not in best or key(v) > key(best[g, a]):
                        best[g, a], changed = v, True
                    stack.append((g, a))
    return {ga: best[ga] for ga in reach}


def unzip(source, out):
    with zipfile.ZipFile(source) as z:
        z.extractall(out, [n for n in z.namelist() if n.endswith(('.class', '.kotlin_module'))
                           and 'module-info' not in n and 'versions/' not in n])
        for n in z.namelist():
            if n.startswith('META-INF/services/') and not n.endswith('/'):  # several jars share these
                os.makedirs(f'{out}/META-INF/services', exist_ok=True)
                with open(f'{out}/{n}', 'ab') as f:
                    f.write(z.read(n) + b'\n')


if not os.path.exists(f'{T}/resources.ap_'):
    os.makedirs(f'{T}/aar', exist_ok=True)
    fetch([('org.jetbrains.kotlin', 'kotlin-compose-compiler-plugin-embeddable', '2.4.21', 'jar')])
    main = closure(MAIN)
    libs = {ga: (v, 'aar' if p == 'aar' else 'jar') for ga, v in closure(MAIN + TEST).items()
            if (p := pom(*ga, v)[0]) != 'pom'}
    fetch([(*ga, v, ext) for ga, (v, ext) in libs.items()])
    zips, packages = [], []
    for (g, a), (v, ext) in libs.items():
        out, d = f'{T}/classes' if (g, a) in main else f'{T}/test-classes', f'{T}/aar/{g}.{a}'
        if ext == 'jar':
            unzip(path(g, a, v, ext), out)
            continue
        with zipfile.ZipFile(path(g, a, v, ext)) as z:
            names = z.namelist()
            for n in names:
                if n == 'classes.jar' or n.startswith('libs/') and n.endswith('.jar'):
                    unzip(io.BytesIO(z.read(n)), out)
            if 'R.txt' in names and z.read('R.txt').strip():
                packages.append(re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml'))[1].decode())
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if res:
                z.extractall(d, res)
                for values in glob.glob(f'{d}/res/values*/*.xml'):  # lStar is newer than framework-res.apk
                    text = open(values).read()
                    open(values, 'w').write(re.sub(r'.*android:lStar.*\n', '', text))
                run('aapt2', 'compile', '--dir', f'{d}/res', '-o', f'{d}.zip')
                zips.append(f'{d}.zip')
    run('aapt2', 'link', '-o', f'{T}/resources.ap_', '-I', '/usr/share/android-framework-res/framework-res.apk',
        '--manifest', 'src/main/AndroidManifest.xml', '--auto-add-overlay', '--java', f'{T}/r',
        '--extra-packages', ':'.join(sorted(set(packages))), *zips)
    run('javac', '-nowarn', '-d', f'{T}/classes', *glob.glob(f'{T}/r/**/R.java', recursive=True))
    os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
    open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w').write(
        f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
        f'android_resource_apk={T}/resources.ap_\nandroid_custom_package=com.solridor.momentum8\n')
