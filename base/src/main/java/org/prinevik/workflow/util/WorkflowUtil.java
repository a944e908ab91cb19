package org.prinevik.workflow.util;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Keeps the application context for code that is not a Spring bean.
 */
public class WorkflowUtil implements ApplicationContextAware {

    /**
     * Static: every caller sees the last context set, and null before Spring sets one.
     */
    private static ApplicationContext appContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        appContext = context;
    }

    public static ApplicationContext getApplicationContext() {
        return appContext;
    }
}
