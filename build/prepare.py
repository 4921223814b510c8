#!/usr/bin/env python3
"""Prepares the Android parts of the Maven build: run by exec-maven-plugin in generate-sources.

Usage: prepare.py TARGET_DIR FRAMEWORK_RES_APK
- Unzips each AAR's classes.jar and libs/*.jar into TARGET/classes (test-only AARs into TARGET/test-classes).
- Copies each runtime AAR's res/ to TARGET/aar-res/NAME, mending what Debian's old aapt and the API-29
  framework reject: <id name="x"/> becomes <item type="id" name="x"/>, and every item, attr, attribute or
  reference to a framework symbol the framework does not list is dropped.
- Runs aapt over src/main/res and those folders: R.java for cz.calvavex.app and every AAR package in
  TARGET/generated-sources/r, the resource table in TARGET/resources.ap_ (what Robolectric loads).
"""
import glob, io, os, re, shutil, subprocess, sys, zipfile

TARGET, FRAMEWORK = sys.argv[1], sys.argv[2]
BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
MANIFEST = os.path.join(BASE, "src/main/AndroidManifest.xml")
RES = os.path.join(BASE, "src/main/res")
STAMP = os.path.join(TARGET, "prepare.stamp")


def newest(paths):
    return max([os.path.getmtime(p) for p in paths] + [0])


def inputs():
    return [MANIFEST, __file__] + glob.glob(os.path.join(RES, "**"), recursive=True) + glob.glob(os.path.join(TARGET, "aars/*/*.aar"))


if os.path.exists(STAMP) and os.path.getmtime(STAMP) >= newest(inputs()):
    print("prepare.py: up to date")
    sys.exit(0)


def unzip_jar(data, out):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for name in jar.namelist():
            if name.endswith("/") or re.match(r"META-INF/.*\.(SF|RSA|DSA)$", name):
                continue
            path = os.path.join(out, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(jar.read(name))


main_aars = sorted(glob.glob(os.path.join(TARGET, "aars/main/*.aar")))
main_names = {os.path.basename(a) for a in main_aars}
test_aars = [a for a in sorted(glob.glob(os.path.join(TARGET, "aars/test/*.aar"))) if os.path.basename(a) not in main_names]

for aars, out in ((main_aars, "classes"), (test_aars, "test-classes")):
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for name in z.namelist():
                if name == "classes.jar" or re.match(r"libs/[^/]+\.jar$", name):
                    unzip_jar(z.read(name), os.path.join(TARGET, out))

# Framework symbols that aapt knows, by type: anything else is newer than API 29 and is dropped.
dump = subprocess.run(["aapt", "dump", "resources", FRAMEWORK], capture_output=True, text=True).stdout
known = set(re.findall(r"spec resource 0x[0-9a-f]+ android:(\w+/[\w.]+):", dump))


def known_ref(ref):
    """ref like @android:attr/x, ?android:x, ?android:attr/x, android:x (attr)."""
    m = re.match(r"[@?]?\*?android:(?:(\w+)/)?([\w.]+)$", ref.strip())
    if not m:
        return True
    kind = m.group(1) or "attr"
    return f"{kind}/{m.group(2)}" in known


def fix_xml(text):
    text = re.sub(r"<id name=\"([^\"]+)\"\s*/>", r'<item type="id" name="\1"/>', text)
    text = re.sub(r"<id name=\"([^\"]+)\"\s*>\s*</id>", r'<item type="id" name="\1"/>', text)
    # <item name="android:x">..</item> and <attr name="android:x"/> of unknown framework attrs.
    def drop_named(m):
        return "" if not known_ref("android:" + m.group(2)) else m.group(0)
    text = re.sub(r"<(item|attr) name=\"android:([\w.]+)\"[^>]*?(?:/>|>.*?</\1>)", drop_named, text, flags=re.S)
    # Items whose value refers to an unknown framework symbol.
    def drop_valued(m):
        refs = re.findall(r"[@?]\*?android:[\w/.]+", m.group(0))
        return "" if any(not known_ref(r) for r in refs) else m.group(0)
    text = re.sub(r"<item\b[^>]*>[^<]*</item>", drop_valued, text)
    # Attributes android:x="..." of unknown attrs, and attributes whose value refers to unknown symbols.
    def drop_attr(m):
        name, value = m.group(1), m.group(2)
        if name.startswith("android:") and not known_ref(name):
            return ""
        if re.match(r"[@?]\*?android:", value) and not known_ref(value):
            return ""
        return m.group(0)
    text = re.sub(r"\s([\w:]+)=\"([^\"]*)\"", drop_attr, text)
    return text


res_dirs, packages = [], []
shutil.rmtree(os.path.join(TARGET, "aar-res"), ignore_errors=True)
for aar in main_aars:
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        packages.append(re.search(r"package=\"([\w.]+)\"", manifest).group(1))
        entries = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not entries:
            continue
        out = os.path.join(TARGET, "aar-res", name)
        for n in entries:
            path = os.path.join(out, n[4:])
            os.makedirs(os.path.dirname(path), exist_ok=True)
            data = z.read(n)
            if n.endswith(".xml"):
                data = fix_xml(data.decode("utf-8")).encode("utf-8")
            with open(path, "wb") as f:
                f.write(data)
        res_dirs.append(out)

with open(os.path.join(TARGET, "aar-res-dirs.txt"), "w") as f:
    f.write("".join(d + "\n" for d in res_dirs))

gen = os.path.join(TARGET, "generated-sources/r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
extra = sorted(set(packages) - {"cz.calvavex.app"})
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors", "-M", MANIFEST, "-I", FRAMEWORK,
       "-S", RES] + [a for d in res_dirs for a in ("-S", d)] + ["--extra-packages", ":".join(extra), "-J", gen,
       "-F", os.path.join(TARGET, "resources.ap_")]
p = subprocess.run(cmd, capture_output=True, text=True)
if p.returncode != 0:
    sys.exit("aapt failed:\n" + p.stdout + p.stderr)
open(STAMP, "w").close()
print(f"prepare.py: {len(main_aars)} AARs, {len(res_dirs)} resource folders, R for {len(extra) + 1} packages")
