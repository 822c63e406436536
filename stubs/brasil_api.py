#!/usr/bin/env python3
"""Substituto (stand-in) da consulta de CNPJ da Brasil API.

GET /api/cnpj/v1/{cnpj} responde com os campos de CnpjSaidaDTO (razao_social, nome_fantasia, uf,
municipio, cnae_fiscal_descricao) lidos do arquivo de empresas BRASIL_API_EMPRESAS (padrão
stubs/dados/empresas.json, um objeto por CNPJ só com dígitos), e 404 para um CNPJ desconhecido.

Uso: python3 stubs/brasil_api.py [porta]   (padrão 8093, a porta de brasil.api.url)
"""
import json
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

from comum import responder_json

EMPRESAS = os.environ.get("BRASIL_API_EMPRESAS",
                          os.path.join(os.path.dirname(os.path.abspath(__file__)), "dados", "empresas.json"))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        rota = re.match(r"^/api/cnpj/v1/(\d+)$", self.path)
        with open(EMPRESAS, encoding="utf-8") as f:
            empresas = json.load(f)
        empresa = empresas.get(rota.group(1)) if rota else None
        status, corpo = (200, empresa) if empresa else (404, {"message": "CNPJ não encontrado", "type": "not_found"})
        responder_json(self, status, corpo)


if __name__ == "__main__":
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 8093
    print(f"Brasil API (substituto) em http://localhost:{porta}, empresas de {EMPRESAS}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", porta), Handler).serve_forever()
