#!/usr/bin/env python3
# Test engine for 011: plays the platform's Python engine against a small simulated mail appliance (SNMP agent,
# community "public"). It answers "discover" or "collect" from the OIDs that the context asks for; interface octet
# counters grow with the clock (1 Mbit/s in, 2 Mbit/s out), so two collects give traffic rates.
import json
import sys
import time

E = ".1.3.6.1.4.1.15497.1.1.1."
SCALARS = {
    ".1.3.6.1.2.1.1.1.0": "Mail security appliance",
    ".1.3.6.1.6.3.10.2.1.3.0": "86461 seconds",
    ".1.3.6.1.2.1.1.5.0": "mail-gw-1",
    E + "1.0": 35, E + "2.0": 12, E + "3.0": 4, E + "4.0": 2, E + "5.0": 1, E + "7.0": 2, E + "11.0": 5,
    E + "14.0": 30, E + "15.0": 0, E + "16.0": 1, E + "19.0": 120, E + "20.0": 40,
}


def counter(rate, base=1000):
    return lambda: base + int(time.time() * rate)


COLUMNS = {
    E + "10.1.3": ["FAN 1", "FAN 2"], E + "10.1.2": [5400, 5600],
    # the second power supply reports a status code outside the MIB's range
    E + "8.1.2": [2, 7], E + "8.1.3": [2, 1], E + "8.1.4": ["PS 1", "PS 2"],
    E + "9.1.2": [32, 35], E + "9.1.3": ["Ambient", "CPU"],
    E + "13.1.2": ["antivirus", "antispam"], E + "13.1.3": [10, 12], E + "13.1.4": [0, 1],
    E + "18.1.2": [1, 3], E + "18.1.3": ["Drive 0", "Drive 1"], E + "18.1.4": ["No Errors", "No Errors"],
    ".1.3.6.1.2.1.2.2.1.1": [1, 2],
    # the agent quotes the first interface name
    ".1.3.6.1.2.1.31.1.1.1.1": ['"Data 1"', "Management"],
    ".1.3.6.1.2.1.2.2.1.2": ["Data 1 port", "Management port"],
    ".1.3.6.1.2.1.2.2.1.3": [6, 6],
    ".1.3.6.1.2.1.2.2.1.5": [1000000000, 1000000000],
    ".1.3.6.1.2.1.31.1.1.1.15": [1000, 1000],
    ".1.3.6.1.2.1.2.2.1.6": ["0x0050569a0001", "0x0050569a0002"],
    ".1.3.6.1.2.1.2.2.1.7": [1, 1],
    ".1.3.6.1.2.1.2.2.1.8": [1, 1],
    ".1.3.6.1.2.1.2.2.1.9": ["0:00:05:00.00", "0:00:00:00.00"],
    ".1.3.6.1.2.1.31.1.1.1.6": [counter(125000), counter(125000, 5000)],
    ".1.3.6.1.2.1.31.1.1.1.10": [counter(250000), counter(250000, 5000)],
    ".1.3.6.1.2.1.31.1.1.1.7": [900, 500], ".1.3.6.1.2.1.31.1.1.1.11": [100, 500],
    ".1.3.6.1.2.1.2.2.1.13": [3, 0], ".1.3.6.1.2.1.2.2.1.14": [2, 0],
    ".1.3.6.1.2.1.2.2.1.19": [0, 0], ".1.3.6.1.2.1.2.2.1.20": [5, 0],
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
