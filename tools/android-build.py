#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path and has no aapt step, so this script:
- extracts the classes of the app's AARs into target/classes (test-only AARs into target/test-classes);
- copies their res/ folders and rewrites what Debian's aapt (API 29) can't read;
- runs aapt once over the app's and the libraries' resources into R classes and target/resources.apk;
- writes com/android/tools/test_config.properties, from which Robolectric loads them.
"""
import os, re, shutil, subprocess, sys, zipfile

base, package = sys.argv[1], sys.argv[2]
target = os.path.join(base, 'target')
classes = os.path.join(target, 'classes')
test_classes = os.path.join(target, 'test-classes')
work = os.path.join(target, 'aar')
framework = '/usr/share/android-framework-res/framework-res.apk'
ANDROID = '{http://schemas.android.com/apk/res/android}'


def read_list(name):
    with open(os.path.join(target, name)) as f:
        return [p for p in f.read().strip().split(os.pathsep) if p]


def extract_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar = os.path.join(work, 'jar.tmp')
                with open(jar, 'wb') as out:
                    out.write(z.read(entry))
                with zipfile.ZipFile(jar) as j:
                    for member in j.namelist():
                        if member.endswith('.class') or not (member.startswith('META-INF/') or member.endswith('/')):
                            j.extract(member, dest)


def extract_res(aar):
    """Returns (package, res dir) of an AAR that has resources, else None."""
    name = os.path.basename(aar)[:-4]
    dest = os.path.join(work, name)
    shutil.rmtree(dest, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        manifest = z.read('AndroidManifest.xml').decode('utf-8')
        members = [m for m in z.namelist() if m.startswith('res/') and not m.endswith('/')]
        if not members:
            return None
        for m in members:
            z.extract(m, dest)
    return re.search(r'package="([^"]+)"', manifest).group(1), os.path.join(dest, 'res')


# aapt 10 knows the attributes of API 29 alone
def known_android_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x0101\w+ android:attr/(\w+)', out))


def rewrite(res_dirs, known):
    macros = {}
    for res in res_dirs:
        for folder in os.listdir(res):
            if folder.startswith('values'):
                for fn in os.listdir(os.path.join(res, folder)):
                    text = open(os.path.join(res, folder, fn), encoding='utf-8').read()
                    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                        macros[name] = value.strip()
    colours = {}
    for res in res_dirs:
        for folder, _, files in os.walk(res):
            for fn in files:
                path = os.path.join(folder, fn)
                if not fn.endswith('.xml'):
                    continue
                text = open(path, encoding='utf-8').read()
                new = text
                new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
                new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', new)
                for _ in range(3):
                    new = re.sub(r'@macro/(\w+)', lambda m: macros.get(m.group(1), m.group(0)), new)
                new = re.sub(r'<dimen name="([^"]+)">(-?[\d.]+)%</dimen>',
                             r'<item name="\1" type="dimen" format="float">\2</item>', new)
                # declare-styleable entries may not redefine an android: attribute's format
                new = re.sub(r'(<attr name="android:\w+")\s+format="[^"]*"', r'\1', new)
                new = re.sub(r'<attr format="[^"]*" (name="android:\w+")', r'<attr \1', new)
                if os.path.basename(folder).startswith('layout'):
                    new = re.sub(r'"@id/', '"@+id/', new)
                # android:lStar is newer than aapt: keep the styleable field under a library attr
                new = new.replace('<attr name="android:lStar"', '<attr name="lStar"')
                new = re.sub(r'android:lStar', 'lStar', new)
                new = re.sub(r'@android:color/system_\w+', lambda m: colours.setdefault(m.group(0), '#FF808080'), new)
                new = re.sub(r'\s(android:(\w+))="[^"]*"',
                             lambda m: m.group(0) if m.group(2) in known else '', new)
                new = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>',
                             lambda m: m.group(0) if m.group(1) in known else '', new)
                new = re.sub(r'<attr name="android:(\w+)"\s*/>',
                             lambda m: m.group(0) if m.group(1) in known else '', new)
                if new != text:
                    with open(path, 'w', encoding='utf-8') as f:
                        f.write(new)


def main():
    os.makedirs(work, exist_ok=True)
    os.makedirs(classes, exist_ok=True)
    os.makedirs(test_classes, exist_ok=True)
    main_aars = read_list('aars-main.txt')
    test_aars = [a for a in read_list('aars-test.txt') if a not in main_aars]
    stamp = os.path.join(work, 'classes.done')
    if not os.path.exists(stamp):
        for aar in main_aars:
            extract_classes(aar, classes)
        for aar in test_aars:
            extract_classes(aar, test_classes)
        open(stamp, 'w').close()

    libs = [r for r in (extract_res(a) for a in main_aars) if r]
    rewrite([res for _, res in libs], known_android_attrs())
    r_dir = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    app_res = os.path.join(base, 'src', 'main', 'res')
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    apk = os.path.join(target, 'resources.apk')
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest, '-I', framework,
           '-J', r_dir, '-F', apk, '-S', app_res]
    for _, res in libs:
        cmd += ['-S', res]
    cmd += ['--extra-packages', ':'.join(sorted({p for p, _ in libs}))]
    subprocess.run(cmd, check=True)
    # the libraries' classes read the styleable index of android:lStar under its own name
    for folder, _, files in os.walk(r_dir):
        for fn in files:
            path = os.path.join(folder, fn)
            text = open(path, encoding='utf-8').read()
            text = re.sub(r'( +public static final int ColorStateListItem_)lStar( = \w+;)', r'\1lStar\2\n\1android_lStar\2', text)
            with open(path, 'w', encoding='utf-8') as f:
                f.write(text)

    config = os.path.join(test_classes, 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (manifest, apk, package))


main()
