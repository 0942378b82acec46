#!/usr/bin/env python3
# Test engine for the Amazon RDS collector: plays an account with the instances below, reached with any keys but
# the secret key "wrong".
# discover: "1" when plugin-context "instance-id" exists, else the account's "[id:region,...]"; collect: its metrics.
import json
import sys

INSTANCES = {"db1": "us-east-1", "db2": "eu-west-1"}

method = sys.argv[1]
plugin_context = json.load(sys.stdin)["plugin-context"]
instance = plugin_context.get("instance-id")

if plugin_context["secret-key"] == "wrong":
    sys.stderr.write("Failed to connect Amazon RDS service: the security token included in the request is invalid\n")
    sys.exit(1)
if instance is not None and instance not in INSTANCES:
    sys.stderr.write("DB instance %s not found\n" % instance)
    sys.exit(1)

if method == "discover":
    print("1" if instance else "[" + ",".join("%s:%s" % item for item in INSTANCES.items()) + "]")
else:
    print(json.dumps({"Instance Name": instance, "Instance Availability Zone": INSTANCES[instance] + "a",
                      "Instance State": "available"}))
