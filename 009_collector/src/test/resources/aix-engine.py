# Test engine for the IBM AIX collector: plays the engine's SSH login to the AIX host for discovery.
# Called with "discover" and the plug-in's context as JSON on standard input; refuses credentials other than the
# test's SSH user (as an SSH library reports it) and otherwise answers with the AIX host's "uname -a" line.
import json
import sys

USER, PASSWORD = "traceorg", "secret"

plugin = json.load(sys.stdin)["plugin-context"]
if plugin.get("username") != USER or plugin.get("password") != PASSWORD:
    sys.stderr.write("Authentication failed.\n")
    sys.exit(1)
print("AIX aixhost01 2 7 00F84C1B4C00")
