#!/usr/bin/env python3
# Test engine for the SNMP collector: plays the device of plugin-context "host" (this machine), whose sysObjectID
# is plugin-context "device-oid". The community "wrong" fails as an agent rejecting it would.
# discover: "{result=<sysObjectID>}"; with "device-metrics" (signature generation) the metrics the device answers.
# collect: the labels of "base-oids" and "interface-dynamic", with uptime and octet counters taken from the clock
# since boot, so the counters grow between calls.
import json
import sys
import time

method = sys.argv[1]
plugin_context = json.load(sys.stdin)["plugin-context"]

if plugin_context["credentials"].get("community") == "wrong":
    sys.stderr.write("Authentication failure\n")
    sys.exit(1)

if method == "discover":
    if "device-metrics" in plugin_context:
        print(json.dumps({"result": plugin_context["device-metrics"]}))
    else:
        print("{result=%s}" % plugin_context["device-oid"])
    sys.exit(0)

uptime = time.clock_gettime(time.CLOCK_BOOTTIME)
octets = int(uptime * 1000000)
values = {"System Name": "test-device", "System OID": plugin_context.get("systemOID"), "Uptime": str(int(uptime * 100)),
          "Uptime (Seconds)": str(int(uptime)),
          "interface-index": "1", "interface": "eth0", "interface-admin-status": "1",
          "interface-operational-status": "1", "interface-speed": "1000", "received-octets": str(octets),
          "sent-octets": str(octets // 2), "interface-in-packets": "1000", "interface-out-packets": "1000",
          "received-error-packets": "5", "sent-error-packets": "5", "received-discard-packets": "0",
          "sent-discard-packets": "0"}
result = {"base_oid_result": {label: values[label] for label in plugin_context["base-oids"].values() if label in values},
          "interface_oid_result": [{label: values[label] for label in plugin_context["interface-dynamic"].values()
                                    if label in values}],
          "64-bit-counter": 1}
if "device-metrics" in plugin_context:
    result["device_scalar_result"] = {name: 1 for name in plugin_context["device-metrics"].values()}
print(json.dumps(result))
