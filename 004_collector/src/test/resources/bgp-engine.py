# Test engine for the BGP collector: plays an SNMP agent (community "public") of a router with two BGP peers.
# Called with "discover" or "collect" and the plug-in's context as JSON on standard input; it walks the OIDs that
# the context names (discovery-test-oid, or the columns of each table-metrics entry) and answers rows keyed by label.
import json
import sys

AGENT = {
    # bgpPeerTable, indexed by the peer's address: state, local address, remote address, remote AS, times
    ".1.3.6.1.2.1.15.3.1.2.10.0.0.2": 6, ".1.3.6.1.2.1.15.3.1.2.10.0.1.2": 3,
    ".1.3.6.1.2.1.15.3.1.5.10.0.0.2": "10.0.0.1", ".1.3.6.1.2.1.15.3.1.5.10.0.1.2": "10.0.1.1",
    ".1.3.6.1.2.1.15.3.1.7.10.0.0.2": "10.0.0.2", ".1.3.6.1.2.1.15.3.1.7.10.0.1.2": "10.0.1.2",
    ".1.3.6.1.2.1.15.3.1.9.10.0.0.2": 65001, ".1.3.6.1.2.1.15.3.1.9.10.0.1.2": 65002,
    ".1.3.6.1.2.1.15.3.1.16.10.0.0.2": 90061, ".1.3.6.1.2.1.15.3.1.16.10.0.1.2": 0,
    ".1.3.6.1.2.1.15.3.1.24.10.0.0.2": 60, ".1.3.6.1.2.1.15.3.1.24.10.0.1.2": 0,
    # ipRouteTable, indexed by destination: a BGP default route and a directly connected /30
    ".1.3.6.1.2.1.4.21.1.1.0.0.0.0": "0.0.0.0", ".1.3.6.1.2.1.4.21.1.1.10.0.0.0": "10.0.0.0",
    ".1.3.6.1.2.1.4.21.1.11.0.0.0.0": "0.0.0.0", ".1.3.6.1.2.1.4.21.1.11.10.0.0.0": "255.255.255.252",
    ".1.3.6.1.2.1.4.21.1.7.0.0.0.0": "10.0.0.2", ".1.3.6.1.2.1.4.21.1.7.10.0.0.0": "0.0.0.0",
    ".1.3.6.1.2.1.4.21.1.2.0.0.0.0": 1, ".1.3.6.1.2.1.4.21.1.2.10.0.0.0": 1,
    ".1.3.6.1.2.1.4.21.1.9.0.0.0.0": 14, ".1.3.6.1.2.1.4.21.1.9.10.0.0.0": 2,
    ".1.3.6.1.2.1.4.21.1.3.0.0.0.0": 20, ".1.3.6.1.2.1.4.21.1.3.10.0.0.0": 0,
    ".1.3.6.1.2.1.4.21.1.10.0.0.0.0": 3600, ".1.3.6.1.2.1.4.21.1.10.10.0.0.0": 86400,
    ".1.3.6.1.2.1.4.21.1.8.0.0.0.0": 4, ".1.3.6.1.2.1.4.21.1.8.10.0.0.0": 3,
}

context = json.load(sys.stdin)
plugin = context["plugin-context"]

if plugin.get("credentials", {}).get("community") != "public":
    sys.stderr.write("Timeout: No Response from %s:%s\n" % (plugin.get("host"), plugin.get("port")))
    sys.exit(1)


def walk(column):
    prefix = "." + column.lstrip(".") + "."
    return [value for oid, value in AGENT.items() if oid.startswith(prefix)]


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
