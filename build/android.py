# Maven puts no AAR on a class path: this unpacks the AARs that maven-dependency-plugin copied
# into target/aars (see ../shared/BUILD-NOTES.md) and, for the main set, compiles the resources
# with Debian's aapt. Called by exec-maven-plugin: `python3 build/android.py main|test`.
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

TARGET = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"


def unpack_classes(archive, out):
    for jar in [n for n in archive.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
        with zipfile.ZipFile(archive.open(jar)) as classes:
            for name in classes.namelist():
                if not name.endswith("/") and not re.match(r"META-INF/(MANIFEST\.MF|.*\.(SF|RSA|DSA))$", name):
                    classes.extract(name, out)


def aars(scope):
    root = os.path.join(TARGET, "aars", scope)
    return {os.path.relpath(p, root): p for p in glob.glob(root + "/**/*.aar", recursive=True)}


def fix_values(res):
    # aapt of Android 10 reads neither the <id name="x"/> shorthand nor the API 31 attr lStar.
    for path in glob.glob(res + "/values*/*.xml"):
        with open(path, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        fixed = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', fixed)
        if fixed != text:
            with open(path, "w", encoding="utf-8") as f:
                f.write(fixed)


def main_set():
    classes = os.path.join(TARGET, "classes")
    shutil.rmtree(classes, ignore_errors=True)
    os.makedirs(classes)
    res_dirs, packages = [], []
    for rel, path in sorted(aars("main").items()):
        dest = os.path.join(TARGET, "aar", rel[:-4])
        shutil.rmtree(dest, ignore_errors=True)
        with zipfile.ZipFile(path) as archive:
            archive.extractall(dest)
            unpack_classes(archive, classes)
        res = os.path.join(dest, "res")
        if os.path.isdir(res) and os.listdir(res):
            fix_values(res)
            res_dirs.append(res)
            with open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8") as f:
                packages.append(re.search(r'package="([^"]+)"', f.read()).group(1))

    out = os.path.join(TARGET, "aapt")
    gen = os.path.join(TARGET, "generated-sources", "aapt")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(out, exist_ok=True)
    os.makedirs(gen)
    # aapt rejects android:foregroundServiceType: it gets a copy of the manifest without it.
    with open("src/main/AndroidManifest.xml", encoding="utf-8") as f:
        manifest = re.sub(r'\s+android:foregroundServiceType="[^"]*"', "", f.read())
    with open(os.path.join(out, "AndroidManifest.xml"), "w", encoding="utf-8") as f:
        f.write(manifest)
    command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", os.path.join(out, "AndroidManifest.xml"),
               "-I", FRAMEWORK, "-S", "src/main/res"]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--extra-packages", ":".join(sorted(set(packages))), "-J", gen,
                "--output-text-symbols", out, "-F", os.path.join(out, "resources.ap_")]
    subprocess.run(command, check=True)
    # The app's R.java is the committed one, its ids pinned by res/values/public.xml.
    os.remove(os.path.join(gen, "site", "selvono", "voice", "R.java"))


def test_set():
    # Only artifacts that the main set lacks, at any version, so no main class is shadowed.
    main = {os.path.dirname(os.path.dirname(rel)) for rel in aars("main")}
    out = os.path.join(TARGET, "test-classes")
    os.makedirs(out, exist_ok=True)
    for rel, path in sorted(aars("test").items()):
        if os.path.dirname(os.path.dirname(rel)) not in main:
            with zipfile.ZipFile(path) as archive:
                unpack_classes(archive, out)


if __name__ == "__main__":
    main_set() if sys.argv[1] == "main" else test_set()
