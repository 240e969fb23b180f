package com.factory.runintestii.item.software.sensor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Routes every proxy call by id to one of two methods on target. target must be a
 * FingerTestService$1, but the cast is only checked when a call arrives.
 */
final class FingerTestServiceInvocationHandler implements InvocationHandler {
    private final byte id;
    private final Object target;

    private final Object callLambda1959(Object obj, Method method, Object[] args) throws Throwable {
        return ((FingerTestService$1) this.target)._lambda$_com_factory_runintestii_item_software_sensor_FingerTestService$1_1959(obj, method, args);
    }

    private final Object callLambda2934(Object obj, Method method, Object[] args) throws Throwable {
        return ((FingerTestService$1) this.target)._lambda$_com_factory_runintestii_item_software_sensor_FingerTestService$1_2934(obj, method, args);
    }

    public FingerTestServiceInvocationHandler(byte b, Object obj) {
        this.id = (byte) b;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (this.id) {
            case (byte) 0:
                return callLambda1959(proxy, method, args);
            case (byte) 1:
                return callLambda2934(proxy, method, args);
            default:
                // Any id other than 0 or 1 fails here rather than in the constructor.
                throw new AssertionError();
        }
    }
}
