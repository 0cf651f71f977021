package com.cyronex.howard.taiwanMask;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 屬性註解，對應原始csv第一行的欄位名稱
 */
@Documented
@Target(value=ElementType.FIELD)
@Retention(value=RetentionPolicy.RUNTIME)
public @interface CsvField {

    /**
     * csv中的欄位名稱
     */
    String name();

}
