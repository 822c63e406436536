/*
 * Forwards /monitoramento, /configuracao and any single path segment without a dot to /index.html,
 * letting client-side routes load the SPA while dotted paths such as app.js are not matched here.
 */
package br.com.mitarel.exportador.controller;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Controlador de fallback para encaminhar rotas do frontend (SPA) para o index.html.
 */
@Controller
public class FallbackController {

    /**
     * Encaminha URLs sem ponto (sem extensão) para o index.html.
     *
     * @return o nome da view (index.html).
     */
    @RequestMapping(value = {"/monitoramento", "/configuracao", "/{path:[^\\.]*}"})
    public String redirecionarParaFront() {
        return "forward:/index.html";
    }

}
