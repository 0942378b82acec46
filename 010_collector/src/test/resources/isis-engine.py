# Test engine for the IS-IS collector: plays the SNMP agents (community "public") of two IS-IS routers on 127.0.0.1,
# one on port 161 with the standard IS-IS MIB and the ipRouteTable, one on port 1161 with only the vendor IS-IS MIB.
# Called with "discover" or "collect" and the plug-in's context as JSON on standard input; it walks the OIDs that
# the context names (discovery-test-oid, or the columns of each table-metrics entry) and answers rows keyed by label.
# Neighbour addresses come as "0x" and hex digits.
import json
import sys

AGENTS = {
    161: {
        # isisSysTable: wait time, max age, level (3 level1-2), admin state (1 on)
        ".1.3.6.1.2.1.138.1.1.1.7.0": 60, ".1.3.6.1.2.1.138.1.1.1.10.0": 1200,
        ".1.3.6.1.2.1.138.1.1.1.2.0": 3, ".1.3.6.1.2.1.138.1.1.1.8.0": 1,
        # isisManAreaAddrTable, which discovery probes
        ".1.3.6.1.2.1.138.1.2.1.1.4.1.3.73.0.1": 1,
        # isisISAdjTable, indexed by circuit and adjacency: state, 3-way state (up 0, initializing 1, down 2, failed 3),
        # system type, hold time, last up time
        ".1.3.6.1.2.1.138.1.6.1.1.2.1.1": 3, ".1.3.6.1.2.1.138.1.6.1.1.2.2.1": 2,
        ".1.3.6.1.2.1.138.1.6.1.1.3.1.1": 0, ".1.3.6.1.2.1.138.1.6.1.1.3.2.1": 2,
        ".1.3.6.1.2.1.138.1.6.1.1.5.1.1": 2, ".1.3.6.1.2.1.138.1.6.1.1.5.2.1": 3,
        ".1.3.6.1.2.1.138.1.6.1.1.9.1.1": 27, ".1.3.6.1.2.1.138.1.6.1.1.9.2.1": 9,
        ".1.3.6.1.2.1.138.1.6.1.1.11.1.1": 90061, ".1.3.6.1.2.1.138.1.6.1.1.11.2.1": 0,
        # isisISAdjIPAddrTable and isisISAdjProtSuppTable: the neighbour's address and protocol (204 IPv4, 142 IPv6)
        ".1.3.6.1.2.1.138.1.6.3.1.3.1.1.1": "0x0a000002", ".1.3.6.1.2.1.138.1.6.3.1.3.2.1.1": "0x0a000006",
        ".1.3.6.1.2.1.138.1.6.4.1.1.1.1.204": 204, ".1.3.6.1.2.1.138.1.6.4.1.1.2.1.142": 142,
        # ipRouteTable, indexed by destination: an IS-IS route and a directly connected /30
        ".1.3.6.1.2.1.4.21.1.1.192.168.30.0": "192.168.30.0", ".1.3.6.1.2.1.4.21.1.1.10.0.0.0": "10.0.0.0",
        ".1.3.6.1.2.1.4.21.1.11.192.168.30.0": "255.255.255.0", ".1.3.6.1.2.1.4.21.1.11.10.0.0.0": "255.255.255.252",
        ".1.3.6.1.2.1.4.21.1.7.192.168.30.0": "10.0.0.2", ".1.3.6.1.2.1.4.21.1.7.10.0.0.0": "0.0.0.0",
        ".1.3.6.1.2.1.4.21.1.2.192.168.30.0": 1, ".1.3.6.1.2.1.4.21.1.2.10.0.0.0": 1,
        ".1.3.6.1.2.1.4.21.1.9.192.168.30.0": 9, ".1.3.6.1.2.1.4.21.1.9.10.0.0.0": 2,
        ".1.3.6.1.2.1.4.21.1.3.192.168.30.0": 20, ".1.3.6.1.2.1.4.21.1.3.10.0.0.0": 0,
        ".1.3.6.1.2.1.4.21.1.10.192.168.30.0": 300, ".1.3.6.1.2.1.4.21.1.10.10.0.0.0": 7200,
        ".1.3.6.1.2.1.4.21.1.8.192.168.30.0": 4, ".1.3.6.1.2.1.4.21.1.8.10.0.0.0": 3,
    },
    1161: {
        # the vendor's isisSysTable (level 2, admin on) and one adjacency that is up
        ".1.3.6.1.4.1.9.10.118.1.1.1.2.0": 2, ".1.3.6.1.4.1.9.10.118.1.1.1.8.0": 1,
        ".1.3.6.1.4.1.9.10.118.1.6.1.1.2.1.1": 3, ".1.3.6.1.4.1.9.10.118.1.6.1.1.5.1.1": 2,
        ".1.3.6.1.4.1.9.10.118.1.6.3.1.3.1.1.1": "0x0a000002",
    },
}

context = json.load(sys.stdin)
plugin = context["plugin-context"]
agent = AGENTS.get(plugin.get("port"))

if agent is None or plugin.get("credentials", {}).get("community") != "public":
    sys.stderr.write("Timeout: No Response from %s:%s\n" % (plugin.get("host"), plugin.get("port")))
    sys.exit(1)


def walk(column):
    prefix = "." + column.lstrip(".") + "."
    return [value for oid, value in agent.items() if oid.startswith(prefix)]


if sys.argv[1] == "discover":
    print(" ".join(str(value) for value in walk(plugin["discovery-test-oid"])))
    sys.exit(0)

answer = {}
for table, columns in plugin["table-metrics"].items():
    rows = []
    for column, label in columns.items():
        for position, value in enumerate(walk(column)):
            if position == len(rows):
                rows.append({})
            rows[position][label] = value
    if rows:
        answer[table] = rows
print(json.dumps(answer))
