package com.garvanix.common.annotations.es;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a reference to an EasyService.
 * The annotation can be set on:
 * (1) the bind method
 * (2) the field
 */

@Target({ElementType.METHOD,ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)

public @interface ESRef {
    // A lower bound of 1 means the reference must be satisfied; an upper bound of n allows several
    // bound targets.
    enum CardinalityType {
        ZERO_ONE ("0:1"),           // optional, single 
        ZERO_N ("0:n"),             // optional, multiple
        ONE_ONE ("1:1"),            // mandatory, single 
        ONE_N ("1:n");              // mandatory, multiple
        
		/**
		 * Holds the lower:upper text shown in the cardinality() table, e.g. ONE_N gives "1:n".
		 */
		String value;
		CardinalityType(String value) {
			this.value = value;
		}
		public String value() {
			return value;
		}
	}
    
    // A reference is STATIC unless policy() says otherwise.
    enum PolicyType {
        STATIC,       // the binding of a reference to a target can only be changed while the component is in unsatisfied state.
        DYNAMIC       // the binding of a reference can be changed at any time.
    }
    
    // A reference uses AFTER_HOST_OBJECT_INIT unless initTimeType() says otherwise.
    enum InitTimeType {
    	BEFORE_HOST_OBJECT_INIT,
    	AFTER_HOST_OBJECT_INIT
    }
    
    /**
     * The name of the reference.
     */
    String name() default "";
    
    /**
     * The interface of the component that this reference
     * is bound to once the reference becomes satisfied.
     */
    Class refInterface() default Object.class;
    
    /**
     * The cardinality of this reference.&lt;br&gt;
     *    Refer to the following table for the achievable combinations
     * of  upper-bound and lowerbound:&lt;pre&gt;
     * ---------------------------------------+-------------------------------------
     *    {@literal lowerbound}:upper-bound         |      schema code by annotation
     * ---------------------------------------+--------------------------------------
     *							0:1					|      ZERO_ONE("0:1")
     * ---------------------------------------+---------------------------------
     *							0:n					|      ZERO_N("0:n")
     * ---------------------------------------+---------------------------------
     *							1:1					|      ONE_ONE("1:1")
     * ---------------------------------------+---------------------------------
     *							1:n					|      ONE_N( "1:n")
     * ---------------------------------------+---------------------------------
     *  &lt;/pre&gt;
     */
    CardinalityType cardinality() default CardinalityType.ONE_ONE;
    
    /**
     * The policy that this service reference uses to react to the 
     * availability of bound services.
     */
    PolicyType policy() default PolicyType.STATIC;

    /**
     * When the bind method is invoked to configure the reference,
     * relative to the initialization of the host object.
     */
    InitTimeType initTimeType() default InitTimeType.AFTER_HOST_OBJECT_INIT;
    
    /**
     * The name of the bind method.
     */
    String bind() default "";
    
    /**
     * The name of the unbind method.
     */
    String unbind() default "";
    
    /**
     * The property/properties that is/are used to 
     * filter the target services of a binding;a target that
     *  has these properties as a subset can be considered.
     */
    String target() default "";
    
    /**
     * Whether the reference is bound locally or remotely.
     */
    boolean local() default true;
    
    /**
     * The base URL of the remote binding.
     */
    String remoteBaseURL() default "";
    
    /**
     * A factory class for customizing the creation of the referenced object.
     */
    Class beanFactory() default NULL.class;
    
    /**
     * When the reference object is created.
     */
    CreateMode createMode() default CreateMode.PASSIVE;
}
