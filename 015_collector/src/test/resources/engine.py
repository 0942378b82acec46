#!/usr/bin/env python3
# Test engine for 015: plays the platform's Python engine against a small simulated Linux host (SNMP agent, community
# "public", 32-bit interface counters only). It answers "discover" or "collect" from the OIDs that the context asks for
# ("metrics" and "base-oids" for scalars); interface octet counters grow with the clock (1 Mbit/s in, 2 Mbit/s out,
# wrapping at 2^32), so two collects give traffic rates.
import json
import sys
import time

SCALARS = {
    ".1.3.6.1.2.1.1.1.0": "Linux web-1 6.1.0-18-amd64 x86_64",
    ".1.3.6.1.2.1.1.3.0": "8640000",
    ".1.3.6.1.2.1.1.5.0": "web-1",
    ".1.3.6.1.2.1.25.2.2.0": "8192000 KBytes",
}


def counter(rate, base=1000):
    return lambda: (base + int(time.time() * rate)) % (1 << 32)


S = ".1.3.6.1.2.1.25.2.3.1."
COLUMNS = {
    # fixed disks, physical memory, and a virtual-memory row that counts as neither
    S + "2": [".1.3.6.1.2.1.25.2.1.4", ".1.3.6.1.2.1.25.2.1.4", ".1.3.6.1.2.1.25.2.1.2", ".1.3.6.1.2.1.25.2.1.3"],
    S + "3": ["/", "/home", "Physical memory", "Virtual memory"],
    S + "4": ["4096 Bytes", "4096 Bytes", "1024 Bytes", "1024 Bytes"],
    S + "5": [262144, 786432, 8192000, 10240000],
    S + "6": [131072, 65536, 2048000, 2048000],
    ".1.3.6.1.2.1.25.3.3.1.2": [10, 30],
    ".1.3.6.1.2.1.25.4.2.1.1": [1, 812, 2],
    ".1.3.6.1.2.1.25.4.2.1.2": ["systemd", "sshd", "kthreadd"],
    ".1.3.6.1.2.1.25.4.2.1.4": ["/sbin/init", "/usr/sbin/sshd", ""],
    ".1.3.6.1.2.1.25.5.1.1.1": [1200, 350, 10],
    # the kernel thread has no memory column value
    ".1.3.6.1.2.1.25.5.1.1.2": [204800, 8192, None],
    ".1.3.6.1.2.1.2.2.1.1": [2, 3, 4],
    ".1.3.6.1.2.1.31.1.1.1.1": ["eth0", "eth1", "docker0"],
    ".1.3.6.1.2.1.2.2.1.2": ["eth0", "eth1", "docker0"],
    ".1.3.6.1.2.1.2.2.1.3": [6, 6, 6],
    ".1.3.6.1.2.1.2.2.1.5": [100000000, 100000000, 0],
    ".1.3.6.1.2.1.2.2.1.6": ["0x52540012a001", "0x52540012a002", "0x0242ac110001"],
    ".1.3.6.1.2.1.2.2.1.7": [1, 1, 2],
    ".1.3.6.1.2.1.2.2.1.8": [1, 1, 2],
    # the docker bridge is down and has carried nothing
    ".1.3.6.1.2.1.2.2.1.10": [counter(125000), counter(125000, 70000), 0],
    ".1.3.6.1.2.1.2.2.1.16": [counter(250000), counter(250000, 70000), 0],
    ".1.3.6.1.2.1.2.2.1.11": [600, 300, 0], ".1.3.6.1.2.1.2.2.1.17": [400, 300, 0],
    ".1.3.6.1.2.1.2.2.1.13": [0, 0, 0], ".1.3.6.1.2.1.2.2.1.14": [0, 0, 0],
    ".1.3.6.1.2.1.2.2.1.19": [0, 0, 0], ".1.3.6.1.2.1.2.2.1.20": [0, 0, 0],
}


def dot(oid):
    return oid if oid.startswith(".") else "." + oid


def value(item):
    return item() if callable(item) else item


def answer(oid):
    """The value at the OID, or the first one under it (as a walk would find)."""
    oid = dot(oid)
    return SCALARS.get(oid, next((v for k, v in SCALARS.items() if k.startswith(oid + ".")), None))


def table(columns):
    present = {label: COLUMNS[dot(oid)] for oid, label in columns.items() if dot(oid) in COLUMNS}
    count = max((len(values) for values in present.values()), default=0)
    return [{label: value(values[row]) for label, values in present.items() if values[row] is not None} for row in range(count)]


def collect(plugin):
    output = {}
    for key, name in (("metrics", "scalar_metrics"), ("base-oids", "base_oid_result")):
        if plugin.get(key):
            output[name] = {label: SCALARS[dot(oid)] for oid, label in plugin[key].items() if dot(oid) in SCALARS}
    for key, columns in (plugin.get("table-metrics") or {}).items():
        rows = table(columns)
        if rows:
            output[key] = rows
    wide = dot(plugin.get("test-64-bit-oid", ".1.3.6.1.2.1.31.1.1.1.6")) in COLUMNS
    columns = plugin.get("interface-dynamic" if wide else "interface-static")
    if columns:
        output["interface_oid_result"] = table(columns)
        output["64-bit-counter"] = 1 if wide else 0
    return output


def main():
    context = json.load(sys.stdin)
    plugin = context.get("plugin-context") or {}
    if (plugin.get("credentials") or {}).get("community") != "public":
        sys.stderr.write("Authentication failure\n")
        return 1
    if sys.argv[1] == "discover":
        found = answer(plugin.get("discovery-test-oid", ""))
        if found is not None:
            print(found)
        return 0
    print(json.dumps(collect(plugin)))
    return 0


if __name__ == "__main__":
    sys.exit(main())
