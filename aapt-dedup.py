#!/usr/bin/env python3
"""Runs aapt (the arguments after --) on resource folders that define some attrs twice.

The app uses both the support library 28 and a few AndroidX/Material libraries. Their resource
folders define many of the same attrs (e.g. navigationMode, with the same enum values), which
Debian's aapt refuses as "already defined with incompatible format". Gradle's resource merger
keeps one definition; this does the same: each -S folder is linked into DEDUP_DIR, and each attr
keeps its fullest definition (most enum/flag values, the earliest folder on a tie); in the other
folders it becomes a plain reference, or is dropped at the top level; so does a format given to a
framework attr. An attr listed twice in one declare-styleable keeps its first entry. Ids that
layouts name with @id/ before any @+id/ are declared in values/aapt_dedup_ids.xml.

usage: aapt-dedup.py DEDUP_DIR -- aapt package ... -S dir1 -S dir2 ...
"""
import os
import re
import shutil
import subprocess
import sys
import xml.etree.ElementTree as ET


def defines(attr):
    return "format" in attr.attrib or len(attr) > 0


def definitions(root):
    """The attr elements of a values file that define an attr (not android: ones)."""
    for element in root:
        if element.tag == "attr":
            yield element
        elif element.tag == "declare-styleable":
            for attr in element:
                if attr.tag == "attr" and defines(attr) and not attr.get("name").startswith("android:"):
                    yield attr


def weight(attr):
    return len(attr), len(attr.get("format", ""))


def choose(folders):
    """For each attr, the folder with its fullest definition (most enum/flag values); the first on a tie."""
    best = {}
    for index, folder in enumerate(folders):
        for path in values_files(folder):
            for attr in definitions(ET.parse(path).getroot()):
                name = attr.get("name")
                if name not in best or weight(attr) > best[name][0]:
                    best[name] = (weight(attr), index)
    return {name: index for name, (w, index) in best.items()}


def values_files(folder):
    for sub in sorted(os.listdir(folder)):
        if sub.startswith("values"):
            for name in sorted(os.listdir(os.path.join(folder, sub))):
                if name.endswith(".xml"):
                    yield os.path.join(folder, sub, name)


def filter_values(path, index, chosen):
    tree = ET.parse(path)
    root = tree.getroot()
    changed = False
    for element in list(root):
        if element.tag == "attr":
            if chosen.get(element.get("name"), index) != index:
                root.remove(element)
                changed = True
        elif element.tag == "declare-styleable":
            listed = set()
            for attr in list(element):
                name = attr.get("name")
                if attr.tag != "attr":
                    continue
                if name in listed:
                    element.remove(attr)
                    changed = True
                    continue
                listed.add(name)
                if defines(attr) and (name.startswith("android:") or chosen.get(name, index) != index):
                    for child in list(attr):
                        attr.remove(child)
                    attr.attrib.pop("format", None)
                    changed = True
    if changed:
        os.unlink(path)
        tree.write(path, encoding="utf-8", xml_declaration=True)


def declare_ids(folder):
    """Declares each @id/x that the folder's XML names only after use (aapt2 allows that)."""
    ids = set()
    for sub in os.listdir(folder):
        if not sub.startswith("values"):
            for name in os.listdir(os.path.join(folder, sub)):
                with open(os.path.join(folder, sub, name), "rb") as f:
                    ids |= set(re.findall(rb'"@id/([A-Za-z0-9_.]+)"', f.read()))
    if ids:
        os.makedirs(os.path.join(folder, "values"), exist_ok=True)
        with open(os.path.join(folder, "values", "aapt_dedup_ids.xml"), "wb") as f:
            f.write(b"<resources>\n")
            for name in sorted(ids):
                f.write(b'  <item type="id" name="' + name + b'"/>\n')
            f.write(b"</resources>\n")


def main():
    dedup_dir = sys.argv[1]
    command = sys.argv[sys.argv.index("--") + 1:]
    folders = []
    for i, arg in enumerate(command[:-1]):
        if arg == "-S":
            folder = os.path.join(dedup_dir, str(len(folders)))
            shutil.rmtree(folder, ignore_errors=True)
            shutil.copytree(command[i + 1], folder, copy_function=os.link)
            command[i + 1] = folder
            folders.append(folder)
    chosen = choose(folders)
    for index, folder in enumerate(folders):
        for path in values_files(folder):
            filter_values(path, index, chosen)
        declare_ids(folder)
    sys.exit(subprocess.call(command))


if __name__ == "__main__":
    main()
