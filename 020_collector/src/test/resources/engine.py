#!/usr/bin/env python3
# Test engine for 020: plays the platform's Python engine against a small simulated RF radio (SNMP agent, community
# "public"). "discover" gives the system OID, or, given "device-metrics" (a vendor file), the part of it the device
# answers under "result"; "collect" answers the OIDs the context asks for, the signature's metrics under
# device_scalar_result / device_tabular_result, and the raw signal values under "signal" / "signal-noise". Interface
# octet counters grow with the clock (1 Mbit/s in, 2 Mbit/s out), so two collects give traffic rates.
import json
import sys
import time

SCALARS = {
    ".1.3.6.1.2.1.1.1.0": "RF radio 5 GHz", ".1.3.6.1.2.1.1.2.0": ".1.3.6.1.4.1.41582.1.1",
    ".1.3.6.1.2.1.1.3.0": "1:02:03:04.00", ".1.3.6.1.2.1.1.4.0": "noc@example.org", ".1.3.6.1.2.1.1.5.0": "radio-7",
    ".1.3.6.1.2.1.1.6.0": "Tower 2",
    # the radio appends its unit in brackets
    ".1.3.6.1.4.1.41582.300.1.4.0": "-65(dBm)", ".1.3.6.1.4.1.41582.300.1.6.0": "-95",
}


def counter(rate, base=1000):
    return lambda: base + int(time.time() * rate)


COLUMNS = {
    ".1.3.6.1.2.1.4.20.1.1": ["127.0.1.1", "127.0.0.1"], ".1.3.6.1.2.1.4.20.1.2": [1, 2],
    ".1.3.6.1.2.1.4.20.1.3": ["255.0.0.0", "255.0.0.0"],
    ".1.3.6.1.2.1.4.22.1.2": ["0x00156d0a0002", "0x00156d0affff"], ".1.3.6.1.2.1.4.22.1.3": ["127.0.0.1", "127.0.0.9"],
    ".1.3.6.1.2.1.2.2.1.1": [1, 2, 3],
    # the third interface has neither name nor description
    ".1.3.6.1.2.1.31.1.1.1.1": ["ath0", "eth0", None],
    ".1.3.6.1.2.1.2.2.1.2": ["ath0", "eth0", None],
    ".1.3.6.1.2.1.2.2.1.3": [71, 6, 6],
    ".1.3.6.1.2.1.2.2.1.5": [300000000, 100000000, 100000000],
    ".1.3.6.1.2.1.31.1.1.1.15": [300, 100, 100],
    ".1.3.6.1.2.1.2.2.1.6": ["0x00156d0a0001", "0x00156d0a0002", "0x00156d0a0003"],
    ".1.3.6.1.2.1.2.2.1.7": [1, 1, 1],
    ".1.3.6.1.2.1.2.2.1.8": [1, 1, 1],
    ".1.3.6.1.2.1.31.1.1.1.6": [counter(125000), counter(125000, 4000), counter(125000, 8000)],
    ".1.3.6.1.2.1.31.1.1.1.10": [counter(250000), counter(250000, 4000), counter(250000, 8000)],
    ".1.3.6.1.2.1.31.1.1.1.7": [500, 400, 100], ".1.3.6.1.2.1.31.1.1.1.11": [500, 400, 100],
    ".1.3.6.1.2.1.2.2.1.13": [0, 0, 0], ".1.3.6.1.2.1.2.2.1.14": [0, 0, 0],
    ".1.3.6.1.2.1.2.2.1.19": [0, 0, 0], ".1.3.6.1.2.1.2.2.1.20": [0, 0, 0],
}


def dot(oid):
    return oid if oid.startswith(".") else "." + oid


def value(item):
    return item() if callable(item) else item


def table(columns):
    present = {label: COLUMNS[dot(oid)] for oid, label in columns.items() if dot(oid) in COLUMNS}
    count = max((len(values) for values in present.values()), default=0)
    rows = [{label: value(values[row]) for label, values in present.items()} for row in range(count)]
    if "mac-address" in columns.values():
        # the instance of each MAC row, whose last part is the interface index
        for row, index in zip(rows, COLUMNS[".1.3.6.1.2.1.2.2.1.1"]):
            row["address_index"] = ".1.3.6.1.2.1.2.2.1.6." + str(index)
    return rows


def qualify(metrics):
    """The part of a vendor file (OID -> name, scalars and table columns) that the device answers."""
    return {oid: name for oid, name in metrics.items() if dot(oid) in SCALARS or dot(oid) in COLUMNS}


def collect(plugin):
    output = {}
    if plugin.get("base-oids"):
        output["base_oid_result"] = {label: SCALARS[dot(oid)] for oid, label in plugin["base-oids"].items() if dot(oid) in SCALARS}
        output["signal"] = SCALARS[".1.3.6.1.4.1.41582.300.1.4.0"]
        output["signal-noise"] = SCALARS[".1.3.6.1.4.1.41582.300.1.6.0"]
    for key, columns in (plugin.get("table-metrics") or {}).items():
        rows = table(columns)
        if rows:
            output[key] = rows
    signature = qualify(plugin.get("device-metrics") or {})
    scalars = {name: SCALARS[dot(oid)] for oid, name in signature.items() if dot(oid) in SCALARS}
    tables = {name: table({oid: name}) for oid, name in signature.items() if dot(oid) in COLUMNS}
    if scalars:
        output["device_scalar_result"] = scalars
    if tables:
        output["device_tabular_result"] = tables
    wide = dot(plugin.get("test-64-bit-oid", ".1.3.6.1.2.1.31.1.1.1.6")) in COLUMNS
    columns = plugin.get("interface-dynamic" if wide else "interface-static")
    if columns:
        output["interface_oid_result"] = [{k: v for k, v in row.items() if v is not None} for row in table(columns)]
        output["64-bit-counter"] = 1 if wide else 0
    return output


def main():
    context = json.load(sys.stdin)
    plugin = context.get("plugin-context") or {}
    if (plugin.get("credentials") or {}).get("community") != "public":
        sys.stderr.write("Authentication failure\n")
        return 1
    if sys.argv[1] == "discover":
        if plugin.get("device-metrics"):
            print(json.dumps({"result": qualify(plugin["device-metrics"])}))
        else:
            print(SCALARS[".1.3.6.1.2.1.1.2.0"])
        return 0
    print(json.dumps(collect(plugin)))
    return 0


if __name__ == "__main__":
    sys.exit(main())
