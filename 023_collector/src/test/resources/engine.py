#!/usr/bin/env python3
# Test engine for 023: plays the platform's Python engine against a small simulated mail gateway (SNMP agent, community
# "public"). It answers "discover" or "collect" from the OIDs that the context asks for (interface sets under
# "interface-static" / "interface-dynamic"); interface octet counters grow with the clock (1 Mbit/s in, 2 Mbit/s
# out), so two collects give rates.
import json
import sys
import time

SCALARS = {
    ".1.3.6.1.2.1.1.1.0": "Mail gateway 10.7", ".1.3.6.1.6.3.10.2.1.3.0": 172800, ".1.3.6.1.2.1.1.5.0": "smg-1",
    ".1.3.6.1.2.1.1.6.0": "Rack 4", ".1.3.6.1.4.1.2021.11.10.0": 5, ".1.3.6.1.4.1.2021.11.11.0": 87,
    ".1.3.6.1.4.1.2021.11.9.0": 8, ".1.3.6.1.2.1.25.1.5.0": 1, ".1.3.6.1.2.1.25.1.6.0": 140,
    ".1.3.6.1.4.1.393.200.130.2.1.1.1.0": 1, ".1.3.6.1.4.1.393.200.130.2.1.2.1.0": 1,
}


def counter(rate, base=1000):
    return lambda: base + int(time.time() * rate)


Q = ".1.3.6.1.4.1.393.200.130.2.2.1.1."
S = ".1.3.6.1.2.1.25.2.3.1."
COLUMNS = {
    Q + "2": ["Inbound", "Outbound", "Delivery"], Q + "3": [4, 2, 0], Q + "4": [120, 80, 0], Q + "5": [0, 3, 1],
    Q + "6": [9, 6, 0], Q + "7": [12, 30, 1], Q + "8": [15, 40, 2],
    # "/" and the buffers row are not volumes for the gateway
    S + "3": ["/", "/data", "/var", "Physical memory", "Swap space", "Memory buffers"],
    S + "4": [4096, 4096, 4096, 1024, 1024, 1024],
    S + "5": [262144, 2621440, 262144, 4194304, 2097152, 4194304],
    S + "6": [131072, 655360, 131072, 1048576, 0, 102400],
    ".1.3.6.1.2.1.2.2.1.1": [1, 2],
    ".1.3.6.1.2.1.31.1.1.1.1": ["eth0", "eth1"],
    ".1.3.6.1.2.1.2.2.1.2": ["eth0", "eth1"],
    ".1.3.6.1.2.1.2.2.1.3": [6, 6],
    ".1.3.6.1.2.1.2.2.1.5": [1000000000, 1000000000],
    ".1.3.6.1.2.1.31.1.1.1.15": [1000, 1000],
    ".1.3.6.1.2.1.2.2.1.6": ["0x005056b10001", "0x005056b10002"],
    ".1.3.6.1.2.1.2.2.1.7": [1, 1],
    ".1.3.6.1.2.1.2.2.1.8": [1, 1],
    ".1.3.6.1.2.1.31.1.1.1.6": [counter(125000), counter(125000, 9000)],
    ".1.3.6.1.2.1.31.1.1.1.10": [counter(250000), counter(250000, 9000)],
    ".1.3.6.1.2.1.31.1.1.1.7": [700, 200], ".1.3.6.1.2.1.31.1.1.1.11": [300, 200],
    ".1.3.6.1.2.1.2.2.1.13": [0, 0], ".1.3.6.1.2.1.2.2.1.14": [0, 0],
    ".1.3.6.1.2.1.2.2.1.19": [0, 0], ".1.3.6.1.2.1.2.2.1.20": [0, 0],
}


def dot(oid):
    return oid if oid.startswith(".") else "." + oid


def value(item):
    return item() if callable(item) else item


def answer(oid):
    """The value at the OID, or the first one under it (as a walk would find)."""
    oid = dot(oid)
    under = [v if k in SCALARS else v[0] for k, v in {**SCALARS, **COLUMNS}.items() if k == oid or k.startswith(oid + ".")]
    return under[0] if under else None


def table(columns):
    present = {label: COLUMNS[dot(oid)] for oid, label in columns.items() if dot(oid) in COLUMNS}
    count = max((len(values) for values in present.values()), default=0)
    return [{label: value(values[row]) for label, values in present.items()} for row in range(count)]


def collect(plugin):
    output = {}
    if plugin.get("metrics"):
        output["scalar_metrics"] = {label: SCALARS[dot(oid)] for oid, label in plugin["metrics"].items() if dot(oid) in SCALARS}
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
