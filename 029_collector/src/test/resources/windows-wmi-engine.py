# Test engine for the Windows WMI collector: plays one Windows host answering WMI queries.
# Called with "discover" or "collect" and the plug-in's context as JSON on standard input.
import json
import sys

USER, PASSWORD, HOST_NAME = "administrator", "secret", "WIN-HOST"
MB = 1048576

context = json.load(sys.stdin)
plugin = context["plugin-context"]

if plugin.get("username") != USER or plugin.get("password") != PASSWORD:
    sys.stderr.write("sh.ErrorReturnCode_1:\n  RAN: wmic -U %s //%s \"SELECT Name FROM Win32_ComputerSystem\"\n"
                     "  STDERR: NTSTATUS: NT_STATUS_LOGON_FAILURE - Logon failure\n" % (plugin.get("username"), plugin["host"]))
    sys.exit(1)

if sys.argv[1] == "discover":
    print("CLASS: Win32_ComputerSystem\nName\n%s" % HOST_NAME)
    sys.exit(0)

print(json.dumps({
    "metrics": {"PercentProcessorTime": 23, "PercentUserTime": 15, "PercentIdleTime": 77, "InterruptsPersec": 1500,
                "SystemUpTime": 90061, "Processes": 84, "Threads": 1200, "AvailableMBytes": 6000,
                "CommittedBytes": 4096 * MB, "FreeAndZeroPageListBytes": 2500 * MB, "TotalPhysicalMemory": 16384 * MB,
                "Name": HOST_NAME, "Manufacturer": "Dell Inc.", "Caption": "Microsoft Windows Server 2019 Standard",
                "Version": "10.0.17763", "ServicePackMajorVersion": 0, "ServicePackMinorVersion": 0},
    "win32_processor": [{"Caption": "Intel64 Family 6 Model 85", "NumberOfCores": 2, "NumberOfLogicalProcessors": 4}] * 2,
    "cpu_cores": [{"Name": str(core), "PercentProcessorTime": 20 + core, "PercentIdleTime": 80 - core} for core in range(2)],
    # the idle tunnel adapter is left out of the list
    "interfaces": [{"Name": "Intel Ethernet", "BytesReceivedPersec": 1000, "BytesSentPersec": 500, "BytesTotalPersec": 1500, "OutputQueueLength": 0},
                   {"Name": "vEthernet", "BytesReceivedPersec": 200, "BytesSentPersec": 100, "BytesTotalPersec": 300, "OutputQueueLength": 1},
                   {"Name": "isatap", "BytesReceivedPersec": 0, "BytesSentPersec": 0, "BytesTotalPersec": 0, "OutputQueueLength": 0}],
    # an optical drive without media has no size
    "logical_disk": [{"Name": "C:", "Size": 512000 * MB, "FreeSpace": 128000 * MB},
                     {"Name": "D:", "Size": 102400 * MB, "FreeSpace": 51200 * MB},
                     {"Name": "E:", "Size": "", "FreeSpace": ""}],
    "processes": [{"Name": "sqlservr", "IDProcess": 2140, "PercentProcessorTime": 400, "WorkingSet": 1024 * MB, "ThreadCount": 60},
                  {"Name": "svchost", "IDProcess": 912, "PercentProcessorTime": 8, "WorkingSet": 20 * MB, "ThreadCount": 12}],
    "services": [{"Name": "MSSQLSERVER", "DisplayName": "SQL Server (MSSQLSERVER)", "State": "Running", "StartMode": "Auto"},
                 {"Name": "Spooler", "DisplayName": "Print Spooler", "State": "Stopped", "StartMode": "Manual"}]}))
