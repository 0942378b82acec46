# Test engine for the Linux collector: plays the engine's SSH login to 127.0.0.1 for discovery.
# Called with "discover" and the plug-in's context as JSON on standard input; refuses credentials other than the
# test's SSH user (as an SSH library reports it) and otherwise answers with this machine's "uname -a".
import json
import subprocess
import sys

USER, PASSWORD = "traceorg", "secret"

plugin = json.load(sys.stdin)["plugin-context"]
if plugin.get("username") != USER or plugin.get("password") != PASSWORD:
    sys.stderr.write("Authentication failed.\n")
    sys.exit(1)
print(subprocess.run(["uname", "-a"], capture_output=True, text=True).stdout)
