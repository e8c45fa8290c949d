package com.qualara.adv;

/**
 * Marks a type with its copyright text.
 */
public @interface Copyright
{
    /**
     * @return the copyright text
     */
    String value() default "";
}
