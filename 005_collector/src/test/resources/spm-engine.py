# Test engine for the Cisco switch port mapper: plays the SNMP agent (community "public") of a switch that has learnt
# three MAC addresses on three ports, two of them with an ARP entry, and two VLANs.
# Called with "discover" or "collect" and the plug-in's context as JSON on standard input; it walks the OIDs that
# the context names (discovery-test-oid, or the columns of each table-metrics entry) and answers rows keyed by label.
# MAC addresses come as "0x" and hex digits; VLAN rows also carry their row index (the last part of the instance)
# as "interface-vlan-index".
import json
import sys

AGENT = {
    # an object under the subtree that discovery probes
    ".1.3.6.1.4.1.9.9.401.1.1.1.0": 1,
    # dot1dTpFdbTable, indexed by MAC: address and bridge port
    ".1.3.6.1.2.1.17.4.3.1.1.0.26.43.60.77.94": "0x001a2b3c4d5e", ".1.3.6.1.2.1.17.4.3.1.1.0.26.43.60.77.111": "0x001a2b3c4d6f",
    ".1.3.6.1.2.1.17.4.3.1.1.0.26.43.60.77.112": "0x001a2b3c4d70",
    ".1.3.6.1.2.1.17.4.3.1.2.0.26.43.60.77.94": 1, ".1.3.6.1.2.1.17.4.3.1.2.0.26.43.60.77.111": 2,
    ".1.3.6.1.2.1.17.4.3.1.2.0.26.43.60.77.112": 3,
    # ipNetToMediaTable, indexed by ifIndex and IP: MAC and IP (the third MAC has no ARP entry)
    ".1.3.6.1.2.1.4.22.1.2.1.192.168.10.11": "0x001a2b3c4d5e", ".1.3.6.1.2.1.4.22.1.2.1.192.168.20.12": "0x001a2b3c4d6f",
    ".1.3.6.1.2.1.4.22.1.3.1.192.168.10.11": "192.168.10.11", ".1.3.6.1.2.1.4.22.1.3.1.192.168.20.12": "192.168.20.12",
    # dot1dBasePortTable: bridge port and its ifIndex
    ".1.3.6.1.2.1.17.1.4.1.1.1": 1, ".1.3.6.1.2.1.17.1.4.1.1.2": 2, ".1.3.6.1.2.1.17.1.4.1.1.3": 3,
    ".1.3.6.1.2.1.17.1.4.1.2.1": 11, ".1.3.6.1.2.1.17.1.4.1.2.2": 12, ".1.3.6.1.2.1.17.1.4.1.2.3": 13,
    # ifTable / ifXTable: index, name, description
    ".1.3.6.1.2.1.2.2.1.1.11": 11, ".1.3.6.1.2.1.2.2.1.1.12": 12, ".1.3.6.1.2.1.2.2.1.1.13": 13,
    ".1.3.6.1.2.1.31.1.1.1.1.11": "Gi0/1", ".1.3.6.1.2.1.31.1.1.1.1.12": "Gi0/2", ".1.3.6.1.2.1.31.1.1.1.1.13": "Gi0/3",
    ".1.3.6.1.2.1.2.2.1.2.11": "GigabitEthernet0/1", ".1.3.6.1.2.1.2.2.1.2.12": "GigabitEthernet0/2",
    ".1.3.6.1.2.1.2.2.1.2.13": "GigabitEthernet0/3",
    # vmMembershipTable, indexed by ifIndex: type (1 static), VLAN, status (2 active)
    ".1.3.6.1.4.1.9.9.68.1.2.2.1.1.11": 1, ".1.3.6.1.4.1.9.9.68.1.2.2.1.1.12": 1,
    ".1.3.6.1.4.1.9.9.68.1.2.2.1.2.11": 10, ".1.3.6.1.4.1.9.9.68.1.2.2.1.2.12": 20,
    ".1.3.6.1.4.1.9.9.68.1.2.2.1.3.11": 2, ".1.3.6.1.4.1.9.9.68.1.2.2.1.3.12": 2,
    # vtpVlanName, indexed by management domain and VLAN
    ".1.3.6.1.4.1.9.9.46.1.3.1.1.4.1.10": "sales", ".1.3.6.1.4.1.9.9.46.1.3.1.1.4.1.20": "voice",
}

context = json.load(sys.stdin)
plugin = context["plugin-context"]

if plugin.get("credentials", {}).get("community") != "public":
    sys.stderr.write("Timeout: No Response from %s:%s\n" % (plugin.get("host"), plugin.get("port")))
    sys.exit(1)


def walk(column):
    prefix = "." + column.lstrip(".") + "."
    return [(oid[len(prefix):], value) for oid, value in AGENT.items() if oid.startswith(prefix)]


if sys.argv[1] == "discover":
    # the test OID is the root of a MIB: answer its first object
    print(next((str(value) for index, value in walk(plugin["discovery-test-oid"])), ""))
    sys.exit(0)

answer = {}
for table, columns in plugin["table-metrics"].items():
    rows = []
    for column, label in columns.items():
        for position, (index, value) in enumerate(walk(column)):
            if position == len(rows):
                rows.append({"interface-vlan-index": index.split(".")[-1]} if table.startswith("vlan") else {})
            rows[position][label] = value
    if rows:
        answer[table] = rows
print(json.dumps(answer))
