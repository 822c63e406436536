#!/usr/bin/env python3
"""Substituto (stand-in) da API de releases do Núcleo Admin.

  POST /api/releases/STOCKA_EXPORTADOR/check-update
       lê versaoAtual do corpo e procura na pasta NUCLEO_RELEASES (padrão stubs/releases) os
       arquivos setup-stocka-exportador-<versão>.exe; responde com o de maior versão acima da
       atual: SHA-256 e tamanho calculados do arquivo, URL de download neste servidor, modo e notas
       (de <arquivo>.json ao lado, opcional: {"modo": "SILENCIOSO", "notas": "...",
       "obrigatoria": true}), ou atualizacaoDisponivel=false quando não há versão mais nova.
  GET  /api/releases/download/<arquivo>      serve o arquivo.
  POST /api/releases/STOCKA_EXPORTADOR/feedback-update
       grava o corpo, uma linha JSON, em NUCLEO_FEEDBACK (padrão /tmp/nucleo-admin-feedback.jsonl).
  GET  /api/releases/feedback                devolve os feedbacks recebidos.

Uso: python3 stubs/nucleo_admin.py [porta]   (padrão 8092, a porta de nucleo.admin.url)
"""
import hashlib
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from comum import ler_corpo, responder, responder_json

PASTA = os.environ.get("NUCLEO_RELEASES", os.path.join(os.path.dirname(os.path.abspath(__file__)), "releases"))
FEEDBACK = os.environ.get("NUCLEO_FEEDBACK", "/tmp/nucleo-admin-feedback.jsonl")
ARQUIVO = re.compile(r"^setup-stocka-exportador-(\d+(?:\.\d+)*)\.exe$")


def versao(texto):
    return tuple(int(p) for p in re.findall(r"\d+", texto or "0"))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/api/releases/feedback":
            itens = []
            if os.path.exists(FEEDBACK):
                with open(FEEDBACK, encoding="utf-8") as f:
                    itens = [json.loads(linha) for linha in f if linha.strip()]
            return responder_json(self, 200, itens)
        nome = self.path.rsplit("/", 1)[-1]
        caminho = os.path.join(PASTA, nome)
        if not self.path.startswith("/api/releases/download/") or not ARQUIVO.match(nome) or not os.path.isfile(caminho):
            return responder_json(self, 404, {"erro": "arquivo não encontrado"})
        with open(caminho, "rb") as f:
            responder(self, 200, f.read(), "application/octet-stream")

    def do_POST(self):
        corpo = json.loads(ler_corpo(self) or b"{}")
        if self.path == "/api/releases/STOCKA_EXPORTADOR/feedback-update":
            with open(FEEDBACK, "a", encoding="utf-8") as f:
                f.write(json.dumps(corpo, ensure_ascii=False) + "\n")
            return responder_json(self, 200, {"status": "RECEBIDO"})
        if self.path != "/api/releases/STOCKA_EXPORTADOR/check-update":
            return responder_json(self, 404, {"erro": "rota desconhecida"})

        atual = versao(corpo.get("versaoAtual"))
        candidatos = [(versao(m.group(1)), m.group(1), nome)
                      for nome in (os.listdir(PASTA) if os.path.isdir(PASTA) else [])
                      for m in [ARQUIVO.match(nome)] if m and versao(m.group(1)) > atual]
        if not candidatos:
            return responder_json(self, 200, {"atualizacaoDisponivel": False, "mensagem": "Nenhuma versão mais nova."})
        _, numero, nome = max(candidatos)
        caminho = os.path.join(PASTA, nome)
        extras = {}
        if os.path.exists(caminho + ".json"):
            with open(caminho + ".json", encoding="utf-8") as f:
                extras = json.load(f)
        with open(caminho, "rb") as f:
            conteudo = f.read()
        host = self.headers.get("Host") or f"localhost:{self.server.server_port}"
        responder_json(self, 200, {
            "atualizacaoDisponivel": True,
            "versao": numero,
            "obrigatoria": extras.get("obrigatoria", False),
            "modo": extras.get("modo", "MANUAL"),
            "urlDownload": f"http://{host}/api/releases/download/{nome}",
            "sha256": hashlib.sha256(conteudo).hexdigest(),
            "tamanhoBytes": len(conteudo),
            "notasVersao": extras.get("notas"),
            "mensagem": f"Versão {numero} disponível.",
        })


if __name__ == "__main__":
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 8092
    print(f"Núcleo Admin (substituto) em http://localhost:{porta}/api, releases de {PASTA}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", porta), Handler).serve_forever()
