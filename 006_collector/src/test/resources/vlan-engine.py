# Test engine for the Cisco VLAN collector: plays the SNMP agent (community "public") of a switch with three ports
# and two VLANs; one VLAN member port (ifIndex 7) is no longer in the interface table.
# Called with "discover" or "collect" and the plug-in's context as JSON on standard input; it walks the OIDs that
# the context names (discovery-test-oid, or the columns of each table-metrics entry) and answers rows keyed by label.
# VLAN rows also carry their row index (the last part of the instance) as "interface-vlan-index".
import json
import sys

AGENT = {
    # ifTable / ifXTable: index, name, description, alias
    ".1.3.6.1.2.1.2.2.1.1.1": 1, ".1.3.6.1.2.1.2.2.1.1.2": 2, ".1.3.6.1.2.1.2.2.1.1.3": 3,
    ".1.3.6.1.2.1.31.1.1.1.1.1": "Gi0/1", ".1.3.6.1.2.1.31.1.1.1.1.2": "Gi0/2", ".1.3.6.1.2.1.31.1.1.1.1.3": "Gi0/3",
    ".1.3.6.1.2.1.2.2.1.2.1": "GigabitEthernet0/1", ".1.3.6.1.2.1.2.2.1.2.2": "GigabitEthernet0/2",
    ".1.3.6.1.2.1.2.2.1.2.3": "GigabitEthernet0/3",
    ".1.3.6.1.2.1.31.1.1.1.18.1": "office", ".1.3.6.1.2.1.31.1.1.1.18.2": "phones", ".1.3.6.1.2.1.31.1.1.1.18.3": "",
    # vmMembershipTable, indexed by ifIndex: type (1 static, 2 dynamic), VLAN, status (2 active, 3 shutdown)
    ".1.3.6.1.4.1.9.9.68.1.2.2.1.1.1": 1, ".1.3.6.1.4.1.9.9.68.1.2.2.1.1.2": 2, ".1.3.6.1.4.1.9.9.68.1.2.2.1.1.7": 1,
    ".1.3.6.1.4.1.9.9.68.1.2.2.1.2.1": 10, ".1.3.6.1.4.1.9.9.68.1.2.2.1.2.2": 20, ".1.3.6.1.4.1.9.9.68.1.2.2.1.2.7": 20,
    ".1.3.6.1.4.1.9.9.68.1.2.2.1.3.1": 2, ".1.3.6.1.4.1.9.9.68.1.2.2.1.3.2": 2, ".1.3.6.1.4.1.9.9.68.1.2.2.1.3.7": 3,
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
    print(" ".join(str(value) for index, value in walk(plugin["discovery-test-oid"])))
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
