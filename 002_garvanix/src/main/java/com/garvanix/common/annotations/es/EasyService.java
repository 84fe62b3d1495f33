package com.garvanix.common.annotations.es;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation declares a class as an EasyService component.
 * For example, attribute scope controls the state and life cycle of an EasyService,
 * and attribute remote makes the service available to remote clients.
 */

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)

public @interface EasyService {
    /**
     * The name of the component.
     */
    String name() default "";
    
    /**
     * Whether the EasyService is enabled.
     */
    boolean enabled() default true;
    
    /**
     * Whether the component is a component factory.
     */
    boolean componetfactory() default false;
    
    /**
     * Whether the service is instantiated immediately rather than
     * on first use.
     */
    boolean immediate() default true;
    
    /**
     * Whether the service is registered as a service factory.
     */
    boolean servicefactory() default false;
    
    /**
     * A list of exported service interfaces.
     * Note:all the interfaces should be implemented by the annotated class.
     */
    Class[] interfaces() default {};
    
    /**
     * A list of properties attached to this component's configuration.
     */
    Property[] properties() default {};

    /**
     * array of property entries to specify service properties.
     */
	String[] propertyEntries() default {};
    
    /**
     * true indicates the service component
     *  doesn't provide a service.
     */
    boolean noservice() default false;
    
    /**
     * Indicates whether this service is available in remote environments.
     */
    boolean remote() default false;
    
    /**
     * Identifiers of network protocols how this service is available in remote environments.
     */
    String[] remoteProtocols() default {};
    
    /**
     * The custom bean factory class used to create the target bean instance.
     */
    Class beanFactory() default NULL.class;
    
    /**
     * Identifies the transaction model how the container should manage transactions.
     */
    TxType txType() default TxType.BMT;
    
    /**
     * Identifies how long the container maintains service object(s) in relationship to usages. 
     */
    ScopeType scope() default ScopeType.STATELESS;
}
