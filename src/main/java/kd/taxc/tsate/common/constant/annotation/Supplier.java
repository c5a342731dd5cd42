package kd.taxc.tsate.common.constant.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import kd.taxc.tsate.common.constant.SupplierEnum;

/**
 * 标注一个通道策略类服务的通道（通道商），策略工厂按它找出某通道的策略
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Supplier {

    /**
     * 该策略服务的通道
     */
    SupplierEnum[] values();
}
