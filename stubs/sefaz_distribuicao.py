#!/usr/bin/env python3
"""Substituto (stand-in) do web service NFeDistribuicaoDFe da SEFAZ (Ambiente Nacional).

Responde ao pedido SOAP nfeDistDFeInteresse que o java-nfe envia (a URL vem de
stubs/WebServicesNfe.ini, informado em sefaz.arquivo-webservice). Lê o ultNSU do distDFeInt e
entrega, depois dele, os arquivos XML da pasta SEFAZ_DOCUMENTOS (padrão stubs/sefaz-documentos),
em ordem de nome: o NSU de cada arquivo é a sua posição (1, 2, ...). Cada documento vai compactado
com gzip e em Base64 no docZip, com o schema pela raiz do XML (procNFe, procEventoNFe, resEvento,
resNFe). Responde cStat 138 com até 50 documentos, ultNSU e maxNSU; 137 quando não resta nenhum.
Como a SEFAZ, rejeita com 656 (consumo indevido) o CNPJ que volta a consultar depois de um 137
antes de SEFAZ_ESPERA_656 segundos (padrão 3600; 0 desliga).

Uso: python3 stubs/sefaz_distribuicao.py [porta]   (padrão 8094)
"""
import base64
import gzip
import os
import re
import sys
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.etree import ElementTree

from comum import ler_corpo, responder

PASTA = os.environ.get("SEFAZ_DOCUMENTOS", os.path.join(os.path.dirname(os.path.abspath(__file__)), "sefaz-documentos"))
ESPERA_656 = int(os.environ.get("SEFAZ_ESPERA_656", "3600"))
SCHEMAS = {"nfeProc": "procNFe_v4.00.xsd", "procEventoNFe": "procEventoNFe_v1.00.xsd",
           "resEvento": "resEvento_v1.01.xsd", "resNFe": "resNFe_v1.01.xsd"}
ultimo_137 = {}


def campo(xml, nome):
    achado = re.search(r"<(?:\w+:)?%s>([^<]*)</" % nome, xml)
    return achado.group(1).strip() if achado else ""


def resposta(tp_amb, c_stat, x_motivo, ult_nsu, max_nsu, docs):
    lote = ""
    if docs:
        lote = "<loteDistDFeInt>" + "".join(
            '<docZip NSU="%015d" schema="%s">%s</docZip>' % (nsu, schema, conteudo) for nsu, schema, conteudo in docs
        ) + "</loteDistDFeInt>"
    return ('<retDistDFeInt xmlns="http://www.portalfiscal.inf.br/nfe" versao="1.01">'
            "<tpAmb>%s</tpAmb><verAplic>STUB_1.0</verAplic><cStat>%s</cStat><xMotivo>%s</xMotivo>"
            "<dhResp>%s</dhResp><ultNSU>%015d</ultNSU><maxNSU>%015d</maxNSU>%s</retDistDFeInt>"
            % (tp_amb, c_stat, x_motivo, datetime.now(timezone.utc).astimezone().isoformat(timespec="seconds"),
               ult_nsu, max_nsu, lote))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        pedido = ler_corpo(self).decode("utf-8")
        tp_amb, cnpj = campo(pedido, "tpAmb") or "2", campo(pedido, "CNPJ") or campo(pedido, "CPF")
        ult_nsu = int(campo(pedido, "ultNSU") or 0)
        arquivos = sorted(n for n in os.listdir(PASTA) if n.endswith(".xml")) if os.path.isdir(PASTA) else []
        max_nsu = len(arquivos)

        if ESPERA_656 and cnpj in ultimo_137 and time.time() - ultimo_137[cnpj] < ESPERA_656:
            corpo = resposta(tp_amb, 656, "Rejeicao: Consumo Indevido (Deve ser aguardado 1 hora para efetuar nova "
                             "solicitacao caso nao existam mais documentos a serem pesquisados)", ult_nsu, max_nsu, [])
        elif ult_nsu >= max_nsu:
            ultimo_137[cnpj] = time.time()
            corpo = resposta(tp_amb, 137, "Nenhum documento localizado", max_nsu, max_nsu, [])
        else:
            docs = []
            for nsu in range(ult_nsu + 1, min(ult_nsu + 50, max_nsu) + 1):
                with open(os.path.join(PASTA, arquivos[nsu - 1]), "rb") as f:
                    dados = f.read()
                raiz = ElementTree.fromstring(dados).tag.split("}")[-1]
                docs.append((nsu, SCHEMAS.get(raiz, raiz + "_v1.00.xsd"),
                             base64.b64encode(gzip.compress(dados)).decode()))
            corpo = resposta(tp_amb, 138, "Documento localizado", docs[-1][0], max_nsu, docs)

        # Responde na mesma versão de SOAP do pedido (1.1 ou 1.2).
        soap12 = "http://www.w3.org/2003/05/soap-envelope" in pedido
        ns_env = "http://www.w3.org/2003/05/soap-envelope" if soap12 else "http://schemas.xmlsoap.org/soap/envelope/"
        envelope = ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>'
                    '<nfeDistDFeInteresseResponse xmlns="http://www.portalfiscal.inf.br/nfe/wsdl/NFeDistribuicaoDFe">'
                    "<nfeDistDFeInteresseResult>%s</nfeDistDFeInteresseResult></nfeDistDFeInteresseResponse>"
                    "</soap:Body></soap:Envelope>" % (ns_env, corpo)).encode("utf-8")
        responder(self, 200, envelope, ("application/soap+xml" if soap12 else "text/xml") + "; charset=utf-8")


if __name__ == "__main__":
    porta = int(sys.argv[1]) if len(sys.argv) > 1 else 8094
    print(f"SEFAZ NFeDistribuicaoDFe (substituto) em http://localhost:{porta}, documentos de {PASTA}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", porta), Handler).serve_forever()
