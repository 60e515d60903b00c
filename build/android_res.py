#!/usr/bin/env python3
"""Android part of the Maven build, run in generate-sources from the project's root.

Unpacks the AARs that target/aars.txt lists (their classes go to target/classes, where javac and
surefire see them), rewrites their res/ so that Debian's aapt (v1) links them, and runs aapt:
R.java for the app and each library package with resources, resources.ap_, and the
test_config.properties through which Robolectric finds them.
Usage: android_res.py FRAMEWORK_RES_APK
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

APP_PACKAGE = 'com.telnolor.adgwmsapp'
EXTRA_PACKAGES = ['com.pelranix.autoupdate_library']
TARGET = 'target'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'
for prefix, uri in (('android', ANDROID_NS), ('app', 'http://schemas.android.com/apk/res-auto'),
                    ('tools', 'http://schemas.android.com/tools'),
                    ('xliff', 'urn:oasis:names:tc:xliff:document:1.2')):
    ET.register_namespace(prefix, uri)


def log(msg):
    print('[android_res] ' + msg)


def folder_api_level(folder):
    m = re.search(r'-v(\d+)(?:-|$)', folder)
    return int(m.group(1)) if m else 0


def rewrite_values(path, macros):
    tree = ET.parse(path)
    root = tree.getroot()
    changed = False
    for parent in list(root.iter()):
        for el in list(parent):
            if el.tag == 'id':
                el.tag = 'item'
                el.set('type', 'id')
                changed = True
            elif el.tag == 'dimen' and (el.text or '').strip().endswith('%'):
                el.tag = 'item'
                el.set('type', 'dimen')
                el.set('format', 'fraction')
                changed = True
            elif el.tag == 'macro':
                macros[el.get('name')] = (el.text or '').strip()
                parent.remove(el)
                changed = True
            elif el.tag == 'declare-styleable':
                for attr in el.iter('attr'):
                    name = attr.get('name', '')
                    if name == 'android:lStar':
                        attr.set('name', 'android_lStar')
                        attr.set('format', 'float')
                        changed = True
                    elif name.startswith('android:') and 'format' in attr.attrib:
                        del attr.attrib['format']
                        changed = True
    if changed:
        tree.write(path, encoding='utf-8', xml_declaration=True)
    return changed


def fix_library_res(src, dst, ids):
    """Copies one library's res/ to dst with the rewrites aapt v1 needs; collects @+id names."""
    shutil.rmtree(dst, ignore_errors=True)
    macros, rewritten = {}, 0
    for folder in sorted(os.listdir(src)):
        if folder_api_level(folder) > 29:
            continue
        shutil.copytree(os.path.join(src, folder), os.path.join(dst, folder))
    for folder, _, files in os.walk(dst):
        for f in files:
            p = os.path.join(folder, f)
            if not f.endswith('.xml'):
                continue
            if os.path.basename(folder).startswith('values') and rewrite_values(p, macros):
                rewritten += 1
    for folder, _, files in os.walk(dst):
        for f in files:
            p = os.path.join(folder, f)
            if not f.endswith('.xml'):
                continue
            with open(p, encoding='utf-8') as fh:
                text = fh.read()
            ids.update(re.findall(r'@\+id/([A-Za-z0-9_.]+)', text))
            if macros and '@macro/' in text:
                text = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], text)
                with open(p, 'w', encoding='utf-8') as fh:
                    fh.write(text)
    return rewritten, len(macros)


def unpack_aars():
    with open(os.path.join(TARGET, 'aars.txt')) as fh:
        aars = [a for a in fh.read().strip().split(os.pathsep) if a]
    classes = os.path.join(TARGET, 'classes')
    os.makedirs(classes, exist_ok=True)
    libs = []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        out = os.path.join(TARGET, 'aar', name)
        stamp = os.path.join(out, '.unpacked')
        if not os.path.exists(stamp):
            shutil.rmtree(out, ignore_errors=True)
            with zipfile.ZipFile(aar) as z:
                z.extractall(out)
            jars = [os.path.join(out, 'classes.jar')]
            if os.path.isdir(os.path.join(out, 'libs')):
                jars += [os.path.join(out, 'libs', j) for j in os.listdir(os.path.join(out, 'libs'))]
            for jar in jars:
                if os.path.exists(jar):
                    with zipfile.ZipFile(jar) as z:
                        z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
            open(stamp, 'w').close()
        libs.append((name, out))
    return libs


def manifest_package(folder):
    root = ET.parse(os.path.join(folder, 'AndroidManifest.xml')).getroot()
    return root.get('package')


def main():
    framework = sys.argv[1]
    libs = unpack_aars()
    ids = set()
    res_dirs, packages = [], []
    for name, out in libs:
        res = os.path.join(out, 'res')
        if not os.path.isdir(res) or not os.listdir(res):
            continue
        fixed = os.path.join(out, 'res-aapt')
        if not os.path.exists(os.path.join(out, '.fixed')):
            rewritten, macros = fix_library_res(res, fixed, ids)
            log('%s: res rewritten for aapt v1 (%d values files, %d macros expanded, folders above -v29 dropped)'
                % (name, rewritten, macros))
            with open(os.path.join(out, 'ids.txt'), 'w') as fh:
                fh.write('\n'.join(sorted(ids)))
            open(os.path.join(out, '.fixed'), 'w').close()
        else:
            with open(os.path.join(out, 'ids.txt')) as fh:
                ids.update(fh.read().split())
        res_dirs.append(fixed)
        packages.append(manifest_package(out))
    # aapt v1 wants every @+id that a library's resources name to be declared once.
    predeclared = os.path.join(TARGET, 'aar-ids', 'values')
    os.makedirs(predeclared, exist_ok=True)
    with open(os.path.join(predeclared, 'ids.xml'), 'w') as fh:
        fh.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
        fh.writelines('    <item type="id" name="%s"/>\n' % i for i in sorted(ids))
        fh.write('</resources>\n')

    gen = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.abspath(os.path.join(TARGET, 'resources.ap_'))
    extra = sorted(set(p for p in packages + EXTRA_PACKAGES if p and p != APP_PACKAGE))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-M', 'src/main/AndroidManifest.xml', '-I', framework, '-S', 'src/main/res']
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-S', os.path.dirname(predeclared), '--extra-packages', ':'.join(extra),
            '-J', gen, '-F', apk]
    result = subprocess.run(cmd, capture_output=True, text=True)
    if result.returncode != 0:
        sys.stderr.write(result.stdout + result.stderr)
        sys.exit('aapt failed')

    config = os.path.join(TARGET, 'classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, 'test_config.properties'), 'w') as fh:
        fh.write('android_merged_manifest=%s\n' % os.path.abspath('src/main/AndroidManifest.xml'))
        fh.write('android_resource_apk=%s\n' % apk)
        fh.write('android_custom_package=%s\n' % APP_PACKAGE)
    log('R generated for %s and %d library packages' % (APP_PACKAGE, len(extra)))


if __name__ == '__main__':
    main()
