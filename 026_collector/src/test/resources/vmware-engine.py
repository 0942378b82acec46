# Test engine for the VMware collector: plays one ESXi host with two virtual machines.
# Called with "discover" or "collect" and the plug-in's context as JSON on standard input.
import json
import sys

HOST = {"user": "root", "password": "vmware", "uptime": 90061, "version": "7.0.3",
        "cores": {"0": (4567, 1200), "1": (2210, 600)},
        "nics": {"vmnic0": (10, 5), "vmnic1": (2, 1)},
        # the second datastore is an unmounted one: the engine reports capacity 0 for it
        "datastores": [("datastore1", "ds-uuid-1", 5368709120, 1073741824), ("iso-share", "ds-uuid-2", 0, 0)],
        "vms": ["web-01", "db-01"]}

context = json.load(sys.stdin)
plugin = context["plugin-context"]

if plugin.get("username") != HOST["user"] or plugin.get("password") != HOST["password"]:
    sys.stderr.write("pyVmomi.VmomiSupport.InvalidLogin: Cannot complete login due to an incorrect user name or password.\n")
    sys.exit(1)

if sys.argv[1] == "discover":
    print("connected to %s (ESXi %s)" % (plugin["host"], HOST["version"]))
    sys.exit(0)

instances = {}
for core, (usage, mhz) in HOST["cores"].items():
    instances[core] = {"cpu.usage.average": usage, "cpu.usagemhz.average": mhz}
for nic, (rx, tx) in HOST["nics"].items():
    instances[nic] = {"net.bytesRx.average": rx, "net.bytesTx.average": tx, "net.usage.average": rx + tx}
for name, uuid, capacity, free in HOST["datastores"]:
    instances[uuid] = {"datastore.read.average": 3, "datastore.write.average": 2, "datastore.totalReadLatency.average": 1}

print(json.dumps({
    "config_metrics": {"System Uptime (Seconds)": HOST["uptime"], "Version": HOST["version"]},
    "instance_metrics": instances,
    "datastore_metrics": [{"name": name, "url": "ds:///vmfs/volumes/%s/" % uuid, "capacity": capacity, "free_space": free, "type": "VMFS"}
                          for name, uuid, capacity, free in HOST["datastores"]],
    "metrics": {"cpu.usage.average": sum(u for u, m in HOST["cores"].values()) // len(HOST["cores"]),
                "mem.usage.average": 2500, "mem.consumed.average": 2097152, "disk.usage.average": 12},
    "vm-sync": [{"host": plugin["host"], "username": plugin["username"], "password": plugin["password"], "vm": vm} for vm in HOST["vms"]]}))
