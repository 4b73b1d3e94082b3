#!/usr/bin/env python3
"""Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to
target/aars, puts their classes on the class path (target/classes, test-only ones in
target/test-classes) and makes the R classes and target/android/resources.ap_ with Debian's aapt."""
import glob, os, re, subprocess, zipfile

T = "target"
FW = "/usr/share/android-framework-res/framework-res.apk"
SKIP = re.compile(r"(^|/)module-info\.class$|^META-INF/versions/|^META-INF/[^/]*\.(SF|RSA|DSA|EC)$")


def unpack(aar, classes):
    d = os.path.join(T, "aar-x", os.path.basename(aar)[:-4])
    done = os.path.join(d, ".done")
    if not os.path.exists(done):
        zipfile.ZipFile(aar).extractall(d)
        for jar in [os.path.join(d, "classes.jar")] + glob.glob(os.path.join(d, "libs", "*.jar")):
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.endswith("/") and not SKIP.search(n)])
        open(done, "w").close()
    return d


def framework_attrs():
    out = subprocess.run(["aapt", "dump", "resources", FW], capture_output=True, text=True).stdout
    return set(re.findall(r"spec resource 0x\w+ android:attr/(\w+):", out))


def fix_res(src, dst, known, dropped):
    """aapt v1 reads neither <id> tags nor attributes newer than the framework it links against."""
    for root, _, names in os.walk(src):
        for n in names:
            p = os.path.join(root, n)
            q = os.path.join(dst, os.path.relpath(p, src))
            os.makedirs(os.path.dirname(q), exist_ok=True)
            data = open(p, "rb").read()
            if n.endswith(".xml"):
                s = data.decode("utf-8")
                s = re.sub(r"<id\b", '<item type="id"', s).replace("</id>", "</item>")
                for m in re.finditer(r'<declare-styleable name="(\w+)">(.*?)</declare-styleable>', s, re.S):
                    for a in re.findall(r'<attr name="android:(\w+)"', m.group(2)):
                        if a not in known:
                            dropped.add((m.group(1), a))
                s = re.sub(r'<attr name="android:(\w+)"[^>]*/>', lambda m: m.group(0) if m.group(1) in known else "", s)
                s = re.sub(r'<item name="android:(\w+)"[^>]*>[^<]*</item>', lambda m: m.group(0) if m.group(1) in known else "", s)
                s = re.sub(r'\s+android:(\w+)="[^"]*"', lambda m: m.group(0) if m.group(1) in known else "", s)
                data = s.encode("utf-8")
            open(q, "wb").write(data)


def main():
    main_aars = sorted(glob.glob(os.path.join(T, "aars/main/*.aar")))
    names = {os.path.basename(a) for a in main_aars}
    test_aars = [a for a in sorted(glob.glob(os.path.join(T, "aars/test/*.aar"))) if os.path.basename(a) not in names]
    dirs = [unpack(a, os.path.join(T, "classes")) for a in main_aars]
    dirs += [unpack(a, os.path.join(T, "test-classes")) for a in test_aars]

    known, dropped, res, pkgs = framework_attrs(), set(), [], []
    for d in dirs:
        pkg = re.search(r'package="([\w.]+)"', open(os.path.join(d, "AndroidManifest.xml")).read()).group(1)
        pkgs.append(pkg)
        if os.path.isdir(os.path.join(d, "res")) and os.listdir(os.path.join(d, "res")):
            fixed = os.path.join(T, "aar-res", os.path.basename(d))
            fix_res(os.path.join(d, "res"), fixed, known, dropped)
            res += ["-S", fixed]
    gen = os.path.join(T, "generated-sources", "aapt")
    assets = os.path.join(T, "android", "assets")
    os.makedirs(gen, exist_ok=True)
    os.makedirs(assets, exist_ok=True)
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
                    "-S", "src/main/res", *res, "-A", assets, "-I", FW, "-J", gen,
                    "--extra-packages", ":".join(sorted(set(pkgs) - {"com.prirotia.XiaoKa"})),
                    "-F", os.path.join(T, "android", "resources.ap_")], check=True)

    # library code was compiled against styleable entries of the attributes dropped above: give each
    # the index of its app-namespace twin, else 0
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        s = open(r).read()
        extra = ""
        for styleable, attr in sorted(dropped):
            m = re.search(r"int %s_%s\s*=\s*(\d+);" % (styleable, attr), s)
            extra += "    public static final int %s_android_%s = %s;\n" % (styleable, attr, m.group(1) if m else "0")
        s = s.replace("public static final class styleable {\n", "public static final class styleable {\n" + extra, 1)
        open(r, "w").write(s)


main()
