# Test engine for the SSH script collector: plays the engine's script run on 127.0.0.1.
# Called with "collect" and the plug-in's context as JSON on standard input; runs the context's command (or
# script file with its parameters) here and answers {"result": <its standard output>}.
import json
import subprocess
import sys

plugin = json.load(sys.stdin)["plugin-context"]
content = plugin["content"]
if plugin["script-type"].lower() == "script":
    content = "sh " + content
run = subprocess.run(["sh", "-c", content], capture_output=True, text=True)
print(json.dumps({"result": run.stdout}))
