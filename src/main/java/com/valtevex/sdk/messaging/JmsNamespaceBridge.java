/*
 * Lets a message from one JMS namespace, javax.jms or jakarta.jms, be used where the other is
 * expected by wrapping it in a dynamic proxy of the matching interface in the other namespace.
 * Each proxy's BridgeHandler forwards every call by method name to the wrapped object, first
 * replacing parameter types through a class mapping. Destination-typed return values are wrapped
 * in further proxies of the other namespace. Wrapping a bridge proxy back to the namespace of the
 * object it wraps returns that object instead of stacking another proxy. The two static maps are
 * filled once at class load and only read afterwards.
 */
package com.valtevex.sdk.messaging;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class JmsNamespaceBridge {
    /**
     * Handed to handlers whose delegate is a jakarta object; its keys are the six javax interfaces
     * and its values their jakarta counterparts.
     */
    private static final Map<Class<?>, Class<?>> JAVAX_TO_JAKARTA;
    /**
     * Handed to handlers whose delegate is a javax object.
     */
    private static final Map<Class<?>, Class<?>> JAKARTA_TO_JAVAX;

    static {
        JAVAX_TO_JAKARTA = new HashMap<>();
        JAVAX_TO_JAKARTA.put(Message.class, jakarta.jms.Message.class);
        JAVAX_TO_JAKARTA.put(TextMessage.class, jakarta.jms.TextMessage.class);
        JAVAX_TO_JAKARTA.put(BytesMessage.class, jakarta.jms.BytesMessage.class);
        JAVAX_TO_JAKARTA.put(javax.jms.Destination.class, jakarta.jms.Destination.class);
        JAVAX_TO_JAKARTA.put(Queue.class, jakarta.jms.Queue.class);
        JAVAX_TO_JAKARTA.put(Topic.class, jakarta.jms.Topic.class);

        JAKARTA_TO_JAVAX = new HashMap<>();
        // The reverse map is built by inverting the forward one, so the two always hold the same
        // six pairs; keys and values are all distinct, so no entry overwrites another.
        JAVAX_TO_JAKARTA.forEach((k, v) -> JAKARTA_TO_JAVAX.put(v, k));
    }

    /**
     * Wraps a javax.jms message in a jakarta.jms proxy.
     */
    public static <T extends jakarta.jms.Message> T wrapAsJakarta(final javax.jms.Message javaxMessage) {
        // Null in gives null out, with no proxy created.
        if (javaxMessage == null) {
            return null;
        }

        // If already a proxy, check if we can reuse
        if (Proxy.isProxyClass(javaxMessage.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(javaxMessage);
            // The delegate check makes the unwrap fire only for proxies from wrapAsJavax, whose
            // delegate is already a jakarta message, so wrapAsJakarta(wrapAsJavax(m)) returns m
            // itself.
            if (handler instanceof BridgeHandler bridgeHandler &&
                    bridgeHandler.delegate instanceof jakarta.jms.Message) {
                // The cast to T is unchecked; if the caller's T does not match the real type, the
                // ClassCastException surfaces at the caller's assignment.
                return (T) bridgeHandler.delegate;
            }
        }

        // Find the best matching jakarta interface
        Class<?> jakartaInterface = findBestJakartaInterface(javaxMessage);

        // The proxy implements only the one chosen interface, and it uses that interface's class
        // loader so the proxy class can see it. Calls to equals, hashCode and toString also reach
        // the handler and are forwarded by name.
        return (T) Proxy.newProxyInstance(
                jakartaInterface.getClassLoader(),
                new Class[]{jakartaInterface},
                new BridgeHandler(javaxMessage, JAKARTA_TO_JAVAX)
        );
    }

    /**
     * Wraps a jakarta.jms message in a javax.jms proxy.
     */
    public static <T extends javax.jms.Message> T wrapAsJavax(final jakarta.jms.Message jakartaMessage) {
        if (jakartaMessage == null) {
            return null;
        }

        // If already a proxy, check if we can reuse
        if (Proxy.isProxyClass(jakartaMessage.getClass())) {
            InvocationHandler handler = Proxy.getInvocationHandler(jakartaMessage);
            if (handler instanceof BridgeHandler bridgeHandler &&
                    bridgeHandler.delegate instanceof javax.jms.Message) {
                return (T) bridgeHandler.delegate;
            }
        }

        // Find the best matching javax interface
        Class<?> javaxInterface = findBestJavaxInterface(jakartaMessage);

        return (T) Proxy.newProxyInstance(
                javaxInterface.getClassLoader(),
                new Class[]{javaxInterface},
                new BridgeHandler(jakartaMessage, JAVAX_TO_JAKARTA)
        );
    }

    /**
     * TextMessage is tested before BytesMessage. Any other message kind gets plain Message, so its
     * type-specific methods cannot be reached through the proxy.
     */
    private static Class<?> findBestJakartaInterface(javax.jms.Message message) {
        // Try to match the most specific interface first
        if (message instanceof javax.jms.TextMessage) {
            return jakarta.jms.TextMessage.class;
        }
        if (message instanceof javax.jms.BytesMessage) {
            return jakarta.jms.BytesMessage.class;
        }
        return jakarta.jms.Message.class;
    }

    private static Class<?> findBestJavaxInterface(jakarta.jms.Message message) {
        // Try to match the most specific interface first
        if (message instanceof jakarta.jms.TextMessage) {
            return javax.jms.TextMessage.class;
        }
        if (message instanceof jakarta.jms.BytesMessage) {
            return javax.jms.BytesMessage.class;
        }
        return javax.jms.Message.class;
    }

    /**
     * Holds the wrapped object and the mapping used to rewrite parameter types; one handler serves
     * one proxy.
     */
    private static class BridgeHandler implements InvocationHandler {
        private final Object delegate;
        private final Map<Class<?>, Class<?>> typeMapping;

        BridgeHandler(Object delegate, Map<Class<?>, Class<?>> typeMapping) {
            this.delegate = delegate;
            this.typeMapping = typeMapping;
        }

        /**
         * The delegate method is looked up with public getMethod on the delegate's runtime class,
         * by name and mapped parameter types. If no public method matches, the checked
         * NoSuchMethodException reaches the proxy caller wrapped in an
         * UndeclaredThrowableException.
         */
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // Map parameter types
            Class<?>[] paramTypes = convertParameterTypes(method.getParameterTypes());

            // Get the corresponding method on the delegate
            Method delegateMethod = delegate.getClass().getMethod(method.getName(), paramTypes);
            // Destination arguments are wrapped into the delegate's namespace
            for (int i = 0; args != null && i < args.length; i++) {
                args[i] = wrapReturnValue(args[i], paramTypes[i]);
            }

            try {
                // Invoke the method on the delegate
                Object result = delegateMethod.invoke(delegate, args);

                // Wrap result if needed
                return wrapReturnValue(result, method.getReturnType());
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the caller sees the delegate's own exception; a
                // JMSException becomes the JMSException of the proxy's namespace, as the interface
                // declares it.
                Throwable cause = e.getCause();
                if (cause instanceof javax.jms.JMSException javaxException) {
                    throw new jakarta.jms.JMSException(cause.getMessage(), javaxException.getErrorCode()).initCause(cause);
                }
                if (cause instanceof jakarta.jms.JMSException jakartaException) {
                    throw new javax.jms.JMSException(cause.getMessage(), jakartaException.getErrorCode()).initCause(cause);
                }
                throw cause;
            }
        }

        /**
         * For example, a javax proxy's getJMSReplyTo expects javax.jms.Destination; a jakarta
         * Queue returned by the delegate fails the instance check and is wrapped as a
         * javax.jms.Queue proxy. The Queue check comes before Topic, which comes before
         * Destination, so the most specific interface wins.
         */
        private Object wrapReturnValue(Object result, Class<?> expectedReturnType) {
            if (result == null) return null;

            // If the result is already an instance of the expected type, return it as is
            if (expectedReturnType.isInstance(result)) {
                // Results already in the expected namespace pass through here. Boxed primitives do
                // not, because a primitive class matches no instance, so they reach the final
                // return instead.
                return result;
            }

            // Wrap destination returns
            if (expectedReturnType == javax.jms.Destination.class ||
                    expectedReturnType == javax.jms.Queue.class ||
                    expectedReturnType == javax.jms.Topic.class) {
                // The proxy implements Queue even when only Destination was expected; this is
                // valid because Queue extends Destination.
                if (result instanceof jakarta.jms.Queue) {
                    return Proxy.newProxyInstance(
                            expectedReturnType.getClassLoader(),
                            new Class[]{javax.jms.Queue.class},
                            new BridgeHandler(result, JmsNamespaceBridge.JAVAX_TO_JAKARTA)
                    );
                } else if (result instanceof jakarta.jms.Topic) {
                    return Proxy.newProxyInstance(
                            expectedReturnType.getClassLoader(),
                            new Class[]{javax.jms.Topic.class},
                            new BridgeHandler(result, JmsNamespaceBridge.JAVAX_TO_JAKARTA)
                    );
                } else if (result instanceof jakarta.jms.Destination) {
                    return Proxy.newProxyInstance(
                            expectedReturnType.getClassLoader(),
                            new Class[]{javax.jms.Destination.class},
                            new BridgeHandler(result, JmsNamespaceBridge.JAVAX_TO_JAKARTA)
                    );
                }
            }

            // Handle javax to jakarta conversions
            if (expectedReturnType == jakarta.jms.Destination.class ||
                    expectedReturnType == jakarta.jms.Queue.class ||
                    expectedReturnType == jakarta.jms.Topic.class) {
                if (result instanceof javax.jms.Queue) {
                    return Proxy.newProxyInstance(
                            expectedReturnType.getClassLoader(),
                            new Class[]{jakarta.jms.Queue.class},
                            new BridgeHandler(result, JmsNamespaceBridge.JAKARTA_TO_JAVAX)
                    );
                } else if (result instanceof javax.jms.Topic) {
                    return Proxy.newProxyInstance(
                            expectedReturnType.getClassLoader(),
                            new Class[]{jakarta.jms.Topic.class},
                            new BridgeHandler(result, JmsNamespaceBridge.JAKARTA_TO_JAVAX)
                    );
                } else if (result instanceof javax.jms.Destination) {
                    return Proxy.newProxyInstance(
                            expectedReturnType.getClassLoader(),
                            new Class[]{jakarta.jms.Destination.class},
                            new BridgeHandler(result, JmsNamespaceBridge.JAKARTA_TO_JAVAX)
                    );
                }
            }

            // If no matching conversion, return the original result
            return result;
        }

        /**
         * Builds a new array of the same length in which each type that is a key in the mapping is
         * replaced and every other type is kept. For example, with JAKARTA_TO_JAVAX,
         * jakarta.jms.Destination becomes javax.jms.Destination and String stays String.
         */
        private Class<?>[] convertParameterTypes(Class<?>[] types) {
            Class<?>[] converted = new Class<?>[types.length];
            for (int i = 0; i < types.length; i++) {
                converted[i] = typeMapping.getOrDefault(types[i], types[i]);
            }
            return converted;
        }
    }
}
