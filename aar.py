#!/usr/bin/env python3
"""What Maven can't do for an Android build, run by pom.xml in generate-sources: resolves the
androidx closure as Gradle does (one version a module, the highest), unpacks the classes of its
AARs and jars into target/classes (test-only ones into target/test-classes), and links every
resource with Debian's aapt2 into R classes and target/resources.ap_ for Robolectric."""
import glob, io, os, re, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

T = os.path.abspath(sys.argv[1])
M2 = os.path.expanduser('~/.m2/repository')
MAIN = ['androidx.activity:activity-compose:1.13.0', 'androidx.compose.material3:material3-android:1.4.0',
        'androidx.work:work-runtime:2.11.2', 'androidx.health.connect:connect-client:1.1.0',
        'androidx.core:core:1.18.0', 'org.jetbrains.kotlinx:kotlinx-coroutines-android:1.10.2']
TEST = ['androidx.compose.ui:ui-test-junit4-android:1.12.1', 'androidx.work:work-testing:2.11.2',
        'androidx.test:core:1.7.0', 'androidx.test:monitor:1.8.0']
FROM_POM = ('org.jetbrains.kotlin', 'junit', 'org.hamcrest')  # pom.xml brings these itself


def path(g, a, v, ext):
    return f'{M2}/{g.replace(".", "/")}/{a}/{v}/{a}-{v}.{ext}'


def fetch(items):
    need = [i for i in items if not os.path.exists(path(*i))]
    if not need:
        return
    deps = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                   f'<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
                   '</exclusion></exclusions></dependency>' for g, a, v, t in need)
    with open(f'{T}/fetch.xml', 'w') as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId>'
                f'<version>1</version><dependencies>{deps}</dependencies></project>')
    subprocess.run(['mvn', '-q', '-B', '-f', f'{T}/fetch.xml',
                    'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve'], check=True)


def pom(g, a, v):
    root = ET.parse(path(g, a, v, 'pom')).getroot()
    text = lambda e, k: (e.findtext('{*}' + k) or '').strip()
    deps = []
    for d in root.findall('{*}dependencies/{*}dependency'):
        dv = text(d, 'version').strip('[]').split(',')[0].replace('${project.version}', v)
        if text(d, 'scope') not in ('test', 'provided', 'system') and text(d, 'optional') != 'true' \
                and dv and '$' not in dv:
            deps.append((text(d, 'groupId'), text(d, 'artifactId'), dv))
    return text(root, 'packaging') or 'jar', deps


def key(v):
    return [(int(p), '') if p.isdigit() else (-1, p) for p in re.split(r'[.-]', v)] + [(0, '')]


def closure(roots):
    best = {}

    def up(g, a, v):
        if (g, a) not in best or key(v) > key(best[g, a]):
            best[g, a] = v
            return True
        return False

    roots = [tuple(r.split(':')) for r in roots]
    for r in roots:
        up(*r)
    changed = True
    while changed:
        fetch([(g, a, v, 'pom') for (g, a), v in best.items()])
        changed, reach, stack = False, set(), [r[:2] for r in roots]
        while stack:
            ga = stack.pop()
            if ga in reach:
                continue
            reach.add(ga)
            if not os.path.exists(path(*ga, best[ga], 'pom')):
                changed = True
                continue
            for g, a, v in pom(*ga, best[ga])[1]:
                if g not in FROM_POM:
                    changed |= up(g, a, v)
                    stack.append((g, a))
    return {ga: best[ga] for ga in reach}


def unzip(source, out):
    with zipfile.ZipFile(source) as z:
        for n in z.namelist():
            if n.endswith(('.class', '.kotlin_module')) and 'module-info' not in n and 'versions/' not in n:
                z.extract(n, out)


def main():
    if os.path.exists(f'{T}/resources.ap_'):
        return
    os.makedirs(f'{T}/aar', exist_ok=True)
    fetch([('org.jetbrains.kotlin', 'kotlin-compose-compiler-plugin-embeddable', '2.4.21', 'jar')])
    main_libs, libs = closure(MAIN), closure(MAIN + TEST)
    files = {ga: (v, pom(*ga, v)[0]) for ga, v in libs.items()}
    files = {ga: (v, 'aar' if p == 'aar' else 'jar') for ga, (v, p) in files.items() if p != 'pom'}
    fetch([(*ga, v, ext) for ga, (v, ext) in files.items()])
    zips, packages = [], []
    for (g, a), (v, ext) in files.items():
        out = f'{T}/classes' if (g, a) in main_libs else f'{T}/test-classes'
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
            d = f'{T}/aar/{g}.{a}'
            res = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if res:
                z.extractall(d, res)
                for values in glob.glob(f'{d}/res/values*/*.xml'):
                    with open(values) as f:
                        lines = [l for l in f if 'android:lStar' not in l]
                    with open(values, 'w') as f:
                        f.writelines(lines)
                subprocess.run(['aapt2', 'compile', '--dir', f'{d}/res', '-o', f'{d}.zip'], check=True)
                zips.append(f'{d}.zip')
    app = ['-R', f'{T}/aar/app.zip'] if os.path.isdir('src/main/res') else []
    if app:
        subprocess.run(['aapt2', 'compile', '--dir', 'src/main/res', '-o', app[1]], check=True)
    subprocess.run(['aapt2', 'link', '-o', f'{T}/resources.ap_', '-I',
                    '/usr/share/android-framework-res/framework-res.apk', '--manifest',
                    'src/main/AndroidManifest.xml', '--auto-add-overlay', '--java', f'{T}/r',
                    '--extra-packages', ':'.join(sorted(set(packages)))] + zips + app, check=True)
    subprocess.run(['javac', '-nowarn', '-d', f'{T}/classes'] + glob.glob(f'{T}/r/**/R.java', recursive=True),
                   check=True)
    os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
    with open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
                f'android_resource_apk={T}/resources.ap_\nandroid_custom_package=com.solridor.momentum8\n')


main()
