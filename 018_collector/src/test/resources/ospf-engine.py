# Test engine for the OSPF collector: plays the SNMP agents (community "public") of two OSPF routers on 127.0.0.1,
# one on port 161 with the ipRouteTable and one on port 1161 with only the ipCidrRouteTable.
# Called with "discover" or "collect" and the plug-in's context as JSON on standard input; it walks the OIDs that
# the context names (discovery-test-oid, or the columns of each table-metrics entry) and answers rows keyed by label.
import json
import sys

NEIGHBOURS = {
    # ospfNbrTable, indexed by the neighbour's address and addressless index: address, router id, state
    ".1.3.6.1.2.1.14.10.1.1.10.0.0.2.0": "10.0.0.2", ".1.3.6.1.2.1.14.10.1.1.10.0.1.2.0": "10.0.1.2",
    ".1.3.6.1.2.1.14.10.1.3.10.0.0.2.0": "2.2.2.2", ".1.3.6.1.2.1.14.10.1.3.10.0.1.2.0": "3.3.3.3",
    ".1.3.6.1.2.1.14.10.1.6.10.0.0.2.0": 8, ".1.3.6.1.2.1.14.10.1.6.10.0.1.2.0": 4,
}

AGENTS = {
    161: dict(NEIGHBOURS, **{
        # ipRouteTable, indexed by destination: an OSPF route and a directly connected /30
        ".1.3.6.1.2.1.4.21.1.1.192.168.10.0": "192.168.10.0", ".1.3.6.1.2.1.4.21.1.1.10.0.0.0": "10.0.0.0",
        ".1.3.6.1.2.1.4.21.1.11.192.168.10.0": "255.255.255.0", ".1.3.6.1.2.1.4.21.1.11.10.0.0.0": "255.255.255.252",
        ".1.3.6.1.2.1.4.21.1.7.192.168.10.0": "10.0.0.2", ".1.3.6.1.2.1.4.21.1.7.10.0.0.0": "0.0.0.0",
        ".1.3.6.1.2.1.4.21.1.2.192.168.10.0": 2, ".1.3.6.1.2.1.4.21.1.2.10.0.0.0": 2,
        ".1.3.6.1.2.1.4.21.1.9.192.168.10.0": 13, ".1.3.6.1.2.1.4.21.1.9.10.0.0.0": 2,
        ".1.3.6.1.2.1.4.21.1.3.192.168.10.0": 110, ".1.3.6.1.2.1.4.21.1.3.10.0.0.0": 0,
        ".1.3.6.1.2.1.4.21.1.10.192.168.10.0": 125, ".1.3.6.1.2.1.4.21.1.10.10.0.0.0": 7200,
        ".1.3.6.1.2.1.4.21.1.8.192.168.10.0": 4, ".1.3.6.1.2.1.4.21.1.8.10.0.0.0": 3,
    }),
    1161: dict(NEIGHBOURS, **{
        # ipCidrRouteTable, indexed by destination, mask, TOS and next hop: an OSPF default route and a static /24
        ".1.3.6.1.2.1.4.24.4.1.1.0.0.0.0.0.0.0.0.0.10.0.1.2": "0.0.0.0",
        ".1.3.6.1.2.1.4.24.4.1.1.172.16.0.0.255.255.255.0.0.10.0.0.2": "172.16.0.0",
        ".1.3.6.1.2.1.4.24.4.1.2.0.0.0.0.0.0.0.0.0.10.0.1.2": "0.0.0.0",
        ".1.3.6.1.2.1.4.24.4.1.2.172.16.0.0.255.255.255.0.0.10.0.0.2": "255.255.255.0",
        ".1.3.6.1.2.1.4.24.4.1.4.0.0.0.0.0.0.0.0.0.10.0.1.2": "10.0.1.2",
        ".1.3.6.1.2.1.4.24.4.1.4.172.16.0.0.255.255.255.0.0.10.0.0.2": "10.0.0.2",
        ".1.3.6.1.2.1.4.24.4.1.7.0.0.0.0.0.0.0.0.0.10.0.1.2": 13,
        ".1.3.6.1.2.1.4.24.4.1.7.172.16.0.0.255.255.255.0.0.10.0.0.2": 3,
        ".1.3.6.1.2.1.4.24.4.1.8.0.0.0.0.0.0.0.0.0.10.0.1.2": 30,
        ".1.3.6.1.2.1.4.24.4.1.8.172.16.0.0.255.255.255.0.0.10.0.0.2": 60,
        ".1.3.6.1.2.1.4.24.4.1.6.0.0.0.0.0.0.0.0.0.10.0.1.2": 4,
        ".1.3.6.1.2.1.4.24.4.1.6.172.16.0.0.255.255.255.0.0.10.0.0.2": 4,
    }),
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
