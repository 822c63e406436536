"""Leitura do corpo e escrita da resposta HTTP, comuns aos substitutos de stubs/."""
import json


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


def responder(handler, status, dados=b"", tipo="application/json; charset=utf-8"):
    """Envia a resposta com Content-Length."""
    handler.send_response(status)
    handler.send_header("Content-Type", tipo)
    handler.send_header("Content-Length", str(len(dados)))
    handler.end_headers()
    handler.wfile.write(dados)


def responder_json(handler, status, corpo=None):
    """Envia corpo como JSON; sem corpo, a resposta vai vazia."""
    responder(handler, status, json.dumps(corpo, ensure_ascii=False).encode() if corpo is not None else b"")
