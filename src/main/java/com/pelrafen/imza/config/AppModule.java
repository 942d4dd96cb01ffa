/*
 * Guice module that maps each service and controller interface to its one implementation and
 * supplies one shared smart card connection pool. Injecting an interface, as Main does with
 * IConfigManager, returns the class bound here.
 */
package com.pelrafen.imza.config;

import com.pelrafen.imza.controller.HelloController;
import com.pelrafen.imza.controller.IHelloController;
import com.pelrafen.imza.controller.ILogController;
import com.pelrafen.imza.controller.ISignController;
import com.pelrafen.imza.controller.ISmartCardController;
import com.pelrafen.imza.controller.LogController;
import com.pelrafen.imza.controller.SignController;
import com.pelrafen.imza.controller.SmartCardController;
import com.pelrafen.imza.service.IPdfSignService;
import com.pelrafen.imza.service.ISmartCardService;
import com.pelrafen.imza.service.IXmlSignService;
import com.pelrafen.imza.service.PdfSignService;
import com.pelrafen.imza.service.SmartCardConnectionPool;
import com.pelrafen.imza.service.SmartCardService;
import com.pelrafen.imza.service.XmlSignService;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;

public class AppModule extends AbstractModule {
    @Override
    protected void configure() {
        // Konfigürasyon yöneticisini bağlama
        bind(IConfigManager.class).to(ConfigManager.class);
        // These are plain bindings: a new object is built per injection unless the target class is
        // annotated @Singleton itself, as ConfigManager is.
        bind(ISmartCardService.class).to(SmartCardService.class);
        bind(IPdfSignService.class).to(PdfSignService.class);
        bind(IXmlSignService.class).to(XmlSignService.class);
        bind(ISignController.class).to(SignController.class);
        bind(IHelloController.class).to(HelloController.class);
        bind(ISmartCardController.class).to(SmartCardController.class);
        bind(ILogController.class).to(LogController.class);
    }
    
    /**
     * SmartCardConnectionPool singleton olarak sağlanır
     * Uygulama boyunca tek bir pool örneği kullanılır
     */
    @Provides
    @Singleton
    public SmartCardConnectionPool provideSmartCardConnectionPool() {
        // Built with no arguments; because the provider method is @Singleton, Guice calls it once
        // and every injection point shares this pool.
        return new SmartCardConnectionPool();
    }
}
