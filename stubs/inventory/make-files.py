#!/usr/bin/env python3
"""Writes the stand-in component files into files/ beside this script.

STAND-IN: none of these is the real component. Each is a tiny archive of the component's format
whose first entry, STAND-IN-<id>.txt, says so; the rest only has the layout that the ramdisk builder
installs (native libraries under native/, a JRE's bin/java, Tomcat's bin/bootstrap.jar, ...).
"""
import io
import os
import tarfile
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))


def notice(component_id, version):
    return (f"STAND-IN for {component_id} {version}: not the real component, only a file with the "
            f"layout that the ramdisk builder installs.\n").encode()


def tar_gz(path, component_id, version, files):
    entries, dirs = [], set()
    for name, data, mode in files:
        # Each folder gets its entry before its files, as GNU tar writes them
        parts = name.split("/")
        for i in range(1, len(parts)):
            if "/".join(parts[:i]) not in dirs:
                dirs.add("/".join(parts[:i]))
                entries.append(("/".join(parts[:i]), None, 0))
        if name not in dirs:
            dirs.add(name)
            entries.append((name, data, mode))
    with tarfile.open(path, "w:gz", format=tarfile.GNU_FORMAT) as tar:
        for name, data, mode in [(f"STAND-IN-{component_id}.txt", notice(component_id, version), 0o644)] + entries:
            info = tarfile.TarInfo(name)
            info.mtime = 0
            if data is None:
                info.type, info.mode = tarfile.DIRTYPE, 0o755
                tar.addfile(info)
            else:
                info.size, info.mode = len(data), mode
                tar.addfile(info, io.BytesIO(data))


def zip_file(path, component_id, version, files):
    with zipfile.ZipFile(path, "w") as archive:
        for name, data in [(f"STAND-IN-{component_id}.txt", notice(component_id, version))] + files:
            archive.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), data)


def jre(version):
    return [("bin/java", b"#!/bin/sh\necho 'STAND-IN java " + version.encode() + b": no JVM here' >&2\nexit 1\n", 0o755),
            ("lib/rt.jar" if version.startswith("8.") else "lib/modules", b"stand-in\n", 0o644),
            ("lib/amd64" if version.startswith("8.") else "lib/server", None, 0)]


COMPONENTS = {
    # id: (format, [versions], files of a version)
    "libpng": ("tar.gz", ["1.5.30", "1.6.37", "1.6.43"], lambda v: [("native/lib/libpng16.so.16", b"stand-in\n", 0o755)]),
    "zlib": ("tar.gz", ["1.3.1"], lambda v: [("native/lib/libz.so.1", b"stand-in\n", 0o755)]),
    "freetype": ("tar.gz", ["2.13.2"], lambda v: [("native/lib/libfreetype.so.6", b"stand-in\n", 0o755),
                                                  ("native/bin/freetype-config", b"#!/bin/sh\n", 0o755)]),
    "ttf-bitstream-vera": ("tar.gz", ["1.10"], lambda v: [("Vera.ttf", b"stand-in\n", 0o644),
                                                          ("fontconfig.properties", b"allfonts.sansserif=Vera\n", 0o644)]),
    "openjdk": ("tar.gz", ["8.0.312", "17.0.9"], jre),
    "springloaded": ("jar", ["1.2.8"], lambda v: [("META-INF/MANIFEST.MF", b"Manifest-Version: 1.0\n")]),
    "newrelic-java": ("zip", ["8.9.0"], lambda v: [("newrelic/newrelic.jar", b"stand-in\n"),
                                                   ("newrelic/newrelic.yml", b"common:\n  license_key: '<%= license_key %>'\n")]),
    "tomcat": ("tar.gz", ["9.0.85"], lambda v: [("bin/bootstrap.jar", b"stand-in\n", 0o644),
                                                ("bin/tomcat-juli.jar", b"stand-in\n", 0o644),
                                                ("conf/server.xml", b"<Server port=\"8005\"/>\n", 0o644),
                                                ("lib/catalina.jar", b"stand-in\n", 0o644),
                                                ("webapps", None, 0)]),
}

for component_id, (fmt, versions, files) in COMPONENTS.items():
    os.makedirs(os.path.join(HERE, "files", component_id), exist_ok=True)
    for version in versions:
        path = os.path.join(HERE, "files", component_id, f"{component_id}-{version}.{fmt}")
        if fmt == "tar.gz":
            tar_gz(path, component_id, version, files(version))
        else:
            zip_file(path, component_id, version, files(version))
