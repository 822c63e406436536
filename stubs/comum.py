"""Leitura do corpo de um pedido HTTP, comum aos substitutos de stubs/."""


def ler_corpo(handler):
    """Corpo do pedido, com Content-Length ou em chunks (o RestTemplate e o java-nfe enviam em chunks)."""
    if "chunked" in (handler.headers.get("Transfer-Encoding") or "").lower():
        partes = []
        while True:
            tamanho = int(handler.rfile.readline().split(b";")[0].strip() or b"0", 16)
            if tamanho == 0:
                handler.rfile.readline()
                return b"".join(partes)
            partes.append(handler.rfile.read(tamanho))
            handler.rfile.readline()
    return handler.rfile.read(int(handler.headers.get("Content-Length") or 0))
