// Stand-in for the Newland SDK's com.newland.mtypex.protocol.InstructionField.
package com.newland.mtypex.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InstructionField {
    int index();

    String description();

    int maxLength() default 0;

    int fixedLength() default 0;

    Class<?> codec();
}
