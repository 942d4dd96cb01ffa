package com.pelrafen.imza.controller;

import io.javalin.http.Context;

public interface IHelloController {
    /**
     * Answers 200 with a small JSON body telling that the agent is running and its version.
     */
    void echo(Context ctx);
}
