#!/usr/bin/env python3
"""A small manifest merger for the Maven build: the app's manifest plus each library's application <meta-data>, components
(activities, services, receivers, providers, their <meta-data>) and <uses-permission>s.
Usage: merge-manifests.py APP_MANIFEST OUT APP_PACKAGE LIB_MANIFEST..."""
import sys
import xml.etree.ElementTree as ET

A = "{http://schemas.android.com/apk/res/android}"
TOOLS = "{http://schemas.android.com/tools}"
ET.register_namespace("android", A[1:-1])
ET.register_namespace("tools", TOOLS[1:-1])

app_manifest, out, app_package, libs = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4:]
root = ET.parse(app_manifest).getroot()
application = root.find("application")
COMPONENTS = ("activity", "activity-alias", "service", "receiver", "provider")


def clean(el, lib_package):
    for key in list(el.attrib):
        if key.startswith(TOOLS):
            del el.attrib[key]
            continue
        value = el.attrib[key].replace("${applicationId}", app_package)
        if key == A + "name" and el.tag in COMPONENTS and value.startswith("."):
            value = lib_package + value
        el.attrib[key] = value
    for child in el:
        clean(child, lib_package)


def by_name(parent, tag):
    return {el.get(A + "name"): el for el in parent.findall(tag)}


for lib in libs:
    try:
        lroot = ET.parse(lib).getroot()
    except (OSError, ET.ParseError):
        continue
    lib_package = lroot.get("package", "")
    clean(lroot, lib_package)
    have = by_name(root, "uses-permission")
    for perm in lroot.findall("uses-permission"):
        if perm.get(A + "name") not in have:
            root.insert(0, perm)
    lapp = lroot.find("application")
    if lapp is None:
        continue
    app_metas = by_name(application, "meta-data")
    for meta in lapp.findall("meta-data"):
        if meta.get(A + "name") not in app_metas:
            application.append(meta)
    for tag in COMPONENTS:
        known = by_name(application, tag)
        for comp in lapp.findall(tag):
            mine = known.get(comp.get(A + "name"))
            if mine is None:
                application.append(comp)
                continue
            metas = by_name(mine, "meta-data")
            for meta in comp.findall("meta-data"):
                if meta.get(A + "name") not in metas:
                    mine.append(meta)

ET.ElementTree(root).write(out, encoding="utf-8", xml_declaration=True)
