package com.qualara.adv.ext;

/**
 * Marks a type of the extension packages with its copyright text.
 */
public @interface Copyright
{
    /**
     * @return the copyright text
     */
    String value() default "";
}
