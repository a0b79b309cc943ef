package com.brivitra.microservice.session.web.context;

import javax.servlet.ServletContext;

import org.springframework.core.annotation.Order;
import org.springframework.web.WebApplicationInitializer;

/**
 * Order 100 places this initializer relative to other WebApplicationInitializers run by the
 * container.
 */
@Order(100)
public class AbstractHttpSessionApplicationInitializer implements WebApplicationInitializer {

    @Override
    public void onStartup(ServletContext servletContext) {
        // Only the hook runs here; subclasses override it to register their own setup.
        beforeSessionRepositoryFilter(servletContext);
    }

    /**
     * <p>Hook invoked from {@link #onStartup(ServletContext)}; does nothing by default.</p>
     * @param servletContext the {@link ServletContext}
     */
    protected void beforeSessionRepositoryFilter(ServletContext servletContext) {
        // template method
    }
}
