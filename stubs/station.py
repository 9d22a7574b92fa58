#!/usr/bin/env python3
"""Stand-in for the station's two outside servers, on this machine: its web page (index.html beside
this file, at /) and its live stream (/live.wav, a minute of a PCM WAV tone made here, which plays
without a codec). Paths naming no file here answer 404. radio_url and stream_url point here.
Usage: python3 stubs/station.py [port]    (8765 unless given)
"""
import http.server, io, math, os, struct, sys, wave

RATE = 8000


def tone(seconds=60, hertz=440):
    samples = (int(8000 * math.sin(2 * math.pi * hertz * i / RATE)) for i in range(seconds * RATE))
    out = io.BytesIO()
    with wave.open(out, "wb") as wav:
        wav.setnchannels(1)
        wav.setsampwidth(2)
        wav.setframerate(RATE)
        wav.writeframes(b"".join(struct.pack("<h", s) for s in samples))
    return out.getvalue()


LIVE = tone()


class Station(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=os.path.dirname(os.path.abspath(__file__)), **kwargs)

    def do_GET(self):
        if self.path != "/live.wav":
            return super().do_GET()
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.send_header("Content-Length", str(len(LIVE)))
        self.end_headers()
        self.wfile.write(LIVE)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    http.server.ThreadingHTTPServer(("127.0.0.1", port), Station).serve_forever()
