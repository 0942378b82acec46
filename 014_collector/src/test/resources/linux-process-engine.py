# Test engine for the Linux process collector: plays the engine's process discovery on 127.0.0.1.
# Called with "discover" and the plug-in's context as JSON on standard input; lists this machine's processes
# whose name contains the context's "process" and answers their nodes as a serialized list under "result".
import json
import subprocess
import sys

plugin = json.load(sys.stdin)["plugin-context"]
name = plugin.get("process", "")
rows = subprocess.run(["ps", "-A", "-o", "comm=,args="], capture_output=True, text=True).stdout.splitlines()
nodes = ["host:%s,ip:%s ,process-command:%s,process:%s" % (plugin["host"], plugin["host"], args.strip(), comm)
         for comm, args in (row.split(None, 1) for row in rows) if name in comm]
if not nodes:
    sys.stderr.write("no process %s\n" % name)
    sys.exit(1)
print(json.dumps({"Status": 1, "status": "success", "result": json.dumps(sorted(nodes))}))
