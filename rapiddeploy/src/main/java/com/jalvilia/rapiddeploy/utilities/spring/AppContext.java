package com.jalvilia.rapiddeploy.utilities.spring;

import jakarta.inject.Named;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Holds the running Spring ApplicationContext. Being a BeanFactoryPostProcessor, it is created and
 * given the context before any ordinary bean, so beans may call {@link #get()} while they are built.
 */
@Named
public class AppContext implements ApplicationContextAware, BeanFactoryPostProcessor {

    /**
     * Static so that code outside Spring can reach the context. It is null until Spring calls
     * setApplicationContext.
     */
    private static ApplicationContext context;

    public static ApplicationContext get() {
        return context;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // A later context replaces this one for every caller of get().
        AppContext.context = applicationContext;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // nothing to change: implemented so that the context is set before the other beans are created
    }
}
