"""Helpers of build/prepare.sh.
No argument: rewrites the Kotlin compiler plugins, built for kotlin-compiler-embeddable, to the plain compiler's
com.intellij names that kotlin-maven-plugin runs, and the served SmartRefreshLayout 2.x classes, built against the
support library, to their AndroidX names (as Jetifier does), and marks the frameless WeChat SDK classes Java 6. Argument r: writes each AAR's R class from its R.txt with the
final ids of the app's link, as Android's Gradle plugin does."""
import os, re, struct, sys, zipfile

T = "target"


def rewrite_class(data, old, new):
    out = bytearray(data[:10])
    count = struct.unpack(">H", data[8:10])[0]
    i, n = 10, 1
    while n < count:
        tag = data[i]
        if tag == 1:
            length = struct.unpack(">H", data[i + 1:i + 3])[0]
            s = data[i + 3:i + 3 + length]
            for o, w in zip(old, new):
                s = s.replace(o, w)
            out += bytes([1]) + struct.pack(">H", len(s)) + s
            i += 3 + length
        else:
            size = {3: 5, 4: 5, 5: 9, 6: 9, 7: 3, 8: 3, 9: 5, 10: 5, 11: 5, 12: 5, 15: 4, 16: 3, 17: 5, 18: 5, 19: 3, 20: 3}[tag]
            out += data[i:i + size]
            i += size
            if tag in (5, 6):
                n += 1
        n += 1
    return bytes(out + data[i:])


def plugins():
    old = [b"org/jetbrains/kotlin/com/intellij", b"org.jetbrains.kotlin.com.intellij"]
    new = [b"com/intellij", b"com.intellij"]
    for name in ("kotlin-android-extensions.jar", "kotlin-parcelize-compiler.jar"):
        path = os.path.join(T, "kotlin-plugins", name)
        with zipfile.ZipFile(path) as z:
            entries = [(e, z.read(e)) for e in z.infolist()]
        if not any(old[0] in d for _, d in entries):
            continue
        with zipfile.ZipFile(path + ".tmp", "w", zipfile.ZIP_DEFLATED) as z:
            for e, d in entries:
                d = rewrite_class(d, old, new) if e.filename.endswith(".class") else d.replace(old[1], new[1])
                z.writestr(e, d)
        os.replace(path + ".tmp", path)


SUPPORT_TO_ANDROIDX = [
    ("android/support/annotation/", "androidx/annotation/"),
    ("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"),
    ("android/support/v4/app/", "androidx/fragment/app/"),
    ("android/support/v4/view/ViewPager", "androidx/viewpager/widget/ViewPager"),
    ("android/support/v4/view/", "androidx/core/view/"),
    ("android/support/v4/widget/NestedScrollView", "androidx/core/widget/NestedScrollView"),
    ("android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"),
    ("android/support/design/widget/AppBarLayout", "com/google/android/material/appbar/AppBarLayout"),
    ("android/support/design/widget/CoordinatorLayout", "androidx/coordinatorlayout/widget/CoordinatorLayout"),
]


def jetify(root):
    old = [o.encode() for o, _ in SUPPORT_TO_ANDROIDX]
    new = [n.encode() for _, n in SUPPORT_TO_ANDROIDX]
    for d, _, files in os.walk(root):
        for f in files:
            p = os.path.join(d, f)
            if f.endswith(".class"):
                data = open(p, "rb").read()
                if b"android/support/" in data:
                    open(p, "wb").write(rewrite_class(data, old, new))


def frameless_to_java6(root):
    """The served WeChat SDK's classes are marked Java 7 but carry no stack map frames, which the JVM refuses; marked
    Java 6, they are verified the older way, by type inference (they use nothing newer)."""
    for d, _, files in os.walk(root):
        for f in files:
            p = os.path.join(d, f)
            data = open(p, "rb").read()
            if f.endswith(".class") and data[6:8] == b"\x00\x33" and b"StackMapTable" not in data:
                open(p, "wb").write(data[:6] + b"\x00\x32" + data[8:])


def r_classes():
    app = {}
    for line in open(os.path.join(T, "r-txt", "R.txt")):
        kind, typ, name, value = line.rstrip("\n").split(" ", 3)
        app[(typ, name)] = (kind, value)
    packages = {}
    for d in sorted(os.listdir(os.path.join(T, "aar"))):
        rtxt = os.path.join(T, "aar", d, "R.txt")
        if not os.path.exists(rtxt) or not os.path.getsize(rtxt):
            continue
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(T, "aar", d, "AndroidManifest.xml")).read()).group(1)
        symbols = packages.setdefault(pkg, {})
        for line in open(rtxt):
            _, typ, name, _ = line.rstrip("\n").split(" ", 3)
            if (typ, name) in app:
                symbols.setdefault(typ, {})[name] = app[(typ, name)]
    for pkg, symbols in packages.items():
        path = os.path.join(T, "generated-sources", "r", *pkg.split("."))
        os.makedirs(path, exist_ok=True)
        with open(os.path.join(path, "R.java"), "w") as f:
            f.write("package %s;\n\npublic final class R {\n" % pkg)
            for typ in sorted(symbols):
                f.write("  public static final class %s {\n" % typ)
                for name, (kind, value) in sorted(symbols[typ].items()):
                    f.write("    public static final %s %s = %s;\n" % (kind, name, value if kind == "int" else "{" + value.strip("{} ") + "}"))
                f.write("  }\n")
            f.write("}\n")


if __name__ == "__main__":
    if sys.argv[1:] == ["r"]:
        r_classes()
    else:
        plugins()
        jetify(os.path.join(T, "classes", "com", "scwang"))
        frameless_to_java6(os.path.join(T, "classes", "com", "tencent", "mm", "opensdk"))
