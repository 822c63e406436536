#!/usr/bin/env python3
"""Substituto (stand-in) da API do Stocka para rodar o exportador nesta máquina.

Recebe o que o StockaApiService envia:
  POST /v1/empresa/{id}/movimentos/lote            -> 202
  POST /v1/empresa/{id}/movimentos/cancelamento    -> 202
  POST /v1/empresa/{id}/integracao/exportador/heartbeat -> 200
e responde 401 quando falta o cabeçalho Authorization. Cada requisição aceita é gravada, uma por
linha (JSON), em STOCKA_API_REGISTRO (padrão /tmp/stocka-api-recebidos.jsonl) e devolvida por
GET /recebidos, para que uma execução leia de volta o que foi enviado.

Uso: python3 stubs/stocka_api.py [porta]   (padrão 8091, a porta de stocka.api.base-url)
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from comum import ler_corpo, responder_json

REGISTRO = os.environ.get("STOCKA_API_REGISTRO", "/tmp/stocka-api-recebidos.jsonl")
ROTA = re.compile(r"^/v1/empresa/([^/]*)/(movimentos/lote|movimentos/cancelamento|integracao/exportador/heartbeat)$")


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path != "/recebidos":
            return responder_json(self, 404, {"erro": "rota desconhecida"})
        itens = []
        if os.path.exists(REGISTRO):
            with open(REGISTRO, encoding="utf-8") as f:
                itens = [json.loads(linha) for linha in f if linha.strip()]
        responder_json(self, 200, itens)

    def do_POST(self):
        bruto = ler_corpo(self)
        rota = ROTA.match(self.path)
        if not rota:
            return responder_json(self, 404, {"erro": "rota desconhecida"})
        if not self.headers.get("Authorization"):
            return responder_json(self, 401, {"erro": "Authorization ausente"})
        registro = {
            "empresaId": rota.group(1),
            "tipo": rota.group(2),
            "authorization": self.headers.get("Authorization"),
            "loteId": self.headers.get("X-Lote-Id"),
            "corpo": json.loads(bruto) if bruto else None,
        }
        with open(REGISTRO, "a", encoding="utf-8") as f:
            f.write(json.dumps(registro, ensure_ascii=False) + "\n")
        if rota.group(2).endswith("heartbeat"):
            return responder_json(self, 200)
        responder_json(self, 202, {"status": "RECEBIDO", "loteId": registro["loteId"]})


if __name__ == "__main__":
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 8091
    print(f"API do Stocka (substituto) em http://localhost:{porta}, registro em {REGISTRO}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", porta), Handler).serve_forever()
