"""Reads the body of a request to a stand-in, whole or chunked as the Listener Service's client sends it."""


def read_body(handler):
    if handler.headers.get("Transfer-Encoding", "").lower() == "chunked":
        data = b""
        while True:
            size = int(handler.rfile.readline().split(b";")[0], 16)
            if size == 0:
                while handler.rfile.readline() not in (b"\r\n", b"\n", b""):
                    pass
                return data
            data += handler.rfile.read(size + 2)[:size]
    length = int(handler.headers.get("Content-Length") or 0)
    return handler.rfile.read(length) if length else b""
