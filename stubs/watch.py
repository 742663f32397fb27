#!/usr/bin/env python3
"""Stand-in for the watch (a device). It announces itself with a UDP beacon sent to the phone's
address, accepts the phone's TCP connection and streams a PCM file (16 kHz mono 16-bit LE) as
frames [u16 length BE][payload] in real time, then closes; "STOP" from the phone ends it early.

Usage: python3 stubs/watch.py speech.raw [phone-address, default 127.0.0.1]"""
import socket, struct, sys, threading, time

BEACON_PORT, AUDIO_PORT, FRAME = 47820, 47821, 640

pcm = open(sys.argv[1], 'rb').read()
phone = sys.argv[2] if len(sys.argv) > 2 else '127.0.0.1'
server = socket.create_server(('', AUDIO_PORT))
server.settimeout(1)
beacon = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
while True:
    beacon.sendto(b'VOTRIX', (phone, BEACON_PORT))
    try:
        conn, addr = server.accept()
        break
    except socket.timeout:
        pass
print('streaming to', addr[0], flush=True)
stop = threading.Event()

def listen():
    heard = b''
    while b'STOP' not in heard:
        chunk = conn.recv(64)
        if not chunk:
            return
        heard += chunk
    stop.set()

threading.Thread(target=listen, daemon=True).start()
for i in range(0, len(pcm), FRAME):
    if stop.is_set():
        print('the phone asked to stop', flush=True)
        break
    frame = pcm[i:i + FRAME]
    conn.sendall(struct.pack('>H', len(frame)) + frame)
    time.sleep(len(frame) / 32000)
conn.close()
