# Test engine for the Windows process collector: plays one Windows host (WinRM) and its process table.
# Called with "discover" or "collect" and the plug-in's context as JSON on standard input; answers in the
# line format of the host's shell ("key : value" lines joined with CRLF).
import json
import sys

USER, PASSWORD, LOGICAL_PROCESSORS = "administrator", "secret", (2, 2)

# name, command line, process id, counter instance, % processor time, working set, virtual bytes, threads, io bytes/sec, uptime (s)
PROCESSES = [
    ("System Idle Process", "", 0, "idle", 0, 8192, 8192, 4, 0, 90061),
    ("System", "", 4, "system", 1, 151552, 4194304, 120, 0, 90061),
    ("notepad.exe", "C:\\Windows\\system32\\notepad.exe", 4120, "notepad", 3, 10485760, 104857600, 3, 10, 600),
    ("python.exe", "\"C:\\Python\\python.exe\" C:\\scripts\\job.py", 5230, "python", 200, 52428800, 209715200, 6, 3000, 11525),
]

context = json.load(sys.stdin)
plugin = context["plugin-context"]

if plugin.get("username") != USER or plugin.get("password") != PASSWORD:
    sys.stderr.write("winrm.exceptions.InvalidCredentialsError: the specified credentials were rejected by the server\n")
    sys.exit(1)


def plain(command):
    return command.replace("\\", "").replace("\"", "")


if sys.argv[1] == "discover":
    name = (plugin.get("process") or "").strip().lower()
    found = [p for p in PROCESSES if not name or p[0].lower() == name]
    if not found:
        sys.stderr.write("None\n")
        sys.exit(1)
    sys.stdout.write("\r\n".join("name : %s\r\ncommandline : %s\r\nprocessId : %d" % p[:3] for p in found))
    sys.exit(0)

# collect: the plug-in passes the command line without backslashes
found = [p for p in PROCESSES if p[1] and plain(p[1]) == plain(plugin.get("process-command", ""))]
if not found:
    sys.stderr.write("None\n")
    sys.exit(1)

counters = []
for p in PROCESSES[2:]:
    for counter, value in zip(("id process", "% processor time", "working set", "virtual bytes", "thread count", "io data bytes/sec"), (p[2],) + p[4:9]):
        counters.append("\\\\win-host\\process(%s)\\%s\r\nCookedValue : %d" % (p[3], counter, value))
uptime = found[0][9]

print(json.dumps({
    "logical_processor": "\r\n".join("numberoflogicalprocessors : %d" % n for n in LOGICAL_PROCESSORS),
    "process_id_details": "\r\n".join("commandline : %s\r\nprocessId : %d" % (p[1], p[2]) for p in PROCESSES if p[1]),
    "metrics": "\r\n".join(counters),
    "uptime_metrics": "Days : %d\r\nHours : %d\r\nMinutes : %d\r\nSeconds : %d" % (uptime // 86400, uptime % 86400 // 3600, uptime % 3600 // 60, uptime % 60)}))
