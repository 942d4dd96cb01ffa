package com.pelrafen.imza.controller;

import com.pelrafen.imza.utils.CommonUtil;
import com.google.inject.Singleton;

import io.javalin.http.Context;

import java.util.Map;

/**
 * Web sayfalarının ajanın çalışıp çalışmadığını ve sürümünü öğrenmesi için.
 */
@Singleton
public class HelloController implements IHelloController {

    @Override
    public void echo(Context ctx) {
        ctx.status(200);
        ctx.json(Map.of("status", "running", "version", CommonUtil.getAppVersion()));
    }
}
