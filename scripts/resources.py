#!/usr/bin/env python3
"""Build step between Maven and Debian's aapt: unpacks the AARs, compiles all resources with one
aapt run, writes the library R classes and Robolectric's test_config.properties.

usage: resources.py <target dir>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

TARGET = os.path.abspath(sys.argv[1])
ROOT = os.path.dirname(TARGET)
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
LSTAR = "0x01010647"


def unpack(aar_dir, classes_dir):
    """Unpacks each AAR once; its classes (and libs/*.jar) go to classes_dir, with the
    .kotlin_module files through which Kotlin finds top-level functions."""
    unpacked = []
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        out = os.path.join(TARGET, "aar", os.path.basename(aar)[:-4])
        if not os.path.isdir(out):
            zipfile.ZipFile(aar).extractall(out)
        os.makedirs(classes_dir, exist_ok=True)
        for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
            if os.path.isfile(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith("META-INF/")
                                              or n.endswith(".kotlin_module")])
        unpacked.append(out)
    return unpacked


def aapt1_values(res, out):
    """Copies an AAR's res with aapt2-only values rewritten for aapt (API 29)."""
    shutil.rmtree(out, ignore_errors=True)
    shutil.copytree(res, out)
    for f in glob.glob(os.path.join(out, "values*", "*.xml")):
        text = open(f, encoding="utf-8").read()
        new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        new = re.sub(r'<attr name="android:lStar"\s*/>', "", new)
        if new != text:
            open(f, "w", encoding="utf-8").write(new)


def restore_lstar(java):
    """Puts android:lStar back into ColorStateListItem, where androidx.core reads it."""
    text = open(java, encoding="utf-8").read()
    m = re.search(r"(public static final int\[\] ColorStateListItem = \{)([^}]*)\}", text)
    if not m or LSTAR in m.group(2):
        return
    ids = [x.strip() for x in m.group(2).split(",") if x.strip()]
    ids.append(LSTAR)
    ids.sort(key=lambda x: int(x, 16))
    at = ids.index(LSTAR)
    text = text[:m.start(2)] + "\n            " + ", ".join(ids) + "\n        " + text[m.end(2):]

    def shift(f):
        index = int(f.group(2))
        return f"{f.group(1)}{index + 1 if index >= at else index};"
    text = re.sub(r"(public static final int ColorStateListItem_\w+ = )(\d+);", shift, text)
    text = text.replace("public static final int ColorStateListItem_android_alpha",
                        f"public static final int ColorStateListItem_android_lStar = {at};\n"
                        "        public static final int ColorStateListItem_android_alpha", 1)
    open(java, "w", encoding="utf-8").write(text)


def main():
    main_aars = unpack(os.path.join(TARGET, "aars", "main"), os.path.join(TARGET, "classes"))
    unpack(os.path.join(TARGET, "aars", "test"), os.path.join(TARGET, "test-classes"))
    res_args, packages = [], []
    for out in main_aars:
        manifest = os.path.join(out, "AndroidManifest.xml")
        if os.path.isfile(manifest):
            pkg = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
            if pkg and pkg.group(1) not in packages:
                packages.append(pkg.group(1))
        if os.path.isdir(os.path.join(out, "res")) and os.listdir(os.path.join(out, "res")):
            fixed = os.path.join(TARGET, "aar-res", os.path.basename(out))
            aapt1_values(os.path.join(out, "res"), fixed)
            res_args += ["-S", fixed]
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    assets = os.path.join(ROOT, "src", "main", "assets")
    apk = os.path.join(TARGET, "resources.ap_")
    # Robolectric reads the manifest itself; aapt (API 29) gets it without the newer attributes.
    aapt_manifest = os.path.join(TARGET, "AndroidManifest.xml")
    text = open(manifest, encoding="utf-8").read()
    text = re.sub(r'\s+android:(dataExtractionRules|foregroundServiceType)="[^"]*"', "", text)
    open(aapt_manifest, "w", encoding="utf-8").write(text)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", aapt_manifest, "-S", os.path.join(ROOT, "src", "main", "res")] + res_args +
                   ["-A", assets, "-I", FRAMEWORK, "--extra-packages", ":".join(packages),
                    "-J", gen, "-F", apk], check=True)
    # The app keeps its committed R.java, whose ids public.xml pins.
    os.remove(os.path.join(gen, "com", "pelvorix", "vpn", "R.java"))
    for java in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        restore_lstar(java)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\n"
                f"android_merged_assets={assets}\n"
                f"android_resource_apk={apk}\n"
                "android_custom_package=com.pelvorix.vpn\n")


main()
