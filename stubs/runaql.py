# Plain stand-in for the AQL runner script (runaql.py): it runs no analysis.
# Usage: python3 runaql.py <config.xml> <app.apk> [-f|--force]
# It writes, where the config's first <result> names it, a log holding the tool's name and version
# from the config's <tool>, the apk and config paths, and the apk's size and SHA-256 digest.
import argparse
import hashlib
import os
import sys
import xml.etree.ElementTree as ET


def main():
    parser = argparse.ArgumentParser(description="Stand-in for the AQL runner; runs no analysis.")
    parser.add_argument("config")
    parser.add_argument("apk")
    # Accepted as the real runner's "run again" flag; the stand-in always runs.
    parser.add_argument("-f", "--force", action="store_true")
    args = parser.parse_args()

    for kind, path in (("config", args.config), ("apk", args.apk)):
        if not os.path.isfile(path):
            print("runaql: %s not found: %s" % (kind, path), file=sys.stderr)
            return 1
    root = ET.parse(args.config).getroot()
    result = next(root.iter("result"), None)
    if result is None or not result.text:
        print("runaql: no <result> in config: %s" % args.config, file=sys.stderr)
        return 1
    tool = next(root.iter("tool"), ET.Element("tool"))
    name = tool.get("name", "")
    version = tool.get("version", "")

    apk_name = os.path.basename(args.apk)
    if apk_name.endswith(".apk"):
        apk_name = apk_name[:-len(".apk")]
    log_path = result.text.replace("%APP_APK_FILENAME%", apk_name)
    with open(args.apk, "rb") as f:
        data = f.read()
    folder = os.path.dirname(log_path)
    if folder:
        os.makedirs(folder, exist_ok=True)
    with open(log_path, "w") as log:
        log.write("tool: %s %s\n" % (name, version))
        log.write("apk: %s\n" % args.apk)
        log.write("config: %s\n" % args.config)
        log.write("apk size: %d bytes\n" % len(data))
        log.write("apk sha256: %s\n" % hashlib.sha256(data).hexdigest())
    print("%s %s on %s: log written to %s" % (name, version, args.apk, log_path))
    return 0


if __name__ == "__main__":
    sys.exit(main())
