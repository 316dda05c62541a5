/*
 * Runs a Spring bean's afterPropertiesSet and returns the same bean. Any Exception is rethrown as
 * an AssertionError, so callers need no throws clause.
 */
package com.elratix.integration.util;

import org.springframework.beans.factory.InitializingBean;

public class InitializingBeanUtils {
    public static <T extends InitializingBean> T initializeUnchecked(T initializingBean) {
        try {
            initializingBean.afterPropertiesSet();
            return initializingBean;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
