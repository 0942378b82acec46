# Test engine for 034: "collect" reads the OIDs of plugin-context.metrics with one SNMP v1/v2c GET from the
# plugin-context's host and port and prints {label: value} for the OIDs the agent holds.
import json
import socket
import sys


def length(n):
    if n < 128:
        return bytes([n])
    b = n.to_bytes((n.bit_length() + 7) // 8, 'big')
    return bytes([0x80 | len(b)]) + b


def tlv(tag, value):
    return bytes([tag]) + length(len(value)) + value


def integer(i):
    return tlv(2, i.to_bytes(i.bit_length() // 8 + 1, 'big', signed=True))


def oid(text):
    parts = [int(p) for p in text.strip('.').split('.')]
    out = bytes([40 * parts[0] + parts[1]])
    for n in parts[2:]:
        chunk = [n & 0x7f]
        n >>= 7
        while n:
            chunk.insert(0, 0x80 | (n & 0x7f))
            n >>= 7
        out += bytes(chunk)
    return tlv(6, out)


def read(data, i):
    tag, n = data[i], data[i + 1]
    i += 2
    if n & 0x80:
        size = n & 0x7f
        n = int.from_bytes(data[i:i + size], 'big')
        i += size
    return tag, data[i:i + n], i + n


def items(data):
    i, out = 0, []
    while i < len(data):
        tag, value, i = read(data, i)
        out.append((tag, value))
    return out


def value(tag, raw):
    if tag == 2:
        return int.from_bytes(raw, 'big', signed=True)
    if tag == 4:
        return raw.decode('utf-8', 'replace')
    if tag == 0x40:
        return '.'.join(str(b) for b in raw)
    if tag in (0x41, 0x42, 0x43, 0x46):
        return int.from_bytes(raw, 'big')
    return None  # NULL, noSuchObject, noSuchInstance, endOfMibView


def collect(context):
    plugin = context['plugin-context']
    credentials = plugin.get('credentials') or {}
    version = 0 if str(credentials.get('version', plugin.get('version'))) == 'v1' else 1
    community = str(credentials.get('community', plugin.get('community')))
    labels = list(plugin['metrics'].items())
    binds = b''.join(tlv(0x30, oid(o) + b'\x05\x00') for o, _ in labels)
    pdu = tlv(0xa0, integer(1) + integer(0) + integer(0) + tlv(0x30, binds))
    message = tlv(0x30, integer(version) + tlv(4, community.encode()) + pdu)
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    sock.settimeout(int(plugin.get('metric-collect-timeout', 2000)) / 1000.0)
    sock.sendto(message, (plugin['host'], int(plugin.get('port', 161))))
    reply = sock.recv(65535)
    _, _, response = items(read(reply, 0)[1])
    _, status, _, varbinds = items(response[1])
    if value(*status):
        sys.exit('SNMP error status %d' % value(*status))
    result = {}
    for (_, label), (_, bind) in zip(labels, items(varbinds[1])):
        v = value(*items(bind)[1])
        if v is not None:
            result[label] = v
    return result


if __name__ == '__main__':
    ctx = json.load(sys.stdin)
    if sys.argv[1] == 'collect':
        print(json.dumps(collect(ctx)))
